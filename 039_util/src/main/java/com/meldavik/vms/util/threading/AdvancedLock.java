/*
 * Wraps a fair ReentrantLock so that acquiring returns a Resource whose close unlocks. A valid
 * flag is added on top: once it is cleared, new acquisitions fail, and destroy also interrupts the
 * current holder and waits for it to release.
 */
package com.meldavik.vms.util.threading;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.Resource;

import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class AdvancedLock {
    private static final class ExtReentrantLock extends ReentrantLock {

        private static final long serialVersionUID = 1L;

        ExtReentrantLock() {
            super(true);
        }

        void interruptOwner() {
            Optional.ofNullable(getOwner()).ifPresent(Thread::interrupt);
        }
    }

    private ExtReentrantLock lock = new ExtReentrantLock();
    private AtomicBoolean valid = new AtomicBoolean(true);

    public Resource tryLock(int time, TimeUnit unit) {
        Preconditions.checkState(valid.get(), "Lock is invalid");
        try {
            if (lock.tryLock(time, unit)) {
                // Rechecks validity under the same monitor destroy uses, so a thread that got the
                // lock after destroy marked it invalid releases it and fails instead of holding
                // on.
                synchronized (this) {
                    if (!valid.get()) {
                        lock.unlock();
                        throw new IllegalStateException("Lock is invalid");
                    }
                    return () -> lock.unlock();
                }
            } else {
                // A timeout is reported as an exception, not a false or null result.
                throw new IllegalStateException("Failed to acquire lock in time");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
    }

    public void invalidate() {
        valid.set(false);
    }

    public void destroy() {
        synchronized (this) {
            valid.set(false);
            Preconditions.checkState(!lock.isHeldByCurrentThread(), "Cannot destroy a lock while holding it");
            lock.interruptOwner();
        }

        try {
            // Acquiring and releasing here only serves to wait until the interrupted owner has let
            // go; lockInterruptibly blocks until then.
            if (!lock.tryLock()) {
                lock.lockInterruptibly();
            }
            lock.unlock();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean isLocked() {
        return lock.isLocked();
    }
}
