/*
 * Keeps in-memory scheduling state in step with the data store and the assignment controller. It
 * holds one DataSourceWidget per managed data source, one ScheduleWidget per enabled schedule on a
 * managed recorder, and a device-id index of data source details that every schedule widget
 * shares. On activation it closes open clips, runs a full refresh, starts two periodic tasks (a
 * full refresh and a positional-index fill-in) and listens for failover status events. Those
 * events add or remove single data sources or trigger a full refresh. refresh() diffs the maps
 * against the controller and store, removing stale entries before adding or updating the rest.
 */
package com.meldavik.vms.scheduling;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.scheduling.api.ScheduleManager;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.felix.service.command.Descriptor;
import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the schedule manager interface.  The schedule manager uses the configured schedules, and available
 * assignments to determine where events should be routed depending on the criteria the user has set up.  Events
 * will generally be processed to generate recordings on the target recorder.
 * <p>
 * This class will listen for changes to the available data sources and schedules, and recreate the internal data model
 * as needed to adapt to these changes.  For updates to Schedules or the List of data sources, it will only recalculate
 * the new or changed configuration, rather than recalculate everything.
 */
@Component
public class ScheduleManagerImpl implements ScheduleManager {

    private static final Logger LOG = LoggerFactory.getLogger(ScheduleManagerImpl.class);


    private DataStore dataStore;
    private EventManager eventManager;

    /**
     * Enabled schedules keyed by schedule id; entries leave only through onDeleteSchedule or
     * restorePristine, both of which call onScheduleDelete on the widget.
     */
    private Map<String, ScheduleWidget> schedules = new ConcurrentHashMap<>();
    /**
     * Data source widgets keyed by data source id. Its key set is handed to each new
     * ScheduleWidget as a live view of this concurrent map, so later adds and removes here are
     * visible there.
     */
    private Map<String, DataSourceWidget> dataSources = new ConcurrentHashMap<>();
    /**
     * Details of every added data source, grouped by parent device id and shared with every
     * ScheduleWidget. As a set multimap, putting an equal entry again changes nothing. Iterating
     * it must hold the multimap's own lock, as updateDataSourceIndexes does.
     */
    private SetMultimap<String, DataSourceDetails> allDataSourcesByDeviceId = Multimaps.synchronizedSetMultimap(HashMultimap.create());

    private AssignmentController assignmentController;
    private Resource cmds;

    private PeriodicTaskExecutor dataSourceIndexUpdater = new PeriodicTaskExecutor("DataSourceIndexUpdater", 1, 1, TimeUnit.MINUTES);
    /**
     * Reruns refresh() in the background; both periodic tasks are started in start() and stopped
     * in stop().
     */
    private PeriodicTaskExecutor refreshThread = new PeriodicTaskExecutor("ScheduleRefresher", 1L, 15L, TimeUnit.MINUTES);

    /**
     * Failover-event registration id, needed by stop() to unregister.
     */
    private String registrationId;

    /**
     * Container to hold data source information used by the schedule manager
     */
    static class DataSourceDetails {

        private String id;
        /**
         * Empty until the positional index is known; updateDataSourceIndexes fills it in later. It
         * is left out of equals and hashCode so it can change while the object sits in a hash set.
         */
        private Optional<Integer> index;
        private DataSourceTypeEnum type;

        public DataSourceDetails(String id, DataSourceTypeEnum type, Optional<Integer> index) {
            this.id = id;
            this.index = index;
            this.type = type;
        }

        public static DataSourceDetails create(String id, DataSourceTypeEnum type, Optional<Integer> idx) {
            return new DataSourceDetails(id, type, idx);
        }

        public String getId() {
            return id;
        }

        public DataSourceTypeEnum getType() {
            return type;
        }

        public Optional<Integer> getIndex() {
            return index;
        }

        public void setIndex(Optional<Integer> newIndex) {
            this.index = newIndex;
        }

        /**
         * Uses id and type only, matching equals, so a details object rebuilt with a different
         * index still finds and removes the stored entry.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(id, type);
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof DataSourceDetails)) {
                return false;
            }

            DataSourceDetails otherDetails = (DataSourceDetails) other;
            return Objects.equal(this.id, otherDetails.id) && Objects.equal(this.type, otherDetails.type);
        }
    }

    @Reference
    public void bindDataStoreSupplier(final DataStore dataSrc) {
        this.dataStore = dataSrc;
    }

    @Reference
    public void bindEventManager(final EventManager manager) {
        this.eventManager = manager;
    }

    @Reference
    public void bindAssignmentController(final AssignmentController assignmentController) {
        this.assignmentController = assignmentController;
    }

    /**
     * Open clips are settled in one transaction before any widget starts: clips starting at or
     * after now are deleted and the rest are closed with end time now. Example: at 10:00, an open
     * clip from 09:00 gets end time 10:00, while an open clip starting at 10:05 is removed.
     */
    @Activate
    public void start() throws DataStoreException {
        LOG.info("Starting schedule manager");

        try (final DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DateTime now = DateTime.now();
            // Drop open clips that start in the future and close the remaining open ones
            dataStore.removeAll(ClipInfo.class,
                    Query.and(ClipInfo.Field.OPEN.isEqualTo(true),
                            ClipInfo.Field.START_TIME.greaterThanOrEqual(now)));

            dataStore.update(ClipInfo.class,
                    ClipInfo.Field.OPEN.isEqualTo(true),
                    ClipInfo.Field.OPEN.set(false),
                    ClipInfo.Field.END_TIME.set(now));
            tx.commit();
        }

        refresh();

        dataSourceIndexUpdater.start(this::updateDataSourceIndexes);
        refreshThread.start(this::refresh);


        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", "sms", "addDefaultSchedule");
        // Only FAILOVER events on the diagnostic topic reach handleFailoverEvent.
        this.registrationId = this.eventManager.register(EventTopicEnum.INTERNAL_DIAGNOSTIC, this::handleFailoverEvent, event -> event.getType() == EventType.FAILOVER);
    }

    @Deactivate
    public void stop() {
        // Notifies every widget of deletion but leaves the maps populated, unlike restorePristine.
        cmds.close();
        dataSources.values().forEach(DataSourceWidget::onDelete);
        schedules.values().forEach(ScheduleWidget::onScheduleDelete);
        dataSourceIndexUpdater.stop();
        refreshThread.stop();
        this.eventManager.unregister(registrationId);
    }

    /**
     * Idempotent per id: an existing widget is kept and start() is called on it again. If an equal
     * details entry (same id and type) is already indexed, it stays with its old index.
     */
    public void onAddDatasource(DataSourceInfo dataSource) {
        LOG.debug("Adding data source {}", dataSource.getId());
        dataSources.computeIfAbsent(dataSource.getId(), id -> new DataSourceWidget(eventManager, dataSource, dataStore)).start();
        allDataSourcesByDeviceId.put(dataSource.getParent().getId(),
                DataSourceDetails.create(dataSource.getId(), dataSource.getStreamType(), dataSource.getPositionalIndex()));
    }

    /**
     * Unknown ids are ignored. The removal key is rebuilt from the widget's stored DataSourceInfo;
     * because equality ignores the index, it matches the stored entry even after
     * updateDataSourceIndexes changed that index.
     */
    public void onRemoveDatasource(String dataSourceId) {
        LOG.debug("Removing datasource {}", dataSourceId);
        Optional.ofNullable(dataSources.remove(dataSourceId)).ifPresent(dataSourceWidget -> {
            dataSourceWidget.onDelete();
            DataSourceInfo dataSource = dataSourceWidget.getDataSource();
            allDataSourcesByDeviceId.remove(dataSource.getParent().getId(),
                    DataSourceDetails.create(dataSource.getId(), dataSource.getStreamType(), dataSource.getPositionalIndex()));
        });
    }

    /**
     * An enabled schedule gets a widget on first sight and is updated in place afterwards. A
     * disabled schedule is handled as a deletion, so re-enabling it later builds a fresh widget.
     */
    public void refreshSchedule(ScheduleInfo schedule) {
        LOG.debug("Refresh schedule {}", schedule.getId());
        if (schedule.isEnabled()) {
            ScheduleWidget schWidget = schedules.computeIfAbsent(
                    schedule.getId(), s -> new ScheduleWidget(eventManager, allDataSourcesByDeviceId, dataSources.keySet()));
            schWidget.onScheduleUpdate(schedule);
        } else {
            onDeleteSchedule(schedule.getId());
        }
    }

    /**
     * Triggers of disabled schedules are ignored. For an enabled schedule the widget must already
     * exist through refreshSchedule; otherwise checkState throws IllegalStateException.
     */
    public void refreshScheduleTrigger(ScheduleTriggerInfo scheduleTrigger) {
        if (scheduleTrigger.getSchedule().isEnabled()) {
            LOG.debug("Refresh trigger {}", scheduleTrigger.getId());
            ScheduleWidget scheduleWidget = schedules.get(scheduleTrigger.getSchedule().getId());
            Preconditions.checkState(scheduleWidget != null);
            scheduleWidget.onScheduleTriggerUpdate(scheduleTrigger);
        }
    }

    public void onDeleteSchedule(String scheduleId) {
        LOG.debug("On delete schedule {}", scheduleId);
        Optional.ofNullable(schedules.remove(scheduleId)).ifPresent(ScheduleWidget::onScheduleDelete);
    }

    public void onDeleteScheduleTrigger(String scheduleId, String scheduleTriggerId) {
        LOG.debug("On delete trigger {}/{}", scheduleId, scheduleTriggerId);
        Optional.ofNullable(schedules.get(scheduleId)).ifPresent(t -> t.onScheduleTriggerDelete(scheduleTriggerId));
    }

    /**
     * The event is cast to StatusEvent and, for data source scope, the affected resource to
     * DataSourceInfo. Any status other than ADDED counts as a removal, and scopes other than
     * DATA_SOURCE and DEVICE are ignored.
     */
    private void handleFailoverEvent(EventTopicEnum topic, Event event) {
        StatusEvent status = (StatusEvent) event;
        LOG.debug("Got failover event {}", status);
        if (status.getScope() == StatusEvent.Scope.DATA_SOURCE) {
            DataSourceInfo dataSource = (DataSourceInfo) status.getAffectedResource().get();
            if (status.getStatus() == StatusEvent.Status.ADDED) {
                this.onAddDatasource(dataSource);
            } else {
                this.onRemoveDatasource(dataSource.getId());
            }
        } else if (status.getScope() == StatusEvent.Scope.DEVICE) {
            // Reevaluate everything once for device updates
            this.refresh();
        }
    }

    /**
     * Clears all state in the ScheduleManager so we can completely resync from source of truth.
     */
    public void restorePristine() {
        // Widgets are told of deletion before the maps are cleared, and the event cache is emptied
        // before refresh() rebuilds everything from the controller and store.
        dataSources.values().forEach(DataSourceWidget::onDelete);
        schedules.values().forEach(ScheduleWidget::onScheduleDelete);
        dataSources.clear();
        schedules.clear();
        eventManager.clearEventCache();
        allDataSourcesByDeviceId.clear();
        refresh();
    }

    /**
     * Synchronized, so the periodic, failover and restore callers run one at a time. Data sources
     * are synced first, so schedule widgets created afterwards see the current set. Example: local
     * {a,b} and managed {b,c} mean a is removed, then b and c are passed to onAddDatasource.
     */
    private synchronized void refresh() {
        LOG.debug("Refreshing all schedules and assignments");
        List<DataSourceInfo> managedDataSources = assignmentController.getManagedDataSources();
        Set<String> dataSourceIds = managedDataSources.stream().map(DataSourceInfo::getId).collect(Collectors.toSet());
        Sets.difference(dataSources.keySet(), dataSourceIds).forEach(this::onRemoveDatasource);
        managedDataSources.forEach(this::onAddDatasource);

        // Only enabled schedules whose recorder is managed here; any widget whose id is missing
        // from this result is deleted below.
        List<ScheduleInfo> currentSchedules = dataStore.readAll(ScheduleInfo.class, Query.and(
                ScheduleInfo.Field.RECORDERDEVICE.isIn(assignmentController.getManagedRecorders()),
                ScheduleInfo.Field.ENABLED.isEqualTo(true)
        ));

        Set<String> ids = currentSchedules.stream().map(ScheduleInfo::getId).collect(Collectors.toSet());
        Sets.difference(schedules.keySet(), ids).forEach(this::onDeleteSchedule);
        currentSchedules.forEach(this::refreshSchedule);
    }

    @Descriptor("Print schedule manager stats")
    public void sms() {
        OutputTable table = new OutputTable.Builder()
                .header("Schedule Manager Stats")
                .column("ID").column("Number of triggers").column("Number of linked data sources").column("All data sources")
                .build();

        schedules.forEach((k, v) -> table.addRow(k, v.getNumTriggers(), v.getNumLinkedDatasources(), v.isAllDataSources()));

        table.print(System.out::println);
    }

    @Descriptor("Adds default 24/7 schedule")
    public void addDefaultSchedule() throws DataStoreException {
        try (final DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final String defaultName = "Default Recording Group";
            Optional<ScheduleInfo> defaultSchedule = dataStore.readOne(ScheduleInfo.class, ScheduleInfo.Field.NAME.isEqualTo(defaultName));
            if (defaultSchedule.isPresent()) {
                LOG.info("Default schedule already exists -- not creating a new one");
                return;
            }

            RecorderDeviceInfo rec = dataStore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();

            ScheduleInfo insert = dataStore.insert(
                    ScheduleInfo.builder()
                            .id("24-7")
                            .name(defaultName)
                            .recorderDevice(rec)
                            .allDataSources(true)
                            .build());

            this.refreshSchedule(insert);

            ScheduleTriggerInfo triggerInfo = dataStore.insert(
                    ScheduleTriggerInfo.builder()
                            .id("24-7-trigger")
                            .framerate(RecordFramerateEnum.NORMAL)
                            .schedule(insert)
                            .eventProperties(Collections.emptyMap())
                            .build());

            refreshScheduleTrigger(triggerInfo);
            tx.commit();
        }


        System.out.println("Added default schedule");
    }

    public boolean hasDataSource(String id) {
        return dataSources.containsKey(id);
    }

    /**
     * Fills in missing positional indexes while holding the multimap lock, which Guava requires
     * when iterating a synchronized multimap's views. It returns early when nothing is missing.
     * Example: d1 and d2 lack an index and the store has one only for d1, so d1 gets it and d2
     * stays empty until a later run.
     */
    protected void updateDataSourceIndexes() {

        synchronized (allDataSourcesByDeviceId) {
            Map<String, DataSourceDetails> dataSourceDetails = allDataSourcesByDeviceId.entries().stream()
                    .map(Map.Entry::getValue)
                    .filter(ds -> !ds.getIndex().isPresent())
                    .collect(Collectors.toMap(DataSourceDetails::getId, Function.identity()));

            if (dataSourceDetails.isEmpty()) {
                return;
            }

            LOG.info("{} data sources have indexes that need to be updated", dataSourceDetails.size());

            dataStore.readAll(DataSourceInfo.class, Query.and(
                    DataSourceInfo.Field.ID.isIn(dataSourceDetails.keySet()),
                    DataSourceInfo.Field.POSITIONAL_INDEX.exists()))
                    .stream()
                    .forEach(ds -> dataSourceDetails.get(ds.getId()).setIndex(ds.getPositionalIndex()));
        }
    }
}
