/*
 * Holds per-store settings for a key-value store: a network timeout with its TimeUnit, whether to
 * cache, and a cache timeout in seconds. All four are required, and the Builder supplies defaults
 * so build() works with no setters called; builder(copy) starts from an existing config. Instances
 * cannot be changed after construction, which lets ClusterConfig builders share one, and equals
 * and hashCode compare all four fields.
 */
package com.meldavik.vms.cluster.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

public class KVStoreConfig {
    private final Integer networkTimeout;
    private final TimeUnit timeoutUnit;
    private final Boolean useCache;
    private final Integer cacheTimeoutSeconds;

    /**
     * Unlike ClusterConfig, no field is optional: passing null for any one, such as useCache(null)
     * on the builder, throws NullPointerException at build().
     */
    public KVStoreConfig(Integer networkTimeout, TimeUnit timeoutUnit, Boolean useCache, Integer cacheTimeoutSeconds) {
        super();
        Preconditions.checkNotNull(networkTimeout, "networkTimeout (Integer) is a required field");
        this.networkTimeout = networkTimeout;
        Preconditions.checkNotNull(timeoutUnit, "timeoutUnit (TimeUnit) is a required field");
        this.timeoutUnit = timeoutUnit;
        Preconditions.checkNotNull(useCache, "useCache (Boolean) is a required field");
        this.useCache = useCache;
        Preconditions.checkNotNull(cacheTimeoutSeconds, "cacheTimeoutSeconds (Integer) is a required field");
        this.cacheTimeoutSeconds = cacheTimeoutSeconds;
    }

    public Integer getNetworkTimeout() {
        return networkTimeout;
    }

    public TimeUnit getTimeoutUnit() {
        return timeoutUnit;
    }

    /**
     * Returns the boxed Boolean; it is never null because the constructor rejects null, so callers
     * can unbox it directly.
     */
    public Boolean isUseCache() {
        return useCache;
    }

    public Integer getCacheTimeoutSeconds() {
        return cacheTimeoutSeconds;
    }

    public static class Builder {
        /**
         * Defaults: a network timeout of 5 in TimeUnit.SECONDS, caching off and a 15-second cache
         * timeout; KVStoreConfig.builder().build() yields exactly these values.
         */
        private Integer networkTimeout = 5;
        private TimeUnit timeoutUnit = TimeUnit.SECONDS;
        private Boolean useCache = Boolean.FALSE;
        private Integer cacheTimeoutSeconds = 15;

        public Builder() {

        }

        /**
         * Copies the four values, so later setter calls change only the new builder and never the
         * original config.
         */
        public Builder(KVStoreConfig original) {
            this.networkTimeout = original.getNetworkTimeout();
            this.timeoutUnit = original.getTimeoutUnit();
            this.useCache = original.isUseCache();
            this.cacheTimeoutSeconds = original.getCacheTimeoutSeconds();
        }

        public Builder networkTimeout(Integer networkTimeout) {
            this.networkTimeout = networkTimeout;
            return this;
        }

        public Builder timeoutUnit(TimeUnit timeoutUnit) {
            this.timeoutUnit = timeoutUnit;
            return this;
        }

        public Builder useCache(Boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public Builder cacheTimeoutSeconds(Integer cacheTimeoutSeconds) {
            this.cacheTimeoutSeconds = cacheTimeoutSeconds;
            return this;
        }

        public KVStoreConfig build() {
            return new KVStoreConfig(
                    networkTimeout,
                    timeoutUnit,
                    useCache,
                    cacheTimeoutSeconds);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof KVStoreConfig)) {
            return false;
        }
        KVStoreConfig that = (KVStoreConfig)other;
        // Objects.equal compares the boxed values with equals, so two configs built from the same
        // numbers are equal even when the Integer objects differ.
        return Objects.equal(this.networkTimeout, that.networkTimeout)
                && Objects.equal(this.timeoutUnit, that.timeoutUnit)
                && Objects.equal(this.useCache, that.useCache)
                && Objects.equal(this.cacheTimeoutSeconds, that.cacheTimeoutSeconds);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            this.networkTimeout,
            this.timeoutUnit,
            this.useCache,
            this.cacheTimeoutSeconds);
    }

    @Override
    public String toString() {
        // omitNullValues has no effect here, since the constructor lets no field be null.
        return MoreObjects.toStringHelper(KVStoreConfig.class)
                .add("networkTimeout", networkTimeout)
                .add("timeoutUnit", timeoutUnit)
                .add("useCache", useCache)
                .add("cacheTimeoutSeconds", cacheTimeoutSeconds)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(KVStoreConfig copy) {
        return new Builder(copy);
    }
}
