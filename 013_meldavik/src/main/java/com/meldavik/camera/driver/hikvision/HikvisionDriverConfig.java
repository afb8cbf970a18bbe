/*
 * Holds immutable driver settings with one required request timeout in milliseconds. The value is
 * read from JSON under config_request_time_out_ms or set through Builder, whose default is 3000.
 * Equality, hashing and toString use that single value.
 */
package com.meldavik.camera.driver.hikvision;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

public class HikvisionDriverConfig {
    private final Integer configRequestTimeOutMs;

    public static final class Field {
        public static final String CONFIG_REQUEST_TIME_OUT_MS = "config_request_time_out_ms";
    }

    @JsonCreator
    public HikvisionDriverConfig(
            @JsonProperty(Field.CONFIG_REQUEST_TIME_OUT_MS) Integer configRequestTimeOutMs) {
        // A JSON document without the field, or a builder given null, fails here with
        // NullPointerException.
        Preconditions.checkNotNull(configRequestTimeOutMs, "configRequestTimeOutMs (Integer) is a required field");
        this.configRequestTimeOutMs = configRequestTimeOutMs;
    }

    @JsonProperty(Field.CONFIG_REQUEST_TIME_OUT_MS)
    public Integer getConfigRequestTimeOutMs() {
        return configRequestTimeOutMs;
    }

    public static class Builder {
        /**
         * This default applies when the builder is never given a value.
         */
        private Integer configRequestTimeOutMs = 3000;

        public Builder() {}

        /**
         * Copies an existing config so its value can be changed before building.
         */
        public Builder(HikvisionDriverConfig original) {
            this.configRequestTimeOutMs = original.getConfigRequestTimeOutMs();
        }

        public Builder configRequestTimeOutMs(Integer configRequestTimeOutMs) {
            this.configRequestTimeOutMs = configRequestTimeOutMs;
            return this;
        }

        /**
         * Goes through the public constructor, so the null check also applies to built configs.
         */
        public HikvisionDriverConfig build() {
            return new HikvisionDriverConfig(
                    this.configRequestTimeOutMs
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof HikvisionDriverConfig)) {
            return false;
        }

        final HikvisionDriverConfig that = (HikvisionDriverConfig) other;
        // Two configs are equal exactly when their timeouts are equal.
        return Objects.equal(this.configRequestTimeOutMs, that.configRequestTimeOutMs);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                configRequestTimeOutMs
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(HikvisionDriverConfig.class)
                .add("configRequestTimeOutMs", configRequestTimeOutMs)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(HikvisionDriverConfig copy) {
        return new Builder(copy);
    }
}
