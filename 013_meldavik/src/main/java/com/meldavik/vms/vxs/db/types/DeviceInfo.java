/*
 * Maps one row of the device table to a JPA entity, with a property catalogue, a builder and
 * change-reporting setters around it. Every setter and collection mutator calls the inherited
 * modified() before it writes. That call sees the old value still in place, together with the
 * Field constant that names the property. The nested Field enum lists each property with its
 * getter, setter, optional flag and join details, so generic code can read and write values by
 * constant. merge picks values from another instance by the same constants. Builder fills in
 * defaults and feeds the checking constructor, and shadow makes a detached copy that has no key
 * and no relations.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.db.api.UUIDConverter;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.InitializationStatusReasonEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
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
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "device")
@BatchSize(size = 555)
public class DeviceInfo extends EntityWithId implements Taggable, AggregatedInfo {

  /**
   * Generated key. With allocationSize 1, every insert draws its own value from the sequence and
   * no block is cached. It stays null until the row is persisted or a value is set, and both the
   * constructor and Builder accept null. identity() matches on this key, not on id.
   */
  @Id
  @SequenceGenerator(name = "device_device_id_seq", sequenceName = "device_device_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "device_device_id_seq")
  @Column(name = "device_id")
  private Long deviceId;

  /**
   * A second, string identifier kept apart from the generated key. The constructor requires it.
   */
  private String id;

  /**
   * Optional. getHost prefers it to ip whenever it is non-null.
   */
  private Hostname hostname;

  /**
   * Required by the constructor. getHost falls back to it when hostname is null.
   */
  private Ip ip;

  private String name;

  /**
   * Required. Builder defaults it to FALSE.
   */
  private Boolean commissioned;

  /**
   * Required. Builder defaults it to FALSE.
   */
  private Boolean deleted;

  /**
   * Stored through a converter, not by the enum's name or ordinal. Builder defaults it to CAMERA.
   */
  @Convert(converter = Converters.DeviceTypeEnumConverter.class)
  private DeviceTypeEnum type;

  private String serial;

  /**
   * Required. Builder defaults it to ONLINE.
   */
  @Convert(converter = Converters.DeviceStateEnumConverter.class)
  private DeviceStateEnum state;

  /**
   * Kept as one row per value in device_status, keyed by device_id, and loaded eagerly with the
   * device. Because it is a Set, adding the same status twice stores it once.
   */
  @Convert(converter = Converters.DeviceStatusEnumConverter.class)
  @BatchSize(size = 555)
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "device_status", joinColumns = @JoinColumn(name = "device_id"))
  @Column(name = "status")
  private Set<DeviceStatusEnum> status;

  private String model;

  private String vendor;

  private String version;

  /**
   * Required. Builder defaults it to FALSE.
   */
  @Column(name = "meldavik_hardware")
  private Boolean meldavikHardware;

  /**
   * For an aggregated device: whether the system that owns it has it commissioned; absent when
   * not known.
   */
  @Column(name = "commissioned_remotely")
  private Boolean commissionedRemotely;

  /**
   * Optional and unchecked. Any Integer, or null, is stored as given.
   */
  private Integer port;

  /**
   * Required. Builder sets it to the time the builder was created, not the time build() runs.
   */
  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  /**
   * username, password and passwordKey are optional. password is left out of toString, but all
   * three take part in equals and hashCode.
   */
  private String username;

  private String password;

  @Column(name = "password_key")
  private String passwordKey;

  /**
   * Inverse side of the many-to-many. TagInfo's devices property owns the join. Under JPA rules, a
   * change made only to this set is not written to the database.
   */
  @BatchSize(size = 555)
  @ManyToMany(fetch = FetchType.LAZY, mappedBy = "devices")
  private Set<TagInfo> tags;

  /**
   * Lazy many-to-one through the data_storage_id column. equals, hashCode, toString and merge all
   * ignore it.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "data_storage_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private DataStorageInfo dataStorage;

  /**
   * Lazy many-to-one through cluster_id. Like dataStorage, it is ignored by equals, hashCode,
   * toString and merge.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "cluster_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private ClusterInfo cluster;

  @Column(name = "ddf_uri")
  private String ddfUri;

  /**
   * Not a constructor parameter. It is set only by Builder.build, by the setter or by merge.
   * equals, hashCode and toString leave it out.
   */
  @Column(name = "mac_address")
  private String macAddress;

  /**
   * Why the device failed to initialize when it was discovered; absent when it did not fail.
   */
  @Column(name = "initialization_status_reason")
  @javax.persistence.Enumerated(javax.persistence.EnumType.STRING)
  private InitializationStatusReasonEnum initializationStatusReason;

  /**
   * When device discovery last found the device.
   */
  @Convert(converter = DateTimeConverter.class)
  private DateTime discovered;

  /**
   * Optional string id. It is copied by merge and shadow and compared in equals.
   */
  @Column(name = "nsm_device_id")
  private String nsmDeviceId;

  /**
   * Required. Builder defaults it to FALSE.
   */
  @Column(name = "meldavik_api_open_auth")
  private Boolean meldavikApiOpenAuth;

  /**
   * Owned by each child's parent property. With cascade REMOVE, deleting the device deletes these
   * rows. With orphanRemoval, dropping a child from this set deletes that child row on flush.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
  private Set<DataSourceInfo> dataSources;

  /**
   * Stored through UUIDConverter. Optional.
   */
  @Convert(converter = UUIDConverter.class)
  private UUID driver;

  @Column(name = "driver_data")
  private String driverData;

  /**
   * Stored in column ddid. Its Field constant is DDID, not a name derived from the property.
   */
  @Column(name = "ddid")
  private String driverDeviceId;

  /**
   * Lazy many-to-one through record_volume_group_id. merge does not copy it, as the comment at the
   * end of merge notes.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "record_volume_group_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private VolumeGroupInfo recordVolumeGroup;

  /**
   * Children point back through their camera property. Cascade REMOVE and orphanRemoval apply here
   * as they do for dataSources.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "camera")
  private Set<DeviceAssignmentInfo> deviceAssignments;

  /**
   * Children point back through parent. Deleting the device, or dropping an input from the set,
   * deletes the child row.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
  private Set<AlarmInputInfo> alarmInputs;

  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
  private Set<RelayOutputInfo> relayOutputs;

  /**
   * Children point back through recorderDevice, with the same cascade and orphan rules as the
   * other owned sets.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "recorderDevice")
  private Set<ScheduleInfo> schedules;

  /**
   * Children point back through coreDevice, with the same cascade and orphan rules.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "coreDevice")
  private Set<ExportInfo> coreExports;

  /**
   * Lazy many-to-one through system_id. getSystem overrides an inherited declaration.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "system_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private SystemInfo system;

  /**
   * Kept as rows in device_uri, one endpoint column per URI, and loaded eagerly. Unlike most
   * collections, equals, hashCode, toString, shadow and merge all use it.
   */
  @BatchSize(size = 555)
  @ElementCollection(fetch = FetchType.EAGER)
  @CollectionTable(name = "device_uri", joinColumns = @JoinColumn(name = "device_id"))
  @Column(name = "endpoint")
  private Set<URI> endpoints;

  /**
   * Unlike the other one-to-many sets, there is no cascade and no orphanRemoval. Deleting the
   * device or clearing this set does not by itself delete the rows that point here.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "device")
  private Set<LicenseFeatureDeviceInfo> licenseFeatureDevices;

  /**
   * The whole map goes into one column through FlatMapConverter. It may be null, and getLinks then
   * returns an empty Optional.
   */
  @Column(name = "links")
  @Convert(converter = FlatMapConverter.class)
  private Map<String, String> links;

  /**
   * The only one-to-many set fetched eagerly, so it loads with the device. Cascade REMOVE and
   * orphanRemoval apply, and it is also part of equals and hashCode.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "device")
  private Set<DeviceFeatureInfo> licensableFeatures;

  /**
   * Leaves every field null and skips all checks. It serves JPA instantiation and shadow(), and
   * callers must not treat the result as valid.
   */
  protected DeviceInfo() {
  }

  /**
   * Takes every property except macAddress, commissionedRemotely, initializationStatusReason and
   * discovered. Those four stay null until Builder.build or a setter assigns them. Sets and the
   * map are stored by reference, never copied.
   */
  public DeviceInfo(Long deviceId, String id, Hostname hostname, Ip ip, String name,
      Boolean commissioned, Boolean deleted, DeviceTypeEnum type, String serial,
      DeviceStateEnum state, Set<DeviceStatusEnum> status, String model,
      String vendor, String version, Boolean meldavikHardware, Integer port,
      DateTime lastModified, String username, String password, String passwordKey,
      Set<TagInfo> tags, DataStorageInfo dataStorage, ClusterInfo cluster,
      String ddfUri, String nsmDeviceId, Boolean meldavikApiOpenAuth,
      Set<DataSourceInfo> dataSources, UUID driver, String driverData,
      String driverDeviceId, VolumeGroupInfo recordVolumeGroup,
      Set<DeviceAssignmentInfo> deviceAssignments, Set<AlarmInputInfo> alarmInputs,
      Set<RelayOutputInfo> relayOutputs, Set<ScheduleInfo> schedules,
      Set<ExportInfo> coreExports, SystemInfo system, Set<URI> endpoints,
      Set<LicenseFeatureDeviceInfo> licenseFeatureDevices, Map<String, String> links,
      Set<DeviceFeatureInfo> licensableFeatures) {
    this.deviceId = deviceId;
    // Each required argument is checked in parameter order. The first null one throws
    // NullPointerException with a message naming that argument. Example: passing ip null fails
    // here even if later arguments are also null.
    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;
    this.hostname = hostname;
    Preconditions.checkNotNull(ip, "ip (Ip) is a required field");
    this.ip = ip;
    this.name = name;
    Preconditions.checkNotNull(commissioned, "commissioned (Boolean) is a required field");
    this.commissioned = commissioned;
    Preconditions.checkNotNull(deleted, "deleted (Boolean) is a required field");
    this.deleted = deleted;
    Preconditions.checkNotNull(type, "type (DeviceTypeEnum) is a required field");
    this.type = type;
    this.serial = serial;
    Preconditions.checkNotNull(state, "state (DeviceStateEnum) is a required field");
    this.state = state;
    // The caller's set becomes the entity's own set. Later addStatus calls change that same
    // object.
    Preconditions.checkNotNull(status, "status (Set<DeviceStatusEnum>) is a required field");
    this.status = status;
    Preconditions.checkNotNull(model, "model (String) is a required field");
    this.model = model;
    Preconditions.checkNotNull(vendor, "vendor (String) is a required field");
    this.vendor = vendor;
    Preconditions.checkNotNull(version, "version (String) is a required field");
    this.version = version;
    Preconditions.checkNotNull(meldavikHardware, "meldavikHardware (Boolean) is a required field");
    this.meldavikHardware = meldavikHardware;
    this.port = port;
    Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;
    this.username = username;
    this.password = password;
    this.passwordKey = passwordKey;
    Preconditions.checkNotNull(tags, "tags (Set<TagInfo>) is a required field");
    this.tags = tags;
    this.dataStorage = dataStorage;
    this.cluster = cluster;
    this.ddfUri = ddfUri;
    this.nsmDeviceId = nsmDeviceId;
    Preconditions.checkNotNull(meldavikApiOpenAuth, "meldavikApiOpenAuth (Boolean) is a required field");
    this.meldavikApiOpenAuth = meldavikApiOpenAuth;
    Preconditions.checkNotNull(dataSources, "dataSources (Set<DataSourceInfo>) is a required field");
    this.dataSources = dataSources;
    this.driver = driver;
    this.driverData = driverData;
    this.driverDeviceId = driverDeviceId;
    this.recordVolumeGroup = recordVolumeGroup;
    Preconditions.checkNotNull(deviceAssignments,
        "deviceAssignments (Set<DeviceAssignmentInfo>) is a required field");
    this.deviceAssignments = deviceAssignments;
    Preconditions.checkNotNull(alarmInputs, "alarmInputs (Set<AlarmInputInfo>) is a required field");
    this.alarmInputs = alarmInputs;
    Preconditions.checkNotNull(relayOutputs, "relayOutputs (Set<RelayOutputInfo>) is a required field");
    this.relayOutputs = relayOutputs;
    Preconditions.checkNotNull(schedules, "schedules (Set<ScheduleInfo>) is a required field");
    this.schedules = schedules;
    Preconditions.checkNotNull(coreExports, "coreExports (Set<ExportInfo>) is a required field");
    this.coreExports = coreExports;
    this.system = system;
    Preconditions.checkNotNull(endpoints, "endpoints (Set<URI>) is a required field");
    this.endpoints = endpoints;
    Preconditions.checkNotNull(licenseFeatureDevices,
        "licenseFeatureDevices (Set<LicenseFeatureDeviceInfo>) is a required field");
    this.licenseFeatureDevices = licenseFeatureDevices;
    this.links = links;
    Preconditions.checkNotNull(licensableFeatures,
        "licensableFeatures (Set<DeviceFeatureInfo>) is a required field");
    this.licensableFeatures = licensableFeatures;
  }

  /**
   * One constant per property, giving its name, declared type, optional flag, join flag, getter
   * and setter. Some constants add the target entity class and the target's field that points
   * back. Every property that this constant marks non-optional and that is not a collection is
   * checked for null by the constructor.
   */
  public enum Field implements DbField<DeviceInfo> {

    /**
     * Argument order is name, type, optional, isJoin, getter, setter, then optionally join type
     * and back-reference. DEVICE_ID is optional because the key is absent before insert.
     */
    DEVICE_ID("deviceId", Long.class, true, false, DeviceInfo::getDeviceId, DeviceInfo::setDeviceId),
    ID("id", String.class, false, false, DeviceInfo::getId, DeviceInfo::setId),
    HOSTNAME("hostname", Hostname.class, true, false, DeviceInfo::getHostname, DeviceInfo::setHostname),
    IP("ip", Ip.class, false, false, DeviceInfo::getIp, DeviceInfo::setIp),
    NAME("name", String.class, true, false, DeviceInfo::getName, DeviceInfo::setName),
    COMMISSIONED("commissioned", Boolean.class, false, false, DeviceInfo::isCommissioned, DeviceInfo::setCommissioned),
    DELETED("deleted", Boolean.class, false, false, DeviceInfo::isDeleted, DeviceInfo::setDeleted),
    TYPE("type", DeviceTypeEnum.class, false, false, DeviceInfo::getType, DeviceInfo::setType),
    SERIAL("serial", String.class, true, false, DeviceInfo::getSerial, DeviceInfo::setSerial),
    STATE("state", DeviceStateEnum.class, false, false, DeviceInfo::getState, DeviceInfo::setState),
    /**
     * Collection constants have a null setter. Changes to them go through the add, remove, clear
     * and set methods, which report the change to modified().
     */
    STATUS("status", Set.class, false, true, DeviceInfo::getStatus, null),
    MODEL("model", String.class, false, false, DeviceInfo::getModel, DeviceInfo::setModel),
    VENDOR("vendor", String.class, false, false, DeviceInfo::getVendor, DeviceInfo::setVendor),
    VERSION("version", String.class, false, false, DeviceInfo::getVersion, DeviceInfo::setVersion),
    MELDAVIK_HARDWARE("meldavikHardware", Boolean.class, false, false, DeviceInfo::isMeldavikHardware, DeviceInfo::setMeldavikHardware),
    PORT("port", Integer.class, true, false, DeviceInfo::getPort, DeviceInfo::setPort),
    COMMISSIONED_REMOTELY("commissionedRemotely", Boolean.class, true, false, DeviceInfo::isCommissionedRemotely, DeviceInfo::setCommissionedRemotely),
    LAST_MODIFIED("lastModified", DateTime.class, false, false, DeviceInfo::getLastModified, DeviceInfo::setLastModified),
    USERNAME("username", String.class, true, false, DeviceInfo::getUsername, DeviceInfo::setUsername),
    PASSWORD("password", String.class, true, false, DeviceInfo::getPassword, DeviceInfo::setPassword),
    PASSWORD_KEY("passwordKey", String.class, true, false, DeviceInfo::getPasswordKey, DeviceInfo::setPasswordKey),
    /**
     * TAGS names TagInfo.Field.DEVICES as its back-reference, which is the owning side given by
     * mappedBy on the tags field.
     */
    TAGS("tags", Set.class, false, true, DeviceInfo::getTags, null, TagInfo.class, TagInfo.Field.DEVICES),
    /**
     * DATA_STORAGE is a join with a setter but uses the short constructor, so getJoinType and
     * getBackRef return empty for it. CLUSTER, RECORD_VOLUME_GROUP and SYSTEM follow the same
     * pattern.
     */
    DATA_STORAGE("dataStorage", DataStorageInfo.class, true, true, DeviceInfo::getDataStorage, DeviceInfo::setDataStorage),
    CLUSTER("cluster", ClusterInfo.class, true, true, DeviceInfo::getCluster, DeviceInfo::setCluster),
    DDF_URI("ddfUri", String.class, true, false, DeviceInfo::getDdfUri, DeviceInfo::setDdfUri),
    MAC_ADDRESS("macAddress", String.class, true, false, DeviceInfo::getMacAddress, DeviceInfo::setMacAddress),
    INITIALIZATION_STATUS_REASON("initializationStatusReason", InitializationStatusReasonEnum.class, true, false, DeviceInfo::getInitializationStatusReason, DeviceInfo::setInitializationStatusReason),
    DISCOVERED("discovered", DateTime.class, true, false, DeviceInfo::getDiscovered, DeviceInfo::setDiscovered),
    NSM_DEVICE_ID("nsmDeviceId", String.class, true, false, DeviceInfo::getNsmDeviceId, DeviceInfo::setNsmDeviceId),
    MELDAVIK_API_OPEN_AUTH("meldavikApiOpenAuth", Boolean.class, false, false, DeviceInfo::isMeldavikApiOpenAuth, DeviceInfo::setMeldavikApiOpenAuth),
    DATA_SOURCES("dataSources", Set.class, false, true, DeviceInfo::getDataSources, null, DataSourceInfo.class, DataSourceInfo.Field.PARENT),
    DRIVER("driver", UUID.class, true, false, DeviceInfo::getDriver, DeviceInfo::setDriver),
    DRIVER_DATA("driverData", String.class, true, false, DeviceInfo::getDriverData, DeviceInfo::setDriverData),
    DDID("driverDeviceId", String.class, true, false, DeviceInfo::getDriverDeviceId, DeviceInfo::setDriverDeviceId),
    RECORD_VOLUME_GROUP("recordVolumeGroup", VolumeGroupInfo.class, true, true, DeviceInfo::getRecordVolumeGroup, DeviceInfo::setRecordVolumeGroup),
    DEVICE_ASSIGNMENTS("deviceAssignments", Set.class, false, true, DeviceInfo::getDeviceAssignments, null, DeviceAssignmentInfo.class, DeviceAssignmentInfo.Field.CAMERA),
    /**
     * ALARM_INPUTS, SCHEDULES, CORE_EXPORTS, STATUS and ENDPOINTS use the short constructor, so
     * unlike RELAY_OUTPUTS they carry no join type or back-reference.
     */
    ALARM_INPUTS("alarmInputs", Set.class, false, true, DeviceInfo::getAlarmInputs, null),
    RELAY_OUTPUTS("relayOutputs", Set.class, false, true, DeviceInfo::getRelayOutputs, null, RelayOutputInfo.class, RelayOutputInfo.Field.PARENT),
    SCHEDULES("schedules", Set.class, false, true, DeviceInfo::getSchedules, null),
    CORE_EXPORTS("coreExports", Set.class, false, true, DeviceInfo::getCoreExports, null),
    SYSTEM("system", SystemInfo.class, true, true, DeviceInfo::getSystem, DeviceInfo::setSystem),
    ENDPOINTS("endpoints", Set.class, false, true, DeviceInfo::getEndpoints, null),
    LICENSE_FEATURE_DEVICES("licenseFeatureDevices", Set.class, false, true, DeviceInfo::getLicenseFeatureDevices, null, LicenseFeatureDeviceInfo.class, LicenseFeatureDeviceInfo.Field.DEVICE),
    LINKS("links", Map.class, true, false, DeviceInfo::getLinks, DeviceInfo::setLinks),
    LICENSABLE_FEATURES("licensableFeatures", Set.class, false, true, DeviceInfo::getLicensableFeatures, null, DeviceFeatureInfo.class, DeviceFeatureInfo.Field.DEVICE);

    private final String name;
    private final Class<?> type;
    private final Function<DeviceInfo, Object> accessor;
    private final BiConsumer<DeviceInfo, Object> setter;
    private final boolean optional;
    private final boolean isJoin;

    /**
     * Not final, because the short constructor never assigns these fields and they stay null.
     */
    private Class<EntityBase> joinType;
    private DbField<EntityBase> backRef;

    /**
     * The unchecked casts widen the setter to accept Object. If the setter is later called with a
     * value of the wrong type, the method reference's cast throws ClassCastException at that call.
     * Example: passing a String to PORT's setter fails there.
     */
    private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
        Function<DeviceInfo, Object> accessor, BiConsumer<DeviceInfo, V> setter,
        Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<DeviceInfo, Object>) setter;
      this.joinType = (Class<EntityBase>) joinType;
      this.backRef = (DbField<EntityBase>) backRef;
    }

    /**
     * Same as the long form but without join metadata, so getJoinType and getBackRef return empty.
     */
    private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
        Function<DeviceInfo, Object> accessor, BiConsumer<DeviceInfo, V> setter) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;
      this.accessor = accessor;
      this.setter = (BiConsumer<DeviceInfo, Object>) setter;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Class<?> getType() {
      return type;
    }

    @Override
    public boolean isOptional() {
      return optional;
    }

    @Override
    public boolean isJoin() {
      return isJoin;
    }

    @Override
    public Class<DeviceInfo> getEntityClass() {
      return DeviceInfo.class;
    }

    /**
     * Returns whatever the getter returns, so optional properties yield an Optional and not the
     * raw value. Example: PORT's accessor gives Optional<Integer>, while its setter takes a plain
     * Integer. Callers that round-trip a value must unwrap it first.
     */
    public Function<DeviceInfo, Object> getAccessor() {
      return accessor;
    }

    /**
     * Null for every collection constant, so callers must check for null before calling accept.
     */
    @Override
    public BiConsumer<DeviceInfo, Object> getSetter() {
      return setter;
    }

    @Override
    public Optional<Class<EntityBase>> getJoinType() {
      // Empty for constants built with the short constructor, even when isJoin is true.
      return Optional.ofNullable(joinType);
    }

    @Override
    public Optional<DbField<EntityBase>> getBackRef() {
      return Optional.ofNullable(backRef);
    }
  }

  /**
   * Empty before the row has a generated key or an explicit one.
   */
  public Optional<Long> getDeviceId() {
    return Optional.ofNullable(deviceId);
  }

  @Override
  public String getId() {
    return id;
  }

  public Optional<Hostname> getHostname() {
    return Optional.ofNullable(hostname);
  }

  public Ip getIp() {
    return ip;
  }

  public Optional<String> getName() {
    return Optional.ofNullable(name);
  }

  public Boolean isCommissioned() {
    return commissioned;
  }

  public Boolean isDeleted() {
    return deleted;
  }

  public DeviceTypeEnum getType() {
    return type;
  }

  public Optional<String> getSerial() {
    return Optional.ofNullable(serial);
  }

  public DeviceStateEnum getState() {
    return state;
  }

  /**
   * Returns a read-only view, not a copy. It reflects later changes to the underlying set, and a
   * write through it throws UnsupportedOperationException. Edits must therefore go through
   * addStatus and its siblings, which report the change. If status is null, unmodifiableSet throws
   * NullPointerException.
   */
  public Set<DeviceStatusEnum> getStatus() {
    return Collections.unmodifiableSet(status);
  }

  public String getModel() {
    return model;
  }

  public String getVendor() {
    return vendor;
  }

  public String getVersion() {
    return version;
  }

  public Boolean isMeldavikHardware() {
    return meldavikHardware;
  }

  public Optional<Integer> getPort() {
    return Optional.ofNullable(port);
  }

  /**
   * Empty when the state is not known, as the field's documentation describes.
   */
  public Optional<Boolean> isCommissionedRemotely() {
    return Optional.ofNullable(commissionedRemotely);
  }

  public DateTime getLastModified() {
    return lastModified;
  }

  public Optional<String> getUsername() {
    return Optional.ofNullable(username);
  }

  public Optional<String> getPassword() {
    return Optional.ofNullable(password);
  }

  public Optional<String> getPasswordKey() {
    return Optional.ofNullable(passwordKey);
  }

  /**
   * Read-only view over the live set, so tag changes must go through addTags, removeTags or
   * clearTags.
   */
  @Override
  public Set<TagInfo> getTags() {
    return Collections.unmodifiableSet(tags);
  }

  public Optional<DataStorageInfo> getDataStorage() {
    return Optional.ofNullable(dataStorage);
  }

  public Optional<ClusterInfo> getCluster() {
    return Optional.ofNullable(cluster);
  }

  public Optional<String> getDdfUri() {
    return Optional.ofNullable(ddfUri);
  }

  public Optional<String> getMacAddress() {
    return Optional.ofNullable(macAddress);
  }

  public Optional<InitializationStatusReasonEnum> getInitializationStatusReason() {
    return Optional.ofNullable(initializationStatusReason);
  }

  public Optional<DateTime> getDiscovered() {
    return Optional.ofNullable(discovered);
  }

  public Optional<String> getNsmDeviceId() {
    return Optional.ofNullable(nsmDeviceId);
  }

  public Boolean isMeldavikApiOpenAuth() {
    return meldavikApiOpenAuth;
  }

  /**
   * Read-only view. It throws NullPointerException when the field is null, as it is on a shadow.
   * The same holds for the other collection getters except getStatus and getEndpoints.
   */
  public Set<DataSourceInfo> getDataSources() {
    return Collections.unmodifiableSet(dataSources);
  }

  public Optional<UUID> getDriver() {
    return Optional.ofNullable(driver);
  }

  public Optional<String> getDriverData() {
    return Optional.ofNullable(driverData);
  }

  public Optional<String> getDriverDeviceId() {
    return Optional.ofNullable(driverDeviceId);
  }

  public Optional<VolumeGroupInfo> getRecordVolumeGroup() {
    return Optional.ofNullable(recordVolumeGroup);
  }

  public Set<DeviceAssignmentInfo> getDeviceAssignments() {
    return Collections.unmodifiableSet(deviceAssignments);
  }

  public Set<AlarmInputInfo> getAlarmInputs() {
    return Collections.unmodifiableSet(alarmInputs);
  }

  public Set<RelayOutputInfo> getRelayOutputs() {
    return Collections.unmodifiableSet(relayOutputs);
  }

  public Set<ScheduleInfo> getSchedules() {
    return Collections.unmodifiableSet(schedules);
  }

  public Set<ExportInfo> getCoreExports() {
    return Collections.unmodifiableSet(coreExports);
  }

  @Override
  public Optional<SystemInfo> getSystem() {
    return Optional.ofNullable(system);
  }

  public Set<URI> getEndpoints() {
    return Collections.unmodifiableSet(endpoints);
  }

  public Set<LicenseFeatureDeviceInfo> getLicenseFeatureDevices() {
    return Collections.unmodifiableSet(licenseFeatureDevices);
  }

  @Override
  public Optional<Map<String, String>> getLinks() {
    return Optional.ofNullable(links);
  }

  public Set<DeviceFeatureInfo> getLicensableFeatures() {
    return Collections.unmodifiableSet(licensableFeatures);
  }

  /**
   * Every scalar setter follows this pattern: modified() receives the current value, the new value
   * and the constant before the field is overwritten. Swapping the two lines would hand modified()
   * the new value in both positions. Returning this allows chained calls.
   */
  public DeviceInfo setDeviceId(Long deviceId) {
    modified(this.deviceId, deviceId, Field.DEVICE_ID);
    this.deviceId = deviceId;
    return this;
  }

  @Override
  public DeviceInfo setId(String id) {
    modified(this.id, id, Field.ID);
    this.id = id;
    return this;
  }

  public DeviceInfo setHostname(Hostname hostname) {
    modified(this.hostname, hostname, Field.HOSTNAME);
    this.hostname = hostname;
    return this;
  }

  /**
   * Accepts null here, unlike the constructor. getHost reads ip whenever hostname is null.
   */
  public DeviceInfo setIp(Ip ip) {
    modified(this.ip, ip, Field.IP);
    this.ip = ip;
    return this;
  }

  public DeviceInfo setName(String name) {
    modified(this.name, name, Field.NAME);
    this.name = name;
    return this;
  }

  public DeviceInfo setCommissioned(Boolean commissioned) {
    modified(this.commissioned, commissioned, Field.COMMISSIONED);
    this.commissioned = commissioned;
    return this;
  }

  public DeviceInfo setDeleted(Boolean deleted) {
    modified(this.deleted, deleted, Field.DELETED);
    this.deleted = deleted;
    return this;
  }

  public DeviceInfo setType(DeviceTypeEnum type) {
    modified(this.type, type, Field.TYPE);
    this.type = type;
    return this;
  }

  public DeviceInfo setSerial(String serial) {
    modified(this.serial, serial, Field.SERIAL);
    this.serial = serial;
    return this;
  }

  public DeviceInfo setState(DeviceStateEnum state) {
    modified(this.state, state, Field.STATE);
    this.state = state;
    return this;
  }

  /**
   * Uses the one-argument modified() form, which carries no before or after values. It runs even
   * when the add changes nothing, for example when the status is already present. It mutates the
   * stored set in place, which may be a set the caller passed in or shares with another entity
   * after merge.
   */
  public DeviceInfo addStatus(DeviceStatusEnum status) {
    modified(Field.STATUS);
    this.status.add(status);
    return this;
  }

  public DeviceInfo addStatus(Collection<DeviceStatusEnum> status) {
    modified(Field.STATUS);
    this.status.addAll(status);
    return this;
  }

  /**
   * Still reports STATUS as modified when the value was not in the set.
   */
  public DeviceInfo removeStatus(DeviceStatusEnum status) {
    modified(Field.STATUS);
    this.status.remove(status);
    return this;
  }

  public DeviceInfo clearStatus() {
    modified(Field.STATUS);
    this.status.clear();
    return this;
  }

  /**
   * Replaces the set reference without copying it. Later edits through either holder affect both.
   */
  public DeviceInfo setStatus(Set<DeviceStatusEnum> status) {
    modified(this.status, status, Field.STATUS);
    this.status = status;
    return this;
  }

  public DeviceInfo setModel(String model) {
    modified(this.model, model, Field.MODEL);
    this.model = model;
    return this;
  }

  public DeviceInfo setVendor(String vendor) {
    modified(this.vendor, vendor, Field.VENDOR);
    this.vendor = vendor;
    return this;
  }

  public DeviceInfo setVersion(String version) {
    modified(this.version, version, Field.VERSION);
    this.version = version;
    return this;
  }

  public DeviceInfo setMeldavikHardware(Boolean meldavikHardware) {
    modified(this.meldavikHardware, meldavikHardware, Field.MELDAVIK_HARDWARE);
    this.meldavikHardware = meldavikHardware;
    return this;
  }

  public DeviceInfo setPort(Integer port) {
    modified(this.port, port, Field.PORT);
    this.port = port;
    return this;
  }

  public DeviceInfo setCommissionedRemotely(Boolean commissionedRemotely) {
    modified(this.commissionedRemotely, commissionedRemotely, Field.COMMISSIONED_REMOTELY);
    this.commissionedRemotely = commissionedRemotely;
    return this;
  }

  @Override
  public DeviceInfo setLastModified(DateTime lastModified) {
    modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
    this.lastModified = lastModified;
    return this;
  }

  public DeviceInfo setUsername(String username) {
    modified(this.username, username, Field.USERNAME);
    this.username = username;
    return this;
  }

  public DeviceInfo setPassword(String password) {
    modified(this.password, password, Field.PASSWORD);
    this.password = password;
    return this;
  }

  public DeviceInfo setPasswordKey(String passwordKey) {
    modified(this.passwordKey, passwordKey, Field.PASSWORD_KEY);
    this.passwordKey = passwordKey;
    return this;
  }

  /**
   * Tags is the inverse side, so this changes the in-memory set only. The owning TagInfo side
   * governs what JPA writes.
   */
  @Override
  public DeviceInfo addTags(TagInfo tags) {
    modified(Field.TAGS);
    this.tags.add(tags);
    return this;
  }

  public DeviceInfo addTags(Collection<TagInfo> tags) {
    modified(Field.TAGS);
    this.tags.addAll(tags);
    return this;
  }

  @Override
  public DeviceInfo removeTags(TagInfo tags) {
    modified(Field.TAGS);
    this.tags.remove(tags);
    return this;
  }

  @Override
  public DeviceInfo clearTags() {
    modified(Field.TAGS);
    this.tags.clear();
    return this;
  }

  /**
   * Stores the given set itself. After this call, getTags returns a view over it.
   */
  public DeviceInfo setTags(Set<TagInfo> tags) {
    modified(this.tags, tags, Field.TAGS);
    this.tags = tags;
    return this;
  }

  public DeviceInfo setDataStorage(DataStorageInfo dataStorage) {
    modified(this.dataStorage, dataStorage, Field.DATA_STORAGE);
    this.dataStorage = dataStorage;
    return this;
  }

  public DeviceInfo setCluster(ClusterInfo cluster) {
    modified(this.cluster, cluster, Field.CLUSTER);
    this.cluster = cluster;
    return this;
  }

  public DeviceInfo setDdfUri(String ddfUri) {
    modified(this.ddfUri, ddfUri, Field.DDF_URI);
    this.ddfUri = ddfUri;
    return this;
  }

  public DeviceInfo setMacAddress(String macAddress) {
    modified(this.macAddress, macAddress, Field.MAC_ADDRESS);
    this.macAddress = macAddress;
    return this;
  }

  public DeviceInfo setInitializationStatusReason(InitializationStatusReasonEnum initializationStatusReason) {
    modified(this.initializationStatusReason, initializationStatusReason, Field.INITIALIZATION_STATUS_REASON);
    this.initializationStatusReason = initializationStatusReason;
    return this;
  }

  public DeviceInfo setDiscovered(DateTime discovered) {
    modified(this.discovered, discovered, Field.DISCOVERED);
    this.discovered = discovered;
    return this;
  }

  public DeviceInfo setNsmDeviceId(String nsmDeviceId) {
    modified(this.nsmDeviceId, nsmDeviceId, Field.NSM_DEVICE_ID);
    this.nsmDeviceId = nsmDeviceId;
    return this;
  }

  public DeviceInfo setMeldavikApiOpenAuth(Boolean meldavikApiOpenAuth) {
    modified(this.meldavikApiOpenAuth, meldavikApiOpenAuth, Field.MELDAVIK_API_OPEN_AUTH);
    this.meldavikApiOpenAuth = meldavikApiOpenAuth;
    return this;
  }

  public DeviceInfo addDataSources(DataSourceInfo dataSources) {
    modified(Field.DATA_SOURCES);
    this.dataSources.add(dataSources);
    return this;
  }

  /**
   * addAll reports one modification for the whole batch, even when the collection is empty or
   * every element is already present.
   */
  public DeviceInfo addDataSources(Collection<DataSourceInfo> dataSources) {
    modified(Field.DATA_SOURCES);
    this.dataSources.addAll(dataSources);
    return this;
  }

  public DeviceInfo removeDataSources(DataSourceInfo dataSources) {
    modified(Field.DATA_SOURCES);
    this.dataSources.remove(dataSources);
    return this;
  }

  /**
   * Because of orphanRemoval, a flush after clearing deletes every data source row that was in the
   * set.
   */
  public DeviceInfo clearDataSources() {
    modified(Field.DATA_SOURCES);
    this.dataSources.clear();
    return this;
  }

  /**
   * Replaces the set. Under orphanRemoval, children in the old set that are absent from the new
   * one become orphans.
   */
  public DeviceInfo setDataSources(Set<DataSourceInfo> dataSources) {
    modified(this.dataSources, dataSources, Field.DATA_SOURCES);
    this.dataSources = dataSources;
    return this;
  }

  public DeviceInfo setDriver(UUID driver) {
    modified(this.driver, driver, Field.DRIVER);
    this.driver = driver;
    return this;
  }

  public DeviceInfo setDriverData(String driverData) {
    modified(this.driverData, driverData, Field.DRIVER_DATA);
    this.driverData = driverData;
    return this;
  }

  public DeviceInfo setDriverDeviceId(String driverDeviceId) {
    modified(this.driverDeviceId, driverDeviceId, Field.DDID);
    this.driverDeviceId = driverDeviceId;
    return this;
  }

  public DeviceInfo setRecordVolumeGroup(VolumeGroupInfo recordVolumeGroup) {
    modified(this.recordVolumeGroup, recordVolumeGroup, Field.RECORD_VOLUME_GROUP);
    this.recordVolumeGroup = recordVolumeGroup;
    return this;
  }

  public DeviceInfo addDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
    modified(Field.DEVICE_ASSIGNMENTS);
    this.deviceAssignments.add(deviceAssignments);
    return this;
  }

  public DeviceInfo addDeviceAssignments(Collection<DeviceAssignmentInfo> deviceAssignments) {
    modified(Field.DEVICE_ASSIGNMENTS);
    this.deviceAssignments.addAll(deviceAssignments);
    return this;
  }

  public DeviceInfo removeDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
    modified(Field.DEVICE_ASSIGNMENTS);
    this.deviceAssignments.remove(deviceAssignments);
    return this;
  }

  /**
   * Under orphanRemoval, clearing and then flushing deletes the assignment rows.
   */
  public DeviceInfo clearDeviceAssignments() {
    modified(Field.DEVICE_ASSIGNMENTS);
    this.deviceAssignments.clear();
    return this;
  }

  public DeviceInfo setDeviceAssignments(Set<DeviceAssignmentInfo> deviceAssignments) {
    modified(this.deviceAssignments, deviceAssignments, Field.DEVICE_ASSIGNMENTS);
    this.deviceAssignments = deviceAssignments;
    return this;
  }

  public DeviceInfo addAlarmInputs(AlarmInputInfo alarmInputs) {
    modified(Field.ALARM_INPUTS);
    this.alarmInputs.add(alarmInputs);
    return this;
  }

  public DeviceInfo addAlarmInputs(Collection<AlarmInputInfo> alarmInputs) {
    modified(Field.ALARM_INPUTS);
    this.alarmInputs.addAll(alarmInputs);
    return this;
  }

  public DeviceInfo removeAlarmInputs(AlarmInputInfo alarmInputs) {
    modified(Field.ALARM_INPUTS);
    this.alarmInputs.remove(alarmInputs);
    return this;
  }

  /**
   * Under orphanRemoval, clearing and then flushing deletes these alarm input rows.
   */
  public DeviceInfo clearAlarmInputs() {
    modified(Field.ALARM_INPUTS);
    this.alarmInputs.clear();
    return this;
  }

  public DeviceInfo setAlarmInputs(Set<AlarmInputInfo> alarmInputs) {
    modified(this.alarmInputs, alarmInputs, Field.ALARM_INPUTS);
    this.alarmInputs = alarmInputs;
    return this;
  }

  public DeviceInfo addRelayOutputs(RelayOutputInfo relayOutputs) {
    modified(Field.RELAY_OUTPUTS);
    this.relayOutputs.add(relayOutputs);
    return this;
  }

  public DeviceInfo addRelayOutputs(Collection<RelayOutputInfo> relayOutputs) {
    modified(Field.RELAY_OUTPUTS);
    this.relayOutputs.addAll(relayOutputs);
    return this;
  }

  public DeviceInfo removeRelayOutputs(RelayOutputInfo relayOutputs) {
    modified(Field.RELAY_OUTPUTS);
    this.relayOutputs.remove(relayOutputs);
    return this;
  }

  public DeviceInfo clearRelayOutputs() {
    modified(Field.RELAY_OUTPUTS);
    this.relayOutputs.clear();
    return this;
  }

  public DeviceInfo setRelayOutputs(Set<RelayOutputInfo> relayOutputs) {
    modified(this.relayOutputs, relayOutputs, Field.RELAY_OUTPUTS);
    this.relayOutputs = relayOutputs;
    return this;
  }

  public DeviceInfo addSchedules(ScheduleInfo schedules) {
    modified(Field.SCHEDULES);
    this.schedules.add(schedules);
    return this;
  }

  public DeviceInfo addSchedules(Collection<ScheduleInfo> schedules) {
    modified(Field.SCHEDULES);
    this.schedules.addAll(schedules);
    return this;
  }

  public DeviceInfo removeSchedules(ScheduleInfo schedules) {
    modified(Field.SCHEDULES);
    this.schedules.remove(schedules);
    return this;
  }

  /**
   * Under orphanRemoval, clearing and then flushing deletes these schedule rows.
   */
  public DeviceInfo clearSchedules() {
    modified(Field.SCHEDULES);
    this.schedules.clear();
    return this;
  }

  public DeviceInfo setSchedules(Set<ScheduleInfo> schedules) {
    modified(this.schedules, schedules, Field.SCHEDULES);
    this.schedules = schedules;
    return this;
  }

  public DeviceInfo addCoreExports(ExportInfo coreExports) {
    modified(Field.CORE_EXPORTS);
    this.coreExports.add(coreExports);
    return this;
  }

  public DeviceInfo addCoreExports(Collection<ExportInfo> coreExports) {
    modified(Field.CORE_EXPORTS);
    this.coreExports.addAll(coreExports);
    return this;
  }

  public DeviceInfo removeCoreExports(ExportInfo coreExports) {
    modified(Field.CORE_EXPORTS);
    this.coreExports.remove(coreExports);
    return this;
  }

  public DeviceInfo clearCoreExports() {
    modified(Field.CORE_EXPORTS);
    this.coreExports.clear();
    return this;
  }

  public DeviceInfo setCoreExports(Set<ExportInfo> coreExports) {
    modified(this.coreExports, coreExports, Field.CORE_EXPORTS);
    this.coreExports = coreExports;
    return this;
  }

  public DeviceInfo setSystem(SystemInfo system) {
    modified(this.system, system, Field.SYSTEM);
    this.system = system;
    return this;
  }

  public DeviceInfo addEndpoints(URI endpoints) {
    modified(Field.ENDPOINTS);
    this.endpoints.add(endpoints);
    return this;
  }

  public DeviceInfo addEndpoints(Collection<URI> endpoints) {
    modified(Field.ENDPOINTS);
    this.endpoints.addAll(endpoints);
    return this;
  }

  public DeviceInfo removeEndpoints(URI endpoints) {
    modified(Field.ENDPOINTS);
    this.endpoints.remove(endpoints);
    return this;
  }

  /**
   * Clears the element collection, so the device_uri rows for this device are removed when the
   * entity is written.
   */
  public DeviceInfo clearEndpoints() {
    modified(Field.ENDPOINTS);
    this.endpoints.clear();
    return this;
  }

  public DeviceInfo setEndpoints(Set<URI> endpoints) {
    modified(this.endpoints, endpoints, Field.ENDPOINTS);
    this.endpoints = endpoints;
    return this;
  }

  public DeviceInfo addLicenseFeatureDevices(LicenseFeatureDeviceInfo licenseFeatureDevices) {
    modified(Field.LICENSE_FEATURE_DEVICES);
    this.licenseFeatureDevices.add(licenseFeatureDevices);
    return this;
  }

  public DeviceInfo addLicenseFeatureDevices(Collection<LicenseFeatureDeviceInfo> licenseFeatureDevices) {
    modified(Field.LICENSE_FEATURE_DEVICES);
    this.licenseFeatureDevices.addAll(licenseFeatureDevices);
    return this;
  }

  public DeviceInfo removeLicenseFeatureDevices(LicenseFeatureDeviceInfo licenseFeatureDevices) {
    modified(Field.LICENSE_FEATURE_DEVICES);
    this.licenseFeatureDevices.remove(licenseFeatureDevices);
    return this;
  }

  /**
   * With no orphanRemoval on this mapping, clearing changes only the in-memory set, and the
   * referencing rows are left as they are.
   */
  public DeviceInfo clearLicenseFeatureDevices() {
    modified(Field.LICENSE_FEATURE_DEVICES);
    this.licenseFeatureDevices.clear();
    return this;
  }

  public DeviceInfo setLicenseFeatureDevices(Set<LicenseFeatureDeviceInfo> licenseFeatureDevices) {
    modified(this.licenseFeatureDevices, licenseFeatureDevices, Field.LICENSE_FEATURE_DEVICES);
    this.licenseFeatureDevices = licenseFeatureDevices;
    return this;
  }

  /**
   * Stores the map by reference. Because the map is converted to a single column, edits made to
   * the map object later are not reported to modified().
   */
  public DeviceInfo setLinks(Map<String, String> links) {
    modified(this.links, links, Field.LINKS);
    this.links = links;
    return this;
  }

  public DeviceInfo addLicensableFeatures(DeviceFeatureInfo licensableFeatures) {
    modified(Field.LICENSABLE_FEATURES);
    this.licensableFeatures.add(licensableFeatures);
    return this;
  }

  public DeviceInfo addLicensableFeatures(Collection<DeviceFeatureInfo> licensableFeatures) {
    modified(Field.LICENSABLE_FEATURES);
    this.licensableFeatures.addAll(licensableFeatures);
    return this;
  }

  public DeviceInfo removeLicensableFeatures(DeviceFeatureInfo licensableFeatures) {
    modified(Field.LICENSABLE_FEATURES);
    this.licensableFeatures.remove(licensableFeatures);
    return this;
  }

  /**
   * Under orphanRemoval, clearing and then flushing deletes the DeviceFeatureInfo rows.
   */
  public DeviceInfo clearLicensableFeatures() {
    modified(Field.LICENSABLE_FEATURES);
    this.licensableFeatures.clear();
    return this;
  }

  public DeviceInfo setLicensableFeatures(Set<DeviceFeatureInfo> licensableFeatures) {
    modified(this.licensableFeatures, licensableFeatures, Field.LICENSABLE_FEATURES);
    this.licensableFeatures = licensableFeatures;
    return this;
  }

  /**
   * Starts from defaults that satisfy most constructor checks. Only id and ip have no default, so
   * build() throws NullPointerException unless both are set. Collection fields start as fresh
   * empty HashSets for each builder.
   */
  public static class Builder {

    private Long deviceId;

    private String id;

    private Hostname hostname;

    private Ip ip;

    private String name;

    /**
     * FALSE here meets the constructor's non-null requirement, and deleted and meldavikHardware do
     * the same.
     */
    private Boolean commissioned = Boolean.FALSE;

    private Boolean deleted = Boolean.FALSE;

    private DeviceTypeEnum type = DeviceTypeEnum.CAMERA;

    private String serial;

    private DeviceStateEnum state = DeviceStateEnum.ONLINE;

    /**
     * A new set per builder, so two builders never share collection state.
     */
    private Set<DeviceStatusEnum> status = new HashSet<>();

    /**
     * The text "unknown" keeps model, vendor and version non-null when the caller supplies none.
     */
    private String model = "unknown";

    private String vendor = "unknown";

    private String version = "unknown";

    private Boolean meldavikHardware = Boolean.FALSE;

    private Integer port;

    /**
     * Evaluated when the builder is created. A builder kept for a while and then built carries
     * that earlier time.
     */
    private DateTime lastModified = DateTime.now();

    private String username;

    private String password;

    private String passwordKey;

    private Set<TagInfo> tags = new HashSet<>();

    private DataStorageInfo dataStorage;

    private ClusterInfo cluster;

    /**
     * These four properties are not constructor parameters. build() writes them straight into the
     * new entity afterward.
     */
    private String ddfUri;
    private String macAddress;
    private InitializationStatusReasonEnum initializationStatusReason;
    private DateTime discovered;
    private Boolean commissionedRemotely;

    private String nsmDeviceId;

    /**
     * Required by the constructor. FALSE is used unless the caller sets it.
     */
    private Boolean meldavikApiOpenAuth = Boolean.FALSE;

    private Set<DataSourceInfo> dataSources = new HashSet<>();

    private UUID driver;

    private String driverData;

    private String driverDeviceId;

    private VolumeGroupInfo recordVolumeGroup;

    private Set<DeviceAssignmentInfo> deviceAssignments = new HashSet<>();

    private Set<AlarmInputInfo> alarmInputs = new HashSet<>();

    private Set<RelayOutputInfo> relayOutputs = new HashSet<>();

    private Set<ScheduleInfo> schedules = new HashSet<>();

    private Set<ExportInfo> coreExports = new HashSet<>();

    private SystemInfo system;

    private Set<URI> endpoints = new HashSet<>();

    private Set<LicenseFeatureDeviceInfo> licenseFeatureDevices = new HashSet<>();

    private Map<String, String> links;

    private Set<DeviceFeatureInfo> licensableFeatures = new HashSet<>();

    public Builder() {
    }

    /**
     * Optional getters are unwrapped with orElse(null). Collection contents are added into this
     * builder's own fresh sets, so the result gets new set objects holding the same elements.
     * deviceId is copied as well, so the built entity has the same identity() as the original.
     */
    public Builder(DeviceInfo original) {
      this.deviceId = original.getDeviceId().orElse(null);
      this.id = original.getId();
      this.hostname = original.getHostname().orElse(null);
      this.ip = original.getIp();
      this.name = original.getName().orElse(null);
      this.commissioned = original.isCommissioned();
      this.deleted = original.isDeleted();
      this.type = original.getType();
      this.serial = original.getSerial().orElse(null);
      this.state = original.getState();
      // Adds the elements from the read-only view, so the builder never holds a reference to the
      // original's set.
      addStatus(original.getStatus());
      this.model = original.getModel();
      this.vendor = original.getVendor();
      this.version = original.getVersion();
      this.meldavikHardware = original.isMeldavikHardware();
      this.port = original.getPort().orElse(null);
      this.commissionedRemotely = original.isCommissionedRemotely().orElse(null);
      // Overrides the now() default with the original's timestamp.
      this.lastModified = original.getLastModified();
      this.username = original.getUsername().orElse(null);
      this.password = original.getPassword().orElse(null);
      this.passwordKey = original.getPasswordKey().orElse(null);
      addTags(original.getTags());
      this.dataStorage = original.getDataStorage().orElse(null);
      this.cluster = original.getCluster().orElse(null);
      this.ddfUri = original.getDdfUri().orElse(null);
      this.macAddress = original.getMacAddress().orElse(null);
      this.initializationStatusReason = original.getInitializationStatusReason().orElse(null);
      this.discovered = original.getDiscovered().orElse(null);
      this.nsmDeviceId = original.getNsmDeviceId().orElse(null);
      this.meldavikApiOpenAuth = original.isMeldavikApiOpenAuth();
      addDataSources(original.getDataSources());
      this.driver = original.getDriver().orElse(null);
      this.driverData = original.getDriverData().orElse(null);
      this.driverDeviceId = original.getDriverDeviceId().orElse(null);
      this.recordVolumeGroup = original.getRecordVolumeGroup().orElse(null);
      addDeviceAssignments(original.getDeviceAssignments());
      addAlarmInputs(original.getAlarmInputs());
      addRelayOutputs(original.getRelayOutputs());
      addSchedules(original.getSchedules());
      addCoreExports(original.getCoreExports());
      this.system = original.getSystem().orElse(null);
      addEndpoints(original.getEndpoints());
      addLicenseFeatureDevices(original.getLicenseFeatureDevices());
      this.links = original.getLinks().orElse(null);
      addLicensableFeatures(original.getLicensableFeatures());
    }

    /**
     * The builder's property methods do no validation. A null for a required property only
     * surfaces as NullPointerException inside build().
     */
    public Builder deviceId(Long deviceId) {
      this.deviceId = deviceId;
      return this;
    }

    public Builder id(String id) {
      this.id = id;
      return this;
    }

    public Builder hostname(Hostname hostname) {
      this.hostname = hostname;
      return this;
    }

    public Builder ip(Ip ip) {
      this.ip = ip;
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

    public Builder deleted(Boolean deleted) {
      this.deleted = deleted;
      return this;
    }

    public Builder type(DeviceTypeEnum type) {
      this.type = type;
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
     * Collection methods change the builder's own set. Duplicates collapse because it is a
     * HashSet.
     */
    public Builder addStatus(DeviceStatusEnum status) {
      this.status.add(status);
      return this;
    }

    public Builder addStatus(Collection<DeviceStatusEnum> status) {
      this.status.addAll(status);
      return this;
    }

    public Builder removeStatus(DeviceStatusEnum status) {
      this.status.remove(status);
      return this;
    }

    public Builder clearStatus() {
      this.status.clear();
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

    public Builder meldavikHardware(Boolean meldavikHardware) {
      this.meldavikHardware = meldavikHardware;
      return this;
    }

    public Builder port(Integer port) {
      this.port = port;
      return this;
    }

    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;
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

    public Builder passwordKey(String passwordKey) {
      this.passwordKey = passwordKey;
      return this;
    }

    public Builder addTags(TagInfo tags) {
      this.tags.add(tags);
      return this;
    }

    public Builder addTags(Collection<TagInfo> tags) {
      this.tags.addAll(tags);
      return this;
    }

    public Builder removeTags(TagInfo tags) {
      this.tags.remove(tags);
      return this;
    }

    public Builder clearTags() {
      this.tags.clear();
      return this;
    }

    public Builder dataStorage(DataStorageInfo dataStorage) {
      this.dataStorage = dataStorage;
      return this;
    }

    public Builder cluster(ClusterInfo cluster) {
      this.cluster = cluster;
      return this;
    }

    public Builder ddfUri(String ddfUri) {
      this.ddfUri = ddfUri;
      return this;
    }

    public Builder macAddress(String macAddress) {
      this.macAddress = macAddress;
      return this;
    }

    public Builder initializationStatusReason(InitializationStatusReasonEnum initializationStatusReason) {
      this.initializationStatusReason = initializationStatusReason;
      return this;
    }

    public Builder discovered(DateTime discovered) {
      this.discovered = discovered;
      return this;
    }

    public Builder nsmDeviceId(String nsmDeviceId) {
      this.nsmDeviceId = nsmDeviceId;
      return this;
    }

    public Builder meldavikApiOpenAuth(Boolean meldavikApiOpenAuth) {
      this.meldavikApiOpenAuth = meldavikApiOpenAuth;
      return this;
    }

    public Builder addDataSources(DataSourceInfo dataSources) {
      this.dataSources.add(dataSources);
      return this;
    }

    public Builder addDataSources(Collection<DataSourceInfo> dataSources) {
      this.dataSources.addAll(dataSources);
      return this;
    }

    public Builder removeDataSources(DataSourceInfo dataSources) {
      this.dataSources.remove(dataSources);
      return this;
    }

    public Builder clearDataSources() {
      this.dataSources.clear();
      return this;
    }

    public Builder driver(UUID driver) {
      this.driver = driver;
      return this;
    }

    public Builder driverData(String driverData) {
      this.driverData = driverData;
      return this;
    }

    public Builder driverDeviceId(String driverDeviceId) {
      this.driverDeviceId = driverDeviceId;
      return this;
    }

    public Builder recordVolumeGroup(VolumeGroupInfo recordVolumeGroup) {
      this.recordVolumeGroup = recordVolumeGroup;
      return this;
    }

    public Builder addDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
      this.deviceAssignments.add(deviceAssignments);
      return this;
    }

    public Builder addDeviceAssignments(Collection<DeviceAssignmentInfo> deviceAssignments) {
      this.deviceAssignments.addAll(deviceAssignments);
      return this;
    }

    public Builder removeDeviceAssignments(DeviceAssignmentInfo deviceAssignments) {
      this.deviceAssignments.remove(deviceAssignments);
      return this;
    }

    public Builder clearDeviceAssignments() {
      this.deviceAssignments.clear();
      return this;
    }

    public Builder addAlarmInputs(AlarmInputInfo alarmInputs) {
      this.alarmInputs.add(alarmInputs);
      return this;
    }

    public Builder addAlarmInputs(Collection<AlarmInputInfo> alarmInputs) {
      this.alarmInputs.addAll(alarmInputs);
      return this;
    }

    public Builder removeAlarmInputs(AlarmInputInfo alarmInputs) {
      this.alarmInputs.remove(alarmInputs);
      return this;
    }

    public Builder clearAlarmInputs() {
      this.alarmInputs.clear();
      return this;
    }

    public Builder addRelayOutputs(RelayOutputInfo relayOutputs) {
      this.relayOutputs.add(relayOutputs);
      return this;
    }

    public Builder addRelayOutputs(Collection<RelayOutputInfo> relayOutputs) {
      this.relayOutputs.addAll(relayOutputs);
      return this;
    }

    public Builder removeRelayOutputs(RelayOutputInfo relayOutputs) {
      this.relayOutputs.remove(relayOutputs);
      return this;
    }

    public Builder clearRelayOutputs() {
      this.relayOutputs.clear();
      return this;
    }

    public Builder addSchedules(ScheduleInfo schedules) {
      this.schedules.add(schedules);
      return this;
    }

    public Builder addSchedules(Collection<ScheduleInfo> schedules) {
      this.schedules.addAll(schedules);
      return this;
    }

    public Builder removeSchedules(ScheduleInfo schedules) {
      this.schedules.remove(schedules);
      return this;
    }

    public Builder clearSchedules() {
      this.schedules.clear();
      return this;
    }

    public Builder addCoreExports(ExportInfo coreExports) {
      this.coreExports.add(coreExports);
      return this;
    }

    public Builder addCoreExports(Collection<ExportInfo> coreExports) {
      this.coreExports.addAll(coreExports);
      return this;
    }

    public Builder removeCoreExports(ExportInfo coreExports) {
      this.coreExports.remove(coreExports);
      return this;
    }

    public Builder clearCoreExports() {
      this.coreExports.clear();
      return this;
    }

    public Builder system(SystemInfo system) {
      this.system = system;
      return this;
    }

    public Builder addEndpoints(URI endpoints) {
      this.endpoints.add(endpoints);
      return this;
    }

    public Builder addEndpoints(Collection<URI> endpoints) {
      this.endpoints.addAll(endpoints);
      return this;
    }

    public Builder removeEndpoints(URI endpoints) {
      this.endpoints.remove(endpoints);
      return this;
    }

    public Builder clearEndpoints() {
      this.endpoints.clear();
      return this;
    }

    public Builder addLicenseFeatureDevices(LicenseFeatureDeviceInfo licenseFeatureDevices) {
      this.licenseFeatureDevices.add(licenseFeatureDevices);
      return this;
    }

    public Builder addLicenseFeatureDevices(Collection<LicenseFeatureDeviceInfo> licenseFeatureDevices) {
      this.licenseFeatureDevices.addAll(licenseFeatureDevices);
      return this;
    }

    public Builder removeLicenseFeatureDevices(LicenseFeatureDeviceInfo licenseFeatureDevices) {
      this.licenseFeatureDevices.remove(licenseFeatureDevices);
      return this;
    }

    public Builder clearLicenseFeatureDevices() {
      this.licenseFeatureDevices.clear();
      return this;
    }

    public Builder links(Map<String, String> links) {
      this.links = links;
      return this;
    }

    public Builder addLicensableFeatures(DeviceFeatureInfo licensableFeatures) {
      this.licensableFeatures.add(licensableFeatures);
      return this;
    }

    public Builder addLicensableFeatures(Collection<DeviceFeatureInfo> licensableFeatures) {
      this.licensableFeatures.addAll(licensableFeatures);
      return this;
    }

    public Builder removeLicensableFeatures(DeviceFeatureInfo licensableFeatures) {
      this.licensableFeatures.remove(licensableFeatures);
      return this;
    }

    public Builder clearLicensableFeatures() {
      this.licensableFeatures.clear();
      return this;
    }

    /**
     * Passes the builder's sets and links map by reference. The built entity therefore shares them
     * with the builder: calling addTags on the builder after build() changes the built entity's
     * tags, and two build() calls yield entities that share the same sets.
     */
    public DeviceInfo build() {
      DeviceInfo built = new DeviceInfo(deviceId, id, hostname, ip, name, commissioned, deleted, type,
          serial, state, status, model, vendor, version, meldavikHardware, port,
          lastModified, username, password, passwordKey, tags, dataStorage,
          cluster, ddfUri, nsmDeviceId, meldavikApiOpenAuth, dataSources, driver,
          driverData, driverDeviceId, recordVolumeGroup, deviceAssignments,
          alarmInputs, relayOutputs, schedules, coreExports, system, endpoints,
          licenseFeatureDevices, links, licensableFeatures);
      // Assigned directly, not through the setters, so modified() is not called for these four
      // properties.
      built.macAddress = macAddress;
      built.commissionedRemotely = commissionedRemotely;
      built.initializationStatusReason = initializationStatusReason;
      built.discovered = discovered;
      return built;
    }

  }

  /**
   * Compares the scalar columns plus status, endpoints, links and licensableFeatures. It ignores
   * tags, the other relations, macAddress, commissionedRemotely, initializationStatusReason and
   * discovered. Example: two devices that differ only in macAddress are equal. An unsaved copy
   * with a null deviceId is not equal to the saved row it came from.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // instanceof also accepts subclasses of DeviceInfo, and it rejects null.
    if (!(other instanceof DeviceInfo)) {
      return false;
    }

    DeviceInfo that = (DeviceInfo) other;

    return Objects.equal(deviceId, that.deviceId)
        && Objects.equal(id, that.id)
        && Objects.equal(hostname, that.hostname)
        && Objects.equal(ip, that.ip)
        && Objects.equal(name, that.name)
        && Objects.equal(commissioned, that.commissioned)
        && Objects.equal(deleted, that.deleted)
        && Objects.equal(type, that.type)
        && Objects.equal(serial, that.serial)
        && Objects.equal(state, that.state)
        && Objects.equal(status, that.status)
        && Objects.equal(model, that.model)
        && Objects.equal(vendor, that.vendor)
        && Objects.equal(version, that.version)
        && Objects.equal(meldavikHardware, that.meldavikHardware)
        && Objects.equal(port, that.port)
        && Objects.equal(lastModified, that.lastModified)
        && Objects.equal(username, that.username)
        && Objects.equal(password, that.password)
        && Objects.equal(passwordKey, that.passwordKey)
        && Objects.equal(ddfUri, that.ddfUri)
        && Objects.equal(nsmDeviceId, that.nsmDeviceId)
        && Objects.equal(meldavikApiOpenAuth, that.meldavikApiOpenAuth)
        && Objects.equal(driver, that.driver)
        && Objects.equal(driverData, that.driverData)
        && Objects.equal(driverDeviceId, that.driverDeviceId)
        && Objects.equal(endpoints, that.endpoints)
        && Objects.equal(links, that.links)
        && Objects.equal(licensableFeatures, that.licensableFeatures);
  }

  /**
   * Hashes exactly the fields that equals compares, keeping the two consistent; a change to one
   * list must be made to the other. Because these fields are mutable, changing one while the
   * entity sits in a hash-based collection changes its hash.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(
        deviceId,
        id,
        hostname,
        ip,
        name,
        commissioned,
        deleted,
        type,
        serial,
        state,
        status,
        model,
        vendor,
        version,
        meldavikHardware,
        port,
        lastModified,
        username,
        password,
        passwordKey,
        ddfUri,
        nsmDeviceId,
        meldavikApiOpenAuth,
        driver,
        driverData,
        driverDeviceId,
        endpoints,
        links,
        licensableFeatures);
  }

  /**
   * Leaves out password, macAddress, commissionedRemotely, initializationStatusReason, discovered
   * and every relation except endpoints and licensableFeatures. omitNullValues drops null entries,
   * so a device without a hostname prints no hostname entry at all.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(DeviceInfo.class)
        .add("deviceId", deviceId)
        .add("id", id)
        .add("hostname", hostname)
        .add("ip", ip)
        .add("name", name)
        .add("commissioned", commissioned)
        .add("deleted", deleted)
        .add("type", type)
        .add("serial", serial)
        .add("state", state)
        .add("status", status)
        .add("model", model)
        .add("vendor", vendor)
        .add("version", version)
        .add("meldavikHardware", meldavikHardware)
        .add("port", port)
        .add("lastModified", lastModified)
        .add("username", username)
        .add("passwordKey", passwordKey)
        .add("ddfUri", ddfUri)
        .add("nsmDeviceId", nsmDeviceId)
        .add("meldavikApiOpenAuth", meldavikApiOpenAuth)
        .add("driver", driver)
        .add("driverData", driverData)
        .add("driverDeviceId", driverDeviceId)
        .add("endpoints", endpoints)
        .add("links", links)
        .add("licensableFeatures", licensableFeatures)
        .omitNullValues()
        .toString();
  }

  /**
   * Returns a builder with the defaults above. id and ip must still be set before build().
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Returns a builder pre-filled from an existing entity. The collections are copied into new
   * sets, and deviceId and lastModified are kept.
   */
  public static Builder builder(DeviceInfo copy) {
    return new Builder(copy);
  }

  /**
   * Example: a device with hostname set gives that hostname's Host, even when ip is also present.
   * Only when hostname is null is the ip's Host returned.
   */
  public Host getHost() {
    if (hostname != null) {
      return hostname.toHost();
    }
    return ip.toHost();
  }

	/**
	 * The returned operation tests DEVICE_ID against this instance's current generated key, not
	 * against id. The raw cast adapts the operation's generic type to DeviceInfo.
	 */
	@Override
	public Operation<DeviceInfo> identity() {
    return (Operation) Field.DEVICE_ID.isEqualTo(deviceId);
  }

	@Override
	public DeviceInfo shadow() {
		// Builds a copy through the check-free constructor, with deviceId cleared and every
		// relation nulled. Scalar values are kept.
		DeviceInfo shadow = new DeviceInfo();

    shadow.deviceId = null;
    shadow.id = id;
    shadow.hostname = hostname;
    shadow.ip = ip;
    shadow.name = name;
    shadow.commissioned = commissioned;
    shadow.deleted = deleted;
    shadow.type = type;
    shadow.serial = serial;
    shadow.state = state;
    // status and endpoints go into new HashSets, so later edits to the shadow's sets and the
    // source's sets do not affect each other. links, by contrast, stays the same map object as the
    // source.
    shadow.status = new HashSet<>(status);
    shadow.model = model;
    shadow.vendor = vendor;
    shadow.version = version;
    shadow.meldavikHardware = meldavikHardware;
    shadow.port = port;
    shadow.commissionedRemotely = commissionedRemotely;
    shadow.lastModified = lastModified;
    shadow.username = username;
    shadow.password = password;
    shadow.passwordKey = passwordKey;
    // Nulled relations mean getTags and the other collection getters, except getStatus and
    // getEndpoints, throw NullPointerException on a shadow, because unmodifiableSet rejects null.
    shadow.tags = null;
    shadow.dataStorage = null;
    shadow.cluster = null;
    shadow.ddfUri = ddfUri;
    shadow.macAddress = macAddress;
    shadow.initializationStatusReason = initializationStatusReason;
    shadow.discovered = discovered;
    shadow.nsmDeviceId = nsmDeviceId;
    shadow.meldavikApiOpenAuth = meldavikApiOpenAuth;
    shadow.dataSources = null;
    shadow.driver = driver;
    shadow.driverData = driverData;
    shadow.driverDeviceId = driverDeviceId;
    shadow.recordVolumeGroup = null;
    shadow.deviceAssignments = null;
    shadow.alarmInputs = null;
    shadow.relayOutputs = null;
    shadow.schedules = null;
    shadow.coreExports = null;
    shadow.system = null;
    shadow.endpoints = new HashSet<>(endpoints);
    shadow.licenseFeatureDevices = null;
    shadow.links = links;
    shadow.licensableFeatures = null;

    return shadow;
  }

	@Override
	public DeviceInfo merge(EntityBase that) {
		// Throws IllegalArgumentException when that is not a DeviceInfo, including when it is
		// null. It then delegates with the narrowed type.
		Preconditions.checkArgument(that instanceof DeviceInfo);
		return merge((DeviceInfo) that);
  }

  public DeviceInfo merge(DeviceInfo that) {
    // Passes every constant, but only the constants handled by the branches below are copied.
    // DEVICE_ID, TAGS and the relation constants are skipped even though they are in the set.
    return merge(that, EnumSet.allOf(Field.class));
  }

	/**
	 * Copies each selected property through its setter, so modified() records every change with
	 * old and new values. Properties not selected stay as they are. Example: merge(other,
	 * EnumSet.of(Field.NAME, Field.PORT)) calls only setName and setPort. A NullPointerException
	 * follows if that is null and any listed property is handled.
	 */
	public DeviceInfo merge(DeviceInfo that, Set<Field> fieldsToMerge) {

		if (fieldsToMerge.contains(Field.ID)) {
      setId(that.id);
    }

    if (fieldsToMerge.contains(Field.HOSTNAME)) {
      setHostname(that.hostname);
    }

    if (fieldsToMerge.contains(Field.IP)) {
      setIp(that.ip);
    }

    if (fieldsToMerge.contains(Field.NAME)) {
      setName(that.name);
    }

    if (fieldsToMerge.contains(Field.COMMISSIONED)) {
      setCommissioned(that.commissioned);
    }

    if (fieldsToMerge.contains(Field.DELETED)) {
      setDeleted(that.deleted);
    }

    if (fieldsToMerge.contains(Field.TYPE)) {
      setType(that.type);
    }

    if (fieldsToMerge.contains(Field.SERIAL)) {
      setSerial(that.serial);
    }

    if (fieldsToMerge.contains(Field.STATE)) {
      setState(that.state);
    }

    // Shares that's status set rather than copying it. An addStatus on either entity afterward
    // shows up in both.
    if (fieldsToMerge.contains(Field.STATUS)) {
      setStatus(that.status);
    }

    if (fieldsToMerge.contains(Field.MODEL)) {
      setModel(that.model);
    }

    if (fieldsToMerge.contains(Field.VENDOR)) {
      setVendor(that.vendor);
    }

    if (fieldsToMerge.contains(Field.VERSION)) {
      setVersion(that.version);
    }

    if (fieldsToMerge.contains(Field.MELDAVIK_HARDWARE)) {
      setMeldavikHardware(that.meldavikHardware);
    }

    if (fieldsToMerge.contains(Field.PORT)) {
      setPort(that.port);
    }

    if (fieldsToMerge.contains(Field.COMMISSIONED_REMOTELY)) {
      setCommissionedRemotely(that.commissionedRemotely);
    }

    // lastModified is copied like any other property, so the result carries the source's
    // timestamp, not the time of the merge.
    if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
      setLastModified(that.lastModified);
    }

    if (fieldsToMerge.contains(Field.USERNAME)) {
      setUsername(that.username);
    }

    if (fieldsToMerge.contains(Field.PASSWORD)) {
      setPassword(that.password);
    }

    if (fieldsToMerge.contains(Field.PASSWORD_KEY)) {
      setPasswordKey(that.passwordKey);
    }

    if (fieldsToMerge.contains(Field.DDF_URI)) {
      setDdfUri(that.ddfUri);
    }

    if (fieldsToMerge.contains(Field.MAC_ADDRESS)) {
      setMacAddress(that.macAddress);
    }

    if (fieldsToMerge.contains(Field.INITIALIZATION_STATUS_REASON)) {
      setInitializationStatusReason(that.initializationStatusReason);
    }

    if (fieldsToMerge.contains(Field.DISCOVERED)) {
      setDiscovered(that.discovered);
    }

    if (fieldsToMerge.contains(Field.NSM_DEVICE_ID)) {
      setNsmDeviceId(that.nsmDeviceId);
    }

    if (fieldsToMerge.contains(Field.MELDAVIK_API_OPEN_AUTH)) {
      setMeldavikApiOpenAuth(that.meldavikApiOpenAuth);
    }

    if (fieldsToMerge.contains(Field.DRIVER)) {
      setDriver(that.driver);
    }

    if (fieldsToMerge.contains(Field.DRIVER_DATA)) {
      setDriverData(that.driverData);
    }

    if (fieldsToMerge.contains(Field.DDID)) {
      setDriverDeviceId(that.driverDeviceId);
    }

    // omitted recordVolumeGroup
    // omitted dataSources
    // omitted licenseFeatureDevices

    if (fieldsToMerge.contains(Field.ENDPOINTS)) {
      // Shares that's endpoints set by reference, as with status.
      setEndpoints(that.endpoints);
    }

    if (fieldsToMerge.contains(Field.LINKS)) {
      // Shares the same map object with that.
      setLinks(that.links);
    }

    // Returns this entity, now holding the merged values, so calls can be chained.
    return this;
  }
}
