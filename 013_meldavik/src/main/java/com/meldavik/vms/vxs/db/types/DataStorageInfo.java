/*
 * Maps one row of the data_storage table to a JPA entity that holds a storage's scalar settings
 * and its links to devices, volumes, volume groups, device assignments, failover pools and a
 * system. The nested Field enum describes each entity field with its name, Java type, optional and
 * join flags and getter and setter lambdas, so generic code can read and write columns through the
 * descriptor. Each setter and collection mutator reports the change through the inherited modified
 * method before it writes the field. New instances come from the Builder, whose defaults feed a
 * constructor that rejects nulls in required fields. shadow and merge copy the scalar columns
 * between instances and leave the relations alone.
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
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.serenity.types.XCastEnum;
import com.meldavik.vms.util.expressions.Operation;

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
import javax.persistence.Column;
import javax.persistence.Convert;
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
@Table(name = "data_storage")
@BatchSize(size = 555)
/**
 * <p>
 * Represents the 'data_storage' table in the database
 * </p>
 */
public class DataStorageInfo extends EntityWithId implements AggregatedInfo {
  /** Enumeration of the columns in the table. **/
  public static enum Field implements DbField<DataStorageInfo> {
    /** Primary key **/
    DATA_STORAGE_ID("pk", Long.class, true, false, DataStorageInfo::getPk, DataStorageInfo::setPk),
    /**
     * DEVICES is a join with no setter, so getSetter returns null for it and the set changes only
     * through the add, remove, clear and setDevices methods. The extra arguments name DeviceInfo
     * as the joined entity and DeviceInfo.Field.DATA_STORAGE as the descriptor on the other side.
     */
    DEVICES("devices", Set.class, false, true, DataStorageInfo::getDevices, null, DeviceInfo.class,
        DeviceInfo.Field.DATA_STORAGE),
    /**
     * ID is marked required (optional false), which matches the constructor's null check on id.
     * NAME, below it, is optional and the constructor does not check it.
     */
    ID("id", String.class, false, false, DataStorageInfo::getId, DataStorageInfo::setId),
    NAME("name", String.class, true, false, DataStorageInfo::getName, DataStorageInfo::setName),
    LOCAL("local", Boolean.class, false, false, DataStorageInfo::isLocal, DataStorageInfo::setLocal),
    TYPE("type", DataStorageTypeEnum.class, false, false, DataStorageInfo::getType, DataStorageInfo::setType),
    RETENTION_LIMIT("retentionLimit", Integer.class, false, false, DataStorageInfo::getRetentionLimit,
        DataStorageInfo::setRetentionLimit),
    XCAST("xcast", XCastEnum.class, false, false, DataStorageInfo::getXcast, DataStorageInfo::setXcast),
    VIDEO_STREAM_SOURCE("videoStreamSource", StreamSourceEnum.class, false, false, DataStorageInfo::getVideoStreamSource, DataStorageInfo::setVideoStreamSource),
    MANUAL_RECORDING_TIMEOUT("manualRecordingTimeout", Integer.class, false, false, DataStorageInfo::getManualRecordingTimeout, DataStorageInfo::setManualRecordingTimeout),
    LAST_MODIFIED("lastModified", DateTime.class, false, false, DataStorageInfo::getLastModified,
        DataStorageInfo::setLastModified),
    FAILOVER_ENABLED("failoverEnabled", Boolean.class, false, false, DataStorageInfo::isFailoverEnabled, DataStorageInfo::setFailoverEnabled),
    /**
     * FAILOVER_POOL is a join that still has a setter because it is a single reference, not a
     * collection.
     */
    FAILOVER_POOL("failoverPool", FailoverPoolInfo.class, true, true, DataStorageInfo::getFailoverPool,
        DataStorageInfo::setFailoverPool),
    /**
     * FAILOVER_MONITORS, VOLUME_GROUPS and VOLUMES use the short constructor. They have no setter,
     * and their join type and back reference both come back empty.
     */
    FAILOVER_MONITORS("failoverMonitors", Set.class, false, true, DataStorageInfo::getFailoverMonitors, null),
    VOLUME_GROUPS("volumeGroups", Set.class, false, true, DataStorageInfo::getVolumeGroups, null),
    VOLUMES("volumes", Set.class, false, true, DataStorageInfo::getVolumes, null),
    /**
     * ASSIGNMENTS uses the long constructor like DEVICES, so it reports DeviceAssignmentInfo as
     * its join type and that entity's DATA_STORAGE descriptor as its back reference.
     */
    ASSIGNMENTS("assignments", Set.class, false, true, DataStorageInfo::getAssignments, null, DeviceAssignmentInfo.class,
        DeviceAssignmentInfo.Field.DATA_STORAGE),
    /**
     * SYSTEM is a single-valued, optional join with a setter, read through an Optional-returning
     * getter.
     */
    SYSTEM("system", SystemInfo.class, true, true, DataStorageInfo::getSystem, DataStorageInfo::setSystem),

    /**
     * LINKS is a Map but not a join: the whole map lives in one column through FlatMapConverter.
     */
    LINKS("links", Map.class, true, false, DataStorageInfo::getLinks, DataStorageInfo::setLinks),
    GAP_FILLER("gapFiller", Boolean.class, true, false, DataStorageInfo::isGapFiller, DataStorageInfo::setGapFiller),
    GAP_FILLER_ATTEMPTS("gapFillerAttempts", Integer.class, true, false, DataStorageInfo::getGapFillerAttempts,
        DataStorageInfo::setGapFillerAttempts),
    GAP_FILLER_INTERVAL("gapFillerInterval", Integer.class, true, false, DataStorageInfo::getGapFillerInterval,
        DataStorageInfo::setGapFillerInterval),
    GAP_FILLER_DOWNLOADS("gapFillerDownloads", Integer.class, true, false, DataStorageInfo::getGapFillerDownloads,
        DataStorageInfo::setGapFillerDownloads),
    MAX_OUTBOUND_BITRATE("maxOutboundBitrate", Integer.class, true, false, DataStorageInfo::getMaxOutboundBitrate,
        DataStorageInfo::setMaxOutboundBitrate),
    /**
     * PRUNING_THRESHOLD is not a constructor parameter. The Builder defaults it to 0 and writes it
     * after construction in build.
     */
    PRUNING_THRESHOLD("pruningThreshold", Integer.class, false, false, DataStorageInfo::getPruningThreshold,
        DataStorageInfo::setPruningThreshold),
    VIDEO_STREAM_SOURCE_2("videoStreamSource2", StreamSourceEnum.class, true, false, DataStorageInfo::getVideoStreamSource2,
        DataStorageInfo::setVideoStreamSource2),
    FAILOVER_MAX_RECORDING_MBPS("failoverMaxRecordingMbps", Integer.class, true, false, DataStorageInfo::getFailoverMaxRecordingMbps,
        DataStorageInfo::setFailoverMaxRecordingMbps);

    private final String name;

    private final Class<?> type;

    /**
     * The getter lambda. For fields whose getter returns Optional, such as NAME, it yields the
     * Optional rather than the raw value that getType describes.
     */
    private final Function<DataStorageInfo, Object> accessor;

    /**
     * Null for the five collection joins. For the others, the value passed in has to match the
     * real parameter type of the setter it wraps.
     */
    private final BiConsumer<DataStorageInfo, Object> setter;

    /**
     * In the constants shown, optional is true exactly for the fields whose getter returns
     * Optional. Every other getter returns the raw value or set.
     */
    private final boolean optional;

    /**
     * True for the seven relation fields (the five sets plus FAILOVER_POOL and SYSTEM). False for
     * the scalar columns, including the LINKS map.
     */
    private final boolean isJoin;

    /**
     * Not final because only the long constructor assigns it and the short one leaves it null.
     * getJoinType then returns empty.
     */
    private Class<EntityBase> joinType;

    private DbField<EntityBase> backRef;

    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DataStorageInfo, Object> accessor, BiConsumer<DataStorageInfo, V> setter, Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;

      this.accessor = accessor;
      // V is inferred from each method reference, so this cast only widens the value type to
      // Object. A value of the wrong class given to the stored setter throws ClassCastException
      // when the setter runs, not here.
      this.setter = (BiConsumer<DataStorageInfo, Object>) setter;

      // These casts store DeviceInfo.class and its DATA_STORAGE descriptor under the
      // EntityBase-typed signatures the DbField getters return.
      this.joinType = (Class<EntityBase>) joinType;
      this.backRef = (DbField<EntityBase>) backRef;
    }

    <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DataStorageInfo, Object> accessor, BiConsumer<DataStorageInfo, V> setter) {
      this.name = name;
      this.type = type;
      this.optional = optional;
      this.isJoin = isJoin;

      this.accessor = accessor;
      this.setter = (BiConsumer<DataStorageInfo, Object>) setter;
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

    /**
     * The same class for every constant; it ties each descriptor back to this entity.
     */
    @Override
    public Class<DataStorageInfo> getEntityClass() {
      return DataStorageInfo.class;
    }

    /**
     * Pair this with getType: for optional fields the accessor's result is an Optional that wraps
     * a value of that type.
     */
    public Function<DataStorageInfo, Object> getAccessor() {
      return this.accessor;
    }

    /**
     * Returns null for DEVICES, FAILOVER_MONITORS, VOLUME_GROUPS, VOLUMES and ASSIGNMENTS. Calling
     * accept on it for those throws NullPointerException.
     */
    @Override
    public BiConsumer<DataStorageInfo, Object> getSetter() {
      return setter;
    }

    /**
     * Empty for every constant built with the short constructor, which is all of them except
     * DEVICES and ASSIGNMENTS.
     */
    @Override
    public Optional<Class<EntityBase>> getJoinType() {
      return Optional.ofNullable(joinType);
    }

    @Override
    public Optional<DbField<EntityBase>> getBackRef() {
      return Optional.ofNullable(backRef);
    }
  }


  /**
   * pk is generated from the named sequence when the row is inserted. allocationSize 1 makes the
   * provider fetch one sequence value per new row. Until then pk can be null, which is why getPk
   * returns Optional and the constructor accepts a null pk.
   */
  @Id
  @SequenceGenerator(name = "data_storage_data_storage_id_seq", sequenceName = "data_storage_data_storage_id_seq", allocationSize = 1)
  @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_storage_data_storage_id_seq")
  @Column(name = "data_storage_id")
  private Long pk;

  /**
   * Loaded eagerly with every DataStorageInfo. Because of mappedBy, DeviceInfo.dataStorage owns
   * the relationship, so under JPA adding a device to this set alone does not write its foreign
   * key; the device's own dataStorage has to point here as well.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.EAGER, mappedBy = "dataStorage")
  private Set<DeviceInfo> devices;

  private String id;

  private String name;

  private Boolean local;

  /**
   * Persisted through the converter from Converters rather than by JPA's default enum mapping.
   */
  @Convert(converter = Converters.DataStorageTypeEnumConverter.class)
  private DataStorageTypeEnum type;

  @Column(name = "retention_limit")
  private Integer retentionLimit;

  @Convert(converter = Converters.XCastEnumConverter.class)
  private XCastEnum xcast;

  @Column(name = "video_stream_source")
  @Convert(converter = Converters.StreamSourceEnumConverter.class)
  private StreamSourceEnum videoStreamSource;

  @Column(name = "manual_recording_timeout")
  private Integer manualRecordingTimeout;

  /**
   * Joda DateTime is not a JPA basic type, so it is stored through DateTimeConverter.
   */
  @Column(name = "last_modified")
  @Convert(converter = DateTimeConverter.class)
  private DateTime lastModified;

  @Column(name = "failover_enabled")
  private Boolean failoverEnabled;

  /**
   * This side owns the link through the failover_pool_id foreign key, so setFailoverPool alone
   * changes the stored pool. The pool is loaded lazily on first access.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "failover_pool_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private FailoverPoolInfo failoverPool;


  /**
   * This is the inverse side of the many-to-many that FailoverPoolInfo.subjects owns. Under JPA,
   * changing this set alone does not change the join table.
   */
  @BatchSize(size = 555)
  @ManyToMany(mappedBy = "subjects")
  private Set<FailoverPoolInfo> failoverMonitors;

  /**
   * Cascade REMOVE deletes the storage's volume groups when the storage is deleted. orphanRemoval
   * deletes a group once it leaves this set, for example through removeVolumeGroups or
   * clearVolumeGroups.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = {CascadeType.REMOVE}, orphanRemoval = true, mappedBy = "dataStorage")
  private Set<VolumeGroupInfo> volumeGroups;

  /**
   * Same cascade and orphan rules as volumeGroups: removing a volume from this set deletes that
   * volume row.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, cascade = {CascadeType.REMOVE}, orphanRemoval = true, mappedBy = "dataStorage")
  private Set<VolumeInfo> volumes;

  /**
   * Unlike volumes, there is no cascade or orphan removal here. Taking an assignment out of this
   * set neither deletes it nor clears its foreign key.
   */
  @BatchSize(size = 555)
  @OneToMany(fetch = FetchType.LAZY, mappedBy = "dataStorage")
  private Set<DeviceAssignmentInfo> assignments;

  /**
   * Owning side through the system_id foreign key, loaded lazily.
   */
  @BatchSize(size = 555)
  @JoinColumn(name = "system_id")
  @ManyToOne(fetch = FetchType.LAZY)
  private SystemInfo system;

  /**
   * The whole map is serialized into a single column by FlatMapConverter. A null map is allowed
   * and surfaces as an empty Optional from getLinks.
   */
  @Column(name = "links")
  @Convert(converter = FlatMapConverter.class)
  private Map<String, String> links;

  @Column(name = "gap_filler")
  private Boolean gapFiller;

  @Column(name = "gap_filler_attempts")
  private Integer gapFillerAttempts;

  @Column(name = "gap_filler_interval")
  private Integer gapFillerInterval;

  @Column(name = "gap_filler_downloads")
  private Integer gapFillerDownloads;

  @Column(name = "max_outbound_bitrate")
  private Integer maxOutboundBitrate;

  @Column(name = "pruning_threshold")
  private Integer pruningThreshold;

  @Column(name = "video_stream_source_2")
  @Convert(converter = Converters.StreamSourceEnumConverter.class)
  private StreamSourceEnum videoStreamSource2;

  @Column(name = "failover_max_recording_mbps")
  private Integer failoverMaxRecordingMbps;

  /**
   * JPA uses this constructor when it loads rows, and shadow uses it too. It skips every null
   * check, so fields stay null until the provider or the caller fills them.
   */
  protected DataStorageInfo() {
  }

  /**
   * Empty until the row has been inserted or a pk has been set explicitly.
   */
  public Optional<Long> getPk() {
    return Optional.ofNullable(pk);
  }

  /**
   * Returns a read-only view over the live set, so later changes to the backing set show through.
   * Writes go through the add, remove and clear methods. Collections.unmodifiableSet throws
   * NullPointerException when the field is null, as it is on a shadow.
   */
  public Set<DeviceInfo> getDevices() {
    return Collections.unmodifiableSet(devices);
  }

  /**
   * Not null on instances from the public constructor, which rejects a null id. setId(null) or the
   * protected constructor can still leave it null.
   */
  @Override
  public String getId() {
    return id;
  }

  public Optional<String> getName() {
    return Optional.ofNullable(name);
  }

  /**
   * Returns a boxed Boolean. Unboxing a null, possible on instances from the protected
   * constructor, throws NullPointerException.
   */
  public Boolean isLocal() {
    return local;
  }

  public DataStorageTypeEnum getType() {
    return type;
  }

  public Integer getRetentionLimit() {
    return retentionLimit;
  }

  public XCastEnum getXcast() {
    return xcast;
  }

  public StreamSourceEnum getVideoStreamSource() {
    return videoStreamSource;
  }

  public Integer getManualRecordingTimeout() {
    return manualRecordingTimeout;
  }

  public DateTime getLastModified() {
    return lastModified;
  }

  public Boolean isFailoverEnabled() {
    return failoverEnabled;
  }

  public Optional<FailoverPoolInfo> getFailoverPool() {
    return Optional.ofNullable(failoverPool);
  }

  /**
   * Same live read-only view and null behaviour as getDevices. The same holds for the volume
   * group, volume and assignment getters below.
   */
  public Set<FailoverPoolInfo> getFailoverMonitors() {
    return Collections.unmodifiableSet(failoverMonitors);
  }

  public Set<VolumeGroupInfo> getVolumeGroups() {
    return Collections.unmodifiableSet(volumeGroups);
  }

  public Set<VolumeInfo> getVolumes() {
    return Collections.unmodifiableSet(volumes);
  }

  public Set<DeviceAssignmentInfo> getAssignments() {
    return Collections.unmodifiableSet(assignments);
  }

  @Override
  public Optional<SystemInfo> getSystem() {
    return Optional.ofNullable(system);
  }

  @Override
  public Optional<Map<String, String>> getLinks() {
    return Optional.ofNullable(links);
  }

  public Optional<Boolean> isGapFiller() {
    return Optional.ofNullable(gapFiller);
  }

  public Optional<Integer> getGapFillerAttempts() {
    return Optional.ofNullable(gapFillerAttempts);
  }

  public Optional<Integer> getGapFillerInterval() {
    return Optional.ofNullable(gapFillerInterval);
  }

  public Optional<Integer> getGapFillerDownloads() {
    return Optional.ofNullable(gapFillerDownloads);
  }

  public Optional<Integer> getMaxOutboundBitrate() {
    return Optional.ofNullable(maxOutboundBitrate);
  }

  /**
   * Returns the raw Integer, not an Optional. It is 0 from a default Builder but can be null after
   * setPruningThreshold(null) or a merge from an instance holding null.
   */
  public Integer getPruningThreshold() {
    return pruningThreshold;
  }

  public Optional<StreamSourceEnum> getVideoStreamSource2() {
    return Optional.ofNullable(videoStreamSource2);
  }

  public Optional<Integer> getFailoverMaxRecordingMbps() {
    return Optional.ofNullable(failoverMaxRecordingMbps);
  }

  /**
   * modified receives the old value, the new value and the descriptor, so it must run before the
   * assignment overwrites the old value. Every setter below keeps this order and returns this for
   * chaining.
   */
  public DataStorageInfo setPk(Long pk) {
    modified(this.pk, pk, Field.DATA_STORAGE_ID);

    this.pk = pk;

    return this;
  }

  /**
   * Only the descriptor reaches modified here, with no before or after values. It is called even
   * when add leaves the set unchanged, for example when the device is already present.
   */
  public DataStorageInfo addDevices(DeviceInfo devices) {
    modified(Field.DEVICES);

    this.devices.add(devices);

    return this;
  }

  /**
   * modified runs before addAll, so a null collection throws NullPointerException after the change
   * has already been reported but before the set changes.
   */
  public DataStorageInfo addDevices(Collection<DeviceInfo> devices) {
    modified(Field.DEVICES);

    this.devices.addAll(devices);

    return this;
  }

  public DataStorageInfo removeDevices(DeviceInfo devices) {
    modified(Field.DEVICES);

    this.devices.remove(devices);

    return this;
  }

  /**
   * Reports a change even when the set is already empty.
   */
  public DataStorageInfo clearDevices() {
    modified(Field.DEVICES);

    this.devices.clear();

    return this;
  }

  /**
   * Stores the caller's set itself, not a copy. Later changes the caller makes to that set show up
   * here without another call to modified.
   */
  public DataStorageInfo setDevices(Set<DeviceInfo> devices) {
    modified(this.devices, devices, Field.DEVICES);

    this.devices = devices;

    return this;
  }

  /**
   * Accepts null, even though the public constructor rejects a null id.
   */
  @Override
  public DataStorageInfo setId(String id) {
    modified(this.id, id, Field.ID);

    this.id = id;

    return this;
  }

  public DataStorageInfo setName(String name) {
    modified(this.name, name, Field.NAME);

    this.name = name;

    return this;
  }

  public DataStorageInfo setLocal(Boolean local) {
    modified(this.local, local, Field.LOCAL);

    this.local = local;

    return this;
  }

  public DataStorageInfo setType(DataStorageTypeEnum type) {
    modified(this.type, type, Field.TYPE);

    this.type = type;

    return this;
  }

  public DataStorageInfo setRetentionLimit(Integer retentionLimit) {
    modified(this.retentionLimit, retentionLimit, Field.RETENTION_LIMIT);

    this.retentionLimit = retentionLimit;

    return this;
  }

  public DataStorageInfo setXcast(XCastEnum xcast) {
    modified(this.xcast, xcast, Field.XCAST);

    this.xcast = xcast;

    return this;
  }

  public DataStorageInfo setVideoStreamSource(StreamSourceEnum videoStreamSource) {
    modified(this.videoStreamSource, videoStreamSource, Field.VIDEO_STREAM_SOURCE);

    this.videoStreamSource = videoStreamSource;

    return this;
  }

  public DataStorageInfo setManualRecordingTimeout(Integer manualRecordingTimeout) {
    modified(this.manualRecordingTimeout, manualRecordingTimeout, Field.MANUAL_RECORDING_TIMEOUT);

    this.manualRecordingTimeout = manualRecordingTimeout;

    return this;
  }

  /**
   * Does not stamp the current time itself. Callers supply the value; merge, for example, copies
   * the other instance's timestamp.
   */
  @Override
  public DataStorageInfo setLastModified(DateTime lastModified) {
    modified(this.lastModified, lastModified, Field.LAST_MODIFIED);

    this.lastModified = lastModified;

    return this;
  }

  public DataStorageInfo setFailoverEnabled(Boolean failoverEnabled) {
    modified(this.failoverEnabled, failoverEnabled, Field.FAILOVER_ENABLED);

    this.failoverEnabled = failoverEnabled;

    return this;
  }


  /**
   * Because this side owns the failover_pool_id column, this assignment alone decides the stored
   * pool once the entity is flushed.
   */
  public DataStorageInfo setFailoverPool(FailoverPoolInfo failoverPool) {
    modified(this.failoverPool, failoverPool, Field.FAILOVER_POOL);

    this.failoverPool = failoverPool;

    return this;
  }

  public DataStorageInfo addFailoverMonitors(FailoverPoolInfo failoverMonitors) {
    modified(Field.FAILOVER_MONITORS);

    this.failoverMonitors.add(failoverMonitors);

    return this;
  }

  public DataStorageInfo addFailoverMonitors(Collection<FailoverPoolInfo> failoverMonitors) {
    modified(Field.FAILOVER_MONITORS);

    this.failoverMonitors.addAll(failoverMonitors);

    return this;
  }

  public DataStorageInfo removeFailoverMonitors(FailoverPoolInfo failoverMonitors) {
    modified(Field.FAILOVER_MONITORS);

    this.failoverMonitors.remove(failoverMonitors);

    return this;
  }

  public DataStorageInfo clearFailoverMonitors() {
    modified(Field.FAILOVER_MONITORS);

    this.failoverMonitors.clear();

    return this;
  }

  /**
   * Replaces the inverse-side set. Under JPA the join table follows FailoverPoolInfo.subjects, not
   * this field.
   */
  public DataStorageInfo setFailoverMonitors(Set<FailoverPoolInfo> failoverMonitors) {
    modified(this.failoverMonitors, failoverMonitors, Field.FAILOVER_MONITORS);

    this.failoverMonitors = failoverMonitors;

    return this;
  }

  public DataStorageInfo addVolumeGroups(VolumeGroupInfo volumeGroups) {
    modified(Field.VOLUME_GROUPS);

    this.volumeGroups.add(volumeGroups);

    return this;
  }

  public DataStorageInfo addVolumeGroups(Collection<VolumeGroupInfo> volumeGroups) {
    modified(Field.VOLUME_GROUPS);

    this.volumeGroups.addAll(volumeGroups);

    return this;
  }

  public DataStorageInfo removeVolumeGroups(VolumeGroupInfo volumeGroups) {
    modified(Field.VOLUME_GROUPS);

    this.volumeGroups.remove(volumeGroups);

    return this;
  }

  public DataStorageInfo clearVolumeGroups() {
    modified(Field.VOLUME_GROUPS);

    this.volumeGroups.clear();

    return this;
  }

  /**
   * Stores the given set itself. With orphanRemoval on this relation, groups that were in the old
   * set and are absent from the new one become orphans.
   */
  public DataStorageInfo setVolumeGroups(Set<VolumeGroupInfo> volumeGroups) {
    modified(this.volumeGroups, volumeGroups, Field.VOLUME_GROUPS);

    this.volumeGroups = volumeGroups;

    return this;
  }

  public DataStorageInfo addVolumes(VolumeInfo volumes) {
    modified(Field.VOLUMES);

    this.volumes.add(volumes);

    return this;
  }

  public DataStorageInfo addVolumes(Collection<VolumeInfo> volumes) {
    modified(Field.VOLUMES);

    this.volumes.addAll(volumes);

    return this;
  }

  public DataStorageInfo removeVolumes(VolumeInfo volumes) {
    modified(Field.VOLUMES);

    this.volumes.remove(volumes);

    return this;
  }

  public DataStorageInfo clearVolumes() {
    modified(Field.VOLUMES);

    this.volumes.clear();

    return this;
  }

  public DataStorageInfo setVolumes(Set<VolumeInfo> volumes) {
    modified(this.volumes, volumes, Field.VOLUMES);

    this.volumes = volumes;

    return this;
  }

  /**
   * The assignment's own dataStorage also has to point here for the link to be stored, since this
   * set is the inverse side.
   */
  public DataStorageInfo addAssignments(DeviceAssignmentInfo assignments) {
    modified(Field.ASSIGNMENTS);

    this.assignments.add(assignments);

    return this;
  }

  public DataStorageInfo addAssignments(Collection<DeviceAssignmentInfo> assignments) {
    modified(Field.ASSIGNMENTS);

    this.assignments.addAll(assignments);

    return this;
  }

  public DataStorageInfo removeAssignments(DeviceAssignmentInfo assignments) {
    modified(Field.ASSIGNMENTS);

    this.assignments.remove(assignments);

    return this;
  }

  public DataStorageInfo clearAssignments() {
    modified(Field.ASSIGNMENTS);

    this.assignments.clear();

    return this;
  }

  public DataStorageInfo setAssignments(Set<DeviceAssignmentInfo> assignments) {
    modified(this.assignments, assignments, Field.ASSIGNMENTS);

    this.assignments = assignments;

    return this;
  }

  public DataStorageInfo setSystem(SystemInfo system) {
    modified(this.system, system, Field.SYSTEM);

    this.system = system;

    return this;
  }

  /**
   * Stores the caller's map without copying it, and shadow later shares that same map.
   */
  public DataStorageInfo setLinks(Map<String, String> links) {
    modified(this.links, links, Field.LINKS);

    this.links = links;

    return this;
  }

  public DataStorageInfo setGapFiller(Boolean gapFiller) {
    modified(this.gapFiller, gapFiller, Field.GAP_FILLER);

    this.gapFiller = gapFiller;

    return this;
  }

  public DataStorageInfo setGapFillerAttempts(Integer gapFillerAttempts) {
    modified(this.gapFillerAttempts, gapFillerAttempts, Field.GAP_FILLER_ATTEMPTS);

    this.gapFillerAttempts = gapFillerAttempts;

    return this;
  }

  public DataStorageInfo setGapFillerInterval(Integer gapFillerInterval) {
    modified(this.gapFillerInterval, gapFillerInterval, Field.GAP_FILLER_INTERVAL);

    this.gapFillerInterval = gapFillerInterval;

    return this;
  }

  public DataStorageInfo setGapFillerDownloads(Integer gapFillerDownloads) {
    modified(this.gapFillerDownloads, gapFillerDownloads, Field.GAP_FILLER_DOWNLOADS);

    this.gapFillerDownloads = gapFillerDownloads;

    return this;
  }

  public DataStorageInfo setMaxOutboundBitrate(Integer maxOutboundBitrate) {
    modified(this.maxOutboundBitrate, maxOutboundBitrate, Field.MAX_OUTBOUND_BITRATE);

    this.maxOutboundBitrate = maxOutboundBitrate;

    return this;
  }

  public DataStorageInfo setPruningThreshold(Integer pruningThreshold) {
    modified(this.pruningThreshold, pruningThreshold, Field.PRUNING_THRESHOLD);

    this.pruningThreshold = pruningThreshold;

    return this;
  }

  public DataStorageInfo setVideoStreamSource2(StreamSourceEnum videoStreamSource2) {
    modified(this.videoStreamSource2, videoStreamSource2, Field.VIDEO_STREAM_SOURCE_2);

    this.videoStreamSource2 = videoStreamSource2;

    return this;
  }

  public DataStorageInfo setFailoverMaxRecordingMbps(Integer failoverMaxRecordingMbps) {
    modified(this.failoverMaxRecordingMbps, failoverMaxRecordingMbps, Field.FAILOVER_MAX_RECORDING_MBPS);

    this.failoverMaxRecordingMbps = failoverMaxRecordingMbps;

    return this;
  }

  /**
   * Collects values, with defaults for every required field, and hands them to the checking
   * constructor in build. Each builder starts with its own empty HashSet for each of the five
   * collections.
   */
  public static class Builder {
    private Long pk;

    private Set<DeviceInfo> devices = new HashSet<>();

    /**
     * Each builder gets a fresh random UUID string as its id unless id(...) or the copy
     * constructor replaces it.
     */
    private String id = UUID.randomUUID().toString();

    private String name;

    /**
     * These defaults let build pass the constructor's null checks when only a name is given. For
     * example, builder().name("a").build() yields local false, type VXS, retentionLimit 0, xcast
     * UNICAST, videoStreamSource PRIMARY, manualRecordingTimeout 0, failoverEnabled false and
     * pruningThreshold 0.
     */
    private Boolean local = Boolean.FALSE;

    private DataStorageTypeEnum type = DataStorageTypeEnum.VXS;
    private Integer retentionLimit = 0;
    private XCastEnum xcast = XCastEnum.UNICAST;
    private StreamSourceEnum videoStreamSource = StreamSourceEnum.PRIMARY;
    private Integer manualRecordingTimeout = 0;

    /**
     * Taken when the builder is created, not when build runs, so a builder kept for a while stamps
     * an older time.
     */
    private DateTime lastModified = DateTime.now();

    private Boolean failoverEnabled = Boolean.FALSE;

    private FailoverPoolInfo failoverPool;

    private Set<FailoverPoolInfo> failoverMonitors = new HashSet<>();

    private Set<VolumeGroupInfo> volumeGroups = new HashSet<>();

    private Set<VolumeInfo> volumes = new HashSet<>();

    private Set<DeviceAssignmentInfo> assignments = new HashSet<>();

    private SystemInfo system;

    private Map<String, String> links;

    private Boolean gapFiller;

    private Integer gapFillerAttempts;

    private Integer gapFillerInterval;

    private Integer gapFillerDownloads;

    private Integer maxOutboundBitrate;

    private Integer pruningThreshold = 0;

    private StreamSourceEnum videoStreamSource2;

    private Integer failoverMaxRecordingMbps;

    public Builder() {
    }

    /**
     * Copies every field, pk and id included, so if nothing is changed the built copy equals the
     * original. Its sets are new HashSets with the same elements, and Set equality compares
     * contents.
     */
    public Builder(DataStorageInfo original) {
      this.pk = original.getPk().orElse(null);

      // Adds the elements into the builder's own set, so changing the builder's collection leaves
      // the original's collection untouched, while the element objects are shared. A null devices
      // set on the original, as on a shadow, makes getDevices throw here.
      this.addDevices(original.getDevices());

      this.id = original.getId();

      this.name = original.getName().orElse(null);

      // Copied without falling back to the default, so a null local on the original stays null and
      // makes build throw.
      this.local = original.isLocal();

      this.type = original.getType();

      this.retentionLimit = original.getRetentionLimit();
      this.xcast = original.getXcast();
      this.videoStreamSource = original.getVideoStreamSource();
      this.manualRecordingTimeout = original.getManualRecordingTimeout();

      this.lastModified = original.getLastModified();

      this.failoverEnabled = original.isFailoverEnabled();

      this.failoverPool = original.getFailoverPool().orElse(null);

      this.addFailoverMonitors(original.getFailoverMonitors());

      this.addVolumeGroups(original.getVolumeGroups());

      this.addVolumes(original.getVolumes());

      this.addAssignments(original.getAssignments());

      this.system = original.getSystem().orElse(null);

      this.links = original.getLinks().orElse(null);

      this.gapFiller = original.isGapFiller().orElse(null);

      this.gapFillerAttempts = original.getGapFillerAttempts().orElse(null);

      this.gapFillerInterval = original.getGapFillerInterval().orElse(null);

      this.gapFillerDownloads = original.getGapFillerDownloads().orElse(null);

      this.maxOutboundBitrate = original.getMaxOutboundBitrate().orElse(null);

      this.pruningThreshold = original.getPruningThreshold();

      this.videoStreamSource2 = original.getVideoStreamSource2().orElse(null);

      this.failoverMaxRecordingMbps = original.getFailoverMaxRecordingMbps().orElse(null);
    }

    public Builder pk(Long pk) {
      this.pk = pk;

      return this;
    }

    public Builder addDevices(DeviceInfo devices) {
      this.devices.add(devices);

      return this;
    }

    public Builder addDevices(Collection<DeviceInfo> devices) {
      this.devices.addAll(devices);

      return this;
    }

    public Builder removeDevices(DeviceInfo devices) {
      this.devices.remove(devices);

      return this;
    }

    public Builder clearDevices() {
      this.devices.clear();

      return this;
    }

    public Builder id(String id) {
      this.id = id;

      return this;
    }

    public Builder name(String name) {
      this.name = name;

      return this;
    }

    public Builder local(Boolean local) {
      this.local = local;

      return this;
    }

    public Builder type(DataStorageTypeEnum type) {
      this.type = type;

      return this;
    }

    public Builder retentionLimit(Integer retentionLimit) {
      this.retentionLimit = retentionLimit;

      return this;
    }

    public Builder xcast(XCastEnum xcast) {
      this.xcast = xcast;

      return this;
    }

    public Builder videoStreamSource(StreamSourceEnum videoStreamSource) {
      this.videoStreamSource = videoStreamSource;

      return this;
    }

    public Builder manualRecordingTimeout(Integer manualRecordingTimeout) {
      this.manualRecordingTimeout = manualRecordingTimeout;

      return this;
    }

    public Builder lastModified(DateTime lastModified) {
      this.lastModified = lastModified;

      return this;
    }

    public Builder failoverEnabled(Boolean failoverEnabled) {
      this.failoverEnabled = failoverEnabled;

      return this;
    }

    public Builder failoverPool(FailoverPoolInfo failoverPool) {
      this.failoverPool = failoverPool;
      return this;
    }

    public Builder addFailoverMonitors(FailoverPoolInfo failoverMonitors) {
      this.failoverMonitors.add(failoverMonitors);

      return this;
    }

    public Builder addFailoverMonitors(Collection<FailoverPoolInfo> failoverMonitors) {
      this.failoverMonitors.addAll(failoverMonitors);

      return this;
    }

    public Builder removeFailoverMonitors(FailoverPoolInfo failoverMonitors) {
      this.failoverMonitors.remove(failoverMonitors);

      return this;
    }

    public Builder clearFailoverMonitors() {
      this.failoverMonitors.clear();

      return this;
    }

    public Builder addVolumeGroups(VolumeGroupInfo volumeGroups) {
      this.volumeGroups.add(volumeGroups);

      return this;
    }

    public Builder addVolumeGroups(Collection<VolumeGroupInfo> volumeGroups) {
      this.volumeGroups.addAll(volumeGroups);

      return this;
    }

    public Builder removeVolumeGroups(VolumeGroupInfo volumeGroups) {
      this.volumeGroups.remove(volumeGroups);

      return this;
    }

    public Builder clearVolumeGroups() {
      this.volumeGroups.clear();

      return this;
    }

    public Builder addVolumes(VolumeInfo volumes) {
      this.volumes.add(volumes);

      return this;
    }

    public Builder addVolumes(Collection<VolumeInfo> volumes) {
      this.volumes.addAll(volumes);

      return this;
    }

    public Builder removeVolumes(VolumeInfo volumes) {
      this.volumes.remove(volumes);

      return this;
    }

    public Builder clearVolumes() {
      this.volumes.clear();

      return this;
    }

    public Builder addAssignments(DeviceAssignmentInfo assignments) {
      this.assignments.add(assignments);

      return this;
    }

    public Builder addAssignments(Collection<DeviceAssignmentInfo> assignments) {
      this.assignments.addAll(assignments);

      return this;
    }

    public Builder removeAssignments(DeviceAssignmentInfo assignments) {
      this.assignments.remove(assignments);

      return this;
    }

    public Builder clearAssignments() {
      this.assignments.clear();

      return this;
    }

    public Builder system(SystemInfo system) {
      this.system = system;

      return this;
    }

    public Builder links(Map<String, String> links) {
      this.links = links;

      return this;
    }

    public Builder gapFiller(Boolean gapFiller) {
      this.gapFiller = gapFiller;

      return this;
    }

    public Builder gapFillerAttempts(Integer gapFillerAttempts) {
      this.gapFillerAttempts = gapFillerAttempts;

      return this;
    }

    public Builder gapFillerInterval(Integer gapFillerInterval) {
      this.gapFillerInterval = gapFillerInterval;

      return this;
    }

    public Builder gapFillerDownloads(Integer gapFillerDownloads) {
      this.gapFillerDownloads = gapFillerDownloads;

      return this;
    }

    public Builder maxOutboundBitrate(Integer maxOutboundBitrate) {
      this.maxOutboundBitrate = maxOutboundBitrate;

      return this;
    }

    public Builder pruningThreshold(Integer pruningThreshold) {
      this.pruningThreshold = pruningThreshold;

      return this;
    }

    public Builder videoStreamSource2(StreamSourceEnum videoStreamSource2) {
      this.videoStreamSource2 = videoStreamSource2;

      return this;
    }

    public Builder failoverMaxRecordingMbps(Integer failoverMaxRecordingMbps) {
      this.failoverMaxRecordingMbps = failoverMaxRecordingMbps;

      return this;
    }

    /**
     * The builder's own set instances go straight into the entity. Mutating the builder after
     * build, or calling build twice, leaves entities sharing those same sets.
     */
    public DataStorageInfo build() {
      DataStorageInfo info = new DataStorageInfo(pk, devices, id, name, local, type, retentionLimit, xcast, videoStreamSource, manualRecordingTimeout, lastModified, failoverEnabled, failoverPool, failoverMonitors, volumeGroups, volumes, assignments, system, links, gapFiller, gapFillerAttempts, gapFillerInterval, gapFillerDownloads, maxOutboundBitrate, failoverMaxRecordingMbps);
      // videoStreamSource2 and pruningThreshold are not constructor parameters, so they are
      // written to the fields directly after construction, without modified and without a null
      // check.
      info.videoStreamSource2 = videoStreamSource2;
      info.pruningThreshold = pruningThreshold;
      return info;
    }
  }

  /**
   * Throws NullPointerException, with the given message, for the first required argument that is
   * null, checked in parameter order. pk, name, failoverPool, system, links, the gap-filler
   * values, maxOutboundBitrate and failoverMaxRecordingMbps may be null. Fields are assigned
   * directly, so modified is never called. videoStreamSource2 and pruningThreshold stay null
   * unless assigned afterwards, as build does.
   */
  public DataStorageInfo(Long pk, Set<DeviceInfo> devices, String id, String name, Boolean local, DataStorageTypeEnum type, Integer retentionLimit, XCastEnum xcast, StreamSourceEnum videoStreamSource, Integer manualRecordingTimeout, DateTime lastModified, Boolean failoverEnabled, FailoverPoolInfo failoverPool, Set<FailoverPoolInfo> failoverMonitors, Set<VolumeGroupInfo> volumeGroups, Set<VolumeInfo> volumes, Set<DeviceAssignmentInfo> assignments, SystemInfo system, Map<String, String> links, Boolean gapFiller, Integer gapFillerAttempts, Integer gapFillerInterval, Integer gapFillerDownloads, Integer maxOutboundBitrate, Integer failoverMaxRecordingMbps) {
    this.pk = pk;
    Preconditions.checkNotNull(devices, "devices (Set<DeviceInfo>) is a required field");
    this.devices = devices;

    Preconditions.checkNotNull(id, "id (String) is a required field");
    this.id = id;

    this.name = name;

    Preconditions.checkNotNull(local, "local (Boolean) is a required field");
    this.local = local;

    Preconditions.checkNotNull(type, "type (DataStorageTypeEnum) is a required field");
    this.type = type;

    Preconditions.checkNotNull(retentionLimit, "retentionLimit (Integer) is a required field");
    this.retentionLimit = retentionLimit;

    Preconditions.checkNotNull(xcast, "xcast (XCastEnum) is a required field");
    this.xcast = xcast;

    Preconditions.checkNotNull(videoStreamSource, "videoStreamSource (StreamSourceEnum) is a required field");
    this.videoStreamSource = videoStreamSource;

    Preconditions.checkNotNull(manualRecordingTimeout, "manualRecordingTimeout (Integer) is a required field");
    this.manualRecordingTimeout = manualRecordingTimeout;

    Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
    this.lastModified = lastModified;

    Preconditions.checkNotNull(failoverEnabled, "failoverEnabled (Boolean) is a required field");
    this.failoverEnabled = failoverEnabled;

    this.failoverPool = failoverPool;

    Preconditions.checkNotNull(failoverMonitors, "failoverMonitors (Set<FailoverPoolInfo>) is a required field");
    this.failoverMonitors = failoverMonitors;

    Preconditions.checkNotNull(volumeGroups, "volumeGroups (Set<VolumeGroupInfo>) is a required field");
    this.volumeGroups = volumeGroups;

    Preconditions.checkNotNull(volumes, "volumes (Set<VolumeInfo>) is a required field");
    this.volumes = volumes;

    Preconditions.checkNotNull(assignments, "assignments (Set<DeviceAssignmentInfo>) is a required field");
    this.assignments = assignments;

    this.system = system;

    this.links = links;

    this.gapFiller = gapFiller;

    this.gapFillerAttempts = gapFillerAttempts;

    this.gapFillerInterval = gapFillerInterval;

    this.gapFillerDownloads = gapFillerDownloads;

    this.maxOutboundBitrate = maxOutboundBitrate;

    this.failoverMaxRecordingMbps = failoverMaxRecordingMbps;
  }

  /**
   * Compares 21 fields: pk, the devices set and 19 scalar columns. failoverPool, failoverMonitors,
   * volumeGroups, volumes, assignments and system are not read at all. Because pk takes part, an
   * instance's hash changes when its pk is assigned, so it should not sit in a hash-based set
   * across that change.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    // A null argument fails this instanceof test and yields false. Subclasses pass it.
    if (!(other instanceof DataStorageInfo)) {
      return false;
    }
    DataStorageInfo that = (DataStorageInfo) other;
    return Objects.equal(this.pk, that.pk)
        && Objects.equal(this.devices, that.devices)
        && Objects.equal(this.id, that.id)
        && Objects.equal(this.name, that.name)
        && Objects.equal(this.local, that.local)
        && Objects.equal(this.type, that.type)
        && Objects.equal(this.retentionLimit, that.retentionLimit)
        && Objects.equal(this.xcast, that.xcast)
        && Objects.equal(this.videoStreamSource, that.videoStreamSource)
        && Objects.equal(this.manualRecordingTimeout, that.manualRecordingTimeout)
        && Objects.equal(this.lastModified, that.lastModified)
        && Objects.equal(this.failoverEnabled, that.failoverEnabled)
        && Objects.equal(this.links, that.links)
        && Objects.equal(this.gapFiller, that.gapFiller)
        && Objects.equal(this.gapFillerAttempts, that.gapFillerAttempts)
        && Objects.equal(this.gapFillerInterval, that.gapFillerInterval)
        && Objects.equal(this.gapFillerDownloads, that.gapFillerDownloads)
        && Objects.equal(this.maxOutboundBitrate, that.maxOutboundBitrate)
        && Objects.equal(this.pruningThreshold, that.pruningThreshold)
        && Objects.equal(this.videoStreamSource2, that.videoStreamSource2)
        && Objects.equal(this.failoverMaxRecordingMbps, that.failoverMaxRecordingMbps);
  }

  /**
   * Hashes the same 21 fields that equals compares, so equal instances get equal hashes. The
   * devices term is the set's hash, computed from each DeviceInfo's own hashCode.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(
      pk,
      devices,
      id,
      name,
      local,
      type,
      retentionLimit,
      xcast,
      videoStreamSource,
      manualRecordingTimeout,
      lastModified,
      failoverEnabled,
      links,
      gapFiller,
      gapFillerAttempts,
      gapFillerInterval,
      gapFillerDownloads,
      maxOutboundBitrate,
      pruningThreshold,
      videoStreamSource2,
      failoverMaxRecordingMbps
    );
  }

  /**
   * omitNullValues drops null entries, so an unsaved instance prints without pk. The same six
   * relations left out of equals are left out here, while devices are printed element by element.
   */
  @Override
  public String toString() {
    return MoreObjects.toStringHelper(DataStorageInfo.class)
        .add("pk", pk)
        .add("devices", devices)
        .add("id", id)
        .add("name", name)
        .add("local", local)
        .add("type", type)
        .add("retentionLimit", retentionLimit)
        .add("xcast", xcast)
        .add("videoStreamSource", videoStreamSource)
        .add("manualRecordingTimeout", manualRecordingTimeout)
        .add("lastModified", lastModified)
        .add("failoverEnabled", failoverEnabled)
        .add("links", links)
        .add("gapFiller", gapFiller)
        .add("gapFillerAttempts", gapFillerAttempts)
        .add("gapFillerInterval", gapFillerInterval)
        .add("gapFillerDownloads", gapFillerDownloads)
        .add("maxOutboundBitrate", maxOutboundBitrate)
        .add("pruningThreshold", pruningThreshold)
        .add("videoStreamSource2", videoStreamSource2)
        .add("failoverMaxRecordingMbps", failoverMaxRecordingMbps)
        .omitNullValues()
        .toString();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Equivalent to new Builder(copy). The result carries the copy's pk and id unless they are
   * replaced.
   */
  public static Builder builder(DataStorageInfo copy) {
    return new Builder(copy);
  }

  /**
   * Builds a condition from the primary-key descriptor and the current pk through isEqualTo. The
   * raw cast adapts its result to Operation<DataStorageInfo>.
   */
  @Override
  public Operation<DataStorageInfo> identity() {
    return (Operation) Field.DATA_STORAGE_ID.isEqualTo(pk);
  }

  /**
   * Copies the scalar columns into a fresh instance made by the protected constructor, skipping
   * all null checks. pk and the seven relation fields are left null, so the shadow is not tied to
   * a stored row, and getDevices and the other set getters throw NullPointerException on it.
   * Fields are assigned directly, so modified is not called on the shadow.
   */
  @Override
  public DataStorageInfo shadow() {
    DataStorageInfo shadow = new DataStorageInfo();

    shadow.pk = null;

    shadow.devices = null;

    shadow.id = id;

    shadow.name = name;

    shadow.local = local;

    shadow.type = type;

    shadow.retentionLimit = retentionLimit;
    shadow.xcast = xcast;
    shadow.videoStreamSource = videoStreamSource;
    shadow.manualRecordingTimeout = manualRecordingTimeout;

    shadow.lastModified = lastModified;

    shadow.failoverEnabled = failoverEnabled;

    shadow.failoverPool = null;

    shadow.failoverMonitors = null;

    shadow.volumeGroups = null;

    shadow.volumes = null;

    shadow.assignments = null;

    shadow.system = null;

    // The shadow shares this instance's Map object, so a change to the map made through either
    // instance shows in both.
    shadow.links = links;

    shadow.gapFiller = gapFiller;

    shadow.gapFillerAttempts = gapFillerAttempts;

    shadow.gapFillerInterval = gapFillerInterval;

    shadow.gapFillerDownloads = gapFillerDownloads;

    shadow.maxOutboundBitrate = maxOutboundBitrate;

    shadow.pruningThreshold = pruningThreshold;

    shadow.videoStreamSource2 = videoStreamSource2;

    shadow.failoverMaxRecordingMbps = failoverMaxRecordingMbps;

    return shadow;
  }

  /**
   * checkArgument throws IllegalArgumentException for anything that is not a DataStorageInfo,
   * including null, since instanceof is false for null.
   */
  @Override
  public DataStorageInfo merge(EntityBase that) {
    Preconditions.checkArgument(that instanceof DataStorageInfo);
    return merge((DataStorageInfo) that);
  }

  /**
   * EnumSet.allOf names every Field, but only the fields that have a branch in the three-argument
   * merge are actually copied.
   */
  public DataStorageInfo merge(DataStorageInfo that) {
    return merge(that, EnumSet.allOf(Field.class));
  }

  /**
   * Copies each requested scalar column from that into this through the setters, so every copied
   * field passes through modified. pk and the seven relation fields have no branch and are ignored
   * even when requested; for example, merge(other, EnumSet.of(Field.NAME, Field.DEVICES)) changes
   * only the name. Null values in that are copied as well and overwrite existing values. A null
   * fieldsToMerge throws NullPointerException on the first contains call.
   */
  public DataStorageInfo merge(DataStorageInfo that, Set<Field> fieldsToMerge) {
    if (fieldsToMerge.contains(Field.ID)) {
      setId(that.id);
    }

    if (fieldsToMerge.contains(Field.NAME)) {
      setName(that.name);
    }

    if (fieldsToMerge.contains(Field.LOCAL)) {
      setLocal(that.local);
    }

    if (fieldsToMerge.contains(Field.TYPE)) {
      setType(that.type);
    }

    if (fieldsToMerge.contains(Field.RETENTION_LIMIT)) {
      setRetentionLimit(that.retentionLimit);
    }
    if (fieldsToMerge.contains(Field.XCAST)) {
      setXcast(that.xcast);
    }
    if (fieldsToMerge.contains(Field.VIDEO_STREAM_SOURCE)) {
      setVideoStreamSource(that.videoStreamSource);
    }
    if (fieldsToMerge.contains(Field.MANUAL_RECORDING_TIMEOUT)) {
      setManualRecordingTimeout(that.manualRecordingTimeout);
    }

    if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
      setLastModified(that.lastModified);
    }

    if (fieldsToMerge.contains(Field.FAILOVER_ENABLED)) {
      setFailoverEnabled(that.failoverEnabled);
    }

    if (fieldsToMerge.contains(Field.LINKS)) {
      setLinks(that.links);
    }

    if (fieldsToMerge.contains(Field.GAP_FILLER)) {
      setGapFiller(that.gapFiller);
    }

    if (fieldsToMerge.contains(Field.GAP_FILLER_ATTEMPTS)) {
      setGapFillerAttempts(that.gapFillerAttempts);
    }

    if (fieldsToMerge.contains(Field.GAP_FILLER_INTERVAL)) {
      setGapFillerInterval(that.gapFillerInterval);
    }

    if (fieldsToMerge.contains(Field.GAP_FILLER_DOWNLOADS)) {
      setGapFillerDownloads(that.gapFillerDownloads);
    }

    if (fieldsToMerge.contains(Field.MAX_OUTBOUND_BITRATE)) {
      setMaxOutboundBitrate(that.maxOutboundBitrate);
    }

    if (fieldsToMerge.contains(Field.PRUNING_THRESHOLD)) {
      setPruningThreshold(that.pruningThreshold);
    }

    if (fieldsToMerge.contains(Field.VIDEO_STREAM_SOURCE_2)) {
      setVideoStreamSource2(that.videoStreamSource2);
    }

    if (fieldsToMerge.contains(Field.FAILOVER_MAX_RECORDING_MBPS)) {
      setFailoverMaxRecordingMbps(that.failoverMaxRecordingMbps);
    }

    // Returns this so that merge can be chained with the setters.
    return this;
  }

}
