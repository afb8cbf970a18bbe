/*
 * Immutable model of a PTZ lock resource bound to JSON by Jackson, with a required id, a required
 * lock flag, an optional expiry in seconds and an optional owner. The constructor validates id and
 * lock and normalizes the expiry through getExpireTimeInSeconds before storing it, so a stored
 * expiry is never zero or negative. Builder collects raw values and calls that same constructor,
 * so every instance, whether parsed or built, passes the same checks.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

import org.joda.time.Seconds;

public class PtzLock extends SerenityResource {

    private static final String LOCK_PROPERTY_NAME = "lock";
    private static final String EXPIRE_TIME_PROPERTY_NAME = "expire";
    private static final String ID_PROPERTY_NAME = "id";
    private static final String OWNER_PROPERTY_NAME = "owner";
    /**
     * Joda's Seconds.MAX_VALUE holds Integer.MAX_VALUE seconds, so this is 2147483647, the value
     * stored when a lock is given a zero or negative expiry.
     */
    private static final int INFINITE_LOCK_EXPIRE_TIME_IN_SEC = Seconds.MAX_VALUE.getSeconds();

    private final String id;
    private final boolean lock;
    private final Optional<Integer> expireTimeInSeconds;
    private final Optional<String> owner;

    @JsonCreator
    private PtzLock(
            @JsonProperty(ID_PROPERTY_NAME) String id,
            @JsonProperty(LOCK_PROPERTY_NAME) Boolean lock,
            @JsonProperty(EXPIRE_TIME_PROPERTY_NAME) Integer expireTimeInSeconds,
            @JsonProperty(OWNER_PROPERTY_NAME) String owner,
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links
            ) {
        // checkLinks is applied to links before the superclass stores them, and the etag is always
        // null.
        super(ResourceTypeEnum.PTZ_LOCK, null, checkLinks(links));
        // checkNotNull returns id, so a null id fails with NullPointerException and an empty id
        // fails the outer check with IllegalArgumentException; lock must be non-null because it is
        // unboxed into the primitive field below.
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());
        Preconditions.checkNotNull(lock);

        this.id = id;
        this.lock = lock;
        // For example, lock true with 30 stores 30; lock true with 0 or -5 stores 2147483647; lock
        // true with null stores absent; and lock false with 30 stores absent.
        this.expireTimeInSeconds = getExpireTimeInSeconds(lock, expireTimeInSeconds);
        this.owner = Optional.fromNullable(owner);
    }

    @JsonProperty(ID_PROPERTY_NAME)
    public String getId() {
        return this.id;
    }

    @JsonProperty(LOCK_PROPERTY_NAME)
    public boolean lock() {
        return this.lock;
    }

    @JsonProperty(EXPIRE_TIME_PROPERTY_NAME)
    public Optional<Integer> getExpire() {
        return this.expireTimeInSeconds;
    }

    @JsonProperty(OWNER_PROPERTY_NAME)
    public Optional<String> getOwner() {
        return this.owner;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PtzLock)) return false;

        PtzLock that = (PtzLock) other;
        return super.equals(other) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.lock, that.lock) &&
                Objects.equal(this.expireTimeInSeconds, that.expireTimeInSeconds) &&
                Objects.equal(this.owner, that.owner);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(id, lock, expireTimeInSeconds, owner);
    }

    @Override
    public String toString() {
        return toStringHelper()
                .add(ID_PROPERTY_NAME, id)
                .add(LOCK_PROPERTY_NAME, lock)
                .add(EXPIRE_TIME_PROPERTY_NAME, expireTimeInSeconds)
                .add(OWNER_PROPERTY_NAME, owner)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A lock expire time less than or equal to 0 means the lock will
     * never expired (it will be expired in 68 years).
     * A lock expire time not null and over 0 will give an expire
     * time in second corresponding.
     * A lock expire time null will set an absent Optional (without time out).
     *
     * @param lock is the lock state
     * @param expireTimeInSeconds the lock expiration time
     * @return the expiration time in seconds
     */
    private static Optional<Integer> getExpireTimeInSeconds(boolean lock, Integer expireTimeInSeconds) {
        // An unlocked state never carries an expiry, whatever value was supplied, so the rules in
        // the javadoc above apply only to locked states.
        if (!lock)
            return Optional.absent();

        Optional<Integer> expireTimeInSecondsOptional = Optional.fromNullable(expireTimeInSeconds);
        if (expireTimeInSecondsOptional.isPresent() && expireTimeInSecondsOptional.get() <= 0) {
            return Optional.of(INFINITE_LOCK_EXPIRE_TIME_IN_SEC);
        }
        return expireTimeInSecondsOptional;
    }

    /**
     * build fails with NullPointerException if id or locked was never set, because both start as
     * null and the constructor rejects them.
     */
    public static final class Builder {

        private String id;
        private Boolean lock;
        private Integer expireTimeInSeconds;
        private String owner;
        private ImmutableMap<SerenityRelationEnum, URI> links;

        private Builder() {}

        public PtzLock build() {
            return new PtzLock(id, lock, expireTimeInSeconds, owner, links);
        }

        /**
         * Copies the already normalized expiry, so copying a lock built with 0 gives 2147483647,
         * which a later build keeps unchanged because it is positive.
         */
        public Builder copy(PtzLock rep) {
            this.lock = rep.lock;
            this.expireTimeInSeconds = rep.expireTimeInSeconds.orNull();
            this.id = rep.getId();
            this.owner = rep.owner.orNull();
            return this;
        }

        public Builder locked(boolean lock) {
            this.lock = lock;
            return this;
        }

        public Builder expireTimeInSeconds(Integer expireTimeSeconds) {
            this.expireTimeInSeconds = expireTimeSeconds;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            this.links = SerenityResource.toMap(links);
            return this;
        }
    }
}
