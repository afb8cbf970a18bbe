/*
 * Deletes recording metadata and runs per-volume-group collection on one TaskScheduler created in
 * start, which must run before updateVolumes or stop because both use that scheduler. Periodic
 * jobs prune expired clips, gaps and bookmarks and reconcile volume groups, and
 * RetentionLimitCollector and AnalyticsFilesCollector run on the same scheduler. One
 * VolumeGroupGarbageCollector is kept per group id in a concurrent map, which the shell commands
 * also read. Clip pruning leaves out clips that overlap locked bookmarks, and a separate daily
 * LockDeleter unlocks bookmarks older than a configured number of days. All collectors share one
 * cached thread pool, and stop interrupts both executors.
 */
package com.meldavik.vms.collection;

import com.google.common.base.Preconditions;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recorder.api.GarbageCollector;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.serenity.types.BookmarkRetentionPolicyEnum;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.PeriodicExecutor;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.BookmarkConfigInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages file deletion for one or more file system ingest roots.  Each "ingest root" (base path)
 * in the VXS will be configured with its own set of parameters and a separate instance of the
 * {@link VolumeGroupGarbageCollector}.
 *
 */
@Component
@Condition(target = Boolean.class, method = "getBoolean", passingValue = false, args = "meldavik.gc.disable")
public class GarbageCollectorImpl implements GarbageCollector {

    /**
     * Key to use to read the configuration object.
     */
    static final String CONFIG_NAME = "com.meldavik.vms.framestore.GarbageCollectorImpl";

    /**
     * Ceiling on GapInfo rows kept after the retention-based gap pass; the oldest gaps by end time
     * are removed in batches until the count is down to it.
     */
    private static final long MAX_GAPS_TO_KEEP = 100_000L;

    private static final Logger LOG = LoggerFactory.getLogger(GarbageCollectorImpl.class);

    // Number of clips to delete at once
    private static final int QUERY_LIMIT = 1000;
    // Cap the number of clips deleted per loop
    private static final int MAX_DELETED_CLIPS = 10000;

    // List of clip ids for locked clips
    private List<Long> lockedClipIds = new ArrayList<Long>();

    /**
     * Set by the injection setters or the two-argument constructor. engineExecutor and lockDeleter
     * are only created in start, and start also replaces config with the stored configuration or
     * the builder defaults.
     */
    private DataStore dataStore;
    private TaskScheduler engineExecutor;
    private GcConfig config;
    private VolumeManager volumeManager;
    private LockDeleter lockDeleter;

    /**
     * The set of all volume group collectors currently working.
     */
    private Map<String, VolumeGroupGarbageCollector> volumeGroupCollectors = new ConcurrentHashMap<>();

    /**
     * Supplier of the shared bandwidth pool.
     */
    private Supplier<SharedBandwidthPool> sharedBandwidthPool;

    /**
     * A separate executor we reuse for all of our volume group collectors.
     */
    private ExecutorService collectorExecutor = Executors.newCachedThreadPool(
            new ThreadFactoryBuilder().setNameFormat("ArchiveAndDeletionThread-%d").build());

    /**
     * Default constructor for injection.
     */
    public GarbageCollectorImpl() {

    }

    /**
     * Constructor for injection and testing.
     */
    public GarbageCollectorImpl(DataStore dataStore, GcConfig config) {
        this.dataStore = dataStore;
        this.config = config;
    }

    /**
     * The setters let the injector supply dependencies after the no-argument constructor has run.
     */
    @Inject
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Inject
    public void setSharedBandwidthPool(Supplier<SharedBandwidthPool> sharedBandwidthPool) {
        this.sharedBandwidthPool = sharedBandwidthPool;
    }

    @Inject
    public void setVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Activate
    public void start() throws IOException, RecorderException, DataStoreException {

        // Read the config, falling back to the defaults
        config = ConfigUtil.readConfig(CONFIG_NAME, GcConfig.class, GcConfig.builder().build());

        // Registers this instance with the shell command handlers, so the @Command-annotated
        // methods below can be invoked from the shell.
        CommandHandlerUtil.registerHandlers(this);

        engineExecutor = new TaskScheduler(3, "GarbageCollector");
        // Table scrubbing first runs one minute after start and then every four minutes.
        engineExecutor.scheduleAtFixedRate(new RetentionTiedTableScrubber(), 1, 4, TimeUnit.MINUTES);
        // Retention-limit collection starts at once and repeats every minute.
        engineExecutor.scheduleAtFixedRate(new RetentionLimitCollector(dataStore), 0, 1, TimeUnit.MINUTES);
        // Volume groups are reconciled ten seconds after start and every sixty seconds after that,
        // taking a fresh grouping from the volume manager each time.
        engineExecutor.scheduleAtFixedRate((RunnableWithCatch) () -> updateVolumes(volumeManager.getVolumesByGroup()),
                10, 60, TimeUnit.SECONDS);
        engineExecutor.scheduleAtFixedRate(new AnalyticsFilesCollector(dataStore), 1, 1, TimeUnit.MINUTES);

        // The daily bookmark unlocker runs on its own executor; it is started after the scheduled
        // jobs and stopped first in stop.
        lockDeleter = new LockDeleter(dataStore);
        lockDeleter.startAsync();
    }

    /**
     * Update all of the volumes we know about.
     *
     * @param volumesByGroup The list of volumes to put in each group.
     */
    public synchronized void updateVolumes(final ListMultimap<VolumeGroupInfo, Volume> volumesByGroup)
            throws IOException {

        // create a map of the volume groups by id. This is used to match them
        // against the current volume group garbage collectors
        Map<String, VolumeGroupInfo> volumeGroupsById = volumesByGroup.keySet().stream()
                .collect(Collectors.toMap(VolumeGroupInfo::getId, Function.identity()));

        // send refresh to all current volume group collectors that are
        // also in the volumes list map
        Iterator<String> iNotDeletedIds =
                Sets.intersection(volumeGroupsById.keySet(), volumeGroupCollectors.keySet()).iterator();
        // Collectors whose group id is still present get the latest group info and volume list.
        // The id map is built with Collectors.toMap, so two distinct groups sharing one id throw
        // IllegalStateException before any collector is touched.
        while (iNotDeletedIds.hasNext()) {
            String volumeGroupId = iNotDeletedIds.next();

            VolumeGroupInfo volumeGroup = volumeGroupsById.get(volumeGroupId);
            volumeGroupCollectors.get(volumeGroupId).refresh(volumeGroup, volumesByGroup.get(volumeGroup));
        }

        // cancel all current volume group collectors that are no longer in the
        // volumes map
        Iterator<String> iDeletedIds =
                Sets.difference(volumeGroupCollectors.keySet(), volumeGroupsById.keySet()).iterator();
        while (iDeletedIds.hasNext()) {
            String volumeGroupId = iDeletedIds.next();

            VolumeGroupGarbageCollector vgc = volumeGroupCollectors.get(volumeGroupId);
            // A collector whose group has disappeared is cancelled, then dropped from the map,
            // after which it is no longer refreshed, forced or listed by gcdiag.
            vgc.cancel();
            volumeGroupCollectors.remove(volumeGroupId);
        }

        // Add all new volume group collectors to the list that are not
        // currently being collected
        Iterator<String> iNewIds =
                Sets.difference(volumeGroupsById.keySet(), volumeGroupCollectors.keySet()).iterator();
        while (iNewIds.hasNext()) {
            String volumeGroupId = iNewIds.next();

            // A group id seen for the first time gets a new collector that shares this instance's
            // config, data store, volume manager, bandwidth pool supplier and thread pool.
            VolumeGroupInfo volumeGroupInfo = volumeGroupsById.get(volumeGroupId);
            VolumeGroupGarbageCollector vgc = new VolumeGroupGarbageCollector(volumeGroupInfo, config, dataStore,
                    volumeManager, sharedBandwidthPool, collectorExecutor);

            // The first refresh happens before scheduling, so the collector already has its
            // volumes when its first run fires five seconds later; after that it runs every five
            // seconds.
            vgc.refresh(volumeGroupInfo, volumesByGroup.get(volumeGroupInfo));
            engineExecutor.scheduleTaskAtFixedRate(vgc, 5, 5, TimeUnit.SECONDS);

            volumeGroupCollectors.put(volumeGroupId, vgc);
        }
    }

    @Deactivate
    public void stop() throws InterruptedException {
        // Shutdown order is: stop the unlocker, interrupt both executors, then wait up to five
        // seconds for each, so stop can block for about ten seconds.
        lockDeleter.stopAsync();

        engineExecutor.shutdownNow();
        collectorExecutor.shutdownNow();

        engineExecutor.awaitTermination(5, TimeUnit.SECONDS);
        collectorExecutor.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Command(description="Force a garbage collection cycle")
    public void fcc() {
        LOG.info("Forcing a garbage collection cycle");

        // Acts on the collectors present at that moment; with no volume groups it only logs.
        volumeGroupCollectors.values().forEach(VolumeGroupGarbageCollector::forceCollectionCycle);
    }

    @Command(description = "Show diagnostic information about the garbage collector")
    public void gcdiag(ShellPrintWriter printWriter) {
        // Each collector writes its own diagnostics into this single table, which is printed once
        // after all of them have contributed.
        OutputTable table = OutputTable.builder()
                .title("Garbage Collector Diagnostic Information")
                .columns("Group", "Path", "Retention", "Usable Space", "Free space", "Free %",
                        "Needs to collect", "Collect Cache", "Archive Group")
                .shellPrintWriter(printWriter)
                .build();

        volumeGroupCollectors.values()
                .forEach(vgc -> vgc.printDiagnosticInformation(table));
        table.print();
    }

    @Override
    public void forceCollectionCycle() {
        fcc();
    }

    /**
     * The gcdiag table, printed to standard output of the process.
     */
    @Override
    public void printDiagnosticInformation() {
        // Produces the same output as the gcdiag shell command, but sends it to the process's
        // standard output instead of a shell.
        gcdiag(new ShellPrintWriter(System.out));
    }

    /**
     * Finds the oldest start time among files that have no bookmarks and are neither P-frames-only
     * nor indexed-frames-only, and uses it to align bookmark deletion. Any failure, Errors
     * included, is logged and turned into empty, which makes the scrubber skip bookmark deletion.
     */
    private Optional<DateTime> getRetentionExcludingLockedFiles() {
        try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Querying for unlocked retention date")) {
            Optional<DateTime> start = this.dataStore.select(FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(
                            FileInfo.Field.BOOKMARKS.isEmpty(),
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)));
            return start;
        } catch (Throwable t) {
            LOG.warn("Failed to get retention: ", t);

            return Optional.empty();
        }
    }

    /**
     * Computes the same minimum start time as above, but bookmarked files count too. An empty
     * result, whether from no matching files or from a failure, makes the scrubber skip gap
     * deletion and leaves no fallback for recorder retention.
     */
    private Optional<DateTime> getRetentionForOverall() {
        try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Querying for retention date (includes locks)")) {
            Optional<DateTime> start = this.dataStore.select(FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)));
            return start;
        } catch (Throwable t) {
            LOG.warn("Failed to get retention: ", t);

            return Optional.empty();
        }
    }

    /**
     * Unlike the two queries above, failures here are logged and rethrown, so they end the
     * scrubber's run instead of falling back to the overall date.
     */
    private Optional<DateTime> getRecorderRetention() {

        try {
            DataStorageInfo dataStorageInfo = dataStore.readOne(DataStorageInfo.class,
                    DataStorageInfo.Field.RETENTION_LIMIT.greaterThan(0)
            ).orElse(null);

            if (dataStorageInfo != null) {
                // The limit is read as hours, so a limit of 72 gives a retention date 72 hours
                // before now. Only a row whose limit is above zero is considered.
                DateTime retentionDate = DateTime.now().minusHours(dataStorageInfo.getRetentionLimit());
                LOG.debug("Found retention date of [{}]", retentionDate);
                return Optional.of(retentionDate);
            } else {
                LOG.debug("No retention time found.");
                return Optional.empty();
            }
        } catch (Exception ex) {
            LOG.error("Failed to get retention: ", ex);
            throw ex;
        }
    }

    /**
     * Removes closed clips that end before retentionDate, in batches, leaving out clips that
     * overlap one of lockedBookmarks on the same data source. Locked ids are collected into the
     * lockedClipIds field, which is replaced by a new empty list at the end so the next run starts
     * empty.
     */
    private void deleteClips(DateTime retentionDate, List<BookmarkInfo> lockedBookmarks) {
        // Track the total and batch amount of clips deleted
        // so we know when to break out of the loop.
        int batchClipsDeleted = 0;
        int totalClipsDeleted = 0;

        // Track the Ids of clips returned in the batches.
        List<Long> batchClipIds = new ArrayList<>();

        if (!lockedBookmarks.isEmpty()) {
            // Find ids of clips that are locked to exclude from deletion
            lockedBookmarks.forEach(x -> {
                // A clip counts as locked when it overlaps the bookmark's interval (it ends after
                // the bookmark starts and starts before the bookmark ends), belongs to the same
                // data source and would otherwise be expired. A clip without an id is recorded as
                // 0.
                Query<ClipInfo> lockedClipsQuery = Query.and(
                        ClipInfo.Field.END_TIME.greaterThan(x.getStartTime()),
                        ClipInfo.Field.START_TIME.lessThan(x.getEndTime()),
                        ClipInfo.Field.END_TIME.lessThan(retentionDate),
                        ClipInfo.Field.DATA_SOURCE.isEqualTo(x.getDataSource()));
                lockedClipIds.addAll(dataStore.readAll(ClipInfo.class, lockedClipsQuery)
                        .stream()
                        .map(clip -> clip.getClipId().orElse(0L))
                        .collect(Collectors.toList()));
            });
        }

        // The same id can be listed more than once when one clip overlaps several locked
        // bookmarks, and this count includes those repeats.
        LOG.debug("Found [{}] potentially locked clips.", lockedClipIds.size());

        // Query to get batches of clips to delete from ClipInfo
        // limit the query size
        Query<ClipInfo> batchClipsQuery = Query.and(
                ClipInfo.Field.END_TIME.lessThan(retentionDate),
                ClipInfo.Field.CLIP_ID.isNotIn(lockedClipIds),
                ClipInfo.Field.OPEN.notEqualTo(true))
                .limit(QUERY_LIMIT);

        // Read a batch of Ids then use those to delete the batch
        // Repeat if the batch returned max amount
        do {
            // Each pass rereads up to QUERY_LIMIT matching clips. Deleted rows no longer match, so
            // the same query yields the next batch.
            batchClipIds = dataStore.readAll(ClipInfo.class, batchClipsQuery)
                    .stream()
                    .map(clip -> clip.getClipId().orElse(0L))
                    .collect(Collectors.toList());

            // Deletes by the ids just read rather than by the criteria, so a single batch never
            // removes more than QUERY_LIMIT rows.
            batchClipsDeleted = dataStore.removeAll(ClipInfo.class,
                    Query.and(ClipInfo.Field.CLIP_ID.isIn(batchClipIds)));

            LOG.debug("Deleted [{}] clips.", batchClipsDeleted);
            // The loop continues only while a full batch of 1000 was removed and fewer than 10000
            // have gone in this run. Ten full batches reach 10000 and stop, and a batch of 999
            // ends the loop at once; anything left waits for the next scrubber run.
            totalClipsDeleted += batchClipsDeleted;
        } while (batchClipsDeleted == QUERY_LIMIT && totalClipsDeleted < MAX_DELETED_CLIPS);

        if (totalClipsDeleted > 0) {
            LOG.info("Deleted [{}] old clips using retention time", totalClipsDeleted, retentionDate);
        }

        // Clean up
        lockedClipIds = new ArrayList<Long>();
    }

    /**
     * Runs every four minutes in three steps. Clips are pruned against the recorder retention
     * date, gaps against the overall date and a row ceiling, and unlocked bookmarks against the
     * unlocked-file date when the bookmark policy allows it.
     */
    class RetentionTiedTableScrubber implements RunnableWithCatch {

        @Override
        public void runWithCatch() throws DataStoreException {

            DateTime overallRetentionDate = getRetentionForOverall().orElse(null);
            // Without a recorder retention limit, clips are pruned against the oldest retained
            // file start instead; when both dates are missing, no clip is deleted.
            DateTime recorderRetentionDate = getRecorderRetention().orElse(overallRetentionDate);

            //Locked Bookmark Clip Deletion
            if (recorderRetentionDate != null) {
                // Only locked bookmarks that start before the cut-off can overlap clips due for
                // deletion, so later ones are not read.
                Query<BookmarkInfo> lockedBookmarksQuery = Query.and(
                        BookmarkInfo.Field.LOCK.isEqualTo(true),
                        BookmarkInfo.Field.START_TIME.lessThan(recorderRetentionDate));
                List<BookmarkInfo> lockedBookmarks = dataStore.readAll(BookmarkInfo.class, lockedBookmarksQuery);
                LOG.debug("Found [{}] locked bookmarks from before retention time [{}].",
                        lockedBookmarks.size(), recorderRetentionDate);

                deleteClips(recorderRetentionDate, lockedBookmarks);

            }

            // Old Gap deletion
            if (overallRetentionDate != null) {
                // Retention-based deletion
                int gapsDeleted = dataStore.removeAll(GapInfo.class, GapInfo.Field.END_TIME.lessThan(overallRetentionDate));

                if (gapsDeleted > 0) {
                    LOG.info("Deleted {} old gaps", gapsDeleted);
                }

                // Size-based deletion
                long remainingGaps = dataStore.select(GapInfo.Field.GAP_ID.count(), Query.all()).orElse(0L);
                // Example: with 101,200 gaps left, batches of 555, 555 and 90 are removed, ending
                // at exactly 100,000.
                if (remainingGaps > MAX_GAPS_TO_KEEP) {
                    LOG.info("Deleting gaps over limit -- retaining {} out of {}", MAX_GAPS_TO_KEEP, remainingGaps);

                    while (remainingGaps > MAX_GAPS_TO_KEEP) {
                        long numToDelete = Math.min(555, remainingGaps - MAX_GAPS_TO_KEEP);
                        // Each batch reads the oldest gaps by end time and removes them inside its
                        // own read-write transaction, so batches that finished earlier stay
                        // committed. Gaps without an end time are never chosen here.
                        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                            // Read the oldest gaps and delete them
                            dataStore.readAll(GapInfo.class, Query.and(GapInfo.Field.END_TIME.exists())
                                    .orderAsc(GapInfo.Field.END_TIME)
                                    .limit((int) numToDelete)).forEach(dataStore::remove);
                            tx.commit();
                        }

                        // The counter drops by the planned amount, not by the rows actually
                        // removed, so the number of batches is fixed before the loop starts.
                        remainingGaps -= numToDelete;
                    }
                }
            }

            // Old bookmark deletion
            // Get the bookmark configuration, and adhere to the retention policy
            BookmarkRetentionPolicyEnum policy = dataStore.readOne(BookmarkConfigInfo.class)
                    .flatMap(BookmarkConfigInfo::getRetentionPolicy)
                    .orElse(BookmarkRetentionPolicyEnum.DELETE_AFTER_RECORDING);

            // When there is no bookmark config or no policy, DELETE_AFTER_RECORDING applies. Any
            // other policy returns here, after clips and gaps have already been handled.
            if (policy != BookmarkRetentionPolicyEnum.DELETE_AFTER_RECORDING) {
                LOG.info("Old bookmarks will not be deleted by garbage collection. Policy = {}", policy);
                return;
            }

            // Bookmark deletion, aligned to the retention date of unlocked files
            Optional<DateTime> unlockedRetentionDateOpt = getRetentionExcludingLockedFiles();

            if (unlockedRetentionDateOpt.isPresent()) {

                // Only unlocked bookmarks whose time is more than an hour before the oldest
                // unlocked file start are removed: if that file starts at 12:00, bookmarks before
                // 11:00 go.
                int bookmarksDeleted = dataStore.removeAll(BookmarkInfo.class, Query.and(
                        BookmarkInfo.Field.LOCK.isEqualTo(false),
                        BookmarkInfo.Field.TIME.lessThan(unlockedRetentionDateOpt.get().minusHours(1))
                ));

                if (bookmarksDeleted > 0) {
                    LOG.info("Deleted {} old bookmarks", bookmarksDeleted);
                }
            }
        }
    }

    /**
     * If the `BookmarkConfig->AutoUnlockDays` field is set
     * to a positive integer number of days, unlock any bookmarks
     * older than that.
     */
    private class LockDeleter extends PeriodicExecutor {

        /**
         * Holds the data store passed in at construction, used for the transaction and the
         * bookmark read.
         */
        private DataStore datastore;

        public LockDeleter(DataStore dataStore) {
            // Fires once a day.
            super(1, TimeUnit.DAYS);
            this.datastore = dataStore;
        }

        @Override
        protected void onInterval() {
            Preconditions.checkNotNull(this.datastore, "Datastore is null");
            try (DbTransaction tx = this.datastore.beginReadWriteTransaction();
                 //Stop watch start
                 SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Auto-unlocking locked bookmarks")) {
                // The config is read through the outer instance's data store, inside this
                // transaction. Unlocking happens only when an auto-unlock value is present and
                // positive; zero or negative days leave everything locked, and the transaction is
                // committed only in the positive case.
                GarbageCollectorImpl.this.dataStore.readOne(BookmarkConfigInfo.class) // get config
                        .flatMap(BookmarkConfigInfo::getAutoUnlock) // get unlock days, if set
                        .ifPresent(days -> {
                            if (days > 0) {
                                // Example: with 30 days, each locked bookmark whose end time is
                                // more than 30 days before now gets setLock(false), clearFiles and
                                // clearAnalyticsFiles applied. Bookmarks without an end time stay
                                // locked.
                                datastore.readAll(BookmarkInfo.class, Query.and(
                                        BookmarkInfo.Field.LOCK.isEqualTo(true),
                                        BookmarkInfo.Field.END_TIME.exists(),
                                        BookmarkInfo.Field.END_TIME.lessThan(DateTime.now().minusDays(days))))
                                        .forEach(b -> b.setLock(false).clearFiles().clearAnalyticsFiles());

                                tx.commit();
                            }
                        });
            }
        }
    }
}
