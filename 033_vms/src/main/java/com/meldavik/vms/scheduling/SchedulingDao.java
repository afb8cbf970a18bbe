/*
 * Data access for the scheduler: it reads schedules, their triggers and the managed data sources
 * they apply to, and writes clip and segment end times to the datastore. Two size-bounded caches,
 * one keyed by schedule id and one by event name, are filled from the datastore on first use and
 * kept until evicted or cleared by the invalidate methods. Trigger lookups keep only enabled
 * schedules whose recorder-device presence matches whether this node is acting as failover
 * monitor. Ending a clip closes it first, then ends the data source's open segments only when no
 * open clip remains for that data source.
 */
package com.meldavik.vms.scheduling;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.db.api.SelectOperation;
import com.meldavik.vms.domain.experts.events.EventSourceDescription;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceAssociationInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
class SchedulingDao {
    private static final Logger LOG = LoggerFactory.getLogger(SchedulingDao.class);
    private DataStore datastore;
    private AssignmentController assignmentController;
    /**
     * Maps a schedule id to the ids of the data sources linked to it; read by both data source
     * lookups when a schedule does not cover all data sources.
     */
    private LoadingCache<String, Set<String>> scheduleIdToLinkedDataSourceIdsCache;
    /**
     * Maps an event name to the triggers whose ACTIVE_EVENT equals it; read by
     * getTriggersWithEvent.
     */
    private LoadingCache<String, List<ScheduleTriggerInfo>> activeEventToScheduleTriggersCache;
    /**
     * Resolves an alarm input id to its row, from which only the positional index is used to find
     * the matching data source.
     */
    private DataCacheById<AlarmInputInfo> alarmCache;

    /**
     * Both caches hold at most 100 entries and load a missing key synchronously through the
     * private loaders below; the cluster argument is accepted but not stored.
     */
    @Inject
    SchedulingDao(DataStore datastore, AssignmentController assignmentController, Cluster cluster,
                  DataCacheById<AlarmInputInfo> alarmCache) {
        this.datastore = datastore;
        this.assignmentController = assignmentController;
        this.alarmCache = alarmCache;
        this.scheduleIdToLinkedDataSourceIdsCache = CacheBuilder
                .newBuilder()
                .maximumSize(100)
                .build(CacheLoader.from(this::loadScheduleDataSourceIds));

        this.activeEventToScheduleTriggersCache = CacheBuilder
                .newBuilder()
                .maximumSize(100)
                .build(CacheLoader.from(this::loadScheduleTriggersForEvent));
    }

    /**
     * Selects only the ID column of data sources joined to the schedule through SCHEDULES, and
     * copies the result into an immutable set, so callers cannot change a cached value.
     */
    private Set<String> loadScheduleDataSourceIds(String scheduleId) {
        return ImmutableSet.copyOf(datastore.selectAll(
                new SelectOperation<>(DataSourceInfo.Field.ID, String.class, SelectOperation.SelectOp.COLUMN),
                DataSourceInfo.Field.SCHEDULES.semiJoin(ScheduleInfo.Field.ID.isEqualTo(scheduleId))));
    }

    /**
     * The list is cached as returned, so later trigger changes are seen only after
     * invalidateOnTriggerWithEventChange clears the cache.
     */
    private List<ScheduleTriggerInfo> loadScheduleTriggersForEvent(String activeEvent) {
        return datastore.readAll(ScheduleTriggerInfo.class,
                ScheduleTriggerInfo.Field.ACTIVE_EVENT.isEqualTo(activeEvent));
    }

    /**
     * Drops one schedule's cached data source ids, so the next lookup for that schedule reloads
     * them from the datastore.
     */
    void invalidateOnScheduleDataSourceChange(String scheduleId) {
        LOG.debug("Invalidated schedule[{}]->data sources cache", scheduleId);
        scheduleIdToLinkedDataSourceIdsCache.invalidate(scheduleId);
    }

    /**
     * Clears every schedule's entry, for changes that may touch more than one schedule.
     */
    void invalidateOnScheduleDataSourceChange() {
        LOG.debug("Invalidated schedule[ALL]->data sources cache");
        scheduleIdToLinkedDataSourceIdsCache.invalidateAll();
    }

    void invalidateOnTriggerWithEventChange() {
        LOG.debug("Invalidated event to schedule triggers cache");
        activeEventToScheduleTriggersCache.invalidateAll();
    }

    @Activate
    public void start() {
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            LOG.info("Closing open clips on start");
            DateTime now = DateTime.now();
            // Open clips whose start is at or after now are deleted rather than closed with an end
            // time at or before their start; this must run before the update, which would
            // otherwise close them too.
            datastore.removeAll(ClipInfo.class, Query.and(ClipInfo.Field.OPEN.isEqualTo(true), ClipInfo.Field.START_TIME.greaterThanOrEqual(now)));
            // Every remaining open clip gets OPEN false and END_TIME now; the delete and this
            // update are committed together in the one transaction.
            datastore.update(ClipInfo.class, ClipInfo.Field.OPEN.isEqualTo(true), ClipInfo.Field.OPEN.set(false), ClipInfo.Field.END_TIME.set(now));
            tx.commit();
        }
    }

    /**
     * For the triggers of an EVENT_SOURCE_RECORD schedule, only the data source that raised the
     * event (plus its associated audio) is returned, restricted to the schedule's own data sources
     * unless the schedule covers all of them. Other actions return the schedule's full data source set.
     */
    Collection<DataSourceInfo> getDataSourcesForTriggerAndEvent(ScheduleTriggerInfo trigger, EventSourceDescription eventDescription) {
        ScheduleInfo schedule = trigger.getSchedule();
        if (schedule.getAction() == ScheduleActionEnum.EVENT_SOURCE_RECORD) {
            Set<DataSourceInfo> dataSources = new HashSet<>();
            // Only ALARM_INPUT and DATA_SOURCE services are matched; any other type leaves the set
            // empty, and the empty set is returned.
            switch (eventDescription.getService().getType()) {
                case ALARM_INPUT:
                    // If the alarm is not in the cache or has no positional index, the id is null
                    // and nothing is matched.
                    Integer alarmId = alarmCache.get(eventDescription.getService().getId()).flatMap(AlarmInputInfo::getPositionalIndex).orElse(null);
                    if (alarmId != null) {
                        // Picks the first managed data source on the event's source device whose
                        // positional index equals the alarm's; a data source without an index
                        // compares as -1. For example, alarm index 2 on device D selects D's data
                        // source at index 2.
                        assignmentController.getManagedDataSources().stream()
                                .filter(ds -> ds.getParent().getId().equals(eventDescription.getSourceDeviceId())
                                        && ds.getPositionalIndex().orElse(-1) == alarmId.intValue())
                                .findFirst()
                                .ifPresent(dataSources::add);
                    }
                    break;
                case DATA_SOURCE:
                    // The service id is itself a data source id, so it is matched against the
                    // managed data sources directly.
                    String dsId = eventDescription.getService().getId();
                    assignmentController.getManagedDataSources().stream()
                            .filter(ds -> ds.getId().equals(dsId))
                            .findFirst()
                            .ifPresent(dataSources::add);
                    break;
            }
            if (!dataSources.isEmpty()) {
                // At this point the set holds exactly one element, the data source found above, so
                // next() returns it.
                DataSourceInfo dataSource = dataSources.iterator().next();
                if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
                    // Only associations whose target is an AUDIO stream add their target; the
                    // video data source stays in the set.
                    dataSource.getAssociatedToVideo().stream()
                            .filter(ds2 -> ds2.getTarget().getStreamType() == DataSourceTypeEnum.AUDIO)
                            .map(DataSourceAssociationInfo::getTarget)
                            .forEach(dataSources::add);
                }
                if (!schedule.isAllDataSources()) {
                    Set<String> scheduleDataSourceIds = scheduleIdToLinkedDataSourceIdsCache.getUnchecked(schedule.getId());
                    // This filter can also remove the event's own data source, so the result may
                    // be empty even when a match was found.
                    dataSources.removeIf(ds -> !scheduleDataSourceIds.contains(ds.getId()));
                }
            }
            return dataSources;
        }
        return getDataSourcesFromSchedule(schedule);
    }

    Collection<DataSourceInfo> getDataSourcesFromSchedule(ScheduleInfo schedule) {
        // When the schedule covers all data sources, the controller's collection is returned as
        // is; otherwise a new list keeps the managed data sources whose ids are linked to the
        // schedule, in the controller's order.
        Collection<DataSourceInfo> dataSources = assignmentController.getManagedDataSources();
        if (!schedule.isAllDataSources()) {
            Set<String> ids = scheduleIdToLinkedDataSourceIdsCache.getUnchecked(schedule.getId());
            dataSources = dataSources.stream()
                    .filter(ds -> ids.contains(ds.getId()))
                    .collect(Collectors.toList());
        }
        return dataSources;
    }

    List<ScheduleTriggerInfo> getTimedTriggersForTimeTable(String timeTableId) {
        // Timed triggers are those with no active event; they are read fresh from the datastore on
        // every call, not cached.
        List<ScheduleTriggerInfo> triggers = datastore.readAll(ScheduleTriggerInfo.class,
                ScheduleTriggerInfo.Field.ACTIVE_EVENT.doesNotExist());
        return triggers.stream()
                .filter(t -> t.getSchedule().isEnabled())
                .filter( t -> t.getSchedule().getRecorderDevice().isPresent() == assignmentController.isActingFailoverMonitor())
                .filter(t -> t.getTimeTable().map(t2 -> t2.getId().equals(timeTableId)).orElse(false))
                .collect(Collectors.toList());
    }

    List<ScheduleTriggerInfo> getTriggersWithEvent(String incomingEvent) {
        // The event's trigger list comes from the cache, while the failover and enabled filters
        // are applied again on each call.
        List<ScheduleTriggerInfo> triggers = activeEventToScheduleTriggersCache.getUnchecked(incomingEvent);
        return triggers.stream()
                .filter(t -> t.getSchedule().getRecorderDevice().isPresent() == assignmentController.isActingFailoverMonitor())
                .filter(t -> t.getSchedule().isEnabled())
                .collect(Collectors.toList());
    }

    List<ScheduleTriggerInfo> getTriggersWithAllDataSources() {
        // The enabled and all-data-sources conditions are checked in the query and the failover
        // match in memory; every trigger of each matching schedule is returned, with no filter on
        // active event.
        List<ScheduleInfo> schedules = datastore.readAll(ScheduleInfo.class,
                Query.and(
                        ScheduleInfo.Field.ENABLED.isEqualTo(true),
                        ScheduleInfo.Field.ALL_DATA_SOURCES.isEqualTo(true)
                ));
        return schedules.stream()
                .filter(s -> s.getRecorderDevice().isPresent() == assignmentController.isActingFailoverMonitor())
                .flatMap(s -> s.getScheduleTriggers().stream())
                .collect(Collectors.toList());
    }

    ClipInfo createClip(ClipInfo clipInfo) {
        LOG.debug("Inserting clip with Start Time [{}] for DataSource: [{}]", clipInfo.getStartTime(), clipInfo.getDataSource().getId());
        // Its frames may go on in the span the recorder keeps open, which opens no new span: the
        // segments whose files are still being written are made open-ended again here, as a new
        // span does, and the clip's end ends them again.
        datastore.update(SegmentInfo.class, Query.and(SegmentInfo.Field.DATA_SOURCE.isEqualTo(clipInfo.getDataSource()),
                SegmentInfo.Field.FILES.semiJoin(FileInfo.Field.END_TIME.doesNotExist())), SegmentInfo.Field.END_TIME.set(null));
        return datastore.insertAndCommit(clipInfo);
    }

    void endClip(ClipInfo clipInfo, DateTime endTime) {
        // A clip without an id is logged as id 0; the id is used only in log messages.
        long clipId = clipInfo.getClipId().orElse(0L);
        try {
            // The clip is closed before the open-clip query, so once the update succeeds it does
            // not count itself among the open clips.
            updateClipEndTime(clipInfo, endTime, clipId);

            boolean noOtherOpenClipsExist = datastore.readAll(ClipInfo.class, Query.and(
                    ClipInfo.Field.DATA_SOURCE.isEqualTo(clipInfo.getDataSource()),
                    ClipInfo.Field.OPEN.isEqualTo(true)))
                    .isEmpty();

            // Segments stay open while another clip of the same data source is still open, since
            // that clip may still be writing to them.
            if (noOtherOpenClipsExist) {
                List<SegmentInfo> segments = findSegmentsForDataSource(clipInfo.getDataSource());
                LOG.debug("Found [{}] segments for Clip ID [{}] with Start Time [{}]", segments.size(), clipId, clipInfo.getStartTime());
                if (!segments.isEmpty()) {
                    endSegments(segments, endTime);
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and not rethrown, so callers cannot tell whether the clip or
            // its segments were ended.
            LOG.error("Failed to end Clip ID [{}] with End Time [{}]", clipId, endTime, ex);
        }
    }

    private void updateClipEndTime(ClipInfo clipInfo, DateTime endTime, long clipId) {
        // Sets END_TIME and clears OPEN on the row matching the clip's identity; a false result
        // leads to exactly one more attempt, whose result is not checked.
        boolean success = datastore.update(ClipInfo.class, clipInfo.identity(),
                ClipInfo.Field.END_TIME.set(endTime),
                ClipInfo.Field.OPEN.set(false));
        if (!success) {
            LOG.error("Failed to end Clip ID [{}] with End Time [{}]. Retrying.", clipId, endTime);
            datastore.update(ClipInfo.class, clipInfo.identity(),
                    ClipInfo.Field.END_TIME.set(endTime),
                    ClipInfo.Field.OPEN.set(false));
        } else {
            LOG.debug("Updated Clip ID [{}] with End Time [{}]", clipId, endTime);
        }
    }

    List<SegmentInfo> findSegmentsForDataSource(DataSourceInfo dataSourceInfo) {
        // Open segments are those with a null END_TIME, which includes the segments createClip
        // made open-ended again.
        return datastore.readAll(SegmentInfo.class, Query.and(
                SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSourceInfo),
                SegmentInfo.Field.END_TIME.isNull()));
    }

    void endSegments(List<SegmentInfo> segments, DateTime endTime) {
        // Each segment is ended on its own; endSegment catches its own errors, so one failure does
        // not stop the rest.
        for (SegmentInfo segment : segments) {
            LOG.debug("Ending Segment ID [{}] with Start Time [{}]", segment.getSegmentId().orElse(0L), segment.getStartTime());
            endSegment(segment, endTime);
        }
    }

    /**
     * Sets the segment end to the latest file end time, taking endTime for the files still being
     * written, whose rows are left to the recorder. Errors are logged and swallowed.
     */
    void endSegment(SegmentInfo segmentInfo, DateTime endTime) {
        long segmentId = segmentInfo.getSegmentId().orElse(0L);
        try {
            List<FileInfo> segmentFiles = findFilesForSegment(segmentInfo);
            updateSegmentEndTime(segmentInfo, segmentFiles, segmentId, endTime);
        } catch (Exception ex) {
            LOG.error("Failed to end Segment ID [{}] with End Time from files.", segmentId, ex);
        }
    }

    private List<FileInfo> findFilesForSegment(SegmentInfo segmentInfo) {
        // Every file row of the segment is read, whether or not it has an end time yet.
        return datastore.readAll(FileInfo.class, FileInfo.Field.SEGMENT.isEqualTo(segmentInfo));
    }

    private void updateSegmentEndTime(SegmentInfo segmentInfo, List<FileInfo> segmentFiles, long segmentId, DateTime endTime) {
        // For example, files ending at 10:00, 10:05 and none give the later of 10:05 and endTime;
        // the file objects are not changed, as a transaction that read them would write them. With
        // no files, the segment is left open.
        DateTime maxFileEndTime = segmentFiles.stream()
                .map(file -> file.getEndTime().orElse(endTime))
                .max(DateTime::compareTo)
                .orElse(null);

        if (maxFileEndTime != null) {
            boolean success = datastore.update(SegmentInfo.class, segmentInfo.identity(),
                    SegmentInfo.Field.END_TIME.set(maxFileEndTime));
            // As with clips, a failed update is retried once with the same end time, and the
            // retry's result is not checked.
            if (!success) {
                LOG.error("Failed to end Segment ID [{}] with End Time [{}]. Retrying.", segmentId, maxFileEndTime);
                datastore.update(SegmentInfo.class, segmentInfo.identity(),
                        SegmentInfo.Field.END_TIME.set(maxFileEndTime));
            } else {
                LOG.debug("Updated Segment ID [{}] with End Time [{}]", segmentId, maxFileEndTime);
            }
        } else {
            LOG.warn("No files found for Segment ID [{}] or no file end times available. Segment not ended.", segmentId);
        }
    }

    List<ScheduleTriggerInfo> getAllTimedTriggers() {
        // Same selection as getTimedTriggersForTimeTable, without the time-table condition.
        List<ScheduleTriggerInfo> triggers = datastore.readAll(ScheduleTriggerInfo.class,
                ScheduleTriggerInfo.Field.ACTIVE_EVENT.doesNotExist());
        return triggers.stream()
                .filter(t -> t.getSchedule().isEnabled())
                .filter(t -> t.getSchedule().getRecorderDevice().isPresent() == assignmentController.isActingFailoverMonitor())
                .collect(Collectors.toList());
    }

    List<ScheduleTriggerInfo> getPotentiallyActiveTriggersForDataSource(DataSourceInfo datasource) {
        List<ScheduleTriggerInfo> triggers = datastore.readAll(ScheduleTriggerInfo.class,
                ScheduleTriggerInfo.Field.ACTIVE_EVENT.doesNotExist());
        return triggers.stream()
                .filter(t -> t.getSchedule().isEnabled())
                .filter(t -> t.getSchedule().getRecorderDevice().isPresent() == assignmentController.isActingFailoverMonitor())
                .filter(t -> t.getSchedule().isAllDataSources() || t.getSchedule().getDataSources().contains(datasource))
                .collect(Collectors.toList());
    }
}
