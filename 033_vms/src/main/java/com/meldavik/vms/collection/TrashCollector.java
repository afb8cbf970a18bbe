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
import com.meldavik.vms.util.shell.Command;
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
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.SystemUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = Boolean.class, method = "getBoolean", passingValue = false, args = "meldavik.gc.disable")
public class TrashCollector {

  private static final Logger LOG = LoggerFactory.getLogger(TrashCollector.class);
  /**
   * Static and reassigned per volume in onInterval, so each GarbageVisitor reads the set built for
   * the volume currently being walked.
   */
  private static Set<String> lockedFiles;

  private VolumeManager volumeManager;
  private DataStore dataStore;
  private CollectorDaemon collectorDaemon;

  @Inject
  public void bindVolumeManager(VolumeManager volumeManager) {
    this.volumeManager = volumeManager;
  }

  @Inject
  public void bindDataStore(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  @Activate
  public void start() {
    LOG.info("Starting TC");
    collectorDaemon = new CollectorDaemon(dataStore, volumeManager);
    collectorDaemon.startAsync();
  }

  @Deactivate
  public void stop() {
    collectorDaemon.stopAsync();
  }

  @Command(name = "collectTrash", description = "Force the trash collector to run a cycle")
  public void forceCollection() {
    collectorDaemon.onInterval();
  }

  /**
   * File visitor for walking and deleting files in a volume's root directory.
   */
  private static class GarbageVisitor extends SimpleFileVisitor<Path> {

    private DateTime retentionDate;
    private VolumeInfo volume;

    GarbageVisitor(DateTime retentionDate, VolumeInfo volume) {
      this.retentionDate = retentionDate;
      this.volume = volume;
    }

    @Override
    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
      // Only on Windows is the directory creation time used to prune; elsewhere every directory is
      // walked and each file is checked on its own.
      if (SystemUtils.IS_OS_WINDOWS &&
          retentionDate.isBefore(attrs.creationTime().toMillis())) {
        LOG.debug("Not searching {} because it was created {}", dir, attrs.creationTime());
        return FileVisitResult.SKIP_SUBTREE;
      }
      return FileVisitResult.CONTINUE;
    }

    @Override
    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
      // Files created at or after the discard date and files with locks are kept.
      if (retentionDate.isAfter(attrs.creationTime().toMillis())
          && !lockedFiles.contains(file.toString())) {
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

      // Runs after the directory's children, so a directory emptied by this walk is removed in the
      // same pass; directories whose listing failed are left alone.
      if (dir != null && ex == null) {
        try (LocalOrRemoteFile dirToDelete = FileAccessHelper.getFile(dir, volume)) {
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

  /* package private */
  static class CollectorDaemon extends PeriodicExecutor {

    static final int MIN_DAYS_TO_DISCARD = 30;

    private DataStore dataStore;
    private VolumeManager volumeManager;

    CollectorDaemon(DataStore dataStore, VolumeManager volumeManager) {
      // First run after 7 days, then every 7 days; forceCollection runs a cycle on demand.
      super(7, 7, TimeUnit.DAYS);
      this.dataStore = dataStore;
      this.volumeManager = volumeManager;
    }

    @Override
    protected void onInterval() {
      for (Volume volume : volumeManager.getVolumes()) {
        VolumeSnapshot volumeState = volume.getSnapshot();
        // Unavailable volumes are skipped and retried on the next cycle.
        if (volumeState.isAvailable()) {
          try (SteppedTimeLogger log = new SteppedTimeLogger(
              LOG, 5000, "CollectingTrash on %s", volumeState.getRootPath())) {

            Query<FileInfo> lockedFileQuery = Query.and(
                (Operation) FileInfo.Field.VOLUME.isEqualTo(volumeState.getVolumeInfo()),
                FileInfo.Field.BOOKMARKS.isNotEmpty());
            long countLockedFiles = dataStore.select(FileInfo.Field.FILE_ID.count(),
                lockedFileQuery).orElse(0L);

            // At 5000 or more locked files the blacklist is not built.
            final int BLACKLIST_THRESHOLD = 5000;
            // Below the threshold the locked file names are loaded into memory and skipped one by
            // one; at or above it, the discard date is moved before the oldest locked file
            // instead, so none can be reached.
            boolean excludeLockedViaBlacklist = countLockedFiles < BLACKLIST_THRESHOLD;
            DateTime discardDate = getDiscardDate(volume, excludeLockedViaBlacklist);

            // With few enough locked files, the discard date ignores them, so they are
            // protected through a blacklist instead.
            if (excludeLockedViaBlacklist) {
              // Database file names and analytics paths are compared against Path.toString() in
              // visitFile, so both must be stored in the same path form the walk produces.
              lockedFiles = dataStore.readAll(FileInfo.class, lockedFileQuery).stream()
                  .map(FileInfo::getFileName).collect(Collectors.toSet());
              dataStore.readAll(AnalyticsFileInfo.class, Query.and(
                  (Operation) AnalyticsFileInfo.Field.VOLUME.isEqualTo(volumeState.getVolumeInfo()),
                  AnalyticsFileInfo.Field.BOOKMARKS.isNotEmpty()))
                  .forEach(file -> lockedFiles.add(file.getPath().toString()));
            } else {
              LOG.info("Trash collection will only collect entries older than the oldest locks, "
                  + "since there are so many locked files");
              // Empty because getDiscardDate already counted locked files when choosing the
              // cutoff.
              lockedFiles = Collections.emptySet();
            }

            log.checkpoint("Prepared to collect trash on %s", volumeState.getRootPath());

            FileVisitor<Path> visitor = new GarbageVisitor(discardDate, volumeState.getVolumeInfo());
            LOG.info("Collecting trash from {} older than {}",
                volumeState.getRootPath(), discardDate);

            try (LocalOrRemoteFile volumeDir = FileAccessHelper
                .getFile(volumeState.getRootPath(), volumeState.getVolumeInfo())) {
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

    protected DateTime getDiscardDate(Volume volume, boolean excludeLockedFiles) {
      // Ten hours before the oldest full-frame file on the volume, and no later than
      // MIN_DAYS_TO_DISCARD days ago
      Query<FileInfo> query = Query.and(
          (Operation) FileInfo.Field.P_FRAMES_ONLY.isEqualTo(false),
          (Operation) FileInfo.Field.INDEXED_FRAMES_ONLY.isEqualTo(false),
          (Operation) FileInfo.Field.VOLUME.isEqualTo(volume.getSnapshot().getVolumeInfo())
      );

      if (excludeLockedFiles) {
        // When locked files are excluded here they must be protected by the blacklist, which
        // onInterval builds in that case.
        query.addOperation(FileInfo.Field.BOOKMARKS.isEmpty());
      }

      // With no matching files the start time falls back to now, so the cutoff becomes now minus
      // 10 hours before the 30-day cap applies.
      DateTime retentionDate = dataStore.select(
          FileInfo.Field.START_TIME.min(DateTime.class), query).orElseGet(DateTime::now).minus(
          Duration.standardHours(10));
      // Takes the earlier of the two dates. For example, if the oldest full-frame file starts 90
      // days ago, the cutoff is 90 days minus 10 hours ago; if it starts 2 days ago, the cutoff is
      // 30 days ago.
      return DateTimeUtil.lesser(retentionDate,
          DateTime.now().minusDays(MIN_DAYS_TO_DISCARD));
    }
  }
}
