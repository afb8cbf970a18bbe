/*
 * Holds immutable ONVIF driver settings bound to JSON through Jackson. The annotated constructor
 * reads eight keys named in Field, and the annotated getters write the same keys back out. Every
 * value is required and is rejected with a NullPointerException when absent, so JSON missing any
 * key fails to load. The nested Builder supplies a default for each value and goes through the
 * same constructor, so built instances obey the same non-null rule. equals, hashCode and toString
 * all cover all eight fields.
 */
package com.meldavik.camera.driver.onvif;

import static com.google.common.base.Preconditions.checkNotNull;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.util.Collections;
import java.util.Map;

public class OnvifDriverConfig {
	 /**
	  * These keys are shared by the constructor parameters and the getters, so changing one
	  * renames the key for both reading and writing.
	  */
	 public static final class Field {
	        public static final String VENDORS = "vendors";
	        public static final String EVENTS = "events";
	        public static final String ENABLE_PROFILE_S_CONFORMANCE_MODE = "enable_profile_s_conformance_mode";
	        public static final String CONFIG_REQUEST_TIMEOUT_MS = "config_request_timeout_ms";
	        public static final String BASE_MULTICAST_PORT = "base_multicast_port";
	        public static final String ENABLE_METADATA = "enable_metadata";
	        public static final String HTTP_READ_TIMEOUT_SECS = "http_read_timeout_secs";
	        public static final String HTTP_CONNECT_TIMEOUT_SECS = "http_connect_timeout_secs";
	    }

	    /**
	     * Map of vendor names to config
	     */
	    private final Map<String, OnvifVendorConfig> vendorConfig;

	    /**
	     * OnvifDriverConfiguration reads its namespaces and topic list from this value to build
	     * event topics.
	     */
	    private final OnvifEventConfig eventConfig;

	    private final Boolean profileSConformanceMode;

	    /**
	     * Milliseconds; the Builder default is 3000.
	     */
	    private final Integer configRequestTimeoutMs;

	    /**
	     * The Builder default is 51567.
	     */
	    private final Integer baseMulticastRtpPort;

	    private final Boolean enableMetadata;

	    /**
	     * Seconds, unlike configRequestTimeoutMs; the Builder defaults are 30 for read and 5 for
	     * connect.
	     */
	    private final Integer httpReadTimeoutSeconds;

	    private final Integer httpConnectTimeoutSeconds;

	    /**
	     * Each argument is checked before it is stored, in parameter order, so the exception
	     * message names the first missing field. Guava's checkNotNull throws NullPointerException
	     * carrying that message.
	     */
	    @JsonCreator
	    public OnvifDriverConfig(
	            @JsonProperty(Field.VENDORS) Map<String, OnvifVendorConfig> vendorConfig,
	            @JsonProperty(Field.EVENTS) OnvifEventConfig eventConfig,
	            @JsonProperty(Field.ENABLE_PROFILE_S_CONFORMANCE_MODE) Boolean profileSConformanceMode,
	            @JsonProperty(Field.CONFIG_REQUEST_TIMEOUT_MS) Integer configRequestTimeoutMs,
	            @JsonProperty(Field.BASE_MULTICAST_PORT) Integer baseMulticastRtpPort,
	            @JsonProperty(Field.ENABLE_METADATA) Boolean enableMetadata,
	            @JsonProperty(Field.HTTP_READ_TIMEOUT_SECS) Integer httpReadTimeoutSeconds,
	            @JsonProperty(Field.HTTP_CONNECT_TIMEOUT_SECS) Integer httpConnectTimeoutSeconds) {
	        checkNotNull(vendorConfig, "vendorConfig (Map<String, OnvifVendorConfig>) is a required field");
	        this.vendorConfig = vendorConfig;

	        checkNotNull(eventConfig, "eventConfig (OnvifEventConfig) is a required field");
	        this.eventConfig = eventConfig;

	        checkNotNull(profileSConformanceMode, "profileSConformanceMode (Boolean) is a required field");
	        this.profileSConformanceMode = profileSConformanceMode;

	        checkNotNull(configRequestTimeoutMs, "configRequestTimeoutMs (Integer) is a required field");
	        this.configRequestTimeoutMs = configRequestTimeoutMs;

	        checkNotNull(baseMulticastRtpPort, "baseMulticastRtpPort (Integer) is a required field");
	        this.baseMulticastRtpPort = baseMulticastRtpPort;

	        checkNotNull(enableMetadata, "enableMetadata (Boolean) is a required field");
	        this.enableMetadata = enableMetadata;

	        checkNotNull(httpReadTimeoutSeconds, "httpReadTimeoutSeconds (Integer) is a required field");
	        this.httpReadTimeoutSeconds = httpReadTimeoutSeconds;

	        checkNotNull(httpConnectTimeoutSeconds, "httpConnectTimeoutSeconds (Integer) is a required field");
	        this.httpConnectTimeoutSeconds = httpConnectTimeoutSeconds;
	    }

	    @JsonProperty(Field.VENDORS)
	    public Map<String, OnvifVendorConfig> getVendorConfig() {
	        return vendorConfig;
	    }

	    @JsonProperty(Field.EVENTS)
	    public OnvifEventConfig getEventConfig() {
	        return eventConfig;
	    }

	    @JsonProperty(Field.ENABLE_PROFILE_S_CONFORMANCE_MODE)
	    public Boolean isProfileSConformanceMode() {
	        return profileSConformanceMode;
	    }

	    @JsonProperty(Field.CONFIG_REQUEST_TIMEOUT_MS)
	    public Integer getConfigRequestTimeoutMs() {
	        return configRequestTimeoutMs;
	    }

	    @JsonProperty(Field.BASE_MULTICAST_PORT)
	    public Integer getBaseMulticastRtpPort() {
	        return baseMulticastRtpPort;
	    }

	    @JsonProperty(Field.ENABLE_METADATA)
	    public Boolean isEnableMetadata() {
	        return enableMetadata;
	    }

	    @JsonProperty(Field.HTTP_READ_TIMEOUT_SECS)
	    public Integer getHttpReadTimeoutSeconds() {
	        return httpReadTimeoutSeconds;
	    }

	    @JsonProperty(Field.HTTP_CONNECT_TIMEOUT_SECS)
	    public Integer getHttpConnectTimeoutSeconds() {
	        return httpConnectTimeoutSeconds;
	    }

	    /**
	     * Starts from defaults so a caller sets only what differs. Because build calls the checked
	     * constructor, passing null to any setter makes build throw rather than fall back to the
	     * default.
	     */
	    public static class Builder {
	        /**
	         * By default there are no vendor overrides; Collections.emptyMap is immutable.
	         */
	        private Map<String, OnvifVendorConfig> vendorConfig = Collections.emptyMap();

	        /**
	         * The event config defaults to whatever OnvifEventConfig's own builder produces.
	         */
	        private OnvifEventConfig eventConfig = OnvifEventConfig.builder().build();

	        private Boolean profileSConformanceMode = false;

	        private Integer configRequestTimeoutMs = 3000;

	        private Integer baseMulticastRtpPort = 51567;

	        private Boolean enableMetadata = true;

	        private Integer httpReadTimeoutSeconds = 30;

	        private Integer httpConnectTimeoutSeconds = 5;

	        public Builder() {
	        }

	        /**
	         * Copies each value from original. The vendor map and the event config are the same
	         * instances, not copies, because the getters return the fields directly. For example,
	         * builder(cfg).baseMulticastRtpPort(6000).build() yields a config that differs from
	         * cfg only in that port.
	         */
	        public Builder(OnvifDriverConfig original) {

	            this.vendorConfig = original.getVendorConfig();
	            this.eventConfig = original.getEventConfig();
	            this.profileSConformanceMode = original.isProfileSConformanceMode();
	            this.configRequestTimeoutMs = original.getConfigRequestTimeoutMs();
	            this.baseMulticastRtpPort = original.getBaseMulticastRtpPort();
	            this.enableMetadata = original.isEnableMetadata();
	            this.httpReadTimeoutSeconds = original.getHttpReadTimeoutSeconds();
	            this.httpConnectTimeoutSeconds = original.getHttpConnectTimeoutSeconds();
	        }

	        public Builder vendorConfig(Map<String, OnvifVendorConfig> vendorConfig) {
	            this.vendorConfig = vendorConfig;
	            return this;
	        }

	        public Builder eventConfig(OnvifEventConfig eventConfig) {
	            this.eventConfig = eventConfig;
	            return this;
	        }

	        public Builder profileSConformanceMode(Boolean profileSConformanceMode) {
	            this.profileSConformanceMode = profileSConformanceMode;
	            return this;
	        }

	        public Builder configRequestTimeoutMs(Integer configRequestTimeoutMs) {
	            this.configRequestTimeoutMs = configRequestTimeoutMs;
	            return this;
	        }

	        public Builder baseMulticastRtpPort(Integer baseMulticastRtpPort) {
	            this.baseMulticastRtpPort = baseMulticastRtpPort;
	            return this;
	        }

	        public Builder enableMetadata(Boolean enableMetadata) {
	            this.enableMetadata = enableMetadata;
	            return this;
	        }

	        public Builder httpReadTimeoutSeconds(Integer httpReadTimeoutSeconds) {
	            this.httpReadTimeoutSeconds = httpReadTimeoutSeconds;
	            return this;
	        }

	        public Builder httpConnectTimeoutSeconds(Integer httpConnectTimeoutSeconds) {
	            this.httpConnectTimeoutSeconds = httpConnectTimeoutSeconds;
	            return this;
	        }

	        /**
	         * Passes the current values to the constructor, so its null checks apply here. Fields
	         * are not reset afterwards, so one builder can produce several configs.
	         */
	        public OnvifDriverConfig build() {
	            return new OnvifDriverConfig(
	                    vendorConfig,
	                    eventConfig,
	                    profileSConformanceMode,
	                    configRequestTimeoutMs,
	                    baseMulticastRtpPort,
	                    enableMetadata,
	                    httpReadTimeoutSeconds,
	                    httpConnectTimeoutSeconds);
	        }
	    }

	    @Override
	    public boolean equals(Object other) {
	        if (this == other) {
	            return true;
	        }

	        // instanceof is false for null, so equals(null) returns false.
	        if (!(other instanceof OnvifDriverConfig)) {
	            return false;
	        }

	        OnvifDriverConfig that = (OnvifDriverConfig) other;

	        // Guava's Objects.equal is null-tolerant, although the constructor already guarantees
	        // non-null fields.
	        if (!Objects.equal(vendorConfig, that.vendorConfig)) {
	            return false;
	        }

	        if (!Objects.equal(eventConfig, that.eventConfig)) {
	            return false;
	        }

	        // The remaining six comparisons are joined with &&, so evaluation stops at the first
	        // difference.
	        return Objects.equal(profileSConformanceMode, that.profileSConformanceMode) &&
	                Objects.equal(configRequestTimeoutMs, that.configRequestTimeoutMs) &&
	                Objects.equal(baseMulticastRtpPort, that.baseMulticastRtpPort) &&
	                Objects.equal(enableMetadata, that.enableMetadata) &&
	                Objects.equal(httpReadTimeoutSeconds, that.httpReadTimeoutSeconds) &&
	                Objects.equal(httpConnectTimeoutSeconds, that.httpConnectTimeoutSeconds);
	    }

	    @Override
	    public int hashCode() {
	        // Hashes exactly the fields that equals compares, so equal configs always have equal
	        // hashes.
	        return Objects.hashCode(
	                vendorConfig,
	                eventConfig,
	                profileSConformanceMode,
	                configRequestTimeoutMs,
	                baseMulticastRtpPort,
	                enableMetadata,
	                httpReadTimeoutSeconds,
	                httpConnectTimeoutSeconds);
	    }

	    @Override
	    public String toString() {
	        // The constructor rejects nulls, so omitNullValues drops nothing here and all eight
	        // fields always appear. The nested configs print through their own toString.
	        return MoreObjects.toStringHelper(OnvifDriverConfig.class)
	                .add("vendorConfig", vendorConfig)
	                .add("eventConfig", eventConfig)
	                .add("profileSConformanceMode", profileSConformanceMode)
	                .add("configRequestTimeoutMs", configRequestTimeoutMs)
	                .add("baseMulticastRtpPort", baseMulticastRtpPort)
	                .add("enableMetadata", enableMetadata)
	                .add("httpReadTimeoutSeconds", httpReadTimeoutSeconds)
	                .add("httpConnectTimeoutSeconds", httpConnectTimeoutSeconds)
	                .omitNullValues()
	                .toString();
	    }

	    public static Builder builder() {
	        return new Builder();
	    }

	    /**
	     * Returns a Builder preloaded from copy, with the sharing described on the copy
	     * constructor.
	     */
	    public static Builder builder(OnvifDriverConfig copy) {
	        return new Builder(copy);
	    }
}
