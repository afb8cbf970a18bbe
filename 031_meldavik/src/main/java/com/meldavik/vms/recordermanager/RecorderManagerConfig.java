package com.meldavik.vms.recordermanager;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Configuration of the recorder manager (read from the config store under this class's name):
 * thread pool, periods of the background syncs with recorders, and the timeouts and retries used
 * when contacting them.
 */
public class RecorderManagerConfig {
    private final Integer threadPoolSize;
    private final Integer backgroundTaskExecutionFrequencyMs;
    private final Integer configSyncFrequencyMs;
    private final Integer resyncFrequencyMs;
    private final Integer fullResyncFrequencyMs;
    private final Integer vxStorageSyncSchedulePollTimeInSecs;
    private final Integer connectTimeoutMs;
    private final Integer readTimeoutMs;
    private final Integer recorderDiscoveryTimeoutSecs;
    private final Integer maxDeviceContactAttempts;
    private final Integer pollRetryTimeoutMs;
    private final Boolean forceHttp;

    public static final class Field {
        public static final String THREAD_POOL_SIZE = "thread_pool_size";
        public static final String BACKGROUND_TASK_EXECUTION_FREQUENCY_MS = "background_task_execution_frequency_ms";
        public static final String CONFIG_SYNC_FREQUENCY_MS = "config_sync_frequency_ms";
        public static final String RESYNC_FREQUENCY_MS = "resync_frequency_ms";
        public static final String FULL_RESYNC_FREQUENCY_MS = "full_resync_frequency_ms";
        public static final String VX_STORAGE_SYNC_SCHEDULE_POLL_TIME_IN_SECS = "vx_storage_sync_schedule_poll_time_in_secs";
        public static final String CONNECT_TIMEOUT_MS = "connect_timeout_ms";
        public static final String READ_TIMEOUT_MS = "read_timeout_ms";
        public static final String RECORDER_DISCOVERY_TIMEOUT_SECS = "recorder_discovery_timeout_secs";
        public static final String MAX_DEVICE_CONTACT_ATTEMPTS = "max_device_contact_attempts";
        public static final String POLL_RETRY_TIMEOUT_MS = "poll_retry_timeout_ms";
        public static final String FORCE_HTTP = "force_http";
    }

    /**
     * For the live configuration proxy only, which hands every call to a configuration read from
     * the store; the fields of the proxy itself stay unset.
     */
    protected RecorderManagerConfig() {
        this.threadPoolSize = null;
        this.backgroundTaskExecutionFrequencyMs = null;
        this.configSyncFrequencyMs = null;
        this.resyncFrequencyMs = null;
        this.fullResyncFrequencyMs = null;
        this.vxStorageSyncSchedulePollTimeInSecs = null;
        this.connectTimeoutMs = null;
        this.readTimeoutMs = null;
        this.recorderDiscoveryTimeoutSecs = null;
        this.maxDeviceContactAttempts = null;
        this.pollRetryTimeoutMs = null;
        this.forceHttp = null;
    }

    @JsonCreator
    public RecorderManagerConfig(
            @JsonProperty(Field.THREAD_POOL_SIZE) final Integer threadPoolSize,
            @JsonProperty(Field.BACKGROUND_TASK_EXECUTION_FREQUENCY_MS) final Integer backgroundTaskExecutionFrequencyMs,
            @JsonProperty(Field.CONFIG_SYNC_FREQUENCY_MS) final Integer configSyncFrequencyMs,
            @JsonProperty(Field.RESYNC_FREQUENCY_MS) final Integer resyncFrequencyMs,
            @JsonProperty(Field.FULL_RESYNC_FREQUENCY_MS) final Integer fullResyncFrequencyMs,
            @JsonProperty(Field.VX_STORAGE_SYNC_SCHEDULE_POLL_TIME_IN_SECS) final Integer vxStorageSyncSchedulePollTimeInSecs,
            @JsonProperty(Field.CONNECT_TIMEOUT_MS) final Integer connectTimeoutMs,
            @JsonProperty(Field.READ_TIMEOUT_MS) final Integer readTimeoutMs,
            @JsonProperty(Field.RECORDER_DISCOVERY_TIMEOUT_SECS) final Integer recorderDiscoveryTimeoutSecs,
            @JsonProperty(Field.MAX_DEVICE_CONTACT_ATTEMPTS) final Integer maxDeviceContactAttempts,
            @JsonProperty(Field.POLL_RETRY_TIMEOUT_MS) final Integer pollRetryTimeoutMs,
            @JsonProperty(Field.FORCE_HTTP) final Boolean forceHttp) {
        this.threadPoolSize = Preconditions.checkNotNull(threadPoolSize, "threadPoolSize (Integer) is a required field");
        this.backgroundTaskExecutionFrequencyMs = Preconditions.checkNotNull(backgroundTaskExecutionFrequencyMs, "backgroundTaskExecutionFrequencyMs (Integer) is a required field");
        this.configSyncFrequencyMs = Preconditions.checkNotNull(configSyncFrequencyMs, "configSyncFrequencyMs (Integer) is a required field");
        this.resyncFrequencyMs = Preconditions.checkNotNull(resyncFrequencyMs, "resyncFrequencyMs (Integer) is a required field");
        this.fullResyncFrequencyMs = Preconditions.checkNotNull(fullResyncFrequencyMs, "fullResyncFrequencyMs (Integer) is a required field");
        this.vxStorageSyncSchedulePollTimeInSecs = Preconditions.checkNotNull(vxStorageSyncSchedulePollTimeInSecs, "vxStorageSyncSchedulePollTimeInSecs (Integer) is a required field");
        this.connectTimeoutMs = Preconditions.checkNotNull(connectTimeoutMs, "connectTimeoutMs (Integer) is a required field");
        this.readTimeoutMs = Preconditions.checkNotNull(readTimeoutMs, "readTimeoutMs (Integer) is a required field");
        this.recorderDiscoveryTimeoutSecs = Preconditions.checkNotNull(recorderDiscoveryTimeoutSecs, "recorderDiscoveryTimeoutSecs (Integer) is a required field");
        this.maxDeviceContactAttempts = Preconditions.checkNotNull(maxDeviceContactAttempts, "maxDeviceContactAttempts (Integer) is a required field");
        this.pollRetryTimeoutMs = Preconditions.checkNotNull(pollRetryTimeoutMs, "pollRetryTimeoutMs (Integer) is a required field");
        this.forceHttp = Preconditions.checkNotNull(forceHttp, "forceHttp (Boolean) is a required field");
    }

    /**
     * Threads shared by the periodic recorder tasks.
     */
    @JsonProperty(Field.THREAD_POOL_SIZE)
    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    /**
     * Period of the per-recorder background task (the task manager runs every 30 s).
     */
    @JsonProperty(Field.BACKGROUND_TASK_EXECUTION_FREQUENCY_MS)
    public int getBackgroundTaskExecutionFrequencyMs() {
        return backgroundTaskExecutionFrequencyMs;
    }

    /**
     * Time between two configuration syncs with a recorder.
     */
    @JsonProperty(Field.CONFIG_SYNC_FREQUENCY_MS)
    public int getConfigSyncFrequencyMs() {
        return configSyncFrequencyMs;
    }

    /**
     * Time between two incremental clip resyncs.
     */
    @JsonProperty(Field.RESYNC_FREQUENCY_MS)
    public int getResyncFrequencyMs() {
        return resyncFrequencyMs;
    }

    /**
     * Time between two full clip resyncs.
     */
    @JsonProperty(Field.FULL_RESYNC_FREQUENCY_MS)
    public int getFullResyncFrequencyMs() {
        return fullResyncFrequencyMs;
    }

    /**
     * Time between two schedule syncs with a VxS.
     */
    @JsonProperty(Field.VX_STORAGE_SYNC_SCHEDULE_POLL_TIME_IN_SECS)
    public int getVxStorageSyncSchedulePollTimeInSecs() {
        return vxStorageSyncSchedulePollTimeInSecs;
    }

    /**
     * HTTP connect timeout towards recorders.
     */
    @JsonProperty(Field.CONNECT_TIMEOUT_MS)
    public int getConnectTimeoutMs() {
        return connectTimeoutMs;
    }

    /**
     * HTTP read timeout towards recorders.
     */
    @JsonProperty(Field.READ_TIMEOUT_MS)
    public int getReadTimeoutMs() {
        return readTimeoutMs;
    }

    /**
     * Timeout of DDF/discovery requests to a recorder.
     */
    @JsonProperty(Field.RECORDER_DISCOVERY_TIMEOUT_SECS)
    public int getRecorderDiscoveryTimeoutSecs() {
        return recorderDiscoveryTimeoutSecs;
    }

    /**
     * Tries when polling a recorder before it counts as offline.
     */
    @JsonProperty(Field.MAX_DEVICE_CONTACT_ATTEMPTS)
    public int getMaxDeviceContactAttempts() {
        return maxDeviceContactAttempts;
    }

    /**
     * Pause between two tries when polling a recorder.
     */
    @JsonProperty(Field.POLL_RETRY_TIMEOUT_MS)
    public int getPollRetryTimeoutMs() {
        return pollRetryTimeoutMs;
    }

    /**
     * Talk plain HTTP to recorders instead of HTTPS.
     */
    @JsonProperty(Field.FORCE_HTTP)
    public boolean isForceHttp() {
        return forceHttp;
    }

    public static class Builder {
        private Integer threadPoolSize = 20;
        private Integer backgroundTaskExecutionFrequencyMs = 30_000;
        private Integer configSyncFrequencyMs = 300_000;
        private Integer resyncFrequencyMs = 60_000;
        private Integer fullResyncFrequencyMs = 3_600_000;
        private Integer vxStorageSyncSchedulePollTimeInSecs = 300;
        private Integer connectTimeoutMs = 5_000;
        private Integer readTimeoutMs = 10_000;
        private Integer recorderDiscoveryTimeoutSecs = 5;
        private Integer maxDeviceContactAttempts = 3;
        private Integer pollRetryTimeoutMs = 1_000;
        private Boolean forceHttp = false;

        public Builder() {
        }

        public Builder(final RecorderManagerConfig original) {
            this.threadPoolSize = original.threadPoolSize;
            this.backgroundTaskExecutionFrequencyMs = original.backgroundTaskExecutionFrequencyMs;
            this.configSyncFrequencyMs = original.configSyncFrequencyMs;
            this.resyncFrequencyMs = original.resyncFrequencyMs;
            this.fullResyncFrequencyMs = original.fullResyncFrequencyMs;
            this.vxStorageSyncSchedulePollTimeInSecs = original.vxStorageSyncSchedulePollTimeInSecs;
            this.connectTimeoutMs = original.connectTimeoutMs;
            this.readTimeoutMs = original.readTimeoutMs;
            this.recorderDiscoveryTimeoutSecs = original.recorderDiscoveryTimeoutSecs;
            this.maxDeviceContactAttempts = original.maxDeviceContactAttempts;
            this.pollRetryTimeoutMs = original.pollRetryTimeoutMs;
            this.forceHttp = original.forceHttp;
        }

        public Builder threadPoolSize(final Integer threadPoolSize) {
            this.threadPoolSize = threadPoolSize;
            return this;
        }

        public Builder backgroundTaskExecutionFrequencyMs(final Integer backgroundTaskExecutionFrequencyMs) {
            this.backgroundTaskExecutionFrequencyMs = backgroundTaskExecutionFrequencyMs;
            return this;
        }

        public Builder configSyncFrequencyMs(final Integer configSyncFrequencyMs) {
            this.configSyncFrequencyMs = configSyncFrequencyMs;
            return this;
        }

        public Builder resyncFrequencyMs(final Integer resyncFrequencyMs) {
            this.resyncFrequencyMs = resyncFrequencyMs;
            return this;
        }

        public Builder fullResyncFrequencyMs(final Integer fullResyncFrequencyMs) {
            this.fullResyncFrequencyMs = fullResyncFrequencyMs;
            return this;
        }

        public Builder vxStorageSyncSchedulePollTimeInSecs(final Integer vxStorageSyncSchedulePollTimeInSecs) {
            this.vxStorageSyncSchedulePollTimeInSecs = vxStorageSyncSchedulePollTimeInSecs;
            return this;
        }

        public Builder connectTimeoutMs(final Integer connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Builder readTimeoutMs(final Integer readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        public Builder recorderDiscoveryTimeoutSecs(final Integer recorderDiscoveryTimeoutSecs) {
            this.recorderDiscoveryTimeoutSecs = recorderDiscoveryTimeoutSecs;
            return this;
        }

        public Builder maxDeviceContactAttempts(final Integer maxDeviceContactAttempts) {
            this.maxDeviceContactAttempts = maxDeviceContactAttempts;
            return this;
        }

        public Builder pollRetryTimeoutMs(final Integer pollRetryTimeoutMs) {
            this.pollRetryTimeoutMs = pollRetryTimeoutMs;
            return this;
        }

        public Builder forceHttp(final Boolean forceHttp) {
            this.forceHttp = forceHttp;
            return this;
        }

        public RecorderManagerConfig build() {
            return new RecorderManagerConfig(threadPoolSize, backgroundTaskExecutionFrequencyMs, configSyncFrequencyMs, resyncFrequencyMs, fullResyncFrequencyMs, vxStorageSyncSchedulePollTimeInSecs, connectTimeoutMs, readTimeoutMs, recorderDiscoveryTimeoutSecs, maxDeviceContactAttempts, pollRetryTimeoutMs, forceHttp);
        }
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecorderManagerConfig)) {
            return false;
        }
        final RecorderManagerConfig that = (RecorderManagerConfig) other;
        return Objects.equal(this.threadPoolSize, that.threadPoolSize)
                && Objects.equal(this.backgroundTaskExecutionFrequencyMs, that.backgroundTaskExecutionFrequencyMs)
                && Objects.equal(this.configSyncFrequencyMs, that.configSyncFrequencyMs)
                && Objects.equal(this.resyncFrequencyMs, that.resyncFrequencyMs)
                && Objects.equal(this.fullResyncFrequencyMs, that.fullResyncFrequencyMs)
                && Objects.equal(this.vxStorageSyncSchedulePollTimeInSecs, that.vxStorageSyncSchedulePollTimeInSecs)
                && Objects.equal(this.connectTimeoutMs, that.connectTimeoutMs)
                && Objects.equal(this.readTimeoutMs, that.readTimeoutMs)
                && Objects.equal(this.recorderDiscoveryTimeoutSecs, that.recorderDiscoveryTimeoutSecs)
                && Objects.equal(this.maxDeviceContactAttempts, that.maxDeviceContactAttempts)
                && Objects.equal(this.pollRetryTimeoutMs, that.pollRetryTimeoutMs)
                && Objects.equal(this.forceHttp, that.forceHttp);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(threadPoolSize, backgroundTaskExecutionFrequencyMs, configSyncFrequencyMs, resyncFrequencyMs, fullResyncFrequencyMs, vxStorageSyncSchedulePollTimeInSecs, connectTimeoutMs, readTimeoutMs, recorderDiscoveryTimeoutSecs, maxDeviceContactAttempts, pollRetryTimeoutMs, forceHttp);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RecorderManagerConfig.class)
                .add("threadPoolSize", threadPoolSize)
                .add("backgroundTaskExecutionFrequencyMs", backgroundTaskExecutionFrequencyMs)
                .add("configSyncFrequencyMs", configSyncFrequencyMs)
                .add("resyncFrequencyMs", resyncFrequencyMs)
                .add("fullResyncFrequencyMs", fullResyncFrequencyMs)
                .add("vxStorageSyncSchedulePollTimeInSecs", vxStorageSyncSchedulePollTimeInSecs)
                .add("connectTimeoutMs", connectTimeoutMs)
                .add("readTimeoutMs", readTimeoutMs)
                .add("recorderDiscoveryTimeoutSecs", recorderDiscoveryTimeoutSecs)
                .add("maxDeviceContactAttempts", maxDeviceContactAttempts)
                .add("pollRetryTimeoutMs", pollRetryTimeoutMs)
                .add("forceHttp", forceHttp)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(final RecorderManagerConfig copy) {
        return new Builder(copy);
    }
}
