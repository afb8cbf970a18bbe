package com.meldavik.vms.scheduling.api;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.scheduling.Constants;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;

import java.util.Optional;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Runs the recordings that schedules ask for: timed (perpetual or time table) recordings and
 * recordings started by events.
 */
public interface ScheduledRecordingManager {

    /**
     * The trigger events that recorders older than Serenity 5.5 accept in a schedule trigger.
     */
    Set<String> availableEventsBefore55 = ImmutableSet.of(
            Constants.ALARM,
            Constants.MOTION,
            Constants.ABANDONED_OBJECT,
            Constants.ADAPTIVE_MOTION,
            Constants.DIRECTIONAL_MOTION,
            Constants.LOITERING,
            Constants.OBJECT_COUNT,
            Constants.OBJECT_REMOVAL,
            Constants.SABOTAGE,
            Constants.STOPPED_VEHICLE);

    /**
     * An older recorder can only end an event recording on the event that ends one of its own
     * trigger events (alarm active / alarm inactive, analytic X / analytic no X).
     *
     * @param inactiveEvent the event meant to end the recording
     * @return the event, when an older recorder accepts it
     */
    static Optional<String> getInactiveEventForOlderSerenity(String inactiveEvent) {
        return availableEventsBefore55.stream()
                .map(InternalSituationTypeEnum::fromString)
                .flatMap(type -> type.flatMap(InternalSituationTypeEnum::getOppositeType).stream())
                .filter(inactiveEvent::equals)
                .findAny();
    }

    /**
     * Starts every timed recording whose trigger is active now (perpetual, or inside its time
     * table).
     */
    void startAllRecordings(DateTime now);

    /**
     * Stops every recording.
     */
    void stopAllRecordings(DateTime now);
}
