package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Contains DeviceSettings related to a specific CameraStream
 *
 */
public class VideoStreamSettings {

    /**
     * Identifier for the video stream settings
     */
    private final String id;

    /**
     * DeviceSettings for the stream
     */
    private final Map<DeviceSetting.SettingType, DeviceSetting> settings;

    /**
     * Base protected constructor which accepts a builder and constructs the settings
     *
     * @param builder   Pre-constructed builder
     */
    protected VideoStreamSettings(final BaseBuilder<?> builder) {
        // id must be non-null (NullPointerException) and non-empty (IllegalStateException).
        Preconditions.checkNotNull(builder.id, "Missing required attribute: id");
        Preconditions.checkState(!builder.id.isEmpty(), "Missing required attribute: id");
        this.id = builder.id;
        // The builder's map is used directly, not copied. Changes made through the same builder
        // after build() show in the built instance, and repeated builds share one map.
        this.settings = builder.settings;
    }

    /**
     * Returns the identifier of these settings
     *
     * @return  Identifier of the stream these settings apply to
     */
    public String getId() {
        return this.id;
    }

    public Optional<DeviceSetting> getSetting(final DeviceSetting.SettingType name) {
        // A type with no stored setting yields an empty Optional.
        return Optional.ofNullable(settings.get(name));
    }

    /**
     * Returns a builder for building a new instance of the video stream settings
     *
     * @param id    Identifier for the video stream settings
     * @return      Builder for new video stream settings
     */
    public static Builder builder(final String id) {
        return new Builder(id);
    }

    /**
     * Returns a pre-populated builder for building a new instance
     *
     * @return  Pre-populated builder for constructing new instance
     */
    public Builder copyBuilder() {
        // The new builder owns a fresh HashMap, so edits to it do not touch this instance. The
        // DeviceSetting objects themselves are shared.
        Builder newBuilder = new Builder(id);
        newBuilder.getSettings().putAll(this.settings);

        return newBuilder;
    }

    /**
     * Simple builder implementation which retains the current settings
     *
     */
    public static class Builder extends BaseBuilder<Builder> {

        /**
         * Base constructor to initialize the identifier and settings map
         *
         * @param id    Identifier for the settings
         */
        public Builder(final String id) {
            super(id);
        }

        /**
         * Creates a new instance of {@link VideoStreamSettings} based on the current settings
         * @return  Newly created VideoStreamSettings
         */
        public VideoStreamSettings build() {
            return new VideoStreamSettings(this);
        }
    }

    /**
     * Base implementation for building VideoStreamSettings instances
     *
     * @param <T> Type of the base builder
     */
    protected static class BaseBuilder<T extends BaseBuilder<?>> {

        /**
         * Associated stream identifier
         */
        private final String id;

        /**
         * Settings for the video stream
         */
        private final Map<DeviceSetting.SettingType, DeviceSetting> settings;

        /**
         * Base constructor for setting the id and allocating a map for storing device settings
         *
         * @param id    Identifier of the video stream
         */
        protected BaseBuilder(final String id) {
            this.id = id;
            this.settings = new HashMap<>();
        }

        /**
         * Accessor for the settings
         *
         * @return  Map of settings
         */
        protected Map<DeviceSetting.SettingType, DeviceSetting> getSettings() {
            return settings;
        }

        /**
         * Adds a device-settings to the current settings
         *
         * @param setting   Non-conflicting setting
         * @return          Builder for chaining
         */
        public T withSetting(final DeviceSetting setting) {
            Preconditions.checkNotNull(setting);
            // Settings are keyed by type. Adding a second setting of the same type throws
            // IllegalArgumentException, and replaceSetting is the way to overwrite one.
            Preconditions.checkArgument(!settings.containsKey(setting.getType()));
            settings.put(setting.getType(), setting);

            // Unchecked cast. It is valid only when T is the concrete builder's own class, as with
            // Builder extends BaseBuilder<Builder>.
            return (T)this;
        }

        /**
         * Updates or adds a device-setting in the current settings
         *
         * @param setting   Setting to add or update
         * @return          Builder for chaining
         */
        public T replaceSetting(final DeviceSetting setting) {
            Preconditions.checkNotNull(setting);
            // Overwrites any existing setting of the same type.
            settings.put(setting.getType(), setting);

            return (T)this;
        }

        /**
         * Removes a DeviceSetting from the current settings
         *
         * @param type  Type of settings to remove
         * @return      Builder for chaining
         */
        public T removeSetting(final DeviceSetting.SettingType type) {
            // Removing a type that is not present does nothing.
            settings.remove(type);

            return (T)this;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("id", this.id)
                .add("settings", this.settings)
                .toString();
    }
}
