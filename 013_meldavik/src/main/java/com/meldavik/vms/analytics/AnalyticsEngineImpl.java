/*
 * Runs one AnalyticsSession for each assigned video data source whose analytics config has motion
 * mode RECORDER, scheduling each session every 15 seconds. The session map is reconciled in two
 * ways: a worker thread runs syncDatasourcesForAnalytics every minute, and a database hook on
 * AnalyticsConfigInfo reacts to inserts, updates and removals. start() first recovers analytics
 * files left without an end time, and only then starts the worker and registers the hook. An
 * hourly job clears the pixel-searchable flag on sources that have no analytics data. The class
 * also hands out motion overlays, keyed by data source, and paging collections for pixel searches.
 */
package com.meldavik.vms.analytics;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.meldavik.stargate.media.transcode.transcoders.Overlay;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.framestore.recovery.FramestoreRecovery;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.recorder.api.AnalyticsEngine;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.MotionModeEnum;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.db.types.AnalyticsConfigInfo;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AnalyticsEngineImpl implements AnalyticsEngine {
  private static final Logger LOG = LoggerFactory.getLogger(AnalyticsEngineImpl.class);

  private MediaDataManager mediaDataManager;
  private SignalThread worker;

  private AssignmentController assignmentController;
  /**
   * Keyed by data source id. Both the worker thread and the database hook callbacks change it,
   * hence a concurrent map.
   */
  private Map<String, AnalyticsSession> tasks = new ConcurrentHashMap<>();
  private Map<String, MotionOverlay> overlaySessions = new ConcurrentHashMap<>();
  private TaskScheduler scheduler;
  private DataStore dataStore;
  private VolumeManager volumeManager;
  private EventManager eventManager;
  private MotionConfigDbHook motionDbHook = new MotionConfigDbHook();

  @Inject
  public AnalyticsEngineImpl(MediaDataManager mediaDataManager,
      AssignmentController assignmentController, DataStore dataStore, VolumeManager volumeManager,
      EventManager eventManager) {
    // Not started here; start() starts it after the recovery step.
    worker = new SignalThread("AnalyticsEngine", this::syncDatasourcesForAnalytics)
        .withRunInterval(1, TimeUnit.MINUTES);
    this.mediaDataManager = mediaDataManager;
    this.assignmentController = assignmentController;
    this.dataStore = dataStore;
    this.volumeManager = volumeManager;
    this.eventManager = eventManager;
  }

  @Activate
  public void start() {
    // Without OpenCV nothing starts, so the scheduler stays null. A later stop() then skips the
    // scheduler shutdown step.
    if (!OpenCvLoader.isLoaded()) {
      LOG.warn("Cannot run analytics because OpenCV is not loaded:", OpenCvLoader.getLoadError());
      return;
    }
    // Two threads are shared by the startup task, the hourly check and every session.
    scheduler = new TaskScheduler(2, "Analytics Session Maintenaince");
    // Runs once. Open analytics files are recovered inside one transaction, and a failure on one
    // file is logged as a warning without stopping the others. Session sync and the config hook
    // only begin once that transaction has been committed.
    scheduler.submit(() -> {
      try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
        Suppressor.start()
            .doSuppressedForEach(
                dataStore.readAll(AnalyticsFileInfo.class,
                    AnalyticsFileInfo.Field.END_TIME.doesNotExist()),
                afi -> FramestoreRecovery.recoverOpenAnalyticsFile(afi, dataStore))
            .suppress(LOG::warn);
        tx.commit();
      }
      worker.startAsync();
      dataStore.registerDbHook(AnalyticsConfigInfo.class, motionDbHook);
    });
    // Runs immediately and then hourly. The cast wraps the method in the project's
    // RunnableWithCatch.
    scheduler.scheduleAtFixedRate((RunnableWithCatch) this::checkForNonSearchableDataSources, 0, 1,
        TimeUnit.HOURS);
    CommandHandlerUtil.registerHandlers(this);
  }

  /**
   * Only sources flagged as searchable that have no running session are checked. Those with no
   * analytics file record at all have the flag cleared on the read entity inside the committed
   * read-write transaction. It is synchronized on the same lock as refreshInternal.
   */
  private synchronized void checkForNonSearchableDataSources() {
    try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
      dataStore
          .readAll(DataSourceInfo.class,
              Query.and(DataSourceInfo.Field.PIXEL_SEARCHABLE.isEqualTo(true),
                  DataSourceInfo.Field.ID.isNotIn(tasks.keySet())))
          .forEach(dataSource -> {
            boolean hasData =
                dataStore
                    .readOne(AnalyticsFileInfo.class,
                        AnalyticsFileInfo.Field.DATA_SOURCE.isEqualTo(dataSource))
                    .isPresent();
            if (!hasData) {
              dataSource.setPixelSearchable(false);
            }
          });
      tx.commit();
    }
  }

  @Deactivate
  public void stop() {
    // The worker is stopped first so that no new sessions are created. Every session is then
    // cancelled before any is awaited, for up to one second each. Each step is suppressed so that
    // a failure does not skip the remaining ones.
    Suppressor.start()
        .doSuppressed(worker::stopAsync)
        .doSuppressedForEach(tasks.values(), task -> task.cancel())
        .doSuppressedForEach(tasks.values(), task -> task.waitForCompletion(1, TimeUnit.SECONDS))
        .doSuppressed(() -> {
          if (scheduler != null) {
            scheduler.shutdownNow();
          }
        })
        .doSuppressed(() -> dataStore.unregisterDbHook(AnalyticsConfigInfo.class, motionDbHook))
        .finish();
  }

  private void syncDatasourcesForAnalytics() {
    // Only video streams among the managed data sources are eligible.
    Set<DataSourceInfo> assignments = assignmentController.getManagedDataSources()
        .stream()
        .filter(ds -> ds.getStreamType() == DataSourceTypeEnum.VIDEO)
        .collect(Collectors.toSet());

    // Keyed by data source id. Two RECORDER configs for the same source would make toMap throw on
    // the duplicate key.
    Map<String, AnalyticsConfigInfo> configByDsid = dataStore
        .readAll(AnalyticsConfigInfo.class,
            Query.and(AnalyticsConfigInfo.Field.MOTION_MODE.isEqualTo(MotionModeEnum.RECORDER),
                AnalyticsConfigInfo.Field.DATA_SOURCE.isIn(assignments)))
        .stream()
        .collect(Collectors.toMap(a -> a.getDataSource().getId(), Function.identity()));

    // Sessions whose source is no longer assigned, or no longer in RECORDER mode, are removed and
    // cancelled.
    Sets.difference(tasks.keySet(), configByDsid.keySet())
        .stream()
        .map(tasks::remove)
        .forEach(AnalyticsSession::cancel);

    configByDsid.forEach((k, config) -> refreshInternal(k, config));
  }

  /**
   * Synchronized because the worker and the hook can both call this method, and the check-then-put
   * must not create two sessions for one source.
   */
  private synchronized void refreshInternal(String dataSourceId, AnalyticsConfigInfo config) {
    DataSourceInfo dataSource = config.getDataSource();
    if (tasks.containsKey(dataSourceId)) {
      tasks.get(dataSourceId).refresh(dataSource, config);
    } else if (!dataSource.getParent().getStatus().contains(DeviceStatusEnum.INITIALIZING)
        && !dataSource.getDataInterfaces().isEmpty()) {
      LOG.info("Starting new analytics session");
      AnalyticsSession session = new AnalyticsSession(dataSource, config, dataStore, mediaDataManager, volumeManager, eventManager);
      scheduler.scheduleTaskAtFixedRate(session, 0, 15, TimeUnit.SECONDS);
      tasks.put(dataSourceId, session);
    }
  }

  private void onAddOrUpdate(AnalyticsConfigInfo config) {
    String dataSourceId = config.getDataSource().getId();
    // Any mode other than RECORDER stops an existing session.
    if (config.getMotionMode() == MotionModeEnum.RECORDER) {
      refreshInternal(dataSourceId, config);
    } else {
      Optional.ofNullable(tasks.remove(dataSourceId)).ifPresent(AnalyticsSession::cancel);
    }
    // A live overlay picks up the new sensitivity whatever the mode is.
    Optional.ofNullable(overlaySessions.get(dataSourceId))
        .ifPresent(overlay -> overlay.setSensitivity(config.getMotionSensitivity()));
  }

  /**
   * Shell command printing one row per running session with its data source id and media type.
   */
  @Command(description = "Analytics Sessions Stats")
  public void als(ShellPrintWriter output) {
    OutputTable table = OutputTable.builder()
        .shellPrintWriter(output)
        .title("Analytics Session Stats")
        .column("DataSourceId")
        .column("MediaType")
        .build();
    tasks.values().forEach(als -> {
      table.addRow(als.getDataSource().getId(), als.getMediaType());
    });
    table.print();
  }

  @Override
  public PagingCollection<RecorderClip> getPixelSearchClips(DataSourceInfo dataSource,
      NewPixelSearch newSearch) {
    // Each call builds an independent paging collection over the shared data store.
    return new AnalyticsClipsPaging(dataSource, newSearch, dataStore);
  }

  public Overlay getMotionOverlay(String dataSourceId) {
    // A new overlay is allowed only if none exists for the source or the existing one has stopped.
    // The new overlay replaces that map entry.
    Preconditions.checkState(
        Optional.ofNullable(overlaySessions.get(dataSourceId))
            .map(MotionOverlay::isStopped)
            .orElse(true),
        "Already performing overlay for this source");

    MotionOverlay overlay = new MotionOverlay();

    // Without a config, the overlay keeps its own default sensitivity.
    dataStore
        .readOne(AnalyticsConfigInfo.class,
            AnalyticsConfigInfo.Field.DATA_SOURCE
                .join(DataSourceInfo.Field.ID.isEqualTo(dataSourceId)))
        .ifPresent(config -> overlay.setSensitivity(config.getMotionSensitivity()));
    overlaySessions.put(dataSourceId, overlay);
    return overlay;
  }

  public void reset() {
    // Cancels and clears without waiting for completion. Any failures are swallowed.
    Suppressor.start()
        .doSuppressedForEach(tasks.values(), task -> task.cancel())
        .doSuppressed(tasks::clear)
        .suppress();
  }

  /**
   * Keeps the sessions in step with config changes between the worker's one-minute syncs.
   */
  private class MotionConfigDbHook implements DbHook<AnalyticsConfigInfo> {

    @Override
    public void postInsert(AnalyticsConfigInfo entity) {
      onAddOrUpdate(entity);
    }

    @Override
    public void postUpdate(AnalyticsConfigInfo original, AnalyticsConfigInfo modified) {
      onAddOrUpdate(modified);
    }

    @Override
    public void postRemove(AnalyticsConfigInfo entity) {
      // A removed config stops that source's session at once.
      String dataSourceId = entity.getDataSource().getId();
      Optional.ofNullable(tasks.remove(dataSourceId))
          .ifPresent(AnalyticsSession::cancel);
    }
  }
}
