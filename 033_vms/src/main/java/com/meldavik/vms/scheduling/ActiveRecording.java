/*
 * Tracks one running recording on a single data source, together with the open reasons that keep
 * it running: perpetual triggers, timetable-bound triggers, unscheduled triggers, timeouts and
 * awaited inactive situations. Each kind of reason sits in its own collection, mostly keyed by
 * schedule id. Callers add reasons through the add and active methods and drop them through the
 * handle methods. Most drops call setRecordingEnd, which pushes the anticipated end out to now
 * plus that reason's post seconds and only ever moves it later. isDone reports when every
 * collection is empty, and the situation consumers are told when an inactive situation is first
 * stored and when it leaves.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.meldavik.vms.domain.experts.events.EventSourceDescription;
import com.meldavik.vms.domain.experts.events.EventSourceMatchingExpert;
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

class ActiveRecording {

    private static final Logger LOG = LoggerFactory.getLogger(ActiveRecording.class);

    /**
     * One timetable-bound trigger on a schedule. Equality covers all four fields, so the HashSet
     * drops an exact repeat but keeps the same trigger as a separate entry when the timetable or
     * post seconds differ.
     */
    private static class TimeTableStopData {
        private String scheduleId;
        private String triggerId;
        private String timeTableId;
        private int postSeconds;
        
        private TimeTableStopData(String scheduleId, String triggerId, String timeTableId, int postSeconds) {
            super();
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
            return Objects.equal(this.scheduleId, that.scheduleId) &&
                   Objects.equal(this.triggerId, that.triggerId) &&
                   Objects.equal(this.timeTableId, that.timeTableId) &&
                   Objects.equal(this.postSeconds, that.postSeconds);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(scheduleId, triggerId, timeTableId, postSeconds);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(TimeTableStopData.class)
                    .add("scheduleId", scheduleId).add("triggerId", triggerId).add("timeTableId", timeTableId)
                    .add("postSeconds", postSeconds).toString();
        }        
    }
    
    /**
     * One awaited inactive situation. Equality over description, trigger and post seconds makes a
     * repeated put under the same schedule key return false, which addInactiveSituation relies on
     * so the situation is not raised twice.
     */
    private static class InactiveEventStopData {
        private String triggerId;
        private int postSeconds;
        private EventSourceDescription eventDescription;
        
        private InactiveEventStopData(String triggerId, EventSourceDescription eventDescription, int postSeconds) {
            super();
            this.triggerId = triggerId;
            this.eventDescription = eventDescription;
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
            return Objects.equal(this.eventDescription, that.eventDescription) &&
                   Objects.equal(this.triggerId, that.triggerId) &&
                   Objects.equal(this.postSeconds, that.postSeconds);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(eventDescription, triggerId, postSeconds);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(InactiveEventStopData.class)
                    .add("event", eventDescription).add("triggerId", triggerId)
                    .add("postSeconds", postSeconds).toString();
        }     
    }
    
    private ClipInfo clipInfo;
    private DateTime unchangedStartTime;
    private String dataSourceId;
    private RecordFramerateEnum framerate;
    private int preSeconds;
    private EventType eventType;
    private String id;
    private RecordType recordType;

    // Trigger Types/Causes
    private Multimap<String, InactiveEventStopData> scheduleToEachInactiveSituation = HashMultimap.create();
    /**
     * Maps each timeout id to the largest post seconds requested for it, as kept by addTimeout.
     */
    private Map<String, Integer> timeoutIds = new HashMap<>();
    /**
     * Perpetual entries carry no post seconds, so ending one moves the end only to now.
     */
    private Multimap<String, String> scheduleIdAndPerpetualTriggerId = HashMultimap.create();
    private Set<TimeTableStopData> scheduleAndTriggerAndTimeTableAndPostSeconds = new HashSet<>();
    /**
     * Keyed by the id passed to unscheduledTriggerActive and holding its post seconds until
     * handleUnscheduledTriggerInactive removes it.
     */
    private Map<String, Integer> unscheduledTriggers = new HashMap<>();
    
    /**
     * Starts at unchangedStartTime and is otherwise moved only later by setRecordingEnd, except
     * for the direct assignment in handleDataSourceIneligible. endTimePostSeconds holds the post
     * seconds that produced the current end, so getDeactivatedTime can subtract them.
     */
    private DateTime anticipatedEndTime;
    private int endTimePostSeconds;

    /**
     * Both consumers receive the situation type string of an InactiveEventStopData's description.
     */
    private Consumer<String> situationAddFunction;
    private Consumer<String> situationRemoveFunction;
    private EventSourceMatchingExpert eventSourceMatchingExpert;
    
    ActiveRecording(ClipInfo clipInfo, DateTime unchangedStartTime, String dataSourceId, Integer preSeconds,
          EventType eventType, RecordFramerateEnum framerate, RecordType recordType, Consumer<String> eventAddFunction,
          Consumer<String> eventRemoveFunction, EventSourceMatchingExpert eventSourceMatchingExpert) {
        this.eventSourceMatchingExpert = eventSourceMatchingExpert;
        // A fresh random id for each instance, independent of clipInfo.
        this.id = UUID.randomUUID().toString();
        this.clipInfo = clipInfo;
        this.unchangedStartTime = unchangedStartTime;
        // The end starts equal to the start, so the first setRecordingEnd call with a later time
        // always takes effect.
        this.anticipatedEndTime = unchangedStartTime;
        this.dataSourceId = dataSourceId;
        // preSeconds is an Integer unboxed into an int, so passing null throws
        // NullPointerException here.
        this.preSeconds = preSeconds;
        this.eventType = eventType;
        this.framerate = framerate;
        this.recordType = recordType;
        this.situationAddFunction = eventAddFunction;
        this.situationRemoveFunction = eventRemoveFunction;
    }

    String getId() {
        return id;
    }
    
    void perpetualTriggerActive(String scheduleId, String triggerId) {
        LOG.debug("Perpetual trigger [{}] made active on schedule [{}]", triggerId, scheduleId);
        scheduleIdAndPerpetualTriggerId.put(scheduleId, triggerId);
    }

    void unscheduledTriggerActive(String recordingId, int postSeconds) {
        LOG.debug("Recording {} active with post seconds [{}]", recordingId, postSeconds);
        // put replaces any earlier post seconds for the same id, so only the most recent value is
        // used when the trigger ends.
        unscheduledTriggers.put(recordingId, postSeconds);
    }
    
    void handleUnscheduledTriggerInactive(String recordingId, DateTime now) {
        LOG.debug("Request to stop recording [{}]", recordingId);
        // remove returns null for an id that was never added, and setRecordingEnd treats null as
        // zero, so the end still advances to now if now is later.
        setRecordingEnd(now, unscheduledTriggers.remove(recordingId));
    }
    
    void handlePerpetualTriggerInactive(String scheduleId, String triggerId, DateTime now) {
        LOG.debug("Perpetual trigger [{}] on schedule [{}] was made inactive", triggerId, scheduleId);
        // Only this trigger is dropped; other perpetual triggers on the same schedule keep the
        // recording alive.
        scheduleIdAndPerpetualTriggerId.remove(scheduleId, triggerId);
        setRecordingEnd(now, 0);
    }

    void handleDataSourceRemoval(String scheduleId, Collection<String> remainingDataSourceIds, DateTime now) {
        // This only acts when this recording's data source has left the schedule's list; otherwise
        // nothing changes.
        if (!remainingDataSourceIds.contains(dataSourceId)) {
            LOG.debug("Data source on this recording removed from schedule [{}]", scheduleId);
            handleScheduleDeleted(scheduleId, now);
        } else {
            LOG.debug("Data source on this recording NOT removed from schedule [{}]", scheduleId);            
        }
    }

    void handleScheduleDeleted(String scheduleId, DateTime now) {
        // no more perpetual triggers
        scheduleIdAndPerpetualTriggerId.removeAll(scheduleId);
        // no more timetable-style triggers
        for (Iterator<TimeTableStopData> it = scheduleAndTriggerAndTimeTableAndPostSeconds.iterator();
                it.hasNext();) {
            TimeTableStopData next = it.next();
            if (next.scheduleId.equals(scheduleId)) {
                LOG.debug("Schedule [{}] removed from this recording", scheduleId);
                it.remove();
            }
        }
        // nuke situation flags
        Collection<InactiveEventStopData> situationDatas = scheduleToEachInactiveSituation.removeAll(scheduleId);
        // One remove call is made per removed entry, so two entries sharing a situation type
        // produce two calls.
        situationDatas.forEach(sd -> situationRemoveFunction.accept(sd.eventDescription.getSituationType()));
        // Zero post seconds: a deleted schedule ends its reasons at now, with no trailing time.
        setRecordingEnd(now, 0);
    }
    
    void addTimeTableActiveTrigger(String scheduleId, String triggerId, String timeTableId, int postSeconds) {
        LOG.debug("Timetable [{}], activated by trigger [{}] on schedule [{}] with post seconds [{}]",
              timeTableId, triggerId, scheduleId, postSeconds);
           // An entry equal on all four fields is ignored by the set, so activating the same
           // timetable trigger twice is harmless.
           scheduleAndTriggerAndTimeTableAndPostSeconds.add(new TimeTableStopData(scheduleId, triggerId, timeTableId,
                 postSeconds));
    }
    
    void handleTriggerNoLongerTimeTable(String triggerId, DateTime now) {
        for (Iterator<TimeTableStopData> it = scheduleAndTriggerAndTimeTableAndPostSeconds.iterator();
                it.hasNext();) {
            TimeTableStopData next = it.next();
            // One trigger can sit in several entries across timetables or schedules. Each match is
            // removed and applies its own post seconds, and because setRecordingEnd keeps the
            // latest time the largest wins. For example, at time T, matches with 10 and 30 seconds
            // leave the end at T+30.
            if (next.triggerId.equals(triggerId)) {
                LOG.debug("Timetable trigger [{}] is no longer timetable based, removing trigger from this recording [{}]", 
                        triggerId, this);
                Integer postSeconds = next.postSeconds;
                setRecordingEnd(now, postSeconds);
                // Removal goes through the iterator so the loop does not throw
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }
    
    void handleTimeTableInactiveTrigger(String timeTableId, DateTime now) {
        for (Iterator<TimeTableStopData> it = scheduleAndTriggerAndTimeTableAndPostSeconds.iterator();
              it.hasNext();) {
           TimeTableStopData next = it.next();
           // Every entry for this timetable is removed, across all schedules and triggers, and
           // each applies its own post seconds.
           if (next.timeTableId.equals(timeTableId)) {
               LOG.debug("Timetable [{}] inactive, removing trigger from this recording [{}]", timeTableId, this);
               Integer postSeconds = next.postSeconds;
               setRecordingEnd(now, postSeconds);
               it.remove();
           }
       }
    }

    private void setRecordingEnd(DateTime now, Integer postSeconds) {
        // A null value comes from a map lookup that found no entry and means no trailing time.
        postSeconds = postSeconds == null ? 0 : postSeconds;
        DateTime potentialLaterEndTime = now.plusSeconds(postSeconds);
        // Example: with the end at 12:00:20 and now at 12:00:10, 5 post seconds gives 12:00:15,
        // which is not later, so nothing changes. 15 post seconds gives 12:00:25, which is stored
        // with endTimePostSeconds 15. An equal time also leaves both fields unchanged.
        if (potentialLaterEndTime.isAfter(anticipatedEndTime)) {
            LOG.debug("Changing final end time on recording to [{}]", potentialLaterEndTime);
            anticipatedEndTime = potentialLaterEndTime;
            endTimePostSeconds = postSeconds;
        } else {
            LOG.debug("Leaving end time unchanged");
        }
    }
    
    void addInactiveSituation(EventSourceDescription inactiveEvent, String triggerId, String scheduleId, int postSeconds) {
        LOG.debug("Adding an inactive event [{}] and post seconds [{}] to recording [{}]", inactiveEvent, postSeconds, this);
        // HashMultimap.put returns false when this schedule already holds an equal entry. The same
        // situation under another schedule or another trigger counts as new and raises the
        // situation again.
        boolean wasNew = scheduleToEachInactiveSituation.put(scheduleId, new InactiveEventStopData(triggerId, inactiveEvent, postSeconds));
        if (wasNew) {
            situationAddFunction.accept(inactiveEvent.getSituationType());
        }
    }
    
    void addTimeout(String timeoutId, int postSeconds) {
        LOG.debug("Adding timeout [{}] as requirement to end recording [{}]", timeoutId, this);
        // Keeps the maximum: existing 10 plus a request of 5 stays 10, and a later request of 20
        // makes it 20.
        timeoutIds.compute(timeoutId, 
                (k, v) -> (v == null || v < postSeconds) ? postSeconds : v);
    }
    
    /**
     * Drops the trigger from timetable, perpetual and inactive-situation tracking on every
     * schedule. Only timetable entries add post seconds; unscheduled triggers and timeouts are
     * left untouched.
     */
    void handleTriggerEnd(String triggerId, DateTime time) {
        // in timetable stuff, per schedule
        handleTriggerNoLongerTimeTable(triggerId, time);
        // perpetual stuff, per schedule
        for (Iterator<Map.Entry<String, String>> entryIt = scheduleIdAndPerpetualTriggerId.entries().iterator();
                entryIt.hasNext();) {
            Map.Entry<String, String> next = entryIt.next();
            if (next.getValue().equals(triggerId)) {
                LOG.debug("A trigger [{}] has ended on this recording [{}]", triggerId, this);
                entryIt.remove();
            }
        }
        // inactive event stuff, per schedule
        for (Iterator<Map.Entry<String, InactiveEventStopData>> inactiveEventEntryIt 
                 = scheduleToEachInactiveSituation.entries().iterator(); inactiveEventEntryIt.hasNext();) {
            InactiveEventStopData next = inactiveEventEntryIt.next().getValue();
            if (next.triggerId.equals(triggerId)) {
                LOG.debug("A trigger [{}] has ended on this recording [{}] for inactive event [{}]", triggerId, this,
                        next.eventDescription);
                inactiveEventEntryIt.remove();
                situationRemoveFunction.accept(next.eventDescription.getSituationType());
            }            
        }
        // A final zero-second call makes the end at least this time even when no entry matched.
        setRecordingEnd(time, 0);
    }
    
    void handleTimeout(String timeoutId, DateTime now) {
        // An unknown timeout gives null. setRecordingEnd is still called, so the end advances to
        // now if that is later.
        Integer postSeconds = timeoutIds.remove(timeoutId);
        if (postSeconds != null) {
            LOG.debug("Timeout [{}] has occurred, affected this recording [{}]", timeoutId, this);
        }
        setRecordingEnd(now, postSeconds);
    }

    /**
     * @return A string representation of the inactive event criteria involved in the recording
     */
    Set<String> getInactiveEvents() {
        // Each string comes from InactiveEventStopData.toString, so equal entries stored under
        // different schedules collapse into one string.
        Iterator<Map.Entry<String, InactiveEventStopData>> it = scheduleToEachInactiveSituation.entries().iterator();
        Set<String> toReturn = new HashSet<>();
        while (it.hasNext()) {
            InactiveEventStopData situationCriteria = it.next().getValue();
            toReturn.add(situationCriteria.toString());
        }
        return toReturn;
    }

    /**
     * @return A set of strings representing the timeout ids involved in the recording
     */
    Set<String> getTimeouts() {
        // Returns the HashMap's live key view, so later timeout additions and removals show
        // through it.
        return timeoutIds.keySet();
    }
    
    void handleEvent(EventSourceDescription eventDescription, DateTime now) {
        LOG.debug("incoming event [{}], recording [{}]", eventDescription, this);
        Iterator<Map.Entry<String, InactiveEventStopData>> it = scheduleToEachInactiveSituation.entries().iterator();
        while (it.hasNext()) {
            InactiveEventStopData situationCriteria = it.next().getValue();
            // The stored criteria go first and the incoming event second. Every matching entry on
            // every schedule is removed, and each applies its own post seconds.
            if (eventSourceMatchingExpert.doesSourceMatchTarget(situationCriteria.eventDescription, eventDescription)) {
                it.remove();
                setRecordingEnd(now, situationCriteria.postSeconds);
                situationRemoveFunction.accept(situationCriteria.eventDescription.getSituationType());
            }
        }
    }
    
    void handleDataSourceIneligible(String ineligibleDatasourceId, DateTime now) {
        // Only this recording's own data source triggers the clear; any other id is ignored.
        if (dataSourceId.equals(ineligibleDatasourceId)) {
            LOG.debug("Datasource of this recording [{}] has been made ineligible", this);
            scheduleToEachInactiveSituation.values().forEach((sd)->
                situationRemoveFunction.accept(sd.eventDescription.getSituationType()));
            scheduleToEachInactiveSituation.clear();
            timeoutIds.clear();
            scheduleIdAndPerpetualTriggerId.clear();
            scheduleAndTriggerAndTimeTableAndPostSeconds.clear();
            unscheduledTriggers.clear();
            // Assigned directly rather than through setRecordingEnd, so the end can move earlier
            // than one already extended by post seconds.
            anticipatedEndTime = now;
        }
    }
    
    /**
     * True once no reason remains; getEndTime may still lie in the future because of post seconds.
     */
    boolean isDone() {
        return scheduleToEachInactiveSituation.isEmpty() && timeoutIds.isEmpty()
              && scheduleIdAndPerpetualTriggerId.isEmpty() 
              && scheduleAndTriggerAndTimeTableAndPostSeconds.isEmpty()
              && unscheduledTriggers.isEmpty();
    }
    
    void kill() {
        scheduleToEachInactiveSituation.values().forEach((sd)->
            situationRemoveFunction.accept(sd.eventDescription.getSituationType()));
        scheduleToEachInactiveSituation.clear();
        timeoutIds.clear();
        scheduleIdAndPerpetualTriggerId.clear();
        scheduleAndTriggerAndTimeTableAndPostSeconds.clear();
        unscheduledTriggers.clear();
        // Uses the wall clock rather than a caller-supplied time, and still never shortens an end
        // already set later.
        setRecordingEnd(DateTime.now(), 0);
    }
    
    DateTime getEndTime() {
        return anticipatedEndTime;
    }

    ClipInfo getClipInfo() {
        return clipInfo;
    }
    
    DateTime getUnchangedStartTime() {
        return unchangedStartTime;
    }
    
    String getDataSourceId() {
        return dataSourceId;
    }
    
    RecordFramerateEnum getFramerate() {
        return framerate;
    }
    
    EventType getEventType() {
        return eventType;
    }
    
    int getPreSeconds() {
        return preSeconds;
    }
    
    RecordType getRecordType() {
        return recordType;
    }

    DateTime getDeactivatedTime() {
        // Example: an end of 12:00:40 that came from 30 post seconds gives a deactivated time of
        // 12:00:10.
        return getEndTime().minusSeconds(endTimePostSeconds);
    }
    
    @Override
    public String toString() {
        return "ActiveRecording [clipInfo=" + clipInfo + ", unchangedStartTime=" + unchangedStartTime
              + ", dataSourceId=" + dataSourceId + ", framerate=" + framerate + ", preSeconds=" + preSeconds
              + ", eventType=" + eventType + ", id=" + id + ", recordType=" + recordType
              + ", scheduleToEachInactiveSituation=" + scheduleToEachInactiveSituation + ", timeoutIds=" + timeoutIds
              + ", scheduleIdAndPerpetualTriggerId=" + scheduleIdAndPerpetualTriggerId
              + ", scheduleAndTriggerAndTimeTableAndPostSeconds=" + scheduleAndTriggerAndTimeTableAndPostSeconds
              + ", unscheduledTriggers=" + unscheduledTriggers + ", anticipatedEndTime=" + anticipatedEndTime
              + ", endTimePostSeconds=" + endTimePostSeconds + "]";
    }
}
