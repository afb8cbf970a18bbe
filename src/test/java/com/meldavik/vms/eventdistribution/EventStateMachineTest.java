package com.meldavik.vms.eventdistribution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.serenity.handler.events.EventCacheImpl;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.EventAck;
import com.meldavik.vms.serenity.types.EventSilence;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The acknowledgement states of events as EventsHandler drives them: events logged
 * through process, acked, silenced until their wakeup, and auto-acked at their target time, with
 * the subscribers told of each change.
 */
class EventStateMachineTest {

    private final EventCacheImpl persistence = new EventCacheImpl();
    private final List<EventInfo> told = new ArrayList<>();
    private final EventStateMachine machine = new EventStateMachine(persistence, ImmutableSet.of(told::add));

    private static SituationInfo situation(boolean log) {
        return SituationInfo.builder().type("system/fault").log(log).notify(true).build();
    }

    private static EventInfo event(String id, SituationInfo situation, DateTime autoAckTarget) {
        DateTime now = DateTime.now();
        return EventInfo.builder()
                .id(id)
                .ackState(AckStateEnum.ACK_NEEDED)
                .ackTime(now)
                .eventTime(now)
                .audibleNotify(false)
                .situationType(situation.getType())
                .situation(situation)
                .severity(1)
                .sourceId("device-1")
                .initial(true)
                .lastModified(now)
                .autoAckTargetTime(autoAckTarget)
                .build();
    }

    @Test
    void loggedEventsAreStoredAndToldUnloggedAreNot() {
        assertTrue(machine.process(Collections.singletonList(event("e1", situation(true), null)), situation(true)));
        assertFalse(machine.process(Collections.singletonList(event("e2", situation(false), null)), situation(false)));

        assertTrue(persistence.getEventById("e1").isPresent());
        assertFalse(persistence.getEventById("e2").isPresent());
        assertEquals(1, told.size());
    }

    @Test
    void ackSilenceWakeAndAutoAck() {
        SituationInfo situation = situation(true);
        machine.process(List.of(event("acked", situation, null),
                event("silenced", situation, null),
                event("due", situation, DateTime.now().minusSeconds(1))), situation);

        assertTrue(machine.ackEvent("acked", EventAck.builder().build(), "admin@local", Optional.of("client-1"), Optional.of("Desk")));
        EventInfo acked = persistence.getEventById("acked").get();
        assertEquals(AckStateEnum.ACKED, acked.getAckState());
        assertEquals("Desk", acked.getAckClientName().get());
        assertFalse(machine.ackEvent("missing", EventAck.builder().build(), "admin@local", Optional.empty(), Optional.empty()));

        // A wakeup of 0 seconds has passed at the next check, so the event waits for an ack again.
        assertTrue(machine.silenceEvent("silenced", EventSilence.builder().wakeup(0).build(), "admin@local",
                Optional.empty(), Optional.empty()));
        assertEquals(AckStateEnum.SILENCED, persistence.getEventById("silenced").get().getAckState());

        machine.handleAutoAckAndSilencedEvents();
        assertEquals(AckStateEnum.ACK_NEEDED, persistence.getEventById("silenced").get().getAckState());
        assertEquals(AckStateEnum.AUTO_ACKED, persistence.getEventById("due").get().getAckState());
        assertEquals(AckStateEnum.ACKED, persistence.getEventById("acked").get().getAckState());
    }

    @Test
    void ackAllAcksWhatTheQuerySelects() {
        SituationInfo situation = situation(true);
        machine.process(List.of(event("a", situation, null), event("b", situation, null)), situation);

        machine.ackAllEvents(EventAck.builder().build(), "admin@local", Optional.empty(), Optional.empty(),
                Query.and(EventInfo.Field.ACK_STATE.isEqualTo(AckStateEnum.ACK_NEEDED)));

        assertEquals(AckStateEnum.ACKED, persistence.getEventById("a").get().getAckState());
        assertEquals(AckStateEnum.ACKED, persistence.getEventById("b").get().getAckState());
    }
}
