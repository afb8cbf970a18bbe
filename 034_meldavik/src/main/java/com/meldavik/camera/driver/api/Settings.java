/*
 * Holds at most one DeviceSetting per setting type in a map keyed by that type. A Builder fills
 * the map with add, replace and remove operations. build() wraps the builder's own map, not a
 * copy, so later builder changes also show in the built Settings; copyBuilder() copies the entries
 * into a fresh builder instead.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class Settings {
    private final Map<DeviceSetting.SettingType, DeviceSetting> settings;

    protected Settings(Map<DeviceSetting.SettingType, DeviceSetting> settings) {
        this.settings = settings;
    }

    /**
     * Returns empty when no setting of that type was added.
     */
    public Optional<DeviceSetting> getSetting(DeviceSetting.SettingType name) {
        return Optional.ofNullable(settings.get(name));
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies the entries into the new builder's own map, so editing that builder leaves this
     * Settings unchanged.
     */
    public Builder copyBuilder() {
        Builder newBuilder = new Builder();
        newBuilder.getSettings().putAll(this.settings);
        return newBuilder;
    }

    public static class Builder {
        private final Map<DeviceSetting.SettingType, DeviceSetting> settings = new HashMap<>();

        public Settings build() {
            return new Settings(settings);
        }

        protected Map<DeviceSetting.SettingType, DeviceSetting> getSettings() {
            return settings;
        }

        public Builder withSetting(DeviceSetting setting) {
            Preconditions.checkNotNull(setting);
            // A second setting of a type already present throws IllegalArgumentException;
            // replaceSetting is the way to overwrite one.
            Preconditions.checkArgument(!settings.containsKey(setting.getType()));
            settings.put(setting.getType(), setting);
            return this;
        }

        public Builder replaceSetting(DeviceSetting setting) {
            Preconditions.checkNotNull(setting);
            settings.put(setting.getType(), setting);
            return this;
        }

        public Builder removeSetting(DeviceSetting.SettingType type) {
            // Removing a type that is absent leaves the map unchanged.
            settings.remove(type);
            return this;
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("settings", settings)
                .toString();
    }
}
