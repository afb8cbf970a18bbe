package com.meldavik.vms.serenity.handler.events;

import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.serenity.types.EventAck;
import com.meldavik.vms.serenity.types.EventSilence;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.osgi.MultiServiceTracker;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.SituationInfo;
import com.meldavik.vms.vxs.api.event.SerenityEventNotifier;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles transitions of state for the Event Acknowledgement state machine.
 * <p>
 * o Events can be acked in any state, simply sending with an AckState of "ACKED" will
 * move the event to an Acked state.
 * <p>
 * o Events whose situation has an auto-ack time configured will move to Auto Acked
 * after they have timed out.
 * <p>
 * o Events in the SILENCED state will move back to ACK_NEEDED once they've woken themselves.
 * <p>
 * o Events can move to SILENCED by sending a request with the AckState of SILENCED
 * which must include a value for a wakeup time (in seconds)
 * <p>
 * The Silenced event and auto acked event tables are used to keep track of
 * events which this class may need to modify in the future. A periodic task
 * checks the wakeup or auto-ack times, and as they arrive events get updated
 * in the DB. The Silenced and AutoAckedEvents are recreated from DB in case
 * of shutdown and restart.
 */
public class EventStateMachine {

    private static final Logger LOG = LoggerFactory.getLogger(EventStateMachine.class);
    private EventPersistence eventPersistence;
    private MultiServiceTracker<SerenityEventNotifier> subscribers = new MultiServiceTracker<>(SerenityEventNotifier.class, this);
    private Map<String, Pair<Timer, EventInfo>> silencedEvents = new ConcurrentHashMap<>();
    private Map<String, Triple<Timer, Boolean, EventInfo>> autoAckEvents = new ConcurrentHashMap<>();
    /**
     * Wakeups and auto-acks are checked once a second, so they fire up to about a second after
     * their timer expires.
     */
    private PeriodicTaskExecutor eventDelayedActionHandler = new PeriodicTaskExecutor("EventDelayedActionHandler", 1L, TimeUnit.SECONDS);


    /**
     * Pending timers are rebuilt from the DB before the periodic task starts. Silenced events are
     * woken first. They are then ACK_NEEDED with a fresh ack time when the auto-ack scan runs, so
     * they get the full auto-ack period.
     */
    EventStateMachine(EventPersistence eventPersistence) {
        this.eventPersistence = eventPersistence;
        wakeSilencedEvents(eventPersistence);
        handleAutoAckForAckNeededEvents(eventPersistence);
        eventDelayedActionHandler.start((RunnableWithCatch) this::handleAutoAckAndSilencedEvents);
    }

    /**
     * Handle the case where the server may have shutdown or lost connectivity
     * after receiving an ACK_NEEDED Event with an autoAckTime configured, Start
     * the event timeout for this event.
     */
    private void handleAutoAckForAckNeededEvents(EventPersistence eventPersistence) {
        eventPersistence.getEvents(EventInfo.Field.ACK_STATE.isEqualTo(AckStateEnum.ACK_NEEDED))
                .forEach(e -> {
                    Optional<SituationInfo> sitOpt = e.getSituation();
                    if (sitOpt.isPresent()) {
                        SituationInfo situation = sitOpt.get();
                        if (situation.getAutoAck() > 0) {
                            DateTime now = DateTime.now();
                            // The remaining auto-ack time is counted from the last ack time. E.g.
                            // autoAck 300 s with the ack time 120 s ago gives a 180 s timer; 400 s
                            // ago gives diff -100, so the event is auto-acked at once.
                            long elapsed = new Duration(e.getAckTime(), now).getStandardSeconds();
                            long diff = situation.getAutoAck() - elapsed;
                            if (diff > 0) {
                                autoAckEvents.put(e.getId(), Triple.of(Timer.createStarted((int)diff, TimeUnit.SECONDS), situation.isNotify(), e));
                            } else {
                                // timed out while the server was offline
                                eventPersistence.updateEvent(e.getId(), ev -> {
                                    ev.setAckState(AckStateEnum.AUTO_ACKED)
                                       .setAckTime(DateTime.now())
                                       .setAckUserName(null)
                                       .setAckClientId(null)
                                       .setAckClientName(null)
                                       .setInitial(false);
                                });
                            }
                        }
                    }

                });
    }

    /**
     * After a restart wake up all the SILENCED events.
     */
    private void wakeSilencedEvents(EventPersistence eventPersistence) {
        eventPersistence.getEvents(EventInfo.Field.ACK_STATE.isEqualTo(AckStateEnum.SILENCED))
                        .forEach(e -> wakeEvent(e));
    }

    public void close() {
        subscribers.close();
        eventDelayedActionHandler.stop();
    }

    /**
     * Iterator removal is permitted on ConcurrentHashMap views, so entries can be dropped here
     * while other threads add or remove.
     */
    private void handleAutoAckAndSilencedEvents() {
        Iterator<Pair<Timer, EventInfo>> iterator = silencedEvents.values().iterator();
        while (iterator.hasNext()) {
            Pair<Timer, EventInfo> pair = iterator.next();
            if (pair.getLeft().hasExpired()) {
                LOG.trace("Waking event {}", pair.getRight());
                wakeEvent(pair.getRight());
                iterator.remove();
            }
        }
        Iterator<Triple<Timer, Boolean, EventInfo>> iterator1 = autoAckEvents.values().iterator();
        while (iterator1.hasNext()) {
            Triple<Timer, Boolean, EventInfo> tuple = iterator1.next();
            if (tuple.getLeft().hasExpired()) {
                EventInfo original = tuple.getRight();
                LOG.trace("Auto-acking event {}", original);
                Optional<EventInfo> updated = eventPersistence.updateEvent(original.getId(), e -> {
                            e.setAckState(AckStateEnum.AUTO_ACKED)
                            .setAckTime(DateTime.now())
                            .setAckUserName(null)
                            .setAckClientId(null)
                            .setAckClientName(null)
                            .setInitial(false);
                });
                // An auto-acked event also leaves the silenced table; otherwise its wakeup would
                // later move it back to ACK_NEEDED.
                silencedEvents.remove(original.getId());
                iterator1.remove();
                // Subscribers hear of an auto-ack only when the situation notifies and the event
                // still existed in the DB.
                if (tuple.getMiddle() && updated.isPresent()) {
                    notifySubscribers(updated.get());
                }
            }
        }
    }

    // Moves the event back to ACK_NEEDED and notifies subscribers of the change
    private void wakeEvent(EventInfo event) {
        // Only the ack fields change; the initial flag is left as it was.
        Optional<EventInfo> updated = eventPersistence.updateEvent(event.getId(), e -> {
            e.setAckTime(DateTime.now())
             .setAckState(AckStateEnum.ACK_NEEDED)
             .setAckUserName(null)
             .setAckClientId(null)
             .setAckClientName(null);
        });
        updated.ifPresent(e -> notifySubscribers(e));
    }

    /**
     * Silencing keeps any auto-ack timer; if that expires first, the event is auto-acked and
     * leaves the silenced table. The wakeup is in seconds. Returns false when no event has this
     * id, and then no timer is started.
     */
    public boolean silenceEvent(String eventId, EventSilence silence, String ackUpn, Optional<String> ackClientId) {
        Optional<String> ackClientName = ackClientId.flatMap(eventPersistence::getDeviceName);
        Optional<EventInfo> eventById = eventPersistence.updateEvent(eventId, e -> {
            e.setAckState(AckStateEnum.SILENCED)
             .setAckTime(DateTime.now())
             .setAckClientId(ackClientId.orElse(null))
             .setAckClientName(ackClientName.orElse(null))
             .setAckUserName(ackUpn)
             .setInitial(false);
        });
        if (eventById.isPresent()) {
            EventInfo updated = eventById.get();
            silencedEvents.put(eventId, Pair.of(Timer.createStarted(silence.getWakeup(), TimeUnit.SECONDS), updated));
            SituationInfo situation = updated.getSituation().orElse(null);
            if (situation != null && situation.isNotify()) {
                notifySubscribers(updated);
            }
        }
        return eventById.isPresent();
    }

    /**
     * An ack cancels both the wakeup and the auto-ack timer, so neither later changes the acked
     * event.
     */
    public boolean ackEvent(String eventId, EventAck ack, String ackUpn, Optional<String> ackClientId) {
        Optional<String> ackClientName = ackClientId.flatMap(eventPersistence::getDeviceName);
        Optional<EventInfo> eventById = eventPersistence.updateEvent(eventId, e -> {
            e.setAckState(AckStateEnum.ACKED)
             .setAckTime(DateTime.now())
             .setAckClientId(ackClientId.orElse(null))
             .setAckClientName(ackClientName.orElse(null))
             .setAckUserName(ackUpn)
             .setInitial(false);
        });
        if (eventById.isPresent()) {
            EventInfo updated = eventById.get();
            silencedEvents.remove(eventId);
            autoAckEvents.remove(eventId);
            SituationInfo situation = updated.getSituation().orElse(null);
            if (situation != null && situation.isNotify()) {
                notifySubscribers(updated);
            }
        }
        return eventById.isPresent();
    }

    /**
     * Only logged events are stored, get an auto-ack timer (when autoAck > 0) and reach
     * subscribers. Here subscribers are notified whatever the situation's notify flag. Returns
     * whether the event was logged.
     */
    public boolean process(EventInfo event, SituationInfo situation) {
        if (situation.isLog()) {
            eventPersistence.addEvent(event);
            if (situation.getAutoAck() > 0) {
                autoAckEvents.put(event.getId(), Triple.of(Timer.createStarted(situation.getAutoAck(), TimeUnit.SECONDS), situation.isNotify(), event));
            }
            notifySubscribers(event);
        } else {
            LOG.warn("Not logging event {}", event);
        }
        return situation.isLog();
    }

    private void notifySubscribers(EventInfo event) {
        subscribers.get().forEach(sub -> {
            sub.notify(event);
        });
    }
}
