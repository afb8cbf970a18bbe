/*
 * Runs storage garbage collection as a component that starts only once its configuration exists:
 * start reads the settings and schedules three recurring tasks on one TaskScheduler. One task
 * removes clips and unlocked bookmarks older than the oldest qualifying recording, one runs a
 * RetentionLimitCollector against the data store, and one polls the VolumeManager and keeps one
 * VolumeGroupGarbageCollector per volume group in step with it. Each per-group collector runs on
 * the same scheduler every five seconds, and forceCollectionCycle, printDiagnosticInformation and
 * stop act on whatever collectors are in the shared map.
 */
package com.meldavik.vms.collection;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Sets;
import com.meldavik.vms.assignment.api.AssignmentController;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.recorder.api.GarbageCollector;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.tasks.AbstractTask;
import com.meldavik.vms.util.tasks.TaskScheduler;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.VolumeGroupInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GarbageCollector for the different VolumeGroups to keep space within limits.
 */
@Component(
        immediate = true,
        configurationPolicy = ConfigurationPolicy.REQUIRE,
        configurationPid = GarbageCollectorImpl.CONFIG_NAME
)
public class GarbageCollectorImpl implements GarbageCollector {
    /**
     * Serves both as the component's configuration PID and as the name that start reads the
     * settings under.
     */
    static final String CONFIG_NAME = "com.meldavik.vms.framestore.GarbageCollectorImpl";
    private static final Logger LOG = LoggerFactory.getLogger(GarbageCollectorImpl.class);
    private DataStore dataStore;
    private TaskScheduler engineExecutor;
    private GcConfig config;
    private VolumeManager volumeManager;
    /**
     * One collector per volume group last reported by the VolumeManager; only updateVolumes adds
     * or removes entries, and the concurrent map lets forceCollectionCycle,
     * printDiagnosticInformation and stop read it from other threads.
     */
    private Map<VolumeGroupInfo, VolumeGroupGarbageCollector> volumeGroupCollectors = new ConcurrentHashMap<>();
    private AssignmentController assignmentController;

    /**
     * Constructor with a given data store and configuration.
     *
     * @param dataStore DataStore with the cameras that record
     * @param config Config
     */
    public GarbageCollectorImpl(final DataStore dataStore, final GcConfig config) {
        this.dataStore = dataStore;
        // The config given here is replaced once start runs, since start reads the settings
        // afresh.
        this.config = config;
    }

    /**
     * OSGi constructor.
     */
    public GarbageCollectorImpl() {
    }

    /**
     * Set the DataStore via OSGi.
     *
     * @param dataStore DataStore
     */
    @Reference
    protected void setDataStore(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * Set the VolumeManager via OSGi.
     *
     * @param volumeManager VolumeManager for VG's
     */
    @Reference
    public void setVolumeManager(final VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    /**
     * Dependency injection for Assignment Controller.
     *
     * @param assignmentController the assignmentController to bind
     */
    @Reference
    public void bindAssignmentController(final AssignmentController assignmentController) {
        this.assignmentController = assignmentController;
    }

    /**
     * Startup the GarbageCollectorImpl.
     *
     * @throws IOException          issue with the file system
     * @throws RecorderException    generic recorder exception
     * @throws DataStoreException   storage problem
     */
    @Activate
    protected void start() throws IOException, RecorderException, DataStoreException {
        // The builder defaults (cache size 30, 1000 files per cycle) are passed as the fallback
        // value.
        config = ConfigUtil.readConfig(
                CONFIG_NAME, GcConfig.class, GcConfig.builder().build()
        );
        engineExecutor = new TaskScheduler(3, "GarbageCollector");

        final long timeToInitializeVolumeManager = 10;
        final long volumeRefreshDelay = 60;
        final long eventRefreshDelay = 4;
        // Event scrubbing first runs after 1 minute and then repeats every 4 minutes.
        engineExecutor.scheduleAtFixedRate(
                new EventScrubber(),
                1,
                eventRefreshDelay,
                TimeUnit.MINUTES
        );
        // The retention limit check runs at once and then every minute.
        engineExecutor.scheduleAtFixedRate(
                new RetentionLimitCollector(dataStore),
                0,
                1,
                TimeUnit.MINUTES
        );
        // The first volume poll waits 10 seconds for the VolumeManager to initialize, then repeats
        // every 60 seconds; the cast makes the lambda a RunnableWithCatch, the same task type as
        // EventScrubber.
        engineExecutor.scheduleAtFixedRate(
                (RunnableWithCatch) () -> updateVolumes(volumeManager.getVolumesByGroup()),
                timeToInitializeVolumeManager,
                volumeRefreshDelay,
                TimeUnit.SECONDS
        );
    }

    /**
     * Update the Volumes of given Volume groups.
     *
     * @param volumesByGroup Volumes and VolumeGroups subject to Garbage Collection
     * @throws IOException issue with the file system
     */
    public synchronized void updateVolumes(final ListMultimap<VolumeGroupInfo, Volume> volumesByGroup)
            throws IOException {
        // The symmetric difference holds the groups found in only one of the two key sets, so
        // groups on both sides are left alone here; with collectors for A and B and a report of B
        // and C, A is cancelled and removed and C gets a new collector. Calls are serialized, so
        // two updates cannot both treat a group as new and schedule two collectors for it.
        for (VolumeGroupInfo volumeGroup : Sets.symmetricDifference(
                volumesByGroup.keySet(),
                volumeGroupCollectors.keySet()
        )) {
            // A group in the map but missing from the report has gone away, so its collector is
            // cancelled before the entry is dropped.
            if (volumeGroupCollectors.containsKey(volumeGroup)) {
                VolumeGroupGarbageCollector vgc = volumeGroupCollectors.get(volumeGroup);
                vgc.cancel();
                volumeGroupCollectors.remove(volumeGroup);
            } else {
                VolumeGroupGarbageCollector vgc = new VolumeGroupGarbageCollector(
                        volumeGroup, config, dataStore, assignmentController, volumeManager
                );

                // The new collector receives its volumes before its first scheduled run, which
                // comes 5 seconds later and repeats every 5 seconds.
                vgc.refresh(volumesByGroup.get(volumeGroup));
                final int delay = 5;
                engineExecutor.scheduleTaskAtFixedRate(vgc, delay, delay, TimeUnit.SECONDS);
                volumeGroupCollectors.put(volumeGroup, vgc);
            }
        }

        // make sure our Collectors know about our Volumes
        for (Map.Entry<VolumeGroupInfo, Collection<Volume>> entry : volumesByGroup.asMap().entrySet()) {
            // After the first loop every reported group has a collector, so this lookup finds one;
            // each collector, including one just created, receives its group's current volume
            // list.
            volumeGroupCollectors.get(entry.getKey()).refresh(entry.getValue());
        }
    }

    /**
     * Stop the GarbageCollectorImpl.
     *
     * @throws InterruptedException thread interruption while waiting for task to shutdown
     */
    @Deactivate
    protected void stop() throws InterruptedException {
        // Order: shut the scheduler down, cancel each per-group collector, then wait at most 5
        // seconds for termination; an interrupt during the wait propagates as
        // InterruptedException.
        engineExecutor.shutdown();
        volumeGroupCollectors.values().forEach(AbstractTask::cancel);
        engineExecutor.awaitTermination(5, TimeUnit.SECONDS);
    }

    @Override
    public void forceCollectionCycle() {
        LOG.info("Forcing a garbage collection cycle");
        // With no groups registered yet, only the log line is written.
        volumeGroupCollectors.values().forEach(VolumeGroupGarbageCollector::forceCollectionCycle);
    }

    @Override
    public void printDiagnosticInformation() {
        // Each collector adds its own rows to this nine-column table, which is then printed to
        // standard output line by line.
        final OutputTable table = new OutputTable.Builder()
                .header("Garbage Collector Diagnostic Information")
                .column("Group", "%s")
                .column("Path", "%s")
                .column("Collection Window", "%s")
                .column("Retention", "%s")
                .column("Usable Space", "%s")
                .column("Free space", "%s")
                .column("Needs to collect", "%s")
                .column("Collect Cache", "%s")
                .column("Archive Group", "%s")
                .build();
        volumeGroupCollectors.values().forEach(vgc -> vgc.printDiagnosticInformation(table));
        table.print(System.out::println);
    }

    /**
     * Deletes expired events and bookmarks.
     */
    class EventScrubber implements RunnableWithCatch {
        @Override
        public void runWithCatch() throws DataStoreException {

            // Both cutoffs are the start time of the oldest file that is neither P-frames-only nor
            // indexed-frames-only; the second also skips files linked to a locked bookmark.
            final Optional<DateTime> overallRetentionDateOpt = getRetentionForOverall();
            final Optional<DateTime> unlockedRetentionDateOpt = getRetentionExcludingLockedFiles();

            // An empty cutoff, as when the lookup failed, skips this deletion instead of removing
            // anything.
            if (overallRetentionDateOpt.isPresent()) {
                // Clips ending more than an hour before the cutoff are removed; with a cutoff of
                // 10:00, a clip ending at 08:59 goes and one ending at 09:30 stays.
                final int eventsDeleted = dataStore.removeAll(
                        ClipInfo.class,
                        ClipInfo.Field.END_TIME.lessThan(overallRetentionDateOpt.get().minusHours(1))
                );
                if (eventsDeleted > 0) {
                    LOG.info("Deleted {} old events", eventsDeleted);
                }
            }

            if (unlockedRetentionDateOpt.isPresent()) {
                // Only unlocked bookmarks are removed, with the same one-hour margin, so locked
                // bookmarks survive however old they are.
                final int bookmarksDeleted = dataStore.removeAll(
                        BookmarkInfo.class,
                        Query.and(
                                BookmarkInfo.Field.LOCK.isEqualTo(false),
                                BookmarkInfo.Field.TIME.lessThan(unlockedRetentionDateOpt.get().minusHours(1))
                        )
                );
                if (bookmarksDeleted > 0) {
                    LOG.info("Deleted {} old bookmarks", bookmarksDeleted);
                }
            }

        }

    }

    private Optional<DateTime> getRetentionExcludingLockedFiles() {
        Optional<DateTime> start = Optional.empty();
        try {
            // The antiJoin drops files that have a locked bookmark, so an old locked recording
            // does not hold this cutoff at its own start time.
            start = dataStore.select(
                    FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(
                            FileInfo.Field.BOOKMARKS.antiJoin(BookmarkInfo.Field.LOCK.isEqualTo(true)),
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)
                    )
            );
        } catch (Throwable t) {
            // Any failure, even an Error, is logged and leaves the result empty, so the scrubber
            // skips the matching step rather than failing.
            LOG.warn("Failed to get retention: ", t);
        }

        return start;
    }

    private Optional<DateTime> getRetentionForOverall() {
        Optional<DateTime> start = Optional.empty();
        try {
            start = dataStore.select(
                    FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false)
                    )
            );
        } catch (Throwable t) {
            LOG.warn("Failed to get retention: ", t);
        }

        return start;
    }
}
