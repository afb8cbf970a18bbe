/*
 * Models a device resource as an immutable JSON value. It holds identity, model and serial, state
 * and type, versions, network address, discovery and control locations, and enabled and
 * commissioned flags, on top of the etag, links and embedded resources held by SerenityResource.
 * Jackson builds instances through the private creator, and Builder.build calls the same
 * constructor, so nulls are handled alike on both paths: optional text and URI values are wrapped
 * in Optional, null links become an empty map, and the remaining fields are stored unchecked.
 * Builder.copy followed by setters produces a modified copy. equals, hashCode and toString each
 * cover the same fifteen fields plus the superclass state.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.Id;
import com.meldavik.vms.common.datamodel.JsonDbProperty;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.types.Ip;

import java.net.URI;
import java.net.URL;

public class Device extends SerenityResource {

    /**
     * Property names shared by the creator parameters, the getters and toString; Field re-exposes
     * most of them, and DevicePatch uses its NAME, ENABLED and VERSION.
     */
    private static final String BASE_VERSION_PROPERTY_NAME = "base_version";
    private static final String ID_PROPERTY_NAME = "id";
    private static final String MODEL_PROPERTY_NAME = "model";
    private static final String NAME_PROPERTY_NAME = "name";
    private static final String SERIAL_PROPERTY_NAME = "serial";
    private static final String STATE_PROPERTY_NAME = "state";
    private static final String TYPE_PROPERTY_NAME = "type";
    private static final String VERSION_PROPERTY_NAME = "version";
    private static final String DDF_LOCATION_PROPERTY_NAME = "ddf_location";
    private static final String IP_PROPERTY_NAME = "ip";
    private static final String ONVIF_ENTRY_PROPERTY_NAME = "onvif_entry";
    private static final String POSITION_CONTROL_PROPERTY_NAME = "position_control_url";
    private static final String LENS_CONTROL_PROPERTY_NAME = "lens_control_url";
    private static final String ENABLED_PROPERTY_NAME = "enabled";

    /**
     * No null check is made on the id in the constructor or the builder.
     */
    @Id(ID_PROPERTY_NAME)
    private final String id;
    private final Optional<String> model;
    private final Optional<String> serial;
    private final DeviceStateEnum state;
    private final DeviceTypeEnum type;
    private final Optional<String> baseVersion;
    private final Optional<String> name;
    private final Optional<String> version;
    private final Optional<URI> ddfLocation;
    /**
     * ip, state and type are stored as given and may be null; only the Optional fields turn null
     * into absent.
     */
    private final Ip ip;
    private final Optional<URI> onvifEntry;
    /**
     * The two control URLs are plain URLs rather than Optionals, so their getters can return null.
     */
    private final URL lensControlUrl;
    private final URL positionControlUrl;
    /**
     * Primitive flags: with Jackson's default settings a JSON body that omits them yields false,
     * and a new Builder also starts at false.
     */
    private final boolean enabled;
    private final boolean commissioned;

    public static final class Field {
        public static final String BASE_VERSION = BASE_VERSION_PROPERTY_NAME;
        public static final String ID = ID_PROPERTY_NAME;
        public static final String MODEL = MODEL_PROPERTY_NAME;
        public static final String NAME = NAME_PROPERTY_NAME;
        public static final String STATE = STATE_PROPERTY_NAME;
        public static final String TYPE = TYPE_PROPERTY_NAME;
        public static final String SERIAL = SERIAL_PROPERTY_NAME;
        public static final String IP = IP_PROPERTY_NAME;
        public static final String DDF_LOCATION = DDF_LOCATION_PROPERTY_NAME;
        public static final String ONVIF_ENTRY = ONVIF_ENTRY_PROPERTY_NAME;
        public static final String VERSION = VERSION_PROPERTY_NAME;
        public static final String ENABLED = ENABLED_PROPERTY_NAME;
        public static final String COMMISSIONED = "commissioned";
    }

    @JsonCreator
    private Device(@JsonProperty("etag") String etag,
                   @JsonProperty(ID_PROPERTY_NAME) String id,
                   @JsonProperty(MODEL_PROPERTY_NAME) String model,
                   @JsonProperty(SERIAL_PROPERTY_NAME) String serial,
                   @JsonProperty(STATE_PROPERTY_NAME) DeviceStateEnum state,
                   @JsonProperty(TYPE_PROPERTY_NAME) DeviceTypeEnum type,
                   @JsonProperty(BASE_VERSION_PROPERTY_NAME) String baseVersion,
                   @JsonProperty(NAME_PROPERTY_NAME) String name,
                   @JsonProperty(VERSION_PROPERTY_NAME) String version,
                   @JsonProperty(DDF_LOCATION_PROPERTY_NAME) URI ddfLocation,
                   @JsonProperty(IP_PROPERTY_NAME) Ip ip,
                   @JsonProperty(ONVIF_ENTRY_PROPERTY_NAME) URI onvifEntry,
                   @JsonProperty(POSITION_CONTROL_PROPERTY_NAME) URL positionControlUri,
                   @JsonProperty(LENS_CONTROL_PROPERTY_NAME) URL lensControlUri,
                   @JsonProperty(ENABLED_PROPERTY_NAME) boolean enabled,
                   @JsonProperty("_embedded") EmbeddedContainer embedded,
                   @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
        @JsonProperty("commissioned") boolean commissioned) {
        // A null links map is replaced by an empty one before it reaches the superclass, and the
        // resource type passed up is always DEVICE.
        super(ResourceTypeEnum.DEVICE, etag, links == null ? ImmutableMap.of() : links, embedded);
        this.id = id;
        this.ip = ip;
        this.state = state;
        this.type = type;
        this.positionControlUrl = positionControlUri;
        this.lensControlUrl = lensControlUri;
        this.enabled = enabled;
        this.commissioned = commissioned;

        // Each nullable text or URI value is wrapped so its getter returns absent rather than
        // null; for example, a JSON body without "serial" gives getSerial() equal to
        // Optional.absent().
        this.baseVersion = Optional.fromNullable(baseVersion);
        this.name = Optional.fromNullable(name);
        this.serial = Optional.fromNullable(serial);
        this.version = Optional.fromNullable(version);
        this.model = Optional.fromNullable(model);
        this.ddfLocation = Optional.fromNullable(ddfLocation);
        this.onvifEntry = Optional.fromNullable(onvifEntry);

    }

    @JsonProperty(ID_PROPERTY_NAME)
    public String getId() {
        return id;
    }

    @JsonProperty(MODEL_PROPERTY_NAME)
    public Optional<String> getModel() {
        return model;
    }

    @JsonProperty(SERIAL_PROPERTY_NAME)
    public Optional<String> getSerial() {
        return serial;
    }

    /**
     * Declared final, so subclasses cannot change how the state is reported.
     */
    @JsonProperty(STATE_PROPERTY_NAME)
    public final DeviceStateEnum getState() {
        return state;
    }

    @JsonProperty(TYPE_PROPERTY_NAME)
    public DeviceTypeEnum getType() {
        return this.type;
    }

    @JsonProperty(BASE_VERSION_PROPERTY_NAME)
    public Optional<String> getBaseVersion() {
        return this.baseVersion;
    }

    @JsonProperty(NAME_PROPERTY_NAME)
    public Optional<String> getName() {
        return this.name;
    }

    @JsonProperty(VERSION_PROPERTY_NAME)
    public Optional<String> getVersion() {
        return this.version;
    }

    @JsonProperty(IP_PROPERTY_NAME)
    public Ip getIp() {
        return this.ip;
    }

    @JsonProperty(ONVIF_ENTRY_PROPERTY_NAME)
    public Optional<URI> getOnvifEntry() {
        return onvifEntry;
    }

    /**
     * These two getters use JsonDbProperty instead of JsonProperty, while the creator reads both
     * URLs under the same names through JsonProperty.
     */
    @JsonDbProperty(LENS_CONTROL_PROPERTY_NAME)
    public URL getLensControlURL() {
        return lensControlUrl;
    }

    @JsonDbProperty(POSITION_CONTROL_PROPERTY_NAME)
    public URL getPositionControlURL() {
        return positionControlUrl;
    }

    @JsonProperty(ENABLED_PROPERTY_NAME)
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty(Field.COMMISSIONED)
    public boolean isCommissioned() {
        return commissioned;
    }

    @JsonProperty(DDF_LOCATION_PROPERTY_NAME)
    public Optional<URI> getDdfLocation() {
        return ddfLocation;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Device)) {
            return false;
        }

        Device that = (Device) other;

        // The boolean flags are compared through Objects.equal after autoboxing, which gives the
        // same result as comparing them directly.
        return super.equals(other)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.serial, that.serial)
                && Objects.equal(this.name, that.name)
                && Objects.equal(this.model, that.model)
                && Objects.equal(this.type, that.type)
                && Objects.equal(this.version, that.version)
                && Objects.equal(this.baseVersion, that.baseVersion)
                && Objects.equal(this.state, that.state)
                && Objects.equal(this.ip, that.ip)
                && Objects.equal(this.ddfLocation, that.ddfLocation)
                && Objects.equal(this.onvifEntry, that.onvifEntry)
                && Objects.equal(this.lensControlUrl, that.lensControlUrl)
                && Objects.equal(this.positionControlUrl, that.positionControlUrl)
                && Objects.equal(this.enabled, that.enabled)
                && Objects.equal(this.commissioned, that.commissioned);
    }

    @Override
    public int hashCode() {
        // baseVersion is hashed as its unwrapped value while the other Optionals are hashed whole;
        // equal Optionals hold equal values, so equal devices still get equal hashes.
        return super.hashCode() + Objects.hashCode(baseVersion.orNull(), id, model, name, serial, state, type,
                version, ip, ddfLocation, onvifEntry, lensControlUrl, positionControlUrl, enabled, commissioned);
    }

    @Override
    public String toString() {
        // baseVersion, ddfLocation, onvifEntry and the two control URLs are labelled with
        // camel-case names here rather than their JSON keys.
        return toStringHelper()
                .add(ID_PROPERTY_NAME, id)
                .add(SERIAL_PROPERTY_NAME, serial)
                .add(NAME_PROPERTY_NAME, name)
                .add(MODEL_PROPERTY_NAME, model)
                .add(TYPE_PROPERTY_NAME, type)
                .add(VERSION_PROPERTY_NAME, version)
                .add("baseVersion", baseVersion)
                .add(STATE_PROPERTY_NAME, state)
                .add(IP_PROPERTY_NAME, ip)
                .add("ddfLocation", ddfLocation)
                .add("onvifEntry", onvifEntry)
                .add("lensControlUrl", lensControlUrl)
                .add("positionControlUrl", positionControlUrl)
                .add(ENABLED_PROPERTY_NAME, enabled)
                .add(Field.COMMISSIONED, commissioned)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private String id;
        private String model;
        private boolean enabled;
        private String serial;
        private DeviceStateEnum state;
        private DeviceTypeEnum type;
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private String etag;
        private String baseVersion;
        private String name;
        private String version;
        private URI ddfLocation;
        private Ip ip;
        private URI onvifEntry;
        private URL positionControlURL;
        private URL lensControlURL;
        private ImmutableMap<SerenityRelationEnum, SerenityResource> embedded;
        private boolean commissioned;

        private Builder() {
        }

        public Builder copy(Device rep) {
            // Rejects a null source before any field is read.
            Preconditions.checkNotNull(rep);
            this.id = rep.id;
            this.ip = rep.ip;
            this.state = rep.state;
            this.type = rep.type;
            // etag, links and embedded come from the superclass, and their Optionals are unwrapped
            // to null so build treats them as unset.
            this.etag = rep.etag;
            this.links = rep.links.orNull();
            this.model = rep.model.orNull();
            this.serial = rep.serial.orNull();
            this.baseVersion = rep.baseVersion.orNull();
            this.name = rep.name.orNull();
            this.version = rep.version.orNull();
            this.lensControlURL = rep.lensControlUrl;
            this.positionControlURL = rep.positionControlUrl;
            this.ddfLocation = rep.ddfLocation.orNull();
            this.onvifEntry = rep.onvifEntry.orNull();
            this.enabled = rep.enabled;
            this.embedded = rep.embedded.orNull();
            this.commissioned = rep.commissioned;
            return this;
        }

        public Device build() {
            // Arguments must follow the constructor's parameter order: the position URL comes
            // before the lens URL, and links come after the embedded container.
            return new Device(etag, id, model, serial, state, type, baseVersion, name, version,
                    ddfLocation, ip, onvifEntry, positionControlURL, lensControlURL,
                    enabled, new EmbeddedContainer(embedded), links, commissioned);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            // A null list is rejected immediately; if links are never set, the constructor falls
            // back to an empty map.
            this.links = SerenityResource.toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder embedded(ImmutableMap<SerenityRelationEnum,SerenityResource> embedded) {
            this.embedded = embedded;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder serial(String serial) {
            this.serial = serial;
            return this;
        }

        public Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder type(DeviceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder baseVersion(String baseVersion) {
            this.baseVersion = baseVersion;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder ddfLocation(URI ddfLocation) {
            this.ddfLocation = ddfLocation;
            return this;
        }

        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        public Builder onvifEntry(URI onvifEntry) {
            this.onvifEntry = onvifEntry;
            return this;
        }

        /**
         * Sets only the lens URL; positionControlURL below takes a parameter of the same name but
         * sets the other field.
         */
        public Builder lensControlURL(URL serviceControlUrl) {
            this.lensControlURL = serviceControlUrl;
            return this;
        }

        public Builder positionControlURL(URL serviceControlUrl) {
            this.positionControlURL = serviceControlUrl;
            return this;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder commissioned(boolean commissioned) {
            this.commissioned = commissioned;
            return this;
        }
    }
}
