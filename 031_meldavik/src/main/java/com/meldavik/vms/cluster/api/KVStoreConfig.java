package com.meldavik.vms.cluster.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Instances of KVStoreConfig are immutable
 */
public class KVStoreConfig {

  /**
   * The default amount of time to timeout a remote operation in the KV store
   */
  private final Integer networkTimeout;

  /**
   * The time units associated with the networkTimeout
   */
  private final TimeUnit timeoutUnit;

  /**
   * Whether the kv store should cache entries in the local jvm
   */
  private final Boolean useCache;

  /**
   * If caching of entries is used, then the value specifies how long to keep those
   * locally cached values before they would attempt to retrieve the value again
   */
  private final Integer cacheTimeoutSeconds;

  /**
   * Whether the kv store should automatically manage a lock on any writes performed
   */
  private final Boolean autoLockOnWrites;

  /**
   * The maximum number of entries to stored per node.
   * null == unbounded
   */
  private final Integer maxPerNodeSize;

  /**
   * If specified, the eviction criteria will be based on the time to live
   * in seconds for a cache entry, after which it would automatically be evicted from the cache.
   * This has no relation to the cacheTimeoutSeconds field, which is a client side setting.
   * A null value indicates that ttlSeconds should not be used.
   */
  private final Integer ttlSeconds;

  /**
   * If specified, the eviction criteria will be based on the lifespan of a cache entry,
   * after which they would automatically be evicted from the cache. The lifespan is reset when
   * any of the data mutation methods are invoked. Null values indicate that maxIdleSeconds should
   * not be used.
   */
  private final Integer maxIdleSeconds;

  /**
   * When maxPerNodeSize is used, this field indicates that all entries added into the kv store
   * have equal weight for eviction decisions.
   * <p>
   * If false, then size estimates for each value on to be stored in the cache must be applied to the elements put into the cache
   */
  private final Boolean entriesHaveEqualWeight;

  /**
   * The total load (sum of LoadItem loads) this member takes from a load distributor using this
   * store. A null value means no bound.
   */
  private final Long localMaxLoad;

  /**
   * Only maxPerNodeSize, ttlSeconds, maxIdleSeconds and localMaxLoad may be null, and null means that limit is
   * not applied. Every other field is required.
   */
  public KVStoreConfig(Integer networkTimeout, TimeUnit timeoutUnit, Boolean useCache, Integer cacheTimeoutSeconds, Boolean autoLockOnWrites, Integer maxPerNodeSize, Integer ttlSeconds, Integer maxIdleSeconds, Boolean entriesHaveEqualWeight, Long localMaxLoad) {
    Preconditions.checkNotNull(networkTimeout, "networkTimeout (Integer) is a required field");
    this.networkTimeout = networkTimeout;
    Preconditions.checkNotNull(timeoutUnit, "timeoutUnit (TimeUnit) is a required field");
    this.timeoutUnit = timeoutUnit;
    Preconditions.checkNotNull(useCache, "useCache (Boolean) is a required field");
    this.useCache = useCache;
    Preconditions.checkNotNull(cacheTimeoutSeconds, "cacheTimeoutSeconds (Integer) is a required field");
    this.cacheTimeoutSeconds = cacheTimeoutSeconds;
    Preconditions.checkNotNull(autoLockOnWrites, "autoLockOnWrites (Boolean) is a required field");
    this.autoLockOnWrites = autoLockOnWrites;
    this.maxPerNodeSize = maxPerNodeSize;
    this.ttlSeconds = ttlSeconds;
    this.maxIdleSeconds = maxIdleSeconds;
    Preconditions.checkNotNull(entriesHaveEqualWeight, "entriesHaveEqualWeight (Boolean) is a required field");
    this.entriesHaveEqualWeight = entriesHaveEqualWeight;
    this.localMaxLoad = localMaxLoad;
  }


  /**
   * The timeout value means nothing without getTimeoutUnit; read the two together. The default is
   * 5 seconds.
   */
  public Integer getNetworkTimeout() {
    return networkTimeout;
  }

  public TimeUnit getTimeoutUnit() {
    return timeoutUnit;
  }

  public Boolean isUseCache() {
    return useCache;
  }

  public Integer getCacheTimeoutSeconds() {
    return cacheTimeoutSeconds;
  }

  public Boolean isAutoLockOnWrites() {
    return autoLockOnWrites;
  }

  /**
   * Empty means the store has no per-node size bound.
   */
  public Optional<Integer> getMaxPerNodeSize() {
    return Optional.ofNullable(maxPerNodeSize);
  }

  public Optional<Integer> getTtlSeconds() {
    return Optional.ofNullable(ttlSeconds);
  }

  public Optional<Integer> getMaxIdleSeconds() {
    return Optional.ofNullable(maxIdleSeconds);
  }

  public Boolean isEntriesHaveEqualWeight() {
    return entriesHaveEqualWeight;
  }

  /**
   * Empty means the local member takes any load.
   */
  public Optional<Long> getLocalMaxLoad() {
    return Optional.ofNullable(localMaxLoad);
  }

  public static class Builder {

    /**
     * These defaults satisfy every non-null check in the constructor, so builder().build() always
     * succeeds.
     */
    private Integer networkTimeout = 5;

    private TimeUnit timeoutUnit = TimeUnit.SECONDS;

    private Boolean useCache = Boolean.FALSE;

    /**
     * This value is only used when useCache is true, which it is not by default.
     */
    private Integer cacheTimeoutSeconds = 15;

    private Boolean autoLockOnWrites = Boolean.TRUE;

    /**
     * These three stay null by default, so a default config has no size, TTL or idle limit.
     */
    private Integer maxPerNodeSize;

    private Integer ttlSeconds;

    private Integer maxIdleSeconds;

    /**
     * When this is false and maxPerNodeSize is set, each stored value needs a size estimate for
     * eviction.
     */
    private Boolean entriesHaveEqualWeight = Boolean.FALSE;

    private Long localMaxLoad;

    public Builder() {
    }

    /**
     * Turns the Optional fields back into nulls so that build() reproduces an equal config.
     */
    public Builder(KVStoreConfig original) {
      this.networkTimeout = original.getNetworkTimeout();
      this.timeoutUnit = original.getTimeoutUnit();
      this.useCache = original.isUseCache();
      this.cacheTimeoutSeconds = original.getCacheTimeoutSeconds();
      this.autoLockOnWrites = original.isAutoLockOnWrites();
      this.maxPerNodeSize = original.getMaxPerNodeSize().orElse(null);
      this.ttlSeconds = original.getTtlSeconds().orElse(null);
      this.maxIdleSeconds = original.getMaxIdleSeconds().orElse(null);
      this.entriesHaveEqualWeight = original.isEntriesHaveEqualWeight();
      this.localMaxLoad = original.getLocalMaxLoad().orElse(null);
    }

    /**
     * Configuration element: Default network timeout value, used as fallback value
     * for all remote operations that don't specify a specific timeout value as a parameter.
     */
    public Builder networkTimeout(Integer networkTimeout) {
      // Passing null here does not fail until build() is called.
      this.networkTimeout = networkTimeout;
      return this;
    }

    public Builder timeoutUnit(TimeUnit timeoutUnit) {
      this.timeoutUnit = timeoutUnit;
      return this;
    }

    /**
     * When used, the default client behavior is to cache data locally from remote accesses.
     */
    public Builder useCache(Boolean useCache) {
      this.useCache = useCache;
      return this;
    }

    /**
     * When useCache is used, the cacheTimeoutSeconds determines how long to wait between retrieving
     * a value from a remote node and when it will retrieve that value again.
     */
    public Builder cacheTimeoutSeconds(Integer cacheTimeoutSeconds) {
      this.cacheTimeoutSeconds = cacheTimeoutSeconds;
      return this;
    }

    /**
     * When writes to the kv store occur, the default behavior should be to lock on the object to be written
     * to the kv store.
     */
    public Builder autoLockOnWrites(Boolean autoLockOnWrites) {
      this.autoLockOnWrites = autoLockOnWrites;
      return this;
    }

    /**
     * If specified with a non-negative value, this establishes the maximum number of values that this member
     * will store.
     */
    public Builder maxPerNodeSize(Integer maxPerNodeSize) {
      // Setting null here removes any limit carried over from a copied config.
      this.maxPerNodeSize = maxPerNodeSize;
      return this;
    }

    /**
     * If specified, the eviction criteria will be based on the time to live
     * in seconds for a cache entry, after which it would automatically be evicted from the cache.
     * This has no relation to the cacheTimeoutSeconds field, which is a client side setting.
     * A null value indicates that ttlSeconds should not be used.
     */
    public Builder ttlSeconds(Integer ttlSeconds) {
      this.ttlSeconds = ttlSeconds;
      return this;
    }

    /**
     * If specified, the eviction criteria will be based on the lifespan of a cache entry,
     * after which they would automatically be evicted from the cache. The lifespan is reset when
     * any of the data mutation methods are invoked. Null values indicate that maxIdleSeconds should
     * not be used.
     */
    public Builder maxIdleSeconds(Integer maxIdleSeconds) {
      this.maxIdleSeconds = maxIdleSeconds;
      return this;
    }

    /**
     * When maxPerNodeSize is used, this field indicates that all entries added into the kv store
     * have equal weight for eviction decisions.
     * If false, then size estimates for each value on to be stored in the cache must be applied
     * to the elements put into the cache
     */
    public Builder entriesHaveEqualWeight(Boolean entriesHaveEqualWeight) {
      this.entriesHaveEqualWeight = entriesHaveEqualWeight;
      return this;
    }


    /**
     * The total load this member takes from a load distributor using this store.
     */
    public Builder localMaxLoad(Long localMaxLoad) {
      this.localMaxLoad = localMaxLoad;
      return this;
    }

    public KVStoreConfig build() {
      // Any required field set to null through a setter causes a NullPointerException here.
      return new KVStoreConfig(networkTimeout, timeoutUnit, useCache, cacheTimeoutSeconds, autoLockOnWrites, maxPerNodeSize, ttlSeconds, maxIdleSeconds, entriesHaveEqualWeight, localMaxLoad);
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other)
      return true;
    if (!(other instanceof KVStoreConfig))
      return false;
    KVStoreConfig that = (KVStoreConfig) other;
    // All ten fields take part, including the nullable limits, so an empty limit and a set limit
    // make the configs unequal.
    return (Objects.equal(this.networkTimeout, that.networkTimeout)) &&
        (Objects.equal(this.timeoutUnit, that.timeoutUnit)) &&
        (Objects.equal(this.useCache, that.useCache)) &&
        (Objects.equal(this.cacheTimeoutSeconds, that.cacheTimeoutSeconds)) &&
        (Objects.equal(this.autoLockOnWrites, that.autoLockOnWrites)) &&
        (Objects.equal(this.maxPerNodeSize, that.maxPerNodeSize)) &&
        (Objects.equal(this.ttlSeconds, that.ttlSeconds)) &&
        (Objects.equal(this.maxIdleSeconds, that.maxIdleSeconds)) &&
        (Objects.equal(this.entriesHaveEqualWeight, that.entriesHaveEqualWeight)) &&
        (Objects.equal(this.localMaxLoad, that.localMaxLoad));
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, which keeps the hashCode contract.
    return Objects.hashCode(new Object[]{networkTimeout, timeoutUnit, useCache, cacheTimeoutSeconds, autoLockOnWrites, maxPerNodeSize, ttlSeconds, maxIdleSeconds, entriesHaveEqualWeight, localMaxLoad});
  }

  @Override
  public String toString() {
    // Null limits are left out of the output, so a missing field means the limit is unset.
    return MoreObjects.toStringHelper(KVStoreConfig.class)
        .add("networkTimeout", networkTimeout)
        .add("timeoutUnit", timeoutUnit)
        .add("useCache", useCache)
        .add("cacheTimeoutSeconds", cacheTimeoutSeconds)
        .add("autoLockOnWrites", autoLockOnWrites)
        .add("maxPerNodeSize", maxPerNodeSize)
        .add("ttlSeconds", ttlSeconds)
        .add("maxIdleSeconds", maxIdleSeconds)
        .add("entriesHaveEqualWeight", entriesHaveEqualWeight)
        .add("localMaxLoad", localMaxLoad)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static Builder builder(KVStoreConfig original) {
    return new Builder(original);
  }
}
