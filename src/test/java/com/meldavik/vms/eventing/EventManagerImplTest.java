package com.meldavik.vms.eventing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldavik.vms.eventing.api.BasicEvent;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.vxs.api.event.StatusEvent;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The internal event bus: events reach the consumers registered on their topic whose filter
 * accepts them, and the latest event of each source is kept and replayed to new subscribers.
 */
class EventManagerImplTest {

    private static BasicEvent motion(String deviceId, boolean active) {
        return BasicEvent.builder().time(DateTime.now()).type(EventType.MOTION)
                .deviceId(deviceId).source(deviceId + "/motion").active(active).build();
    }

    @Test
    void eventsReachMatchingSubscribersOfTheirTopicOnly() throws Exception {
        EventManagerImpl manager = new EventManagerImpl();
        BlockingQueue<Event> incoming = new LinkedBlockingQueue<>();
        BlockingQueue<Event> diagnostics = new LinkedBlockingQueue<>();
        String reg = manager.register(EventTopicEnum.INCOMING, (topic, e) -> incoming.add(e),
                e -> e instanceof BasicEvent && ((BasicEvent) e).getDeviceId().equals("cam1"));
        manager.register(EventTopicEnum.INTERNAL_DIAGNOSTIC, (topic, e) -> diagnostics.add(e),
                e -> e.getType() == EventType.FAILOVER);

        manager.addEvent(EventTopicEnum.INCOMING, motion("cam2", true));
        manager.addEvent(EventTopicEnum.INCOMING, motion("cam1", true));
        StatusEvent failover = StatusEvent.builder().scope(StatusEvent.Scope.DEVICE)
                .status(StatusEvent.Status.OFFLINE).id("rec1").type(EventType.FAILOVER).build();
        manager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, failover);
        // A status event without a type of its own is a DIAGNOSTIC one and is filtered out.
        manager.addEvent(EventTopicEnum.INTERNAL_DIAGNOSTIC, StatusEvent.builder()
                .scope(StatusEvent.Scope.VOLUME).status(StatusEvent.Status.ONLINE).id("v").build());

        assertEquals("cam1", ((BasicEvent) incoming.poll(5, TimeUnit.SECONDS)).getDeviceId());
        assertEquals(failover, diagnostics.poll(5, TimeUnit.SECONDS));

        manager.unregister(reg);
        manager.addEvent(EventTopicEnum.INCOMING, motion("cam1", false));
        assertNull(incoming.poll(300, TimeUnit.MILLISECONDS));
        assertNull(diagnostics.poll(10, TimeUnit.MILLISECONDS));
        // A manager cannot subscribe to itself.
        assertThrows(IllegalArgumentException.class,
                () -> manager.register(EventTopicEnum.INCOMING, manager, e -> true));
    }

    @Test
    void latestEventOfEachSourceIsReplayedToNewSubscribers() throws Exception {
        EventManagerImpl manager = new EventManagerImpl();
        manager.addEvent(EventTopicEnum.INCOMING, motion("cam1", true));
        BasicEvent latest = motion("cam1", false);
        manager.addEvent(EventTopicEnum.INCOMING, latest);
        manager.addEvent(EventTopicEnum.INCOMING, motion("cam2", true));
        // Events without a source are delivered but not kept.
        manager.addEvent(EventTopicEnum.INCOMING, BasicEvent.builder().time(DateTime.now())
                .type(EventType.ALARM).deviceId("cam3").build());

        BlockingQueue<Event> replayed = new LinkedBlockingQueue<>();
        manager.register(EventTopicEnum.INCOMING, (topic, e) -> replayed.add(e),
                e -> ((BasicEvent) e).getDeviceId().equals("cam1"));
        assertEquals(List.of(latest), List.copyOf(replayed));
        assertEquals(2, manager.getCachedEvents(EventTopicEnum.INCOMING, e -> true).count());
        assertEquals(0, manager.getCachedEvents(EventTopicEnum.INTERNAL_RECORD, e -> true).count());

        manager.clearEventCache();
        assertEquals(List.of(), manager.getCachedEvents(EventTopicEnum.INCOMING, e -> true)
                .collect(Collectors.toList()));
    }
}
