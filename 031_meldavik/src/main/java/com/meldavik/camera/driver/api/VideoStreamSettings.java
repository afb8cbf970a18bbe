/*
 * Holds a stream id plus at most one DeviceSetting per SettingType, assembled through a self-typed
 * builder that subclasses can extend. The built object uses the builder's own map rather than a
 * copy, so settings changed on that builder after build still show up in it. copyBuilder starts a
 * fresh map for edits.
 */
package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DeviceSetting.SettingType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class VideoStreamSettings {

    private final String id;
    private final Map<SettingType, DeviceSetting> settings;

    /**
     * A null id throws NullPointerException, and an empty id throws IllegalStateException.
     */
    protected VideoStreamSettings(BaseBuilder<?> builder) {

        Preconditions.checkNotNull(builder.id,
                "Missing required attribute: id");
        Preconditions.checkState(!builder.id.isEmpty(),
                "Missing required attribute: id");
        this.id = builder.id;
        this.settings = builder.settings;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    public Optional<DeviceSetting> getSetting(SettingType name) {
        return Optional.ofNullable(this.settings.get(name));
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /**
     * Using putAll into the new builder's own HashMap keeps edits on the copy from reaching this
     * instance.
     */
    public Builder copyBuilder() {
        Builder newBuilder = new Builder(this.id);
        newBuilder.getSettings().putAll(this.settings);
        return newBuilder;
    }

    public static class Builder extends BaseBuilder<Builder> {

        public Builder(String id) {
            super(id);
        }

        public VideoStreamSettings build() {
            return new VideoStreamSettings(this);
        }
    }

    /**
     * T is the concrete builder type, so chained calls return that type; the (T) casts rely on
     * subclasses passing themselves as T, as Builder does.
     */
    protected static class BaseBuilder<T extends BaseBuilder<?>> {

        private final String id;
        private final Map<SettingType, DeviceSetting> settings;

        protected BaseBuilder(String id) {

            this.id = id;
            this.settings = new HashMap<SettingType, DeviceSetting>();
        }

        protected Map<SettingType, DeviceSetting> getSettings() {
            return this.settings;
        }

        /**
         * A second setting of the same type is rejected with IllegalArgumentException;
         * replaceSetting overwrites instead.
         */
        public T withSetting(DeviceSetting setting) {
            Preconditions.checkNotNull(setting);
            Preconditions.checkArgument(!this.settings.containsKey(setting.
                    getType()));
            this.settings.put(setting.getType(), setting);
            return (T) this;
        }

        public T replaceSetting(DeviceSetting setting) {
            Preconditions.checkNotNull(setting);
            this.settings.put(setting.getType(), setting);
            return (T) this;
        }

        /**
         * Does nothing if no setting of that type exists.
         */
        public T removeSetting(SettingType type) {
            this.settings.remove(type);
            return (T) this;
        }
    }

    @Override
    public String toString() {

        return MoreObjects.toStringHelper(getClass())
                .add("id", id)
                .add("settings", settings)
                .toString();
    }
}
