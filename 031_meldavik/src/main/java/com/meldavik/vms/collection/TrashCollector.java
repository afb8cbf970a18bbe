package com.meldavik.vms.collection;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.recorder.api.VolumeSnapshot;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.PeriodicExecutor;
import com.meldavik.vms.vxs.db.types.AnalyticsFileInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically collects trash on the volumes the recorder is running on.
 */
@Component
@Condition(
        target = Boolean.class,
        method = "getBoolean",
        passingValue = false,
        args = "meldavik.gc.disable")
public class TrashCollector {
    private static final Logger LOG = LoggerFactory.getLogger(TrashCollector.class);

    /**
     * File entries known to be locked
     */
    private static Set<String> lockedFiles;

    /**
     * A set of directory names that are never searched for deletable files.
     */
    private static final Set<String> EXCLUDED_DIRECTORY_NAMES = Arrays
            .asList("AvigilonConfig", "AvigilonData")
            .stream()
            .map((name) -> name.toLowerCase())
            .collect(Collectors.toSet());

    private VolumeManager volumeManager;
    private DataStore dataStore;
    private CollectorDaemon collectorDaemon;

    /**
     * Checks to see if a directory has a hardcoded exclusion for collection.
     * 
     * @param dir
     *            directory
     * @return <code>true</code> if the directory has been explicitly excluded
     */
    static boolean isExcluded(Path dir) {
        dir = dir.normalize();
        // Matches paths whose first element is an excluded name; startsWith compares whole path
        // elements with the file system's own case rules, while the set holds lower-case names.
        if (EXCLUDED_DIRECTORY_NAMES.stream().anyMatch(dir::startsWith)) {
            return true;
        } else {
            // Also excludes any directory whose last element matches, case-insensitively, wherever
            // it sits; a root path has no file name and is not excluded here.
            Path name = dir.getFileName();
            return name != null && EXCLUDED_DIRECTORY_NAMES.contains(name.toString().toLowerCase());
        }
    }

    /**
     * A class that implements a {@link SimpleFileVisitor} of the file paths on a volume for garbage collection.
     */
    private static class GarbageVisitor extends SimpleFileVisitor<Path> {
        private DateTime retentionDate;
        private VolumeInfo volume;
        private Path root;

        GarbageVisitor(DateTime retentionDate, VolumeInfo volume, Path root) {
            this.retentionDate = retentionDate;
            this.volume = volume;
            this.root = root;
        }

        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            if (isExcluded(dir)) {
                LOG.debug("Not searching {} because it is excluded from trash collection", dir);
                return FileVisitResult.SKIP_SUBTREE;
            } else if (SystemUtils.IS_OS_WINDOWS && retentionDate.isBefore(attrs.creationTime().toMillis())) {
                // On Windows, assume that if this directory was created after the deadline that everything within
                // it was. If not the directory won't be cleaned up this time around.
                LOG.debug("Not searching {} because it was created {}", dir, attrs.creationTime());
                return FileVisitResult.SKIP_SUBTREE;
            } else {
                return FileVisitResult.CONTINUE;
            }

        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
            // A file is deleted only if it was created strictly before the retention date and its
            // full path string is not in lockedFiles; a file created exactly at the date is kept.
            if (retentionDate.isAfter(attrs.creationTime().toMillis()) && !lockedFiles.contains(file.toString())) {
                LOG.trace("Deleting trash: {}", file);
                try (LocalOrRemoteFile fileToDelete = FileAccessHelper.getFile(file, volume)) {
                    if (!fileToDelete.delete()) {
                        LOG.warn("Unabled to delete {}", file);
                    }
                }
            } else {
                LOG.trace("Not deleting {} because it was created {}", file, attrs.creationTime());
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException ex) throws IOException {
            // Only directories walked without error are checked for emptiness, so a directory
            // whose listing failed is never removed.
            if (dir != null && ex == null && !dir.equals(root)) {
                try (LocalOrRemoteFile dirToDelete = FileAccessHelper.getFile(dir, volume)) {
                    if (dirToDelete.isDirEmpty()) {
                        // Remove directories left empty after collection
                        if (!dirToDelete.delete()) {
                            LOG.warn("Failed to delete empty dir {}", dir);
                        }
                    }
                }
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException ex) {
            // Returning CONTINUE keeps one unreadable entry from ending the walk of the whole
            // volume.
            LOG.warn("Failed to visit {} for trash collection", file, ex);
            return FileVisitResult.CONTINUE;
        }
    }

    /**
     * A {@link PeriodicExecutor} that collects trash on each available volume.
     */
    static class CollectorDaemon extends PeriodicExecutor {
        private static final String CONFIG_NAME = "com.meldavik.vms.collection.TrashCollectorConfig";

        /**
         * The minimum number of days to look for trash to delete.
         */
        static final int MIN_DAYS_TO_DISCARD = 30;

        private DataStore dataStore;
        private VolumeManager volumeManager;

        CollectorDaemon(DataStore dataStore, VolumeManager volumeManager) {
            // The interval is read from config once, at construction; a later config change takes
            // effect only when the daemon is recreated.
            super(getCollectionInterval(), getCollectionInterval(), TimeUnit.MINUTES);
            this.dataStore = dataStore;
            this.volumeManager = volumeManager;
        }

        private static int getCollectionInterval() {
            TrashCollectorConfig defaultConfig = TrashCollectorConfig.builder().build();
            TrashCollectorConfig config = ConfigUtil.readConfig(CONFIG_NAME, TrashCollectorConfig.class, defaultConfig);
            return config.getCollectionIntervalMinutes();
        }

        @Override
        protected synchronized void onInterval() {
            for (Volume volume : volumeManager.getVolumes()) {
                VolumeSnapshot volumeState = volume.getSnapshot();
                // Unavailable volumes are skipped for this cycle and tried again on the next
                // interval.
                if (volumeState.isAvailable()) {
                    try (SteppedTimeLogger log = new SteppedTimeLogger(LOG, 5000, "CollectingTrash on %s",
                            volumeState.getRootPath())) {
                        Query<FileInfo> lockedFileQuery = Query.and(
                                FileInfo.Field.VOLUME.isEqualTo(volumeState.getVolumeInfo()),
                                FileInfo.Field.BOOKMARKS.isNotEmpty());
                        final long countLockedFiles = dataStore.select(FileInfo.Field.FILE_ID.count(), lockedFileQuery)
                                .orElse(0L);
                        // Below 5000 locked files, each bookmarked file's name is held in memory
                        // so the walk can skip it and the discard date can ignore locked files; at
                        // or above 5000, the discard date is instead held back by the oldest
                        // locked file.
                        boolean excludeLockedViaBlacklist = countLockedFiles < 5000L;
                        final DateTime discardDate = getDiscardDate(volume, excludeLockedViaBlacklist);
                        if (excludeLockedViaBlacklist) {
                            // lockedFiles is static and shared with GarbageVisitor, so it must be
                            // rebuilt here for every volume before the walk starts.
                            lockedFiles = dataStore.readAll(FileInfo.class, lockedFileQuery)
                                    .stream()
                                    .map(FileInfo::getFileName)
                                    .collect(Collectors.toSet());
                            // Adds analytics file paths to the set that holds media file names, so
                            // toSet() must yield a mutable set for these adds to succeed.
                            dataStore.readAll(AnalyticsFileInfo.class,
                                            Query.and(AnalyticsFileInfo.Field.VOLUME.isEqualTo(volumeState.getVolumeInfo()),
                                                    AnalyticsFileInfo.Field.BOOKMARKS.isNotEmpty()))
                                    .forEach(file -> lockedFiles.add(file.getPath().toString()));
                        } else {
                            LOG.info("Trash collection will only collect entries older than the oldest locks, since there are so many locked files");
                            // An empty set means visitFile skips no file by name, so the discard
                            // date alone keeps locked files from deletion.
                            lockedFiles = Collections.emptySet();
                        }
                        log.checkpoint("Prepared to collect trash on %s", volumeState.getRootPath());
                        FileVisitor<Path> visitor = new GarbageVisitor(discardDate, volumeState.getVolumeInfo(), volumeState.getRootPath());
                        LOG.info("Collecting trash from {} older than {}", volumeState.getRootPath(), discardDate);
                        try (LocalOrRemoteFile volumeDir =
                                FileAccessHelper.getFile(volumeState.getRootPath(), volumeState.getVolumeInfo())) {
                            volumeDir.walkDir(visitor);
                        }
                    } catch (FileSystemException ex) {
                        LOG.warn("Failed to collect trash from {}", volumeState.getRootPath(), ex);
                    } catch (Exception e) {
                        LOG.error("Failed to collect trash from {}", volumeState.getRootPath(), e);
                    }
                }
            }
        }

        /**
         * Gets the date before which anything should be deleted.
         * 
         * @param volume
         *            volume
         * @param excludeLockedFiles
         *            whether locked files are left out of the oldest-file lookup
         * @return date before which all media should be deleted
         */
        protected DateTime getDiscardDate(Volume volume, final boolean excludeLockedFiles) {
            Query<FileInfo> query =
                    Query.and(FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.VOLUME.isEqualTo(volume.getSnapshot().getVolumeInfo()));
            if (excludeLockedFiles) {
                query.addOperation(FileInfo.Field.BOOKMARKS.isEmpty());
            }
            // With no matching files the search starts from now; the 10 hour margin then moves the
            // date back, e.g. an oldest start of 12:00 gives 02:00.
            DateTime retentionDate = dataStore
                    .select(FileInfo.Field.START_TIME.min(DateTime.class), query)
                    .orElseGet(DateTime::now)
                    .minus(Duration.standardHours(10));

            // The earlier of the two dates wins, so nothing newer than 30 days is ever deleted,
            // however old the oldest recording is.
            return DateTimeUtil.lesser(retentionDate, DateTime.now().minusDays(MIN_DAYS_TO_DISCARD));
        }
    }

    @Inject
    public void bindVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Inject
    public void bindDataStore(DataStore datastore) {
        this.dataStore = datastore;
    }

    @Activate
    public void start() {
        LOG.info("Starting TC");
        this.collectorDaemon = new CollectorDaemon(dataStore, volumeManager);
        collectorDaemon.startAsync();
        CommandHandlerUtil.registerHandlers(this);
    }

    @Deactivate
    public void stop() {
        collectorDaemon.stopAsync();
    }

    @Command(name = "collectTrash", description = "Force the trash collector to run a cycle")
    public void forceCollection() {
        // Runs a cycle on the calling thread, after any scheduled run; collectorDaemon is
        // null until start() has run.
        collectorDaemon.onInterval();
    }
}
