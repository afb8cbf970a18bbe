/*
 * Maps one row of the data_source table as a JPA entity and pairs it with a typed field catalogue,
 * a fluent builder and setters that report each change. The nested Field enum lists the persisted
 * properties with their names, value types, optionality, join status and getter and setter
 * lambdas, so code holding only a Field constant can read or write an instance. New instances come
 * from Builder, whose defaults fill most required values before the null-checking constructor
 * runs, while Hibernate uses the protected no-argument constructor. Every entity setter and
 * collection mutator passes the affected Field to the inherited modified hook before changing
 * state, and merge copies a chosen subset of fields from another instance through those same
 * setters. shadow produces a detached copy of the scalar state, and equals, hashCode and toString
 * cover the scalar fields plus the data interfaces, linked hosts and links.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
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
     * Describes each persisted property of the entity in one place: property name, value type,
     * whether it may be absent, whether it is a relationship, and lambdas that read and write it
     * on a given instance. The optional flag matches the constructor exactly: every constant
     * marked false has a Preconditions null check there, every constant marked true has none, and
     * the true ones are the fields whose getters return Optional.
     */
    public enum Field implements DbField<DataSourceInfo> {
        /**
         * Arguments are property name, value type, optional, isJoin, getter and setter, then for
         * some joins the related entity class and the Field on that entity pointing back here.
         * Because optional fields use the Optional-returning getter as accessor, reading
         * DATA_SOURCE_ID through its accessor yields an Optional<Long>, not the Long named as its
         * type.
         */
        DATA_SOURCE_ID("dataSourceId", Long.class, true, false, DataSourceInfo::getDataSourceId, DataSourceInfo::setDataSourceId),
        ID("id", String.class, false, false, DataSourceInfo::getId, DataSourceInfo::setId),
        /**
         * A join that still has a setter, because parent is a single reference that can be
         * replaced; the collection joins below have no setter.
         */
        PARENT("parent", DeviceInfo.class, false, true, DataSourceInfo::getParent, DataSourceInfo::setParent),
        DDID("ddid", String.class, true, false, DataSourceInfo::getDdid, DataSourceInfo::setDdid),
        NAME("name", String.class, true, false, DataSourceInfo::getName, DataSourceInfo::setName),
        NUMBER("number", Integer.class, true, false, DataSourceInfo::getNumber, DataSourceInfo::setNumber),
        ENDPOINT("endpoint", URI.class, true, false, DataSourceInfo::getEndpoint, DataSourceInfo::setEndpoint),
        POSITIONAL_INDEX("positionalIndex", Integer.class, true, false, DataSourceInfo::getPositionalIndex, DataSourceInfo::setPositionalIndex),
        RETENTION_LIMIT("retentionLimit", Integer.class, false, false, DataSourceInfo::getRetentionLimit, DataSourceInfo::setRetentionLimit),
        ENABLED("enabled", Boolean.class, false, false, DataSourceInfo::isEnabled, DataSourceInfo::setEnabled),
        PTZ_ENABLED("ptzEnabled", Boolean.class, false, false, DataSourceInfo::isPtzEnabled, DataSourceInfo::setPtzEnabled),
        PIXEL_SEARCHABLE("pixelSearchable", Boolean.class, false, false, DataSourceInfo::isPixelSearchable, DataSourceInfo::setPixelSearchable),
        /**
         * The name string is the Java property name, audioAssociationManuallySet, not the constant
         * name or the association_set column; the same holds for MD_ASSOCIATION_SET and
         * md_association_set.
         */
        ASSOCIATION_SET("audioAssociationManuallySet", Boolean.class, false, false, DataSourceInfo::isAudioAssociationManuallySet, DataSourceInfo::setAudioAssociationManuallySet),
        MD_ASSOCIATION_SET("metadataAssociationManuallySet", Boolean.class, false, false, DataSourceInfo::isMetadataAssociationManuallySet, DataSourceInfo::setMetadataAssociationManuallySet),
        STATE("state", DeviceStateEnum.class, false, false, DataSourceInfo::getState, DataSourceInfo::setState),
        STREAM_TYPE("streamType", DataSourceTypeEnum.class, false, false, DataSourceInfo::getStreamType, DataSourceInfo::setStreamType),
        RENDER_TYPE("renderType", String.class, false, false, DataSourceInfo::getRenderType, DataSourceInfo::setRenderType),
        MIME_TYPE("mimeType", String.class, true, false, DataSourceInfo::getMimeType, DataSourceInfo::setMimeType),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, DataSourceInfo::getLastModified, DataSourceInfo::setLastModified),
        /**
         * Collection joins pass null as setter, so getSetter returns null for them; their contents
         * change only through the entity's add, remove, clear and set methods. The accessor
         * returns the unmodifiable view built by the getter.
         */
        DATA_INTERFACES("dataInterfaces", List.class, false, true, DataSourceInfo::getDataInterfaces, null),
        /**
         * Uses the eight-argument constructor, naming TagInfo as the related entity and
         * TagInfo.Field.DATA_SOURCES as the field on that side that refers back to data sources;
         * those are returned by getJoinType and getBackRef.
         */
        TAGS("tags", List.class, false, true, DataSourceInfo::getTags, null, TagInfo.class, TagInfo.Field.DATA_SOURCES),
        LINKED_PTZ_INFO("linkedPtzInfo", Set.class, false, true, DataSourceInfo::getLinkedPtzInfo, null),
        NSM_LEGACY_ID("nsmLegacyId", String.class, true, false, DataSourceInfo::getNsmLegacyId, DataSourceInfo::setNsmLegacyId),
        DS_LEGACY_ID("dsLegacyId", Long.class, true, false, DataSourceInfo::getDsLegacyId, DataSourceInfo::setDsLegacyId),
        /**
         * ASSIGNMENTS and SCHEDULES also record their related entity and back-reference field;
         * DATA_INTERFACES, LINKED_PTZ_INFO, ANALYTICS_CONFIGS and the two association lists do
         * not, so their getJoinType and getBackRef are empty.
         */
        ASSIGNMENTS("assignments", List.class, false, true, DataSourceInfo::getAssignments, null, DataSourceAssignmentInfo.class, DataSourceAssignmentInfo.Field.DATA_SOURCE),
        ANALYTICS_CONFIGS("analyticsConfigs", List.class, false, true, DataSourceInfo::getAnalyticsConfigs, null),
        SCHEDULES("schedules", List.class, false, true, DataSourceInfo::getSchedules, null, ScheduleInfo.class, ScheduleInfo.Field.DATA_SOURCES),
        /**
         * An optional join with a setter; it is not null-checked by the constructor and its getter
         * returns Optional.
         */
        SYSTEM("system", SystemInfo.class, true, true, DataSourceInfo::getSystem, DataSourceInfo::setSystem),
        /**
         * Typed as a plain Map and not a join: the whole map is stored in one column through a
         * converter.
         */
        LINKS("links", Map.class, true, false, DataSourceInfo::getLinks, DataSourceInfo::setLinks),
        ASSOCIATED_TO_VIDEO("associatedToVideo", List.class, false, true, DataSourceInfo::getAssociatedToVideo, null),
        ASSOCIATED_TO_NON_VIDEO("associatedToNonVideo", List.class, false, true, DataSourceInfo::getAssociatedToNonVideo, null);

        private final String name;
        private final Class<?> type;
        private final Function<DataSourceInfo, Object> accessor;
        private final BiConsumer<DataSourceInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * Not final because only the eight-argument constructor assigns them; the six-argument
         * constructor leaves both null.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The casts from wildcard types are unchecked: the enum stores every setter as
         * BiConsumer<DataSourceInfo, Object>, so passing a value of the wrong type to getSetter's
         * result fails with ClassCastException inside the referenced setter, not when the constant
         * is declared.
         */
        private Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DataSourceInfo, Object> accessor, BiConsumer<DataSourceInfo, ?> setter, Class<? extends EntityBase> joinType,
                DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<DataSourceInfo, Object>) setter;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        /**
         * Used by every constant without a related entity class; joinType and backRef stay null,
         * which getJoinType and getBackRef turn into empty Optionals.
         */
        private Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DataSourceInfo, Object> accessor, BiConsumer<DataSourceInfo, ?> setter) {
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

        @Override
        public Class<DataSourceInfo> getEntityClass() {
            // Always DataSourceInfo, whichever constant is asked, so the entity class can be found
            // from any Field value.
            return DataSourceInfo.class;
        }

        public Function<DataSourceInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DataSourceInfo, Object> getSetter() {
            return setter;
        }

        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            // Optional.ofNullable turns the null left by the six-argument constructor into
            // Optional.empty().
            return Optional.ofNullable(joinType);
        }

        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * Primary key, filled from the data_source_data_source_id_seq sequence; allocationSize 1 makes
     * each insert take one value from the sequence rather than reserving a block. It stays null
     * until the entity is persisted, which is why its getter returns Optional.
     */
    @Id
    @SequenceGenerator(name = "data_source_data_source_id_seq", sequenceName = "data_source_data_source_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_source_data_source_id_seq")
    @Column(name = "data_source_id")
    private Long dataSourceId;

    private String id;

    /**
     * The owning device, loaded together with this row (EAGER) through the device_id foreign key;
     * required by the constructor.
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

    @Column(name = "retention_limit")
    private Integer retentionLimit;

    private Boolean enabled;

    @Column(name = "ptz_enabled")
    private Boolean ptzEnabled;

    @Column(name = "pixel_searchable")
    private Boolean pixelSearchable;

    @Column(name = "association_set")
    private Boolean audioAssociationManuallySet;

    @Column(name = "md_association_set")
    private Boolean metadataAssociationManuallySet;

    /**
     * EnumType.STRING stores the enum constant's name, so renaming a DeviceStateEnum or
     * DataSourceTypeEnum constant leaves existing rows holding a name that no longer resolves.
     */
    @Enumerated(EnumType.STRING)
    private DeviceStateEnum state;

    @Column(name = "stream_type")
    @Enumerated(EnumType.STRING)
    private DataSourceTypeEnum streamType;

    @Column(name = "render_type")
    private String renderType;

    @Column(name = "mime_type")
    private String mimeType;

    /**
     * Stored through DateTimeConverter because JPA has no built-in mapping for Joda DateTime.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Child rows whose parent property points here, loaded eagerly; orphanRemoval deletes a child
     * from the database once it is taken out of this list and the change is flushed, and
     * CascadeType.REMOVE deletes all of them when this entity is removed.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "parent")
    private List<DataInterfaceInfo> dataInterfaces;

    /**
     * Inverse side of a many-to-many owned by TagInfo's dataSources property; under JPA only the
     * owning side's collection decides which join rows are written, so changing this list alone
     * does not persist the link.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "dataSources")
    private List<TagInfo> tags;

    /**
     * Values rather than entities: each Host is a row in data_source_linked_cameras keyed by
     * data_source_id, with the value in the ip column. The field holds a Set, so duplicates by
     * Host.equals and hashCode are kept once.
     */
    @BatchSize(size = 555)
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "data_source_linked_cameras", joinColumns = @JoinColumn(name = "data_source_id"))
    @Column(name = "ip")
    private Set<Host> linkedPtzInfo;

    @Column(name = "nsm_legacy_id")
    private String nsmLegacyId;

    @Column(name = "ds_legacy_id")
    private Long dsLegacyId;

    /**
     * Same ownership pattern as dataInterfaces but loaded lazily: removal from the list or of this
     * entity deletes the assignment rows.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "dataSource")
    private List<DataSourceAssignmentInfo> assignments;

    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "dataSource")
    private List<AnalyticsConfigInfo> analyticsConfigs;

    /**
     * Inverse side owned by ScheduleInfo's dataSources property; as with tags, changes must also
     * be made there to reach the database.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "dataSources")
    private List<ScheduleInfo> schedules;

    /**
     * Optional, lazily loaded link through system_id; unlike parent it is not required by the
     * constructor.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "system_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private SystemInfo system;

    /**
     * The whole map is written into the single links column by FlatMapConverter; it may be null,
     * which the getter reports as an empty Optional.
     */
    @Column(name = "links")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, String> links;

    /**
     * Both lists hold DataSourceAssociationInfo rows: this one holds those whose video property is
     * this data source, the next one those whose target property is this data source. Both delete
     * their rows on removal.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "video")
    private List<DataSourceAssociationInfo> associatedToVideo;

    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "target")
    private List<DataSourceAssociationInfo> associatedToNonVideo;

    /**
     * For JPA, which needs a no-argument constructor; it runs none of the null checks, so every
     * field starts null until the provider fills it.
     */
    protected DataSourceInfo() {}

    /**
     * Takes every field by position; the argument order must match Builder.build exactly, and a
     * swapped pair of same-typed arguments such as two Integers compiles silently.
     */
    public DataSourceInfo(Long dataSourceId,
                          String id,
                          DeviceInfo parent,
                          String ddid,
                          String name,
                          Integer number,
                          URI endpoint,
                          Integer positionalIndex,
                          Integer retentionLimit,
                          Boolean enabled,
                          Boolean ptzEnabled,
                          Boolean pixelSearchable,
                          Boolean audioAssociationManuallySet,
                          Boolean metadataAssociationManuallySet,
                          DeviceStateEnum state,
                          DataSourceTypeEnum streamType,
                          String renderType,
                          String mimeType,
                          DateTime lastModified,
                          List<DataInterfaceInfo> dataInterfaces,
                          List<TagInfo> tags,
                          Set<Host> linkedPtzInfo,
                          String nsmLegacyId,
                          Long dsLegacyId,
                          List<DataSourceAssignmentInfo> assignments,
                          List<AnalyticsConfigInfo> analyticsConfigs,
                          List<ScheduleInfo> schedules,
                          SystemInfo system,
                          Map<String, String> links,
                          List<DataSourceAssociationInfo> associatedToVideo,
                          List<DataSourceAssociationInfo> associatedToNonVideo) {
        // Not checked: a new entity has no key until the sequence assigns one.
        this.dataSourceId = dataSourceId;

        // Checks run in declaration order and Preconditions.checkNotNull throws
        // NullPointerException with the given message, so the first missing required value is the
        // one reported.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;

        Preconditions.checkNotNull(parent, "parent (DeviceInfo) is a required field");
        this.parent = parent;

        // ddid, name, number, endpoint and positionalIndex may be null; they are the optional
        // fields whose getters return Optional.
        this.ddid = ddid;
        this.name = name;
        this.number = number;
        this.endpoint = endpoint;
        this.positionalIndex = positionalIndex;

        Preconditions.checkNotNull(retentionLimit, "retentionLimit (Integer) is a required field");
        this.retentionLimit = retentionLimit;

        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;

        Preconditions.checkNotNull(ptzEnabled, "ptzEnabled (Boolean) is a required field");
        this.ptzEnabled = ptzEnabled;

        Preconditions.checkNotNull(pixelSearchable, "pixelSearchable (Boolean) is a required field");
        this.pixelSearchable = pixelSearchable;

        Preconditions.checkNotNull(audioAssociationManuallySet, "audioAssociationManuallySet (Boolean) is a required field");
        this.audioAssociationManuallySet = audioAssociationManuallySet;

        Preconditions.checkNotNull(metadataAssociationManuallySet, "metadataAssociationManuallySet (Boolean) is a required field");
        this.metadataAssociationManuallySet = metadataAssociationManuallySet;

        Preconditions.checkNotNull(state, "state (DeviceStateEnum) is a required field");
        this.state = state;

        Preconditions.checkNotNull(streamType, "streamType (DataSourceTypeEnum) is a required field");
        this.streamType = streamType;

        Preconditions.checkNotNull(renderType, "renderType (String) is a required field");
        this.renderType = renderType;

        // mimeType is optional like the earlier unchecked fields, sitting between two required
        // ones.
        this.mimeType = mimeType;

        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;

        // Collections are stored by reference, not copied: the caller's list becomes the entity's
        // live list, so later changes to it by the caller appear here, and it must be mutable for
        // the add, remove and clear methods to work.
        Preconditions.checkNotNull(dataInterfaces, "dataInterfaces (List<DataInterfaceInfo>) is a required field");
        this.dataInterfaces = dataInterfaces;

        Preconditions.checkNotNull(tags, "tags (List<TagInfo>) is a required field");
        this.tags = tags;

        Preconditions.checkNotNull(linkedPtzInfo, "linkedPtzInfo (Set<Host>) is a required field");
        this.linkedPtzInfo = linkedPtzInfo;

        // Both legacy identifiers are optional and unchecked.
        this.nsmLegacyId = nsmLegacyId;
        this.dsLegacyId = dsLegacyId;

        Preconditions.checkNotNull(assignments, "assignments (List<DataSourceAssignmentInfo>) is a required field");
        this.assignments = assignments;

        Preconditions.checkNotNull(analyticsConfigs, "analyticsConfigs (List<AnalyticsConfigInfo>) is a required field");
        this.analyticsConfigs = analyticsConfigs;

        Preconditions.checkNotNull(schedules, "schedules (List<ScheduleInfo>) is a required field");
        this.schedules = schedules;

        // system and links are optional; the required association lists below are checked after
        // them.
        this.system = system;
        this.links = links;

        Preconditions.checkNotNull(associatedToVideo, "associatedToVideo (List<DataSourceAssociationInfo>) is a required field");
        this.associatedToVideo = associatedToVideo;

        Preconditions.checkNotNull(associatedToNonVideo, "associatedToNonVideo (List<DataSourceAssociationInfo>) is a required field");
        this.associatedToNonVideo = associatedToNonVideo;
    }

    /**
     * Empty until the entity has been persisted and a key assigned from the sequence.
     */
    public Optional<Long> getDataSourceId() {
        return Optional.ofNullable(dataSourceId);
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Returned without Optional because the constructor requires it; an instance from the
     * no-argument constructor or from shadow can still return null here.
     */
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

    /**
     * Returns the boxed value; auto-unboxing into an int throws NullPointerException when the
     * field is null, which the setters and merge can produce because they do not check for null.
     */
    public Integer getRetentionLimit() {
        return retentionLimit;
    }

    /**
     * Same rule as getRetentionLimit: a Boolean that a setter or merge left null throws
     * NullPointerException when used as a boolean condition.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isPtzEnabled() {
        return ptzEnabled;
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
     * Returns a live read-only view over the stored list, not a copy: later add or remove calls on
     * the entity show through an earlier returned view, and writing through the view throws
     * UnsupportedOperationException.
     */
    public List<DataInterfaceInfo> getDataInterfaces() {
        return Collections.unmodifiableList(dataInterfaces);
    }

    @Override
    public List<TagInfo> getTags() {
        return Collections.unmodifiableList(tags);
    }

    /**
     * Read-only view over the stored set with the same live behaviour as the list getters.
     */
    public Set<Host> getLinkedPtzInfo() {
        return Collections.unmodifiableSet(linkedPtzInfo);
    }

    public Optional<String> getNsmLegacyId() {
        return Optional.ofNullable(nsmLegacyId);
    }

    public Optional<Long> getDsLegacyId() {
        return Optional.ofNullable(dsLegacyId);
    }

    public List<DataSourceAssignmentInfo> getAssignments() {
        return Collections.unmodifiableList(assignments);
    }

    public List<AnalyticsConfigInfo> getAnalyticsConfigs() {
        return Collections.unmodifiableList(analyticsConfigs);
    }

    public List<ScheduleInfo> getSchedules() {
        return Collections.unmodifiableList(schedules);
    }

    @Override
    public Optional<SystemInfo> getSystem() {
        return Optional.ofNullable(system);
    }

    /**
     * Unlike the collection getters, the map is returned as stored without a read-only wrapper.
     */
    @Override
    public Optional<Map<String, String>> getLinks() {
        return Optional.ofNullable(links);
    }

    public List<DataSourceAssociationInfo> getAssociatedToVideo() {
        return Collections.unmodifiableList(associatedToVideo);
    }

    public List<DataSourceAssociationInfo> getAssociatedToNonVideo() {
        return Collections.unmodifiableList(associatedToNonVideo);
    }

    /**
     * Pattern shared by every scalar setter: modified receives the current value, the new value
     * and the Field constant before the assignment, so the first argument is the value being
     * replaced; the entity is returned for chaining. No setter checks for null, so they can clear
     * values that the constructor requires.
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

    /**
     * Reports the change with Field.PARENT like the scalar setters, although parent is a
     * relationship.
     */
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

    public DataSourceInfo setPtzEnabled(Boolean ptzEnabled) {
        modified(this.ptzEnabled, ptzEnabled, Field.PTZ_ENABLED);
        this.ptzEnabled = ptzEnabled;
        return this;
    }

    public DataSourceInfo setPixelSearchable(Boolean pixelSearchable) {
        modified(this.pixelSearchable, pixelSearchable, Field.PIXEL_SEARCHABLE);
        this.pixelSearchable = pixelSearchable;
        return this;
    }

    public DataSourceInfo setAudioAssociationManuallySet(Boolean audioAssociationManuallySet) {
        modified(this.audioAssociationManuallySet, audioAssociationManuallySet, Field.ASSOCIATION_SET);
        this.audioAssociationManuallySet = audioAssociationManuallySet;
        return this;
    }

    public DataSourceInfo setMetadataAssociationManuallySet(Boolean metadataAssociationManuallySet) {
        modified(this.metadataAssociationManuallySet, metadataAssociationManuallySet, Field.MD_ASSOCIATION_SET);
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
     * Collection mutators call the one-argument modified with only the Field, since no single old
     * and new value describes the change, and they report before mutating. They act directly on
     * the stored list, so a list that cannot be modified makes them throw
     * UnsupportedOperationException.
     */
    public DataSourceInfo addDataInterfaces(DataInterfaceInfo dataInterfaces) {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.add(dataInterfaces);
        return this;
    }

    /**
     * addAll appends the given items in iteration order; an empty collection still reports
     * DATA_INTERFACES as modified.
     */
    public DataSourceInfo addDataInterfaces(Collection<DataInterfaceInfo> dataInterfaces) {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.addAll(dataInterfaces);
        return this;
    }

    /**
     * List.remove takes out the first element equal to the argument and does nothing if none
     * matches; modified has already been called in both cases. With orphanRemoval, a removed child
     * is deleted on flush.
     */
    public DataSourceInfo removeDataInterfaces(DataInterfaceInfo dataInterfaces) {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.remove(dataInterfaces);
        return this;
    }

    /**
     * Empties the list in place, keeping the same list instance; with orphanRemoval every former
     * child is deleted on flush.
     */
    public DataSourceInfo clearDataInterfaces() {
        modified(Field.DATA_INTERFACES);
        this.dataInterfaces.clear();
        return this;
    }

    /**
     * Unlike the mutators, this replaces the list instance and passes old and new lists to
     * modified. Views returned earlier by getDataInterfaces still point at the old list.
     */
    public DataSourceInfo setDataInterfaces(List<DataInterfaceInfo> dataInterfaces) {
        modified(this.dataInterfaces, dataInterfaces, Field.DATA_INTERFACES);
        this.dataInterfaces = dataInterfaces;
        return this;
    }

    /**
     * Updates only this inverse side; because TagInfo's dataSources owns the many-to-many, the
     * matching change there is what gets written to the join table.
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

    public DataSourceInfo setTags(List<TagInfo> tags) {
        modified(this.tags, tags, Field.TAGS);
        this.tags = tags;
        return this;
    }

    /**
     * Adding a Host already present by equals leaves the set unchanged, but the change is still
     * reported.
     */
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
     * Replaces the set instance; merge calls this with the other entity's set, so after a merge
     * both entities hold the same set object.
     */
    public DataSourceInfo setLinkedPtzInfo(Set<Host> linkedPtzInfo) {
        modified(this.linkedPtzInfo, linkedPtzInfo, Field.LINKED_PTZ_INFO);
        this.linkedPtzInfo = linkedPtzInfo;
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

    /**
     * Changes here affect rows that orphanRemoval and CascadeType.REMOVE delete, as with
     * dataInterfaces.
     */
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

    public DataSourceInfo setAssignments(List<DataSourceAssignmentInfo> assignments) {
        modified(this.assignments, assignments, Field.ASSIGNMENTS);
        this.assignments = assignments;
        return this;
    }

    /**
     * Same in-place mutator pattern; removed configs are deleted as orphans on flush.
     */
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

    public DataSourceInfo setAnalyticsConfigs(List<AnalyticsConfigInfo> analyticsConfigs) {
        modified(this.analyticsConfigs, analyticsConfigs, Field.ANALYTICS_CONFIGS);
        this.analyticsConfigs = analyticsConfigs;
        return this;
    }

    /**
     * Inverse side owned by ScheduleInfo's dataSources, so a schedule link made here alone is not
     * written to the join table.
     */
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

    public DataSourceInfo setSchedules(List<ScheduleInfo> schedules) {
        modified(this.schedules, schedules, Field.SCHEDULES);
        this.schedules = schedules;
        return this;
    }

    /**
     * Stores the reference as given; null is accepted and getSystem then returns an empty
     * Optional.
     */
    public DataSourceInfo setSystem(SystemInfo system) {
        modified(this.system, system, Field.SYSTEM);
        this.system = system;
        return this;
    }

    /**
     * Stores the caller's map by reference, so later changes to that map also change this entity's
     * links.
     */
    public DataSourceInfo setLinks(Map<String, String> links) {
        modified(this.links, links, Field.LINKS);
        this.links = links;
        return this;
    }

    /**
     * These lists hold associations where this data source has the video role; orphanRemoval
     * deletes removed entries on flush.
     */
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

    public DataSourceInfo setAssociatedToVideo(List<DataSourceAssociationInfo> associatedToVideo) {
        modified(this.associatedToVideo, associatedToVideo, Field.ASSOCIATED_TO_VIDEO);
        this.associatedToVideo = associatedToVideo;
        return this;
    }

    /**
     * These lists hold associations where this data source has the target role, matching mappedBy
     * target.
     */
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

    public DataSourceInfo setAssociatedToNonVideo(List<DataSourceAssociationInfo> associatedToNonVideo) {
        modified(this.associatedToNonVideo, associatedToNonVideo, Field.ASSOCIATED_TO_NON_VIDEO);
        this.associatedToNonVideo = associatedToNonVideo;
        return this;
    }

    /**
     * Collects values before calling the entity constructor, starting with defaults that satisfy
     * most of its null checks. With the plain constructor, at least id, parent and streamType must
     * still be set: builder().id(x).parent(device).build() fails with NullPointerException for
     * streamType, because it is the first required field left null.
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
        /**
         * Defaults for required fields: retention limit 0, enabled true, the other flags false,
         * state ONLINE and render type STD.
         */
        private Integer retentionLimit = 0;
        private Boolean enabled = Boolean.TRUE;
        private Boolean ptzEnabled = Boolean.FALSE;
        private Boolean pixelSearchable = Boolean.FALSE;
        private Boolean audioAssociationManuallySet = Boolean.FALSE;
        private Boolean metadataAssociationManuallySet = Boolean.FALSE;
        private DeviceStateEnum state = DeviceStateEnum.ONLINE;
        /**
         * No default although the constructor requires it, so it must be set explicitly or copied
         * from an existing entity.
         */
        private DataSourceTypeEnum streamType;
        private String renderType = "STD";
        private String mimeType;
        /**
         * Taken when the Builder is created, not when build runs; a builder kept for a while
         * yields that earlier time unless lastModified is called.
         */
        private DateTime lastModified = DateTime.now();
        /**
         * Each Builder starts with its own empty mutable collections, which the add, remove and
         * clear methods change in place.
         */
        private List<DataInterfaceInfo> dataInterfaces = new ArrayList<>();
        private List<TagInfo> tags = new ArrayList<>();
        private Set<Host> linkedPtzInfo = new HashSet<>();
        private String nsmLegacyId;
        private Long dsLegacyId;
        private List<DataSourceAssignmentInfo> assignments = new ArrayList<>();
        private List<AnalyticsConfigInfo> analyticsConfigs = new ArrayList<>();
        private List<ScheduleInfo> schedules = new ArrayList<>();
        private SystemInfo system;
        private Map<String, String> links;
        private List<DataSourceAssociationInfo> associatedToVideo = new ArrayList<>();
        private List<DataSourceAssociationInfo> associatedToNonVideo = new ArrayList<>();

        public Builder() {}

        /**
         * Field initialisers run before this body, so the defaults above are set first and then
         * overwritten with the original's values, including lastModified. Optional getters are
         * unwrapped with orElse(null) to restore the raw fields.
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
            this.retentionLimit = original.getRetentionLimit();
            this.enabled = original.isEnabled();
            this.ptzEnabled = original.isPtzEnabled();
            this.pixelSearchable = original.isPixelSearchable();
            this.audioAssociationManuallySet = original.isAudioAssociationManuallySet();
            this.metadataAssociationManuallySet = original.isMetadataAssociationManuallySet();
            this.state = original.getState();
            this.streamType = original.getStreamType();
            this.renderType = original.getRenderType();
            this.mimeType = original.getMimeType().orElse(null);
            this.lastModified = original.getLastModified();
            // Collections are copied element by element into the builder's own new lists and set,
            // so editing the builder leaves the original's collections alone; the element objects
            // themselves are shared.
            addDataInterfaces(original.getDataInterfaces());
            addTags(original.getTags());
            addLinkedPtzInfo(original.getLinkedPtzInfo());
            this.nsmLegacyId = original.getNsmLegacyId().orElse(null);
            this.dsLegacyId = original.getDsLegacyId().orElse(null);
            addAssignments(original.getAssignments());
            addAnalyticsConfigs(original.getAnalyticsConfigs());
            addSchedules(original.getSchedules());
            // system and links are copied by reference; the links map is shared with the original.
            this.system = original.getSystem().orElse(null);
            this.links = original.getLinks().orElse(null);
            addAssociatedToVideo(original.getAssociatedToVideo());
            addAssociatedToNonVideo(original.getAssociatedToNonVideo());
        }

        /**
         * Builder setters only store the value and return the builder; they report no changes and
         * do no null checks, which happen only in build.
         */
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

        public Builder retentionLimit(Integer retentionLimit) {
            this.retentionLimit = retentionLimit;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder ptzEnabled(Boolean ptzEnabled) {
            this.ptzEnabled = ptzEnabled;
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
         * The builder has no setter that replaces a whole collection; contents are set only by
         * adding, removing or clearing.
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
         * Hands the builder's own collection instances to the entity, which stores them by
         * reference; building twice from one builder gives two entities sharing those collections,
         * and builder changes after build also show in the entity. Throws NullPointerException
         * when a required value is still null.
         */
        public DataSourceInfo build() {
            return new DataSourceInfo(this.dataSourceId,
                                      this.id,
                                      this.parent,
                                      this.ddid,
                                      this.name,
                                      this.number,
                                      this.endpoint,
                                      this.positionalIndex,
                                      this.retentionLimit,
                                      this.enabled,
                                      this.ptzEnabled,
                                      this.pixelSearchable,
                                      this.audioAssociationManuallySet,
                                      this.metadataAssociationManuallySet,
                                      this.state,
                                      this.streamType,
                                      this.renderType,
                                      this.mimeType,
                                      this.lastModified,
                                      this.dataInterfaces,
                                      this.tags,
                                      this.linkedPtzInfo,
                                      this.nsmLegacyId,
                                      this.dsLegacyId,
                                      this.assignments,
                                      this.analyticsConfigs,
                                      this.schedules,
                                      this.system,
                                      this.links,
                                      this.associatedToVideo,
                                      this.associatedToNonVideo);
        }
    }

    /**
     * Value equality over the scalar fields, the data interfaces, the linked hosts and links;
     * parent, tags, assignments, analytics configs, schedules, system and both association lists
     * are left out. instanceof also accepts subclasses.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DataSourceInfo)) {
            return false;
        }

        DataSourceInfo that = (DataSourceInfo) other;

        // dataSourceId is part of the comparison, so an unsaved copy with a null key and a saved
        // one with the same other values are not equal. Two instances that differ only in their
        // tags compare equal.
        return Objects.equal(this.dataSourceId, that.dataSourceId) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.ddid, that.ddid) &&
            Objects.equal(this.name, that.name) &&
            Objects.equal(this.number, that.number) &&
            Objects.equal(this.endpoint, that.endpoint) &&
            Objects.equal(this.positionalIndex, that.positionalIndex) &&
            Objects.equal(this.retentionLimit, that.retentionLimit) &&
            Objects.equal(this.enabled, that.enabled) &&
            Objects.equal(this.ptzEnabled, that.ptzEnabled) &&
            Objects.equal(this.pixelSearchable, that.pixelSearchable) &&
            Objects.equal(this.audioAssociationManuallySet, that.audioAssociationManuallySet) &&
            Objects.equal(this.metadataAssociationManuallySet, that.metadataAssociationManuallySet) &&
            Objects.equal(this.state, that.state) &&
            Objects.equal(this.streamType, that.streamType) &&
            Objects.equal(this.renderType, that.renderType) &&
            Objects.equal(this.mimeType, that.mimeType) &&
            Objects.equal(this.lastModified, that.lastModified) &&
            Objects.equal(this.dataInterfaces, that.dataInterfaces) &&
            Objects.equal(this.linkedPtzInfo, that.linkedPtzInfo) &&
            Objects.equal(this.nsmLegacyId, that.nsmLegacyId) &&
            Objects.equal(this.dsLegacyId, that.dsLegacyId) &&
            Objects.equal(this.links, that.links);
    }

    /**
     * Hashes exactly the fields that equals compares, so equal instances hash alike; the hash
     * changes whenever one of them is set, including when a key is assigned, so an instance should
     * not be modified while it sits in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.dataSourceId, this.id, this.ddid, this.name, this.number, this.endpoint, this.positionalIndex, this.retentionLimit, this.enabled, this.ptzEnabled, this.pixelSearchable,
                                this.audioAssociationManuallySet, this.metadataAssociationManuallySet, this.state, this.streamType, this.renderType, this.mimeType, this.lastModified, this.dataInterfaces,
                                this.linkedPtzInfo, this.nsmLegacyId, this.dsLegacyId, this.links);
    }

    /**
     * Prints the same fields as equals plus parent; omitNullValues drops each entry whose value is
     * null, so absent optional fields do not show up.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DataSourceInfo.class)
            .add("dataSourceId", this.dataSourceId)
            .add("id", this.id)
            .add("parent", this.parent)
            .add("ddid", this.ddid)
            .add("name", this.name)
            .add("number", this.number)
            .add("endpoint", this.endpoint)
            .add("positionalIndex", this.positionalIndex)
            .add("retentionLimit", this.retentionLimit)
            .add("enabled", this.enabled)
            .add("ptzEnabled", this.ptzEnabled)
            .add("pixelSearchable", this.pixelSearchable)
            .add("audioAssociationManuallySet", this.audioAssociationManuallySet)
            .add("metadataAssociationManuallySet", this.metadataAssociationManuallySet)
            .add("state", this.state)
            .add("streamType", this.streamType)
            .add("renderType", this.renderType)
            .add("mimeType", this.mimeType)
            .add("lastModified", this.lastModified)
            .add("dataInterfaces", this.dataInterfaces)
            .add("linkedPtzInfo", this.linkedPtzInfo)
            .add("nsmLegacyId", this.nsmLegacyId)
            .add("dsLegacyId", this.dsLegacyId)
            .add("links", this.links)
            .omitNullValues()
            .toString();
    }

    /**
     * Starts from the Builder defaults; id, parent and streamType still need values before build
     * succeeds.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from a copy of the given entity's values, so changing a few fields and building gives
     * a separate entity that shares element objects with the original.
     */
    public static Builder builder(DataSourceInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds a condition that matches on the generated key alone, through DATA_SOURCE_ID's
     * isEqualTo; the raw cast adapts the operation's generic type. The value is read when this is
     * called, so before the entity has a key the condition carries null.
     */
    @Override
    public Operation<DataSourceInfo> identity() {
        return (Operation) Field.DATA_SOURCE_ID.isEqualTo(dataSourceId);
    }

    /**
     * Returns a new instance made with the no-argument constructor, so no required-field checks
     * run. It keeps the scalar values but drops the key, parent, system and every relationship
     * list; only the linked hosts are copied into a fresh set. Callers must not call
     * getDataInterfaces, getTags, getAssignments, getAnalyticsConfigs, getSchedules or either
     * association getter on a shadow: those wrap the null field with Collections.unmodifiableList,
     * which throws NullPointerException.
     */
    @Override
    public DataSourceInfo shadow() {
        DataSourceInfo shadow = new DataSourceInfo();
        // Set to null so the shadow has no key of its own and compares unequal to this instance
        // even when every other compared field matches.
        shadow.dataSourceId = null;
        shadow.id = this.id;
        // The owning device is not carried over; getParent on the shadow returns null.
        shadow.parent = null;
        shadow.ddid = this.ddid;
        shadow.name = this.name;
        shadow.number = this.number;
        shadow.endpoint = this.endpoint;
        shadow.positionalIndex = this.positionalIndex;
        shadow.retentionLimit = this.retentionLimit;
        shadow.enabled = this.enabled;
        shadow.ptzEnabled = this.ptzEnabled;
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
        // A new HashSet, so adding or removing hosts on the shadow leaves this entity's set alone;
        // the Host objects are shared.
        shadow.linkedPtzInfo = new HashSet<>(this.linkedPtzInfo);
        shadow.nsmLegacyId = this.nsmLegacyId;
        shadow.dsLegacyId = this.dsLegacyId;
        shadow.assignments = null;
        shadow.analyticsConfigs = null;
        shadow.schedules = null;
        shadow.system = null;
        // Unlike the hosts, the links map is shared with this entity, so a change through one
        // shows in the other.
        shadow.links = this.links;
        shadow.associatedToVideo = null;
        shadow.associatedToNonVideo = null;
        return shadow;
    }

    /**
     * Accepts any EntityBase but requires a DataSourceInfo; Preconditions.checkArgument throws
     * IllegalArgumentException otherwise, and also for null, since null is not an instance of any
     * type.
     */
    @Override
    public DataSourceInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof DataSourceInfo);
        return merge((DataSourceInfo) that);
    }

    /**
     * Passes the full set of Field constants, but only the fields the subset merge handles are
     * copied.
     */
    public DataSourceInfo merge(DataSourceInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies each selected field from that entity through the normal setter, so every copy is
     * reported to modified and null values pass straight through without the constructor's checks.
     * The key, parent, system and relationship lists other than the linked hosts are never copied
     * even when named; such constants in the set are ignored. Example: merge(other,
     * EnumSet.of(Field.NAME, Field.TAGS)) copies only the name, and tags stay as they were.
     */
    public DataSourceInfo merge(DataSourceInfo that, Set<Field> fieldsToMerge) {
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
        if (fieldsToMerge.contains(Field.RETENTION_LIMIT)) {
            this.setRetentionLimit(that.retentionLimit);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            this.setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.PTZ_ENABLED)) {
            this.setPtzEnabled(that.ptzEnabled);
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
        // Hands over that entity's set object itself, not a copy, so afterwards both entities hold
        // and change the same set.
        if (fieldsToMerge.contains(Field.LINKED_PTZ_INFO)) {
            this.setLinkedPtzInfo(that.linkedPtzInfo);
        }
        if (fieldsToMerge.contains(Field.NSM_LEGACY_ID)) {
            this.setNsmLegacyId(that.nsmLegacyId);
        }
        if (fieldsToMerge.contains(Field.DS_LEGACY_ID)) {
            this.setDsLegacyId(that.dsLegacyId);
        }
        // As with the hosts, the map reference is shared after merging.
        if (fieldsToMerge.contains(Field.LINKS)) {
            this.setLinks(that.links);
        }
        // Returns this so a merge can be chained with further setters; the argument entity is left
        // unchanged.
        return this;
    }
}
