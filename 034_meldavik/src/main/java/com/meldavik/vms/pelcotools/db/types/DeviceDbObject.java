/*
 * Maps one row of the device table to a JPA entity and reports every change to it through the
 * inherited modified hooks. Instances come either from the Builder, whose build hands every value
 * to the full constructor that null-checks the required fields, or from JPA through the protected
 * no-arg constructor. The nested Field enum describes each of the 35 properties as a DbField, with
 * a getter, a setter, an optional flag and join data, so generic code can read and write columns.
 * copyBuilder, shadow and merge each derive a new or updated entity from an existing one, and each
 * copies a different subset of fields.
 */
package com.meldavik.vms.pelcotools.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.UUIDConverter;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Hostname;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

@Entity
@Table(name = "device")
@BatchSize(size = 555)
@Inheritance(strategy = InheritanceType.JOINED)
public class DeviceDbObject extends EntityWithId {

    /**
     * The primary key comes from device_device_id_seq. Because allocationSize is 1, each insert
     * draws one sequence value and no block of ids is reserved in memory. The key is null on a new
     * entity unless a caller sets it, which is why the constructor does not check it and
     * getDeviceId returns an Optional.
     */
    @Id
    @SequenceGenerator(name = "device_device_id_seq", sequenceName = "device_device_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "device_device_id_seq")
    @Column(name = "device_id")
    private Long deviceId;

    /**
     * Required: the constructor rejects null, and getId overrides the base accessor with the raw
     * value. It is separate from deviceId, which is the generated key that identity() matches on.
     */
    private String id;

    @Column(name = "site_device_id")
    private String siteDeviceId;

    @Column(name = "system_id")
    private String systemId;

    private String username;

    private String password;

    private InetAddress ip;

    private Hostname hostname;

    private Integer port;

    private String name;

    /**
     * Required Boolean; the Builder defaults it to false, so only a caller passing null explicitly
     * reaches the constructor's check.
     */
    private Boolean commissioned;

    private String serial;

    @Column(name = "mac_address")
    private String macAddress;

    /**
     * Stored as the enum constant's name (EnumType.STRING), so reordering Device.Type constants is
     * harmless. Renaming one, however, leaves existing rows holding a name that no longer maps to
     * a constant.
     */
    @Enumerated(EnumType.STRING)
    private Device.Type type;

    /**
     * Required and stored by name like type; the Builder defaults it to ONLINE.
     */
    @Enumerated(EnumType.STRING)
    private DeviceState state;

    private String model;

    private String vendor;

    private String version;

    /**
     * Required; the Builder defaults it to the instant the Builder object was created.
     */
    @Column(name = "date_added")
    private Timestamp dateAdded;

    /**
     * Read and written through UUIDConverter rather than a native column type, and optional, so
     * getDriverId wraps it in an Optional.
     */
    @Column(name = "driver_id")
    @Convert(converter = UUIDConverter.class)
    private UUID driverId;

    @Column(name = "driver_data")
    private String driverData;

    /**
     * mappedBy makes DataSourceDbObject's device field the owner of the foreign key, so a source
     * added only to this set is not linked in the database unless its own device field points
     * here. EAGER loading fetches the set together with the device, in batches of 555. With REMOVE
     * cascade and orphanRemoval, deleting the device deletes its sources, and dropping a source
     * from this set deletes it when the session flushes.
     */
    @BatchSize(size = 555)
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "device")
    private Set<DataSourceDbObject> dataSources;

    /**
     * Required; the Builder defaults it to true.
     */
    private Boolean local;

    @Column(name = "site_id")
    private Long siteId;

    /**
     * A second, separate DeviceState column, site_state, stored by name; it is required, and the
     * Builder defaults it to UNKNOWN.
     */
    @Column(name = "site_state")
    @Enumerated(EnumType.STRING)
    private DeviceState siteState;

    /**
     * Required; the Builder defaults it to false.
     */
    @Column(name = "site_allows_delete")
    private Boolean siteAllowsDelete;

    private String ddid;

    @Column(name = "webapp_url")
    private String webappUrl;

    /**
     * An element collection, not an entity relation: each enum name becomes one row of
     * device_status keyed by device_id. Being a Set, it holds each status at most once, and it
     * loads eagerly with the device.
     */
    @Enumerated(EnumType.STRING)
    @BatchSize(size = 555)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "device_status", joinColumns = @JoinColumn(name = "device_id"))
    @Column(name = "status")
    private Set<Device.Status> status;

    /**
     * Same shape as status but kept in its own table, site_device_status, so the two sets never
     * share rows even though both use a column named status.
     */
    @Enumerated(EnumType.STRING)
    @BatchSize(size = 555)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "site_device_status", joinColumns = @JoinColumn(name = "device_id"))
    @Column(name = "status")
    private Set<Device.Status> siteStatus;

    @Column(name = "ddf_uri")
    private String ddfUri;

    /**
     * Same ownership and delete rules as dataSources; the link lives in AlarmInputDbObject's
     * device field, which Field.ALARM_INPUTS names as its back reference.
     */
    @BatchSize(size = 555)
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "device")
    private Set<AlarmInputDbObject> alarmInputs;

    /**
     * Same mapping as alarmInputs; RelayOutputDbObject's device field owns the link.
     */
    @BatchSize(size = 555)
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "device")
    private Set<RelayOutputDbObject> relayOutputs;

    /**
     * Same mapping again; AccessPointDbObject's device field owns the link.
     */
    @BatchSize(size = 555)
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "device")
    private Set<AccessPointDbObject> accessPoints;

    /**
     * Same mapping again; DeviceLicenseDbObject's device field owns the link, so deleting the
     * device also deletes its license rows.
     */
    @BatchSize(size = 555)
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "device")
    private Set<DeviceLicenseDbObject> licenses;

    /**
     * Each constant pairs a property name, Java type, optional flag, join flag, getter reference
     * and setter reference. Checked one by one, the flags match the constructor: every constant
     * with optional false is null-checked there, and every one with true is unchecked and returned
     * wrapped in an Optional. For optional constants the accessor therefore yields an Optional
     * while the setter takes the bare value. For example, NAME's accessor returns
     * Optional<String>, but its setter expects a String.
     */
    public enum Field implements DbField<DeviceDbObject> {
        /**
         * Optional, so the accessor returns Optional<Long>, and passing that straight to the
         * setter would fail with ClassCastException.
         */
        DEVICE_ID("deviceId", Long.class, true, false, DeviceDbObject::getDeviceId, DeviceDbObject::setDeviceId),
        ID("id", String.class, false, false, DeviceDbObject::getId, DeviceDbObject::setId),
        SITE_DEVICE_ID("siteDeviceId", String.class, true, false, DeviceDbObject::getSiteDeviceId, DeviceDbObject::setSiteDeviceId),
        SYSTEM_ID("systemId", String.class, true, false, DeviceDbObject::getSystemId, DeviceDbObject::setSystemId),
        USERNAME("username", String.class, true, false, DeviceDbObject::getUsername, DeviceDbObject::setUsername),
        PASSWORD("password", String.class, true, false, DeviceDbObject::getPassword, DeviceDbObject::setPassword),
        IP("ip", InetAddress.class, false, false, DeviceDbObject::getIp, DeviceDbObject::setIp),
        HOSTNAME("hostname", Hostname.class, true, false, DeviceDbObject::getHostname, DeviceDbObject::setHostname),
        PORT("port", Integer.class, true, false, DeviceDbObject::getPort, DeviceDbObject::setPort),
        NAME("name", String.class, true, false, DeviceDbObject::getName, DeviceDbObject::setName),
        /**
         * The accessor is isCommissioned, not a get method, and returns the raw Boolean because
         * the field is required.
         */
        COMMISSIONED("commissioned", Boolean.class, false, false, DeviceDbObject::isCommissioned, DeviceDbObject::setCommissioned),
        SERIAL("serial", String.class, true, false, DeviceDbObject::getSerial, DeviceDbObject::setSerial),
        MAC_ADDRESS("macAddress", String.class, true, false, DeviceDbObject::getMacAddress, DeviceDbObject::setMacAddress),
        TYPE("type", Device.Type.class, false, false, DeviceDbObject::getType, DeviceDbObject::setType),
        STATE("state", DeviceState.class, false, false, DeviceDbObject::getState, DeviceDbObject::setState),
        MODEL("model", String.class, true, false, DeviceDbObject::getModel, DeviceDbObject::setModel),
        VENDOR("vendor", String.class, true, false, DeviceDbObject::getVendor, DeviceDbObject::setVendor),
        VERSION("version", String.class, true, false, DeviceDbObject::getVersion, DeviceDbObject::setVersion),
        DATE_ADDED("dateAdded", Timestamp.class, false, false, DeviceDbObject::getDateAdded, DeviceDbObject::setDateAdded),
        DRIVER_ID("driverId", UUID.class, true, false, DeviceDbObject::getDriverId, DeviceDbObject::setDriverId),
        DRIVER_DATA("driverData", String.class, true, false, DeviceDbObject::getDriverData, DeviceDbObject::setDriverData),
        /**
         * A join with a null setter, so getSetter returns null and generic code cannot replace the
         * set; setDataSources is reachable only directly. joinType and backRef tell callers which
         * child class holds the rows and which of its fields points back here. The declared type
         * is raw Set.class, so the element type is known only through joinType.
         */
        DATA_SOURCES("dataSources", Set.class, false, true, DeviceDbObject::getDataSources, null, DataSourceDbObject.class, DataSourceDbObject.Field.DEVICE),
        LOCAL("local", Boolean.class, false, false, DeviceDbObject::isLocal, DeviceDbObject::setLocal),
        SITE_ID("siteId", Long.class, true, false, DeviceDbObject::getSiteId, DeviceDbObject::setSiteId),
        SITE_STATE("siteState", DeviceState.class, false, false, DeviceDbObject::getSiteState, DeviceDbObject::setSiteState),
        SITE_ALLOWS_DELETE("siteAllowsDelete", Boolean.class, false, false, DeviceDbObject::isSiteAllowsDelete, DeviceDbObject::setSiteAllowsDelete),
        DDID("ddid", String.class, true, false, DeviceDbObject::getDdid, DeviceDbObject::setDdid),
        WEBAPP_URL("webappUrl", String.class, true, false, DeviceDbObject::getWebappUrl, DeviceDbObject::setWebappUrl),
        /**
         * STATUS and SITE_STATUS are flagged as joins but use the six-argument constructor.
         * getJoinType and getBackRef therefore return empty for them, matching their mapping as
         * enum element collections rather than child entities.
         */
        STATUS("status", Set.class, false, true, DeviceDbObject::getStatus, null),
        SITE_STATUS("siteStatus", Set.class, false, true, DeviceDbObject::getSiteStatus, null),
        DDF_URI("ddfUri", String.class, true, false, DeviceDbObject::getDdfUri, DeviceDbObject::setDdfUri),
        ALARM_INPUTS("alarmInputs", Set.class, false, true, DeviceDbObject::getAlarmInputs, null, AlarmInputDbObject.class, AlarmInputDbObject.Field.DEVICE),
        RELAY_OUTPUTS("relayOutputs", Set.class, false, true, DeviceDbObject::getRelayOutputs, null, RelayOutputDbObject.class, RelayOutputDbObject.Field.DEVICE),
        ACCESS_POINTS("accessPoints", Set.class, false, true, DeviceDbObject::getAccessPoints, null, AccessPointDbObject.class, AccessPointDbObject.Field.DEVICE),
        /**
         * The last of the five entity joins; together with STATUS and SITE_STATUS, seven constants
         * have isJoin true and a null setter.
         */
        LICENSES("licenses", Set.class, false, true, DeviceDbObject::getLicenses, null, DeviceLicenseDbObject.class, DeviceLicenseDbObject.Field.DEVICE);

        private final String name;
        private final Class<?> type;
        private final Function<DeviceDbObject, Object> accessor;
        /**
         * Typed to accept Object so all constants share one field type; a value of the wrong class
         * fails only when accept runs, with ClassCastException from the method reference.
         */
        private final BiConsumer<DeviceDbObject, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * Not final because only the eight-argument constructor assigns them; the six-argument one
         * leaves them null, which getJoinType and getBackRef turn into Optional.empty.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The raw casts widen the setter to take Object and narrow the join types to EntityBase so
         * every constant fits the same fields. The unchecked warnings are suppressed because the
         * compiler cannot see that each method reference matches its declared type.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DeviceDbObject, Object> accessor, BiConsumer<DeviceDbObject, V> setter, Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer) setter;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        /**
         * Used for every constant without a child entity: scalar columns and the two status sets.
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DeviceDbObject, Object> accessor, BiConsumer<DeviceDbObject, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer) setter;
        }

        public String getName() {
            return this.name;
        }
        public Class<?> getType() {
            return this.type;
        }
        public boolean isOptional() {
            return optional;
        }

        public boolean isJoin() {
            return isJoin;
        }

        /**
         * Returns the owning class regardless of the constant, so generic code can tie any Field
         * back to DeviceDbObject.
         */
        public Class<DeviceDbObject> getEntityClass() {
            return DeviceDbObject.class;
        }

        public Function<DeviceDbObject, Object> getAccessor() {
            return this.accessor;
        }
        /**
         * Null for the seven join constants, so callers must test isJoin or check for null before
         * calling accept.
         */
        public BiConsumer<DeviceDbObject, Object> getSetter() {
            return this.setter;
        }

        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        /**
         * Present only for the five entity joins; it names the child-side field whose value is
         * this device.
         */
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * Used by JPA and by shadow. It leaves every field null, including the required ones and all
     * seven sets, until JPA or shadow fills them.
     */
    protected DeviceDbObject() {};

    /**
     * Parameters follow declaration order, and many neighbours share a type (five Strings from id
     * to password), so a swapped argument compiles silently; build must list them in the same
     * order. Required fields are checked one by one with Preconditions.checkNotNull, which throws
     * NullPointerException carrying the given message. Sets are stored as passed, not copied, so
     * the caller's set and the entity's field are the same object.
     */
    public DeviceDbObject(Long deviceId, String id, String siteDeviceId, String systemId, String username, String password, InetAddress ip, Hostname hostname, Integer port, String name, Boolean commissioned, String serial, String macAddress, Device.Type type, DeviceState state, String model, String vendor, String version, Timestamp dateAdded, UUID driverId, String driverData, Set<DataSourceDbObject> dataSources, Boolean local, Long siteId, DeviceState siteState, Boolean siteAllowsDelete, String ddid, String webappUrl, Set<Device.Status> status, Set<Device.Status> siteStatus, String ddfUri, Set<AlarmInputDbObject> alarmInputs, Set<RelayOutputDbObject> relayOutputs, Set<AccessPointDbObject> accessPoints, Set<DeviceLicenseDbObject> licenses) {
        this.deviceId = deviceId;
        // The check runs before any required field is stored; when it throws, construction aborts
        // and no instance reaches the caller.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.siteDeviceId = siteDeviceId;
        this.systemId = systemId;
        this.username = username;
        this.password = password;
        Preconditions.checkNotNull(ip, "ip (InetAddress) is a required field");
        this.ip = ip;
        this.hostname = hostname;
        this.port = port;
        this.name = name;
        Preconditions.checkNotNull(commissioned, "commissioned (Boolean) is a required field");
        this.commissioned = commissioned;
        this.serial = serial;
        this.macAddress = macAddress;
        Preconditions.checkNotNull(type, "type (Device.Type) is a required field");
        this.type = type;
        Preconditions.checkNotNull(state, "state (DeviceState) is a required field");
        this.state = state;
        this.model = model;
        this.vendor = vendor;
        this.version = version;
        Preconditions.checkNotNull(dateAdded, "dateAdded (Timestamp) is a required field");
        this.dateAdded = dateAdded;
        this.driverId = driverId;
        this.driverData = driverData;
        Preconditions.checkNotNull(dataSources, "dataSources (Set<DataSourceDbObject>) is a required field");
        this.dataSources = dataSources;
        Preconditions.checkNotNull(local, "local (Boolean) is a required field");
        this.local = local;
        this.siteId = siteId;
        Preconditions.checkNotNull(siteState, "siteState (DeviceState) is a required field");
        this.siteState = siteState;
        Preconditions.checkNotNull(siteAllowsDelete, "siteAllowsDelete (Boolean) is a required field");
        this.siteAllowsDelete = siteAllowsDelete;
        this.ddid = ddid;
        this.webappUrl = webappUrl;
        Preconditions.checkNotNull(status, "status (Set<Status>) is a required field");
        this.status = status;
        Preconditions.checkNotNull(siteStatus, "siteStatus (Set<Status>) is a required field");
        this.siteStatus = siteStatus;
        this.ddfUri = ddfUri;
        Preconditions.checkNotNull(alarmInputs, "alarmInputs (Set<AlarmInputDbObject>) is a required field");
        this.alarmInputs = alarmInputs;
        Preconditions.checkNotNull(relayOutputs, "relayOutputs (Set<RelayOutputDbObject>) is a required field");
        this.relayOutputs = relayOutputs;
        Preconditions.checkNotNull(accessPoints, "accessPoints (Set<AccessPointDbObject>) is a required field");
        this.accessPoints = accessPoints;
        Preconditions.checkNotNull(licenses, "licenses (Set<DeviceLicenseDbObject>) is a required field");
        this.licenses = licenses;
    }

    /**
     * Empty for an unsaved entity that was built without an explicit deviceId.
     */
    public Optional<Long> getDeviceId() {
        return Optional.ofNullable(deviceId);
    }
    @Override
    public String getId() {
        return this.id;
    }
    public Optional<String> getSiteDeviceId() {
        return Optional.ofNullable(siteDeviceId);
    }
    public Optional<String> getSystemId() {
        return Optional.ofNullable(systemId);
    }
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }
    public InetAddress getIp() {
        return this.ip;
    }
    public Optional<Hostname> getHostname() {
        return Optional.ofNullable(hostname);
    }
    public Optional<Integer> getPort() {
        return Optional.ofNullable(port);
    }
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }
    public Boolean isCommissioned() {
        return this.commissioned;
    }
    public Optional<String> getSerial() {
        return Optional.ofNullable(serial);
    }
    public Optional<String> getMacAddress() {
        return Optional.ofNullable(macAddress);
    }
    public Device.Type getType() {
        return this.type;
    }
    public DeviceState getState() {
        return this.state;
    }
    public Optional<String> getModel() {
        return Optional.ofNullable(model);
    }
    public Optional<String> getVendor() {
        return Optional.ofNullable(vendor);
    }
    public Optional<String> getVersion() {
        return Optional.ofNullable(version);
    }
    public Timestamp getDateAdded() {
        return this.dateAdded;
    }
    public Optional<UUID> getDriverId() {
        return Optional.ofNullable(driverId);
    }
    public Optional<String> getDriverData() {
        return Optional.ofNullable(driverData);
    }
    /**
     * Returns an unmodifiable view, not a copy: callers cannot change the set through it but do
     * see later add, remove and clear calls. Collections.unmodifiableSet throws
     * NullPointerException when the field is null, as it is on a shadow.
     */
    public Set<DataSourceDbObject> getDataSources() {
        return Collections.unmodifiableSet(dataSources);
    }
    public Boolean isLocal() {
        return this.local;
    }
    public Optional<Long> getSiteId() {
        return Optional.ofNullable(siteId);
    }
    public DeviceState getSiteState() {
        return this.siteState;
    }
    public Boolean isSiteAllowsDelete() {
        return this.siteAllowsDelete;
    }
    public Optional<String> getDdid() {
        return Optional.ofNullable(ddid);
    }
    public Optional<String> getWebappUrl() {
        return Optional.ofNullable(webappUrl);
    }
    /**
     * Same view rules as getDataSources; on a shadow the field holds a fresh copy, so this works
     * there.
     */
    public Set<Device.Status> getStatus() {
        return Collections.unmodifiableSet(status);
    }
    public Set<Device.Status> getSiteStatus() {
        return Collections.unmodifiableSet(siteStatus);
    }
    public Optional<String> getDdfUri() {
        return Optional.ofNullable(ddfUri);
    }
    public Set<AlarmInputDbObject> getAlarmInputs() {
        return Collections.unmodifiableSet(alarmInputs);
    }
    public Set<RelayOutputDbObject> getRelayOutputs() {
        return Collections.unmodifiableSet(relayOutputs);
    }
    public Set<AccessPointDbObject> getAccessPoints() {
        return Collections.unmodifiableSet(accessPoints);
    }
    public Set<DeviceLicenseDbObject> getLicenses() {
        return Collections.unmodifiableSet(licenses);
    }

    /**
     * modified receives the old value before the field is overwritten; reversing the two lines
     * would pass the new value twice. Unlike the constructor, setters do not null-check, so a
     * required field can be set to null afterwards. Each setter returns this so calls can be
     * chained.
     */
    public DeviceDbObject setDeviceId(Long deviceId) {
        modified(this.deviceId, deviceId, Field.DEVICE_ID);
        this.deviceId = deviceId;
        return this;
    }

    /**
     * Overrides the base setter, so code holding only an EntityWithId reference still goes through
     * modified.
     */
    @Override
    public DeviceDbObject setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public DeviceDbObject setSiteDeviceId(String siteDeviceId) {
        modified(this.siteDeviceId, siteDeviceId, Field.SITE_DEVICE_ID);
        this.siteDeviceId = siteDeviceId;
        return this;
    }

    public DeviceDbObject setSystemId(String systemId) {
        modified(this.systemId, systemId, Field.SYSTEM_ID);
        this.systemId = systemId;
        return this;
    }

    public DeviceDbObject setUsername(String username) {
        modified(this.username, username, Field.USERNAME);
        this.username = username;
        return this;
    }

    public DeviceDbObject setPassword(String password) {
        modified(this.password, password, Field.PASSWORD);
        this.password = password;
        return this;
    }

    /**
     * Accepts null even though the constructor treats ip as required.
     */
    public DeviceDbObject setIp(InetAddress ip) {
        modified(this.ip, ip, Field.IP);
        this.ip = ip;
        return this;
    }

    public DeviceDbObject setHostname(Hostname hostname) {
        modified(this.hostname, hostname, Field.HOSTNAME);
        this.hostname = hostname;
        return this;
    }

    public DeviceDbObject setPort(Integer port) {
        modified(this.port, port, Field.PORT);
        this.port = port;
        return this;
    }

    public DeviceDbObject setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public DeviceDbObject setCommissioned(Boolean commissioned) {
        modified(this.commissioned, commissioned, Field.COMMISSIONED);
        this.commissioned = commissioned;
        return this;
    }

    public DeviceDbObject setSerial(String serial) {
        modified(this.serial, serial, Field.SERIAL);
        this.serial = serial;
        return this;
    }

    public DeviceDbObject setMacAddress(String macAddress) {
        modified(this.macAddress, macAddress, Field.MAC_ADDRESS);
        this.macAddress = macAddress;
        return this;
    }

    public DeviceDbObject setType(Device.Type type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }

    public DeviceDbObject setState(DeviceState state) {
        modified(this.state, state, Field.STATE);
        this.state = state;
        return this;
    }

    public DeviceDbObject setModel(String model) {
        modified(this.model, model, Field.MODEL);
        this.model = model;
        return this;
    }

    public DeviceDbObject setVendor(String vendor) {
        modified(this.vendor, vendor, Field.VENDOR);
        this.vendor = vendor;
        return this;
    }

    public DeviceDbObject setVersion(String version) {
        modified(this.version, version, Field.VERSION);
        this.version = version;
        return this;
    }

    public DeviceDbObject setDateAdded(Timestamp dateAdded) {
        modified(this.dateAdded, dateAdded, Field.DATE_ADDED);
        this.dateAdded = dateAdded;
        return this;
    }

    public DeviceDbObject setDriverId(UUID driverId) {
        modified(this.driverId, driverId, Field.DRIVER_ID);
        this.driverId = driverId;
        return this;
    }

    public DeviceDbObject setDriverData(String driverData) {
        modified(this.driverData, driverData, Field.DRIVER_DATA);
        this.driverData = driverData;
        return this;
    }

    /**
     * The set changes in place, so there is no separate old value; only the field is reported.
     * modified runs before add and unconditionally, so adding an element that is already present
     * still marks DATA_SOURCES as changed.
     */
    public DeviceDbObject addDataSources(DataSourceDbObject dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.add(dataSources);
        return this;
    }

    /**
     * An empty collection changes nothing but still reports the field. A null collection makes
     * addAll throw NullPointerException after modified has already run.
     */
    public DeviceDbObject addDataSources(Collection<DataSourceDbObject> dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.addAll(dataSources);
        return this;
    }

    /**
     * Removing an element that is absent still marks the field as modified.
     */
    public DeviceDbObject removeDataSources(DataSourceDbObject dataSources) {
        modified(Field.DATA_SOURCES);
        this.dataSources.remove(dataSources);
        return this;
    }

    /**
     * Empties the shared set instance, so a Builder that built this entity, or another entity
     * merged from it, sees the same set cleared.
     */
    public DeviceDbObject clearDataSources() {
        modified(Field.DATA_SOURCES);
        this.dataSources.clear();
        return this;
    }

    /**
     * Replaces the reference, reporting the old and new set objects; the caller's set becomes this
     * entity's field without copying.
     */
    public DeviceDbObject setDataSources(Set<DataSourceDbObject> dataSources) {
        modified(this.dataSources,dataSources, Field.DATA_SOURCES);
        this.dataSources = dataSources;
        return this;
    }

    public DeviceDbObject setLocal(Boolean local) {
        modified(this.local, local, Field.LOCAL);
        this.local = local;
        return this;
    }

    public DeviceDbObject setSiteId(Long siteId) {
        modified(this.siteId, siteId, Field.SITE_ID);
        this.siteId = siteId;
        return this;
    }

    public DeviceDbObject setSiteState(DeviceState siteState) {
        modified(this.siteState, siteState, Field.SITE_STATE);
        this.siteState = siteState;
        return this;
    }

    public DeviceDbObject setSiteAllowsDelete(Boolean siteAllowsDelete) {
        modified(this.siteAllowsDelete, siteAllowsDelete, Field.SITE_ALLOWS_DELETE);
        this.siteAllowsDelete = siteAllowsDelete;
        return this;
    }

    public DeviceDbObject setDdid(String ddid) {
        modified(this.ddid, ddid, Field.DDID);
        this.ddid = ddid;
        return this;
    }

    public DeviceDbObject setWebappUrl(String webappUrl) {
        modified(this.webappUrl, webappUrl, Field.WEBAPP_URL);
        this.webappUrl = webappUrl;
        return this;
    }

    /**
     * Same in-place pattern as addDataSources, applied to the enum element collection.
     */
    public DeviceDbObject addStatus(Device.Status status) {
        modified(Field.STATUS);
        this.status.add(status);
        return this;
    }

    public DeviceDbObject addStatus(Collection<Device.Status> status) {
        modified(Field.STATUS);
        this.status.addAll(status);
        return this;
    }

    public DeviceDbObject removeStatus(Device.Status status) {
        modified(Field.STATUS);
        this.status.remove(status);
        return this;
    }

    /**
     * Clears the set instance this entity holds; after a merge that instance may also belong to
     * another entity.
     */
    public DeviceDbObject clearStatus() {
        modified(Field.STATUS);
        this.status.clear();
        return this;
    }

    /**
     * Stores the given set as is, so the caller and this entity share it; merge relies on this
     * when it copies STATUS.
     */
    public DeviceDbObject setStatus(Set<Device.Status> status) {
        modified(this.status,status, Field.STATUS);
        this.status = status;
        return this;
    }

    public DeviceDbObject addSiteStatus(Device.Status siteStatus) {
        modified(Field.SITE_STATUS);
        this.siteStatus.add(siteStatus);
        return this;
    }

    public DeviceDbObject addSiteStatus(Collection<Device.Status> siteStatus) {
        modified(Field.SITE_STATUS);
        this.siteStatus.addAll(siteStatus);
        return this;
    }

    public DeviceDbObject removeSiteStatus(Device.Status siteStatus) {
        modified(Field.SITE_STATUS);
        this.siteStatus.remove(siteStatus);
        return this;
    }

    public DeviceDbObject clearSiteStatus() {
        modified(Field.SITE_STATUS);
        this.siteStatus.clear();
        return this;
    }

    /**
     * Same reference semantics as setStatus, for the site_device_status collection.
     */
    public DeviceDbObject setSiteStatus(Set<Device.Status> siteStatus) {
        modified(this.siteStatus,siteStatus, Field.SITE_STATUS);
        this.siteStatus = siteStatus;
        return this;
    }

    public DeviceDbObject setDdfUri(String ddfUri) {
        modified(this.ddfUri, ddfUri, Field.DDF_URI);
        this.ddfUri = ddfUri;
        return this;
    }

    /**
     * Adding a child here does not set the child's device field, which owns the link.
     */
    public DeviceDbObject addAlarmInputs(AlarmInputDbObject alarmInputs) {
        modified(Field.ALARM_INPUTS);
        this.alarmInputs.add(alarmInputs);
        return this;
    }

    public DeviceDbObject addAlarmInputs(Collection<AlarmInputDbObject> alarmInputs) {
        modified(Field.ALARM_INPUTS);
        this.alarmInputs.addAll(alarmInputs);
        return this;
    }

    public DeviceDbObject removeAlarmInputs(AlarmInputDbObject alarmInputs) {
        modified(Field.ALARM_INPUTS);
        this.alarmInputs.remove(alarmInputs);
        return this;
    }

    public DeviceDbObject clearAlarmInputs() {
        modified(Field.ALARM_INPUTS);
        this.alarmInputs.clear();
        return this;
    }

    /**
     * Reachable only directly: Field.ALARM_INPUTS has no setter, and merge never copies this set.
     */
    public DeviceDbObject setAlarmInputs(Set<AlarmInputDbObject> alarmInputs) {
        modified(this.alarmInputs,alarmInputs, Field.ALARM_INPUTS);
        this.alarmInputs = alarmInputs;
        return this;
    }

    public DeviceDbObject addRelayOutputs(RelayOutputDbObject relayOutputs) {
        modified(Field.RELAY_OUTPUTS);
        this.relayOutputs.add(relayOutputs);
        return this;
    }

    public DeviceDbObject addRelayOutputs(Collection<RelayOutputDbObject> relayOutputs) {
        modified(Field.RELAY_OUTPUTS);
        this.relayOutputs.addAll(relayOutputs);
        return this;
    }

    public DeviceDbObject removeRelayOutputs(RelayOutputDbObject relayOutputs) {
        modified(Field.RELAY_OUTPUTS);
        this.relayOutputs.remove(relayOutputs);
        return this;
    }

    public DeviceDbObject clearRelayOutputs() {
        modified(Field.RELAY_OUTPUTS);
        this.relayOutputs.clear();
        return this;
    }

    public DeviceDbObject setRelayOutputs(Set<RelayOutputDbObject> relayOutputs) {
        modified(this.relayOutputs,relayOutputs, Field.RELAY_OUTPUTS);
        this.relayOutputs = relayOutputs;
        return this;
    }

    public DeviceDbObject addAccessPoints(AccessPointDbObject accessPoints) {
        modified(Field.ACCESS_POINTS);
        this.accessPoints.add(accessPoints);
        return this;
    }

    public DeviceDbObject addAccessPoints(Collection<AccessPointDbObject> accessPoints) {
        modified(Field.ACCESS_POINTS);
        this.accessPoints.addAll(accessPoints);
        return this;
    }

    public DeviceDbObject removeAccessPoints(AccessPointDbObject accessPoints) {
        modified(Field.ACCESS_POINTS);
        this.accessPoints.remove(accessPoints);
        return this;
    }

    public DeviceDbObject clearAccessPoints() {
        modified(Field.ACCESS_POINTS);
        this.accessPoints.clear();
        return this;
    }

    public DeviceDbObject setAccessPoints(Set<AccessPointDbObject> accessPoints) {
        modified(this.accessPoints,accessPoints, Field.ACCESS_POINTS);
        this.accessPoints = accessPoints;
        return this;
    }

    /**
     * Same in-place pattern; the child's device field still has to point here for the row to link.
     */
    public DeviceDbObject addLicenses(DeviceLicenseDbObject licenses) {
        modified(Field.LICENSES);
        this.licenses.add(licenses);
        return this;
    }

    public DeviceDbObject addLicenses(Collection<DeviceLicenseDbObject> licenses) {
        modified(Field.LICENSES);
        this.licenses.addAll(licenses);
        return this;
    }

    public DeviceDbObject removeLicenses(DeviceLicenseDbObject licenses) {
        modified(Field.LICENSES);
        this.licenses.remove(licenses);
        return this;
    }

    public DeviceDbObject clearLicenses() {
        modified(Field.LICENSES);
        this.licenses.clear();
        return this;
    }

    public DeviceDbObject setLicenses(Set<DeviceLicenseDbObject> licenses) {
        modified(this.licenses,licenses, Field.LICENSES);
        this.licenses = licenses;
        return this;
    }

    /**
     * Defaults cover every required field except id and ip. build therefore throws
     * NullPointerException unless both are set, while everything else falls back to the values
     * below. For example, builder().id("a").ip(addr).build() gives commissioned false, type
     * CAMERA, state ONLINE, local true, siteState UNKNOWN, siteAllowsDelete false and seven empty
     * sets.
     */
    public static class Builder {
        protected Long deviceId;
        protected String id;
        protected String siteDeviceId;
        protected String systemId;
        protected String username;
        protected String password;
        protected InetAddress ip;
        protected Hostname hostname;
        protected Integer port;
        protected String name;
        protected Boolean commissioned = false;
        protected String serial;
        protected String macAddress;
        protected Device.Type type = Device.Type.CAMERA;
        protected DeviceState state = DeviceState.ONLINE;
        protected String model;
        protected String vendor;
        protected String version;
        /**
         * Evaluated when the Builder is constructed, not when build runs, so a builder kept around
         * stamps that earlier instant. The copy constructor overwrites it with the original's
         * value.
         */
        protected Timestamp dateAdded = Timestamp.from(Instant.now());
        protected UUID driverId;
        protected String driverData;
        /**
         * These HashSets belong to the builder and are handed to the entity by build without
         * copying. Building twice from one builder gives two entities sharing each set, and later
         * builder add calls show up in entities already built.
         */
        protected Set<DataSourceDbObject> dataSources = new HashSet<>();
        protected Boolean local = true;
        protected Long siteId;
        protected DeviceState siteState = DeviceState.UNKNOWN;
        protected Boolean siteAllowsDelete = false;
        protected String ddid;
        protected String webappUrl;
        protected Set<Device.Status> status = new HashSet<>();
        protected Set<Device.Status> siteStatus = new HashSet<>();
        protected String ddfUri;
        protected Set<AlarmInputDbObject> alarmInputs = new HashSet<>();
        protected Set<RelayOutputDbObject> relayOutputs = new HashSet<>();
        protected Set<AccessPointDbObject> accessPoints = new HashSet<>();
        protected Set<DeviceLicenseDbObject> licenses = new HashSet<>();

        public Builder() {
        }

        /**
         * Field initializers run first, so fresh sets and defaults exist before this body
         * overwrites them. Optional getters are unwrapped with orElse(null). Collections are
         * copied element by element into the builder's own sets, so the builder's sets are
         * separate from the original's, though the child objects are shared. deviceId is copied
         * too, so build yields an entity with the same key unless deviceId(null) is called.
         */
        public Builder(DeviceDbObject original) {
            this.deviceId = original.getDeviceId().orElse(null);
            this.id = original.getId();
            this.siteDeviceId = original.getSiteDeviceId().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.username = original.getUsername().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.ip = original.getIp();
            this.hostname = original.getHostname().orElse(null);
            this.port = original.getPort().orElse(null);
            this.name = original.getName().orElse(null);
            this.commissioned = original.isCommissioned();
            this.serial = original.getSerial().orElse(null);
            this.macAddress = original.getMacAddress().orElse(null);
            this.type = original.getType();
            this.state = original.getState();
            this.model = original.getModel().orElse(null);
            this.vendor = original.getVendor().orElse(null);
            this.version = original.getVersion().orElse(null);
            this.dateAdded = original.getDateAdded();
            this.driverId = original.getDriverId().orElse(null);
            this.driverData = original.getDriverData().orElse(null);
            // Reads through the original's unmodifiable view; for an original whose set is null,
            // as on a shadow, the getter throws NullPointerException here.
            this.addDataSources(original.getDataSources());
            this.local = original.isLocal();
            this.siteId = original.getSiteId().orElse(null);
            this.siteState = original.getSiteState();
            this.siteAllowsDelete = original.isSiteAllowsDelete();
            this.ddid = original.getDdid().orElse(null);
            this.webappUrl = original.getWebappUrl().orElse(null);
            this.addStatus(original.getStatus());
            this.addSiteStatus(original.getSiteStatus());
            this.ddfUri = original.getDdfUri().orElse(null);
            this.addAlarmInputs(original.getAlarmInputs());
            this.addRelayOutputs(original.getRelayOutputs());
            this.addAccessPoints(original.getAccessPoints());
            this.addLicenses(original.getLicenses());
        }

        public Builder deviceId(Long deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder siteDeviceId(String siteDeviceId) {
            this.siteDeviceId = siteDeviceId;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(String password) {
            this.password = password;
            return this;
        }

        public Builder ip(InetAddress ip) {
            this.ip = ip;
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

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder commissioned(Boolean commissioned) {
            this.commissioned = commissioned;
            return this;
        }

        public Builder serial(String serial) {
            this.serial = serial;
            return this;
        }

        public Builder macAddress(String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        public Builder type(Device.Type type) {
            this.type = type;
            return this;
        }

        public Builder state(DeviceState state) {
            this.state = state;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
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

        public Builder dateAdded(Timestamp dateAdded) {
            this.dateAdded = dateAdded;
            return this;
        }

        public Builder driverId(UUID driverId) {
            this.driverId = driverId;
            return this;
        }

        public Builder driverData(String driverData) {
            this.driverData = driverData;
            return this;
        }

        /**
         * The Builder offers no method to replace a whole set; to swap contents, call clear and
         * then add.
         */
        public Builder addDataSources(DataSourceDbObject dataSources) {
            this.dataSources.add(dataSources);
            return this;
        }

        public Builder addDataSources(Collection<DataSourceDbObject> dataSources) {
            this.dataSources.addAll(dataSources);
            return this;
        }

        public Builder removeDataSources(DataSourceDbObject dataSources) {
            this.dataSources.remove(dataSources);
            return this;
        }

        public Builder clearDataSources() {
            this.dataSources.clear();
            return this;
        }

        public Builder local(Boolean local) {
            this.local = local;
            return this;
        }

        public Builder siteId(Long siteId) {
            this.siteId = siteId;
            return this;
        }

        public Builder siteState(DeviceState siteState) {
            this.siteState = siteState;
            return this;
        }

        public Builder siteAllowsDelete(Boolean siteAllowsDelete) {
            this.siteAllowsDelete = siteAllowsDelete;
            return this;
        }

        public Builder ddid(String ddid) {
            this.ddid = ddid;
            return this;
        }

        public Builder webappUrl(String webappUrl) {
            this.webappUrl = webappUrl;
            return this;
        }

        public Builder addStatus(Device.Status status) {
            this.status.add(status);
            return this;
        }

        public Builder addStatus(Collection<Device.Status> status) {
            this.status.addAll(status);
            return this;
        }

        public Builder removeStatus(Device.Status status) {
            this.status.remove(status);
            return this;
        }

        public Builder clearStatus() {
            this.status.clear();
            return this;
        }

        public Builder addSiteStatus(Device.Status siteStatus) {
            this.siteStatus.add(siteStatus);
            return this;
        }

        public Builder addSiteStatus(Collection<Device.Status> siteStatus) {
            this.siteStatus.addAll(siteStatus);
            return this;
        }

        public Builder removeSiteStatus(Device.Status siteStatus) {
            this.siteStatus.remove(siteStatus);
            return this;
        }

        public Builder clearSiteStatus() {
            this.siteStatus.clear();
            return this;
        }

        public Builder ddfUri(String ddfUri) {
            this.ddfUri = ddfUri;
            return this;
        }

        public Builder addAlarmInputs(AlarmInputDbObject alarmInputs) {
            this.alarmInputs.add(alarmInputs);
            return this;
        }

        public Builder addAlarmInputs(Collection<AlarmInputDbObject> alarmInputs) {
            this.alarmInputs.addAll(alarmInputs);
            return this;
        }

        public Builder removeAlarmInputs(AlarmInputDbObject alarmInputs) {
            this.alarmInputs.remove(alarmInputs);
            return this;
        }

        public Builder clearAlarmInputs() {
            this.alarmInputs.clear();
            return this;
        }

        public Builder addRelayOutputs(RelayOutputDbObject relayOutputs) {
            this.relayOutputs.add(relayOutputs);
            return this;
        }

        public Builder addRelayOutputs(Collection<RelayOutputDbObject> relayOutputs) {
            this.relayOutputs.addAll(relayOutputs);
            return this;
        }

        public Builder removeRelayOutputs(RelayOutputDbObject relayOutputs) {
            this.relayOutputs.remove(relayOutputs);
            return this;
        }

        public Builder clearRelayOutputs() {
            this.relayOutputs.clear();
            return this;
        }

        public Builder addAccessPoints(AccessPointDbObject accessPoints) {
            this.accessPoints.add(accessPoints);
            return this;
        }

        public Builder addAccessPoints(Collection<AccessPointDbObject> accessPoints) {
            this.accessPoints.addAll(accessPoints);
            return this;
        }

        public Builder removeAccessPoints(AccessPointDbObject accessPoints) {
            this.accessPoints.remove(accessPoints);
            return this;
        }

        public Builder clearAccessPoints() {
            this.accessPoints.clear();
            return this;
        }

        public Builder addLicenses(DeviceLicenseDbObject licenses) {
            this.licenses.add(licenses);
            return this;
        }

        public Builder addLicenses(Collection<DeviceLicenseDbObject> licenses) {
            this.licenses.addAll(licenses);
            return this;
        }

        public Builder removeLicenses(DeviceLicenseDbObject licenses) {
            this.licenses.remove(licenses);
            return this;
        }

        public Builder clearLicenses() {
            this.licenses.clear();
            return this;
        }

        /**
         * Passes the builder's own set instances straight to the constructor, whose null checks
         * enforce the required fields; argument order must match the constructor's parameter list
         * exactly.
         */
        public DeviceDbObject build() {
            return new DeviceDbObject(
                deviceId,
                id,
                siteDeviceId,
                systemId,
                username,
                password,
                ip,
                hostname,
                port,
                name,
                commissioned,
                serial,
                macAddress,
                type,
                state,
                model,
                vendor,
                version,
                dateAdded,
                driverId,
                driverData,
                dataSources,
                local,
                siteId,
                siteState,
                siteAllowsDelete,
                ddid,
                webappUrl,
                status,
                siteStatus,
                ddfUri,
                alarmInputs,
                relayOutputs,
                accessPoints,
                licenses
            );
        }
    }

    /**
     * Equivalent to builder(this): the result carries every field, including deviceId, in fresh
     * builder-owned sets.
     */
    public Builder copyBuilder() {
        return new Builder(this);
    }

    /**
     * instanceof accepts subclasses, so a subclass instance can compare equal on these fields
     * alone. All 35 fields are compared, including deviceId and the child sets, with Guava's
     * null-safe Objects.equal. An unsaved copy with a null deviceId is therefore unequal to the
     * persisted row it came from, for example one with deviceId 5.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DeviceDbObject)) {
          return false;
        }
        DeviceDbObject that = (DeviceDbObject) other;
        return Objects.equal(this.deviceId, that.deviceId)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.siteDeviceId, that.siteDeviceId)
            && Objects.equal(this.systemId, that.systemId)
            && Objects.equal(this.username, that.username)
            && Objects.equal(this.password, that.password)
            && Objects.equal(this.ip, that.ip)
            && Objects.equal(this.hostname, that.hostname)
            && Objects.equal(this.port, that.port)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.commissioned, that.commissioned)
            && Objects.equal(this.serial, that.serial)
            && Objects.equal(this.macAddress, that.macAddress)
            && Objects.equal(this.type, that.type)
            && Objects.equal(this.state, that.state)
            && Objects.equal(this.model, that.model)
            && Objects.equal(this.vendor, that.vendor)
            && Objects.equal(this.version, that.version)
            && Objects.equal(this.dateAdded, that.dateAdded)
            && Objects.equal(this.driverId, that.driverId)
            && Objects.equal(this.driverData, that.driverData)
            && Objects.equal(this.dataSources, that.dataSources)
            && Objects.equal(this.local, that.local)
            && Objects.equal(this.siteId, that.siteId)
            && Objects.equal(this.siteState, that.siteState)
            && Objects.equal(this.siteAllowsDelete, that.siteAllowsDelete)
            && Objects.equal(this.ddid, that.ddid)
            && Objects.equal(this.webappUrl, that.webappUrl)
            && Objects.equal(this.status, that.status)
            && Objects.equal(this.siteStatus, that.siteStatus)
            && Objects.equal(this.ddfUri, that.ddfUri)
            && Objects.equal(this.alarmInputs, that.alarmInputs)
            && Objects.equal(this.relayOutputs, that.relayOutputs)
            && Objects.equal(this.accessPoints, that.accessPoints)
            && Objects.equal(this.licenses, that.licenses)
            ;
    }

    /**
     * Covers the same 35 values as equals, so equal entities hash alike. Because the inputs are
     * mutable, an entity placed in a HashSet and then changed, including its deviceId being
     * assigned at insert, is no longer found in its bucket.
     */
    public int hashCode() {
        return Objects.hashCode(
            deviceId,
            id,
            siteDeviceId,
            systemId,
            username,
            password,
            ip,
            hostname,
            port,
            name,
            commissioned,
            serial,
            macAddress,
            type,
            state,
            model,
            vendor,
            version,
            dateAdded,
            driverId,
            driverData,
            dataSources,
            local,
            siteId,
            siteState,
            siteAllowsDelete,
            ddid,
            webappUrl,
            status,
            siteStatus,
            ddfUri,
            alarmInputs,
            relayOutputs,
            accessPoints,
            licenses
        );
    }

    /**
     * omitNullValues drops null fields, so an unsaved device prints no deviceId key and a device
     * without a port shows no port. Child sets are printed through their elements' toString.
     */
    public String toString() {
        return MoreObjects.toStringHelper(DeviceDbObject.class)
            .add("deviceId", deviceId)
            .add("id", id)
            .add("siteDeviceId", siteDeviceId)
            .add("systemId", systemId)
            .add("username", username)
            .add("password", password)
            .add("ip", ip)
            .add("hostname", hostname)
            .add("port", port)
            .add("name", name)
            .add("commissioned", commissioned)
            .add("serial", serial)
            .add("macAddress", macAddress)
            .add("type", type)
            .add("state", state)
            .add("model", model)
            .add("vendor", vendor)
            .add("version", version)
            .add("dateAdded", dateAdded)
            .add("driverId", driverId)
            .add("driverData", driverData)
            .add("dataSources", dataSources)
            .add("local", local)
            .add("siteId", siteId)
            .add("siteState", siteState)
            .add("siteAllowsDelete", siteAllowsDelete)
            .add("ddid", ddid)
            .add("webappUrl", webappUrl)
            .add("status", status)
            .add("siteStatus", siteStatus)
            .add("ddfUri", ddfUri)
            .add("alarmInputs", alarmInputs)
            .add("relayOutputs", relayOutputs)
            .add("accessPoints", accessPoints)
            .add("licenses", licenses)
            .omitNullValues()
            .toString();
    } 

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as copyBuilder called on the argument.
     */
    public static Builder builder(DeviceDbObject copy) {
        return new Builder(copy);
    }

    /**
     * Matches on deviceId alone, unlike equals, which compares every field. The raw cast adapts
     * DbField's isEqualTo result to Operation<DeviceDbObject>.
     */
    public Operation<DeviceDbObject> identity() {
        return (Operation) Field.DEVICE_ID.isEqualTo(this.deviceId);
    }

    /**
     * Builds a detached copy through the no-arg constructor and assigns fields directly, so
     * modified is never called. Scalar columns are copied by reference. The two status sets get
     * new HashSets, so edits on either side stay apart. The key and the five child collections are
     * left null, so the shadow compares unequal to this and its child getters throw
     * NullPointerException.
     */
    @Override
    public DeviceDbObject shadow() {
        DeviceDbObject shadow = new DeviceDbObject();

        shadow.deviceId = null;
        shadow.id = this.id;
        shadow.siteDeviceId = this.siteDeviceId;
        shadow.systemId = this.systemId;
        shadow.username = this.username;
        shadow.password = this.password;
        shadow.ip = this.ip;
        shadow.hostname = this.hostname;
        shadow.port = this.port;
        shadow.name = this.name;
        shadow.commissioned = this.commissioned;
        shadow.serial = this.serial;
        shadow.macAddress = this.macAddress;
        shadow.type = this.type;
        shadow.state = this.state;
        shadow.model = this.model;
        shadow.vendor = this.vendor;
        shadow.version = this.version;
        shadow.dateAdded = this.dateAdded;
        shadow.driverId = this.driverId;
        shadow.driverData = this.driverData;
        // Null rather than an empty set, so addDataSources or getDataSources on the shadow throws
        // NullPointerException; the child rows stay with this entity.
        shadow.dataSources = null;
        shadow.local = this.local;
        shadow.siteId = this.siteId;
        shadow.siteState = this.siteState;
        shadow.siteAllowsDelete = this.siteAllowsDelete;
        shadow.ddid = this.ddid;
        shadow.webappUrl = this.webappUrl;
        // Copied into a new HashSet so the shadow's status can change without touching this
        // entity's set; the enum values themselves need no copying.
        shadow.status = new HashSet<>(this.status);
        shadow.siteStatus = new HashSet<>(this.siteStatus);
        shadow.ddfUri = this.ddfUri;
        // Same as dataSources: none of the four remaining child sets is carried over to the
        // shadow.
        shadow.alarmInputs = null;
        shadow.relayOutputs = null;
        shadow.accessPoints = null;
        shadow.licenses = null;

        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException for any other entity type and for null, since
     * null fails instanceof.
     */
    @Override
    public DeviceDbObject merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof DeviceDbObject);
        return merge((DeviceDbObject)that);
    }

    public DeviceDbObject merge(DeviceDbObject that) {
        // EnumSet.allOf lists all 35 constants, but the overload below acts only on those it
        // tests, so deviceId and the five child sets still stay untouched.
        return merge(that, EnumSet.allOf(Field.class));
    }
    
    /**
     * Copies each selected field through its setter, so every copy is reported to modified.
     * DEVICE_ID and the five child collections have no branch, so they are never copied even when
     * listed. For example, merge(other, EnumSet.of(Field.NAME, Field.DEVICE_ID)) changes only
     * name. An empty set leaves everything as it was and returns this.
     */
    public DeviceDbObject merge(DeviceDbObject that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.SITE_DEVICE_ID)) {
            this.setSiteDeviceId(that.siteDeviceId);
        }
        if (fieldsToMerge.contains(Field.SYSTEM_ID)) {
            this.setSystemId(that.systemId);
        }
        if (fieldsToMerge.contains(Field.USERNAME)) {
            this.setUsername(that.username);
        }
        if (fieldsToMerge.contains(Field.PASSWORD)) {
            this.setPassword(that.password);
        }
        // Reads that's field directly, so a null value there is copied as null without the
        // constructor's required-field check.
        if (fieldsToMerge.contains(Field.IP)) {
            this.setIp(that.ip);
        }
        if (fieldsToMerge.contains(Field.HOSTNAME)) {
            this.setHostname(that.hostname);
        }
        if (fieldsToMerge.contains(Field.PORT)) {
            this.setPort(that.port);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.COMMISSIONED)) {
            this.setCommissioned(that.commissioned);
        }
        if (fieldsToMerge.contains(Field.SERIAL)) {
            this.setSerial(that.serial);
        }
        if (fieldsToMerge.contains(Field.MAC_ADDRESS)) {
            this.setMacAddress(that.macAddress);
        }
        if (fieldsToMerge.contains(Field.TYPE)) {
            this.setType(that.type);
        }
        if (fieldsToMerge.contains(Field.STATE)) {
            this.setState(that.state);
        }
        if (fieldsToMerge.contains(Field.MODEL)) {
            this.setModel(that.model);
        }
        if (fieldsToMerge.contains(Field.VENDOR)) {
            this.setVendor(that.vendor);
        }
        if (fieldsToMerge.contains(Field.VERSION)) {
            this.setVersion(that.version);
        }
        if (fieldsToMerge.contains(Field.DATE_ADDED)) {
            this.setDateAdded(that.dateAdded);
        }
        if (fieldsToMerge.contains(Field.DRIVER_ID)) {
            this.setDriverId(that.driverId);
        }
        if (fieldsToMerge.contains(Field.DRIVER_DATA)) {
            this.setDriverData(that.driverData);
        }
        if (fieldsToMerge.contains(Field.LOCAL)) {
            this.setLocal(that.local);
        }
        if (fieldsToMerge.contains(Field.SITE_ID)) {
            this.setSiteId(that.siteId);
        }
        if (fieldsToMerge.contains(Field.SITE_STATE)) {
            this.setSiteState(that.siteState);
        }
        if (fieldsToMerge.contains(Field.SITE_ALLOWS_DELETE)) {
            this.setSiteAllowsDelete(that.siteAllowsDelete);
        }
        if (fieldsToMerge.contains(Field.DDID)) {
            this.setDdid(that.ddid);
        }
        if (fieldsToMerge.contains(Field.WEBAPP_URL)) {
            this.setWebappUrl(that.webappUrl);
        }
        // setStatus stores that's set by reference, so afterwards both entities hold one set
        // instance and addStatus on either changes both.
        if (fieldsToMerge.contains(Field.STATUS)) {
            this.setStatus(that.status);
        }
        // Shares that's siteStatus set by reference in the same way as status.
        if (fieldsToMerge.contains(Field.SITE_STATUS)) {
            this.setSiteStatus(that.siteStatus);
        }
        if (fieldsToMerge.contains(Field.DDF_URI)) {
            this.setDdfUri(that.ddfUri);
        }

        // Returns this, not a copy, so merge calls can be chained with setter calls.
        return this;
    }
}
