package com.meldavik.vms.cluster.hazelcast;

import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;
import com.meldavik.vms.cluster.api.Listener;

import java.net.InetSocketAddress;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts Hazelcast membership events to a Listener keyed by member UUID, with the member's address
 * as the value. Exceptions are logged
 * rather than propagated, so a failing child cannot break Hazelcast's event delivery.
 */
class HzMemberListener implements MembershipListener {
    private static final Logger LOG = LoggerFactory.getLogger(HzMemberListener.class);
    private Listener<InetSocketAddress> child;

    HzMemberListener(Listener<InetSocketAddress> child) {
        this.child = child;
    }

    public void memberRemoved(MembershipEvent event) {
        try {
            child.onRemove(event.getMember().getUuid(), Optional.ofNullable(event.getMember().getSocketAddress()));
        } catch (Exception e) {
            LOG.warn("Caught exception:", e);
        }
    }
    @Override
    public void memberAttributeChanged(MemberAttributeEvent event) {
    }
    @Override
    public void memberAdded(MembershipEvent event) {
        try {
            child.onAdd(event.getMember().getUuid(), Optional.ofNullable(event.getMember().getSocketAddress()));
        } catch (Exception e) {
            LOG.warn("Caught exception:", e);
        }
    }
}
