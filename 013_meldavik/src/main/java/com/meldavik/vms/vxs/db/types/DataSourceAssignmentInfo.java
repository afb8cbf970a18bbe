/*
 * Maps one row of the data_source_assignment table to a JPA entity that links a device assignment
 * (parent) to a data source, with capturing and recording flags, a storage type and a lazily
 * loaded set of data interfaces. The nested Field enum describes each property by name, type,
 * optionality, join flag, accessor and setter so generic code can read or write the entity without
 * naming its methods. Setters and the interface add/remove methods report each change through the
 * inherited modified(...) before storing the new value. Instances are normally made through
 * Builder, whose build() takes the storage type from the parent's data storage, while shadow() and
 * merge() copy only the three scalar columns.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Hibernate may load up to 555 of these entities per batched query when resolving lazy references
 * to them.
 */
@Entity
@Table(name = "data_source_assignment")
@BatchSize(size = 555)
public class DataSourceAssignmentInfo extends EntityBase{

    /**
     * Each constant pairs a property name and Java type with an accessor and a setter, letting
     * DbField-based code walk the entity generically; getEntityClass ties every constant back to
     * this class.
     */
    public enum Field implements DbField<DataSourceAssignmentInfo>
    {
        /**
         * The id is the only constant flagged optional, since the database sequence assigns it on
         * insert; PARENT, DATA_SOURCE and INTERFACES are the only constants flagged as joins.
         */
        DATA_SOURCE_ASSIGNMENT_ID("dataSourceAssignmentId", Long.class, true, false, DataSourceAssignmentInfo::getDataSourceAssignmentId, DataSourceAssignmentInfo::setDataSourceAssignmentId),
        CAPTURING("capturing", Boolean.class, false, false, DataSourceAssignmentInfo::isCapturing, DataSourceAssignmentInfo::setCapturing),
        RECORDING("recording", Boolean.class, false, false, DataSourceAssignmentInfo::isRecording, DataSourceAssignmentInfo::setRecording),
        DATA_STORAGE_TYPE("dataStorageType", DataStorageTypeEnum.class, false, false, DataSourceAssignmentInfo::getDataStorageType, DataSourceAssignmentInfo::setDataStorageType),
        PARENT("parent", DeviceAssignmentInfo.class, false, true, DataSourceAssignmentInfo::getParent, DataSourceAssignmentInfo::setParent),
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true, DataSourceAssignmentInfo::getDataSource, DataSourceAssignmentInfo::setDataSource),
        /**
         * INTERFACES passes a null setter, so generic code that calls getSetter() for this field
         * gets null and must use the add/remove/set methods instead.
         */
        INTERFACES("interfaces", Set.class, false, true, DataSourceAssignmentInfo::getInterfaces, null);

        private final String name;
        private final Class<?> type;
        private final boolean optional;
        private final boolean isJoin;
        private final BiConsumer<DataSourceAssignmentInfo, Object> setter;
        private final Function<DataSourceAssignmentInfo, Object> accessor;

        /**
         * The type parameter V lets each constant pass a setter typed to its own property, such as
         * setCapturing taking Boolean.
         */
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<DataSourceAssignmentInfo, Object> accessor, BiConsumer<DataSourceAssignmentInfo, V> setter)
        {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The unchecked cast widens the setter to accept Object, so a caller passing a value
            // that does not match getType() fails with a ClassCastException only when the setter
            // runs.
            this.setter = (BiConsumer<DataSourceAssignmentInfo, Object>)setter;
        }

        public String getName() {
            return name;
        }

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
        public Class<DataSourceAssignmentInfo> getEntityClass() {
            return DataSourceAssignmentInfo.class;
        }
        
        public Function<DataSourceAssignmentInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DataSourceAssignmentInfo, Object> getSetter() {
            return setter;
        }
    }

    /* Default constructor used by Hibernate. */
    protected DataSourceAssignmentInfo() {
    }

    /**
     * The id may be null for a row not yet inserted; every other argument is required and a null
     * one throws NullPointerException with the message naming the field.
     */
    public DataSourceAssignmentInfo(
            Long dataSourceAssignmentId,
            Boolean capturing,
            Boolean recording,
            DataStorageTypeEnum dataStorageType,
            DeviceAssignmentInfo parent,
            DataSourceInfo dataSource,
            Set<DataInterfaceInfo> interfaces
    ) {
        this.dataSourceAssignmentId = dataSourceAssignmentId;
        Preconditions.checkNotNull(capturing, "capturing (Boolean) is a required field");
        this.capturing = capturing;
        Preconditions.checkNotNull(recording, "recording (Boolean) is a required field");
        this.recording = recording;
        Preconditions.checkNotNull(dataStorageType, "dataStorageType (DataStorageTypeEnum) is a required field");
        this.dataStorageType = dataStorageType;
        Preconditions.checkNotNull(parent, "parent (DeviceAssignmentInfo) is a required field");
        this.parent = parent;
        Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.dataSource = dataSource;
        // The given set is stored as is, not copied, so later changes to the caller's set show up
        // in this entity.
        Preconditions.checkNotNull(interfaces, "interfaces (Set<DataInterfaceInfo>) is a required field");
        this.interfaces = interfaces;
    }

    /**
     * With allocationSize 1, each new id is one call to the sequence, so the ids in the entity
     * match the sequence values one for one.
     */
    @Id
    @SequenceGenerator(name = "data_source_assignment_data_source_assignment_id_seq", sequenceName = "data_source_assignment_data_source_assignment_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_source_assignment_data_source_assignment_id_seq")
    @Column(name = "data_source_assignment_id")
    private Long dataSourceAssignmentId;
    private Boolean capturing;
    private Boolean recording;
    /**
     * The enum is stored through a custom converter rather than by JPA's default ordinal or name
     * mapping.
     */
    @Column(name = "data_storage_type")
    @Convert(converter = Converters.DataStorageTypeEnumConverter.class)
    private DataStorageTypeEnum dataStorageType;
    /**
     * Both many-to-one links are lazy, so getParent() and getDataSource() may return a proxy that
     * needs an open session when first used.
     */
    @JoinColumn(name = "device_assignment_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @BatchSize(size = 555)
    private DeviceAssignmentInfo parent;
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch = FetchType.LAZY)
    @BatchSize(size = 555)
    private DataSourceInfo dataSource;
    /**
     * This side is the inverse of the relation, owned by the storageAssignment field of
     * DataInterfaceInfo, so JPA writes the link from that side; changing only this set does not
     * update the join column.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "storageAssignment")
    @BatchSize(size = 555)
    private Set<DataInterfaceInfo> interfaces;

    /**
     * Wrapping the id in an Optional makes the unsaved case (null id) explicit to callers.
     */
    public Optional<Long> getDataSourceAssignmentId() {
        return Optional.ofNullable(dataSourceAssignmentId);
    }

    public Boolean isCapturing() {
        return capturing;
    }

    public Boolean isRecording() {
        return recording;
    }

    public DataStorageTypeEnum getDataStorageType() {
        return dataStorageType;
    }

    public DeviceAssignmentInfo getParent() {
        return parent;
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    /**
     * Returns a read-only view of the live set, so callers see later changes but must use the
     * entity's own methods to alter it.
     */
    public Set<DataInterfaceInfo> getInterfaces() {
    	return Collections.unmodifiableSet(interfaces);
    }

    /**
     * Each setter passes the old and the new value to modified before assigning, so the base class
     * sees the value being replaced; each returns this for chaining.
     */
    public DataSourceAssignmentInfo setDataSourceAssignmentId(Long dataSourceAssignmentId) {
        modified(this.dataSourceAssignmentId, dataSourceAssignmentId, Field.DATA_SOURCE_ASSIGNMENT_ID);
        this.dataSourceAssignmentId = dataSourceAssignmentId;
        return this;
    }

    public DataSourceAssignmentInfo setCapturing(Boolean capturing) {
        modified(this.capturing, capturing, Field.CAPTURING);
        this.capturing = capturing;
        return this;
    }

    public DataSourceAssignmentInfo setRecording(Boolean recording) {
        modified(this.recording, recording, Field.RECORDING);
        this.recording = recording;
        return this;
    }

    public DataSourceAssignmentInfo setDataStorageType(DataStorageTypeEnum dataStorageType) {
        modified(this.dataStorageType, dataStorageType, Field.DATA_STORAGE_TYPE);
        this.dataStorageType = dataStorageType;
        return this;
    }

    public DataSourceAssignmentInfo setParent(DeviceAssignmentInfo parent) {
        modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public DataSourceAssignmentInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    /**
     * The collection methods call modified with only the field, as there is no single old value to
     * pass, and then change the current set in place.
     */
    public DataSourceAssignmentInfo addInterfaces(DataInterfaceInfo interfaces) {
        modified(Field.INTERFACES);
        this.interfaces.add(interfaces);
        return this;
    }

    public DataSourceAssignmentInfo addInterfaces(Collection<DataInterfaceInfo> interfaces) {
        modified(Field.INTERFACES);
        this.interfaces.addAll(interfaces);
        return this;
    }

    public DataSourceAssignmentInfo removeInterfaces(DataInterfaceInfo interfaces) {
        modified(Field.INTERFACES);
        this.interfaces.remove(interfaces);
        return this;
    }

    public DataSourceAssignmentInfo clearInterfaces() {
        modified(Field.INTERFACES);
        interfaces.clear();
        return this;
    }

    /**
     * Unlike the add and remove methods, this swaps in the caller's set itself, so later edits to
     * that set reach this entity directly.
     */
    public DataSourceAssignmentInfo setInterfaces(Set<DataInterfaceInfo> interfaces) {
        modified(this.interfaces, interfaces, Field.INTERFACES);
        this.interfaces = interfaces;
        return this;
    }

    /**
     * Gathers values before building; capturing and recording default to false and interfaces to
     * an empty set, so those need not be set.
     */
    public static class Builder
    {
        private Long dataSourceAssignmentId;
        private Boolean capturing = Boolean.FALSE;
        private Boolean recording = Boolean.FALSE;
        private DataStorageTypeEnum dataStorageType;
        private DeviceAssignmentInfo parent;
        private DataSourceInfo dataSource;
        private Set<DataInterfaceInfo> interfaces = new HashSet<>();

        public Builder() {
        }

        /**
         * Copies every property of an existing entity, including its id, so build() gives a new
         * instance of the same row rather than a new row.
         */
        public Builder(DataSourceAssignmentInfo original) {
            this.dataSourceAssignmentId = original.getDataSourceAssignmentId().orElse(null);
            this.capturing = original.isCapturing();
            this.recording = original.isRecording();
            this.dataStorageType = original.getDataStorageType();
            this.parent = original.getParent();
            this.dataSource = original.getDataSource();
            // The interfaces are added one by one into the builder's own HashSet, so editing the
            // builder's set leaves the original entity's set untouched.
            addInterfaces(original.getInterfaces());
        }

        public Builder dataSourceAssignmentId(Long dataSourceAssignmentId) {
            this.dataSourceAssignmentId = dataSourceAssignmentId;
            return this;
        }

        public Builder capturing(Boolean capturing) {
            this.capturing = capturing;
            return this;
        }

        public Builder recording(Boolean recording) {
            this.recording = recording;
            return this;
        }

        public Builder dataStorageType(DataStorageTypeEnum dataStorageType) {
            this.dataStorageType = dataStorageType;
            return this;
        }

        public Builder parent(DeviceAssignmentInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder addInterfaces(DataInterfaceInfo interfaces) {
            this.interfaces.add(interfaces);
            return this;
        }

        public Builder addInterfaces(Collection<DataInterfaceInfo> interfaces) {
            this.interfaces.addAll(interfaces);
            return this;
        }

        public Builder removeInterfaces(DataInterfaceInfo interfaces) {
            this.interfaces.remove(interfaces);
            return this;
        }

        public Builder clearInterfaces() {
            this.interfaces.clear();
            return this;
        }

        /**
         * A parent must be given before build(), since the storage type is read through
         * parent.getDataStorage(); with a null parent the call fails with a NullPointerException.
         */
        public DataSourceAssignmentInfo build() {
            // Any value given to dataStorageType(...) is replaced here by the parent's storage
            // type, so the entity always stores the type of the parent's data storage.
            this.dataStorageType = parent.getDataStorage().getType();
            // The builder's own set is handed to the entity, so calling build() twice, or adding
            // interfaces after build(), shares one set between the builder and the built entities.
            return new DataSourceAssignmentInfo(
                dataSourceAssignmentId,
                capturing,
                recording,
                dataStorageType,
                parent,
                dataSource,
                interfaces
            );
        }
    }

    /**
     * Compares only the id and the three scalar columns; parent, data source and interfaces are
     * left out, so equality never triggers a lazy load.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DataSourceAssignmentInfo)) {
            return false;
        }

        DataSourceAssignmentInfo that = (DataSourceAssignmentInfo) other;
        return Objects.equal(dataSourceAssignmentId, that.dataSourceAssignmentId)
                && Objects.equal(capturing, that.capturing)
                && Objects.equal(recording, that.recording)
                && Objects.equal(dataStorageType, that.dataStorageType);
    }

    /**
     * Hashes the same four fields that equals compares, which keeps equal entities in the same
     * hash bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(dataSourceAssignmentId, capturing, recording, dataStorageType);
    }

    /**
     * Lists the scalar fields only, leaving out the lazy relations, and drops any that are null,
     * so an unsaved entity prints without an id.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DataSourceAssignmentInfo.class)
                .add("dataSourceAssignmentId", dataSourceAssignmentId)
                .add("capturing", capturing)
                .add("recording", recording)
                .add("dataStorageType", dataStorageType)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DataSourceAssignmentInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds a query condition that matches rows whose id equals this entity's id; the raw cast
     * adapts the result to the Operation type.
     */
    @Override
    public Operation<DataSourceAssignmentInfo> identity() {
        return (Operation) DataSourceAssignmentInfo.Field.DATA_SOURCE_ASSIGNMENT_ID.isEqualTo(dataSourceAssignmentId);
    }

    /**
     * The copy keeps capturing, recording and storage type but clears the id and all three
     * relations, so it holds only the row's plain column values.
     */
    @Override
    public DataSourceAssignmentInfo shadow() {
        DataSourceAssignmentInfo shadow = new DataSourceAssignmentInfo();

        shadow.dataSourceAssignmentId = null;
        shadow.capturing = this.capturing;
        shadow.recording = this.recording;
        shadow.dataStorageType = this.dataStorageType;
        shadow.parent = null;
        shadow.dataSource = null;
        shadow.interfaces = null;

        return shadow;
    }

    /**
     * Accepts any EntityBase but throws IllegalArgumentException unless the argument is a
     * DataSourceAssignmentInfo.
     */
    @Override
    public DataSourceAssignmentInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof DataSourceAssignmentInfo);
        return merge((DataSourceAssignmentInfo)that);
    }

    /**
     * Passing every Field constant still merges only the three scalar columns, because the
     * three-argument merge ignores the id and the relation fields.
     */
    public DataSourceAssignmentInfo merge(DataSourceAssignmentInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Each listed scalar field is copied through its setter, so every copied value is reported
     * through modified; for example, a set holding only RECORDING copies just that flag.
     */
    public DataSourceAssignmentInfo merge(DataSourceAssignmentInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.CAPTURING)) setCapturing(that.capturing);
        if (fieldsToMerge.contains(Field.RECORDING)) setRecording(that.recording);
        if (fieldsToMerge.contains(Field.DATA_STORAGE_TYPE)) setDataStorageType(that.dataStorageType);

        return this;
    }
}
