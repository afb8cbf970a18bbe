/*
 * Holds the driver's settings: two flags, a service port, two timeouts and a map of per-model
 * quirks keyed by string. Jackson builds it through the annotated constructor using the names in
 * Field, and the getters carry the same names so the object writes back to matching JSON. The
 * constructor requires all six values to be non-null, so a JSON document missing any key fails to
 * load. Builder starts from the values in Defaults or from an existing config, and its build goes
 * through that same constructor.
 */
package com.meldavik.camera.driver.meldavik;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.util.Collections;
import java.util.Map;

public class MeldavikDriverConfig {
    private final Boolean useSetVelocityUdp;
    private final Boolean applyResponseCurve;
    private final Integer servicePort;
    /**
     * Measured in seconds, unlike configRequestTimeOutMs beside it; the default is 10.
     */
    private final Integer timeoutSeconds;
    /**
     * Measured in milliseconds; the default of 3000 equals 3 seconds.
     */
    private final Integer configRequestTimeOutMs;
    /**
     * Stored as the reference passed in, not copied; the default is an immutable empty map, so
     * changing what getModels returns on a default config throws UnsupportedOperationException.
     */
    private final Map<String, MeldavikModelQuirks> models;
    
    /**
     * Starting values for a new Builder only; the constructor applies none of them and rejects
     * missing values instead.
     */
    public static final class Defaults {
        public static final Boolean USE_SET_VELOCITY_UDP = true;
        public static final Boolean APPLY_RESPONSE_CURVE = true;
        public static final Integer SERVICE_PORT = 80;
        public static final Integer TIMEOUT_SECONDS = 10;
        public static final Integer CONFIG_REQUEST_TIME_OUT_MS = 3000;
        public static final Map<String, MeldavikModelQuirks> MODELS = Collections.emptyMap(); 
    }
    
    /**
     * JSON keys shared by the constructor parameters and the getters; changing one here changes
     * both reading and writing.
     */
    public static final class Field {
        public static final String USE_SET_VELOCITY_UDP = "useSetVelocityUdp";
        public static final String APPLY_RESPONSE_CURVE = "applyResponseCurve";
        public static final String SERVICE_PORT = "servicePort";
        public static final String TIMEOUT_SECONDS = "timeoutSeconds";
        public static final String CONFIG_REQUEST_TIME_OUT_MS = "configRequestTimeOutMs";
        public static final String MODELS = "models";
    }
    

    @JsonCreator
    public MeldavikDriverConfig(
            @JsonProperty(Field.USE_SET_VELOCITY_UDP) Boolean useSetVelocityUdp
            , @JsonProperty(Field.APPLY_RESPONSE_CURVE) Boolean applyResponseCurve
            , @JsonProperty(Field.SERVICE_PORT) Integer servicePort
            , @JsonProperty(Field.TIMEOUT_SECONDS) Integer timeoutSeconds
            , @JsonProperty(Field.CONFIG_REQUEST_TIME_OUT_MS) Integer configRequestTimeOutMs
            , @JsonProperty(Field.MODELS) Map<String, MeldavikModelQuirks> models
    ) {
        // checkNotNull throws NullPointerException with this message, so a null value fails
        // construction from JSON and from build alike.
        Preconditions.checkNotNull(useSetVelocityUdp, "useSetVelocityUdp (Boolean) is a required field");
        this.useSetVelocityUdp = useSetVelocityUdp;

        Preconditions.checkNotNull(applyResponseCurve, "applyResponseCurve (Boolean) is a required field");
        this.applyResponseCurve = applyResponseCurve;

        Preconditions.checkNotNull(servicePort, "servicePort (Integer) is a required field");
        this.servicePort = servicePort;

        Preconditions.checkNotNull(timeoutSeconds, "timeoutSeconds (Integer) is a required field");
        this.timeoutSeconds = timeoutSeconds;

        Preconditions.checkNotNull(configRequestTimeOutMs, "configRequestTimeOutMs (Integer) is a required field");
        this.configRequestTimeOutMs = configRequestTimeOutMs;

        Preconditions.checkNotNull(models, "models (Map<String, MeldavikModelQuirks>) is a required field");
        this.models = models;

    }

    @JsonProperty(Field.USE_SET_VELOCITY_UDP)
    public Boolean isUseSetVelocityUdp() {
        return useSetVelocityUdp;
    }

    @JsonProperty(Field.APPLY_RESPONSE_CURVE)
    public Boolean isApplyResponseCurve() {
        return applyResponseCurve;
    }

    @JsonProperty(Field.SERVICE_PORT)
    public Integer getServicePort() {
        return servicePort;
    }

    @JsonProperty(Field.TIMEOUT_SECONDS)
    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }
    
    @JsonProperty(Field.CONFIG_REQUEST_TIME_OUT_MS)
    public Integer getConfigRequestTimeOutMs() {
        return configRequestTimeOutMs;
    }

    @JsonProperty(Field.MODELS)
    public Map<String, MeldavikModelQuirks> getModels() {
        return models;
    }

    public static class Builder {
        private Boolean useSetVelocityUdp = Defaults.USE_SET_VELOCITY_UDP;
        private Boolean applyResponseCurve = Defaults.APPLY_RESPONSE_CURVE;
        private Integer servicePort = Defaults.SERVICE_PORT;
        private Integer timeoutSeconds = Defaults.TIMEOUT_SECONDS;
        private Integer configRequestTimeOutMs = Defaults.CONFIG_REQUEST_TIME_OUT_MS;
        private Map<String, MeldavikModelQuirks> models = Defaults.MODELS;

        public Builder() {
        }

        /**
         * Copies each value from the given config; the models map is shared, not copied, so both
         * configs see the same map.
         */
        public Builder(MeldavikDriverConfig original) {
            this.useSetVelocityUdp = original.isUseSetVelocityUdp();
            this.applyResponseCurve = original.isApplyResponseCurve();
            this.servicePort = original.getServicePort();
            this.timeoutSeconds = original.getTimeoutSeconds();
            this.configRequestTimeOutMs = original.getConfigRequestTimeOutMs();
            this.models = original.getModels();
        }

        public Builder useSetVelocityUdp(Boolean useSetVelocityUdp) {
            this.useSetVelocityUdp = useSetVelocityUdp;
            return this;
        }

        public Builder applyResponseCurve(Boolean applyResponseCurve) {
            this.applyResponseCurve = applyResponseCurve;
            return this;
        }

        public Builder servicePort(Integer servicePort) {
            this.servicePort = servicePort;
            return this;
        }

        public Builder timeoutSeconds(Integer timeoutSeconds) {
            this.timeoutSeconds = timeoutSeconds;
            return this;
        }
        
        public Builder configRequestTimeOutMs(Integer configRequestTimeOutMs) {
            this.configRequestTimeOutMs = configRequestTimeOutMs;
            return this;
        }

        public Builder models(Map<String, MeldavikModelQuirks> models) {
            this.models = models;
            return this;
        }

        /**
         * A setter given null is accepted, but build then throws, because validation happens only
         * in the constructor.
         */
        public MeldavikDriverConfig build() {
            return new MeldavikDriverConfig(
                    this.useSetVelocityUdp
                    , this.applyResponseCurve
                    , this.servicePort
                    , this.timeoutSeconds
                    , this.configRequestTimeOutMs
                    , this.models
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        
        if (!(other instanceof MeldavikDriverConfig)) return false;
        
        final MeldavikDriverConfig that = (MeldavikDriverConfig) other;  
        // Compares all six fields by value; the models maps are compared by their entries through
        // Map.equals.
        return Objects.equal(this.useSetVelocityUdp, that.useSetVelocityUdp)
            && Objects.equal(this.applyResponseCurve, that.applyResponseCurve)
            && Objects.equal(this.servicePort, that.servicePort)
            && Objects.equal(this.timeoutSeconds, that.timeoutSeconds)
            && Objects.equal(this.configRequestTimeOutMs, that.configRequestTimeOutMs)
            && Objects.equal(this.models, that.models);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal configs always hash alike.
        return Objects.hashCode(
            this.useSetVelocityUdp,
            this.applyResponseCurve,
            this.servicePort,
            this.timeoutSeconds,
            this.configRequestTimeOutMs,
            this.models
        );
    }

    @Override
    public String toString() {
        // omitNullValues never drops a field here, since the constructor forbids nulls.
        return MoreObjects.toStringHelper(MeldavikDriverConfig.class)
                .add("useSetVelocityUdp", this.useSetVelocityUdp)
                .add("applyResponseCurve", this.applyResponseCurve)
                .add("servicePort", this.servicePort)
                .add("timeoutSeconds", this.timeoutSeconds)
                .add("configRequestTimeOutMs", this.configRequestTimeOutMs)
                .add("models", this.models)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        // A new builder holding the values from Defaults.
        return new Builder();
    }

    public static Builder builder(MeldavikDriverConfig copy) {
        // A builder seeded from the given config, for making a changed copy while leaving the
        // original as it is.
        return new Builder(copy);
    }

}
