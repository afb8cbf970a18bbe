/*
 * Holds a lock patch made of an optional lock flag and an optional expiry value, read from and
 * written to JSON as lock and expire. A property that is missing or null becomes absent. Equality,
 * hash and string output cover both fields and label them with the same property names.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;

import java.util.Objects;

public class PatchPtzLock {

    private static final String LOCK_PROPERTY_NAME = "lock";
    private static final String EXPIRE_TIME_PROPERTY_NAME = "expire";


    /**
     * Absent when lock was not given; otherwise true or false as sent.
     */
    private final Optional<Boolean> lock;

    /**
     * Stored as given under the JSON name expire; zero and negative values are not rejected.
     */
    private final Optional<Integer> expireTimeInSeconds;


    @JsonCreator
    public PatchPtzLock(@JsonProperty(LOCK_PROPERTY_NAME) Boolean lock,
                        @JsonProperty(EXPIRE_TIME_PROPERTY_NAME) Integer expireTimeInSeconds) {
        this.lock = Optional.fromNullable(lock);
        this.expireTimeInSeconds = Optional.fromNullable(expireTimeInSeconds);
    }


    @JsonProperty(LOCK_PROPERTY_NAME)
    public Optional<Boolean> lock() {
        return lock;
    }

    @JsonProperty(EXPIRE_TIME_PROPERTY_NAME)
    public Optional<Integer> getExpire() {
        return expireTimeInSeconds;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PatchPtzLock)) {
            return false;
        }
        PatchPtzLock that = (PatchPtzLock) other;
        // Uses Optional's own equals: two absent values are equal, and present ones compare by
        // content.
        return Objects.equals(lock, that.lock)
                && Objects.equals(expireTimeInSeconds, that.expireTimeInSeconds);
    }

    @Override
    public int hashCode() {
        // Hashes the same two Optionals that equals compares, so equal objects hash alike.
        return Objects.hash(lock, expireTimeInSeconds);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add(LOCK_PROPERTY_NAME, lock)
                .add(EXPIRE_TIME_PROPERTY_NAME, expireTimeInSeconds).toString();
    }
}
