package com.meldavik.vms.eventdistribution;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.EventAck;
import com.meldavik.vms.serenity.types.EventSilence;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The acknowledgement states of the events:
 * <ul>
 * <li>an event can be acked in any state (ACKED);</li>
 * <li>an event can be silenced with a wakeup in seconds (SILENCED), and moves back to ACK_NEEDED
 * once that time has passed;</li>
 * <li>an event whose situation auto-acks carries its auto-ack target time, and moves to AUTO_ACKED
 * once that time has passed while it still waits for an ack (ACK_NEEDED or SILENCED).</li>
 * </ul>
 * Wakeups and auto-acks are kept in the events themselves (ack time plus wakeup, auto-ack target
 * time), so they survive a restart; a periodic task checks them once a second. Every change is
 * told to the subscribers (SerenityEventNotifier) when the event's situation notifies.
 */
@Component
public class EventStateMachine {

    private static final Logger LOG = LoggerFactory.getLogger(EventStateMachine.class);

    /** Events acked per read by ackAllEvents. */
    private static final int ACK_ALL_PAGE_SIZE = 555;

    private final EventPersistence eventPersistence;
    private final Set<SerenityEventNotifier> subscribers;
    private final PeriodicTaskExecutor eventDelayedActionHandler =
            new PeriodicTaskExecutor("EventDelayedActionHandler", 1L, TimeUnit.SECONDS);

    @Inject
    public EventStateMachine(EventPersistence eventPersistence, Set<SerenityEventNotifier> subscribers) {
        this.eventPersistence = eventPersistence;
        this.subscribers = subscribers;
    }

    @Activate
    public void start() {
        eventDelayedActionHandler.start((RunnableWithCatch) this::handleAutoAckAndSilencedEvents);
    }

    @Deactivate
    public void stop() {
        eventDelayedActionHandler.stop();
    }

    /**
     * Only logged events are stored and reach the subscribers; here subscribers are told whatever
     * the situation's notify flag. Returns whether the events were logged.
     */
    public boolean process(List<EventInfo> events, SituationInfo situation) {
        if (!situation.isLog()) {
            LOG.warn("Not logging events {}", events);
            return false;
        }
        for (EventInfo event : events) {
            eventPersistence.addEvent(event);
            notifySubscribers(event);
        }
        return true;
    }

    /**
     * Returns false when no event has this id.
     */
    public boolean ackEvent(String eventId, EventAck ack, String ackUpn, Optional<String> ackClientId,
            Optional<String> ackClientName) {
        Optional<EventInfo> updated = eventPersistence.updateEvent(eventId, e -> {
            e.setAckState(AckStateEnum.ACKED)
             .setAckTime(DateTime.now())
             .setAckClientId(ackClientId.orElse(null))
             .setAckClientName(ackClientName.orElse(null))
             .setAckUserName(ackUpn)
             .setInitial(false);
        });
        updated.ifPresent(this::notifySubscribersIfSituationNotifies);
        return updated.isPresent();
    }

    /**
     * The wakeup is in seconds from now. Silencing keeps the auto-ack target time; if that comes
     * first, the event is auto-acked. Returns false when no event has this id.
     */
    public boolean silenceEvent(String eventId, EventSilence silence, String ackUpn, Optional<String> ackClientId,
            Optional<String> ackClientName) {
        Optional<EventInfo> updated = eventPersistence.updateEvent(eventId, e -> {
            e.setAckState(AckStateEnum.SILENCED)
             .setAckTime(DateTime.now())
             .setWakeup(silence.getWakeup())
             .setAckClientId(ackClientId.orElse(null))
             .setAckClientName(ackClientName.orElse(null))
             .setAckUserName(ackUpn)
             .setInitial(false);
        });
        updated.ifPresent(this::notifySubscribersIfSituationNotifies);
        return updated.isPresent();
    }

    /**
     * Acks every event of this system (the events of member systems are acked by the aggregation)
     * that the query selects, a page at a time. The query must not select acked events any more
     * (the caller asks for ACK_NEEDED), since each page reads the query again from the start.
     */
    public void ackAllEvents(EventAck ack, String ackUpn, Optional<String> ackClientId, Optional<String> ackClientName,
            Query<EventInfo> query) {
        Query<EventInfo> localQuery = Query.and(query, EventInfo.Field.SYSTEM.doesNotExist()).limit(ACK_ALL_PAGE_SIZE);
        int count = 0;
        List<EventInfo> events;
        List<EventInfo> waiting;
        do {
            events = eventPersistence.getEvents(localQuery);
            // The in-memory event store returns every event whatever the query, so only those
            // still waiting for an ack are acked, and a page with none of them ends the loop.
            waiting = events.stream().filter(EventStateMachine::isWaitingForAck).collect(Collectors.toList());
            count += waiting.size();
            waiting.forEach(event -> ackEvent(event.getId(), ack, ackUpn, ackClientId, ackClientName));
            LOG.debug("AckAll by {}: acked {}", ackUpn, count);
        } while (events.size() == ACK_ALL_PAGE_SIZE && !waiting.isEmpty() && !Thread.interrupted());
    }

    /**
     * Auto-acks come first, so an event whose auto-ack time passed while it was silenced is not
     * woken first.
     */
    void handleAutoAckAndSilencedEvents() {
        DateTime now = DateTime.now();

        // The in-memory event store does not apply queries, so the conditions are checked on
        // every event read as well.
        Predicate<EventInfo> autoAckDue = e -> isWaitingForAck(e)
                && e.getAutoAckTargetTime().map(t -> !t.isAfter(now)).orElse(false);
        eventPersistence.getEvents(Query.and(
                EventInfo.Field.ACK_STATE.isIn(ImmutableList.of(AckStateEnum.ACK_NEEDED, AckStateEnum.SILENCED)),
                EventInfo.Field.AUTO_ACK_TARGET_TIME.lessThanOrEqual(now)))
            .stream().filter(autoAckDue).forEach(this::autoAck);

        Predicate<EventInfo> wakeupDue = e -> e.getAckState() == AckStateEnum.SILENCED
                && !e.getAckTime().plusSeconds(e.getWakeup().orElse(0)).isAfter(now);
        eventPersistence.getEvents(EventInfo.Field.ACK_STATE.isEqualTo(AckStateEnum.SILENCED))
            .stream().filter(wakeupDue).forEach(this::wake);
    }

    private static boolean isWaitingForAck(EventInfo event) {
        return event.getAckState() == AckStateEnum.ACK_NEEDED || event.getAckState() == AckStateEnum.SILENCED;
    }

    private void autoAck(EventInfo event) {
        LOG.trace("Auto-acking event {}", event);
        eventPersistence.updateEvent(event.getId(), e -> {
            e.setAckState(AckStateEnum.AUTO_ACKED)
             .setAckTime(DateTime.now())
             .setAckUserName(null)
             .setAckClientId(null)
             .setAckClientName(null)
             .setInitial(false);
        }).ifPresent(this::notifySubscribersIfSituationNotifies);
    }

    /**
     * Back to ACK_NEEDED; only the ack fields change, the initial flag stays as it was.
     */
    private void wake(EventInfo event) {
        LOG.trace("Waking event {}", event);
        eventPersistence.updateEvent(event.getId(), e -> {
            e.setAckState(AckStateEnum.ACK_NEEDED)
             .setAckTime(DateTime.now())
             .setWakeup(null)
             .setAckUserName(null)
             .setAckClientId(null)
             .setAckClientName(null);
        }).ifPresent(this::notifySubscribers);
    }

    private void notifySubscribersIfSituationNotifies(EventInfo event) {
        if (event.getSituation().map(SituationInfo::isNotify).orElse(false)) {
            notifySubscribers(event);
        }
    }

    private void notifySubscribers(EventInfo event) {
        subscribers.forEach(subscriber -> subscriber.notify(event));
    }
}
