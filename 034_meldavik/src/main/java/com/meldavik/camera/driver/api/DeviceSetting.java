package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * One setting of a camera or stream: its type, value, and, where the device tells them, the values
 * it accepts (a list, or a minimum and maximum) and its default. Values keep the type the driver
 * gave them (Integer, String, BigDecimal, Boolean, Resolution ...); readers name the type they
 * expect.
 */
public class DeviceSetting {

    public enum SettingType {
        NAME,
        ENCODING,
        PROFILE,
        RESOLUTION,
        FRAMERATE,
        BITRATE,
        RATECONTROL,
        GOP,
        MULTICAST_IP,
        MULTICAST_PORT,
        SMART_COMPRESSION_LEVEL,
        DYNAMIC_GOP_ENABLED_PRIMARY,
        DYNAMIC_GOP_ENABLED_SECONDARY,
        MAX_GOP_LENGTH_PRIMARY,
        MAX_GOP_LENGTH_SECONDARY,
        ENCODER_PTZ_ENABLED,
        ENCODER_PTZ_CONTROL_PROTOCOL
    }

    private final SettingType type;
    private final Object value;
    private final List<Object> validValues;
    private final Object minValue;
    private final Object maxValue;
    private final Object defaultValue;

    private DeviceSetting(Builder<?> builder) {
        this.type = builder.type;
        this.value = builder.value;
        this.validValues = builder.validValues;
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
        this.defaultValue = builder.defaultValue;
    }

    public SettingType getType() {
        return type;
    }

    /**
     * The cast to T is unchecked; a wrong T fails with ClassCastException where the value is used.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> getValue() {
        return Optional.ofNullable((T) value);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<List<T>> getValidValues() {
        return Optional.ofNullable((List<T>) validValues);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getMinValue() {
        return Optional.ofNullable((T) minValue);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getMaxValue() {
        return Optional.ofNullable((T) maxValue);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<T> getDefaultValue() {
        return Optional.ofNullable((T) defaultValue);
    }

    /**
     * A builder holding every value of this setting, for making modified copies.
     */
    public <T> Builder<T> copyBuilder() {
        return builder(this);
    }

    public static <T> Builder<T> builder(SettingType type) {
        return new Builder<>(type);
    }

    public static <T> Builder<T> builder(DeviceSetting copy) {
        Builder<T> builder = new Builder<>(copy.type);
        builder.value = copy.value;
        builder.validValues = copy.validValues;
        builder.minValue = copy.minValue;
        builder.maxValue = copy.maxValue;
        builder.defaultValue = copy.defaultValue;
        return builder;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DeviceSetting)) {
            return false;
        }
        DeviceSetting that = (DeviceSetting) other;
        return type == that.type && Objects.equals(value, that.value) && Objects.equals(validValues, that.validValues)
                && Objects.equals(minValue, that.minValue) && Objects.equals(maxValue, that.maxValue)
                && Objects.equals(defaultValue, that.defaultValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value, validValues, minValue, maxValue, defaultValue);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DeviceSetting.class).add("type", type).add("value", value)
                .add("validValues", validValues).add("minValue", minValue).add("maxValue", maxValue)
                .add("defaultValue", defaultValue).omitNullValues().toString();
    }

    /**
     * T is the type of the setting's values.
     */
    public static class Builder<T> {
        private final SettingType type;
        private Object value;
        private List<Object> validValues;
        private Object minValue;
        private Object maxValue;
        private Object defaultValue;

        private Builder(SettingType type) {
            this.type = Objects.requireNonNull(type);
        }

        public Builder<T> setValue(T value) {
            this.value = value;
            return this;
        }

        /**
         * A null collection leaves the valid values unknown.
         */
        public Builder<T> setValidValues(Collection<? extends T> validValues) {
            this.validValues = validValues == null ? null : ImmutableList.copyOf(validValues);
            return this;
        }

        public Builder<T> setMinValue(T minValue) {
            this.minValue = minValue;
            return this;
        }

        public Builder<T> setMaxValue(T maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public Builder<T> setDefaultValue(T defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public DeviceSetting build() {
            return new DeviceSetting(this);
        }
    }
}
