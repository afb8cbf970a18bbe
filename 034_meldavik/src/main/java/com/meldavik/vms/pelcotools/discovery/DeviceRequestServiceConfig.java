/*
 * Holds the discovery service's settings in final fields: a thread pool size, two model list
 * strings, a model mapping, a pattern string and four millisecond timeouts. Instances are created
 * in one of two ways. Jackson calls the annotated constructor, or the nested Builder starts from
 * defaults or from an existing instance and then calls the same constructor. Because both paths
 * share that constructor, no stored value is ever null. The Field constants give one set of key
 * names to the constructor, the getters and toString, and equals and hashCode cover all nine
 * values.
 */
package com.meldavik.vms.pelcotools.discovery;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

/**
 * Configuration items for the discovery service
 */

@SuppressWarnings("unused")
public class DeviceRequestServiceConfig {

    private final Integer discoverThreadPoolSize;

    private final String rebootModelList;

    private final String timeSettingsModelList;

    /**
     * The constructor stores the map it is given without copying it, and Builder(original) hands
     * that same instance to the new builder.
     */
    private final Map<String, String> modelTypeMapping;

    /**
     * Stored as text only; nothing in this class parses or matches it.
     */
    private final String blockMulticastAddressChanges;

    private final Integer streamSettingRequestTimeOutMs;

    /**
     * The field name differs from its JSON key, getter and builder method, which all use
     * discoveryTimeoutMs through Field.DISCOVERY_TIMEOUT_MS.
     */
    private final Integer discoverySrvTimeoutMs;

    private final Integer backupSettingConnectTimeOutMs;

    private final Integer backupSettingReadTimeOutMs;

    /**
     * Jackson binds each parameter by its Field key, so a key missing from the JSON arrives as
     * null and fails the checks below. Every property is therefore required in JSON, while the
     * Builder fills in defaults.
     */
    @JsonCreator
    public DeviceRequestServiceConfig(@JsonProperty( Field.DISCOVER_THREAD_POOL_SIZE ) final Integer discoverThreadPoolSize,
                                      @JsonProperty( Field.REBOOT_MODEL_LIST ) final String rebootModelList,
                                      @JsonProperty( Field.TIME_SETTINGS_MODEL_LIST ) final String timeSettingsModelList,
                                      @JsonProperty( Field.MODEL_TYPE_MAPPING )final Map<String, String> modelTypeMapping,
                                      @JsonProperty( Field.BLOCK_MULTICAST_ADDRESS_CHANGES )final String blockMulticastAddressChanges,
                                      @JsonProperty( Field.STREAM_SETTING_REQUEST_TIME_OUT_MS )final Integer streamSettingRequestTimeOutMs,
                                      @JsonProperty( Field.DISCOVERY_TIMEOUT_MS )final Integer discoverySrvTimeoutMs,
                                      @JsonProperty( Field.BACKUP_SETTING_CONNECT_TIME_OUT_MS ) final Integer backupSettingConnectTimeOutMs,
                                      @JsonProperty( Field.BACKUP_SETTING_READ_TIME_OUT_MS )final Integer backupSettingReadTimeOutMs
                                      ) {

        // checkNotNull returns its argument, or throws NullPointerException with a message naming
        // the key. For example, a null pool size gives "discoverThreadPoolSize (Integer) is a
        // required field". The checks run in parameter order, so only the first null is reported.
        // Zero or negative numbers pass unchecked.
        this.discoverThreadPoolSize = Preconditions.checkNotNull(discoverThreadPoolSize, Field.DISCOVER_THREAD_POOL_SIZE + " (Integer) is a required field");
        this.rebootModelList = Preconditions.checkNotNull(rebootModelList, Field.REBOOT_MODEL_LIST + " (String) is a required field");
        this.timeSettingsModelList = Preconditions.checkNotNull(timeSettingsModelList, Field.TIME_SETTINGS_MODEL_LIST + " (String) is a required field");
        this.modelTypeMapping = Preconditions.checkNotNull(modelTypeMapping, Field.MODEL_TYPE_MAPPING + " (Map<String, String>) is a required field");
        this.blockMulticastAddressChanges = Preconditions.checkNotNull(blockMulticastAddressChanges, Field.BLOCK_MULTICAST_ADDRESS_CHANGES + " (String) is a required field");
        this.streamSettingRequestTimeOutMs = Preconditions.checkNotNull(streamSettingRequestTimeOutMs, Field.STREAM_SETTING_REQUEST_TIME_OUT_MS + " (Integer) is a required field");
        this.discoverySrvTimeoutMs = Preconditions.checkNotNull(discoverySrvTimeoutMs, Field.DISCOVERY_TIMEOUT_MS + " (Integer) is a required field");
        this.backupSettingConnectTimeOutMs = Preconditions.checkNotNull(backupSettingConnectTimeOutMs, Field.BACKUP_SETTING_CONNECT_TIME_OUT_MS + " (Integer) is a required field");
        this.backupSettingReadTimeOutMs = Preconditions.checkNotNull(backupSettingReadTimeOutMs, Field.BACKUP_SETTING_READ_TIME_OUT_MS + " (Integer) is a required field");
    }

    /**
     * These are the JSON key names shared by the constructor parameters, the getter annotations
     * and the toString labels. Changing a constant changes both the accepted input and the written
     * output.
     */
    public static final class Field {

        public static final String DISCOVER_THREAD_POOL_SIZE = "discoverThreadPoolSize";
        public static final String REBOOT_MODEL_LIST = "rebootModelList";
        public static final String TIME_SETTINGS_MODEL_LIST = "timeSettingsModelList";
        public static final String MODEL_TYPE_MAPPING = "modelTypeMapping";
        public static final String BLOCK_MULTICAST_ADDRESS_CHANGES = "blockMulticastAddressChanges";
        public static final String STREAM_SETTING_REQUEST_TIME_OUT_MS = "streamSettingRequestTimeOutMs";
        public static final String DISCOVERY_TIMEOUT_MS = "discoveryTimeoutMs";
        public static final String BACKUP_SETTING_CONNECT_TIME_OUT_MS = "backupSettingConnectTimeOutMs";
        public static final String BACKUP_SETTING_READ_TIME_OUT_MS = "backupSettingReadTimeOutMs";
    }

    /**
     * Each getter carries the same key as its constructor parameter, so a serialized instance
     * reads back through the constructor with the same values.
     */
    @JsonProperty( Field.DISCOVER_THREAD_POOL_SIZE )
    public Integer getDiscoverThreadPoolSize() {

        return discoverThreadPoolSize;
    }

    @JsonProperty( Field.REBOOT_MODEL_LIST )
    public String getRebootModelList() {

        return rebootModelList;
    }

    @JsonProperty( Field.TIME_SETTINGS_MODEL_LIST )
    public String getTimeSettingsModelList() {

        return timeSettingsModelList;
    }

    @JsonProperty( Field.MODEL_TYPE_MAPPING )
    public Map<String, String> getModelTypeMapping() {

        return modelTypeMapping;
    }

    @JsonProperty( Field.BLOCK_MULTICAST_ADDRESS_CHANGES )
    public String getBlockMulticastAddressChanges() {

        return blockMulticastAddressChanges;
    }

    @JsonProperty( Field.STREAM_SETTING_REQUEST_TIME_OUT_MS )
    public Integer getStreamSettingRequestTimeOutMs() {

        return streamSettingRequestTimeOutMs;
    }

    /**
     * The method name follows the JSON key rather than the field name discoverySrvTimeoutMs.
     */
    @JsonProperty( Field.DISCOVERY_TIMEOUT_MS )
    public Integer getDiscoveryTimeoutMs() {

        return discoverySrvTimeoutMs;
    }

    @JsonProperty( Field.BACKUP_SETTING_CONNECT_TIME_OUT_MS )
    public Integer getBackupSettingConnectTimeOutMs() {

        return backupSettingConnectTimeOutMs;
    }

    @JsonProperty( Field.BACKUP_SETTING_READ_TIME_OUT_MS )
    public Integer getBackupSettingReadTimeOutMs() {

        return backupSettingReadTimeOutMs;
    }

    /**
     * A mutable builder that does no checking until build(). A new builder starts from the
     * defaults below, so a config built without setters is complete.
     */
    @SuppressWarnings( "unused" )
    public static class Builder {

        /**
         * Defaults: a pool size of 25, empty model lists, an empty immutable map, 3000 ms for the
         * stream and both backup timeouts, and 5000 ms for discovery.
         */
        private Integer discoverThreadPoolSize = 25;
        private String rebootModelList = "";
        private String timeSettingsModelList = "";
        private Map<String, String> modelTypeMapping = Collections.emptyMap();
        /**
         * Default pattern string, kept as given.
         */
        private String blockMulticastAddressChanges = "1[.]9[.]2[.].*";
        private Integer streamSettingRequestTimeOutMs = 3000;
        private Integer discoverySrvTimeoutMs = 5000;
        private Integer backupSettingConnectTimeOutMs = 3000;
        private Integer backupSettingReadTimeOutMs = 3000;

        public Builder() {
        }

        /**
         * Copies all nine values through the public getters, so the copy matches the original
         * until a setter is called.
         */
        public Builder(DeviceRequestServiceConfig original) {
            this.discoverThreadPoolSize = original.getDiscoverThreadPoolSize();
            this.rebootModelList = original.getRebootModelList();
            this.timeSettingsModelList = original.getTimeSettingsModelList();
            this.modelTypeMapping = original.getModelTypeMapping();
            this.blockMulticastAddressChanges = original.getBlockMulticastAddressChanges();
            this.streamSettingRequestTimeOutMs = original.getStreamSettingRequestTimeOutMs();
            this.discoverySrvTimeoutMs = original.getDiscoveryTimeoutMs();
            this.backupSettingConnectTimeOutMs = original.getBackupSettingConnectTimeOutMs();
            this.backupSettingReadTimeOutMs = original.getBackupSettingReadTimeOutMs();
        }

        /**
         * The setters store the value as given and return this for chaining. A null is accepted
         * here but makes build() throw.
         */
        public Builder discoverThreadPoolSize(Integer discoverThreadPoolSize) {
            this.discoverThreadPoolSize = discoverThreadPoolSize;
            return this;
        }

        public Builder rebootModelList(String rebootModelList) {
            this.rebootModelList = rebootModelList;
            return this;
        }

        public Builder timeSettingsModelList(String timeSettingsModelList) {
            this.timeSettingsModelList = timeSettingsModelList;
            return this;
        }

        public Builder modelTypeMapping(Map<String, String> modelTypeMapping) {
            this.modelTypeMapping = modelTypeMapping;
            return this;
        }

        public Builder blockMulticastAddressChanges(String blockMulticastAddressChanges) {
            this.blockMulticastAddressChanges = blockMulticastAddressChanges;
            return this;
        }

        public Builder streamSettingRequestTimeOutMs(Integer streamSettingRequestTimeOutMs) {
            this.streamSettingRequestTimeOutMs = streamSettingRequestTimeOutMs;
            return this;
        }

        /**
         * Sets discoverySrvTimeoutMs, which getDiscoveryTimeoutMs returns.
         */
        public Builder discoveryTimeoutMs(Integer discoverySrvTimeoutMs) {
            this.discoverySrvTimeoutMs = discoverySrvTimeoutMs;
            return this;
        }

        public Builder backupSettingConnectTimeOutMs (Integer backupSettingConnectTimeOutMs) {
            this.backupSettingConnectTimeOutMs = backupSettingConnectTimeOutMs;
            return this;
        }

        public Builder backupSettingReadTimeOutMs (Integer backupSettingReadTimeOutMs) {
            this.backupSettingReadTimeOutMs = backupSettingReadTimeOutMs;
            return this;
        }

        /**
         * Passes the current values to the validating constructor, so a null set through any
         * setter fails here with the key named. Each call returns a new instance, and the builder
         * can be changed and built again.
         */
        public DeviceRequestServiceConfig build() {
            return new DeviceRequestServiceConfig(discoverThreadPoolSize,
                                                  rebootModelList,
                                                  timeSettingsModelList,
                                                  modelTypeMapping,
                                                  blockMulticastAddressChanges,
                                                  streamSettingRequestTimeOutMs,
                                                  discoverySrvTimeoutMs,
                                                  backupSettingConnectTimeOutMs,
                                                  backupSettingReadTimeOutMs);
        }
    }

    @Override
    public boolean equals(final Object other) {
        // Returns early when the object is compared with itself.
        if (this == other) {
            return true;
        }

        // instanceof is false for null, so comparing with null returns false. An instance of a
        // subclass can compare equal.
        if (!(other instanceof DeviceRequestServiceConfig)) {
            return false;
        }

        DeviceRequestServiceConfig that = (DeviceRequestServiceConfig) other;
        // Objects.equal tolerates nulls, and the map is compared by its entries through
        // Map.equals. Two configs are equal only when all nine values match.
        return Objects.equal(this.discoverThreadPoolSize, that.discoverThreadPoolSize) &&
                Objects.equal(this.rebootModelList, that.rebootModelList) &&
                Objects.equal(this.timeSettingsModelList, that.timeSettingsModelList) &&
                Objects.equal(this.modelTypeMapping, that.modelTypeMapping) &&
                Objects.equal(this.blockMulticastAddressChanges, that.blockMulticastAddressChanges) &&
                Objects.equal(this.streamSettingRequestTimeOutMs, that.streamSettingRequestTimeOutMs) &&
                Objects.equal(this.discoverySrvTimeoutMs, that.discoverySrvTimeoutMs) &&
                Objects.equal(this.backupSettingConnectTimeOutMs, that.backupSettingConnectTimeOutMs) &&
                Objects.equal(this.backupSettingReadTimeOutMs, that.backupSettingReadTimeOutMs);
    }

    @Override
    public int hashCode() {
        // Hashes the same nine fields that equals compares, so equal configs give equal hash
        // codes.
        return Objects.hashCode(discoverThreadPoolSize,
                                rebootModelList,
                                timeSettingsModelList,
                                modelTypeMapping,
                                blockMulticastAddressChanges,
                                streamSettingRequestTimeOutMs,
                                discoverySrvTimeoutMs,
                                backupSettingConnectTimeOutMs,
                                backupSettingReadTimeOutMs);
    }

    @Override
    public String toString() {
        // Labels each value with its Field key, so log output uses the same names as the JSON, for
        // example discoveryTimeoutMs for discoverySrvTimeoutMs.
        return MoreObjects.toStringHelper(DeviceRequestServiceConfig.class)
                .add(Field.DISCOVER_THREAD_POOL_SIZE, discoverThreadPoolSize)
                .add(Field.REBOOT_MODEL_LIST, rebootModelList)
                .add(Field.TIME_SETTINGS_MODEL_LIST, timeSettingsModelList)
                .add(Field.MODEL_TYPE_MAPPING, modelTypeMapping)
                .add(Field.BLOCK_MULTICAST_ADDRESS_CHANGES, blockMulticastAddressChanges)
                .add(Field.STREAM_SETTING_REQUEST_TIME_OUT_MS, streamSettingRequestTimeOutMs)
                .add(Field.DISCOVERY_TIMEOUT_MS, discoverySrvTimeoutMs)
                .add(Field.BACKUP_SETTING_CONNECT_TIME_OUT_MS, backupSettingConnectTimeOutMs)
                .add(Field.BACKUP_SETTING_READ_TIME_OUT_MS, backupSettingReadTimeOutMs)
                .omitNullValues()
                .toString();
    }

    /**
     * Starts from the defaults; build() then gives a complete config with no setter calls.
     */
    public static Builder builder() {

        return new Builder();
    }

    /**
     * Starts from an existing config. For example, builder(cfg).discoveryTimeoutMs(8000).build()
     * returns a new config equal to cfg except that getDiscoveryTimeoutMs() returns 8000.
     */
    public static Builder builder(DeviceRequestServiceConfig copy) {

        return new Builder(copy);
    }
}
