/*
 * Maps one row of the data_source table, owned by a CameraDeviceInfo, with scalar settings, a list
 * of DataInterfaceInfo children and a list of TagInfo entries. Instances come from the ORM through
 * the protected constructor, or from code through the public constructor or the Builder, which
 * fills in defaults for several fields and leaves the non-null checks to the constructor. The
 * nested Field enum describes every persistent property; only TAGS also carries a join type and
 * back reference for the many-to-many link. The list getters return read-only views, while the
 * add, remove and clear methods change the stored lists in place. equals, hashCode and toString
 * each cover only some of the fields.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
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

import org.joda.time.DateTime;

@Entity
@Table(name = "data_source")
public class DataSourceInfo extends EntityWithId implements Taggable {

    /**
     * Database key, taken from the named sequence one value per insert because allocationSize is
     * 1; it is null until the entity is persisted.
     */
    @Id
    @SequenceGenerator(
            name = "data_source_data_source_id_seq",
            sequenceName = "data_source_data_source_id_seq",
            allocationSize = 1
    )
    @GeneratedValue(
            strategy = GenerationType.SEQUENCE,
            generator = "data_source_data_source_id_seq"
    )
    @Column(name = "data_source_id")
    private Long dataSourceId;

    /**
     * A separate string identifier, distinct from the numeric key; getId() overrides the supertype
     * and returns this value, and the constructor requires it.
     */
    private String id;

    /**
     * Eagerly loaded owner stored in device_id; it is required by the constructor, but equals and
     * hashCode leave it out.
     */
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private CameraDeviceInfo parent;

    private String name;

    private Integer number;

    @Column(name = "positional_index")
    private Integer positionalIndex;

    private Boolean enabled;

    @Column(name = "ptz_enabled")
    private Boolean ptzEnabled;

    /**
     * The Java name differs from the column association_set; the ASSOCIATION_SET constant uses the
     * Java name "associationManuallySet".
     */
    @Column(name = "association_set")
    private Boolean associationManuallySet;

    /**
     * Stored as the constant's name, so renaming a DataSourceTypeEnum constant would leave
     * existing rows unreadable.
     */
    @Column(name = "stream_type")
    @Enumerated(EnumType.STRING)
    private DataSourceTypeEnum streamType;

    @Column(name = "render_type")
    private String renderType;

    /**
     * Converted by DateTimeConverter between the Joda DateTime and the column value.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The inverse side of DataInterfaceInfo.parent: the foreign key is written from each child's
     * parent field, not from this list. With cascade ALL and orphanRemoval, children are saved
     * with this entity, and a child removed from the list is deleted.
     */
    @OneToMany(
            fetch = FetchType.EAGER,
            cascade = CascadeType.ALL,
            orphanRemoval = true,
            mappedBy = "parent"
    )
    private List<DataInterfaceInfo> dataInterfaces;

    /**
     * Lazily loaded inverse side of TagInfo.dataSources; under JPA the join table follows the
     * owning side, so changes made only to this list are not written.
     */
    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "dataSources")
    private List<TagInfo> tags;

    /**
     * Declared type and optional flag follow the constructor; the types for NAME, NUMBER,
     * POSITIONAL_INDEX and DATA_SOURCE_ID are the unwrapped types, even though their getters
     * return Optional.
     */
    public enum Field implements DbField<DataSourceInfo> {
        DATA_SOURCE_ID(
                "dataSourceId",
                Long.class,
                /* optional =  */true,
                DataSourceInfo::getDataSourceId
        ),
        ID(
                "id",
                String.class,
                /* optional =  */false,
                DataSourceInfo::getId
        ),
        PARENT(
                "parent",
                CameraDeviceInfo.class,
                /* optional =  */false,
                DataSourceInfo::getParent
        ),
        NAME(
                "name",
                String.class,
                /* optional =  */true,
                DataSourceInfo::getName
        ),
        NUMBER(
                "number",
                Integer.class,
                /* optional =  */true,
                DataSourceInfo::getNumber
        ),
        POSITIONAL_INDEX(
                "positionalIndex",
                Integer.class,
                /* optional =  */true,
                DataSourceInfo::getPositionalIndex
        ),
        ENABLED(
                "enabled",
                Boolean.class,
                /* optional =  */false,
                DataSourceInfo::isEnabled
        ),
        PTZ_ENABLED(
                "ptzEnabled",
                Boolean.class,
                /* optional =  */false,
                DataSourceInfo::isPtzEnabled
        ),
        ASSOCIATION_SET(
                "associationManuallySet",
                Boolean.class,
                /* optional =  */false,
                DataSourceInfo::isAssociationManuallySet
        ),
        STREAM_TYPE(
                "streamType",
                DataSourceTypeEnum.class,
                /* optional =  */false,
                DataSourceInfo::getStreamType
        ),
        RENDER_TYPE(
                "renderType",
                String.class,
                /* optional =  */false,
                DataSourceInfo::getRenderType
        ),
        LAST_MODIFIED(
                "lastModified",
                DateTime.class,
                /* optional =  */false,
                DataSourceInfo::getLastModified
        ),
        DATAINTERFACES(
                "dataInterfaces",
                List.class,
                /* optional =  */false,
                DataSourceInfo::getDataInterfaces
        ),
        /**
         * The only constant built with the six-argument constructor; it names TagInfo as the
         * joined entity and TagInfo.Field.DATA_SOURCES as the field on the other side of the link.
         */
        TAGS(
                "tags",
                List.class,
                /* optional =  */false,
                DataSourceInfo::getTags,
                TagInfo.class,
                TagInfo.Field.DATA_SOURCES
        );

        private final String name;
        private final Class<?> type;
        private final Function<DataSourceInfo, Object> accessor;
        private final boolean optional;

        /**
         * Not final because the four-argument constructor leaves both null; every constant except
         * TAGS keeps them null.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        /**
         * The unchecked casts widen the wildcard types to EntityBase so that one field type can
         * hold a reference to any entity class.
         */
        @SuppressWarnings("unchecked")
        Field(String name, Class<?> type, boolean optional, Function<DataSourceInfo, Object> accessor, Class<? extends EntityBase> joinType, DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        Field(String name, Class<?> type, boolean optional, Function<DataSourceInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
        }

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
        public Class<DataSourceInfo> getEntityClass() {
            return DataSourceInfo.class;
        }

        public Function<DataSourceInfo, Object> getAccessor() {
            return accessor;
        }

        /**
         * Returns empty for every constant except TAGS, because only TAGS sets joinType.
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

    protected DataSourceInfo() {
        // used by ORM
    }

    /**
     * Only the key, name, number and positionalIndex may be null; each of the other arguments is
     * checked in order, and the first null one throws NullPointerException with its message.
     */
    public DataSourceInfo(Long dataSourceId, String id, CameraDeviceInfo parent, String name, Integer number, Integer positionalIndex, Boolean enabled, Boolean ptzEnabled, Boolean associationManuallySet, DataSourceTypeEnum streamType, String renderType, DateTime lastModified, List<DataInterfaceInfo> dataInterfaces, List<TagInfo> tags) {
        this.dataSourceId = dataSourceId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(parent, "parent (CameraDeviceInfo) is a required field");
        this.parent = parent;
        this.name = name;
        this.number = number;
        this.positionalIndex = positionalIndex;
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        Preconditions.checkNotNull(ptzEnabled, "ptzEnabled (Boolean) is a required field");
        this.ptzEnabled = ptzEnabled;
        Preconditions.checkNotNull(associationManuallySet, "associationManuallySet (Boolean) is a required field");
        this.associationManuallySet = associationManuallySet;
        Preconditions.checkNotNull(streamType, "streamType (DataSourceTypeEnum) is a required field");
        this.streamType = streamType;
        Preconditions.checkNotNull(renderType, "renderType (String) is a required field");
        this.renderType = renderType;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        Preconditions.checkNotNull(dataInterfaces, "dataInterfaces (List<DataInterfaceInfo>) is a required field");
        // Both lists are kept by reference, not copied, so later changes to the caller's list
        // appear in this entity.
        this.dataInterfaces = dataInterfaces;
        Preconditions.checkNotNull(tags, "tags (List<TagInfo>) is a required field");
        this.tags = tags;
    }

    /**
     * Empty until the sequence value is assigned on insert.
     */
    public Optional<Long> getDataSourceId() {
        return Optional.ofNullable(dataSourceId);
    }

    @Override
    public String getId() {
        return id;
    }

    public CameraDeviceInfo getParent() {
        return parent;
    }

    /**
     * Like getNumber and getPositionalIndex, wraps a column the constructor allows to be null.
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Optional<Integer> getNumber() {
        return Optional.ofNullable(number);
    }

    public Optional<Integer> getPositionalIndex() {
        return Optional.ofNullable(positionalIndex);
    }

    /**
     * Returns the boxed value as stored; the constructor rejects null, but the setter and the ORM
     * can still leave null here.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isPtzEnabled() {
        return ptzEnabled;
    }

    public Boolean isAssociationManuallySet() {
        return associationManuallySet;
    }

    public DataSourceTypeEnum getStreamType() {
        return streamType;
    }

    public String getRenderType() {
        return renderType;
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * A read-only view over the live list, so it reflects later add or remove calls; changes must
     * go through the add, remove and clear methods.
     */
    public List<DataInterfaceInfo> getDataInterfaces() {
        return Collections.unmodifiableList(dataInterfaces);
    }

    @Override
    public List<TagInfo> getTags() {
        return Collections.unmodifiableList(tags);
    }

    /**
     * Setters assign directly and return this for chaining, without the constructor's null checks.
     */
    public DataSourceInfo setDataSourceId(Long dataSourceId) {
        this.dataSourceId = dataSourceId;
        return this;
    }

    public DataSourceInfo setId(String id) {
        this.id = id;
        return this;
    }

    public DataSourceInfo setParent(CameraDeviceInfo parent) {
        this.parent = parent;
        return this;
    }

    public DataSourceInfo setName(String name) {
        this.name = name;
        return this;
    }

    public DataSourceInfo setNumber(Integer number) {
        this.number = number;
        return this;
    }

    public DataSourceInfo setPositionalIndex(Integer positionalIndex) {
        this.positionalIndex = positionalIndex;
        return this;
    }

    public DataSourceInfo setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public DataSourceInfo setPtzEnabled(Boolean ptzEnabled) {
        this.ptzEnabled = ptzEnabled;
        return this;
    }

    public DataSourceInfo setAssociationManuallySet(Boolean associationManuallySet) {
        this.associationManuallySet = associationManuallySet;
        return this;
    }

    public DataSourceInfo setStreamType(DataSourceTypeEnum streamType) {
        this.streamType = streamType;
        return this;
    }

    public DataSourceInfo setRenderType(String renderType) {
        this.renderType = renderType;
        return this;
    }

    public DataSourceInfo setLastModified(DateTime lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Changes the stored list in place; because of the cascade and mappedBy, the child's own
     * parent field decides which row its foreign key points to.
     */
    public DataSourceInfo addDataInterfaces(DataInterfaceInfo dataInterfaces) {
        this.dataInterfaces.add(dataInterfaces);
        return this;
    }

    public DataSourceInfo addDataInterfaces(Collection<DataInterfaceInfo> dataInterfaces) {
        this.dataInterfaces.addAll(dataInterfaces);
        return this;
    }

    /**
     * Removes by equals on DataInterfaceInfo; with orphanRemoval, a managed child removed here is
     * deleted when changes are flushed.
     */
    public DataSourceInfo removeDataInterfaces(DataInterfaceInfo dataInterfaces) {
        this.dataInterfaces.remove(dataInterfaces);
        return this;
    }

    public DataSourceInfo clearDataInterfaces() {
        this.dataInterfaces.clear();
        return this;
    }

    /**
     * Adds to this side only; the join table follows TagInfo.dataSources.
     */
    @Override
    public DataSourceInfo addTags(TagInfo tags) {
        this.tags.add(tags);
        return this;
    }

    public DataSourceInfo addTags(Collection<TagInfo> tags) {
        this.tags.addAll(tags);
        return this;
    }

    @Override
    public DataSourceInfo removeTags(TagInfo tags) {
        this.tags.remove(tags);
        return this;
    }

    @Override
    public DataSourceInfo clearTags() {
        this.tags.clear();
        return this;
    }

    /**
     * Holds values without checking them and supplies defaults for some fields; any required field
     * that has no default and was never set makes build() throw.
     */
    public static class Builder {
        private Long dataSourceId;
        private String id;
        private CameraDeviceInfo parent;
        private String name;
        private Integer number;
        private Integer positionalIndex;
        /**
         * Defaults: enabled true, ptzEnabled and associationManuallySet false, renderType "STD".
         * id, parent and streamType have no default and must be set.
         */
        private Boolean enabled = Boolean.TRUE;
        private Boolean ptzEnabled = Boolean.FALSE;
        private Boolean associationManuallySet = Boolean.FALSE;
        private DataSourceTypeEnum streamType;
        private String renderType = "STD";
        /**
         * Evaluated when the Builder is created, not when build() is called, so a builder kept for
         * a while stamps its creation time.
         */
        private DateTime lastModified = DateTime.now();
        /**
         * The built entity takes these exact list objects, so adding to the builder after build()
         * also changes that entity.
         */
        private List<DataInterfaceInfo> dataInterfaces = new ArrayList<>();
        private List<TagInfo> tags = new ArrayList<>();

        public Builder() {
        }

        /**
         * Field initializers run first, so each list starts as a fresh empty ArrayList before the
         * original's values are copied in.
         */
        public Builder(DataSourceInfo original) {
            this.dataSourceId = original.getDataSourceId().orElse(null);
            this.id = original.getId();
            this.parent = original.getParent();
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            this.positionalIndex = original.getPositionalIndex().orElse(null);
            this.enabled = original.isEnabled();
            this.ptzEnabled = original.isPtzEnabled();
            this.associationManuallySet = original.isAssociationManuallySet();
            this.streamType = original.getStreamType();
            this.renderType = original.getRenderType();
            this.lastModified = original.getLastModified();
            // Copies the elements from the read-only views into the builder's own lists, so the
            // new entity does not share list objects with the original; the elements themselves
            // are shared.
            this.addDataInterfaces(original.getDataInterfaces());
            this.addTags(original.getTags());
        }

        public Builder dataSourceId(Long dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder parent(CameraDeviceInfo parent) {
            this.parent = parent;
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

        public Builder positionalIndex(Integer positionalIndex) {
            this.positionalIndex = positionalIndex;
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

        public Builder associationManuallySet(Boolean associationManuallySet) {
            this.associationManuallySet = associationManuallySet;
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

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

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

        /**
         * Example: new Builder().id("a").parent(p).build() with no streamType throws
         * NullPointerException "streamType (DataSourceTypeEnum) is a required field".
         */
        public DataSourceInfo build() {
            return new DataSourceInfo(
                    dataSourceId,
                    id,
                    parent,
                    name,
                    number,
                    positionalIndex,
                    enabled,
                    ptzEnabled,
                    associationManuallySet,
                    streamType,
                    renderType,
                    lastModified,
                    dataInterfaces,
                    tags
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataSourceInfo)) {
            return false;
        }

        DataSourceInfo that = (DataSourceInfo) other;

        // Leaves out parent and tags, so two sources that differ only in owner or tags are equal.
        // dataInterfaces is compared element by element through List.equals.
        return Objects.equal(this.dataSourceId, that.dataSourceId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.number, that.number) &&
                Objects.equal(this.positionalIndex, that.positionalIndex) &&
                Objects.equal(this.enabled, that.enabled) &&
                Objects.equal(this.ptzEnabled, that.ptzEnabled) &&
                Objects.equal(this.associationManuallySet, that.associationManuallySet) &&
                Objects.equal(this.streamType, that.streamType) &&
                Objects.equal(this.renderType, that.renderType) &&
                Objects.equal(this.lastModified, that.lastModified) &&
                Objects.equal(this.dataInterfaces, that.dataInterfaces);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, and it changes when the key is
        // assigned or a data interface is added or removed.
        return Objects.hashCode(dataSourceId, id, name, number, positionalIndex, enabled, ptzEnabled, associationManuallySet, streamType, renderType, lastModified, dataInterfaces);
    }

    @Override
    public String toString() {
        // Includes parent but not tags; omitNullValues drops null fields such as an unassigned key
        // or an absent name.
        return MoreObjects.toStringHelper(DataSourceInfo.class)
                .add("dataSourceId", dataSourceId)
                .add("id", id)
                .add("parent", parent)
                .add("name", name)
                .add("number", number)
                .add("positionalIndex", positionalIndex)
                .add("enabled", enabled)
                .add("ptzEnabled", ptzEnabled)
                .add("associationManuallySet", associationManuallySet)
                .add("streamType", streamType)
                .add("renderType", renderType)
                .add("lastModified", lastModified)
                .add("dataInterfaces", dataInterfaces)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DataSourceInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<DataSourceInfo> identity() {
        // Builds the key condition from the current dataSourceId, which is null before the entity
        // is saved.
        return Field.DATA_SOURCE_ID.isEqualTo(dataSourceId);
    }
}
