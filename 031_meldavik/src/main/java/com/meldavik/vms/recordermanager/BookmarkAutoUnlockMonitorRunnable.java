package com.meldavik.vms.recordermanager;

import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.BookmarkConfigInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The cluster leader's daily task: unlocks bookmarks whose lock has outlasted the configured
 * auto-unlock period (days after the bookmark's end), releasing the locked media on the
 * recorders through the recorder manager. Zero or a negative period disables it; bookmarks
 * without an end time are kept.
 */
public class BookmarkAutoUnlockMonitorRunnable implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(BookmarkAutoUnlockMonitorRunnable.class);

    private final DataStore datastore;
    private final RecorderManager recorderManager;

    public BookmarkAutoUnlockMonitorRunnable(DataStore datastore, RecorderManager recorderManager) {
        this.datastore = datastore;
        this.recorderManager = recorderManager;
    }

    @Override
    public void run() {
        List<BookmarkInfo> expiredLocks = Collections.emptyList();
        try (Resource r = datastore.beginReadOnlyBlock()) {
            Optional<Integer> autoUnlockDays = datastore.readOne(BookmarkConfigInfo.class)
                .flatMap(BookmarkConfigInfo::getAutoUnlock);
            if (autoUnlockDays.isPresent() && autoUnlockDays.get() > 0) {
                expiredLocks = datastore.readAll(BookmarkInfo.class,
                    Query.and(BookmarkInfo.Field.LOCK.isEqualTo(true),
                        BookmarkInfo.Field.END_TIME.exists(),
                        BookmarkInfo.Field.END_TIME.lessThan(DateTime.now().minusDays(autoUnlockDays.get()))));
            }
        }

        for (BookmarkInfo bookmark : expiredLocks) {
            try {
                LOG.info("Auto-unlocking Bookmark ID [{}]", bookmark.getId());
                recorderManager.updateLockedBookmark(bookmark, Optional.of(false), Optional.empty(), Optional.empty());
            } catch (Exception e) {
                LOG.warn("Failed to auto-unlock Bookmark ID [{}]", bookmark.getId(), e);
            }
        }
    }
}
