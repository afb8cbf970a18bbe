/*
 * Keeps scheduled recording in step with database changes and failover state. On activation it
 * registers hooks for data sources, device assignments, data source assignments, schedules and
 * triggers; each hook records the notification time on the calling thread and queues a task on a
 * single-thread executor, which opens its own read-write transaction, usually rereads the entity
 * and calls the matching scheduled-recording-manager method. With one worker thread, queued
 * reactions run one at a time in the order they were submitted. Startup also starts every
 * recording that is due, listens for failover events and polls every five seconds to stop
 * everything once this node stops acting as failover monitor. start must run before any hook fires
 * or finalizeReplacement is called; stop undoes the registrations.
 */
package com.meldavik.vms.scheduling;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.Event;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.EventType;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.types.DeviceReplacementRequest;
import com.meldavik.vms.serenity.types.ScheduleActionEnum;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.test.EnsureStableStateForTest;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.util.threading.ThreadUtils;
import com.meldavik.vms.vxs.api.event.StatusEvent;
import com.meldavik.vms.vxs.db.types.DataSourceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;
import com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Also serves as a device replacement helper, so finalizeReplacement moves scheduled recordings
 * from old to new data sources on the same executor as the hook work.
 */
@Component
public class SchedulingChangeMonitor implements DeviceReplacementHelper {
    private static final Logger LOG = LoggerFactory.getLogger(SchedulingChangeMonitor.class);

    private final DataStore datastore;
    private final ScheduledRecordingManagerImpl scheduledRecordingManager;
    /**
     * Created in start with exactly one thread, so hook tasks and replacement tasks never run
     * concurrently with each other; awaitCompletion reads its task counters.
     */
    private ThreadPoolExecutor executor;
    /**
     * The hook instances are kept so stop can unregister the exact objects that were registered.
     */
    private DbHook<DataSourceInfo> dataSourceHook;
    private DbHook<ScheduleInfo> scheduleHook;
    private DbHook<ScheduleTriggerInfo> triggerHook;
    private DbHook<DataSourceAssignmentInfo> dataSourceAssignmentHook;
    private EventManager eventManager;
    /**
     * Id returned by the event manager on registration; stop needs it to unregister the failover
     * listener.
     */
    private String failoverEventRegistrationId;
    private AssignmentController assignmentController;
    private SignalThread refreshSignal;
    /**
     * Last observed acting-failover state, written by the failover event handler and by the
     * periodic recheck on separate threads, hence the atomic type.
     */
    private AtomicBoolean wasActingFailover = new AtomicBoolean();
    private DbHook<DeviceAssignmentInfo> deviceAssignmentHook;
    /**
     * Its invalidate methods are called directly inside hook callbacks on the notifying thread,
     * not on the executor, so they run before the matching queued task.
     */
    private SchedulingDao dao;

    /**
     * Only stores dependencies; the executor, hooks and polling thread are created in start, so
     * nothing reacts to database changes before activation.
     */
    @Inject
    SchedulingChangeMonitor(
            DataStore datastore,
            EventManager eventManager,
            ScheduledRecordingManagerImpl scheduledRecordingManager,
            AssignmentController assignmentController,
            SchedulingDao dao) {

        this.datastore = datastore;
        this.scheduledRecordingManager = scheduledRecordingManager;
        this.eventManager = eventManager;
        this.assignmentController = assignmentController;
        this.dao = dao;
    }

    @Activate
    public void start() {
        // The cast exposes getTaskCount and getCompletedTaskCount for awaitCompletion; worker
        // threads are named after this class with a numeric suffix.
        executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1,
                ThreadUtils.newNamingThreadFactory(SchedulingChangeMonitor.class.getSimpleName() + "-thread-%d"));

        dataSourceHook = new DbHook<DataSourceInfo>() {
            @Override
            public void postInsert(DataSourceInfo entity) {
                // Time is taken when the hook fires, not when the task runs, so a backlog on the
                // executor does not shift the time handed to the manager.
                DateTime timeOfNotification = DateTime.now();

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        // Rereads the row inside the task's own transaction; if it was deleted
                        // before the task ran, nothing is done and the transaction closes without
                        // a commit.
                        DataSourceInfo datasource = datastore.getById(DataSourceInfo.class, entity.getId()).orElse(null);
                        if (datasource != null) {
                            LOG.debug("Datasource inserted, searching for active recording schedules");
                            scheduledRecordingManager.dataSourceAddedToDb(datasource, timeOfNotification);
                            tx.commit();
                        }
                    } catch (Exception e) {
                        // The exception is caught inside the task, so it is only logged and the
                        // worker thread goes on to later queued tasks.
                        LOG.error("Couldn't start recordings for datasource [{}]", entity, e);
                    }
                });
            }

            @Override
            public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
                // Edits that touch neither the enabled flag nor the assignments are ignored
                // entirely.
                if (modified.hasModifiedFields(DataSourceInfo.Field.ENABLED, DataSourceInfo.Field.ASSIGNMENTS)) {
                    // Enabled state as seen at notification time, compared later against the
                    // reread row.
                    boolean wasNewlyEnabled = modified.isEnabled();
                    DateTime timeOfNotification = DateTime.now();

                    executor.execute((RunnableWithCatch) () -> {
                        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                            datastore.getById(DataSourceInfo.class, modified.getId()).ifPresent(datasource -> {
                                // Skips the work when the enabled state changed again before the
                                // task ran; for example, enabled at notification but disabled by
                                // the time of the reread gives true versus false, so nothing is
                                // done and no commit happens.
                                if (wasNewlyEnabled == datasource.isEnabled()) {
                                    // The decision uses the notified snapshot: disabled with no
                                    // assignments drops the data source, while disabled with one
                                    // or more assignments, or enabled, goes to dataSourceEligible
                                    // with the reread row.
                                    if (!modified.isEnabled() && modified.getAssignments().isEmpty()) {
                                        scheduledRecordingManager.dataSourceNoLongerEligible(modified.getId(), timeOfNotification);
                                    } else {
                                        LOG.debug("Datasource was enabled: [{}] or assignments exist and need to be reconciled", wasNewlyEnabled);
                                        scheduledRecordingManager.dataSourceEligible(datasource, timeOfNotification);
                                    }
                                    tx.commit();
                                }
                            });

                        } catch (Exception e) {
                            LOG.error("Couldn't add/remove datasource [{}] from scheduling due to enabled set to [{}]", modified.getId(),
                                    modified.isEnabled(), e);
                        }
                    });
                }
            }

            @Override
            public void postRemove(DataSourceInfo entity) {
                DateTime timeOfNotification = DateTime.now();

                // The row is already gone, so no reread is attempted; only the id of the removed
                // entity is used.
                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        LOG.debug("Removing datasource [{}] from scheduling since it was deleted", entity.getId());
                        scheduledRecordingManager.dataSourceNoLongerEligible(entity.getId(), timeOfNotification);
                        tx.commit();
                    } catch (Exception e) {
                        LOG.error("Couldn't remove datasource from scheduling [{}]", entity, e);
                    }
                });
            }
        };

        datastore.registerDbHook(DataSourceInfo.class, dataSourceHook);

        deviceAssignmentHook = new DbHook<DeviceAssignmentInfo>() {
            @Override
            public void postInsert(DeviceAssignmentInfo entity) {
                DateTime timeOfNotification = DateTime.now();

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        // Every enabled data source whose parent is the newly assigned camera
                        // becomes eligible; the commit happens even when the query matches none.
                        for (DataSourceInfo dataSource : datastore.readAll(DataSourceInfo.class,
                                Query.and(DataSourceInfo.Field.PARENT.isEqualTo(entity.getCamera()),
                                        DataSourceInfo.Field.ENABLED.isEqualTo(true)))) {

                            LOG.debug("Datasource Assignment inserted, searching for active recording schedules");
                            scheduledRecordingManager.dataSourceEligible(dataSource, timeOfNotification);
                        }

                        tx.commit();
                    } catch (Exception e) {
                        LOG.error("Couldn't start recordings for datasource [{}]", entity, e);
                    }
                });
            }

            @Override
            public void postRemove(DeviceAssignmentInfo entity) {
                DateTime timeOfNotification = DateTime.now();
                // The data source ids are collected from the removed assignment's camera on the
                // notifying thread, and the queued task works only from this set.
                Set<String> dataSourceIds = entity.getCamera().getDataSources().stream()
                    .map(ds -> ds.getId())
                    .collect(Collectors.toSet());

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        LOG.debug("Removing all datasources from device assignment [{}] from scheduling since it was unassigned", entity);
                        // Device was unassigned, so stop scheduling all of its data sources
                        for (String dataSourceId : dataSourceIds) {
                            scheduledRecordingManager.dataSourceNoLongerEligible(dataSourceId, timeOfNotification);
                        }
                        tx.commit();
                    } catch (Exception e) {
                        LOG.error("Couldn't remove datasource from scheduling [{}]", entity, e);
                    }
                });
            }
        };

        datastore.registerDbHook(DeviceAssignmentInfo.class, deviceAssignmentHook);

        dataSourceAssignmentHook = new DbHook<DataSourceAssignmentInfo>() {
            @Override
            public void postInsert(DataSourceAssignmentInfo entity) {
                DateTime timeOfNotification = DateTime.now();
                // Only the id is taken from the assignment here; the task rereads the data source
                // itself.
                String dataSourceId = entity.getDataSource().getId();

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        // If the data source no longer exists when the task runs, no manager call
                        // and no commit happen.
                        DataSourceInfo datasource = datastore.getById(DataSourceInfo.class, dataSourceId).orElse(null);
                        if (datasource != null) {
                            LOG.debug("Datasource Assignment inserted, searching for active recording schedules");
                            scheduledRecordingManager.dataSourceEligible(datasource, timeOfNotification);
                            tx.commit();
                        }

                    } catch (Exception e) {
                        LOG.error("Couldn't start recordings for datasource [{}]", entity, e);
                    }
                });
            }

            @Override
            public void postRemove(DataSourceAssignmentInfo entity) {
                DateTime timeOfNotification = DateTime.now();
                // The id is taken before queuing because the assignment row has been removed.
                String dataSourceId = entity.getDataSource().getId();

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        LOG.debug("Removing datasource [{}] from scheduling since it was unassigned", dataSourceId);
                        scheduledRecordingManager.dataSourceNoLongerEligible(dataSourceId, timeOfNotification);
                        tx.commit();
                    } catch (Exception e) {
                        LOG.error("Couldn't remove datasource from scheduling [{}]", entity, e);
                    }
                });
            }
        };

        datastore.registerDbHook(DataSourceAssignmentInfo.class, dataSourceAssignmentHook);

        scheduleHook = new DbHook<ScheduleInfo>() {
            @Override
            public void postInsert(ScheduleInfo entity) {
                DateTime timeOfNotification = DateTime.now();

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        // Same reread-then-act pattern as for data sources: a schedule deleted
                        // before the task runs is skipped without a commit.
                        ScheduleInfo schedule = datastore.getById(ScheduleInfo.class, entity.getId()).orElse(null);
                        if (schedule != null) {
                            LOG.debug("Schedule [{}] was added to system, adding it to scheduled recording", schedule);
                            scheduledRecordingManager.scheduleAdded(schedule, timeOfNotification);
                            tx.commit();
                        }
                    } catch (Exception e) {
                        LOG.error("Couldn't install schedule [{}]", entity, e);
                    }
                });
            }

            @Override
            public void postUpdate(ScheduleInfo original, ScheduleInfo modified) {
                // Only changes to which data sources the schedule covers, the all-sources flag or
                // the explicit list, trigger any work.
                if (modified.hasModifiedFields(ScheduleInfo.Field.ALL_DATA_SOURCES, ScheduleInfo.Field.DATA_SOURCES)) {
                    // Invalidation runs synchronously for this schedule id, before the reconcile
                    // task is even queued.
                    dao.invalidateOnScheduleDataSourceChange(modified.getId());
                    DateTime timeOfNotification = DateTime.now();

                    executor.execute((RunnableWithCatch) () -> {
                        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                            // Unlike the insert path, the reconcile and commit are not guarded by
                            // a presence check on the reread schedule.
                            ScheduleInfo schedule = datastore.getById(ScheduleInfo.class, modified.getId()).orElse(null);
                            LOG.debug("Schedule [{}] had linked data sources changed, reconciling data sources in scheduled recording", schedule);
                            scheduledRecordingManager.reconcileDataSources(schedule, timeOfNotification);
                            tx.commit();
                        } catch (Exception e) {
                            LOG.error("Couldn't reconcile datasources for schedule [{}]", modified, e);
                        }
                    });
                }
            }

            @Override
            public void postRemove(ScheduleInfo removed) {
                DateTime timeOfNotification = DateTime.now();

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        LOG.debug("Schedule [{}] deleted, removing from scheduling", removed);
                        // Works from the removed schedule's id only, since the row can no longer
                        // be read.
                        scheduledRecordingManager.scheduleRemoved(removed.getId(), timeOfNotification);
                        tx.commit();
                    } catch (Exception e) {
                        LOG.error("Couldn't remove schedule [{}]", removed.getId(), e);
                    }
                });
            }
        };

        datastore.registerDbHook(ScheduleInfo.class, scheduleHook);

        triggerHook = new DbHook<ScheduleTriggerInfo>() {
            @Override
            public void postInsert(ScheduleTriggerInfo entity) {
                DateTime timeOfNotification = DateTime.now();

                // Only add RECORD, non-alarm, triggers
                if (entity.getAction() == ScheduleActionEnum.RECORD && !entity.getEvent().isPresent()
                        && entity.getSchedule().isEnabled()) {
                    // Queued only for a RECORD trigger with no event whose schedule is enabled; a
                    // trigger with an event only causes dao invalidation, and any other trigger,
                    // such as a non-RECORD trigger without an event, causes nothing.
                    executor.execute((RunnableWithCatch) () -> {
                        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                            // The commit below happens whether or not the trigger was still found.
                            ScheduleTriggerInfo trigger = datastore.getById(ScheduleTriggerInfo.class, entity.getId()).orElse(null);
                            if (trigger != null) {
                                LOG.debug("A trigger [{}] that might be active right now was inserted, adding it to scheduled recording", trigger);
                                scheduledRecordingManager.triggerAdded(trigger, timeOfNotification);
                            }
                            tx.commit();
                        } catch (Exception e) {
                            LOG.error("Couldn't handle inserted trigger [{}]", entity.getId(), e);
                        }
                    });
                } else if (entity.getEvent().isPresent()) {
                    dao.invalidateOnTriggerWithEventChange();
                }
            }

            @Override
            public void postUpdate(ScheduleTriggerInfo original, ScheduleTriggerInfo modified) {
                // Both the time and the framerate-modified flag are captured now, because the
                // modified-field information belongs to this particular update.
                DateTime timeOfNotification = DateTime.now();
                boolean framerateWasModified = modified.hasModifiedFields(ScheduleTriggerInfo.Field.FRAMERATE);

                // Checking both versions covers an event being added, removed or kept on the
                // trigger.
                if (original.getEvent().isPresent() || modified.getEvent().isPresent()) {
                    dao.invalidateOnTriggerWithEventChange();
                }

                // Unlike insert, an update always queues a task; what to start or stop is decided
                // from the reread trigger.
                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        ScheduleTriggerInfo latestModified = datastore.getById(ScheduleTriggerInfo.class, modified.getId()).orElse(null);
                        LOG.debug("A trigger [{}] was edited, starting recordings if it is perpetual/timetable-active, or vice versa, and handling framerate changes",
                                latestModified);
                        // Any perpetual/timetable-active trigger needs to be started
                        // or stopped depending on its state

                        boolean isPerpetual = ScheduledRecordingManagerImpl.isPerpetual(latestModified);
                        // Perpetual status comes from a static check on the trigger, while
                        // timetable activity is asked of the manager instance.
                        boolean isActiveTimeTable = scheduledRecordingManager.isActiveTimetable(latestModified);

                        // Stops both perpetual and timetable recording for this trigger first, so
                        // when the branch below finds it still perpetual or timetable-active, its
                        // start call comes after this stop.
                        if (framerateWasModified) {
                            LOG.debug("Framerate of trigger [{}] was modified, stopping all current active/perpetual recordings", latestModified);
                            scheduledRecordingManager.stopPerpetualRecording(latestModified.getSchedule().getId(), original.getId(),
                                    timeOfNotification);
                            scheduledRecordingManager.stopTimeTableRecordingForTrigger(original.getId(), timeOfNotification);
                        }

                        // Perpetual wins if both checks are true; e.g. a trigger edited from
                        // timetable to perpetual starts perpetual recording and stops its leftover
                        // timetable recording, while the reverse starts the timetable recording if
                        // active and stops perpetual.
                        if (isPerpetual) {
                            LOG.debug("Starting perpetual trigger [{}]", latestModified);
                            scheduledRecordingManager.startPerpetualRecording(latestModified, timeOfNotification);
                            scheduledRecordingManager.stopTimeTableRecordingForTrigger(original.getId(), timeOfNotification);
                        } else if (isActiveTimeTable) {
                            LOG.debug("Attempting to start timetable trigger [{}]", latestModified);
                            scheduledRecordingManager.startTimeTableRecordingForTriggerIfActive(latestModified, timeOfNotification);
                            scheduledRecordingManager.stopPerpetualRecording(latestModified.getSchedule().getId(), original.getId(),
                                    timeOfNotification);
                        } else {
                            // It is neither perpetual nor timetable-active, so stop in case it was scheduled before
                            LOG.debug("Stopping perpetual/timetable recordings for trigger [{}]", latestModified);
                            // Both kinds are stopped, since the trigger may have been either
                            // before the edit.
                            scheduledRecordingManager.stopTimeTableRecordingForTrigger(original.getId(), timeOfNotification);
                            scheduledRecordingManager.stopPerpetualRecording(latestModified.getSchedule().getId(), original.getId(),
                                    timeOfNotification);
                        }

                        tx.commit();
                    } catch (Exception e) {
                        LOG.error("Couldn't start/stop modified trigger [{}]", modified, e);
                    }
                });
            }

            @Override
            public void postRemove(ScheduleTriggerInfo entity) {
                DateTime timeOfNotification = DateTime.now();
                // Whether the removed trigger had a timetable is read from the removed entity, as
                // the row is gone when the task runs, and is passed on to triggerRemoved.
                boolean timeTableWasPresent = entity.getTimeTable().isPresent();

                // Removing a trigger that had an event invalidates on the notifying thread, as in
                // insert and update.
                if (entity.getEvent().isPresent()) {
                    dao.invalidateOnTriggerWithEventChange();
                }

                executor.execute((RunnableWithCatch) () -> {
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        LOG.debug("Trigger [{}] removed, removing from scheduling", entity.getId());
                        scheduledRecordingManager.triggerRemoved(entity.getId(), timeTableWasPresent, timeOfNotification);
                        tx.commit();
                    } catch (Exception e) {
                        LOG.error("Couldn't remove trigger [{}]", entity, e);
                    }
                });
            }
        };

        datastore.registerDbHook(ScheduleTriggerInfo.class, triggerHook);

        // On startup, go ahead and start all recordings that should start based on current perpetual triggers and timetable-active
        // triggers
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            // Runs on the activating thread rather than the executor; a failure is logged and
            // activation still goes on to set up failover handling.
            scheduledRecordingManager.startAllRecordings(DateTime.now());
            tx.commit();
        } catch (Exception e) {
            LOG.error("Couldn't start perpetual/timed recordings on startup", e);
        }

        // Only events of FAILOVER type on the internal diagnostic topic reach the handler.
        failoverEventRegistrationId = eventManager.register(EventTopicEnum.INTERNAL_DIAGNOSTIC,
                this::handleFailoverEvent,
                e -> e.getType() == EventType.FAILOVER);

        // Seeded with the current state, so the first poll reports a transition only if the state
        // changes after activation.
        wasActingFailover.set(assignmentController.isActingFailoverMonitor());

        // The recheck runs every five seconds on its own thread.
        refreshSignal = new SignalThread("failedback-monitor-check", this::recheckFailoverStatus)
                .withRunInterval(5, TimeUnit.SECONDS);
        refreshSignal.startAsync();
    }

    @Deactivate
    public void stop() {
        // Listener and hooks are unregistered before the executor shuts down, so no new work is
        // queued once shutdown begins.
        eventManager.unregister(failoverEventRegistrationId);
        datastore.unregisterDbHook(DataSourceInfo.class, dataSourceHook);
        datastore.unregisterDbHook(ScheduleInfo.class, scheduleHook);
        datastore.unregisterDbHook(ScheduleTriggerInfo.class, triggerHook);
        datastore.unregisterDbHook(DataSourceAssignmentInfo.class, dataSourceAssignmentHook);
        datastore.unregisterDbHook(DeviceAssignmentInfo.class, deviceAssignmentHook);
        // shutdown lets tasks already queued finish but does not wait for them, and rejects any
        // submitted afterwards.
        executor.shutdown();
        refreshSignal.stopAsync();
    }

    /**
     * Detects the moment this node stops acting as failover monitor and stops all recordings then.
     */
    private void recheckFailoverStatus() {
        boolean isActing = assignmentController.isActingFailoverMonitor();
        // getAndSet stores the new state and returns the previous one in one atomic step, so a
        // transition is seen once.
        boolean wasActing = wasActingFailover.getAndSet(isActing);

        // Only true-to-false acts: previous true and now false stops everything; false-to-true is
        // left to handleFailoverEvent.
        if (wasActing && !isActing) {
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                // The stop of all recordings is committed in this transaction.
                scheduledRecordingManager.stopAllRecordings(DateTime.now());
                tx.commit();
            }
        }
    }

    /**
     * Handles FAILOVER events; only those with DEVICE scope lead to any action.
     */
    private void handleFailoverEvent(EventTopicEnum topic, Event event) {
        StatusEvent status = (StatusEvent) event;
        if (status.getScope() == StatusEvent.Scope.DEVICE) {
            // We've just taken over for someone, so restart all perpetual recordings from scratch
            wasActingFailover.set(true);
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                // Recordings start at the event's own time, not at the time of handling.
                scheduledRecordingManager.startAllRecordings(event.getTime());
                tx.commit();
            }
        }
    }

    @Override
    public void finalizeReplacement(DeviceInfo cameraBeingReplaced, DeviceInfo replacementCamera,
            DeviceReplacementRequest replacementRequest, Map<String, String> dataSourceIdMapping) {

        // Keys of the mapping are old data source ids and values the new ones.
        DateTime timeOfReplacement = DateTime.now();
        // The caller's map is copied into an immutable one before the task reads it later on the
        // executor.
        ImmutableMap<String, String> mapping = ImmutableMap.copyOf(dataSourceIdMapping);
        // The no-argument invalidate runs synchronously, before the replacement task is queued.
        dao.invalidateOnScheduleDataSourceChange();

        executor.execute((RunnableWithCatch) () -> {
            try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                LOG.debug("DataSources replaced [{}], cancelling recordings (if any) and starting timed recordings for new data sources", mapping);
                // All new data sources are read in one query by the mapped-to ids and indexed by
                // id for the loop below.
                Map<String, DataSourceInfo> newDataSources = datastore.readAll(DataSourceInfo.class,
                        DataSourceInfo.Field.ID.isIn(mapping.values()))
                        .stream().collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));

                // For a mapping of old a to new b, recordings for a are stopped, then b is made
                // eligible if its row was found; if not, only a is stopped.
                for (Map.Entry<String, String> oldNewIds : mapping.entrySet()) {
                    // Terminate any recordings for the "old" data sources
                    scheduledRecordingManager.dataSourceNoLongerEligible(oldNewIds.getKey(), timeOfReplacement);

                    // Start any recordings that should be started for the new data source
                    DataSourceInfo newDs = newDataSources.get(oldNewIds.getValue());

                    if (newDs != null) {
                        scheduledRecordingManager.dataSourceEligible(newDs, timeOfReplacement);
                    }
                }

                tx.commit();
            } catch (Exception e) {
                LOG.error("Couldn't replace device from [{}] to [{}] in scheduled recording for data sources [{}]",
                        cameraBeingReplaced, replacementCamera, mapping, e);
            }
        });
    }

    @EnsureStableStateForTest
    public void awaitCompletion() {
        // Polls every 50 ms until the completed count reaches the submitted count; with nothing
        // ever queued it returns at once.
        while (executor.getCompletedTaskCount() < executor.getTaskCount()) {
            SleepUtil.sleepForMillis(50);
        }
    }
}
