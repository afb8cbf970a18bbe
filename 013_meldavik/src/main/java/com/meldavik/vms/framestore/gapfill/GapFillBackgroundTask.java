package com.meldavik.vms.framestore.gapfill;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.EdgeStorage;
import com.meldavik.camera.driver.api.Recording;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.vms.configuration.api.ConfigStore;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.driver.management.api.DriverManagerControl;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recorder.api.ClipImporter;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.threading.PeriodicExecutor;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;
import com.meldavik.vms.vxs.db.types.GapInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatically downloads video from cameras and inserts clips into the video
 * archive to fill gaps. This task runs in the background to periodically check
 * for gaps and perform download backfills. A downloader task is spawned to
 * handle downloads. See {@link GapFillDownloaderTask}.
 *
 * For gap filling to be enabled, a VxStorage device must be configured with the
 * "isGapFiller" flag set.
 */
@Component
public class GapFillBackgroundTask {
    private static final Logger LOG = LoggerFactory.getLogger(GapFillBackgroundTask.class);
    private static final Integer DB_QUERY_PAGE_SIZE = 100;

    private GapFillConfig config;
    private DataStore datastore;
    private ClipImporter clipImporter;
    private EventManager eventManager;
    private DriverManagerControl driverManager;
    private DriverManager drivers;

    // Data storage configuration values loaded from the local data storage device
    private Optional<DataStorageInfo> localRecorder;
    private int intervalToRunIn = ConfigVxStorage.Defaults.GAP_FILLER_INTERVAL;  // In seconds.
    private int numAttemptsToRetry;
    private int numConcurrentDownloads;

    private BackgroundGapChecker backgroundGapChecker = new BackgroundGapChecker();  // Runs softly in the background
    /**
     * Cached pool: each download task gets its own thread. The count is bounded only by
     * numConcurrentDownloads.
     */
    private ExecutorService downloadTaskPool = Executors.newCachedThreadPool();  // Spawns downloader tasks

    // Device ID -> gap fill downloader
    private Map<String, GapFillDownloaderTask> cameraDeviceIdToTask = new HashMap<>();

    // Take a peek into the data storage device loading from and storing into DB
    private DataStorageDbHook dbHook;

    @Inject
    public GapFillBackgroundTask(DataStore datastore,
                                 EventManager eventManager,
                                 ClipImporter clipImporter,
                                 DriverManagerControl driverManager,
                                 DriverManager drivers,
                                 ConfigStore configStore) {
        this.datastore = datastore;
        this.eventManager = eventManager;
        this.clipImporter = clipImporter;
        this.driverManager = driverManager;
        this.drivers = drivers;
        // The built default config is used when the store holds no GapFillConfig.
        this.config = configStore.getConfig(GapFillConfig.class.getName(), GapFillConfig.builder().build());
    }

    /**
     * When this component is activated, it reloads local recorder values from
     * the config, and sets up a background thread to periodically check for
     * fillable gaps.
     */
    @Activate
    public void start() {
        reload();

        // The hook is registered after the first reload, so later data storage changes can call
        // reload again.
        dbHook = new DataStorageDbHook(this);
        datastore.registerDbHook(DataStorageInfo.class, dbHook);

        CommandHandlerUtil.registerHandlers(this);
    }

    /**
     * When this component is deactivated, stops the background thread from
     * spawning downloader tasks and unregisters the data storage device snooper.
     */
    @Deactivate
    public void stop() {
        // After shutdown, running downloads carry on but no new ones are accepted.
        datastore.unregisterDbHook(DataStorageInfo.class, dbHook);
        backgroundGapChecker.stopAsync();
        downloadTaskPool.shutdown();
    }

    /**
     * Fetches the local recorder in DB and updates its attributes in this
     * component. If the attributes have changed or this method is being called
     * the first time, restarts the background thread.
     */
    public synchronized void reload() {
        LOG.info("Reload values for local recorder -- either gap attributes have changed or this is a first run");
        localRecorder = datastore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true));
        if (localRecorder.isPresent()) {
            // Each setting that is not set falls back to the ConfigVxStorage default.
            intervalToRunIn = localRecorder.get().getGapFillerInterval().orElse(ConfigVxStorage.Defaults.GAP_FILLER_INTERVAL);
            numAttemptsToRetry = localRecorder.get().getGapFillerAttempts().orElse(ConfigVxStorage.Defaults.GAP_FILLER_ATTEMPTS);
            numConcurrentDownloads = localRecorder.get().getGapFillerDownloads().orElse(ConfigVxStorage.Defaults.GAP_FILLER_DOWNLOADS);

            // Restart background gap checker with new config values while running safely
            backgroundGapChecker.stopAsync();
            if (localRecorder.get().isGapFiller().orElse(false)) {
                backgroundGapChecker = new BackgroundGapChecker();
                backgroundGapChecker.startAsync();
                LOG.info("Restarted background gap checker service with updated config");
            }
        }
    }

    /**
     * Periodically spawns detached downloader tasks to fill gaps. If a certain
     * number of downloader tasks are busy, it waits till a downloader becomes
     * idle.
     */
    class BackgroundGapChecker extends PeriodicExecutor {
        public BackgroundGapChecker() {
            // The interval is read when the checker is built, so a change takes effect only
            // through reload.
            super(intervalToRunIn, TimeUnit.SECONDS);
        }

        @Override
        protected void onInterval() throws Exception {
            // Remove map entries for task that complete their downloads
            Iterator<Map.Entry<String, GapFillDownloaderTask>> it =
                    cameraDeviceIdToTask.entrySet().iterator();
            // Finished tasks are removed first, so their devices and slots are free for this pass.
            while (it.hasNext()) {
                Map.Entry<String, GapFillDownloaderTask> entry = it.next();
                if (entry.getValue().isDone()) {
                    LOG.debug("Removed previous auto-fill background task after completing");
                    it.remove();
                }
            }

            // Spawn tasks for cameras with gaps only if there is an idle slot available
            if (cameraDeviceIdToTask.size() < numConcurrentDownloads) {
                LOG.info("Calculating gaps + spawning background tasks");
                calculateGapsAndSpawnTasks();
            } else {
                LOG.warn("Number of auto-fill background running tasks is high. Retry in {} seconds.", intervalToRunIn);
            }
        }
    }

    /**
     * Spawns detached downloader tasks to fill gaps. Thread safety is NOT sought
     * in this method. If there are pending gaps to fill, spawns downloader tasks
     * grouped by camera device to optimize resource usage.
     *
     * Gaps are fetched using keyset-based pagination.
     */
    private void calculateGapsAndSpawnTasks() {
        // Offset used to help with SQL pagination
        Optional<DateTime> nextStartTime = Optional.empty();
        Optional<Long> nextId = Optional.empty();

        // Both cutoffs are fixed once per pass, so every page in this pass uses the same reference
        // time.
        DateTime lastAttemptCutoffTime = DateTime.now().minusSeconds(config.getLastAttemptCutoffSecs());
        DateTime staleGapCutoffTime = DateTime.now().minusSeconds(config.getStaleGapCutoffSecs());

        // Paging stops as soon as the task limit is reached, even if more gaps remain.
        while (cameraDeviceIdToTask.size() < numConcurrentDownloads) {
            // Fetch the next page of gaps
            List<GapInfo> gaps = getNextGapsPage(nextStartTime, nextId, DB_QUERY_PAGE_SIZE);
            if (gaps.isEmpty()) {
                break; // Exit while loop without spawning tasks
            }

            // Data source to gap multi-map. Helps spawn a task per data source.
            LinkedHashMultimap<DataSourceInfo, GapInfo> dataSourceToGaps = LinkedHashMultimap.create();
            gaps.stream().forEach(gap -> {
                // Stale gaps have their retries set to zero here and are never sent to a
                // downloader. getEndTime().get() assumes each fetched gap has an end time.
                if (gap.getEndTime().get().isBefore(staleGapCutoffTime)) { // Too old, might no longer be downloaded
                    datastore.update(GapInfo.class, gap.identity(),
                            GapInfo.Field.LAST_GAP_FILL_ATTEMPT.set(DateTime.now()),
                            GapInfo.Field.REMAINING_GAP_FILL_ATTEMPTS.set(0));
                    LOG.info("Not retrying stale gap [{} -> {}] datasource {}",
                            gap.getStartTime(), gap.getEndTime().get(), gap.getDataSource().get().getId());
                    GapFillUtil.logGapFailedEvent(eventManager, localRecorder.get(), gap);
                } else {
                    dataSourceToGaps.put(gap.getDataSource().get(), gap);  // Collect gap for device
                    LOG.debug("Gap to fill [{}] reason: {} for datasource [{}] [startTime {} endTime {}]",
                            gap.getGapId(), gap.getReason().toString().toUpperCase(), gap.getDataSource().get().getId(),
                            gap.getStartTime(), gap.getEndTime().get());
                }
            });

            // Spawn tasks by counting # of downloads (one for each camera device)
            GapInfo lastGap = gaps.get(gaps.size() - 1);
            spawnDownloaderTasks(dataSourceToGaps, lastGap.getStartTime(), lastAttemptCutoffTime);

            // Last page in case of fewer rows than total size (next pages should be empty)
            if (gaps.size() < DB_QUERY_PAGE_SIZE) {
                break;
            }

            // Prepare next page's offset pointer (start time of last gap)
            nextStartTime = Optional.of(lastGap.getStartTime());
            // nextId is used as given. If it is empty, the next page uses a strict start-time
            // bound.
            nextId = lastGap.getGapId();
        }
    }

    /**
     * Fetches a page of gaps ordered by start time and then gap ID, starting
     * after the given keyset position. Keyset-based pagination is used instead
     * of LIMIT/OFFSET as it is better suited for data that changes often. This
     * pagination is safe in case more gaps are added into the DB for the same
     * time period.
     *
     * @param nextStartTime The minimum time, normally the previous max, to not fetch duplicates, start time of last gap
     * @param nextId The gap ID to fetch anything greater than, Gap ID of the last gap
     * @param pageSize Maximum page size
     * @return The list of gaps within the page
     */
    List<GapInfo> getNextGapsPage(Optional<DateTime> nextStartTime, Optional<Long> nextId, int pageSize) {
        List<GapInfo> gaps;

        // Fetch gaps of devices that have no running downloader task
        try (Resource r = datastore.beginReadOnlyBlock()) {
            // Devices already downloading are left out in the query, so the pages fill with gaps
            // from other devices.
            Operation<DeviceInfo> deviceQuery = DeviceInfo.Field.ID.isNotIn(cameraDeviceIdToTask.keySet());
            Query<GapInfo> q = Query.and(
                    Query.and(GapInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.PARENT.join(deviceQuery))),
                    // Handles transient errors + gives priority to new gaps.
                    // If gaps are not fillable today, they might be tomorrow.
                    GapInfo.Field.REMAINING_GAP_FILL_ATTEMPTS.greaterThan(0),
                    Query.or(GapInfo.Field.LAST_GAP_FILL_ATTEMPT.doesNotExist(),
                            GapInfo.Field.LAST_GAP_FILL_ATTEMPT.lessThanOrEqual(DateTime.now()
                                    .minusMillis(intervalToRunIn * 1000))))
                    .limit(pageSize)
                    .orderAsc(GapInfo.Field.START_TIME)
                    .orderAsc(GapInfo.Field.GAP_ID);

            // Use keyset-based pagination in case additional gaps are inserted in the DB after this query
            if (nextStartTime.isPresent()) {
                // Start times can repeat. Paging by (start time, gap ID) keeps equal-start gaps
                // from being skipped or fetched twice.
                if (nextId.isPresent()) {  // Equal start time is possible to avoid skipping gaps
                    q.addOperation(Query.or(GapInfo.Field.START_TIME.greaterThan(nextStartTime.get()),
                            Query.and(GapInfo.Field.START_TIME.isEqualTo(nextStartTime.get()),
                                    GapInfo.Field.GAP_ID.greaterThan(nextId.get()))));
                } else {  // Equal start time is not possible to avoid duplicates
                    q.addOperation(GapInfo.Field.START_TIME.greaterThan(nextStartTime.get()));
                }
            }
            gaps = datastore.readAll(GapInfo.class, q);
            LOG.info("Found {} gaps while checking in the background", gaps.size());
            // The mapped result is discarded. Only the getDataSource and getId calls take place.
            gaps.forEach(g -> g.getDataSource().map(DataSourceInfo::getId));
        }

        return gaps;
    }

    /**
     * Spawns downloader tasks, at most one per camera device, until
     * numConcurrentDownloads tasks are running. The limit is checked on each
     * iteration to exit out of this loop fast.
     */
    private void spawnDownloaderTasks(final LinkedHashMultimap<DataSourceInfo, GapInfo> dataSourceToGaps,
                                      DateTime latestBatchStartTime, DateTime lastAttemptCutoffTime) {
        LOG.debug("Spawning auto gap fill downloader tasks");

        // Start tasks in batches for camera devices (one camera device may have multiple data sources)
        for (Map.Entry<DataSourceInfo, Collection<GapInfo>> entry : dataSourceToGaps.asMap().entrySet()) {
            // The limit is checked again before each device, because each spawn adds one entry.
            if (cameraDeviceIdToTask.size() >= numConcurrentDownloads) {
                LOG.debug("Exceeded the limit for concurrent downloader tasks");
                break;
            }

            DataSourceInfo ds = entry.getKey();
            final String cameraDeviceId = ds.getParent().getId();

            // Check if a task is already running for this camera device
            if (cameraDeviceIdToTask.containsKey(cameraDeviceId)) {
                LOG.debug("Already downloading clips for device {}", cameraDeviceId);
                continue;
            }

            // Try to get a driver for managed devices.  For non-managed devices we try to spin off a driver.
            DeviceDriver driver = null;
            // closeDriver is true only for a driver probed here. The finally block closes it
            // unless ownership passed to a spawned task or no driver was obtained.
            boolean closeDriver = false;
            try {
                if (driverManager.getManagedDevice(cameraDeviceId).isPresent()) {
                    driver = drivers.getDriverFromDeviceId(cameraDeviceId).orElse(null);
                } else {
                    LOG.info("Unmanaged device {}, spinning off driver", cameraDeviceId);
                    DriverInitializationData initializationData = DeviceUtil.buildDriverInitData(ds.getParent());
                    driver = drivers.probeDevice(Collections.emptyList(), initializationData).orElse(null);
                    closeDriver = true;
                }
                if (driver == null) {
                    LOG.info("Could not obtain driver for device {}, skipping", cameraDeviceId);
                    closeDriver = false;
                    continue;
                }

                GapFillDownloaderTask downloadTask = spawnDownloaderTasks(
                        ds, entry.getValue(), latestBatchStartTime, lastAttemptCutoffTime, driver, closeDriver).orElse(null);
                if (downloadTask != null) {
                    cameraDeviceIdToTask.put(ds.getParent().getId(), downloadTask);
                    // From here the task owns the driver and closes it itself when closeDriver was
                    // passed as true.
                    closeDriver = false; // We started a downloadTask and gave it the driver, so don't close it here
                }
            } catch (Exception ex) {
                LOG.warn("Caught exception while spawning downloader tasks for data source [{}]", ds.getId(), ex);
            } finally {
                if (closeDriver) {
                    driver.close();
                }
            }
        }
    }

    /**
     * Spawn a downloader task for a data source and filtered gaps. This method
     * tests the connection to a device and downloads upcoming clips.
     * Through gap splitting, unfillable gaps are filtered beforehand.
     */
    private Optional<GapFillDownloaderTask> spawnDownloaderTasks(DataSourceInfo ds, Collection<GapInfo> gaps,
            DateTime latestBatchStartTime, DateTime lastAttemptCutoffTime, DeviceDriver driver, boolean closeDriver) {
        // A data source with no edge storage on its driver is skipped without touching its gaps'
        // retry counts.
        if (!driver.getEdgeStorage().isPresent()) {
            LOG.warn("Driver for datasource [{}] has no edge storage but device has a data storage", ds.getId());
            return Optional.empty();
        }

        if (driver.isOnline() && driver.isAuthenticated()) {
            long totalGapsDurationForDataSource = 0L;

            Range<DateTime> allGapsRange = gapsRange(gaps);
            // One edge query covers every gap of the data source. It starts the overlap seconds
            // early so calculateDownloadStartTime can see clips that begin just before a gap.
            RangeSet<DateTime> availableClipsForAllGaps = getEdgeClipsRanges(driver.getEdgeStorage().get(), ds,
                    allGapsRange.lowerEndpoint().minusSeconds(config.getDownloadOverlapSecs()), allGapsRange.upperEndpoint());

            List<GapFillData> fillDataList = new ArrayList<>();

            for (GapInfo gap : gaps) {
                // The range is closed at both ends, so a clip touching only a gap endpoint still
                // counts as available.
                RangeSet<DateTime> availableClips = availableClipsForAllGaps.subRangeSet(Range.closed(gap.getStartTime(), gap.getEndTime().get()));
                if (availableClips.isEmpty()) {
                    // Decrement retry count only if within acceptable retry window
                    int retry = gap.getEndTime().get().isBefore(lastAttemptCutoffTime)
                            ? 0 : gap.getRemainingGapFillAttempts().get() - 1;
                    datastore.update(GapInfo.class, gap.identity(),
                            GapInfo.Field.LAST_GAP_FILL_ATTEMPT.set(DateTime.now()),
                            GapInfo.Field.REMAINING_GAP_FILL_ATTEMPTS.set(retry));

                    LOG.info("No available clips for gap [{} -> {}] datasource {}, retries {}",
                            gap.getStartTime(), gap.getEndTime().get(), ds.getId(), retry);

                    if (retry == 0) {
                        GapFillUtil.logGapFailedEvent(eventManager, localRecorder.get(), gap);
                    }

                    continue;
                }

                DateTime earliestAvailStartTime = availableClips.span().lowerEndpoint();
                // If the earliest clip starts after the gap does, the head of the gap cannot be
                // downloaded. It is split off into a new gap with zero attempts left, and the
                // original gap is moved to start at the first clip, all in one transaction.
                if (earliestAvailStartTime.isAfter(gap.getStartTime())) {
                    // Split gap, marking unavailable part as unfillable
                    GapInfo unfillableGap;
                    try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
                        unfillableGap = GapInfo.builder(gap)
                                .gapId(null)
                                .endTime(earliestAvailStartTime)
                                .remainingGapFillAttempts(0)
                                .build();
                        datastore.insert(unfillableGap);  // New has the earliest possible start time
                        gap.setStartTime(earliestAvailStartTime);
                        datastore.update(GapInfo.class, gap.identity(),
                                GapInfo.Field.START_TIME.set(earliestAvailStartTime));
                        tx.commit();
                    }

                    LOG.info("Gap split, [{} -> {}] is unfillable, [{} -> {}] may be fillable, datasource {}",
                            unfillableGap.getStartTime(), unfillableGap.getEndTime().get(),
                            gap.getStartTime(), gap.getEndTime().get(), ds.getId());

                    GapFillUtil.logGapFailedEvent(eventManager, localRecorder.get(), unfillableGap);

                    // Skip if the gap start time can't be met within this batch
                    if (earliestAvailStartTime.isAfter(latestBatchStartTime)) {
                        continue;
                    }
                }

                DateTime downloadStartTime = calculateDownloadStartTime(gap, availableClipsForAllGaps);
                DateTime downloadEndTime = gap.getEndTime().get().plusSeconds(config.getDownloadOverlapSecs());
                Optional<DateTime> cutoffEndTime = Optional.empty();

                boolean lastGapToAdd = false;
                long durationOfCurrentGap = gap.getEndTime().get().getMillis() - gap.getStartTime().getMillis();
                long oldTotalDuration = totalGapsDurationForDataSource;
                totalGapsDurationForDataSource += durationOfCurrentGap;
                // Gap durations are summed in milliseconds per data source. Once the sum passes
                // the download cutoff, this gap is trimmed to the leftover budget and no later gap
                // is added. Example: a 60000 ms cutoff, 50000 ms already queued, and a 20000 ms
                // gap gives a cutoff 10000 ms after this gap's start.
                if (totalGapsDurationForDataSource > config.getDownloadCutoffMs()) {
                    // Exceeds max download duration: cut this gap off at the remaining budget
                    DateTime cutOffToSend = gap.getStartTime().plusMillis((int)(config.getDownloadCutoffMs() - oldTotalDuration));
                    LOG.debug("Calculated cutoff {} for datasource {}", cutOffToSend, ds.getId());
                    // Add the download overlap to the end of the cut-off download
                    downloadEndTime = cutOffToSend.plusSeconds(config.getDownloadOverlapSecs());
                    cutoffEndTime = Optional.of(cutOffToSend);
                    lastGapToAdd = true;
                } else if (totalGapsDurationForDataSource == config.getDownloadCutoffMs()) {
                    lastGapToAdd = true; // Exactly at cutoff
                }

                // Last attempt if the download ends before the last attempt cutoff time
                boolean lastAttemptIfSuccessfulCommunication = downloadEndTime.isBefore(lastAttemptCutoffTime);
                GapFillData fillData = new GapFillData(gap, downloadStartTime, downloadEndTime, cutoffEndTime, lastAttemptIfSuccessfulCommunication);
                fillDataList.add(fillData);

                // Stop once at max capped download duration for this data source
                if (lastGapToAdd) {
                    break;
                }
            }

            // Empty when every gap was unavailable or deferred. No task is started, and the
            // caller's finally block closes any driver it probed.
            if (fillDataList.isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(startDownloadTask(driver, closeDriver, fillDataList));
        } else {
            LOG.info("Cannot download clips from camera [{}], online: {}, authenticated: {}", ds.getId(), driver.isOnline(), driver.isAuthenticated());
            return Optional.empty();
        }
    }

    /**
     * Returns a set of ranges representing available edge clips for a data
     * source within the specified period.
     */
    private RangeSet<DateTime> getEdgeClipsRanges(EdgeStorage edgeStorage, DataSourceInfo dataSource, DateTime startTime, DateTime endTime) {
        RangeSet<DateTime> result = TreeRangeSet.create();

        // Fetch clips that intersect with our download range
        RecordingQueryOptions options = RecordingQueryOptions.builder()
                .sourceId(dataSource.getId())
                .sourceType(getSourceType(dataSource))
                .startTime(startTime)
                .endTime(endTime)
                .build();
        for (Recording recording : edgeStorage.getRecordings(options)) {
            // Recordings become closed ranges. TreeRangeSet merges ranges that overlap or touch
            // into one.
            result.add(Range.closed(recording.getStartTime(), recording.getEndTime()));
        }

        // Trim to intersection: [startTime, endTime].
        return result.subRangeSet(Range.closed(startTime, endTime));
    }

    /**
     * Spawn a downloader task for a data source and gap. Returns the spawned
     * downloader task.
     *
     * @param deviceDriver The device driver to use
     * @param closeDriver Whether the downloader task should close the driver when complete
     * @param fillDataList The GapFillData entries to download
     * @return The spawned downloader task
     */
    private GapFillDownloaderTask startDownloadTask(DeviceDriver deviceDriver, boolean closeDriver, List<GapFillData> fillDataList) {
        GapFillDownloaderTask downloadTask = new GapFillDownloaderTask(clipImporter, datastore, eventManager,
                localRecorder.get(), numAttemptsToRetry, deviceDriver, closeDriver, fillDataList);
        downloadTaskPool.execute(downloadTask);
        return downloadTask;
    }

    /**
     * Maps a data source's stream type to the driver's data source type.
     * Anything other than audio or metadata is treated as video.
     */
    private static DataSourceType getSourceType(DataSourceInfo dataSource) {
        switch (dataSource.getStreamType()) {
            case AUDIO:
                return DataSourceType.AUDIO;
            case METADATA:
                return DataSourceType.METADATA;
            default:
                return DataSourceType.VIDEO;
        }
    }

    /**
     * Computes the overall time range (single continuous range) covered by a
     * collection of gaps.
     */
    private static Range<DateTime> gapsRange(Collection<GapInfo> gaps) {
        RangeSet<DateTime> rangeSet = TreeRangeSet.create();
        gaps.forEach(g -> rangeSet.add(Range.closed(g.getStartTime(), g.getEndTime().get())));
        // The span covers from the earliest start to the latest end, including any space between
        // gaps.
        return rangeSet.span();
    }

    /**
     * If there are available clips for the given gap, the later of the
     * overlapping clip's lower endpoint and (with time padding applied)
     * gap start time is the desired download start time. Returns the gap's
     * startTime if there aren't any clips surrounding it.
     *
     * @param gap The gap to fill
     * @param availableClipsForAllGaps All the available clips, including padding, to seek into
     * @return The desired download start time
     */
    DateTime calculateDownloadStartTime(GapInfo gap, RangeSet<DateTime> availableClipsForAllGaps) {
        // With no clip covering the gap start, the plain start is used with no overlap. Otherwise
        // the overlap is applied, but never earlier than the start of that clip. Example: a gap at
        // 10:00:30 with 30 s overlap and a clip from 10:00:10 gives 10:00:10.
        Range<DateTime> clipContainingStartTime = availableClipsForAllGaps.rangeContaining(gap.getStartTime());
        if (clipContainingStartTime == null) {
            return gap.getStartTime();
        } else {
            DateTime desiredStartTime = gap.getStartTime().minusSeconds(config.getDownloadOverlapSecs());
            return clipContainingStartTime.lowerEndpoint().isAfter(desiredStartTime)
                    ? clipContainingStartTime.lowerEndpoint() : desiredStartTime;
        }
    }

    @Command(description = "Auto-gap filling status", name = "gap")
    public void printStatus(ShellPrintWriter out) {
        OutputTable table = OutputTable.builder()
                .column("Data source ID")
                .column("Download start")
                .column("Download end")
                .column("Download status")
                .shellPrintWriter(out)
                .build();

        for (GapFillDownloaderTask downloaderTask : cameraDeviceIdToTask.values()) {
            List<GapFillData> fillDataList = downloaderTask.getGapFillDataList();
            // Every task gets at least one fill entry, since an empty list never starts a task. So
            // index 0 exists.
            String dataSourceId = fillDataList.get(0).gap.getDataSource().get().getId();
            for (GapFillData fillData : fillDataList) {
                table.addRow(dataSourceId, fillData.downloadStartTime,
                        fillData.downloadEndTime, downloaderTask.isDone() ? "Done" : "In progress");
            }
        }

        table.print();
    }

}
