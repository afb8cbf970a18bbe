/*
 * Carries the fields a client may send to change a device: name, enabled flag and version. Each is
 * read from JSON and kept as an Optional. A property that is missing or null comes back absent, so
 * callers can tell which fields were supplied. The getters write under the same keys Device uses,
 * through Device.Field.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Optional;

public class DevicePatch {

    private final Optional<String> name;
    private final Optional<Boolean> enabled;
    private final Optional<String> version;

    @JsonCreator
    private DevicePatch(@JsonProperty("name") String name,
                        @JsonProperty("enabled") Boolean enabled,
                        @JsonProperty("version") String version) {
        // it may or may not have values
        this.name = Optional.fromNullable(name);
        // enabled is taken as a boxed Boolean so that a missing value stays absent instead of
        // turning into false.
        this.enabled = Optional.fromNullable(enabled);
        this.version = Optional.fromNullable(version);
    }

    @JsonProperty(Device.Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Device.Field.ENABLED)
    public Optional<Boolean> getEnabled() {
        return enabled;
    }

    @JsonProperty(Device.Field.VERSION)
    public Optional<String> getVersion() {
        return version;
    }
}
