/*
 * Describes a device to be added as an immutable resource value that Jackson can both read from
 * and write to JSON. Instances come either from JSON through the @JsonCreator constructor or from
 * the nested Builder, and both paths end in that one constructor, which rejects a missing type.
 * The annotated getters wrap nullable fields in Optional and also drive JSON output.
 * Builder(NewDevice) turns an existing instance back into mutable state for editing. Field and
 * FieldEnum expose the JSON names and accessors for generic lookup, and equals, hashCode and
 * toString cover the base resource fields as well as this class's own.
 */
package com.meldavik.vms.serenity.types;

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
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Resource describing a device to add, carrying the common resource metadata from
 * SerenityResource. Only type is required; every other device field may be null and is exposed
 * as an Optional. The device is reached at its host (an address or a name) when one is given, else
 * at its ip.
 */
public class NewDevice extends SerenityResource {

    /**
     * All fields are final and set only by the constructor, so an instance never changes after
     * creation; to alter one, copy it with builder(NewDevice), change the builder and call
     * build().
     */
    private final Boolean autoCommission;
    private final String baseVersion;
    private final String dataStorageId;
    private final String driverType;
    private final String id;
    private final Ip ip;
    private final String model;
    private final String name;
    private final String password;
    private final String serial;
    private final DeviceTypeEnum type;
    private final String username;
    private final String vendor;
    private final String version;
    private final String volumeGroupId;
    private final Host host;
    private final Integer port;
    private final String driverData;
    /**
     * Held as a Guava ImmutableList, so the list itself cannot be modified through getEndpoints or
     * by anyone holding the instance.
     */
    private final ImmutableList<URI> endpoints;

    @JsonCreator
    public NewDevice(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) 
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash, @JsonProperty("auto_commission") Boolean autoCommission,
            @JsonProperty("base_version") String baseVersion,
            @JsonProperty("data_storage_id") String dataStorageId, @JsonProperty("driver_type") String driverType,
            @JsonProperty("id") String id, @JsonProperty("ip") Ip ip, @JsonProperty("model") String model,
            @JsonProperty("name") String name, @JsonProperty("password") String password,
            @JsonProperty("serial") String serial, @JsonProperty("type") DeviceTypeEnum type,
            @JsonProperty("username") String username, @JsonProperty("vendor") String vendor,
            @JsonProperty("version") String version,
            @JsonProperty("volume_group_id") String volumeGroupId,
            @JsonProperty("host") Host host, @JsonProperty("port") Integer port,
            @JsonProperty("driver_data") String driverData,
            @JsonProperty("endpoints") ImmutableList<URI> endpoints) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.autoCommission = autoCommission;
        this.baseVersion = baseVersion;
        this.dataStorageId = dataStorageId;
        this.driverType = driverType;
        this.id = id;
        this.ip = ip;
        this.model = model;
        this.name = name;
        this.password = password;
        this.serial = serial;
        // type is the only field rejected when null. Both JSON deserialization and Builder.build()
        // go through this constructor, so a payload or builder missing it fails here with a
        // NullPointerException carrying this message.
        this.type = com.google.common.base.Preconditions.checkNotNull(type, "type (DeviceTypeEnum) is a required field");
        this.username = username;
        this.vendor = vendor;
        this.version = version;
        this.volumeGroupId = volumeGroupId;
        this.host = host;
        this.port = port;
        this.driverData = driverData;
        // Kept as given, null included; getEndpoints turns null into an empty Optional, and
        // NON_EMPTY then keeps it out of the JSON.
        this.endpoints = endpoints;
    }

    /**
     * NON_EMPTY leaves absent values out of serialized output, so unset optional fields are
     * omitted instead of written as null. type has no such annotation because it is never null.
     */
    @JsonProperty("auto_commission")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isAutoCommission() {
        return Optional.ofNullable(autoCommission);
    }

    @JsonProperty("base_version")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getBaseVersion() {
        return Optional.ofNullable(baseVersion);
    }

    @JsonProperty("data_storage_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataStorageId() {
        return Optional.ofNullable(dataStorageId);
    }

    @JsonProperty("driver_type")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDriverType() {
        return Optional.ofNullable(driverType);
    }

    @JsonProperty("id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getId() {
        return Optional.ofNullable(id);
    }

    @JsonProperty("ip")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Ip> getIp() {
        // Nothing here ties ip to host: both, either or neither may be set, and each getter
        // reports only its own field.
        return Optional.ofNullable(ip);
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

    @JsonProperty("password")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getPassword() {
        // The password is returned in full here and written to JSON when present; only toString
        // masks it.
        return Optional.ofNullable(password);
    }

    @JsonProperty("serial")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getSerial() {
        return Optional.ofNullable(serial);
    }

    @JsonProperty("type")
    public DeviceTypeEnum getType() {
        // Returned bare rather than as an Optional because the constructor has already rejected
        // null, and FieldEnum.TYPE reads it through this method.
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

    @JsonProperty("volume_group_id")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getVolumeGroupId() {
        return Optional.ofNullable(volumeGroupId);
    }

    /**
     * The address or name to reach the device at; when given it wins over ip.
     */
    @JsonProperty("host")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Host> getHost() {
        return Optional.ofNullable(host);
    }

    @JsonProperty("port")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getPort() {
        // No range check is applied, so any Integer, including zero or a negative value, is kept
        // and written out as given.
        return Optional.ofNullable(port);
    }

    /**
     * What the driver stored about the device elsewhere, handed over with it.
     */
    @JsonProperty("driver_data")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDriverData() {
        return Optional.ofNullable(driverData);
    }

    /**
     * The URIs the device is known by.
     */
    @JsonProperty("endpoints")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<URI>> getEndpoints() {
        return Optional.ofNullable(endpoints);
    }

    /**
     * Mutable accumulator for NewDevice with no synchronization; every setter returns this so
     * calls can be chained. build() may be called more than once, and each call snapshots the
     * current state into a new instance.
     */
    public static class Builder {

        /**
         * Defaults to NEW_DEVICE and is changed only through the protected resourceType setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_DEVICE;
        private DateTime lastModified;
        private String systemId;
        /**
         * links and limits stay mutable HashMaps here and are frozen with ImmutableMap.copyOf in
         * build(). ImmutableMap rejects null keys and values, so a null put into either map is
         * accepted now but makes build() throw NullPointerException.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean autoCommission;
        private String baseVersion;
        private String dataStorageId;
        private String driverType;
        private String id;
        private Ip ip;
        private String model;
        private String name;
        private String password;
        private String serial;
        private DeviceTypeEnum type;
        private String username;
        private String vendor;
        private String version;
        private String volumeGroupId;
        private Host host;
        private Integer port;
        private String driverData;
        private ImmutableList<URI> endpoints;

        /**
         * Starts with empty link, embedded and limit maps and resourceType NEW_DEVICE. type must be
         * set before build().
         */
        public Builder() {
        }

        /**
         * Unwraps each Optional back to null so the builder reproduces the source field by field.
         * The maps are merged into this builder's own HashMaps, so later add, remove or clear
         * calls do not touch the source's maps. type is copied directly because it is never null,
         * so build() succeeds without setting it again.
         */
        public Builder(final NewDevice original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.autoCommission = original.isAutoCommission().orElse(null);
            this.baseVersion = original.getBaseVersion().orElse(null);
            this.dataStorageId = original.getDataStorageId().orElse(null);
            this.driverType = original.getDriverType().orElse(null);
            this.id = original.getId().orElse(null);
            this.ip = original.getIp().orElse(null);
            this.model = original.getModel().orElse(null);
            this.name = original.getName().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.serial = original.getSerial().orElse(null);
            this.type = original.getType();
            this.username = original.getUsername().orElse(null);
            this.vendor = original.getVendor().orElse(null);
            this.version = original.getVersion().orElse(null);
            this.volumeGroupId = original.getVolumeGroupId().orElse(null);
            this.host = original.getHost().orElse(null);
            this.port = original.getPort().orElse(null);
            this.driverData = original.getDriverData().orElse(null);
            this.endpoints = original.getEndpoints().orElse(null);
        }

        /**
         * Protected, so only subclasses or classes in this package can change the resource kind
         * from its NEW_DEVICE default.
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
            return this;
        }

        /**
         * putAll keeps existing entries and overwrites those with an equal key: with k mapped to
         * u1 already, adding {k=u2} leaves the single entry k=u2. A null map makes putAll throw
         * NullPointerException.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged and raises no error.
         */
        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            embedded.put(k, v);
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
            embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        /**
         * Same contract as removeLinks: a key that is not present is ignored.
         */
        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder autoCommission(Boolean autoCommission) {
            this.autoCommission = autoCommission;
            return this;
        }

        public Builder baseVersion(String baseVersion) {
            this.baseVersion = baseVersion;
            return this;
        }

        public Builder dataStorageId(String dataStorageId) {
            this.dataStorageId = dataStorageId;
            return this;
        }

        public Builder driverType(String driverType) {
            this.driverType = driverType;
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

        public Builder serial(String serial) {
            this.serial = serial;
            return this;
        }

        /**
         * A null type is accepted here; the failure shows only when build() reaches the
         * constructor's check.
         */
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

        public Builder volumeGroupId(String volumeGroupId) {
            this.volumeGroupId = volumeGroupId;
            return this;
        }

        public Builder host(Host host) {
            this.host = host;
            return this;
        }

        public Builder port(Integer port) {
            this.port = port;
            return this;
        }

        public Builder driverData(String driverData) {
            this.driverData = driverData;
            return this;
        }

        /**
         * Stores the list reference as given; passing null makes the field absent again.
         */
        public Builder endpoints(ImmutableList<URI> endpoints) {
            this.endpoints = endpoints;
            return this;
        }

        /**
         * Replaces the link map rather than merging into it: existing links are dropped first,
         * then each link's rel is mapped to its href. When two links share a rel, the later one in
         * iteration order wins, so [(r,u1),(r,u2)] leaves r=u2. A null collection is rejected
         * before anything is cleared, so on that failure the builder keeps its old links.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links.clear();
            links.forEach((link) -> this.links.put(link.getRel(), link.getHref()));

            return this;
        }

        /**
         * Throws NullPointerException when type is unset, from the constructor, or when links or
         * limits hold a null key or value, from ImmutableMap.copyOf. Because links and limits are
         * copied, changing those builder maps after build() does not reach the returned object.
         */
        public NewDevice build() {
            return new NewDevice(resourceType, lastModified, systemId, ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash, autoCommission,
                    baseVersion, dataStorageId, driverType, id, ip, model, name,
                    password, serial, type, username, vendor, version,
                    volumeGroupId, host, port, driverData, endpoints);
        }
    }

    /**
     * Two devices are equal when super.equals holds for the base fields and all nineteen own
     * fields match, password included; a null field equals only null in the other object.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof NewDevice)) {
            return false;
        }

        NewDevice that = (NewDevice) other;
        return super.equals(that)
                && Objects.equal(autoCommission, that.autoCommission)
                && Objects.equal(baseVersion, that.baseVersion)
                && Objects.equal(dataStorageId, that.dataStorageId)
                && Objects.equal(driverType, that.driverType)
                && Objects.equal(id, that.id)
                && Objects.equal(ip, that.ip)
                && Objects.equal(model, that.model)
                && Objects.equal(name, that.name)
                && Objects.equal(password, that.password)
                && Objects.equal(serial, that.serial)
                && Objects.equal(type, that.type)
                && Objects.equal(username, that.username)
                && Objects.equal(vendor, that.vendor)
                && Objects.equal(version, that.version)
                && Objects.equal(volumeGroupId, that.volumeGroupId)
                && Objects.equal(host, that.host)
                && Objects.equal(port, that.port)
                && Objects.equal(driverData, that.driverData)
                && Objects.equal(endpoints, that.endpoints);
    }

    /**
     * Combines super.hashCode() with the same nineteen fields that equals compares, so equal
     * devices always produce equal hashes; Guava's Objects.hashCode mixes them the way
     * Arrays.hashCode does.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), autoCommission,
                baseVersion, dataStorageId, driverType, id, ip, model,
                name, password, serial, type, username, vendor,
                version, volumeGroupId, host, port, driverData, endpoints);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset fields from the output, so an absent password does not appear
        // at all, while a set one is printed as **** instead of its text. The base resource's own
        // toString is appended last under the key super.
        return MoreObjects.toStringHelper(NewDevice.class)
                .add("autoCommission", autoCommission)
                .add("baseVersion", baseVersion)
                .add("dataStorageId", dataStorageId)
                .add("driverType", driverType)
                .add("id", id)
                .add("ip", ip)
                .add("model", model)
                .add("name", name)
                .add("password", password == null ? null : "****")
                .add("serial", serial)
                .add("type", type)
                .add("username", username)
                .add("vendor", vendor)
                .add("version", version)
                .add("volumeGroupId", volumeGroupId)
                .add("host", host)
                .add("port", port)
                .add("driverData", driverData)
                .add("endpoints", endpoints)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Equivalent to new Builder(), so type still needs to be set.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for new Builder(copy); the result already carries copy's type, so build() works
     * without further setters.
     */
    public static Builder builder(final NewDevice copy) {
        return new Builder(copy);
    }

    public static final class Field {

        public static final String AUTO_COMMISSION = "auto_commission";
        public static final String BASE_VERSION = "base_version";
        public static final String DATA_STORAGE_ID = "data_storage_id";
        public static final String DRIVER_TYPE = "driver_type";
        public static final String ID = "id";
        public static final String IP = "ip";
        public static final String MODEL = "model";
        public static final String NAME = "name";
        public static final String PASSWORD = "password";
        public static final String SERIAL = "serial";
        public static final String TYPE = "type";
        public static final String USERNAME = "username";
        public static final String VENDOR = "vendor";
        public static final String VERSION = "version";
        public static final String VOLUME_GROUP_ID = "volume_group_id";
        public static final String HOST = "host";
        public static final String PORT = "port";
        public static final String DRIVER_DATA = "driver_data";
        public static final String ENDPOINTS = "endpoints";
    }

    /**
     * Each field's JSON name, value class and accessor, for generic access through SerenityField.
     * Accessors for optional fields return an Optional, while TYPE returns the bare value;
     * the class given is always the inner value type. Every field is marked R.
     */
    public static enum FieldEnum implements SerenityField<NewDevice> {
        AUTO_COMMISSION(Field.AUTO_COMMISSION, Boolean.class, NewDevice::isAutoCommission, ReadWriteEnum.R),
        BASE_VERSION(Field.BASE_VERSION, String.class, NewDevice::getBaseVersion, ReadWriteEnum.R),
        DATA_STORAGE_ID(Field.DATA_STORAGE_ID, String.class, NewDevice::getDataStorageId, ReadWriteEnum.R),
        DRIVER_TYPE(Field.DRIVER_TYPE, String.class, NewDevice::getDriverType, ReadWriteEnum.R),
        ID(Field.ID, String.class, NewDevice::getId, ReadWriteEnum.R),
        IP(Field.IP, Ip.class, NewDevice::getIp, ReadWriteEnum.R),
        MODEL(Field.MODEL, String.class, NewDevice::getModel, ReadWriteEnum.R),
        NAME(Field.NAME, String.class, NewDevice::getName, ReadWriteEnum.R),
        PASSWORD(Field.PASSWORD, String.class, NewDevice::getPassword, ReadWriteEnum.R),
        SERIAL(Field.SERIAL, String.class, NewDevice::getSerial, ReadWriteEnum.R),
        TYPE(Field.TYPE, DeviceTypeEnum.class, NewDevice::getType, ReadWriteEnum.R),
        USERNAME(Field.USERNAME, String.class, NewDevice::getUsername, ReadWriteEnum.R),
        VENDOR(Field.VENDOR, String.class, NewDevice::getVendor, ReadWriteEnum.R),
        VERSION(Field.VERSION, String.class, NewDevice::getVersion, ReadWriteEnum.R),
        VOLUME_GROUP_ID(Field.VOLUME_GROUP_ID, String.class, NewDevice::getVolumeGroupId, ReadWriteEnum.R),
        HOST(Field.HOST, Host.class, NewDevice::getHost, ReadWriteEnum.R),
        PORT(Field.PORT, Integer.class, NewDevice::getPort, ReadWriteEnum.R),
        DRIVER_DATA(Field.DRIVER_DATA, String.class, NewDevice::getDriverData, ReadWriteEnum.R),
        /**
         * ImmutableList.class is the raw class, so the URI element type is not carried in getType
         * for this field.
         */
        ENDPOINTS(Field.ENDPOINTS, ImmutableList.class, NewDevice::getEndpoints, ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        /**
         * Method references such as NewDevice::getIp fit this type because any return value widens
         * to Object, so callers receive either an Optional or, for TYPE, a bare DeviceTypeEnum and
         * must unwrap the result themselves.
         */
        private Function<NewDevice, Object> accessor;
        private ReadWriteEnum rw;

        /**
         * Each constant is set up once when the enum class loads, and nothing shown reassigns
         * these fields afterwards.
         */
        private FieldEnum(String name, Class<?> type, Function<NewDevice, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        /**
         * Returns the JSON property name: HOST gives "host" and VOLUME_GROUP_ID gives
         * "volume_group_id".
         */
        public String getName() {
            return this.name;
        }

        /**
         * For an Optional field this is the wrapped value's class, so IP gives Ip.class rather
         * than Optional.class.
         */
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<NewDevice, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            // Reports R for every constant.
            return this.rw;
        }
    }
}
