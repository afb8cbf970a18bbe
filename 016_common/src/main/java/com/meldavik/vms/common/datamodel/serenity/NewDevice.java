/*
 * Holds a device resource of type NEW_DEVICE with an id, an Ip, a DeviceTypeEnum and seven
 * optional string or URI values. Both Jackson and the Builder construct it through the private
 * creator. The creator wraps the optional values in Guava Optional and stores id, ip and type
 * exactly as given, with no null check. The JSON keys are literal strings repeated in the creator,
 * the getters and toString rather than shared constants, so renaming a key means changing each
 * place. The JSON key "type" is backed by the deviceType field.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;

import java.net.URI;

public class NewDevice extends SerenityResource {

    private final String id;
    private final Ip ip;
    private final DeviceTypeEnum deviceType;
    private final Optional<String> baseVersion;
    private final Optional<URI> ddfLocation;
    private final Optional<String> model;
    private final Optional<String> name;
    private final Optional<URI> onvifEntry;
    private final Optional<String> serial;
    private final Optional<String> version;

    /**
     * Parameters are in alphabetical JSON-key order, and Builder.build passes its values
     * positionally in that same order. Several parameters share the type String or URI, so
     * swapping two of them would still compile but would mix up values.
     */
    @JsonCreator
    private NewDevice(@JsonProperty("base_version") String _baseVersion,
                      @JsonProperty("ddf_location") URI _ddfLocation,
                      @JsonProperty("id") String _id,
                      @JsonProperty("ip") Ip _ip,
                      @JsonProperty("model") String _model,
                      @JsonProperty("name") String _name,
                      @JsonProperty("onvif_entry") URI _onvifEntry,
                      @JsonProperty("serial") String _serial,
                      @JsonProperty("type") DeviceTypeEnum _type,
                      @JsonProperty("version") String _version) {

        // Passes null where NewExport passes an etag, so no such value is taken from JSON or the
        // Builder.
        super(ResourceTypeEnum.NEW_DEVICE, null);

        // No checks are made here. A null id, ip or type is stored as null, and its getter returns
        // null rather than an absent Optional.
        id = _id;
        ip = _ip;
        deviceType = _type;
        // Only these seven values are wrapped. A missing one becomes Optional.absent(), so
        // getModel() is never null even when no model was given.
        model = Optional.fromNullable(_model);
        name = Optional.fromNullable(_name);
        onvifEntry = Optional.fromNullable(_onvifEntry);
        serial = Optional.fromNullable(_serial);
        baseVersion = Optional.fromNullable(_baseVersion);
        ddfLocation = Optional.fromNullable(_ddfLocation);
        version = Optional.fromNullable(_version);
    }

    @JsonProperty("base_version")
    public Optional<String> getBaseVersion() {
        return baseVersion;
    }

    @JsonProperty("ddf_location")
    public Optional<URI> getDdfLocation() {
        return ddfLocation;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("ip")
    public Ip getIp() {
        return ip;
    }

    @JsonProperty("model")
    public Optional<String> getModel() {
        return model;
    }

    @JsonProperty("name")
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty("onvif_entry")
    public Optional<URI> getOnvifEntry() {
        return onvifEntry;
    }

    @JsonProperty("serial")
    public Optional<String> getSerial() {
        return serial;
    }

    /**
     * Reads deviceType. The JSON key and the Builder method are both named type, while the field
     * is named deviceType.
     */
    @JsonProperty("type")
    public DeviceTypeEnum getType() {
        return deviceType;
    }

    @JsonProperty("version")
    public Optional<String> getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object other) {

        if (this == other) {
            return true;
        }

        if (!(other instanceof NewDevice)) {
            return false;
        }

        NewDevice that = (NewDevice) other;
        // Compares all ten fields plus the base state. Objects.equal handles the possibly null id,
        // ip and deviceType without throwing.
        return  super.equals(other) &&
                Objects.equal(baseVersion, that.baseVersion) &&
                Objects.equal(ddfLocation, that.ddfLocation) &&
                Objects.equal(id, that.id) &&
                Objects.equal(ip, that.ip) &&
                Objects.equal(model, that.model) &&
                Objects.equal(name, that.name) &&
                Objects.equal(onvifEntry, that.onvifEntry) &&
                Objects.equal(serial, that.serial) &&
                Objects.equal(deviceType, that.deviceType) &&
                Objects.equal(version, that.version);
    }

    @Override
    public int hashCode() {
        // Sums the base hash with a hash over the same ten fields that equals uses, so equal
        // devices hash alike.
        return super.hashCode() + Objects.hashCode(
                baseVersion,
                ddfLocation,
                id,
                ip,
                model,
                name,
                onvifEntry,
                serial,
                deviceType,
                version);
    }

    @Override
    public String toString() {
        // Labels the deviceType value as "type" to match its JSON key.
        return super.toStringHelper()
                .add("base_version", baseVersion)
                .add("ddf_location", ddfLocation)
                .add("id", id)
                .add("ip", ip)
                .add("model", model)
                .add("name", name)
                .add("onvif_entry", onvifEntry)
                .add("serial", serial)
                .add("type", deviceType)
                .add("version", version)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String baseVersion;
        private URI ddfLocation;
        private String id;
        private Ip ip;
        private String model;
        private String name;
        private URI onvifEntry;
        private String serial;
        /**
         * Named type to match the JSON key; its value becomes the object's deviceType.
         */
        private DeviceTypeEnum type;
        private String version;

        private Builder() {

        }

        /**
         * The argument order must match the creator's alphabetical parameter order.
         */
        public NewDevice build() {
            return new NewDevice(baseVersion, ddfLocation, id, ip, model, name, onvifEntry, serial, type, version);
        }

        public Builder baseVersion(final String baseVersion) {
            this.baseVersion = baseVersion;
            return this;
        }

        public Builder ddfLocation(final URI ddfLocation) {
            this.ddfLocation = ddfLocation;
            return this;
        }

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder ip(final Ip ip) {
            this.ip = ip;
            return this;
        }

        public Builder model(final String model) {
            this.model = model;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder onvifEntry(final URI onvifEntry) {
            this.onvifEntry = onvifEntry;
            return this;
        }

        public Builder serial(final String serial) {
            this.serial = serial;
            return this;
        }

        public Builder type(final DeviceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder version(final String version) {
            this.version = version;
            return this;
        }
    }
}
