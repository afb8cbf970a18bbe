package com.meldavik.vms.util.threading;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.util.Resource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KeyLockerTest {
    private final ExecutorService other = Executors.newSingleThreadExecutor();

    @AfterEach
    void stop() {
        other.shutdownNow();
    }

    private void lockElsewhere(KeyLocker locker, String key) throws Exception {
        try {
            other.submit(() -> locker.tryLock(key, 50, TimeUnit.MILLISECONDS).close()).get();
        } catch (ExecutionException ex) {
            throw (Exception) ex.getCause();
        }
    }

    @Test
    void oneHolderPerKeyReentrantAndOtherKeysFree() throws Exception {
        KeyLocker locker = new KeyLocker();
        try (Resource outer = locker.tryLock("device-1", 1, TimeUnit.SECONDS)) {
            // The same thread may lock its key again, as DriverManagerImpl does.
            locker.tryLock("device-1", 1, TimeUnit.SECONDS).close();
            assertThrows(IllegalStateException.class, () -> lockElsewhere(locker, "device-1"));
            lockElsewhere(locker, "device-2");
        }
        lockElsewhere(locker, "device-1");
    }

    @Test
    void destroyInterruptsHoldersWaitsForThemAndRefusesNewLocks() throws Exception {
        KeyLocker locker = new KeyLocker();
        CountDownLatch locked = new CountDownLatch(1);
        AtomicBoolean interrupted = new AtomicBoolean();
        Future<?> holder = other.submit(() -> {
            try (Resource lock = locker.tryLock("device-1", 1, TimeUnit.SECONDS)) {
                locked.countDown();
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException ex) {
                    interrupted.set(true);
                }
            }
            return null;
        });
        assertTrue(locked.await(5, TimeUnit.SECONDS));

        // Returns only once the holder, interrupted, has let go of its key.
        locker.destroy();
        assertTrue(interrupted.get());
        holder.get(5, TimeUnit.SECONDS);
        assertThrows(IllegalStateException.class, () -> locker.tryLock("device-2", 1, TimeUnit.SECONDS));
    }
}
