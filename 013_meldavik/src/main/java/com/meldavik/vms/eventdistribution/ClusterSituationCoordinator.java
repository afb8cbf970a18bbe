package com.meldavik.vms.eventdistribution;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.inject.Inject;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.cluster.api.MemberPropertyStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Tells the cluster which situations the sessions on this member want, so that a member raising
 * an event of a situation knows which members to hand it to. Each member publishes its own set of
 * situation ids in a member property store.
 */
@Component
class ClusterSituationCoordinator {

    private static final String STORE_NAME = "EventDistribution-RequestedSituations";

    private final Cluster cluster;
    private final MemberPropertyStore<String> requestedByMember;
    private final Set<Long> requestedHere = new HashSet<>();

    @Inject
    ClusterSituationCoordinator(Cluster cluster) {
        this.cluster = cluster;
        this.requestedByMember = cluster.getMemberPropertyStore(STORE_NAME, String.class);
    }

    synchronized void requestSituations(Collection<Long> situationIds) {
        requestedHere.addAll(situationIds);
        publish();
    }

    synchronized void unrequestSituations(Collection<Long> situationIds) {
        requestedHere.removeAll(situationIds);
        publish();
    }

    synchronized void replaceRequestedSituations(Collection<Long> situationIds) {
        requestedHere.clear();
        requestedHere.addAll(situationIds);
        publish();
    }

    synchronized void clearSituationSubscriptions() {
        requestedHere.clear();
        publish();
    }

    /**
     * The members (including this one) whose sessions want the situation.
     */
    Set<String> getHostsNeedingSituation(Long situationId) {
        String id = situationId.toString();
        return cluster.getClusterMembers().stream()
                .filter(member -> requestedByMember.get(member)
                        .map(ids -> Splitter.on(',').omitEmptyStrings().splitToList(ids).contains(id))
                        .orElse(false))
                .collect(Collectors.toSet());
    }

    @Deactivate
    void deactivate() {
        requestedByMember.close();
    }

    private void publish() {
        requestedByMember.set(Joiner.on(',').join(requestedHere));
    }
}
