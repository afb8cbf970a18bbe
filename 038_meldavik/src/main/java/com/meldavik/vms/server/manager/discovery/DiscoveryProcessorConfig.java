package com.meldavik.vms.server.manager.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Settings of device discovery, stored under this class's name: how many discovered devices are
 * examined at once, and the timeout in milliseconds of a discovery search and of each request to a
 * device.
 */
public class DiscoveryProcessorConfig {
    private Integer discoverThreadPoolSize;

    private Integer discoveryTimeoutMs;

    public static final class Field {
        public static final String DISCOVER_THREAD_POOL_SIZE = "discoverThreadPoolSize";

        public static final String DISCOVERY_TIMEOUT_MS = "discoveryTimeoutMs";
    }

    /**
     * For the configuration store's proxy, which subclasses this class.
     */
    protected DiscoveryProcessorConfig() {
    }

    @JsonCreator
    public DiscoveryProcessorConfig(
            @JsonProperty(Field.DISCOVER_THREAD_POOL_SIZE) Integer discoverThreadPoolSize,
            @JsonProperty(Field.DISCOVERY_TIMEOUT_MS) Integer discoveryTimeoutMs) {
        Preconditions.checkNotNull(discoverThreadPoolSize, "discoverThreadPoolSize (Integer) is a required field");
        this.discoverThreadPoolSize = discoverThreadPoolSize;
        Preconditions.checkNotNull(discoveryTimeoutMs, "discoveryTimeoutMs (Integer) is a required field");
        this.discoveryTimeoutMs = discoveryTimeoutMs;
    }

    @JsonProperty(Field.DISCOVER_THREAD_POOL_SIZE)
    public Integer getDiscoverThreadPoolSize() {
        return discoverThreadPoolSize;
    }

    @JsonProperty(Field.DISCOVERY_TIMEOUT_MS)
    public Integer getDiscoveryTimeoutMs() {
        return discoveryTimeoutMs;
    }

    public static class Builder {
        /**
         * The same defaults as the toolbox's discovery (DeviceRequestServiceConfig): 25 threads
         * and five seconds.
         */
        private Integer discoverThreadPoolSize = 25;

        private Integer discoveryTimeoutMs = 5000;

        public Builder() {
        }

        public Builder(DiscoveryProcessorConfig original) {
            this.discoverThreadPoolSize = original.getDiscoverThreadPoolSize();
            this.discoveryTimeoutMs = original.getDiscoveryTimeoutMs();
        }

        public Builder discoverThreadPoolSize(Integer discoverThreadPoolSize) {
            this.discoverThreadPoolSize = discoverThreadPoolSize;
            return this;
        }

        public Builder discoveryTimeoutMs(Integer discoveryTimeoutMs) {
            this.discoveryTimeoutMs = discoveryTimeoutMs;
            return this;
        }

        public DiscoveryProcessorConfig build() {
            return new DiscoveryProcessorConfig(discoverThreadPoolSize, discoveryTimeoutMs);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiscoveryProcessorConfig)) {
            return false;
        }
        DiscoveryProcessorConfig that = (DiscoveryProcessorConfig) other;
        return Objects.equal(this.discoverThreadPoolSize, that.discoverThreadPoolSize)
                && Objects.equal(this.discoveryTimeoutMs, that.discoveryTimeoutMs);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(discoverThreadPoolSize, discoveryTimeoutMs);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("discoverThreadPoolSize", discoverThreadPoolSize)
                .add("discoveryTimeoutMs", discoveryTimeoutMs)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DiscoveryProcessorConfig copy) {
        return new Builder(copy);
    }
}
