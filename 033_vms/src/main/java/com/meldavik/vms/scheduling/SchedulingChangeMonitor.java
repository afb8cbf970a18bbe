/*
 * Turns database changes to data sources, device and data-source assignments, schedules, triggers
 * and (on Pro systems) device commissioning into calls on ScheduledRecordingManagerImpl. Each hook
 * records the notification time on the thread that raised it, may invalidate SchedulingDao caches
 * right away, then queues a task on a single-thread executor that opens a read-write transaction,
 * usually rereads the entity and calls the manager. start must run before any hook fires: it
 * creates the executor, registers every hook, queues the initial startAllRecordings and starts
 * failover tracking, which stop undoes. Device replacement reuses the same executor to move
 * scheduling from old data source ids to new ones.
 */
package com.meldavik.vms.scheduling;

import static com.meldavik.vms.eventing.api.EventTopicEnum.INTERNAL_DIAGNOSTIC;
import static com.meldavik.vms.util.expressions.Query.and;
import static com.meldavik.vms.vxs.db.types.DataSourceInfo.Field.ASSIGNMENTS;
import static com.meldavik.vms.vxs.db.types.DataSourceInfo.Field.ENABLED;
import static com.meldavik.vms.vxs.db.types.DataSourceInfo.Field.ID;
import static com.meldavik.vms.vxs.db.types.DataSourceInfo.Field.PARENT;
import static com.meldavik.vms.vxs.db.types.ScheduleInfo.Field.ALL_DATA_SOURCES;
import static com.meldavik.vms.vxs.db.types.ScheduleInfo.Field.DATA_SOURCES;
import static com.meldavik.vms.vxs.db.types.ScheduleTriggerInfo.Field.FRAMERATE;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.business.api.DeviceReplacementHelper;
import com.meldavik.vms.business.api.ProductInformation;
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

import java.util.List;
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

@Component
public class SchedulingChangeMonitor implements DeviceReplacementHelper {

	private static final Logger LOG = LoggerFactory.getLogger(SchedulingChangeMonitor.class);

	private final DataStore datastore;
	private final ScheduledRecordingManagerImpl scheduledRecordingManager;
	/**
	 * Created in start and null before it; every queued scheduling task, the startup task and
	 * awaitCompletion depend on this one executor, so start must precede any hook or replacement
	 * call.
	 */
	private ThreadPoolExecutor executor;

	private DbHook<DataSourceInfo> dataSourceHook;
	private DbHook<ScheduleInfo> scheduleHook;
	private DbHook<ScheduleTriggerInfo> triggerHook;
	private DbHook<DataSourceAssignmentInfo> dataSourceAssignmentHook;
	/**
	 * Built at construction but registered and unregistered only when isPro is true.
	 */
	private DbHook<DeviceInfo> deviceDbHook = new DeviceCommissionChangeMonitor();

	private EventManager eventManager;
	/**
	 * Id returned by eventManager.register in start and needed by stop to remove the failover
	 * listener.
	 */
	private String failoverEventRegistrationId;

	private AssignmentController assignmentController;

	/**
	 * Runs recheckFailoverStatus every 5 seconds once started in start; stopped in stop.
	 */
	private SignalThread refreshSignal;

	/**
	 * Last seen failover-monitor role, written by the event thread in handleFailoverEvent and by
	 * the signal thread in recheckFailoverStatus; getAndSet lets the poll read the old value and
	 * record the new one in a single step.
	 */
	private AtomicBoolean wasActingFailover = new AtomicBoolean();

	private DbHook<DeviceAssignmentInfo> deviceAssignmentHook;

	private SchedulingDao dao;

	/**
	 * Fixed at construction from the product type; decides whether the device commissioning hook
	 * is registered in start and unregistered in stop.
	 */
	private boolean isPro;

	@Inject
	SchedulingChangeMonitor(DataStore datastore, EventManager eventManager, ScheduledRecordingManagerImpl scheduledRecordingManager,
						AssignmentController assignmentController, SchedulingDao dao, ProductInformation productInfo) {
		this.datastore = datastore;
		this.scheduledRecordingManager = scheduledRecordingManager;
		this.eventManager = eventManager;
		this.assignmentController = assignmentController;
		this.dao = dao;
		isPro = productInfo.getProductType() == ProductInformation.ProductType.VXPRO;
	}

	@Activate
	public void start() {
		// With one worker, queued tasks run one at a time in the order they were submitted, so a
		// task for a later change never overtakes one for an earlier change; the cast exposes the
		// task counters that awaitCompletion reads.
		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1,
						ThreadUtils.newNamingThreadFactory(SchedulingChangeMonitor.class.getSimpleName() + "-thread-%d"));
		dataSourceHook = new DbHook<DataSourceInfo>() {
			@Override
			public void postInsert(DataSourceInfo entity) {
				// Captured before queuing so the manager receives the time of the change rather
				// than the time the queued task happens to run.
				DateTime timeOfNotification = DateTime.now();
				executor.execute((RunnableWithCatch) () -> {
					try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
						// Reread by id inside the new transaction; if the data source is gone by
						// the time the task runs, nothing is done and the transaction is not
						// committed.
						DataSourceInfo datasource = datastore.getById(DataSourceInfo.class,
										entity.getId()).orElse(null);
						if (datasource != null) {
							LOG.debug("Datasource inserted, searching for active recording schedules");
							scheduledRecordingManager.dataSourceAddedToDb(datasource, timeOfNotification);
							tx.commit();
						}
					} catch (Exception e) {
						LOG.error("Couldn't start recordings for datasource [{}]", entity, e);
					}
				});
			}

			@Override
			public void postUpdate(DataSourceInfo original, DataSourceInfo modified) {
				// An id change invalidates the schedule/data-source cache immediately on the hook
				// thread, before any work is queued.
				boolean idChanged = modified.hasModifiedFields(ID);
				if (idChanged) {
					dao.invalidateOnScheduleDataSourceChange();
				}
				if (modified.hasModifiedFields(ENABLED, ASSIGNMENTS) || idChanged) {
					// Enabled state as of this notification; the queued task compares it with the
					// stored value and does nothing when they differ, because a later update
					// changed the flag and its own queued task will act on it.
					boolean wasNewlyEnabled = modified.isEnabled();
					DateTime timeOfNotification = DateTime.now();
					executor.execute((RunnableWithCatch) () -> {
						try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
							if (idChanged) {
								// The old id is dropped from scheduling first, so the new id is
								// then added or left out according to its current enabled flag.
								scheduledRecordingManager.dataSourceNoLongerEligible(original.getId(), timeOfNotification);
							}
							datastore.getById(DataSourceInfo.class, modified.getId())
											.ifPresent(datasource -> {
												// Example: an update enables the source (true), then
												// a second update disables it before the first task
												// runs; the first task reads false, sees false
												// differs from true and returns, leaving the second
												// task to remove it.
												if (wasNewlyEnabled != datasource.isEnabled()) {
													return;
												}
												if (datasource.isEnabled()) {
													scheduledRecordingManager.dataSourceEligible(datasource, timeOfNotification);
												} else {
													scheduledRecordingManager.dataSourceNoLongerEligible(datasource.getId(), timeOfNotification);
												}
												// Commit is reached only when the stored enabled
												// state matches the captured one.
												tx.commit();
											});
						} catch (Exception e) {
							LOG.error("Couldn't add/remove datasource [{}] from scheduling after enabled set to [{}] (or id change? {})",
											modified.getId(), modified.isEnabled(), idChanged, e);
						}
					});
				}
			}
			@Override
			public void postRemove(DataSourceInfo entity) {
				// The row is already deleted, so the id comes from the removed entity instead of a
				// reread.
				DateTime timeOfNotification = DateTime.now();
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
						// Only enabled data sources whose parent is the newly assigned camera are
						// made eligible; the transaction is committed even when no data source
						// matches.
						for (DataSourceInfo dataSource : datastore.readAll(DataSourceInfo.class,
										and(PARENT.isEqualTo(entity.getCamera()), ENABLED.isEqualTo(true)))) {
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
				// Ids are collected on the hook thread from the removed assignment's camera, so
				// the queued task works from the data sources it had at removal time.
				Set<String> dataSourceIds = entity.getCamera().getDataSources().stream().map(ds -> ds.getId())
								.collect(Collectors.toSet());
				executor.execute((RunnableWithCatch) () -> {
					try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
						LOG.debug("Removing all datasources from device assignment [{}] from scheduling since it was unassigned", entity);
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
				// The data source id is taken from the entity before queuing; the task then
				// rereads the data source and skips it if it has since been deleted.
				String dataSourceId = entity.getDataSource().getId();
				executor.execute((RunnableWithCatch) () -> {
					try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
						DataSourceInfo datasource = datastore.getById(DataSourceInfo.class,
										dataSourceId).orElse(null);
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
				// Removal needs no reread: only the captured id is passed to
				// dataSourceNoLongerEligible.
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
						// Reread so the manager sees the schedule as stored; if it has been
						// removed meanwhile, nothing is installed and nothing is committed.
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
				// Only edits to ALL_DATA_SOURCES or DATA_SOURCES cause any work here; other
				// schedule edits are not handled by this hook.
				if (modified.hasModifiedFields(ALL_DATA_SOURCES, DATA_SOURCES)) {
					dao.invalidateOnScheduleDataSourceChange(modified.getId());

					// When the all-data-sources flag changes and any trigger of the schedule has
					// an event, the event-trigger cache is invalidated too.
					if (modified.hasModifiedFields(ALL_DATA_SOURCES) && modified.getScheduleTriggers().stream().anyMatch(st -> st.getEvent().isPresent()) ) {
						dao.invalidateOnTriggerWithEventChange();
					}

					DateTime timeOfNotification = DateTime.now();
					executor.execute((RunnableWithCatch) () -> {
						try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
							// The reread schedule is passed to reconcileDataSources as found,
							// including null if it was deleted before the task ran.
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
				// Only RECORD triggers without an event on an enabled schedule are queued, as they
				// may need recording to start at once; triggers with an event only invalidate the
				// event cache, and all other inserts are ignored.
				if (entity.getAction() == ScheduleActionEnum.RECORD && !entity.getEvent().isPresent() && entity.getSchedule().isEnabled()) {
					executor.execute((RunnableWithCatch) () -> {
						try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
							ScheduleTriggerInfo trigger = datastore.getById(ScheduleTriggerInfo.class, entity.getId()).orElse(null);
							if (trigger != null) {
								LOG.debug("A trigger [{}] that might be active right now was inserted, adding it to scheduled recording", trigger);
								scheduledRecordingManager.triggerAdded(trigger, timeOfNotification);
							}
							// Commit runs even when the trigger could not be reread.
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
				DateTime timeOfNotification = DateTime.now();
				// Read before queuing, since the modified flags describe this update only.
				boolean framerateWasModified = modified.hasModifiedFields(FRAMERATE);
				// Checking both the old and the new trigger makes adding, changing or removing an
				// event all invalidate the event-trigger cache.
				if (original.getEvent().isPresent() || modified.getEvent().isPresent()) {
					dao.invalidateOnTriggerWithEventChange();
				}
				executor.execute((RunnableWithCatch) () -> {
					try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
						ScheduleTriggerInfo latestModified = datastore.getById(ScheduleTriggerInfo.class, modified.getId()).orElse(null);
						LOG.debug("A trigger [{}] was edited, starting recordings if it is perpetual/timetable-active, "
										+ "or vice versa, and handling framerate changes", latestModified);
						// Both decisions are made on the stored trigger as reread inside the task,
						// not on the notification copy.
						boolean isPerpetual = ScheduledRecordingManagerImpl.isPerpetual(latestModified);
						boolean isActiveTimeTable = scheduledRecordingManager.isActiveTimetable(latestModified);
						// A framerate change stops both recording kinds first so the branch below
						// restarts with the new framerate; for example a perpetual trigger changed
						// from 10 to 5 has its recordings stopped here and started again by
						// startPerpetualRecording.
						if (framerateWasModified) {
							LOG.debug("Framerate of trigger [{}] was modified, stopping all current active/perpetual recordings", latestModified);
							scheduledRecordingManager.stopPerpetualRecording(latestModified.getSchedule().getId(), original.getId(), timeOfNotification);
							scheduledRecordingManager.stopTimeTableRecordingForTrigger(original.getId(), timeOfNotification);
						}
						// Exactly one branch runs: perpetual starts perpetual and stops timetable,
						// active timetable starts timetable and stops perpetual, otherwise both
						// are stopped, so a trigger that changes kind does not keep its old kind
						// of recording.
						if (isPerpetual) {
							LOG.debug("Starting perpetual trigger [{}]", latestModified);
							scheduledRecordingManager.startPerpetualRecording(latestModified, timeOfNotification);
							scheduledRecordingManager.stopTimeTableRecordingForTrigger(original.getId(), timeOfNotification);
						} else if (isActiveTimeTable) {
							LOG.debug("Attempting to start timetable trigger [{}]", latestModified);
							scheduledRecordingManager.startTimeTableRecordingForTriggerIfActive(latestModified, timeOfNotification);
							scheduledRecordingManager.stopPerpetualRecording(latestModified.getSchedule().getId(), original.getId(), timeOfNotification);
						} else {
							LOG.debug("Stopping perpetual/timetable recordings for trigger [{}]", latestModified);
							scheduledRecordingManager.stopTimeTableRecordingForTrigger(original.getId(), timeOfNotification);
							scheduledRecordingManager.stopPerpetualRecording(latestModified.getSchedule().getId(), original.getId(), timeOfNotification);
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
				// Read from the removed entity before queuing, because the trigger no longer
				// exists to reread and triggerRemoved needs to know whether it had a timetable.
				boolean timeTableWasPresent = entity.getTimeTable().isPresent();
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
		// Queued after all hooks are registered; as the executor has one worker, hook tasks queued
		// during the sync wait of up to one minute run after startAllRecordings, and a failed wait
		// is only logged before recordings start.
		executor.execute((RunnableWithCatch) () -> {
			try {
				assignmentController.waitForSync(1, TimeUnit.MINUTES);
			} catch (Exception ex) {
				LOG.warn("Assignment controller may not yet be synced", ex);
			}
			try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
				scheduledRecordingManager.startAllRecordings(DateTime.now());
				tx.commit();
			} catch (Exception e) {
				LOG.error("Couldn't start perpetual/timed recordings on startup", e);
			}
		});
		// Pro systems also follow device commissioning changes
		if (isPro) {
			datastore.registerDbHook(DeviceInfo.class, deviceDbHook);
		}
		// Only FAILOVER events on the internal diagnostic topic reach handleFailoverEvent.
		failoverEventRegistrationId = eventManager.register(INTERNAL_DIAGNOSTIC, this::handleFailoverEvent, (event) -> event.getType() == EventType.FAILOVER);
		// Seeded with the current role before polling begins so the first poll compares against
		// real state instead of the default false.
		wasActingFailover.set(assignmentController.isActingFailoverMonitor());
		refreshSignal = new SignalThread("failedback-monitor-check", this::recheckFailoverStatus).withRunInterval(5, TimeUnit.SECONDS);
		refreshSignal.startAsync();
	}

	@Deactivate
	public void stop() {
		// The listener and hooks are removed first so no new tasks are queued; executor.shutdown
		// still lets tasks already queued run but accepts no new ones.
		eventManager.unregister(failoverEventRegistrationId);
		datastore.unregisterDbHook(DataSourceInfo.class, dataSourceHook);
		datastore.unregisterDbHook(ScheduleInfo.class, scheduleHook);
		datastore.unregisterDbHook(ScheduleTriggerInfo.class, triggerHook);
		datastore.unregisterDbHook(DataSourceAssignmentInfo.class, dataSourceAssignmentHook);
		datastore.unregisterDbHook(DeviceAssignmentInfo.class, deviceAssignmentHook);
		if (isPro) {
			datastore.unregisterDbHook(DeviceInfo.class, deviceDbHook);
		}
		executor.shutdown();
		refreshSignal.stopAsync();
	}

	/**
	 * Stops all recordings only on the transition from acting failover monitor to not acting; for
	 * example a stored true and a current false stops them, and the next poll reads false and
	 * false and does nothing.
	 */
	private void recheckFailoverStatus() {
		boolean isActing = assignmentController.isActingFailoverMonitor();
		boolean wasActing = wasActingFailover.getAndSet(isActing);
		if (wasActing && !isActing) {
			try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
				scheduledRecordingManager.stopAllRecordings(DateTime.now());
				tx.commit();
			}
		}
	}

	/**
	 * Device-scope failover events mark this node as acting and start all recordings at the
	 * event's own time; other scopes are ignored. Runs on the event manager's thread, not on the
	 * executor, and setting the flag lets the 5-second poll stop recordings once the role ends.
	 */
	private void handleFailoverEvent(EventTopicEnum topic, Event event) {
		StatusEvent status = (StatusEvent) event;
		if (status.getScope() == StatusEvent.Scope.DEVICE) {
			wasActingFailover.set(true);
			try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
				scheduledRecordingManager.startAllRecordings(event.getTime());
				tx.commit();
			}
		}
	}

	@Override
	public void finalizeReplacement(
					DeviceInfo cameraBeingReplaced,
					DeviceInfo replacementCamera,
					DeviceReplacementRequest replacementRequest,
					Map<String, String> dataSourceIdMapping) {
		DateTime timeOfReplacement = DateTime.now();
		// Copied so the queued task keeps the mapping as passed in, unaffected by later changes to
		// the caller's map.
		ImmutableMap<String, String> mapping = ImmutableMap.copyOf(dataSourceIdMapping);
		// Invalidated on the calling thread before the remapping task is queued.
		dao.invalidateOnScheduleDataSourceChange();
		executor.execute((RunnableWithCatch) () -> {
					try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
						LOG.debug("DataSources replaced [{}], cancelling recordings (if any) and starting timed recordings for new data sources", mapping);
						// All replacement data sources are read in a single query and indexed by
						// id for the loop below.
						Map<String, DataSourceInfo> newDataSources = datastore
										.readAll(DataSourceInfo.class, DataSourceInfo.Field.ID.isIn(mapping.values()))
										.stream()
										.collect(Collectors.toMap(DataSourceInfo::getId, Function.identity()));
						// For each old-to-new pair the old id always leaves scheduling and the new
						// one is added only if found; for example with mapping {a: b}, a is
						// dropped and b becomes eligible, but if b is not stored only the removal
						// happens.
						for (Map.Entry<String, String> oldNewIds : mapping.entrySet()) {
							scheduledRecordingManager.dataSourceNoLongerEligible(oldNewIds.getKey(), timeOfReplacement);
							DataSourceInfo newDs = newDataSources.get(oldNewIds.getValue());
							if (newDs != null) {
								scheduledRecordingManager.dataSourceEligible(newDs, timeOfReplacement);
							}
						}
						tx.commit();
					} catch (Exception e) {
						LOG.error("Couldn't replace device from [{}] to [{}] in scheduled recording for data sources [{}]",
										cameraBeingReplaced, replacementCamera, mapping,  e);
					}
				}
		);
	}

	/**
	 * Test helper that polls every 50 milliseconds until the executor's completed count catches up
	 * with its total task count; it keeps waiting while new tasks keep arriving.
	 */
	@EnsureStableStateForTest
	public void awaitCompletion() {
		while (executor.getCompletedTaskCount() < executor.getTaskCount()) {
			SleepUtil.sleepForMillis(50l);
		}
	}

	/**
	 * Reacts only to changes of the COMMISSIONED field of devices.
	 */
	private class DeviceCommissionChangeMonitor implements DbHook<DeviceInfo> {

		@Override
		public void postUpdate(DeviceInfo original, DeviceInfo modified) {
			if (modified.hasModifiedFields(DeviceInfo.Field.COMMISSIONED)) {
				DateTime now = DateTime.now();
				executor.execute(() -> {
					// Uses the commissioned value from the notification rather than a reread: when
					// commissioned, every child data source is made eligible whatever its enabled
					// flag; when decommissioned, only the child ids are selected and each is
					// removed.
					if (modified.isCommissioned()) {
						List<DataSourceInfo> dataSources = datastore.readAll(DataSourceInfo.class, PARENT.isEqualTo(modified));
						dataSources.forEach(ds -> scheduledRecordingManager.dataSourceEligible(ds, now));
					} else {
						List<String> ids = datastore.selectAll(ID.column(String.class), PARENT.isEqualTo(modified));
						ids.forEach(id -> scheduledRecordingManager.dataSourceNoLongerEligible(id, now));
					}
				});
			}
		}

	}

}
