/*
 * Decides, across a Hazelcast cluster, which node serves each data source and whether a request
 * should be redirected elsewhere. One shared map records the owner locations for each data source
 * id, and a second records each node's MJPEG and RTSP session counts, which this node keeps
 * current as sessions open and close. getOptionalRedirect drives the flow: it queries ownership
 * under a per-key lock and redirects to an existing owner. For an unowned id it first tries to
 * send the client to a less loaded node and otherwise claims the id itself. A membership listener
 * clears entries of departed nodes, and shutdown releases this node's claims and its count entry.
 */
package com.meldavik.vms.mg.redirection;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.inject.Inject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.hazelcast.nio.serialization.HazelcastSerializationException;
import com.hazelcast.query.Predicate;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionAndStreamOwnershipAuthority implements MembershipListener{

    public enum Protocol { HTTP, RTSP }

    /**
     * Thrown by register when another node already holds the id, carrying that owner so the caller
     * can redirect there; the constructor is private, so only this class creates it.
     */
    public final static class AlreadyOwnedByOtherException extends Exception {
        private final static long serialVersionUID = 1L;
        private final OwnerLocations ownerLocations;

        private AlreadyOwnedByOtherException(OwnerLocations ownerLocation) {
            this.ownerLocations = ownerLocation;
        }

        public OwnerLocations getOwnerLocation() {
            return ownerLocations;
        }
    }

    public static enum OwnershipStatusEnum { OWNED_BY_SELF, OWNED_BY_OTHER, UNOWNED }

    private final static Logger LOG = LoggerFactory.getLogger(SessionAndStreamOwnershipAuthority.class);

    /**
     * This node's own HTTP and RTSP locations, compared against map values to tell self from
     * others and used as this node's key in the count map.
     */
    private final OwnerLocations serverLocations;
    private final IMap<String, OwnerLocations> sessionMap;
    /**
     * Ids this node has claimed, so unregister and shutdown touch only this node's own entries.
     * Backed by a ConcurrentHashMap, so shutdown can remove entries while iterating without a
     * ConcurrentModificationException.
     */
    private final Set<String> ownedDataSourceIdKeys;
    /**
     * Local counts for this node; each change is republished to the shared count map under
     * serverLocations.
     */
    private final ClientSessionCount clientSessionCount;
    /**
     * Cluster-wide load table mapping each node's locations to its session counts, read when
     * choosing a load-balanced redirect.
     */
    private final IMap<OwnerLocations, ClientSessionCount> ownerToClientSessionCountMap;

    @Inject
    public SessionAndStreamOwnershipAuthority(HazelcastInstance hazelcastInstance, OwnerLocations serverLocation) {

        this.serverLocations = Preconditions.checkNotNull(serverLocation);

        clientSessionCount = new ClientSessionCount();

        // indicates which machine serves which data source id requests.
        sessionMap = hazelcastInstance.getMap("datasource_id_to_session_owner_host_and_port_map");

        // A convenience data structure to simplify accounting.
        ownedDataSourceIdKeys = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        ownerToClientSessionCountMap = hazelcastInstance.getMap("owner_locations_to_client_session_count_map");

        // below are the locations sent back to clients in the event of a redirection.
        LOG.info("Using locations [{}] as redirection to other nodes", serverLocation);

        // Publishes this node's locations in their toString form as a member attribute, so that
        // when this node leaves, the others can find its entries by matching that string in
        // memberRemoved.
        hazelcastInstance.getCluster().getLocalMember().setStringAttribute("serverLocation", serverLocation.toString());
        hazelcastInstance.getCluster().addMembershipListener(this);

        // Adds this node to the load table with zero counts, so it is a candidate from the start.
        registerOwner(serverLocations, clientSessionCount);
    }

    /**
     * Claims the id for this node under the cluster lock for that key. If this node already holds
     * it nothing changes, and if another node does, the exception reports that owner.
     */
    private void register(String dataSourceId) throws AlreadyOwnedByOtherException {

        LOG.trace("Attempting to get session-ownership lock for datasource [{}] for registering", dataSourceId);
        sessionMap.lock(dataSourceId);

        try {
            LOG.trace("Locked session-ownership map for datasource [{}] for registering", dataSourceId);
            final OwnerLocations sharedLocation = sessionMap.get(dataSourceId);
            if (sharedLocation != null) {
                if (!serverLocations.equals(sharedLocation)) {
                    throw new AlreadyOwnedByOtherException(sharedLocation);
                }
            } else {
                LOG.debug("Registering datasource [{}] to location [{}]", dataSourceId, serverLocations);
                sessionMap.set(dataSourceId, serverLocations);
                ownedDataSourceIdKeys.add(dataSourceId);
            }
        } finally {
            sessionMap.unlock(dataSourceId);
        }

    }

    /**
     * Acts only on ids in ownedDataSourceIdKeys, so a call for an id owned by another node, or
     * never claimed, does nothing and never deletes another node's entry.
     */
    public void unregister(String dataSourceId) {
        if (ownedDataSourceIdKeys.contains(dataSourceId)) {
            LOG.trace("Attempting to get session-ownership lock for datasource [{}] to unregister", dataSourceId);
            sessionMap.lock(dataSourceId);
            LOG.trace("Locked session-ownership map for datasource [{}] for unregistering", dataSourceId);
            try {
                LOG.debug("Unregistering datasource [{}] to location [{}]", dataSourceId, serverLocations);
                sessionMap.delete(dataSourceId);
                ownedDataSourceIdKeys.remove(dataSourceId);
            } finally {
                sessionMap.unlock(dataSourceId);
                LOG.trace("Unlocked session-ownership map for datasource [{}] after unregistering", dataSourceId);
            }
        }

    }

    private void registerOwner(OwnerLocations ownerLocations, ClientSessionCount clientSessionCount) {
        setOwnerToClientSessionCountMap(ownerLocations, clientSessionCount);
    }

    /**
     * Deletes the given node's row from the load table under that key's lock; used for departed
     * nodes as well as for this one.
     */
    private void unregisterOwner(OwnerLocations ownerLocations) {
        LOG.debug("Unregistering owner location [{}] for [{}] ", serverLocations, ownerLocations);

        ownerToClientSessionCountMap.lock(ownerLocations);

        try {
            ownerToClientSessionCountMap.delete(ownerLocations);

        } finally {
            ownerToClientSessionCountMap.unlock(ownerLocations);
        }
    }

    public void shutdown() {
        LOG.info("Shutting down session ownership map for server location [{}]. DataSource ids: [{}]", serverLocations, ownedDataSourceIdKeys);
        // unregister removes each id from the set during this loop, which the concurrent set
        // allows.
        for (String dataSourceId : ownedDataSourceIdKeys) {
            unregister(dataSourceId);
        }
        initClientSessions();
        unregisterOwner(serverLocations);

        LOG.info("Session ownership map for server location [{}] has been shutdown", serverLocations);
    }

    public ImmutablePair<OwnershipStatusEnum, Optional<OwnerLocations>> getSessionOwnerInformation(String dataSourceId) {

        // are we the owner? => OWNED_BY_SELF, nextLocation => absent
        // not the owner? => OWNED_BY_OTHER, nextLocation => present
        // unowned? => UNOWNED, nextLocation => absent

        LOG.trace("Attempting to get session-ownership lock for datasource [{}] for ownership query", dataSourceId);
        // Holding the key lock makes the read wait for any register or unregister of the same id
        // in progress on any node. The lock is released before returning, so the status may change
        // before the caller acts on it, which register handles by rechecking.
        sessionMap.lock(dataSourceId);
        LOG.trace("Locked session-ownership map for datasource [{}] for ownership query", dataSourceId);

        try {
            final OwnerLocations currentOwnerLocation = sessionMap.get(dataSourceId);
            if (currentOwnerLocation != null) {
                if (!serverLocations.equals(currentOwnerLocation)) {
                    LOG.trace("datasource [{}] appears to be owned by [{}], as seen by [{}]", dataSourceId, currentOwnerLocation, serverLocations);
                    return ImmutablePair.of(OwnershipStatusEnum.OWNED_BY_OTHER, Optional.of(currentOwnerLocation));
                }
                LOG.trace("datasource [{}] appears to be owned by self [{}]", dataSourceId, serverLocations);
                return ImmutablePair.of(OwnershipStatusEnum.OWNED_BY_SELF, Optional.<OwnerLocations>absent());
            }
            LOG.trace("Server at location [{}] does not appear to own datasource [{}]", serverLocations, dataSourceId);
            return ImmutablePair.of(OwnershipStatusEnum.UNOWNED, Optional.<OwnerLocations>absent());
        } finally {
            sessionMap.unlock(dataSourceId);
            LOG.trace("Unlocked session-ownership map for datasource [{}] after ownership query", dataSourceId);
        }

    }

    /**
     * A URI without an explicit port has port -1, which HostAndPort.fromParts rejects, so such a
     * URI is checked on its scheme's default port (80 for http, 554 for rtsp).
     */
    public boolean isMyLocation(URI uri) {
        int port = uri.getPort() != -1 ? uri.getPort() : "http".equalsIgnoreCase(uri.getScheme()) ? 80 : 554;
        return serverLocations.contains(HostAndPort.fromParts(uri.getHost(), port));
    }

    public OwnerLocations getMyLocation() { return serverLocations; }

    /**
     * Selects session map entries whose owner's text form equals a departed member's
     * serverLocation attribute; the match is by string, so it depends on OwnerLocations.toString
     * producing the published attribute.
     */
    private static class ValuePredicate implements Predicate<String, OwnerLocations> {

        private static final long serialVersionUID = 1L;
        private final String downedLocation;

        public ValuePredicate(String downedLocation) {
            this.downedLocation = downedLocation;
        }

        @Override
        public boolean apply(Map.Entry<String, OwnerLocations> mapEntry) {
            return mapEntry.getValue().toString().equals(downedLocation);
        }
    }

    /**
     * Same string match as ValuePredicate, applied to the keys of the load table.
     */
    private static class KeyPredicate implements Predicate<OwnerLocations, ClientSessionCount> {

        private static final long serialVersionUID = 1L;
        private final String downedLocation;

        public KeyPredicate(String downedLocation) {
            this.downedLocation = downedLocation;
        }

        @Override
        public boolean apply(Map.Entry<OwnerLocations, ClientSessionCount> mapEntry) {
            return mapEntry.getKey().toString().equals(downedLocation);
        }
    }

    /**
     * Removes every ownership claim and the load-table row of the member that left, found by
     * matching its published serverLocation attribute, so its ids become UNOWNED and can be
     * claimed again.
     */
    @Override
    public void memberRemoved(MembershipEvent membershipEvent) {
        Member member = membershipEvent.getMember();
        LOG.debug("Removing Hazelcast {}", member);
        String downedLocation = member.getStringAttribute("serverLocation");
        //Run a sweep over the maps to find any keys that are mapped to the server that is down.
        Set<String> keys = new HashSet<String>();
        // If a predicate query fails to serialize, the empty set stays in place and that map is
        // left unswept for this event.
        try {
            keys = sessionMap.keySet(new ValuePredicate(downedLocation));
        } catch (HazelcastSerializationException e) {
            LOG.warn("Caught an exception during serialization to remove a member", e);
        }

        for (String key : keys) {
            // Each delete takes the key lock so it does not interleave with a register or
            // ownership query for the same id.
            sessionMap.lock(key);
            try {
                sessionMap.delete(key);
            } finally {
                sessionMap.unlock(key);
            }
        }

        Set<OwnerLocations> keySet = new HashSet<OwnerLocations>();
        try {
            keySet = ownerToClientSessionCountMap.keySet(new KeyPredicate(downedLocation));

        } catch (HazelcastSerializationException e) {
            LOG.warn("Caught an exception during serialization to remove a member", e);
        }

        for (OwnerLocations key : keySet) {
            unregisterOwner(key);
        }
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent memberAttributeEvent) {
    }

    @Override
    public void memberAdded(MembershipEvent membershipEvent) {
        LOG.debug("Adding Hazelcast {}", membershipEvent.getMember());
    }

    /**
     * Returns the URI to redirect to, or absent when this node should serve the request itself.
     * For example, for an unowned id with an RTSP count of 2 here and 0 on another node, the
     * client goes to that node without this node claiming the id; with no lower count elsewhere,
     * this node claims the id and serves it.
     */
    public Optional<URI> getOptionalRedirect(String dataSourceId, URI originalUri, Protocol scheme) {

        final Pair<OwnershipStatusEnum, Optional<OwnerLocations>> ownershipStatus = getSessionOwnerInformation(dataSourceId);
        switch (ownershipStatus.getLeft()) {
            case OWNED_BY_OTHER:
                Optional<OwnerLocations> nextLocation = ownershipStatus.getRight();
                if (nextLocation.isPresent()) {
                    return Optional.of(buildNewLocation(originalUri, nextLocation.get().forScheme(scheme)));
                } else {
                    LOG.error("There is no next location to forward to during redirection. This should never happen unless there was a bug introduced.");
                    throw new RuntimeException();
                }

            case OWNED_BY_SELF:
                return Optional.absent();
            case UNOWNED:
                Optional<OwnerLocations> loadBalancedLocation = getNewLocationByLoadBalancingClientSessions(scheme);
                if (loadBalancedLocation.isPresent()) {
                    LOG.debug("Redirecting datasource {} to load balanced location {} for {}", dataSourceId, loadBalancedLocation.get(), scheme);
                    return Optional.of(buildNewLocation(originalUri, loadBalancedLocation.get().forScheme(scheme)));
                }
                // The ownership query lock has been released, so another node may have claimed the
                // id meanwhile; register rechecks under the lock, and the exception yields a
                // redirect to that node.
                try {
                    register(dataSourceId);
                } catch (AlreadyOwnedByOtherException e) {
                    return Optional.of(buildNewLocation(originalUri, e.getOwnerLocation().forScheme(scheme)));
                }
                return Optional.absent();

            // Unreachable with the three current statuses; any other value is logged and thrown.
            default:
                final String msg = String.format("Unhandled case for enum %s, %s", OwnershipStatusEnum.class.getName(), ownershipStatus.getLeft());
                RuntimeException e = new RuntimeException(msg);
                LOG.error(msg, e);
                throw e;

        }

    }

    /**
     * Keeps the scheme, path and query of the original URI and replaces only its host and port
     * with the target node's location for the requested protocol.
     */
    private URI buildNewLocation(URI originalUri, HostAndPort newLocation) {
        return UriBuilder.fromUri(originalUri).host(newLocation.getHost()).port(newLocation.getPort()).build();
    }


    /**
     * Picks the node with the fewest sessions of the given protocol and returns it only if its
     * count is strictly below this node's own. This node is in the table too, so if it is the
     * least loaded, or tied for least, the result is absent. For example, with an own RTSP count
     * of 5, table counts 3, 5 and 7 sort with 3 first, and 3 < 5 selects that node; with counts 5
     * and 7, 5 < 5 fails.
     */
    private Optional<OwnerLocations> getNewLocationByLoadBalancingClientSessions(Protocol scheme) {
        Map.Entry<OwnerLocations, ClientSessionCount> candidateOwnerLocation;

        if (scheme == Protocol.RTSP) {
            List<Map.Entry<OwnerLocations, ClientSessionCount>> list = getOwnerLocationsSortedByRtspClientSessions(ownerToClientSessionCountMap.entrySet());
            if (!list.isEmpty()) {
                candidateOwnerLocation = list.get(0);
                if (candidateOwnerLocation.getValue().getRtspClientSessionCount() < clientSessionCount.getRtspClientSessionCount()) {
                    return Optional.of(candidateOwnerLocation.getKey());
                }
            }
        } else if (scheme == Protocol.HTTP) {
            List<Map.Entry<OwnerLocations, ClientSessionCount>> list = getOwnerLocationsSortedByMjpegClientSessions(ownerToClientSessionCountMap.entrySet());
            if (!list.isEmpty()) {
                candidateOwnerLocation = list.get(0);
                if (candidateOwnerLocation.getValue().getMjpegClientSessionCount() < clientSessionCount.getMjpegClientSessionCount()) {
                    return Optional.of(candidateOwnerLocation.getKey());
                }
            }
        }

        return Optional.absent();
    }

    /**
     * Each counter change is followed by republishing the whole count object under this node's
     * key, so load-balancing decisions on every node see it.
     */
    public void incrementMjpegSessionCount() {
        clientSessionCount.incrementMjpegSessionCount();
        setOwnerToClientSessionCountMap(clientSessionCount);
    }

    public void incrementRtspSessionCount() {
        clientSessionCount.incrementRtspSessionCount();
        setOwnerToClientSessionCountMap(clientSessionCount);
    }

    /**
     * Lowering a count already at zero leaves it at zero but still republishes.
     */
    public void decrementMjpegSessionCount() {
        clientSessionCount.decrementMjpegSessionCount();
        setOwnerToClientSessionCountMap(clientSessionCount);
    }

    public void decrementRtspSessionCount() {
        clientSessionCount.decrementRtspSessionCount();
        setOwnerToClientSessionCountMap(clientSessionCount);
    }

    private void initClientSessions() {
        clientSessionCount.init();
        setOwnerToClientSessionCountMap(clientSessionCount);
    }

    private void setOwnerToClientSessionCountMap(ClientSessionCount clientSessionCount) {
        setOwnerToClientSessionCountMap(serverLocations, clientSessionCount);
    }

    /**
     * Writes under the key lock so the write does not interleave with unregisterOwner deleting the
     * same row.
     */
    private void setOwnerToClientSessionCountMap(OwnerLocations ownerLocations, ClientSessionCount clientSessionCount) {
        ownerToClientSessionCountMap.lock(ownerLocations);
        try {
            ownerToClientSessionCountMap.set(ownerLocations, clientSessionCount);
        } finally {
            ownerToClientSessionCountMap.unlock(ownerLocations);
        }
    }

    public int getMjpegClientSessionCount() {
        return clientSessionCount.getMjpegClientSessionCount();
    }

    public int getRtspClientSessionCount() {
        return clientSessionCount.getRtspClientSessionCount();
    }

    private static List<Map.Entry<OwnerLocations, ClientSessionCount>> getOwnerLocationsSortedByRtspClientSessions(
            Set<Map.Entry<OwnerLocations, ClientSessionCount>> entrySet) {
        return getOwnerLocationsSortedByValue(entrySet, new RtspClientSessionCountComparator());
    }

    private static List<Map.Entry<OwnerLocations, ClientSessionCount>> getOwnerLocationsSortedByMjpegClientSessions(
            Set<Map.Entry<OwnerLocations, ClientSessionCount>> entrySet) {
        return getOwnerLocationsSortedByValue(entrySet, new MjpegClientSessionCountComparator());
    }

    /**
     * Copies the entries into a list and sorts them ascending with the given comparator, so index
     * 0 is the least loaded node. An empty table gives an empty list, and a single entry is
     * returned without sorting.
     */
    private static List<Map.Entry<OwnerLocations, ClientSessionCount>> getOwnerLocationsSortedByValue(
            Set<Map.Entry<OwnerLocations, ClientSessionCount>> entrySet, Comparator<Map.Entry<OwnerLocations, ClientSessionCount>> comparator) {
        List<Map.Entry<OwnerLocations, ClientSessionCount>> list = new ArrayList<Map.Entry<OwnerLocations, ClientSessionCount>>(entrySet.size());
        list.addAll(entrySet);
        if (list.size() > 1) {
            Collections.sort(list, comparator);
        }
        return list;
    }
}
