/*
 * Maps one row of the data_source table to a JPA entity and carries what the persistence layer
 * needs to read, change, copy and compare it. The nested Field enum describes each mapped property
 * except priorFieldValues: its name, Java type, optional and join flags, getter and setter, and
 * for three joins the entity and field on the far side. Every entity setter and collection mutator
 * reports the change through modified(...) before touching state. Builder supplies defaults and
 * funnels values through the null-checking constructor. shadow, merge and identity produce
 * detached copies, field-selective updates and a query keyed on the generated primary key.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.DataSourceCapabilityEnum;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
@Table(name = "data_source")
@BatchSize(size = 555)
public class DataSourceInfo extends EntityWithDdid implements Taggable, AggregatedInfo {

    /**
     * One constant per persisted property, consumed through DbField. The optional flag matches the
     * rest of the class. Every optional constant has a getter returning Optional and a constructor
     * argument that is not null-checked. Every non-optional constant has a plain getter and a
     * checked or defaulted argument. All nine collection constants pass a null setter, so
     * whole-set replacement is reachable only through the typed setX methods. Join type and
     * back-reference are supplied for TAGS, ASSIGNMENTS and SCHEDULES only.
     */
    public enum Field implements DbField<DataSourceInfo> {
        /**
         * For optional constants the accessor hands back the Optional produced by the getter,
         * while the setter takes the bare value. For a row with key 7, DATA_SOURCE_ID's accessor
         * yields Optional.of(7L), but its setter must be given 7L itself.
         */
        DATA_SOURCE_ID("dataSourceId", Long.class, true, false, DataSourceInfo::getDataSourceId, DataSourceInfo::setDataSourceId),
        ID("id", String.class, false, false, DataSourceInfo::getId, DataSourceInfo::setId),
        /**
         * Marked as a join but built with the short constructor, so getJoinType and getBackRef
         * report empty even though the mapping points at DeviceInfo.
         */
        PARENT("parent", DeviceInfo.class, false, true, DataSourceInfo::getParent, DataSourceInfo::setParent),
        DDID("ddid", String.class, true, false, DataSourceInfo::getDdid, DataSourceInfo::setDdid),
        NAME("name", String.class, true, false, DataSourceInfo::getName, DataSourceInfo::setName),
        NUMBER("number", Integer.class, true, false, DataSourceInfo::getNumber, DataSourceInfo::setNumber),
        ENDPOINT("endpoint", URI.class, true, false, DataSourceInfo::getEndpoint, DataSourceInfo::setEndpoint),
        POSITIONAL_INDEX("positionalIndex", Integer.class, true, false, DataSourceInfo::getPositionalIndex, DataSourceInfo::setPositionalIndex),
        PRUNING_THRESHOLD("pruningThreshold", Integer.class, true, false, DataSourceInfo::getPruningThreshold, DataSourceInfo::setPruningThreshold),
        RETENTION_LIMIT("retentionLimit", Integer.class, false, false, DataSourceInfo::getRetentionLimit, DataSourceInfo::setRetentionLimit),
        ENABLED("enabled", Boolean.class, false, false, DataSourceInfo::isEnabled, DataSourceInfo::setEnabled),
        PIXEL_SEARCHABLE(
                "pixelSearchable", Boolean.class, false, false, DataSourceInfo::isPixelSearchable, DataSourceInfo::setPixelSearchable),
        /**
         * The first argument is the Java property name, not the column. Here it is
         * audioAssociationManuallySet while the mapped column is association_set, and the constant
         * itself is called ASSOCIATION_SET.
         */
        ASSOCIATION_SET(
                "audioAssociationManuallySet",
                Boolean.class,
                false,
                false,
                DataSourceInfo::isAudioAssociationManuallySet,
                DataSourceInfo::setAudioAssociationManuallySet),
        MD_ASSOCIATION_SET(
                "metadataAssociationManuallySet",
                Boolean.class,
                false,
                false,
                DataSourceInfo::isMetadataAssociationManuallySet,
                DataSourceInfo::setMetadataAssociationManuallySet),
        /**
         * STATE and STREAM_TYPE carry enum classes as their type; the entity fields convert them
         * through Converters, so the stored column value is whatever those converters produce.
         */
        STATE("state", DeviceStateEnum.class, false, false, DataSourceInfo::getState, DataSourceInfo::setState),
        STREAM_TYPE(
                "streamType", DataSourceTypeEnum.class, false, false, DataSourceInfo::getStreamType, DataSourceInfo::setStreamType),
        RENDER_TYPE("renderType", String.class, false, false, DataSourceInfo::getRenderType, DataSourceInfo::setRenderType),
        MIME_TYPE("mimeType", String.class, true, false, DataSourceInfo::getMimeType, DataSourceInfo::setMimeType),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, DataSourceInfo::getLastModified, DataSourceInfo::setLastModified),
        /**
         * getSetter returns null for this and the other collection constants. Generic code that
         * writes through the descriptor has to handle that case rather than call the setter.
         */
        DATA_INTERFACES("dataInterfaces", Set.class, false, true, DataSourceInfo::getDataInterfaces, null),
        /**
         * The back-reference TagInfo.Field.DATA_SOURCES pairs with mappedBy "dataSources" on the
         * tags mapping below. The relation is owned on the TagInfo side.
         */
        TAGS("tags", Set.class, false, true, DataSourceInfo::getTags, null, TagInfo.class, TagInfo.Field.DATA_SOURCES),
        LINKED_PTZ_INFO("linkedPtzInfo", Set.class, false, true, DataSourceInfo::getLinkedPtzInfo, null),
        CAPABILITIES("capabilities", Set.class, false, true, DataSourceInfo::getCapabilities, null),
        NSM_LEGACY_ID("nsmLegacyId", String.class, true, false, DataSourceInfo::getNsmLegacyId, DataSourceInfo::setNsmLegacyId),
        DS_LEGACY_ID("dsLegacyId", Long.class, true, false, DataSourceInfo::getDsLegacyId, DataSourceInfo::setDsLegacyId),
        /**
         * The back-reference DataSourceAssignmentInfo.Field.DATA_SOURCE lines up with mappedBy
         * "dataSource" on the assignments mapping.
         */
        ASSIGNMENTS(
            "assignments",
            Set.class,
            false,
            true,
            DataSourceInfo::getAssignments,
            null,
            DataSourceAssignmentInfo.class,
            DataSourceAssignmentInfo.Field.DATA_SOURCE),
        ANALYTICS_CONFIGS("analyticsConfigs", Set.class, false, true, DataSourceInfo::getAnalyticsConfigs, null),
        SCHEDULES("schedules", Set.class, false, true, DataSourceInfo::getSchedules, null, ScheduleInfo.class, ScheduleInfo.Field.DATA_SOURCES),
        /**
         * The only join that is both optional and writable through the descriptor, because it
         * holds a single SystemInfo rather than a set.
         */
        SYSTEM("system", SystemInfo.class, true, true, DataSourceInfo::getSystem, DataSourceInfo::setSystem),
        /**
         * Not a join: the whole map is stored in one column through FlatMapConverter, so replacing
         * it goes through setLinks like any scalar.
         */
        LINKS("links", Map.class, true, false, DataSourceInfo::getLinks, DataSourceInfo::setLinks),
        ASSOCIATED_TO_VIDEO("associatedToVideo", Set.class, false, true, DataSourceInfo::getAssociatedToVideo, null),
        ASSOCIATED_TO_NON_VIDEO("associatedToNonVideo", Set.class, false, true, DataSourceInfo::getAssociatedToNonVideo, null);

        private final String name;
        private final Class<?> type;
        private final Function<DataSourceInfo, Object> accessor;
        private final BiConsumer<DataSourceInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * Left non-final because only the longer constructor assigns them. Constants built with
         * the shorter one keep null here, which the getters below turn into Optional.empty().
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
              Function<DataSourceInfo, Object> accessor,
              BiConsumer<DataSourceInfo, V> setter,
              Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            // The type parameter V lets method references such as DataSourceInfo::setNumber, whose
            // setter takes an Integer, be passed where an Object consumer is stored. The casts are
            // unchecked, so a caller writing a value of the wrong type through getSetter gets a
            // ClassCastException only when the setter runs.
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<DataSourceInfo, Object>) setter;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
              Function<DataSourceInfo, Object> accessor,
              BiConsumer<DataSourceInfo, V> setter) {

            // Join type and back-reference stay null here. This form serves every constant except
            // TAGS, ASSIGNMENTS and SCHEDULES.
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<DataSourceInfo, Object>) setter;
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
         * Fixed for every constant, so code that holds only a DbField can find which entity class
         * the descriptor belongs to.
         */
        @Override
        public Class<DataSourceInfo> getEntityClass() {
            return DataSourceInfo.class;
        }

        public Function<DataSourceInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DataSourceInfo, Object> getSetter() {
            return setter;
        }

        /**
         * Optional.ofNullable maps the null left by the shorter constructor to empty. Callers can
         * then tell a plain property from a join that names its target entity.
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
     * Primary key taken from data_source_data_source_id_seq. With allocationSize 1 each new id
     * comes from its own sequence call, without any block of values kept in memory. The value
     * stays null on a new entity until it is assigned, which is why the constructor does not check
     * it.
     */
    @Id
    @SequenceGenerator(
            name = "data_source_data_source_id_seq",
            sequenceName = "data_source_data_source_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_source_data_source_id_seq")
    @Column(name = "data_source_id")
    private Long dataSourceId;

    /**
     * Required by the constructor but not the primary key; identity() keys on dataSourceId
     * instead.
     */
    private String id;

    /**
     * Loaded eagerly with the row through device_id. The constructor rejects null, yet shadow()
     * and the no-arg constructor leave it null.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo parent;

    private String ddid;

    private String name;

    private Integer number;

    private URI endpoint;

    @Column(name = "positional_index")
    private Integer positionalIndex;

    @Column(name = "pruning_threshold")
    private Integer pruningThreshold;

    @Column(name = "retention_limit")
    private Integer retentionLimit;

    private Boolean enabled;

    @Column(name = "pixel_searchable")
    private Boolean pixelSearchable;

    @Column(name = "association_set")
    private Boolean audioAssociationManuallySet;

    @Column(name = "md_association_set")
    private Boolean metadataAssociationManuallySet;

    @Convert(converter = Converters.DeviceStateEnumConverter.class)
    private DeviceStateEnum state;

    @Column(name = "stream_type")
    @Convert(converter = Converters.DataSourceTypeEnumConverter.class)
    private DataSourceTypeEnum streamType;

    @Column(name = "render_type")
    private String renderType;

    @Column(name = "mime_type")
    private String mimeType;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Owned by DataInterfaceInfo.parent and loaded eagerly. With orphanRemoval, an interface
     * removed from this set is deleted on flush, and deleting the data source deletes its
     * interfaces.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "parent")
    private Set<DataInterfaceInfo> dataInterfaces;

    /**
     * Inverse side of the many-to-many (mappedBy "dataSources"). Under JPA only the owning TagInfo
     * side is written, so adding a tag here alone does not create the link row.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "dataSources")
    private Set<TagInfo> tags;

    /**
     * Element collection kept in data_source_linked_cameras, one row per Host in the ip column,
     * keyed by data_source_id and loaded eagerly.
     */
    @BatchSize(size = 555)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "data_source_linked_cameras", joinColumns = @JoinColumn(name = "data_source_id"))
    @Column(name = "ip")
    private Set<Host> linkedPtzInfo;

    /**
     * Element collection in data_source_capability; each enum value is converted to the capability
     * column by the named converter.
     */
    @Convert(converter = Converters.DataSourceCapabilityEnumConverter.class)
    @BatchSize(size = 555)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "data_source_capability", joinColumns = @JoinColumn(name = "data_source_id"))
    @Column(name = "capability")
    private Set<DataSourceCapabilityEnum> capabilities;

    @Column(name = "nsm_legacy_id")
    private String nsmLegacyId;

    @Column(name = "ds_legacy_id")
    private Long dsLegacyId;

    /**
     * Lazy, owned by DataSourceAssignmentInfo.dataSource. Removal from the set or deletion of the
     * data source removes the assignment rows.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY,
            cascade = CascadeType.REMOVE,
            orphanRemoval = true,
            mappedBy = "dataSource")
    private Set<DataSourceAssignmentInfo> assignments;

    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "dataSource")
    private Set<AnalyticsConfigInfo> analyticsConfigs;

    /**
     * Inverse side like tags; the owning mapping is ScheduleInfo's dataSources.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "dataSources")
    private Set<ScheduleInfo> schedules;

    /**
     * Lazy many-to-one through system_id; optional, unlike parent.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "system_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemInfo system;

    /**
     * Stored as a single column via FlatMapConverter; null is allowed and getLinks wraps it in
     * Optional.
     */
    @Column(name = "links")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, String> links;

    /**
     * Association rows whose video side is this data source. The same entity type appears again
     * below, seen from its target side.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "video")
    private Set<DataSourceAssociationInfo> associatedToVideo;

    /**
     * Association rows whose target is this data source. Both sets cascade deletion, so removing a
     * data source clears its associations in either role.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "target")
    private Set<DataSourceAssociationInfo> associatedToNonVideo;

    /**
     * Values the data source's fields held before they were changed.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "dataSource")
    private Set<PriorFieldValueInfo> priorFieldValues = new HashSet<>();

    /**
     * Used by JPA and by shadow(). Every field except priorFieldValues starts null, and no
     * precondition runs. Collection getters on such an instance fail until the sets are filled,
     * since Collections.unmodifiableSet rejects null.
     */
    protected DataSourceInfo() {
    }

    /**
     * Every required argument goes through Preconditions.checkNotNull, which throws
     * NullPointerException with a message naming the field. The checks run in parameter order:
     * with both id and streamType null, the message names id. Sets and the links map are stored by
     * reference, not copied. pruningThreshold has no parameter; Builder.build assigns it
     * afterwards.
     */
    public DataSourceInfo(Long dataSourceId, String id, DeviceInfo parent, String ddid, String name,
                          Integer number, URI endpoint, Integer positionalIndex, Integer retentionLimit,
                          Boolean enabled, Boolean pixelSearchable, Boolean audioAssociationManuallySet,
                          Boolean metadataAssociationManuallySet, DeviceStateEnum state, DataSourceTypeEnum streamType,
                          String renderType, String mimeType, DateTime lastModified, Set<DataInterfaceInfo> dataInterfaces,
                          Set<TagInfo> tags, Set<Host> linkedPtzInfo, Set<DataSourceCapabilityEnum> capabilities,
                          String nsmLegacyId, Long dsLegacyId, Set<DataSourceAssignmentInfo> assignments,
                          Set<AnalyticsConfigInfo> analyticsConfigs, Set<ScheduleInfo> schedules,
                          SystemInfo system, Map<String, String> links,
                          Set<DataSourceAssociationInfo> associatedToVideo, Set<DataSourceAssociationInfo> associatedToNonVideo) {
        // Unchecked because a new entity has no key until the sequence assigns one.
        this.dataSourceId = dataSourceId;
        Preconditions.checkNotNull(id,
                "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(parent,
                "parent (DeviceInfo) is a required field");
        this.parent = parent;
        this.ddid = ddid;
        this.name = name;
        this.number = number;
        this.endpoint = endpoint;
        this.positionalIndex = positionalIndex;
        Preconditions.checkNotNull(retentionLimit,
                "retentionLimit (Integer) is a required field");
        this.retentionLimit = retentionLimit;
        Preconditions.checkNotNull(enabled,
                "enabled (Boolean) is a required field");
        this.enabled = enabled;
        Preconditions.checkNotNull(pixelSearchable,
                "pixelSearchable (Boolean) is a required field");
        this.pixelSearchable = pixelSearchable;
        Preconditions.checkNotNull(audioAssociationManuallySet,
                "audioAssociationManuallySet (Boolean) is a required field");
        this.audioAssociationManuallySet = audioAssociationManuallySet;
        Preconditions.checkNotNull(metadataAssociationManuallySet,
                "metadataAssociationManuallySet (Boolean) is a required field");
        this.metadataAssociationManuallySet = metadataAssociationManuallySet;
        Preconditions.checkNotNull(state,
                "state (DeviceStateEnum) is a required field");
        this.state = state;
        Preconditions.checkNotNull(streamType,
                "streamType (DataSourceTypeEnum) is a required field");
        this.streamType = streamType;
        Preconditions.checkNotNull(renderType,
                "renderType (String) is a required field");
        this.renderType = renderType;
        // mimeType, like ddid, name, number, endpoint, positionalIndex, the legacy ids, system and
        // links, may be null. Their getters wrap them in Optional.
        this.mimeType = mimeType;
        Preconditions.checkNotNull(lastModified,
                "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        Preconditions.checkNotNull(dataInterfaces,
                "dataInterfaces (Set<DataInterfaceInfo>) is a required field");
        this.dataInterfaces = dataInterfaces;
        Preconditions.checkNotNull(tags,
                "tags (Set<TagInfo>) is a required field");
        this.tags = tags;
        Preconditions.checkNotNull(linkedPtzInfo,
                "linkedPtzInfo (Set<Host>) is a required field");
        this.linkedPtzInfo = linkedPtzInfo;
        Preconditions.checkNotNull(capabilities,
                "capabilities (Set<DataSourceCapabilityEnum>) is a required field");
        this.capabilities = capabilities;
        this.nsmLegacyId = nsmLegacyId;
        this.dsLegacyId = dsLegacyId;
        Preconditions.checkNotNull(assignments,
                "assignments (Set<DataSourceAssignmentInfo>) is a required field");
        this.assignments = assignments;
        Preconditions.checkNotNull(analyticsConfigs,
                "analyticsConfigs (Set<AnalyticsConfigInfo>) is a required field");
        this.analyticsConfigs = analyticsConfigs;
        Preconditions.checkNotNull(schedules,
                "schedules (Set<ScheduleInfo>) is a required field");
        this.schedules = schedules;
        this.system = system;
        this.links = links;
        Preconditions.checkNotNull(associatedToVideo,
                "associatedToVideo (Set<DataSourceAssociationInfo>) is a required field");
        this.associatedToVideo = associatedToVideo;
        Preconditions.checkNotNull(associatedToNonVideo,
                "associatedToNonVideo (Set<DataSourceAssociationInfo>) is a required field");
        this.associatedToNonVideo = associatedToNonVideo;
    }

    /**
     * Optional-returning getters mark the properties the Field enum flags as optional. Required
     * ones such as getId are returned bare, relying on the constructor checks.
     */
    public Optional<Long> getDataSourceId() {
        return Optional.ofNullable(dataSourceId);
    }

    @Override
    public String getId() {
        return id;
    }

    public DeviceInfo getParent() {
        return parent;
    }

    @Override
    public Optional<String> getDdid() {
        return Optional.ofNullable(ddid);
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    public Optional<URI> getEndpoint() {
        return Optional.ofNullable(endpoint);
    }

    @Override
    public Optional<Integer> getPositionalIndex() {
        return Optional.ofNullable(positionalIndex);
    }

    public Optional<Integer> getPruningThreshold() {
        return Optional.ofNullable(pruningThreshold);
    }

    public Integer getRetentionLimit() {
        return retentionLimit;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isPixelSearchable() {
        return pixelSearchable;
    }

    public Boolean isAudioAssociationManuallySet() {
        return audioAssociationManuallySet;
    }

    public Boolean isMetadataAssociationManuallySet() {
        return metadataAssociationManuallySet;
    }

    public DeviceStateEnum getState() {
        return state;
    }

    public DataSourceTypeEnum getStreamType() {
        return streamType;
    }

    public String getRenderType() {
        return renderType;
    }

    public Optional<String> getMimeType() {
        return Optional.ofNullable(mimeType);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Returns a read-only view over the live set, not a copy. Later changes through
     * addDataInterfaces or removeDataInterfaces show through it, and writes must go through those
     * methods so modified(...) is called.
     */
    public Set<DataInterfaceInfo> getDataInterfaces() {
        return Collections.unmodifiableSet(dataInterfaces);
    }

    @Override
    public Set<TagInfo> getTags() {
        return Collections.unmodifiableSet(tags);
    }

    public Set<Host> getLinkedPtzInfo() {
        return Collections.unmodifiableSet(linkedPtzInfo);
    }

    public Set<DataSourceCapabilityEnum> getCapabilities() {
        return Collections.unmodifiableSet(capabilities);
    }

    public Optional<String> getNsmLegacyId() {
        return Optional.ofNullable(nsmLegacyId);
    }

    public Optional<Long> getDsLegacyId() {
        return Optional.ofNullable(dsLegacyId);
    }

    public Set<DataSourceAssignmentInfo> getAssignments() {
        return Collections.unmodifiableSet(assignments);
    }

    public Set<AnalyticsConfigInfo> getAnalyticsConfigs() {
        return Collections.unmodifiableSet(analyticsConfigs);
    }

    public Set<ScheduleInfo> getSchedules() {
        return Collections.unmodifiableSet(schedules);
    }

    @Override
    public Optional<SystemInfo> getSystem() {
        return Optional.ofNullable(system);
    }

    @Override
    public Optional<Map<String, String>> getLinks() {
        return Optional.ofNullable(links);
    }

    public Set<DataSourceAssociationInfo> getAssociatedToVideo() {
        return Collections.unmodifiableSet(associatedToVideo);
    }

    public Set<DataSourceAssociationInfo> getAssociatedToNonVideo() {
        return Collections.unmodifiableSet(associatedToNonVideo);
    }

    /**
     * Nothing in this class adds to or replaces this set; it has no setter, Builder entry or Field
     * constant. The getter only gives a read-only view.
     */
    public Set<PriorFieldValueInfo> getPriorFieldValues() {
        return Collections.unmodifiableSet(priorFieldValues);
    }

    /**
     * Each scalar setter passes the current value, the new value and its Field to modified(...)
     * before overwriting, because the old value is lost once assigned. Setters do not repeat the
     * constructor's null checks, and each returns this for chaining.
     */
    public DataSourceInfo setDataSourceId(Long dataSourceId) {
        modified(this.dataSourceId, dataSourceId, Field.DATA_SOURCE_ID);
        this.dataSourceId = dataSourceId;
        return this;
    }

    @Override
    public DataSourceInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public DataSourceInfo setParent(DeviceInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    @Override
    public DataSourceInfo setDdid(String ddid) {
        modified(this.ddid, ddid, Field.DDID);
        this.ddid = ddid;
        return this;
    }

    public DataSourceInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public DataSourceInfo setNumber(Integer number) {
        modified(this.number, number, Field.NUMBER);
        this.number = number;
        return this;
    }

    public DataSourceInfo setEndpoint(URI endpoint) {
        modified(this.endpoint, endpoint, Field.ENDPOINT);
        this.endpoint = endpoint;
        return this;
    }

    @Override
    public DataSourceInfo setPositionalIndex(Integer positionalIndex) {
        modified(this.positionalIndex, positionalIndex, Field.POSITIONAL_INDEX);
        this.positionalIndex = positionalIndex;
        return this;
    }

    public DataSourceInfo setPruningThreshold(Integer pruningThreshold) {
        modified(this.pruningThreshold, pruningThreshold, Field.PRUNING_THRESHOLD);
        this.pruningThreshold = pruningThreshold;
        return this;
    }

    /**
     * Null is stored as given here, even though the constructor and build() refuse a null
     * retentionLimit.
     */
    public DataSourceInfo setRetentionLimit(Integer retentionLimit) {
        modified(this.retentionLimit, retentionLimit, Field.RETENTION_LIMIT);
        this.retentionLimit = retentionLimit;
        return this;
    }

    public DataSourceInfo setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public DataSourceInfo setPixelSearchable(Boolean pixelSearchable) {
        modified(this.pixelSearchable, pixelSearchable, Field.PIXEL_SEARCHABLE);
        this.pixelSearchable = pixelSearchable;
        return this;
    }

    public DataSourceInfo setAudioAssociationManuallySet(Boolean audioAssociationManuallySet) {
        modified(this.audioAssociationManuallySet, audioAssociationManuallySet,
                Field.ASSOCIATION_SET);
        this.audioAssociationManuallySet = audioAssociationManuallySet;
        return this;
    }

    public DataSourceInfo setMetadataAssociationManuallySet(Boolean metadataAssociationManuallySet) {
        modified(this.metadataAssociationManuallySet, metadataAssociationManuallySet,
                Field.MD_ASSOCIATION_SET);
        this.metadataAssociationManuallySet = metadataAssociationManuallySet;
        return this;
    }

    public DataSourceInfo setState(DeviceStateEnum state) {
        modified(this.state, state, Field.STATE);
        this.state = state;
        return this;
    }

    public DataSourceInfo setStreamType(DataSourceTypeEnum streamType) {
        modified(this.streamType, streamType, Field.STREAM_TYPE);
        this.streamType = streamType;
        return this;
    }

    public DataSourceInfo setRenderType(String renderType) {
        modified(this.renderType, renderType, Field.RENDER_TYPE);
        this.renderType = renderType;
        return this;
    }

    public DataSourceInfo setMimeType(String mimeType) {
        modified(this.mimeType, mimeType, Field.MIME_TYPE);
        this.mimeType = mimeType;
        return this;
    }

    @Override
    public DataSourceInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Collection mutators call the one-argument modified(Field) form, passing no old or new
     * values. They then change the held set in place, so a set shared with a Builder or caller
     * changes there too.
     */
    public DataSourceInfo addDataInterfaces(DataInterfaceInfo dataInterfaces) {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.add(dataInterfaces);
        return this;
    }

    public DataSourceInfo addDataInterfaces(Collection<DataInterfaceInfo> dataInterfaces) {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.addAll(dataInterfaces);
        return this;
    }

    /**
     * modified is called before removal whether or not the element was present, so a no-op removal
     * is still reported for DATA_INTERFACES.
     */
    public DataSourceInfo removeDataInterfaces(DataInterfaceInfo dataInterfaces) {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.remove(dataInterfaces);
        return this;
    }

    public DataSourceInfo clearDataInterfaces() {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.clear();
        return this;
    }

    /**
     * Replaces the set reference itself and reports the old and new sets. By contrast,
     * clearDataInterfaces empties the existing instance.
     */
    public DataSourceInfo setDataInterfaces(Set<DataInterfaceInfo> dataInterfaces) {
        modified(this.dataInterfaces, dataInterfaces, Field.DATA_INTERFACES);
        this.dataInterfaces = dataInterfaces;
        return this;
    }

    /**
     * Because tags is the inverse side, this changes the in-memory set only. Persisting the link
     * depends on the TagInfo side as well.
     */
    @Override
    public DataSourceInfo addTags(TagInfo tags) {
        modified(Field.TAGS);
        this.tags.add(tags);
        return this;
    }

    public DataSourceInfo addTags(Collection<TagInfo> tags) {
        modified(Field.TAGS);
        this.tags.addAll(tags);
        return this;
    }

    @Override
    public DataSourceInfo removeTags(TagInfo tags) {
        modified(Field.TAGS);
        this.tags.remove(tags);
        return this;
    }

    @Override
    public DataSourceInfo clearTags() {
        modified(Field.TAGS);
        this.tags.clear();
        return this;
    }

    public DataSourceInfo setTags(Set<TagInfo> tags) {
        modified(this.tags, tags, Field.TAGS);
        this.tags = tags;
        return this;
    }

    public DataSourceInfo addLinkedPtzInfo(Host linkedPtzInfo) {
        modified(Field.LINKED_PTZ_INFO);
        this.linkedPtzInfo.add(linkedPtzInfo);
        return this;
    }

    public DataSourceInfo addLinkedPtzInfo(Collection<Host> linkedPtzInfo) {
        modified(Field.LINKED_PTZ_INFO);
        this.linkedPtzInfo.addAll(linkedPtzInfo);
        return this;
    }

    public DataSourceInfo removeLinkedPtzInfo(Host linkedPtzInfo) {
        modified(Field.LINKED_PTZ_INFO);
        this.linkedPtzInfo.remove(linkedPtzInfo);
        return this;
    }

    public DataSourceInfo clearLinkedPtzInfo() {
        modified(Field.LINKED_PTZ_INFO);
        this.linkedPtzInfo.clear();
        return this;
    }

    /**
     * The given set becomes the entity's own. Later changes to it by the caller are visible
     * through getLinkedPtzInfo.
     */
    public DataSourceInfo setLinkedPtzInfo(Set<Host> linkedPtzInfo) {
        modified(this.linkedPtzInfo, linkedPtzInfo, Field.LINKED_PTZ_INFO);
        this.linkedPtzInfo = linkedPtzInfo;
        return this;
    }

    public DataSourceInfo addCapabilities(DataSourceCapabilityEnum capabilities) {
        modified(Field.CAPABILITIES);
        this.capabilities.add(capabilities);
        return this;
    }

    public DataSourceInfo addCapabilities(Collection<DataSourceCapabilityEnum> capabilities) {
        modified(Field.CAPABILITIES);
        this.capabilities.addAll(capabilities);
        return this;
    }

    public DataSourceInfo removeCapabilities(DataSourceCapabilityEnum capabilities) {
        modified(Field.CAPABILITIES);
        this.capabilities.remove(capabilities);
        return this;
    }

    public DataSourceInfo clearCapabilities() {
        modified(Field.CAPABILITIES);
        this.capabilities.clear();
        return this;
    }

    public DataSourceInfo setCapabilities(Set<DataSourceCapabilityEnum> capabilities) {
        modified(this.capabilities, capabilities, Field.CAPABILITIES);
        this.capabilities = capabilities;
        return this;
    }

    public DataSourceInfo setNsmLegacyId(String nsmLegacyId) {
        modified(this.nsmLegacyId, nsmLegacyId, Field.NSM_LEGACY_ID);
        this.nsmLegacyId = nsmLegacyId;
        return this;
    }

    public DataSourceInfo setDsLegacyId(Long dsLegacyId) {
        modified(this.dsLegacyId, dsLegacyId, Field.DS_LEGACY_ID);
        this.dsLegacyId = dsLegacyId;
        return this;
    }

    public DataSourceInfo addAssignments(DataSourceAssignmentInfo assignments) {
        modified(Field.ASSIGNMENTS);
        this.assignments.add(assignments);
        return this;
    }

    public DataSourceInfo addAssignments(Collection<DataSourceAssignmentInfo> assignments) {
        modified(Field.ASSIGNMENTS);
        this.assignments.addAll(assignments);
        return this;
    }

    public DataSourceInfo removeAssignments(DataSourceAssignmentInfo assignments) {
        modified(Field.ASSIGNMENTS);
        this.assignments.remove(assignments);
        return this;
    }

    public DataSourceInfo clearAssignments() {
        modified(Field.ASSIGNMENTS);
        this.assignments.clear();
        return this;
    }

    public DataSourceInfo setAssignments(Set<DataSourceAssignmentInfo> assignments) {
        modified(this.assignments, assignments, Field.ASSIGNMENTS);
        this.assignments = assignments;
        return this;
    }

    public DataSourceInfo addAnalyticsConfigs(AnalyticsConfigInfo analyticsConfigs) {
        modified(Field.ANALYTICS_CONFIGS);
        this.analyticsConfigs.add(analyticsConfigs);
        return this;
    }

    public DataSourceInfo addAnalyticsConfigs(Collection<AnalyticsConfigInfo> analyticsConfigs) {
        modified(Field.ANALYTICS_CONFIGS);
        this.analyticsConfigs.addAll(analyticsConfigs);
        return this;
    }

    public DataSourceInfo removeAnalyticsConfigs(AnalyticsConfigInfo analyticsConfigs) {
        modified(Field.ANALYTICS_CONFIGS);
        this.analyticsConfigs.remove(analyticsConfigs);
        return this;
    }

    public DataSourceInfo clearAnalyticsConfigs() {
        modified(Field.ANALYTICS_CONFIGS);
        this.analyticsConfigs.clear();
        return this;
    }

    public DataSourceInfo setAnalyticsConfigs(Set<AnalyticsConfigInfo> analyticsConfigs) {
        modified(this.analyticsConfigs, analyticsConfigs, Field.ANALYTICS_CONFIGS);
        this.analyticsConfigs = analyticsConfigs;
        return this;
    }

    public DataSourceInfo addSchedules(ScheduleInfo schedules) {
        modified(Field.SCHEDULES);
        this.schedules.add(schedules);
        return this;
    }

    public DataSourceInfo addSchedules(Collection<ScheduleInfo> schedules) {
        modified(Field.SCHEDULES);
        this.schedules.addAll(schedules);
        return this;
    }

    public DataSourceInfo removeSchedules(ScheduleInfo schedules) {
        modified(Field.SCHEDULES);
        this.schedules.remove(schedules);
        return this;
    }

    public DataSourceInfo clearSchedules() {
        modified(Field.SCHEDULES);
        this.schedules.clear();
        return this;
    }

    public DataSourceInfo setSchedules(Set<ScheduleInfo> schedules) {
        modified(this.schedules, schedules, Field.SCHEDULES);
        this.schedules = schedules;
        return this;
    }

    /**
     * system is optional, so null is a legitimate value here and getSystem will report empty.
     */
    public DataSourceInfo setSystem(SystemInfo system) {
        modified(this.system, system, Field.SYSTEM);
        this.system = system;
        return this;
    }

    public DataSourceInfo setLinks(Map<String, String> links) {
        modified(this.links, links, Field.LINKS);
        this.links = links;
        return this;
    }

    public DataSourceInfo addAssociatedToVideo(DataSourceAssociationInfo associatedToVideo) {
        modified(Field.ASSOCIATED_TO_VIDEO);
        this.associatedToVideo.add(associatedToVideo);
        return this;
    }

    public DataSourceInfo addAssociatedToVideo(Collection<DataSourceAssociationInfo> associatedToVideo) {
        modified(Field.ASSOCIATED_TO_VIDEO);
        this.associatedToVideo.addAll(associatedToVideo);
        return this;
    }

    public DataSourceInfo removeAssociatedToVideo(DataSourceAssociationInfo associatedToVideo) {
        modified(Field.ASSOCIATED_TO_VIDEO);
        this.associatedToVideo.remove(associatedToVideo);
        return this;
    }

    public DataSourceInfo clearAssociatedToVideo() {
        modified(Field.ASSOCIATED_TO_VIDEO);
        this.associatedToVideo.clear();
        return this;
    }

    public DataSourceInfo setAssociatedToVideo(Set<DataSourceAssociationInfo> associatedToVideo) {
        modified(this.associatedToVideo, associatedToVideo, Field.ASSOCIATED_TO_VIDEO);
        this.associatedToVideo = associatedToVideo;
        return this;
    }

    public DataSourceInfo addAssociatedToNonVideo(DataSourceAssociationInfo associatedToNonVideo) {
        modified(Field.ASSOCIATED_TO_NON_VIDEO);
        this.associatedToNonVideo.add(associatedToNonVideo);
        return this;
    }

    public DataSourceInfo addAssociatedToNonVideo(Collection<DataSourceAssociationInfo> associatedToNonVideo) {
        modified(Field.ASSOCIATED_TO_NON_VIDEO);
        this.associatedToNonVideo.addAll(associatedToNonVideo);
        return this;
    }

    public DataSourceInfo removeAssociatedToNonVideo(DataSourceAssociationInfo associatedToNonVideo) {
        modified(Field.ASSOCIATED_TO_NON_VIDEO);
        this.associatedToNonVideo.remove(associatedToNonVideo);
        return this;
    }

    public DataSourceInfo clearAssociatedToNonVideo() {
        modified(Field.ASSOCIATED_TO_NON_VIDEO);
        this.associatedToNonVideo.clear();
        return this;
    }

    public DataSourceInfo setAssociatedToNonVideo(Set<DataSourceAssociationInfo> associatedToNonVideo) {
        modified(this.associatedToNonVideo, associatedToNonVideo, Field.ASSOCIATED_TO_NON_VIDEO);
        this.associatedToNonVideo = associatedToNonVideo;
        return this;
    }

    /**
     * Collects values with defaults and hands them all to the checking constructor in build().
     * Builder methods record nothing through modified(...), since no entity exists yet. id, parent
     * and streamType have no default, so builder().build() fails on id first. With id and parent
     * set but no streamType, it fails naming streamType.
     */
    public static class Builder {
        private Long dataSourceId;
        private String id;
        private DeviceInfo parent;
        private String ddid;
        private String name;
        private Integer number;
        private URI endpoint;
        private Integer positionalIndex;
        private Integer pruningThreshold;
        /**
         * Defaults that satisfy the constructor's checks: retentionLimit 0, enabled true, the
         * three flags false, state ONLINE and renderType "STD".
         */
        private Integer retentionLimit = 0;
        private Boolean enabled = Boolean.TRUE;
        private Boolean pixelSearchable = Boolean.FALSE;
        private Boolean audioAssociationManuallySet = Boolean.FALSE;
        private Boolean metadataAssociationManuallySet = Boolean.FALSE;
        private DeviceStateEnum state = DeviceStateEnum.ONLINE;
        private DataSourceTypeEnum streamType;
        private String renderType = "STD";
        private String mimeType;
        /**
         * Evaluated when the Builder is constructed, not when build() runs. A builder kept for a
         * while therefore stamps its creation time unless lastModified(...) is called.
         */
        private DateTime lastModified = DateTime.now();
        /**
         * Each builder owns fresh sets, but build() passes these very instances to the entity. Two
         * entities built from one builder share the same sets, and later builder add/remove calls
         * change the built entity's sets.
         */
        private Set<DataInterfaceInfo> dataInterfaces = new HashSet<>();
        private Set<TagInfo> tags = new HashSet<>();
        private Set<Host> linkedPtzInfo = new HashSet<>();
        private Set<DataSourceCapabilityEnum> capabilities = new HashSet<>();
        private String nsmLegacyId;
        private Long dsLegacyId;
        private Set<DataSourceAssignmentInfo> assignments = new HashSet<>();
        private Set<AnalyticsConfigInfo> analyticsConfigs = new HashSet<>();
        private Set<ScheduleInfo> schedules = new HashSet<>();
        private SystemInfo system;
        private Map<String, String> links;
        private Set<DataSourceAssociationInfo> associatedToVideo = new HashSet<>();
        private Set<DataSourceAssociationInfo> associatedToNonVideo = new HashSet<>();

        public Builder() {
        }

        /**
         * Copies a DataSourceInfo into a builder. Optional getters are unwrapped with
         * orElse(null), and each collection is added element by element into the builder's own
         * HashSets. Edits to the builder's sets thus leave the original's sets alone, though
         * elements are shared. Reading tags, assignments and the other lazy sets iterates them, so
         * they must be loadable. A shadow() copy, whose relationship sets are null, cannot be
         * passed here. priorFieldValues is not copied.
         */
        public Builder(DataSourceInfo original) {
            this.dataSourceId = original.getDataSourceId().orElse(null);
            this.id = original.getId();
            this.parent = original.getParent();
            this.ddid = original.getDdid().orElse(null);
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            this.endpoint = original.getEndpoint().orElse(null);
            this.positionalIndex = original.getPositionalIndex().orElse(null);
            this.pruningThreshold = original.getPruningThreshold().orElse(null);
            // Overwrites the builder's default of 0 with the original's value, so the default
            // never leaks into a copy.
            this.retentionLimit = original.getRetentionLimit();
            this.enabled = original.isEnabled();
            this.pixelSearchable = original.isPixelSearchable();
            this.audioAssociationManuallySet = original.isAudioAssociationManuallySet();
            this.metadataAssociationManuallySet = original.isMetadataAssociationManuallySet();
            this.state = original.getState();
            this.streamType = original.getStreamType();
            this.renderType = original.getRenderType();
            this.mimeType = original.getMimeType().orElse(null);
            // Replaces the DateTime.now() taken when this builder was created with the original's
            // timestamp.
            this.lastModified = original.getLastModified();
            // Goes through the builder's own add method rather than assigning the view, so the
            // builder never holds the original's unmodifiable wrapper.
            addDataInterfaces(original.getDataInterfaces());
            addTags(original.getTags());
            addLinkedPtzInfo(original.getLinkedPtzInfo());
            addCapabilities(original.getCapabilities());
            this.nsmLegacyId = original.getNsmLegacyId().orElse(null);
            this.dsLegacyId = original.getDsLegacyId().orElse(null);
            addAssignments(original.getAssignments());
            addAnalyticsConfigs(original.getAnalyticsConfigs());
            addSchedules(original.getSchedules());
            this.system = original.getSystem().orElse(null);
            this.links = original.getLinks().orElse(null);
            addAssociatedToVideo(original.getAssociatedToVideo());
            addAssociatedToNonVideo(original.getAssociatedToNonVideo());
        }

        public Builder dataSourceId(Long dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder parent(DeviceInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder ddid(String ddid) {
            this.ddid = ddid;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        public Builder endpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder positionalIndex(Integer positionalIndex) {
            this.positionalIndex = positionalIndex;
            return this;
        }

        public Builder pruningThreshold(Integer pruningThreshold) {
            this.pruningThreshold = pruningThreshold;
            return this;
        }

        /**
         * Accepts null; the constructor then rejects it at build() with "retentionLimit (Integer)
         * is a required field".
         */
        public Builder retentionLimit(Integer retentionLimit) {
            this.retentionLimit = retentionLimit;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder pixelSearchable(Boolean pixelSearchable) {
            this.pixelSearchable = pixelSearchable;
            return this;
        }

        public Builder audioAssociationManuallySet(Boolean audioAssociationManuallySet) {
            this.audioAssociationManuallySet = audioAssociationManuallySet;
            return this;
        }

        public Builder metadataAssociationManuallySet(Boolean metadataAssociationManuallySet) {
            this.metadataAssociationManuallySet = metadataAssociationManuallySet;
            return this;
        }

        public Builder state(DeviceStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder streamType(DataSourceTypeEnum streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder renderType(String renderType) {
            this.renderType = renderType;
            return this;
        }

        public Builder mimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Plain set operations on the builder's own collections, with no change tracking.
         */
        public Builder addDataInterfaces(DataInterfaceInfo dataInterfaces) {
            this.dataInterfaces.add(dataInterfaces);
            return this;
        }

        public Builder addDataInterfaces(Collection<DataInterfaceInfo> dataInterfaces) {
            this.dataInterfaces.addAll(dataInterfaces);
            return this;
        }

        public Builder removeDataInterfaces(DataInterfaceInfo dataInterfaces) {
            this.dataInterfaces.remove(dataInterfaces);
            return this;
        }

        public Builder clearDataInterfaces() {
            this.dataInterfaces.clear();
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

        public Builder addLinkedPtzInfo(Host linkedPtzInfo) {
            this.linkedPtzInfo.add(linkedPtzInfo);
            return this;
        }

        public Builder addLinkedPtzInfo(Collection<Host> linkedPtzInfo) {
            this.linkedPtzInfo.addAll(linkedPtzInfo);
            return this;
        }

        public Builder removeLinkedPtzInfo(Host linkedPtzInfo) {
            this.linkedPtzInfo.remove(linkedPtzInfo);
            return this;
        }

        public Builder clearLinkedPtzInfo() {
            this.linkedPtzInfo.clear();
            return this;
        }

        public Builder addCapabilities(DataSourceCapabilityEnum capabilities) {
            this.capabilities.add(capabilities);
            return this;
        }

        public Builder addCapabilities(Collection<DataSourceCapabilityEnum> capabilities) {
            this.capabilities.addAll(capabilities);
            return this;
        }

        public Builder removeCapabilities(DataSourceCapabilityEnum capabilities) {
            this.capabilities.remove(capabilities);
            return this;
        }

        public Builder clearCapabilities() {
            this.capabilities.clear();
            return this;
        }

        public Builder nsmLegacyId(String nsmLegacyId) {
            this.nsmLegacyId = nsmLegacyId;
            return this;
        }

        public Builder dsLegacyId(Long dsLegacyId) {
            this.dsLegacyId = dsLegacyId;
            return this;
        }

        public Builder addAssignments(DataSourceAssignmentInfo assignments) {
            this.assignments.add(assignments);
            return this;
        }

        public Builder addAssignments(Collection<DataSourceAssignmentInfo> assignments) {
            this.assignments.addAll(assignments);
            return this;
        }

        public Builder removeAssignments(DataSourceAssignmentInfo assignments) {
            this.assignments.remove(assignments);
            return this;
        }

        public Builder clearAssignments() {
            this.assignments.clear();
            return this;
        }

        public Builder addAnalyticsConfigs(AnalyticsConfigInfo analyticsConfigs) {
            this.analyticsConfigs.add(analyticsConfigs);
            return this;
        }

        public Builder addAnalyticsConfigs(Collection<AnalyticsConfigInfo> analyticsConfigs) {
            this.analyticsConfigs.addAll(analyticsConfigs);
            return this;
        }

        public Builder removeAnalyticsConfigs(AnalyticsConfigInfo analyticsConfigs) {
            this.analyticsConfigs.remove(analyticsConfigs);
            return this;
        }

        public Builder clearAnalyticsConfigs() {
            this.analyticsConfigs.clear();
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

        public Builder system(SystemInfo system) {
            this.system = system;
            return this;
        }

        public Builder links(Map<String, String> links) {
            this.links = links;
            return this;
        }

        public Builder addAssociatedToVideo(DataSourceAssociationInfo associatedToVideo) {
            this.associatedToVideo.add(associatedToVideo);
            return this;
        }

        public Builder addAssociatedToVideo(Collection<DataSourceAssociationInfo> associatedToVideo) {
            this.associatedToVideo.addAll(associatedToVideo);
            return this;
        }

        public Builder removeAssociatedToVideo(DataSourceAssociationInfo associatedToVideo) {
            this.associatedToVideo.remove(associatedToVideo);
            return this;
        }

        public Builder clearAssociatedToVideo() {
            this.associatedToVideo.clear();
            return this;
        }

        public Builder addAssociatedToNonVideo(DataSourceAssociationInfo associatedToNonVideo) {
            this.associatedToNonVideo.add(associatedToNonVideo);
            return this;
        }

        public Builder addAssociatedToNonVideo(Collection<DataSourceAssociationInfo> associatedToNonVideo) {
            this.associatedToNonVideo.addAll(associatedToNonVideo);
            return this;
        }

        public Builder removeAssociatedToNonVideo(DataSourceAssociationInfo associatedToNonVideo) {
            this.associatedToNonVideo.remove(associatedToNonVideo);
            return this;
        }

        public Builder clearAssociatedToNonVideo() {
            this.associatedToNonVideo.clear();
            return this;
        }

        /**
         * Passes every collected value through the checking constructor, so build() throws
         * NullPointerException for any required value still null.
         */
        public DataSourceInfo build() {
            DataSourceInfo info = new DataSourceInfo(
                    this.dataSourceId, this.id, this.parent, this.ddid, this.name, this.number, this.endpoint, this.positionalIndex,
                    this.retentionLimit, this.enabled, this.pixelSearchable, this.audioAssociationManuallySet,
                    this.metadataAssociationManuallySet, this.state, this.streamType, this.renderType, this.mimeType, this.lastModified,
                    this.dataInterfaces, this.tags, this.linkedPtzInfo, this.capabilities, this.nsmLegacyId, this.dsLegacyId,
                    this.assignments, this.analyticsConfigs, this.schedules, this.system, this.links,
                    this.associatedToVideo, this.associatedToNonVideo);
            // Assigned directly because the constructor takes no pruningThreshold. This bypasses
            // setPruningThreshold, so the assignment is not reported through modified(...).
            info.pruningThreshold = this.pruningThreshold;
            return info;
        }
    }

    /**
     * Compares the primary key, scalar properties, dataInterfaces and links. parent, system, tags,
     * linkedPtzInfo, capabilities, assignments, analyticsConfigs, schedules, the association sets
     * and priorFieldValues are ignored. Since dataSourceId is included, an entity before and after
     * its key is assigned compares unequal to an otherwise identical copy. The instanceof test
     * admits subclasses of DataSourceInfo.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataSourceInfo)) {
            return false;
        }

        DataSourceInfo that = (DataSourceInfo) other;
        return Objects.equal(this.dataSourceId, that.dataSourceId)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.ddid, that.ddid)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.number, that.number)
            && Objects.equal(this.endpoint, that.endpoint)
            && Objects.equal(this.positionalIndex, that.positionalIndex)
            && Objects.equal(this.pruningThreshold, that.pruningThreshold)
            && Objects.equal(this.retentionLimit, that.retentionLimit)
            && Objects.equal(this.enabled, that.enabled)
            && Objects.equal(this.pixelSearchable, that.pixelSearchable)
            && Objects.equal(this.audioAssociationManuallySet, that.audioAssociationManuallySet)
            && Objects.equal(this.metadataAssociationManuallySet, that.metadataAssociationManuallySet)
            && Objects.equal(this.state, that.state)
            && Objects.equal(this.streamType, that.streamType)
            && Objects.equal(this.renderType, that.renderType)
            && Objects.equal(this.mimeType, that.mimeType)
            && Objects.equal(this.lastModified, that.lastModified)
            && Objects.equal(this.dataInterfaces, that.dataInterfaces)
            && Objects.equal(this.nsmLegacyId, that.nsmLegacyId)
            && Objects.equal(this.dsLegacyId, that.dsLegacyId)
            && Objects.equal(this.links, that.links);
    }

    /**
     * Hashes exactly the fields equals compares, keeping the two consistent. Most of those fields
     * are mutable, so changing one while the entity sits in a HashSet leaves it under a stale
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                this.dataSourceId, this.id, this.ddid, this.name, this.number, this.endpoint, this.positionalIndex,
                this.pruningThreshold, this.retentionLimit, this.enabled, this.pixelSearchable, this.audioAssociationManuallySet,
                this.metadataAssociationManuallySet, this.state, this.streamType, this.renderType, this.mimeType,
                this.lastModified, this.dataInterfaces, this.nsmLegacyId, this.dsLegacyId, this.links);
    }

    /**
     * Prints the same fields as equals plus parent, and omitNullValues drops entries whose value
     * is null. For example, a source with no name and no mimeType shows neither key. The lazy
     * relationship sets are not printed.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DataSourceInfo.class)
                .add("dataSourceId", dataSourceId)
                .add("id", id)
                .add("parent", parent)
                .add("ddid", ddid)
                .add("name", name)
                .add("number", number)
                .add("endpoint", endpoint)
                .add("positionalIndex", positionalIndex)
                .add("pruningThreshold", pruningThreshold)
                .add("retentionLimit", retentionLimit)
                .add("enabled", enabled)
                .add("pixelSearchable", pixelSearchable)
                .add("audioAssociationManuallySet", audioAssociationManuallySet)
                .add("metadataAssociationManuallySet", metadataAssociationManuallySet)
                .add("state", state)
                .add("streamType", streamType)
                .add("renderType", renderType)
                .add("mimeType", mimeType)
                .add("lastModified", lastModified)
                .add("dataInterfaces", dataInterfaces)
                .add("nsmLegacyId", nsmLegacyId)
                .add("dsLegacyId", dsLegacyId)
                .add("links", links)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy); the rules of the copying constructor apply, including its need
     * for non-null relationship sets.
     */
    public static Builder builder(DataSourceInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds a condition on DATA_SOURCE_ID from the raw key field, not from getDataSourceId's
     * Optional. The match is by generated primary key only, never by id or ddid. The raw cast
     * adapts the result of isEqualTo to Operation<DataSourceInfo>.
     */
    @Override
    public Operation<DataSourceInfo> identity() {
        return (Operation) Field.DATA_SOURCE_ID.isEqualTo(dataSourceId);
    }

    /**
     * Produces a detached copy through the no-arg constructor, so no precondition runs and nothing
     * is reported through modified(...). The primary key, parent, system and every relationship
     * set are left null, and scalars and the links map are shared by reference. linkedPtzInfo and
     * capabilities are copied into new HashSets, and priorFieldValues keeps its fresh empty set
     * from the field initializer.
     */
    @Override
    public DataSourceInfo shadow() {
        DataSourceInfo shadow = new DataSourceInfo();
        // Nulled so the copy carries no key and no identity() match with this row.
        shadow.dataSourceId = null;
        shadow.id = this.id;
        shadow.parent = null;
        shadow.ddid = this.ddid;
        shadow.name = this.name;
        shadow.number = this.number;
        shadow.endpoint = this.endpoint;
        shadow.positionalIndex = this.positionalIndex;
        shadow.pruningThreshold = this.pruningThreshold;
        shadow.retentionLimit = this.retentionLimit;
        shadow.enabled = this.enabled;
        shadow.pixelSearchable = this.pixelSearchable;
        shadow.audioAssociationManuallySet = this.audioAssociationManuallySet;
        shadow.metadataAssociationManuallySet = this.metadataAssociationManuallySet;
        shadow.state = this.state;
        shadow.streamType = this.streamType;
        shadow.renderType = this.renderType;
        shadow.mimeType = this.mimeType;
        shadow.lastModified = this.lastModified;
        shadow.dataInterfaces = null;
        shadow.tags = null;
        // Copied rather than shared, so editing the shadow's hosts or capabilities leaves this
        // entity's element collections untouched.
        shadow.linkedPtzInfo = new HashSet<>(this.linkedPtzInfo);
        shadow.capabilities = new HashSet<>(this.capabilities);
        shadow.nsmLegacyId = this.nsmLegacyId;
        shadow.dsLegacyId = this.dsLegacyId;
        shadow.assignments = null;
        shadow.analyticsConfigs = null;
        shadow.schedules = null;
        shadow.system = null;
        // The same map instance as this entity's; changing its entries through either object is
        // seen by both.
        shadow.links = this.links;
        shadow.associatedToVideo = null;
        shadow.associatedToNonVideo = null;
        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException for any argument that is not a DataSourceInfo,
     * including null, since null fails instanceof.
     */
    @Override
    public DataSourceInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof DataSourceInfo);
        return merge((DataSourceInfo) that);
    }

    /**
     * Passes every Field constant, but the selective merge below acts only on the constants it
     * tests. Keys, parent, system and relationship sets are never merged.
     */
    public DataSourceInfo merge(DataSourceInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies each selected property from that into this through the public setters, so every
     * copied value is reported through modified(...). Null values are copied too, and since
     * setters do not check, merging a null retentionLimit stores null. Only DATA_SOURCE_ID,
     * PARENT, SYSTEM and the seven relationship-set constants are skipped even when listed.
     * merge(that, EnumSet.of(Field.NAME, Field.TAGS)) changes only name.
     */
    public DataSourceInfo merge(DataSourceInfo that, Set<Field> fieldsToMerge) {
        // ID is merged even though the constructor treats it as required, so a null id on that is
        // copied into this.
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.DDID)) {
            this.setDdid(that.ddid);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.NUMBER)) {
            this.setNumber(that.number);
        }
        if (fieldsToMerge.contains(Field.ENDPOINT)) {
            this.setEndpoint(that.endpoint);
        }
        if (fieldsToMerge.contains(Field.POSITIONAL_INDEX)) {
            this.setPositionalIndex(that.positionalIndex);
        }
        if (fieldsToMerge.contains(Field.PRUNING_THRESHOLD)) {
            this.setPruningThreshold(that.pruningThreshold);
        }
        if (fieldsToMerge.contains(Field.RETENTION_LIMIT)) {
            this.setRetentionLimit(that.retentionLimit);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            this.setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.PIXEL_SEARCHABLE)) {
            this.setPixelSearchable(that.pixelSearchable);
        }
        if (fieldsToMerge.contains(Field.ASSOCIATION_SET)) {
            this.setAudioAssociationManuallySet(that.audioAssociationManuallySet);
        }
        if (fieldsToMerge.contains(Field.MD_ASSOCIATION_SET)) {
            this.setMetadataAssociationManuallySet(that.metadataAssociationManuallySet);
        }
        if (fieldsToMerge.contains(Field.STATE)) {
            this.setState(that.state);
        }
        if (fieldsToMerge.contains(Field.STREAM_TYPE)) {
            this.setStreamType(that.streamType);
        }
        if (fieldsToMerge.contains(Field.RENDER_TYPE)) {
            this.setRenderType(that.renderType);
        }
        if (fieldsToMerge.contains(Field.MIME_TYPE)) {
            this.setMimeType(that.mimeType);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        // setLinkedPtzInfo and setCapabilities take that's set instances as they are. After
        // merging, both entities hold the same set object for these properties.
        if (fieldsToMerge.contains(Field.LINKED_PTZ_INFO)) {
            this.setLinkedPtzInfo(that.linkedPtzInfo);
        }
        if (fieldsToMerge.contains(Field.CAPABILITIES)) {
            this.setCapabilities(that.capabilities);
        }
        if (fieldsToMerge.contains(Field.NSM_LEGACY_ID)) {
            this.setNsmLegacyId(that.nsmLegacyId);
        }
        if (fieldsToMerge.contains(Field.DS_LEGACY_ID)) {
            this.setDsLegacyId(that.dsLegacyId);
        }
        // The links map is shared by reference after the merge, as with the two element
        // collections above.
        if (fieldsToMerge.contains(Field.LINKS)) {
            this.setLinks(that.links);
        }
        // Returns this so a merge can be chained or handed straight to code expecting the updated
        // entity.
        return this;
    }
}
