/*
 * Keeps in-memory widgets for recording schedules, data sources and timetables in step with the
 * data store and with what the assignment controller says this node manages. Activation starts a
 * Quartz scheduler, closes clips left open, registers database hooks and runs a full refresh,
 * after which two periodic executors repeat the refresh and fill in missing positional indexes.
 * Database hooks, the ScheduleManager callbacks and failover events all end in postInsert or
 * removeSchedule for schedules and refreshTimeTable for timetables. Schedule widgets share the
 * device-keyed data source multimap and the live key set of dataSources, so data source changes
 * reach them without rebuilding the widgets.
 */
package com.meldavik.vms.scheduling;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.scheduling.api.ScheduleManager;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.test.PristineCleaning;
import com.meldavik.vms.util.threading.PeriodicTaskExecutor;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;
import com.meldavik.vms.vxs.db.types.TimeTableInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConditionUtil.class, method = "hasFeature", args = "recorder")
public class ScheduleManagerImpl implements ScheduleManager, DbHook<ScheduleInfo> {

	private static final Logger LOG = LoggerFactory.getLogger(ScheduleManagerImpl.class);

	// Map of schedule ID to the widget handling that schedule
	private Map<String, ScheduleWidget> schedules = new ConcurrentHashMap<>();
	/**
	 * Keyed by data source id; its key set is handed live to every ScheduleWidget, so additions
	 * and removals here are visible to schedules at once.
	 */
	private Map<String, DataSourceWidget> dataSources = new ConcurrentHashMap<>();
	/**
	 * Keyed by timetable id; entries are created lazily by refreshTimeTable and removed only by
	 * the timetable delete hook or restorePristine.
	 */
	private Map<String, TimeTableWidget> timeTableWidgets = new ConcurrentHashMap<>();

	// Helper map for quickly identifying dataSources a schedule applies to based
	// on the parent device
	private SetMultimap<String, DataSourceDetails> allDataSourcesByDeviceId = Multimaps
			.synchronizedSetMultimap(HashMultimap.create());

	private DataStore dataStore;
	private EventManager eventManager;
	private AssignmentController assignmentController;

	/**
	 * Runs updateDataSourceIndexes on a minute-based period, retrying data sources whose
	 * positional index was still missing.
	 */
	private PeriodicTaskExecutor dataSourceIndexUpdater = new PeriodicTaskExecutor("DataSourceIndexUpdater",
			1, 1, TimeUnit.MINUTES);
	/**
	 * Reruns the full refresh with arguments 1 and 15 in minutes, reconciling whatever hooks or
	 * failover events did not deliver.
	 */
	private PeriodicTaskExecutor refreshThread = new PeriodicTaskExecutor("ScheduleRefresher",
			1, 15,
			TimeUnit.MINUTES);
	/**
	 * Set in start; if Quartz creation fails it stays null and is still passed to each new
	 * TimeTableWidget.
	 */
	private Scheduler scheduler;

	/**
	 * Handle returned by eventManager.register, kept so stop can unregister the failover listener.
	 */
	private String registrationId;

	/**
	 * A separate hook object is needed because Java forbids one class implementing DbHook twice
	 * with different type arguments.
	 */
	private DbHook<TimeTableInfo> timeTableDbHook = new TimeTableDbHook();

	@Inject
	public ScheduleManagerImpl(DataStore dataStore, EventManager eventManager,
			AssignmentController assignmentController) {
		this.dataStore = dataStore;
		this.eventManager = eventManager;
		this.assignmentController = assignmentController;
	}

	@Activate
	public void start() throws DataStoreException {
		LOG.info("Starting schedule manager");

		try {
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			// Both objects go into the scheduler context before start, so jobs run by this
			// scheduler can fetch them under these keys.
			scheduler.getContext().put("eventManager", eventManager);
			scheduler.getContext().put("scheduleManagerImpl", this);
			scheduler.start();
		} catch (SchedulerException e) {
			LOG.warn("Unable to create scheduler for managing timetables: ", e);
		}

		// Delete must precede the update: closing first would set OPEN to false on clips starting
		// at or after now, and removeAll would no longer match them. Example: an open clip
		// starting exactly now is deleted, one started an hour earlier gets END_TIME now.
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

			DateTime now = DateTime.now();

			// Remove open clips that start at or after the current time
			dataStore.removeAll(ClipInfo.class, Query.and(
					ClipInfo.Field.OPEN.isEqualTo(true),
					ClipInfo.Field.START_TIME.greaterThanOrEqual(now)));

			// Close all clips that were still open from previous server runs
			dataStore.update(ClipInfo.class, ClipInfo.Field.OPEN.isEqualTo(true),
					ClipInfo.Field.OPEN.set(false),
					ClipInfo.Field.END_TIME.set(now));

			tx.commit();
		}

		// Hooks are registered before the first refresh, so schedules written while refresh is
		// reading still arrive through postInsert.
		dataStore.registerDbHook(ScheduleInfo.class, this);
		dataStore.registerDbHook(TimeTableInfo.class, timeTableDbHook);
		refresh();
		dataSourceIndexUpdater.start(this::updateDataSourceIndexes);
		refreshThread.start(this::refresh);
		CommandHandlerUtil.registerHandlers(this);
		// Only FAILOVER events on the diagnostic topic reach handleFailoverEvent, which relies on
		// that filter when it casts.
		registrationId = eventManager.register(EventTopicEnum.INTERNAL_DIAGNOSTIC,
				this::handleFailoverEvent, e -> e.getType() == EventType.FAILOVER);
	}

	@Deactivate
	public void stop() throws SchedulerException {
		// Hooks are dropped before widgets are torn down so no hook recreates a widget
		// mid-shutdown; the maps keep their entries afterwards.
		dataStore.unregisterDbHook(ScheduleInfo.class, this);
		dataStore.unregisterDbHook(TimeTableInfo.class, timeTableDbHook);

		dataSources.values().forEach(DataSourceWidget::onDelete);
		schedules.values().forEach(ScheduleWidget::onScheduleDelete);

		dataSourceIndexUpdater.stop();
		refreshThread.stop();
		eventManager.unregister(registrationId);
		scheduler.shutdown();
	}

	/**
	 * Called for every managed source on each refresh; computeIfAbsent reuses an existing widget,
	 * but start is called on it again every time.
	 */
	private void onAddDatasource(DataSourceInfo dataSource) {
		LOG.debug("Adding data source {}", dataSource.getId());
		dataSources.computeIfAbsent(dataSource.getId(), id -> new DataSourceWidget(eventManager, dataSource, dataStore))
				.start();
		allDataSourcesByDeviceId.put(dataSource.getParent().getId(),
				DataSourceDetails.create(dataSource.getId(), dataSource.getStreamType(),
						dataSource.getPositionalIndex()));
	}

	/**
	 * The multimap entry is removed by equality, so the same details are rebuilt from the stored
	 * DataSourceInfo rather than looked up.
	 */
	private void onRemoveDatasource(String dataSourceId) {
		LOG.debug("Removing datasource {}", dataSourceId);
		Optional.ofNullable(dataSources.remove(dataSourceId)).ifPresent(dataSourceWidget -> {
			dataSourceWidget.onDelete();
			DataSourceInfo dataSource = dataSourceWidget.getDataSource();
			allDataSourcesByDeviceId.remove(dataSource.getParent().getId(), DataSourceDetails.create(dataSource.getId(),
					dataSource.getStreamType(), dataSource.getPositionalIndex()));
		});
	}

	@Override
	public void postInsert(ScheduleInfo schedule) {
		LOG.debug("Refresh schedule {}", schedule.getId());

		// Keep an enabled schedule if it has a recorder device exactly when we are
		// the acting failover monitor; otherwise drop it
		if (schedule.isEnabled() && schedule.getRecorderDevice().isPresent() == assignmentController
				.isActingFailoverMonitor()) {
			// Kept cases: acting monitor and schedule has a recorder, or not monitor and no
			// recorder. A non-monitor seeing a schedule with a recorder, or any disabled schedule,
			// is removed instead.
			ScheduleWidget schWidget = schedules.computeIfAbsent(schedule.getId(),
					s -> new ScheduleWidget(eventManager, allDataSourcesByDeviceId,
							dataSources.keySet()));
			schWidget.onScheduleUpdate(schedule);
		} else {
			removeSchedule(schedule.getId());
		}
	}

	@Override
	public void postUpdate(ScheduleInfo original, ScheduleInfo modified) {
		// Only the modified state matters; the keep-or-drop test is rerun from scratch.
		postInsert(modified);
	}

	@Override
	public void postRemove(ScheduleInfo entity) {
		removeSchedule(entity.getId());
	}

	@Override
	public void refreshSchedule(ScheduleInfo schedule) {
		// Uses the given object as-is, without re-reading it from the store.
		postInsert(schedule);
	}

	/**
	 * Trigger changes reach the widgets through their schedule, read again so its trigger set is
	 * the stored one.
	 */
	@Override
	public void refreshScheduleTrigger(ScheduleTriggerInfo trigger) {
		dataStore.getById(ScheduleInfo.class, trigger.getSchedule().getId()).ifPresent(this::postInsert);
	}

	@Override
	public void onDeleteSchedule(String scheduleId) {
		removeSchedule(scheduleId);
	}

	@Override
	public void onDeleteScheduleTrigger(String scheduleId, String triggerId) {
		// Re-reading the schedule gives the widget its remaining triggers; if the schedule itself
		// is gone, nothing happens here.
		dataStore.getById(ScheduleInfo.class, scheduleId).ifPresent(this::postInsert);
	}

	private void removeSchedule(String scheduleId) {
		// Removing an unknown id is a no-op.
		Optional.ofNullable(schedules.remove(scheduleId)).ifPresent(ScheduleWidget::onScheduleDelete);
	}

	private void handleFailoverEvent(EventTopicEnum topic, Event event) {
		StatusEvent status = (StatusEvent) event;
		LOG.debug("Got failover event {}", status);
		// Any status other than ADDED removes the data source; DEVICE scope forces a full refresh
		// and other scopes are ignored.
		if (status.getScope() == StatusEvent.Scope.DATA_SOURCE) {
			DataSourceInfo dataSource = (DataSourceInfo) status.getAffectedResource().get();
			if (status.getStatus() == StatusEvent.Status.ADDED) {
				onAddDatasource(dataSource);
			} else {
				onRemoveDatasource(dataSource.getId());
			}
		} else if (status.getScope() == StatusEvent.Scope.DEVICE) {
			refresh();
		}
	}

	@PristineCleaning
	public void restorePristine() throws Exception {
		// Widgets are told of deletion before the maps are cleared, then refresh rebuilds
		// everything from the store.
		dataSources.values().forEach(DataSourceWidget::onDelete);
		schedules.values().forEach(ScheduleWidget::onScheduleDelete);

		dataSources.clear();
		schedules.clear();
		eventManager.clearEventCache();
		allDataSourcesByDeviceId.clear();
		timeTableWidgets.clear();
		refresh();
	}

	/**
	 * Synchronized because the refresh executor, failover events, activation and restorePristine
	 * can all call it. Data sources are updated first so schedule widgets created below see the
	 * current set.
	 */
	private synchronized void refresh() {
		LOG.debug("Refreshing all schedules and assignments");
		List<DataSourceInfo> managedDataSources = assignmentController.getManagedDataSources();

		// These ids feed a live Sets.difference view over the dataSources keys that is iterated
		// while onRemoveDatasource removes from that map; the ConcurrentHashMap key set iterates
		// weakly consistently, so this does not throw.
		Set<String> dataSourceIds = managedDataSources.stream().map(DataSourceInfo::getId).collect(Collectors.toSet());

		// Remove data sources that we no longer care about
		Sets.difference(dataSources.keySet(), dataSourceIds).forEach(this::onRemoveDatasource);

		// And add new ones
		managedDataSources.forEach(this::onAddDatasource);

		// Starts as enabled only; addOperation below appends the recorder restriction. Example: an
		// acting monitor reads enabled schedules whose recorder device is among the devices of its
		// managed recorders.
		Query<ScheduleInfo> query = Query.and(ScheduleInfo.Field.ENABLED.isEqualTo(true));

		// If we're the acting failover monitor, restrict to schedules of the managed recorders
		if (assignmentController.isActingFailoverMonitor()) {
			Set<DeviceInfo> recorders = assignmentController.getManagedRecorders().stream()
					.flatMap(ds -> ds.getDevices().stream()).collect(Collectors.toSet());
			query.addOperation(ScheduleInfo.Field.RECORDER_DEVICE.isIn(recorders));
		}

		// Schedules and timetables are both read inside this one read-only block.
		try (Resource rx = dataStore.beginReadOnlyBlock()) {
			List<ScheduleInfo> currentSchedules = dataStore.readAll(ScheduleInfo.class, query);

			Set<String> ids = currentSchedules.stream().map(ScheduleInfo::getId).collect(Collectors.toSet());
			// Stale widgets go first, then each current schedule passes through postInsert, which
			// can still drop it: a non-monitor reads every enabled schedule, and postInsert
			// removes those with a recorder.
			Sets.difference(schedules.keySet(), ids).forEach(this::removeSchedule);
			currentSchedules.forEach(this::postInsert);

			List<TimeTableInfo> currentTimeTables = dataStore.readAll(TimeTableInfo.class);

			// Every stored timetable is refreshed; timetable deletions are handled only by the
			// hook.
			currentTimeTables.forEach(t -> refreshTimeTable(t));
		}
	}

	@Command(description = "Print schedule manager stats")
	public void sms(ShellPrintWriter printWriter) {
		OutputTable table = OutputTable.builder().title("Schedule Manager Stats")
				.column("ID")
				.column("Number of triggers")
				.column("Number of linked data sources")
				.column("All data sources")
				.shellPrintWriter(printWriter)
				.build();

		schedules.forEach((k, v) -> table.addRow(k, v.getNumTriggers(), v.getNumLinkedDatasources(), v.isAllDataSources()));
		table.print();
	}

	@Command(description = "Adds default 24/7 schedule")
	public void addDefaultSchedule() throws DataStoreException {
		try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
			String defaultName = "Default Recording Group";
			Optional<ScheduleInfo> defaultSchedule = dataStore.readOne(ScheduleInfo.class, 
					ScheduleInfo.Field.NAME.isEqualTo(defaultName));
			if(defaultSchedule.isPresent()) {
				LOG.info("Default schedule already exists -- not creating a new one");
				return;
			}
			// Fixed ids, all data sources, and one trigger at NORMAL framerate with no event
			// properties linked to the inserted schedule.
			ScheduleInfo insert = dataStore.insert(ScheduleInfo.builder().id("24-7").name("Default Recording Group").allDataSources(true).build());
			dataStore.insert(ScheduleTriggerInfo.builder().id("24-7-trigger").framerate(RecordFramerateEnum.NORMAL)
					.schedule(insert).eventProperties(Collections.emptyMap()).build());
			
			tx.commit();
		}
		 
		System.out.println("Added default schedule");
	}

	/**
	 * True only for data sources this node currently manages through refresh or failover events.
	 */
	public boolean hasDataSource(String id) {
		return dataSources.containsKey(id);
	}

	// Fills in positional indexes for data sources that didn't have one yet
	private void updateDataSourceIndexes() {

		// Guava requires locking a synchronized multimap manually while iterating its views, and
		// this also blocks puts and removes during the update.
		synchronized (allDataSourcesByDeviceId) {
			Map<String, DataSourceDetails> dataSourceDetails = allDataSourcesByDeviceId.entries().stream().map(Map.Entry::getValue)
					.filter(ds -> !ds.getIndex().isPresent())
					.collect(Collectors.toMap(DataSourceDetails::getId, Function.identity()));

			if (dataSourceDetails.isEmpty()) {
				return;
			}

			LOG.info("{} data sources have indexes that need to be updated", dataSourceDetails.size());

			// Only sources whose stored record now has an index are updated, in place; the rest
			// keep no index and are retried next run.
			dataStore.readAll(DataSourceInfo.class,
					Query.and(
							DataSourceInfo.Field.ID.isIn(dataSourceDetails.keySet()),
							DataSourceInfo.Field.POSITIONAL_INDEX.exists())).stream()
					.forEach(ds -> dataSourceDetails.get(ds.getId()).setIndex(ds.getPositionalIndex().get()));
		}
	}

	/**
	 * Creates the widget on first sight and passes false, as this refresh is not caused by a date
	 * trigger.
	 */
	private void refreshTimeTable(TimeTableInfo timeTableInfo) {
		LOG.info("Refreshing timetable [{}] with id [{}]", timeTableInfo.getName(), timeTableInfo.getId());
		TimeTableWidget timeTableWidget = timeTableWidgets.computeIfAbsent(timeTableInfo.getId(),
				t -> new TimeTableWidget(eventManager, scheduler));
		timeTableWidget.refreshTimeTable(timeTableInfo, false);
	}

	/**
	 * Insert and update both refresh the widget; remove drops it from the map and tells it to
	 * delete the timetable.
	 */
	private class TimeTableDbHook implements DbHook<TimeTableInfo> {
		@Override
		public void postInsert(TimeTableInfo timeTableInfo) {
			refreshTimeTable(timeTableInfo);
		}

		@Override
		public void postUpdate(TimeTableInfo original, TimeTableInfo modified) {
			refreshTimeTable(modified);
		}

		@Override
		public void postRemove(TimeTableInfo timeTableInfo) {
			LOG.debug("Deleting timetable [{}] with id [{}] from widgets", timeTableInfo.getName(),
					timeTableInfo.getId());
			Optional.ofNullable(timeTableWidgets.remove(timeTableInfo.getId()))
					.ifPresent(t -> t.deleteTimeTable(timeTableInfo));
		}
	}

	/**
	 * refreshDueToDateTrigger is auto-unboxed, so it must not be null. When the timetable or its
	 * widget no longer exists, the trigger is ignored.
	 */
	public void handleTimeTableTrigger(String timeTableId, Boolean refreshDueToDateTrigger) {
		// Re-reads the timetable so the widget gets the stored version, and passes the caller's
		// flag through instead of false.
		Optional<TimeTableInfo> timeTableInfo = dataStore.getById(TimeTableInfo.class, timeTableId);
		TimeTableWidget timeTableWidget = timeTableWidgets.get(timeTableId);
		
		if (timeTableInfo.isPresent() && timeTableWidget != null) {
			LOG.debug("TimeTable [{}] with id [{}] was previously active? {}",
					timeTableInfo.get().getName(), timeTableId, refreshDueToDateTrigger);
			timeTableWidget.refreshTimeTable(timeTableInfo.get(), refreshDueToDateTrigger);
		}
	}
}
