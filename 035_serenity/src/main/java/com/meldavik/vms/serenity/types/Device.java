/*
 * Models a device as an immutable value that Jackson reads from and writes to JSON, and adds a
 * partial-update type for changing one. Incoming JSON reaches the @JsonCreator constructor, which
 * requires commissioned, id, ip, state and type and keeps every other property as a nullable
 * field; the getters wrap those in Optional. Builder offers the same construction path in code,
 * and its copy constructor turns an existing Device back into editable state so a changed copy can
 * be built. Field and FieldEnum name each JSON property, and FieldEnum also pairs each one with
 * its getter and a read/write mode. Patch holds only the writable subset and records which keys
 * were supplied, so a field set to null can be told apart from a field that was left out.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * The seven underscore-prefixed properties (type, last-modified time, system id, links, embedded,
 * limits, trash) go to SerenityResource; the fields below hold the device-specific properties. All
 * of them are final, so a changed device has to be built again through Builder.
 */
public class Device extends SerenityResource {

    /**
     * Only commissioned, id, ip, state and type are checked for null in the constructor. Every
     * other field here may hold null, which its getter reports as an empty Optional.
     */
    private final String         baseVersion;
    private final Boolean        commissioned;
    private final String         ddid;
    private final String         id;
    private final Ip             ip;
    private final Boolean        licenseRequired;
    private final String         model;
    private final String         name;
    private final String         password;
    private final String         passwordKey;
    private final Boolean        meldavikHardware;
    private final String         serial;
    private final DeviceStateEnum state;
    /**
     * Null and an empty list are different values here. Null means the property was absent and
     * getStatus returns empty, while an empty list is present and also takes part in equals.
     */
    private final ImmutableList<DeviceStatusEnum> status;
    private final DeviceTypeEnum type;
    private final String         username;
    private final String         vendor;
    private final String         version;
    private final Ip             vip;
    private final Hostname       hostname;
    private final Integer        port;
    private final String         driverType;
    private final String         driverData;
    private final ImmutableList<URI> endpoints;
    private final ImmutableList<String> licensedFeatures;

    @JsonCreator
    public Device(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("base_version") String baseVersion,
            @JsonProperty("commissioned") Boolean commissioned,
            @JsonProperty("ddid") String ddid,
            @JsonProperty("id") String id,
            @JsonProperty("ip") Ip ip,
            @JsonProperty("license_required") Boolean licenseRequired,
            @JsonProperty("model") String model,
            @JsonProperty("name") String name,
            @JsonProperty("password") String password,
            @JsonProperty("password_key") String passwordKey,
            @JsonProperty("meldavik_hardware") Boolean meldavikHardware,
            @JsonProperty("serial") String serial,
            @JsonProperty("state") DeviceStateEnum state,
            @JsonProperty("status") ImmutableList<DeviceStatusEnum> status,
            @JsonProperty("type") DeviceTypeEnum type,
            @JsonProperty("username") String username,
            @JsonProperty("vendor") String vendor,
            @JsonProperty("version") String version,
            @JsonProperty("vip") Ip vip,
            @JsonProperty("hostname") Hostname hostname,
            @JsonProperty("port") Integer port,
            @JsonProperty("driver_type") String driverType,
            @JsonProperty("driver_data") String driverData,
            @JsonProperty("endpoints") ImmutableList<URI> endpoints,
            @JsonProperty("licensed_features") ImmutableList<String> licensedFeatures
    ) {
        // Java requires the super call first. The base class stores the seven underscore-prefixed
        // properties before any device field is set.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.baseVersion = baseVersion;
        // Guava's checkNotNull throws NullPointerException with this message. A JSON body without
        // "commissioned", or a Builder that never set it, therefore fails here and produces no
        // object. The same holds for id, ip, state and type below.
        this.commissioned = Preconditions.checkNotNull(commissioned, "commissioned (Boolean) is a required field");
        this.ddid = ddid;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.ip = Preconditions.checkNotNull(ip, "ip (Ip) is a required field");
        this.licenseRequired = licenseRequired;
        this.model = model;
        this.name = name;
        this.password = password;
        this.passwordKey = passwordKey;
        this.meldavikHardware = meldavikHardware;
        this.serial = serial;
        this.state = Preconditions.checkNotNull(state, "state (DeviceStateEnum) is a required field");
        // The list is kept as given, with no copy. Its ImmutableList type means it cannot be
        // changed through this reference.
        this.status = status;
        this.type = Preconditions.checkNotNull(type, "type (DeviceTypeEnum) is a required field");
        this.username = username;
        this.vendor = vendor;
        this.version = version;
        this.vip = vip;
        this.hostname = hostname;
        this.port = port;
        this.driverType = driverType;
        this.driverData = driverData;
        this.endpoints = endpoints;
        this.licensedFeatures = licensedFeatures;
    }

    /**
     * NON_EMPTY lets Jackson leave the property out of the output when the value is empty, such as
     * an absent Optional. This getter also serves as the serializer for base_version.
     */
    @JsonProperty("base_version")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getBaseVersion() {
        // Optional.ofNullable maps a stored null to Optional.empty(), so callers never see null
        // from this getter.
        return Optional.ofNullable(baseVersion);
    }

    /**
     * This returns the boxed value directly, with no Optional, because the constructor has already
     * rejected null. The required getters getId, getIp, getState and getType follow the same
     * pattern.
     */
    @JsonProperty("commissioned")
    public Boolean isCommissioned() {
        return commissioned;
    }

    @JsonProperty("ddid")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDdid() {
        return Optional.ofNullable(ddid);
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("ip")
    public Ip getIp() {
        return ip;
    }

    @JsonProperty("license_required")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isLicenseRequired() {
        return Optional.ofNullable(licenseRequired);
    }

    @JsonProperty("model")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getModel() {
        return Optional.ofNullable(model);
    }

    @JsonProperty("name")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Like the other optional properties, the password is written under "password" whenever it is
     * present. Only toString masks it.
     */
    @JsonProperty("password")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    @JsonProperty("password_key")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPasswordKey() {
        return Optional.ofNullable(passwordKey);
    }

    @JsonProperty("meldavik_hardware")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isMeldavikHardware() {
        return Optional.ofNullable(meldavikHardware);
    }

    @JsonProperty("serial")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSerial() {
        return Optional.ofNullable(serial);
    }

    @JsonProperty("state")
    public DeviceStateEnum getState() {
        return state;
    }

    /**
     * This returns the stored list itself, wrapped in an Optional, and no copy is made.
     */
    @JsonProperty("status")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<DeviceStatusEnum>> getStatus() {
        return Optional.ofNullable(status);
    }

    @JsonProperty("type")
    public DeviceTypeEnum getType() {
        return type;
    }

    @JsonProperty("username")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    @JsonProperty("vendor")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVendor() {
        return Optional.ofNullable(vendor);
    }

    @JsonProperty("version")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }

    @JsonProperty("vip")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getVip() {
        return Optional.ofNullable(vip);
    }

    /**
     * The name the device is reached by, when it was added by name rather than by address.
     */
    @JsonProperty("hostname")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Hostname> getHostname() {
        return Optional.ofNullable(hostname);
    }

    /**
     * The port is stored exactly as received; nothing in Device checks its range. Range checking
     * happens only in Patch.validate.
     */
    @JsonProperty("port")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }

    /**
     * The id (a UUID in text form) of the driver that runs the device.
     */
    @JsonProperty("driver_type")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDriverType() {
        return Optional.ofNullable(driverType);
    }

    /**
     * What the driver stored about the device, opaque to everything else.
     */
    @JsonProperty("driver_data")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDriverData() {
        return Optional.ofNullable(driverData);
    }

    /**
     * The URIs the device is known by (e.g. the service addresses it was discovered at).
     */
    @JsonProperty("endpoints")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<URI>> getEndpoints() {
        return Optional.ofNullable(endpoints);
    }

    /**
     * The names of the licensable features the device holds a licence for.
     */
    @JsonProperty("licensed_features")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getLicensedFeatures() {
        return Optional.ofNullable(licensedFeatures);
    }

    /**
     * Collects values in mutable fields and validates nothing until build. At build time the
     * Device constructor throws if commissioned, id, ip, state or type is still null.
     */
    public static class Builder {

        /**
         * The type defaults to DEVICE, so a new Builder yields a device resource unless a subclass
         * or same-package code calls resourceType.
         */
        private ResourceTypeEnum                          resourceType    = ResourceTypeEnum.DEVICE;
        private DateTime                                  lastModified;
        private String                                    systemId;
        /**
         * These start as empty HashMaps, so the add and remove methods below can be used at once.
         * The HashMaps accept null keys and values, but build copies links and limits with
         * ImmutableMap.copyOf, which rejects nulls.
         */
        private Map<SerenityRelationEnum, URI>            links           = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource>            embedded        = new HashMap<>();
        private Map<String, SerenityResource> limits          = new HashMap<>();
        private Boolean                                   trash;
        private String                                    baseVersion;
        private Boolean                                   commissioned;
        private String                                    ddid;
        private String                                    id;
        private Ip                                        ip;
        private Boolean                                   licenseRequired;
        private String                                    model;
        private String                                    name;
        private String                                    password;
        private String                                    passwordKey;
        private Boolean                                   meldavikHardware;
        private String                                    serial;
        private DeviceStateEnum                           state;
        private ImmutableList<DeviceStatusEnum>            status;
        private DeviceTypeEnum                            type;
        private String                                    username;
        private String                                    vendor;
        private String                                    version;
        private Ip                                        vip;
        private Hostname                                  hostname;
        private Integer                                   port;
        private String                                    driverType;
        private String                                    driverData;
        private ImmutableList<URI>                        endpoints;
        private ImmutableList<String>                     licensedFeatures;

        public Builder() {}

        /**
         * Reads each value back through the public getters and unwraps the Optionals with
         * orElse(null). Building without further changes therefore gives a Device whose fields
         * equal the original's.
         */
        public Builder(Device original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // This merges into the still-empty maps, so after this step the builder holds exactly
            // the original's links, embedded resources and limits.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.baseVersion = original.getBaseVersion().orElse(null);
            // Required values come from the plain getters and need no unwrapping.
            this.commissioned = original.isCommissioned();
            this.ddid = original.getDdid().orElse(null);
            this.id = original.getId();
            this.ip = original.getIp();
            this.licenseRequired = original.isLicenseRequired().orElse(null);
            this.model = original.getModel().orElse(null);
            this.name = original.getName().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.passwordKey = original.getPasswordKey().orElse(null);
            this.meldavikHardware = original.isMeldavikHardware().orElse(null);
            this.serial = original.getSerial().orElse(null);
            this.state = original.getState();
            this.status = original.getStatus().orElse(null);
            this.type = original.getType();
            this.username =  original.getUsername().orElse(null);
            this.vendor = original.getVendor().orElse(null);
            this.version = original.getVersion().orElse(null);
            this.vip = original.getVip().orElse(null);
            this.hostname = original.getHostname().orElse(null);
            this.port = original.getPort().orElse(null);
            this.driverType = original.getDriverType().orElse(null);
            this.driverData = original.getDriverData().orElse(null);
            this.endpoints = original.getEndpoints().orElse(null);
            this.licensedFeatures = original.getLicensedFeatures().orElse(null);
        }

        /**
         * This setter is protected, unlike the others, so only subclasses and same-package code
         * can change the resource type away from DEVICE.
         */
        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Map.put replaces any earlier URI for the same relation, so each relation holds at most
         * one link.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * putAll keeps existing entries and overwrites only the keys the given map also holds. Use
         * clearLinks first to replace the whole map.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present does nothing.
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        /**
         * Unlike links and embedded, limits are keyed by a plain String.
         */
        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder baseVersion(String baseVersion) {
            this.baseVersion = baseVersion;
            return this;
        }

        /**
         * Leaving this null is allowed here, but build will then throw, because commissioned is
         * required.
         */
        public Builder commissioned(Boolean commissioned) {
            this.commissioned = commissioned;
            return this;
        }

        public Builder ddid(String ddid) {
            this.ddid = ddid;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder ip(Ip ip) {
            this.ip = ip;
            return this;
        }

        public Builder licenseRequired(Boolean licenseRequired) {
            this.licenseRequired = licenseRequired;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder passwordKey(String passwordKey) {
            this.passwordKey = passwordKey;
            return this;
        }

        public Builder meldavikHardware(Boolean meldavikHardware) {
            this.meldavikHardware = meldavikHardware;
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

        /**
         * This replaces the whole list. There is no method to add single status values.
         */
        public Builder status(ImmutableList<DeviceStatusEnum> status) {
            this.status = status;
            return this;
        }

        public Builder type(DeviceTypeEnum type) {
            this.type = type;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder vendor(String vendor) {
            this.vendor = vendor;
            return this;
        }

        public Builder version(String version) {
            this.version = version;
            return this;
        }

        public Builder vip(Ip vip) {
            this.vip = vip;
            return this;
        }

        public Builder hostname(Hostname hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder driverType(String driverType) {
            this.driverType = driverType;
            return this;
        }

        public Builder driverData(String driverData) {
            this.driverData = driverData;
            return this;
        }

        public Builder endpoints(ImmutableList<URI> endpoints) {
            this.endpoints = endpoints;
            return this;
        }

        public Builder licensedFeatures(ImmutableList<String> licensedFeatures) {
            this.licensedFeatures = licensedFeatures;
            return this;
        }

        /**
         * Replaces every link with the given collection; a null collection fails fast with
         * NullPointerException.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            // Clearing first gives this method replace semantics rather than merge semantics,
            // which differs from addLinks(Map).
            this.links.clear();
            // When two links share a relation, the later one wins. For example, two SerenityLink
            // values with the same rel and hrefs A then B leave only B.
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Each call constructs a new Device from the current values, so one builder can produce
         * several devices.
         */
        public Device build() {
            // links and limits are copied into ImmutableMaps, so later builder changes do not
            // reach them. The embedded map is passed as the builder's own HashMap.
            return new Device(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                baseVersion,
                commissioned,
                ddid,
                id,
                ip,
                licenseRequired,
                model,
                name,
                password,
                passwordKey,
                meldavikHardware,
                serial,
                state,
                status,
                type,
                username,
                vendor,
                version,
                vip,
                hostname,
                port,
                driverType,
                driverData,
                endpoints,
                licensedFeatures
            );
        }
    }

    public static final class Field {
        public static final String BASE_VERSION = "base_version";
        public static final String COMMISSIONED = "commissioned";
        public static final String DDID = "ddid";
        public static final String ID = "id";
        public static final String IP = "ip";
        public static final String LICENSE_REQUIRED = "license_required";
        public static final String MODEL = "model";
        public static final String NAME = "name";
        public static final String PASSWORD = "password";
        public static final String PASSWORD_KEY = "password_key";
        public static final String MELDAVIK_HARDWARE = "meldavik_hardware";
        public static final String SERIAL = "serial";
        public static final String STATE = "state";
        public static final String STATUS = "status";
        public static final String TYPE = "type";
        public static final String USERNAME = "username";
        public static final String VENDOR = "vendor";
        public static final String VERSION = "version";
        public static final String VIP = "vip";
        public static final String HOSTNAME = "hostname";
        public static final String PORT = "port";
        public static final String DRIVER_TYPE = "driver_type";
        public static final String DRIVER_DATA = "driver_data";
        public static final String ENDPOINTS = "endpoints";
        public static final String LICENSED_FEATURES = "licensed_features";

    }

    /**
     * Maps each JSON property name to its getter and to whether clients may read or write it. IP,
     * NAME, USERNAME, VERSION, HOSTNAME, PORT, DRIVER_TYPE and ENDPOINTS are RW, PASSWORD is W only,
     * and those nine writable fields match the fields of Patch.
     */
    public enum FieldEnum implements SerenityField<Device> {

        /**
         * Each constant holds the JSON name, a value class, a getter and a read/write mode. For
         * optional properties the accessor returns the Optional from the getter; for required ones
         * it returns the plain value. Callers of getAccessor must handle both shapes.
         */
        BASE_VERSION("base_version", String.class, Device::getBaseVersion, ReadWriteEnum.R),
        COMMISSIONED("commissioned", Boolean.class, Device::isCommissioned, ReadWriteEnum.R),
        DDID("ddid", String.class, Device::getDdid, ReadWriteEnum.R),
        ID("id", String.class, Device::getId, ReadWriteEnum.R),
        IP("ip", Ip.class, Device::getIp, ReadWriteEnum.RW),
        LICENSE_REQUIRED("license_required", Boolean.class, Device::isLicenseRequired, ReadWriteEnum.R),
        MODEL("model", String.class, Device::getModel, ReadWriteEnum.R),
        NAME("name", String.class, Device::getName, ReadWriteEnum.RW),
        PASSWORD("password", String.class, Device::getPassword, ReadWriteEnum.W),
        PASSWORD_KEY("password_key", String.class, Device::getPasswordKey, ReadWriteEnum.R),
        MELDAVIK_HARDWARE("meldavik_hardware", Boolean.class, Device::isMeldavikHardware, ReadWriteEnum.R),
        SERIAL("serial", String.class, Device::getSerial, ReadWriteEnum.R),
        STATE("state", DeviceStateEnum.class, Device::getState, ReadWriteEnum.R),
        /**
         * For the list properties (STATUS, ENDPOINTS, LICENSED_FEATURES) only the raw
         * ImmutableList class is recorded, not the element type.
         */
        STATUS("status", ImmutableList.class, Device::getStatus, ReadWriteEnum.R),
        TYPE("type", DeviceTypeEnum.class, Device::getType, ReadWriteEnum.R),
        USERNAME("username", String.class, Device::getUsername, ReadWriteEnum.RW),
        VENDOR("vendor", String.class, Device::getVendor, ReadWriteEnum.R),
        VERSION("version", String.class, Device::getVersion, ReadWriteEnum.RW),
        VIP("vip", Ip.class, Device::getVip, ReadWriteEnum.R),
        HOSTNAME("hostname", Hostname.class, Device::getHostname, ReadWriteEnum.RW),
        PORT("port", Integer.class, Device::getPort, ReadWriteEnum.RW),
        DRIVER_TYPE("driver_type", String.class, Device::getDriverType, ReadWriteEnum.RW),
        DRIVER_DATA("driver_data", String.class, Device::getDriverData, ReadWriteEnum.R),
        ENDPOINTS("endpoints", ImmutableList.class, Device::getEndpoints, ReadWriteEnum.RW),
        LICENSED_FEATURES("licensed_features", ImmutableList.class, Device::getLicensedFeatures, ReadWriteEnum.R);

        /**
         * These fields are assigned only in the enum constructor, so each constant keeps its
         * values for the life of the program.
         */
        private String                      name;
        private Class<?>                    type;
        private Function<Device, Object> accessor;
        private ReadWriteEnum               rw;

        FieldEnum(String name, Class<?> type, Function<Device, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<Device, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Holds a partial update to the nine writable device fields. The base class keeps a set of the
     * keys that were supplied, and a field counts as supplied only if its key is in that set,
     * whatever its value.
     */
    public static class Patch extends SerenityPatch {

        /**
         * A value here means something only together with its key. A null value whose key is
         * present asks for the field to be set to null, while a missing key leaves the field
         * untouched.
         */
        private Ip     ip;
        private String name;
        private String password;
        private String username;
        private String version;
        private Hostname hostname;
        private Integer port;
        private String driverType;
        private ImmutableList<URI> endpoints;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Keys and values are given separately and are not checked against each other. Each isXSet
         * method passes only its key name to isSet, so a value without its key reads as not set,
         * and a key without a value reads as set to null.
         */
        public Patch(Set<String> patchKeys, Ip ip, String name, String password, String username, String version,
                Hostname hostname, Integer port, String driverType, ImmutableList<URI> endpoints) {
            super(patchKeys);
            this.ip = ip;
            this.name = name;
            this.password = password;
            this.username = username;
            this.version = version;
            this.hostname = hostname;
            this.port = port;
            this.driverType = driverType;
            this.endpoints = endpoints;
        }

        /**
         * The key is recorded before the value is stored, so setIp(null) still marks ip as
         * supplied. For example, JSON {"ip": null} yields isIpSet() true with a null value.
         */
        @JsonProperty("ip")
        public Patch setIp(Ip ip) {
            // Key strings are the JSON property names. They must match the strings passed to isSet
            // below, or a supplied field would look unset.
            addKey("ip");
            this.ip = ip;
            return this;
        }

        @JsonProperty("name")
        public Patch setName(String name) {
            addKey("name");
            this.name = name;
            return this;
        }

        @JsonProperty("password")
        public Patch setPassword(String password) {
            addKey("password");
            this.password = password;
            return this;
        }

        @JsonProperty("username")
        public Patch setUsername(String username) {
            addKey("username");
            this.username = username;
            return this;
        }

        @JsonProperty("version")
        public Patch setVersion(String version) {
            addKey("version");
            this.version = version;
            return this;
        }

        @JsonProperty("hostname")
        public Patch setHostname(Hostname hostname) {
            addKey("hostname");
            this.hostname = hostname;
            return this;
        }

        @JsonProperty("port")
        public Patch setPort(Integer port) {
            addKey("port");
            this.port = port;
            return this;
        }

        /**
         * The key is the JSON name "driver_type", not the Java name driverType. isDriverTypeSet
         * and serializeHelper use the same spelling.
         */
        @JsonProperty("driver_type")
        public Patch setDriverType(String driverType) {
            addKey("driver_type");
            this.driverType = driverType;
            return this;
        }

        @JsonProperty("endpoints")
        public Patch setEndpoints(ImmutableList<URI> endpoints) {
            addKey("endpoints");
            this.endpoints = endpoints;
            return this;
        }

        /**
         * This asks the base key set, so it returns true even when the value supplied for ip was
         * null.
         */
        public boolean isIpSet() {
            return isSet("ip");
        }

        /**
         * Pairs the stored value with whether its key was supplied, so a consumer can tell a null
         * that was sent apart from a field that was left out.
         */
        public OptionallySet<Ip> getIp() {
            return OptionallySet.of(ip, isSet("ip"));
        }

        public boolean isNameSet() {
            return isSet("name");
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet("name"));
        }

        public boolean isPasswordSet() {
            return isSet("password");
        }

        public OptionallySet<String> getPassword() {
            return OptionallySet.of(password, isSet("password"));
        }

        public boolean isUsernameSet() {
            return isSet("username");
        }

        public OptionallySet<String> getUsername() {
            return OptionallySet.of(username, isSet("username"));
        }

        public boolean isVersionSet() {
            return isSet("version");
        }

        public OptionallySet<String> getVersion() {
            return OptionallySet.of(version, isSet("version"));
        }

        public boolean isHostnameSet() {
            return isSet("hostname");
        }

        public OptionallySet<Hostname> getHostname() {
            return OptionallySet.of(hostname, isSet("hostname"));
        }

        public boolean isPortSet() {
            return isSet("port");
        }

        public OptionallySet<Integer> getPort() {
            return OptionallySet.of(port, isSet("port"));
        }

        public boolean isDriverTypeSet() {
            return isSet("driver_type");
        }

        public OptionallySet<String> getDriverType() {
            return OptionallySet.of(driverType, isSet("driver_type"));
        }

        public boolean isEndpointsSet() {
            return isSet("endpoints");
        }

        public OptionallySet<ImmutableList<URI>> getEndpoints() {
            return OptionallySet.of(endpoints, isSet("endpoints"));
        }

        /**
         * Mirrors the Patch setters. Each value method also adds its key, and the addPatchKeys and
         * removePatchKeys methods change keys without touching values.
         */
        public static class Builder {

            /**
             * This set is passed straight to the Patch constructor by build.
             */
            private Set<String> patchKeys = new HashSet<>();

            private Ip     ip;
            private String name;
            private String password;
            private String username;
            private String version;
            private Hostname hostname;
            private Integer port;
            private String driverType;
            private ImmutableList<URI> endpoints;

            public Builder() {}

            /**
             * Copies the key set as a whole, then assigns the values directly instead of calling
             * the value methods. This keeps fields that were not set from being marked as set in
             * the copy.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                // orElse(null) takes the value out of the OptionallySet. A field that was set to
                // null stays marked as set, because its key came over with addPatchKeys above.
                this.ip = original.getIp().orElse(null);
                this.name = original.getName().orElse(null);
                this.password = original.getPassword().orElse(null);
                this.username = original.getUsername().orElse(null);
                this.version = original.getVersion().orElse(null);
                this.hostname = original.getHostname().orElse(null);
                this.port = original.getPort().orElse(null);
                this.driverType = original.getDriverType().orElse(null);
                this.endpoints = original.getEndpoints().orElse(null);
            }

            /**
             * Adds a key without a value, which makes that field read as set to null in the built
             * Patch.
             */
            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            /**
             * Clears only the keys; stored values stay in place. Each value method below adds its
             * key back.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Recording the key here means that calling ip(null) still asks for ip to be cleared,
             * as Patch.setIp does.
             */
            public Builder ip(Ip ip) {
                this.addPatchKeys("ip");
                this.ip = ip;
                return this;
            }

            public Builder name(String name) {
                this.addPatchKeys("name");
                this.name = name;
                return this;
            }

            public Builder password(String password) {
                this.addPatchKeys("password");
                this.password = password;
                return this;
            }

            public Builder username(String username) {
                this.addPatchKeys("username");
                this.username = username;
                return this;
            }

            public Builder version(String version) {
                this.addPatchKeys("version");
                this.version = version;
                return this;
            }

            public Builder hostname(Hostname hostname) {
                this.addPatchKeys("hostname");
                this.hostname = hostname;
                return this;
            }

            public Builder port(Integer port) {
                this.addPatchKeys("port");
                this.port = port;
                return this;
            }

            public Builder driverType(String driverType) {
                this.addPatchKeys("driver_type");
                this.driverType = driverType;
                return this;
            }

            public Builder endpoints(ImmutableList<URI> endpoints) {
                this.addPatchKeys("endpoints");
                this.endpoints = endpoints;
                return this;
            }

            /**
             * Passes this builder's key set and current values to the public Patch constructor; no
             * validation runs here, validate is a separate call.
             */
            public Patch build() {
                return new Patch(patchKeys, ip, name, password, username, version, hostname, port, driverType,
                        endpoints);
            }

        }

        /**
         * Two patches are equal only if the base parts are equal and all nine values match.
         * Guava's Objects.equal treats two nulls as equal.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) { return true; }
            if (!(other instanceof Patch)) { return false; }
            Patch that = (Patch) other;
            return super.equals(that) &&
                Objects.equal(ip, that.ip) &&
                Objects.equal(name, that.name) &&
                Objects.equal(password, that.password) &&
                Objects.equal(username, that.username) &&
                Objects.equal(version, that.version) &&
                Objects.equal(hostname, that.hostname) &&
                Objects.equal(port, that.port) &&
                Objects.equal(driverType, that.driverType) &&
                Objects.equal(endpoints, that.endpoints);
        }

        /**
         * Hashes the same values that equals compares, plus the base hash, so equal patches have
         * equal hashes.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), ip, name, password, username, version, hostname, port,
                    driverType, endpoints);
        }

        @Override
        public String toString() {
            // Prints the stored values, with the password masked, but not whether each key was set.
            // omitNullValues also hides a field set to null, so two patches can print the same
            // while being unequal.
            return MoreObjects.toStringHelper(Patch.class)
                .add("ip", ip)
                .add("name", name)
                .add("password", password == null ? null : "****")
                .add("username", username)
                .add("version", version)
                .add("hostname", hostname)
                .add("port", port)
                .add("driverType", driverType)
                .add("endpoints", endpoints)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
        }

        /**
         * Same as new Builder(); builder(Patch) starts from a copy of an existing patch.
         */
        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Refuses, with INVALID_VALUE on the field, a name longer than 64 characters, other text
         * longer than 1024, or a port outside 1..65535.
         */
        public void validate() {
            // The name is checked against a 0..64 length range and other text against 0..1024.
            // Each failure goes through serenityErrorThrower with INVALID_VALUE and the field
            // name. ip, hostname, driverType and endpoints are not checked here.
            SerenityPreconditions.checkLength(name, 0, 64, "name", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
            SerenityPreconditions.checkLength(username, 0, 1024, "username", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "username"));
            SerenityPreconditions.checkLength(password, 0, 1024, "password", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "password"));
            SerenityPreconditions.checkLength(version, 0, 1024, "version", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "version"));
            // The bounds are long values compared with the Integer port. For example, 443 passes,
            // while 0 and 65536 are refused as INVALID_VALUE on "port".
            SerenityPreconditions.checkValueInRange(port, 1L, 65535L, "port", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "port"));
        }

        /**
         * Hands all nine name/value pairs to the base class in a fixed order, under their JSON
         * names, whether or not each key was set. Any filtering by key is left to the caller of
         * this helper.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept("ip", ip);
            out.accept("name", name);
            out.accept("password", password);
            out.accept("username", username);
            out.accept("version", version);
            out.accept("hostname", hostname);
            out.accept("port", port);
            out.accept("driver_type", driverType);
            out.accept("endpoints", endpoints);
        }

        /**
         * Any JSON property with no setter here lands in this method. It records the key and drops
         * the value, so the key set still names it. For example, {"model": "X"} yields the key
         * "model" and nothing else.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }

    }

    /**
     * Compares the base resource and all twenty-five device fields. A field added to Device must
     * be added here, in hashCode, in toString, in Builder (field, setter, copy constructor and
     * build), and in Field and FieldEnum.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof Device)) { return false; }
        Device that = (Device) other;
        return super.equals(that) &&
            Objects.equal(baseVersion, that.baseVersion) &&
            Objects.equal(commissioned, that.commissioned) &&
            Objects.equal(ddid, that.ddid) &&
            Objects.equal(id, that.id) &&
            Objects.equal(ip, that.ip) &&
            Objects.equal(licenseRequired, that.licenseRequired) &&
            Objects.equal(model, that.model) &&
            Objects.equal(name, that.name) &&
            Objects.equal(password, that.password) &&
            Objects.equal(passwordKey, that.passwordKey) &&
            Objects.equal(meldavikHardware, that.meldavikHardware) &&
            Objects.equal(serial, that.serial) &&
            Objects.equal(state, that.state) &&
            Objects.equal(status, that.status) &&
            Objects.equal(type, that.type) &&
            Objects.equal(username, that.username) &&
            Objects.equal(vendor, that.vendor) &&
            Objects.equal(version, that.version) &&
            Objects.equal(vip, that.vip) &&
            Objects.equal(hostname, that.hostname) &&
            Objects.equal(port, that.port) &&
            Objects.equal(driverType, that.driverType) &&
            Objects.equal(driverData, that.driverData) &&
            Objects.equal(endpoints, that.endpoints) &&
            Objects.equal(licensedFeatures, that.licensedFeatures);
    }

    @Override
    public int hashCode() {
        // This covers the same fields as equals, which keeps hashCode consistent with it.
        return Objects.hashCode(super.hashCode(), baseVersion, commissioned, ddid, id, ip, licenseRequired, model, name, password, passwordKey, meldavikHardware, serial, state, status, type, username, vendor, version, vip,
            hostname, port, driverType, driverData, endpoints, licensedFeatures);
    }

    @Override
    public String toString() {
        // Every non-null field is printed, the password masked. omitNullValues
        // drops fields that are null.
        return MoreObjects.toStringHelper(Device.class)
            .add("baseVersion", baseVersion)
            .add("commissioned", commissioned)
            .add("ddid", ddid)
            .add("id", id)
            .add("ip", ip)
            .add("licenseRequired", licenseRequired)
            .add("model", model)
            .add("name", name)
            .add("password", password == null ? null : "****")
            .add("passwordKey", passwordKey)
            .add("meldavikHardware", meldavikHardware)
            .add("serial", serial)
            .add("state", state)
            .add("status", status)
            .add("type", type)
            .add("username", username)
            .add("vendor", vendor)
            .add("version", version)
            .add("vip", vip)
            .add("hostname", hostname)
            .add("port", port)
            .add("driverType", driverType)
            .add("driverData", driverData)
            .add("endpoints", endpoints)
            .add("licensedFeatures", licensedFeatures)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Starts an empty builder whose resource type is already DEVICE.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded from the given device. Changing some values and calling build
     * yields a modified copy, while the original stays unchanged.
     */
    public static Builder builder(Device copy) {
        return new Builder(copy);
    }
}
