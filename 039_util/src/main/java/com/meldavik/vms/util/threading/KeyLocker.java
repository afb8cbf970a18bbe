package com.meldavik.vms.util.threading;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One lock per key, e.g. per device id: threads working on different keys go on side by side,
 * those on the same key one at a time. Locks are re-entrant, so a thread holding a key may lock
 * it again. A key's lock exists only while someone holds or waits for it.
 */
public class KeyLocker {

    private static final class Entry {
        private final AdvancedLock lock = new AdvancedLock();
        /**
         * Holders and waiters; the entry is dropped when this comes back to 0.
         */
        private int users;
    }

    private final Map<String, Entry> locks = new HashMap<>();
    private boolean destroyed;

    /**
     * Closing the returned Resource unlocks the key; it must be closed on the thread that locked
     * it. Throws IllegalStateException if the key stays locked by another thread for the given
     * time, or once the locker is destroyed.
     */
    public Resource tryLock(String key, int time, TimeUnit unit) {
        Entry entry;
        synchronized (locks) {
            Preconditions.checkState(!destroyed, "KeyLocker is destroyed");
            entry = locks.computeIfAbsent(key, k -> new Entry());
            entry.users++;
        }
        try {
            Resource held = entry.lock.tryLock(time, unit);
            return () -> {
                held.close();
                release(key, entry);
            };
        } catch (RuntimeException ex) {
            release(key, entry);
            throw ex;
        }
    }

    private void release(String key, Entry entry) {
        synchronized (locks) {
            if (--entry.users == 0) {
                locks.remove(key, entry);
            }
        }
    }

    /**
     * Refuses further locks, interrupts the threads holding keys and returns once they have all
     * let go.
     */
    public void destroy() {
        List<Entry> entries;
        synchronized (locks) {
            destroyed = true;
            entries = new ArrayList<>(locks.values());
        }
        Suppressor.start()
                  .doSuppressedForEach(entries, entry -> entry.lock.destroy())
                  .finish();
    }
}
