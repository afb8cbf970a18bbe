package com.meldavik.vms.collection;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.db.api.SubQueryOperation;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.smb.LocalOrRemoteFile;
import com.meldavik.vms.util.threading.RunnableWithCatch;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects files over their retention limits. Retention limits can be set on both a recorder and
 * channel level.
 */
public class RetentionLimitCollector implements RunnableWithCatch {

  private static final Logger LOG = LoggerFactory.getLogger(RetentionLimitCollector.class);
  private static final int QUERY_LIMIT = 1000;

  private DataStore dataStore;
  /**
   * Keyed by data source id; holds the time of the last run that found nothing to delete.
   */
  private Map<String, DateTime> channelRetentionMap = new HashMap<>();
  /**
   * Whether the data store row of the last file passed to collectFileInfo was removed.
   */
  private boolean lastRemoveSucceeded;

  public RetentionLimitCollector(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  /**
   * Collect (delete) any file over its retention limit, which has been set at the recorder-group
   * level.
   */
  @SuppressWarnings("unchecked")
  protected void collectFilesOverRecorderRetentionLimit() {
    dataStore
        .readAll(DataStorageInfo.class, DataStorageInfo.Field.RETENTION_LIMIT.greaterThan(0))
        .forEach(this::collectFilesOverRecorderRetentionLimit);
  }

  /**
   * Collect (delete) files in the given recorder's storage groups which are over the given
   * recorder's retention limit.
   *
   * @param recorder Recorder info for the recorder group being collected.
   */
  protected void collectFilesOverRecorderRetentionLimit(DataStorageInfo recorder) {
    boolean continueCollecting;
    int filesDeleted = 0;
    do {
      // Recomputed on every pass, so files that cross the limit while collecting are also picked
      // up.
      DateTime retentionTime = DateTime.now().minusHours(recorder.getRetentionLimit());
      Collection<FileInfo> filesOverRetentionLimit =
          dataStore.readAll(FileInfo.class, Query.and(
              FileInfo.Field.BOOKMARKS.isEmpty(),
              (Operation) FileInfo.Field.RECORDER.isEqualTo(recorder),
              (Operation) FileInfo.Field.OPEN.isEqualTo(Boolean.FALSE),
              (Operation) FileInfo.Field.END_TIME.lessThan(retentionTime)
          ).limit(QUERY_LIMIT));
      // A full page with at least one removal means more files may remain past the limit, so
      // another query runs; a short page or a page with no removals ends the loop. Each pass
      // re-reads from the start because deleted rows no longer match.
      int deletedBefore = filesDeleted;
      for (FileInfo fileInfo : filesOverRetentionLimit) {
        collectFileInfo(fileInfo);
        if (lastRemoveSucceeded) {
          filesDeleted++;
        }
      }
      continueCollecting =
          filesOverRetentionLimit.size() == QUERY_LIMIT && filesDeleted > deletedBefore;
    } while (continueCollecting);

    LOG.info("Deleted {} files due to recorder retention limits", filesDeleted);
  }

  /**
   * Collect (delete) any files over their retention limit, which has been set at the channel level.
   */
  @SuppressWarnings("unchecked")
  protected void collectFilesOverChannelRetentionLimit() {
    dataStore
        .readAll(DataSourceInfo.class, DataSourceInfo.Field.RETENTION_LIMIT.greaterThan(0))
        .forEach(this::collectFilesOverChannelRetentionLimit);
  }

  /**
   * Collect (delete) files in the given channel's storage groups which are over the given
   * channel's retention limit. Do not collect files (checks) on an idle channel twice within 15
   * minutes.
   *
   * @param dataSource Recording channel being collected.
   */
  protected void collectFilesOverChannelRetentionLimit(DataSourceInfo dataSource) {
    boolean continueCollecting;
    int filesDeleted = 0;

    DateTime now = DateTime.now();
    // Entries are added only when a run deleted nothing, so only idle channels are throttled; a
    // channel with deletions is checked again on the next run.
    DateTime lastCollectForIdleChannel = channelRetentionMap.get(dataSource.getId());
    if (lastCollectForIdleChannel != null &&
        lastCollectForIdleChannel.isAfter(now.minusMinutes(15))) {
      return;
    }

    do {
      // Uses the time captured once at method entry, unlike the recorder variant, so every page
      // uses the same cutoff.
      DateTime retentionTime = now.minusHours(dataSource.getRetentionLimit());
      Collection<FileInfo> filesOverRetentionLimit = dataStore.readAll(FileInfo.class, Query.and(
          FileInfo.Field.BOOKMARKS.isEmpty(),
          VolumeGroupGarbageCollector.buildDataSourceSubquery(
              SubQueryOperation.SubQueryOp.SEMI_JOIN, Collections.singletonList(dataSource)),
          (Operation) FileInfo.Field.OPEN.isEqualTo(Boolean.FALSE),
          (Operation) FileInfo.Field.END_TIME.lessThan(retentionTime)
      ).limit(QUERY_LIMIT));
      int deletedBefore = filesDeleted;
      for (FileInfo fileInfo : filesOverRetentionLimit) {
        collectFileInfo(fileInfo);
        if (lastRemoveSucceeded) {
          filesDeleted++;
        }
      }
      continueCollecting =
          filesOverRetentionLimit.size() == QUERY_LIMIT && filesDeleted > deletedBefore;
    } while (continueCollecting);

    // Records this run so the channel is skipped for the next 15 minutes; for example, a check at
    // 10:00 that deleted nothing suppresses checks until 10:15.
    if (filesDeleted == 0) {
      channelRetentionMap.put(dataSource.getId(), now);
    }

    LOG.info("Deleted {} files due to channel retention limits", filesDeleted);
  }

  /**
   * Handle deleting files from storage, as well as from the local datastore.
   */
  protected void collectFileInfo(FileInfo fileInfo) {
    String fileName = fileInfo.getFileName();
    try (LocalOrRemoteFile file = FileAccessHelper.getFile(
        Paths.get(fileName), fileInfo.getVolume())) {
      if (!file.delete()) {
        LOG.warn("Failed to delete file for an unknown reason: {}", fileName);
      }
    } catch (IOException e) {
      LOG.warn("Failed to delete file: {}", fileName, e);
    }

    // The data store row is removed even when the file delete failed or threw, so a file that
    // could not be deleted is no longer listed.
    try {
      dataStore.remove(fileInfo);
      lastRemoveSucceeded = true;
    } catch (DataStoreException e) {
      lastRemoveSucceeded = false;
      LOG.warn("Failed to remove file from data store", e);
    }

    LOG.debug("Deleted file: {}", fileName);
  }

  @Override
  public void runWithCatch() throws Exception {
    // Recorder limits run before channel limits on each cycle.
    collectFilesOverRecorderRetentionLimit();
    collectFilesOverChannelRetentionLimit();
  }
}
