package com.meldavik.vms.recordermanager;

import com.meldavik.vms.vxs.db.types.DataStorageBookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.util.Set;

/**
 * The outcome of unlocking a bookmark's media on its recorders: whether every recorder unlocked,
 * the storages that failed, and the per-storage bookmark rows that may be removed.
 */
public class BookmarkLockDeleteResult {

    private final boolean success;
    private final Set<DataStorageInfo> failedDataStorageInfos;
    private final Set<DataStorageBookmarkInfo> dataStorageBookmarkInfosToRemove;

    public BookmarkLockDeleteResult(boolean success, Set<DataStorageInfo> failedDataStorageInfos,
        Set<DataStorageBookmarkInfo> dataStorageBookmarkInfosToRemove) {
        this.success = success;
        this.failedDataStorageInfos = failedDataStorageInfos;
        this.dataStorageBookmarkInfosToRemove = dataStorageBookmarkInfosToRemove;
    }

    public boolean isSuccess() {
        return success;
    }

    public Set<DataStorageInfo> getFailedDataStorageInfos() {
        return failedDataStorageInfos;
    }

    public Set<DataStorageBookmarkInfo> getDataStorageBookmarkInfosToRemove() {
        return dataStorageBookmarkInfosToRemove;
    }
}
