/*
 * Runs storage garbage collection as a component whose start and stop follow activation and
 * deactivation. start reads GcConfig, then schedules on one TaskScheduler a scrubber for clips,
 * gaps and bookmarks, the RetentionLimitCollector, the AnalyticsFilesCollector and a periodic
 * updateVolumes, and starts a daily LockDeleter. updateVolumes keeps one
 * VolumeGroupGarbageCollector per volume group id in volumeGroupCollectors, each scheduled every 5
 * seconds and sharing collectorExecutor; the fcc and gcdiag commands act on that same map. The two
 * retention queries give the cutoffs the scrubber deletes against.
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
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.GapInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.io.IOException;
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
 * Active unless the system property meldavik.gc.disable is set to true. Boolean.getBoolean returns
 * false when the property is absent, so the collector runs by default.
 */
@Component
@Condition(target = Boolean.class, method = "getBoolean", passingValue = false, args = {"meldavik.gc.disable" })
public class GarbageCollectorImpl {
    
    final static String CONFIG_NAME = "com.meldavik.vms.framestore.GarbageCollectorImpl";
    private static final Logger LOG = LoggerFactory.getLogger(GarbageCollectorImpl.class);
    private DataStore dataStore;
    private TaskScheduler engineExecutor;
    private GcConfig config;
    private VolumeManager volumeManager;
    private LockDeleter lockDeleter;
    // Keyed by VolumeGroupInfo id. Only the synchronized updateVolumes changes it, while fcc and
    // gcdiag read its values without that lock, so a concurrent map lets those reads, and the
    // removal during iteration in updateVolumes, proceed without ConcurrentModificationException.
    private Map<String, VolumeGroupGarbageCollector> volumeGroupCollectors = new ConcurrentHashMap<>();
    private Supplier<SharedBandwidthPool> sharedBandwidthPool;
    // Created with the instance and handed to every VolumeGroupGarbageCollector, so all groups
    // submit their work to one cached pool with no thread limit; stop shuts it down.
    private ExecutorService collectorExecutor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
            .setNameFormat("ArchiveAndDeletionThread-%d").build());
    
    /**
     * Constructor for OSGi context, sets required fields as null.
     */
    public GarbageCollectorImpl() {
    }
    
    /**
     * Constructor for testing, sets required fields.
     * @param dataStore
     * @param config
     */
    public GarbageCollectorImpl(DataStore dataStore, GcConfig config) {
        // Only dataStore and config are set; volumeManager and sharedBandwidthPool stay null
        // unless the injection setters are called, and engineExecutor and lockDeleter stay null
        // until start.
        this.dataStore = dataStore;
        this.config = config;
    }
    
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
        // Overwrites any config given to the constructor; the default passed here comes from the
        // Builder defaults of 1000 cached files, 100 files per cycle and 5 archiver threads.
        config = ConfigUtil.readConfig(CONFIG_NAME, GcConfig.class, GcConfig.builder().build());
        CommandHandlerUtil.registerHandlers(this);
        
        // Create three threads, one for a task to collect the metadata for deletion, one for a task to collect the
        // space for deletion, and one to update the cached volume information on each volume group collector.
        engineExecutor = new TaskScheduler(3, "GarbageCollector");
        engineExecutor.scheduleAtFixedRate(new RetentionTiedTableScrubber(), 1, 4, TimeUnit.MINUTES);
        engineExecutor.scheduleAtFixedRate(new RetentionLimitCollector(dataStore), 0, 1, TimeUnit.MINUTES);
        
        // The cast makes the lambda a RunnableWithCatch so the IOException from updateVolumes can
        // leave runWithCatch; volumeManager is read on every run, so it must be injected before
        // the first run after 10 seconds.
        engineExecutor.scheduleAtFixedRate((RunnableWithCatch) () -> updateVolumes(volumeManager.getVolumesByGroup()), 10, 60, TimeUnit.SECONDS);
        
        // collect analytics files
        engineExecutor.scheduleAtFixedRate(new AnalyticsFilesCollector(dataStore), 1, 1, TimeUnit.MINUTES);

        // Given dataStore as it is at activation; a later setDataStore does not change the
        // LockDeleter's own field, though onInterval also reads the outer dataStore.
        lockDeleter = new LockDeleter(dataStore);
        lockDeleter.startAsync();
    }
    
    // Reconciles per-group collectors with the groups reported now, in three passes. For example,
    // with collectors for A and B and volumesByGroup holding B and C: B is refreshed with its
    // current volumes, a collector for C is created, refreshed and scheduled, and A is cancelled
    // and dropped. Being synchronized keeps two overlapping calls from both creating a collector
    // for the same new group.
    public synchronized void updateVolumes(ListMultimap<VolumeGroupInfo, Volume> volumesByGroup) throws IOException {
        // Collectors.toMap throws IllegalStateException if two VolumeGroupInfo keys share an id,
        // which ends the call before any collector changes.
        Map<String, VolumeGroupInfo> volumeGroupsById = volumesByGroup.keySet()
                .stream()
                .collect(Collectors.toMap(VolumeGroupInfo::getId, Function.identity()));

        for (String volumeGroupId : Sets.intersection(volumeGroupsById.keySet(), volumeGroupCollectors.keySet())) {
            VolumeGroupInfo volumeGroup = volumeGroupsById.get(volumeGroupId);
            volumeGroupCollectors.get(volumeGroupId).refresh(volumeGroup, volumesByGroup.get(volumeGroup));
        }

        for (String volumeGroupId : Sets.difference(volumeGroupsById.keySet(), volumeGroupCollectors.keySet())) {
            VolumeGroupInfo volumeGroup = volumeGroupsById.get(volumeGroupId);
            VolumeGroupGarbageCollector vgc = new VolumeGroupGarbageCollector(volumeGroup, config, dataStore,
                    volumeManager,
                    sharedBandwidthPool, collectorExecutor);

            // Refreshing before scheduling means the collector's first run already has its volume
            // group and volumes.
            vgc.refresh(volumeGroup, volumesByGroup.get(volumeGroup));
            engineExecutor.scheduleTaskAtFixedRate(vgc, 5, 5, TimeUnit.SECONDS);
            volumeGroupCollectors.put(volumeGroupId, vgc);
        }

        // This difference is a live view over volumeGroupCollectors' keys, so removing from the
        // map inside the loop relies on the concurrent map's weakly consistent iterator.
        for (String volumeGroupId : Sets.difference(volumeGroupCollectors.keySet(), volumeGroupsById.keySet())) {
            VolumeGroupGarbageCollector vgc = volumeGroupCollectors.get(volumeGroupId);
            vgc.cancel();
            volumeGroupCollectors.remove(volumeGroupId);
        }
    }
    
    @Deactivate
    public void stop() throws InterruptedException {
        // Both executors are told to stop before either is awaited, so each winds down while the
        // other is awaited; shutdownNow interrupts running tasks, and each wait lasts at most 5
        // seconds.
        lockDeleter.stopAsync();
        engineExecutor.shutdownNow();
        collectorExecutor.shutdownNow();
        engineExecutor.awaitTermination(5, TimeUnit.SECONDS);
        collectorExecutor.awaitTermination(5, TimeUnit.SECONDS);
    }
    
    @Command(description = "Force a garbage collection cycle")
    public void fcc() {
        LOG.info("Forcing a garbage collection cycle");
        
        // With no volume groups loaded yet, this does nothing.
        volumeGroupCollectors.values().forEach(VolumeGroupGarbageCollector::forceCollectionCycle);
    }
    
    @Command(description = "Show diagnostic information about the garbage collector")
    public void gcdiag(ShellPrintWriter printWriter) {
        OutputTable table = OutputTable.builder().title("Garbage Collector Diagnostic Information")
                .columns("Group", "Path", "Retention", "Usable Space", "Free space", "Free %", "Needs to collect",
                         "Collect Cache", "Archive Group")
                .shellPrintWriter(printWriter)
                .build();
        
        // Each collector adds its own rows to the shared table, which is printed once after all
        // have written.
        volumeGroupCollectors.values().forEach(vgc -> vgc.printDiagnosticInformation(table));
        table.print();
    }

    // Any failure, including Errors since Throwable is caught, is logged and becomes an empty
    // result, which makes the scrubber skip bookmark deletion for that run.
    private Optional<DateTime> getRetentionExcludingLockedFiles() {
        try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Querying for unlocked retention date");) {
            /**
             * This fetches the oldest start of any file that is not tied to
             * a bookmark.
             */
            Optional<DateTime> start = dataStore.select(
                    FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(
                            FileInfo.Field.BOOKMARKS.isEmpty(),
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)
                    ));
            return start;
        } catch (Throwable t) {
            LOG.warn("Failed to get retention: ", t);
            return Optional.empty();
        }
    }

    // Same query without the bookmark filter, so over the same data it covers more files and its
    // result is never later than the unlocked one; an empty result skips clip and gap deletion.
    private Optional<DateTime> getRetentionForOverall() {
        try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Querying for retention date (includes locks)");) {
            /**
             * This fetches the oldest start of any file regardless of lock
             * status
             */
            Optional<DateTime> start = dataStore.select(
                    FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)

                    ));
            return start;
        } catch (Throwable t) {
            LOG.warn("Failed to get retention: ", t);
            return Optional.empty();
        }
    }
    
    // Clips and gaps are trimmed against the overall retention first, whatever the bookmark
    // policy; bookmarks are trimmed only under DELETE_AFTER_RECORDING.
    class RetentionTiedTableScrubber implements RunnableWithCatch {

        @Override
        public void runWithCatch() throws DataStoreException {
            // Delete any gaps or events that are older than the oldest
            // footage, locked or not
            Optional<DateTime> overallRetentionDateOpt = getRetentionForOverall();
            if (overallRetentionDateOpt.isPresent()) {
                // The comparison is strict, so a clip or gap ending exactly at the oldest file
                // start is kept.
                int eventsDeleted = dataStore.removeAll(ClipInfo.class,
                        ClipInfo.Field.END_TIME.lessThan(overallRetentionDateOpt.get()));
                if (eventsDeleted > 0) {
                    LOG.info("Deleted {} old events", eventsDeleted);
                }

                int gapsDeleted = dataStore.removeAll(GapInfo.class,
                        GapInfo.Field.END_TIME.lessThan(overallRetentionDateOpt.get()));
                if (gapsDeleted > 0) {
                    LOG.info("Deleted {} old gaps", gapsDeleted);
                }
            }

            // Check to see if we've selected the "Delete after recording"
            // policy for old bookmarks - if so, delete them that are older than
            // the footage.
            BookmarkRetentionPolicyEnum policy = dataStore.readOne(BookmarkConfigInfo.class).flatMap(
                    BookmarkConfigInfo::getRetentionPolicy).orElse(BookmarkRetentionPolicyEnum.DELETE_AFTER_RECORDING);
            // A missing BookmarkConfigInfo row or missing policy counts as DELETE_AFTER_RECORDING;
            // any other policy logs at info on every run and returns.
            if (policy != BookmarkRetentionPolicyEnum.DELETE_AFTER_RECORDING) {
                LOG.info("Old bookmarks will not be deleted by garbage collection. Policy = {}", policy);
                return;
            }

            // Delete any bookmark that is not locked and older than the
            // unlocked retention date, with one hour of padding.
            Optional<DateTime> unlockedRetentionDateOpt = getRetentionExcludingLockedFiles();
            if (unlockedRetentionDateOpt.isPresent()) {
                // If the oldest unbookmarked file starts at 10:00, unlocked bookmarks before 09:00
                // are removed and one at 09:30 stays; locked bookmarks are never removed here.
                int bookmarksDeleted = dataStore.removeAll(BookmarkInfo.class,
                        Query.and(BookmarkInfo.Field.LOCK.isEqualTo(false),
                                BookmarkInfo.Field.TIME.lessThan(unlockedRetentionDateOpt.get().minusHours(1))));
                if (bookmarksDeleted > 0) {
                    LOG.info("Deleted {} old bookmarks", bookmarksDeleted);
                }
            }
        }
    }
    
    // Unlocks bookmarks locked for longer than the configured auto-unlock period, after which the
    // scrubber can delete them once they fall behind the unlocked retention.
    private class LockDeleter extends PeriodicExecutor {
        private DataStore datastore;
        
        public LockDeleter(DataStore dataStore) {
            super(1, TimeUnit.DAYS);
            this.datastore = dataStore;
        }
        
        @Override
        protected void onInterval() {
            Preconditions.checkNotNull(datastore, "Datastore is null");
            
            // Reads and updates run inside one read-write transaction; commit is reached only when
            // an auto-unlock value above zero is set, otherwise the transaction closes without
            // commit.
            try (DbTransaction tx = datastore.beginReadWriteTransaction();
                 SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 500, "Auto-unlocking locked bookmarks");) {
                
                dataStore.readOne(BookmarkConfigInfo.class)
                         .flatMap(BookmarkConfigInfo::getAutoUnlock)
                         .ifPresent(days -> {
                             if (days > 0) {
                                 // With 30 days set, every locked bookmark whose end time exists
                                 // and is more than 30 days before now is unlocked and has its
                                 // file and analytics-file lists cleared; bookmarks with no end
                                 // time stay locked.
                                 datastore.readAll(BookmarkInfo.class,
                                                   Query.and(BookmarkInfo.Field.LOCK.isEqualTo(true),
                                                             BookmarkInfo.Field.END_TIME.exists(),
                                                             BookmarkInfo.Field.END_TIME.lessThan(DateTime.now()
                                                                                                          .minusDays(days))))
                                          .forEach(lock -> lock.setLock(false).clearFiles().clearAnalyticsFiles());
                                 
                                 tx.commit();
                             }
                         });
            }
        }
        
    }
    
}
