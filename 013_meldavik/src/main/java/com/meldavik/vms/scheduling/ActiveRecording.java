/*
 * Tracks the open conditions that keep one data source's recording running and moves its
 * anticipated end time as they are released. The conditions are manual owners, perpetual triggers
 * per schedule, timetable-bound triggers, awaited inactive situations per schedule, and timeouts.
 * Each release path ends in setRecordingEnd, which can only move the end later, to now plus that
 * condition's post seconds; the end starts at the start time. isDone turns true once all five
 * collections are empty, and the situation callbacks fire when an awaited situation is first
 * registered or dropped. The class takes no locks of its own.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.vxs.db.types.ClipInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class tracks the state of the active recording per specific datasource. It computes the final end time of the
 * recording.
 */
class ActiveRecording {
    private static final Logger LOG = LoggerFactory.getLogger(ActiveRecording.class);

    private ClipInfo clipInfo;
    private DateTime unchangedStartTime;
    private String dataSourceId;
    private RecordFramerateEnum framerate;
    private int preSeconds;
    private EventType eventType;
    private String id;
    private RecordType recordType;


    /**
     * A trigger held active by a timetable. Equality covers all four fields, so adding the same
     * combination again leaves the set unchanged, while the same trigger with different post
     * seconds forms a second entry.
     */
    private static class TimeTableStopData {
        private String scheduleId;
        private String triggerId;
        private String timeTableId;
        private int postSeconds;


        private TimeTableStopData(String scheduleId, String triggerId, String timeTableId, int postSeconds) {
            this.scheduleId = scheduleId;
            this.triggerId = triggerId;
            this.timeTableId = timeTableId;
            this.postSeconds = postSeconds;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof TimeTableStopData)) {
                return false;
            }

            TimeTableStopData that = (TimeTableStopData) other;
            return Objects.equal(scheduleId, that.scheduleId) &&
                    Objects.equal(triggerId, that.triggerId) &&
                    Objects.equal(timeTableId, that.timeTableId) &&
                    Objects.equal(postSeconds, that.postSeconds);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(scheduleId, triggerId, timeTableId, postSeconds);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(TimeTableStopData.class)
                    .add("scheduleId", scheduleId)
                    .add("triggerId", triggerId)
                    .add("timeTableId", timeTableId)
                    .add("postSeconds", postSeconds)
                    .toString();
        }
    }

    /**
     * A situation the recording waits for before it may end. It matches an event with the same
     * situation id whose properties contain every required entry.
     */
    private static class InactiveEventStopData {
        private String situationId;
        private String triggerId;
        private Map<String, Object> requiredProperties;
        private int postSeconds;


        /**
         * The trigger id comes before the situation id here, which is the reverse of the field
         * order; callers must pass them in this order.
         */
        private InactiveEventStopData(String triggerId, String situationId, Map<String, Object> requiredProperties, int postSeconds) {
            this.triggerId = triggerId;
            this.situationId = situationId;
            this.requiredProperties = requiredProperties;
            this.postSeconds = postSeconds;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof InactiveEventStopData)) {
                return false;
            }

            InactiveEventStopData that = (InactiveEventStopData) other;
            return Objects.equal(situationId, that.situationId) &&
                    Objects.equal(triggerId, that.triggerId) &&
                    Objects.equal(requiredProperties, that.requiredProperties) &&
                    Objects.equal(postSeconds, that.postSeconds);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(situationId, triggerId, requiredProperties, postSeconds);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(InactiveEventStopData.class)
                    .add("situationId", situationId)
                    .add("triggerId", triggerId)
                    .add("requiredProperties", requiredProperties)
                    .add("postSeconds", postSeconds)
                    .toString();
        }
    }

    /**
     * Keyed by schedule id. Because HashMultimap drops identical entries under one key, a repeated
     * registration makes put return false and suppresses a second add callback.
     */
    private Multimap<String, InactiveEventStopData> scheduleToEachInactiveSituation = HashMultimap.create(); // empty when conditions are met
    /**
     * Timeout id mapped to the largest post seconds requested for it.
     */
    private Map<String, Integer> timeoutIds = new HashMap<>();
    /**
     * Schedule id mapped to triggers that hold the recording open until they are made inactive,
     * end, or lose their schedule.
     */
    private Multimap<String, String> scheduleIdAndPerpetualTriggerId = HashMultimap.create();
    private Set<TimeTableStopData> scheduleAndTriggerAndTimeTableAndPostSeconds = new HashSet<>();
    /**
     * Manual owner mapped to the largest post seconds that owner has requested.
     */
    private Map<String, Integer> manuals = new HashMap<>();
    /**
     * Set by the first manual trigger and never replaced, even after that owner stops.
     */
    private String firstOwner;
    /**
     * Only moves forward through setRecordingEnd, except in handleDataSourceIneligible, which
     * assigns now directly.
     */
    private DateTime anticipatedEndTime;
    /**
     * Post seconds that produced the current end, starting at 0; getDeactivatedTime subtracts it.
     */
    private int endTimePostSeconds;
    private Consumer<String> situationAddFunction;
    private Consumer<String> situationRemoveFunction;

    ActiveRecording(ClipInfo clipInfo, DateTime unchangedStartTime, String dataSourceId, Integer preSeconds,
                    EventType eventType, RecordFramerateEnum framerate, RecordType recordType,
                    Consumer<String> eventAddFunction, Consumer<String> eventRemoveFunction) {
        // A fresh random id per instance, independent of the clip and the data source.
        this.id = UUID.randomUUID().toString();
        this.clipInfo = clipInfo;
        this.unchangedStartTime = unchangedStartTime;
        // The end starts equal to the start, so a release at the start instant with 0 post seconds
        // leaves it unchanged.
        this.anticipatedEndTime = unchangedStartTime;
        this.dataSourceId = dataSourceId;
        // preSeconds is unboxed here, so it must not be null.
        this.preSeconds = preSeconds;
        this.eventType = eventType;
        this.framerate = framerate;
        this.recordType = recordType;
        this.situationAddFunction = eventAddFunction;
        this.situationRemoveFunction = eventRemoveFunction;
    }

    String getId() {
        return this.id;
    }

    void perpetualTriggerActive(String scheduleId, String triggerId) {
        LOG.debug("Perpetual trigger [{}] made active on schedule [{}]", triggerId, scheduleId);
        scheduleIdAndPerpetualTriggerId.put(scheduleId, triggerId);
    }

    void manualTriggerActive(String owner, int postSeconds) {
        LOG.debug("Manual recording triggered by [{}] with post seconds [{}]", owner, postSeconds);
        firstOwner = firstOwner == null ? owner : firstOwner;
        // Keeps the larger value per owner: triggering with 10 and then 5 keeps 10, and a later 20
        // raises it to 20.
        manuals.compute(owner, (k, v) -> v != null && v >= postSeconds ? v : postSeconds);
    }

    void handleManualStop(String owner, DateTime now) {
        LOG.debug("Request to stop manual recording by user [{}]", owner);
        // For an owner that is not registered, remove returns null, which setRecordingEnd treats
        // as 0, so the end can still move to now.
        setRecordingEnd(now, manuals.remove(owner));
    }

    void handlePerpetualTriggerInactive(String scheduleId, String triggerId, DateTime now) {
        LOG.debug("Perpetual trigger [{}] on schedule [{}] was made inactive", triggerId, scheduleId);
        // Removes only this pair; other perpetual triggers on the same schedule keep the recording
        // open.
        scheduleIdAndPerpetualTriggerId.remove(scheduleId, triggerId);
        setRecordingEnd(now, 0);
    }

    void handleDataSourceRemoval(String scheduleId, Collection<String> remainingDataSourceIds, DateTime now) {
        // Acts only when this recording's own data source has left the schedule.
        if (!remainingDataSourceIds.contains(this.dataSourceId)) {
            LOG.debug("Data source on this recording removed from schedule [{}]", scheduleId);
            handleScheduleDeleted(scheduleId, now);
        } else {
            LOG.debug("Data source on this recording NOT removed from schedule [{}]", scheduleId);
        }
    }

    void handleScheduleDeleted(String scheduleId, DateTime now) {
        // Drops every condition tied to the schedule, then moves the end to at least now. Manual
        // owners and timeouts are not kept per schedule and remain.
        scheduleIdAndPerpetualTriggerId.removeAll(scheduleId);

        Iterator<TimeTableStopData> it = scheduleAndTriggerAndTimeTableAndPostSeconds.iterator();
        while (it.hasNext()) {
            TimeTableStopData next = it.next();
            if (next.scheduleId.equals(scheduleId)) {
                LOG.debug("Schedule [{}] removed from this recording", scheduleId);
                it.remove();
            }
        }
        Collection<InactiveEventStopData> situationDatas = scheduleToEachInactiveSituation.removeAll(scheduleId);
        // The remove callback fires once per removed entry, so one situation awaited through two
        // triggers is reported twice.
        situationDatas.forEach(sd -> situationRemoveFunction.accept(sd.situationId));
        setRecordingEnd(now, 0);
    }

    void addTimeTableActiveTrigger(String scheduleId, String triggerId, String timeTableId, int postSeconds) {
        LOG.debug("Timetable [{}], activated by trigger [{}] on schedule [{}] with post seconds [{}]",
                timeTableId, triggerId, scheduleId, postSeconds);
        // A duplicate of an existing entry is ignored by the set.
        scheduleAndTriggerAndTimeTableAndPostSeconds.add(new TimeTableStopData(scheduleId, triggerId, timeTableId, postSeconds));
    }

    void handleTriggerNoLongerTimeTable(String triggerId, DateTime now) {
        Iterator<TimeTableStopData> it = scheduleAndTriggerAndTimeTableAndPostSeconds.iterator();
        while (it.hasNext()) {
            TimeTableStopData next = it.next();
            // Every entry for this trigger is released with its own post seconds. Because the end
            // only grows, the largest wins: entries with 30 and 60 released at T give T+60.
            if (next.triggerId.equals(triggerId)) {
                LOG.debug("Timetable trigger [{}] is no longer timetable based, removing trigger from this recording [{}]",
                        triggerId, this);
                Integer postSeconds = next.postSeconds;
                setRecordingEnd(now, postSeconds);
                it.remove();
            }
        }
    }

    void handleTimeTableInactiveTrigger(String timeTableId, DateTime now) {
        Iterator<TimeTableStopData> it = scheduleAndTriggerAndTimeTableAndPostSeconds.iterator();
        while (it.hasNext()) {
            TimeTableStopData next = it.next();
            // Matches the timetable across all schedules and triggers, releasing each entry with
            // its own post seconds.
            if (next.timeTableId.equals(timeTableId)) {
                LOG.debug("Timetable [{}] inactive, removing trigger from this recording [{}]", timeTableId, this);
                Integer postSeconds = next.postSeconds;
                setRecordingEnd(now, postSeconds);
                it.remove();
            }
        }
    }

    private void setRecordingEnd(DateTime now, Integer postSeconds) {
        // A null from an unknown manual owner or an unknown timeout counts as 0 post seconds.
        postSeconds = postSeconds == null ? 0 : postSeconds;
        final DateTime potentialLaterEndTime = now.plusSeconds(postSeconds);
        // Only a strictly later end is taken. With the end at 10:00:30, now at 10:00:10 and 15
        // post seconds, the candidate is 10:00:25, so both the end and endTimePostSeconds stay
        // unchanged.
        if (potentialLaterEndTime.isAfter(this.anticipatedEndTime)) {
            LOG.debug("Changing final end time on recording to [{}]", potentialLaterEndTime);
            this.anticipatedEndTime = potentialLaterEndTime;
            this.endTimePostSeconds = postSeconds;
        } else {
            LOG.debug("Leaving end time unchanged");
        }
    }

    void addInactiveSituation(String situationId, String triggerId, String scheduleId, Map<String, Object> requiredProperties, int postSeconds) {
        LOG.debug("Adding an inactive situation [{}] with properties [{}] and post seconds [{}] to recording [{}]",
                situationId, requiredProperties, postSeconds, this);
        // put returns false for an identical entry under the same schedule. The same situation
        // under another schedule is new and triggers a second add callback.
        boolean wasNew = scheduleToEachInactiveSituation.put(scheduleId, new InactiveEventStopData(triggerId, situationId, requiredProperties, postSeconds));
        if (wasNew) {
            situationAddFunction.accept(situationId);
        }
    }

    void addTimeout(String timeoutId, int postSeconds) {
        LOG.debug("Adding timeout [{}] as requirement to end recording [{}]", timeoutId, this);
        // Keeps the larger post seconds per timeout id, as for manual owners.
        timeoutIds.compute(timeoutId, (k, v) -> v != null && v >= postSeconds ? v : postSeconds);
    }

    void handleTriggerEnd(String triggerId, DateTime time) {
        // Timetable entries for the trigger are released first with their post seconds. The
        // perpetual and awaited-situation entries that follow are dropped without post seconds,
        // and the final call moves the end to at least the given time.
        handleTriggerNoLongerTimeTable(triggerId, time);
        Iterator<Map.Entry<String, String>> entryIt = scheduleIdAndPerpetualTriggerId.entries().iterator();
        while (entryIt.hasNext()) {
            Map.Entry<String, String> next = entryIt.next();
            if (next.getValue().equals(triggerId)) {
                LOG.debug("A trigger [{}] has ended on this recording [{}]", triggerId, this);
                entryIt.remove();
            }
        }
        Iterator<Map.Entry<String, InactiveEventStopData>> inactiveEventEntryIt = scheduleToEachInactiveSituation.entries().iterator();
        while (inactiveEventEntryIt.hasNext()) {
            InactiveEventStopData next = inactiveEventEntryIt.next().getValue();
            if (next.triggerId.equals(triggerId)) {
                LOG.debug("A trigger [{}] has ended on this recording [{}] for inactive event [{}]", triggerId, this, next.situationId);
                // The entry is removed through the iterator, and the situation is reported removed
                // once per entry.
                inactiveEventEntryIt.remove();
                situationRemoveFunction.accept(next.situationId);
            }
        }
        setRecordingEnd(time, 0);
    }

    void handleTimeout(String timeoutId, DateTime now) {
        // An unknown timeout id yields null, and the end is still moved to at least now.
        Integer postSeconds = timeoutIds.remove(timeoutId);
        if (postSeconds != null) {
            LOG.debug("Timeout [{}] has occurred, affected this recording [{}]", timeoutId, this);
        }
        setRecordingEnd(now, postSeconds);
    }

    Set<String> getInactiveEvents() {
        Iterator<Map.Entry<String, InactiveEventStopData>> it = scheduleToEachInactiveSituation.entries().iterator();
        Set<String> toReturn = new HashSet<>();
        while (it.hasNext()) {
            InactiveEventStopData situationCriteria = it.next().getValue();
            // Collects each criterion's descriptive string, not the bare situation id. The string
            // omits the schedule, so equal criteria under different schedules collapse into one.
            toReturn.add(situationCriteria.toString());
        }
        return toReturn;
    }

    Set<String> getTimeouts() {
        // Returns the map's live key view, so it reflects later additions and removals.
        return timeoutIds.keySet();
    }

    void handleEvent(String situationId, Map<String, Object> properties, DateTime now) {
        LOG.debug("incoming event [{}], props [{}], recording [{}]", situationId, properties, this);
        Iterator<Map.Entry<String, InactiveEventStopData>> it = scheduleToEachInactiveSituation.entries().iterator();
        while (it.hasNext()) {
            InactiveEventStopData situationCriteria = it.next().getValue();
            // An event with required {zone=2} matches properties {zone=2, level=5} but not
            // {zone=3}; empty required properties match any event with the same situation id. Each
            // matching entry, across all schedules, is released with its own post seconds.
            if (situationCriteria.situationId.equals(situationId) && properties.entrySet()
                    .containsAll(situationCriteria.requiredProperties.entrySet())) {
                it.remove();
                setRecordingEnd(now, situationCriteria.postSeconds);
                situationRemoveFunction.accept(situationCriteria.situationId);
            }
        }
    }

    void handleDataSourceIneligible(String ineligibleDatasourceId, DateTime now) {
        // Clears every condition and sets the end to now directly rather than through
        // setRecordingEnd. A later end is therefore pulled back to now, and endTimePostSeconds
        // keeps its previous value.
        if (this.dataSourceId.equals(ineligibleDatasourceId)) {
            LOG.debug("Datasource of this recording [{}] has been made ineligible", this);
            scheduleToEachInactiveSituation.values().forEach(sd -> situationRemoveFunction.accept(sd.situationId));
            scheduleToEachInactiveSituation.clear();
            timeoutIds.clear();
            scheduleIdAndPerpetualTriggerId.clear();
            scheduleAndTriggerAndTimeTableAndPostSeconds.clear();
            manuals.clear();
            this.anticipatedEndTime = now;
        }
    }

    boolean isDone() {
        // Also true for a new recording that has no conditions yet.
        return scheduleToEachInactiveSituation.isEmpty() && timeoutIds.isEmpty() && scheduleIdAndPerpetualTriggerId.isEmpty()
                && scheduleAndTriggerAndTimeTableAndPostSeconds.isEmpty() && manuals.isEmpty();
    }

    void kill() {
        // Clears the same state as an ineligible data source, but goes through setRecordingEnd
        // with the wall clock, so an end already later than now is kept.
        scheduleToEachInactiveSituation.values().forEach(sd -> situationRemoveFunction.accept(sd.situationId));
        scheduleToEachInactiveSituation.clear();
        timeoutIds.clear();
        scheduleIdAndPerpetualTriggerId.clear();
        scheduleAndTriggerAndTimeTableAndPostSeconds.clear();
        manuals.clear();
        setRecordingEnd(DateTime.now(), 0);
    }

    DateTime getEndTime() {
        return this.anticipatedEndTime;
    }

    ClipInfo getClipInfo() {
        return clipInfo;
    }

    DateTime getUnchangedStartTime() {
        return this.unchangedStartTime;
    }

    String getDataSourceId() {
        return this.dataSourceId;
    }

    RecordFramerateEnum getFramerate() {
        return this.framerate;
    }

    EventType getEventType() {
        return this.eventType;
    }

    int getPreSeconds() {
        return this.preSeconds;
    }

    String getOwner() {
        return this.firstOwner;
    }

    RecordType getRecordType() {
        return this.recordType;
    }

    DateTime getDeactivatedTime() {
        // The instant the final release happened. An end of 10:01:00 set with 30 post seconds
        // gives 10:00:30, and an end that never moved gives the start time.
        return getEndTime().minusSeconds(this.endTimePostSeconds);
    }

    @Override
    public String toString() {
        return "ActiveRecording [clipInfo=" + clipInfo + ", unchangedStartTime=" + unchangedStartTime + ", dataSourceId="
               + dataSourceId + ", framerate=" + framerate + ", preSeconds=" + preSeconds + ", eventType=" + eventType + ", id=" + id
               + ", recordType=" + recordType + ", scheduleToEachInactiveSituation=" + scheduleToEachInactiveSituation + ", timeoutIds="
               + timeoutIds + ", scheduleIdAndPerpetualTriggerId=" + scheduleIdAndPerpetualTriggerId + ", scheduleAndTriggerAndTimeTableAndPostSeconds="
               + scheduleAndTriggerAndTimeTableAndPostSeconds + ", manuals=" + manuals + ", firstOwner=" + firstOwner + ", anticipatedEndTime="
               + anticipatedEndTime + ", endTimePostSeconds=" + endTimePostSeconds + "]";
    }


}
