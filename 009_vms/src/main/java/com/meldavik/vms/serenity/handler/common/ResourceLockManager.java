/*
 * Keeps one in-memory lock per resource key and decides whether a user may change that resource.
 * getLock creates the per-key lock on first use. checkLock asks that lock for a status and turns
 * OVERRIDE or LOCKED into a WebApplicationException carrying the matching constructor code, while
 * tryUpdateLock sets or clears the lock. Lock methods synchronize on the lock object, and an
 * expired lock counts as free and is cleared when next inspected.
 */
package com.meldavik.vms.serenity.handler.common;

import com.meldavik.vms.serenity.types.SerenityCode;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.WebApplicationException;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceLockManager {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceLockManager.class);
    /**
     * Nothing in this class removes entries, so each key keeps its lock object and later calls for
     * the same key see the same state.
     */
    private Map<String, ResourceLock> locks = new ConcurrentHashMap<>();
    private SerenityCode lockedCode;
    private SerenityCode overrideCode;

    private enum LockStatus {
        OK,
        LOCKED,
        OVERRIDE
    }

    /**
     * lockedCode is reported when the resource is locked by another user;
     * overrideCode is reported when the current user's priority would allow overriding the lock.
     */
    public ResourceLockManager(SerenityCode lockedCode, SerenityCode overrideCode) {
        this.lockedCode = lockedCode;
        this.overrideCode = overrideCode;
    }

    public class ResourceLock {
        private final String id;
        private boolean locked;
        private int lockPriority;
        private String owner;
        private DateTime expireTime;

        private ResourceLock(String id) {
            this.id = id;
            this.locked = false;
            this.lockPriority = Integer.MAX_VALUE;
        }

        synchronized LockStatus getStatus(String currentUser, int currentUserPriority) {
            if (locked) {
                if (owner.equals(currentUser)) {
                    LOG.trace("Lock {} accessed by owner", id);
                    return LockStatus.OK;
                }

                // A null expiry means the lock holds until it is cleared; a past expiry unlocks it
                // here as a side effect and falls through to OK.
                if (expireTime == null || expireTime.isAfterNow()) {
                    LOG.trace("{} locked prio {} vs {} current user prio",
                        id, lockPriority, currentUserPriority);
                    // The smaller or equal number wins: a lock held at priority 5 gives OVERRIDE
                    // to a user at 3 or 5, and LOCKED to a user at 7.
                    if (lockPriority >= currentUserPriority) {
                        return LockStatus.OVERRIDE;
                    } else {
                        return LockStatus.LOCKED;
                    }
                } else {
                    locked = false;
                }
            }
            return LockStatus.OK;
        }

        public synchronized void tryUpdateLock(String currentUser, int currentUserPriority,
                                               boolean locked, Optional<DateTime> expire) {
            // Only LOCKED stops the update; OVERRIDE lets a user with an equal or smaller priority
            // number take the lock over, which is logged below.
            if (getStatus(currentUser, currentUserPriority) == LockStatus.LOCKED) {
                throw new WebApplicationException(ErrorResponse.buildErrorResponse(lockedCode));
            }
            if (this.locked && !currentUser.equals(owner)) {
                LOG.warn("Overriding lock {} [{}] vs {} [{}]", currentUser, currentUserPriority, owner, lockPriority);
            }
            if (locked) {
                // A supplied expiry must lie in the future, otherwise an INVALID_VALUE error
                // naming this lock id is thrown before any state changes.
                Preconditions.checkValid(!expire.isPresent() || expire.get().isAfterNow(), id);
                this.locked = true;
                owner = currentUser;
                lockPriority = currentUserPriority;
                expireTime = expire.orElse(null);
            } else {
                // Unlocking keeps owner, priority and expiry as they were, so getOwner still
                // returns the last holder.
                this.locked = false;
            }
        }

        public synchronized boolean isLocked() {
            if (locked && (expireTime != null && expireTime.isBeforeNow())) {
                this.locked = false;
                this.expireTime = null;
            }
            return locked;
        }

        public synchronized String getOwner() {
            // Throws NullPointerException if the lock was never taken, since owner is set only
            // when locking.
            return Objects.requireNonNull(owner);
        }

        public synchronized Optional<DateTime> getExpireTime() {
            return Optional.ofNullable(expireTime);
        }
    }

    public void checkLock(String key, String currentUser, int currentUserPriority) {
        ResourceLock lockInfo = getLock(key);
        switch (lockInfo.getStatus(currentUser, currentUserPriority)) {
            case OVERRIDE:
                throw new WebApplicationException(ErrorResponse.buildErrorResponse(overrideCode));
            case LOCKED:
                throw new WebApplicationException(ErrorResponse.buildErrorResponse(lockedCode));
        }
    }

    public ResourceLock getLock(String key) {
        return locks.computeIfAbsent(key, lockId -> new ResourceLock(lockId));
    }

}
