/*
 * Deletes old recording files from every available volume on a recurring schedule, and on demand
 * through the registered forceCollection command. When the OSGi component activates, start builds
 * a CollectorDaemon from the bound volume manager and data store and starts it. Each pass takes
 * the volumes one at a time. For each, it fills the static lockedFiles set with the names of
 * bookmark-locked files and computes a discard date from the data store. It then walks the volume
 * root with a GarbageVisitor, which deletes unlocked files created before that date and removes
 * directories the walk leaves empty. Because the set is replaced for each volume, it must be
 * filled before that volume's walk begins.
 */
package com.meldavik.vms.collection;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.framestore.common.FileAccessUtil;
import com.meldavik.vms.recorder.api.Volume;
import com.meldavik.vms.recorder.api.VolumeManager;
import com.meldavik.vms.util.DateTimeUtil;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.PeriodicExecutor;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class TrashCollector {

    private static final Logger LOG = LoggerFactory.getLogger(TrashCollector.class);

    /**
     * Holds the names of bookmark-locked files on the volume being walked, replaced at the start
     * of each volume's pass and null before the first pass. visitFile compares Path.toString() of
     * each visited file against these stored file names, so a file is protected only when the two
     * strings match exactly.
     */
    private static Set<String> lockedFiles;

    private VolumeManager volumeManager;
    private DataStore dataStore;
    private CollectorDaemon collectorDaemon;

    @Reference
    public void bindVolumeManager(VolumeManager volumeManager) {
        this.volumeManager = volumeManager;
    }

    @Reference
    public void bindDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() {
        LOG.info("Starting TC");
        // The daemon exists only after activation, so stop and forceCollection rely on start
        // having run first, and start relies on both bind methods having run.
        collectorDaemon = new CollectorDaemon(dataStore, volumeManager);
        collectorDaemon.startAsync();
        CommandHandlerUtil.registerHandler(this, "meldavik", "forceCollection");
    }

    @Deactivate
    public void stop() {
        collectorDaemon.stopAsync();
    }

    /**
     * Runs a pass on the caller's thread; it waits for any scheduled pass to finish, since both
     * share the static lockedFiles set.
     */
    public void forceCollection() {
        collectorDaemon.onInterval();
    }

    /**
     * Walks one volume's directory tree for one pass. It is given the discard date, the volume
     * info used to open local or remote files, and the root, which must never be deleted.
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

            // Windows creationTime = createdDate. This check prevents the visitor from looking at
            // directories created after the retention date; only applied on Windows.
            if (SystemUtils.IS_OS_WINDOWS && retentionDate.isBefore(attrs.creationTime().toMillis())) {
                LOG.debug("Not searching {} because it was created {}", dir, attrs.creationTime());
                return FileVisitResult.SKIP_SUBTREE;
            } else {
                return FileVisitResult.CONTINUE;
            }
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                throws IOException {

            // A file is deleted only if it was created strictly before the discard date and is not
            // locked, so a file created exactly at the discard instant is kept. For example, with
            // a discard date 30 days ago, an unlocked file created 31 days ago is deleted.
            if (retentionDate.isAfter(attrs.creationTime().toMillis())
                    && !lockedFiles.contains(file.toString())) {
                LOG.trace("Deleting trash: {}", file);
                // Deletion goes through FileAccessUtil with the volume info, so local and remote
                // volumes share one path. A false result is only logged, and the walk goes on.
                try (LocalOrRemoteFile fileToDelete = FileAccessUtil.getFile(file, volume)) {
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
        public FileVisitResult postVisitDirectory(Path dir, IOException ex)
                throws IOException {
            // Runs after a directory's children, so directories emptied by visitFile in this same
            // walk can be removed. The root is kept, and a directory whose listing reported an
            // error is left alone.
            if (dir != null && ex == null && !dir.equals(root)) {

                try (LocalOrRemoteFile dirToDelete = FileAccessUtil.getFile(dir, volume)) {
                    if (dirToDelete.isDirEmpty()) {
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
            LOG.warn("Failed to visit {} for trash collection", file, ex);
            return FileVisitResult.CONTINUE;
        }
    }

    static class CollectorDaemon extends PeriodicExecutor {

        /**
         * Age in days that getDiscardDate combines with the data-store date.
         */
        static final int MIN_DAYS_TO_DISCARD = 30;

        private DataStore dataStore;
        private VolumeManager volumeManager;

        CollectorDaemon(DataStore dataStore, VolumeManager volumeManager) {
            super(7, 7, TimeUnit.DAYS);
            this.dataStore = dataStore;
            this.volumeManager = volumeManager;
        }

        @Override
        protected synchronized void onInterval() {
            for (Volume volume : volumeManager.getVolumes()) {
                if (volume.isAvailable()) {
                    try {
                        // The semi-join keeps files on this volume that have at least one bookmark
                        // with LOCK true. The set is built before the visitor is created because
                        // visitFile reads it through the static field.
                        lockedFiles = dataStore.readAll(FileInfo.class, Query.and(
                                FileInfo.Field.VOLUME.isEqualTo(volume.getVolumeInfo()),
                                FileInfo.Field.BOOKMARKS.semiJoin(BookmarkInfo.Field.LOCK.isEqualTo(true))))
                                .stream().map(FileInfo::getFileName)
                                .collect(Collectors.toSet());

                        DateTime discardDate = getDiscardDate(volume);

                        FileVisitor<Path> visitor = new GarbageVisitor(discardDate, volume.getVolumeInfo(), volume.getRootPath());

                        LOG.info("Collecting trash from {} older than {}", volume.getRootPath(),
                                discardDate);

                        try (LocalOrRemoteFile volumeDir = FileAccessUtil.getFile(volume.getRootPath(), volume.getVolumeInfo())) {
                            volumeDir.walkDir(visitor);
                        }
                    } catch (FileSystemException e) {
                        //Trash collector will try again in 7 days...
                        e.getReason();
                    } catch (DataStoreException | IOException e) {
                        LOG.error("Failed to collect trash from {}", volume.getRootPath(), e);
                    }
                }
            }
        }

        /**
         * Finds the earliest file that we should keep. In other words, records from this date and
         * before can be deleted.
         * @param volume the volume to get the date for
         * @return {@link DateTime} the date to retain.
         */
        protected DateTime getDiscardDate(Volume volume) {
            // Takes the earliest START_TIME among this volume's files that have no locking
            // bookmark and are not P-frame-only or indexed-frame-only, falls back to now when
            // there are none, and subtracts 10 hours. That value is then passed to
            // DateTimeUtil.lesser together with the instant MIN_DAYS_TO_DISCARD days ago. For
            // example, an oldest retained file that starts 40 days ago gives 40 days 10 hours ago
            // before that combination.
            DateTime retentionDate = dataStore.select(FileInfo.Field.START_TIME.min(DateTime.class),
                    Query.and(
                            // The trash collector had better not delete anything that is Bookmarked
                            FileInfo.Field.BOOKMARKS.antiJoin(BookmarkInfo.Field.LOCK.isEqualTo(true)),
                            // Make sure we don't count index files when computing discard date;
                            FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false),
                            FileInfo.Field.VOLUME.isEqualTo(volume.getVolumeInfo())))
                    .orElseGet(DateTime::now)
                    .minus(Duration.standardHours(10));
            return DateTimeUtil.lesser(retentionDate, DateTime.now().minusDays(MIN_DAYS_TO_DISCARD));
        }
    }
}
