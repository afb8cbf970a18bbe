package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;

/**
 * Entity definition for DigitalPtzPresetInfo.
 */
@Entity
@Table(name = "digital_ptz_preset")
@BatchSize(size = 555)
public class DigitalPtzPresetInfo extends EntityBase {

    @Id
    @SequenceGenerator(
            name = "digital_ptz_preset_digital_ptz_preset_id_seq",
            sequenceName = "digital_ptz_preset_digital_ptz_preset_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "digital_ptz_preset_digital_ptz_preset_id_seq")
    @Column(name = "digital_ptz_preset_id")
    private Long digitalPtzPresetId;

    private String description;

    private String name;

    private Double x;

    private Double y;

    private Double z;

    /**
     * The Java name index maps to the column number, so queries through the Field enum use
     * "index".
     */
    @Column(name = "number")
    private Integer index;

    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    @OneToOne(fetch = FetchType.EAGER)
    private DataSourceInfo dataSource;

    public enum Field implements DbField<DigitalPtzPresetInfo> {
        /**
         * The optional flags must match the constructor, where only the id and description may be
         * null. For those two fields the accessor returns an Optional, not the raw Long or String
         * named by the type.
         */
        DIGITAL_PTZ_PRESET_ID("digitalPtzPresetId", Long.class, true, false,
                DigitalPtzPresetInfo::getDigitalPtzPresetId, DigitalPtzPresetInfo::setDigitalPtzPresetId),
        DESCRIPTION("description", String.class, true, false,
                DigitalPtzPresetInfo::getDescription, DigitalPtzPresetInfo::setDescription),
        NAME("name", String.class, false, false,
                DigitalPtzPresetInfo::getName, DigitalPtzPresetInfo::setName),
        X("x", Double.class, false, false,
                DigitalPtzPresetInfo::getX, DigitalPtzPresetInfo::setX),
        Y("y", Double.class, false, false,
                DigitalPtzPresetInfo::getY, DigitalPtzPresetInfo::setY),
        Z("z", Double.class, false, false,
                DigitalPtzPresetInfo::getZ, DigitalPtzPresetInfo::setZ),
        INDEX("index", Integer.class, false, false,
                DigitalPtzPresetInfo::getIndex, DigitalPtzPresetInfo::setIndex),
        /**
         * This is the only join field. merge() and equals() leave it out, and shadow() nulls it.
         */
        DATA_SOURCE("dataSource", DataSourceInfo.class, false, true,
                DigitalPtzPresetInfo::getDataSource, DigitalPtzPresetInfo::setDataSource);

        private final String name;
        private final Class<?> type;
        private final Function<DigitalPtzPresetInfo, Object> accessor;
        private final BiConsumer<DigitalPtzPresetInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<DigitalPtzPresetInfo, Object> accessor, BiConsumer<DigitalPtzPresetInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The cast is unchecked. A method reference whose parameter type differs from the
            // declared type only fails with a ClassCastException when the setter is invoked.
            this.setter = (BiConsumer<DigitalPtzPresetInfo, Object>) setter;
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
        public Class<DigitalPtzPresetInfo> getEntityClass() {
            return DigitalPtzPresetInfo.class;
        }

        public Function<DigitalPtzPresetInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DigitalPtzPresetInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Protected constructor used internally for persistence and
     * to support shadow records.
     */
    protected DigitalPtzPresetInfo() { }

    /**
     * Full constructor; all fields except digitalPtzPresetId and description are required.
     * @param digitalPtzPresetId DigitalPtzPresetInfo identifier
     * @param description A DigitalPtzPresetInfo descriptive text
     * @param name DigitalPtzPresetInfo name
     * @param x X
     * @param y Y
     * @param z Z
     * @param index DigitalPtzPresetInfo index
     * @param dataSource dataSource
     */
    public DigitalPtzPresetInfo(Long digitalPtzPresetId, String description, String name, Double x, Double y, Double z,
            Integer index, DataSourceInfo dataSource) {
        this.digitalPtzPresetId = digitalPtzPresetId;
        this.description = description;
        // Each required field throws a NullPointerException with its own message. A Builder that
        // is missing a field fails here at build(), not earlier.
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
        Preconditions.checkNotNull(x, "x (Double) is a required field");
        this.x = x;
        Preconditions.checkNotNull(y, "y (Double) is a required field");
        this.y = y;
        Preconditions.checkNotNull(z, "z (Double) is a required field");
        this.z = z;
        Preconditions.checkNotNull(index, "index (Integer) is a required field");
        this.index = index;
        Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
        this.dataSource = dataSource;
    }

    /**
     *
     * @return An optional containing the digitalPtzPresetId or an empty optional if there is none set.
     */
    public Optional<Long> getDigitalPtzPresetId() {
        return Optional.ofNullable(digitalPtzPresetId);
    }

    /**
     *
     * @return An optional containing the description or an empty optional if there is none set.
     */
    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    /**
     *
     * @return The name
     */
    public String getName() {
        return name;
    }

    /**
     *
     * @return The x
     */
    public Double getX() {
        return x;
    }

    /**
     *
     * @return The y
     */
    public Double getY() {
        return y;
    }

    /**
     *
     * @return The z
     */
    public Double getZ() {
        return z;
    }

    /**
     *
     * @return The index
     */
    public Integer getIndex() {
        return index;
    }

    /**
     *
     * @return The dataSource
     */
    public DataSourceInfo getDataSource() {
        return dataSource;
    }

    /**
     * Sets a new value for digitalPtzPresetId
     *
     * @param digitalPtzPresetId The new digitalPtzPresetId.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setDigitalPtzPresetId(Long digitalPtzPresetId) {
        // modified() runs before the assignment so it still sees the old value next to the new
        // one.
        modified(this.digitalPtzPresetId, digitalPtzPresetId, Field.DIGITAL_PTZ_PRESET_ID);
        this.digitalPtzPresetId = digitalPtzPresetId;
        return this;
    }

    /**
     * Sets a new value for description
     *
     * @param description The new description.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setDescription(String description) {
        modified(this.description, description, Field.DESCRIPTION);
        this.description = description;
        return this;
    }

    /**
     * Sets a new value for name
     *
     * @param name The new name.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    /**
     * Sets a new value for x
     *
     * @param x The new x.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setX(Double x) {
        modified(this.x, x, Field.X);
        this.x = x;
        return this;
    }

    /**
     * Sets a new value for y
     *
     * @param y The new y.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setY(Double y) {
        modified(this.y, y, Field.Y);
        this.y = y;
        return this;
    }

    /**
     * Sets a new value for z
     *
     * @param z The new z.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setZ(Double z) {
        modified(this.z, z, Field.Z);
        this.z = z;
        return this;
    }

    /**
     * Sets a new value for index
     *
     * @param index The new index.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setIndex(Integer index) {
        modified(this.index, index, Field.INDEX);
        this.index = index;
        return this;
    }

    /**
     * Sets a new value for dataSource
     *
     * @param dataSource The new dataSource.
     * @return The updated instance.
     */
    public DigitalPtzPresetInfo setDataSource(DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    /**
     * Builder for DigitalPtzPresetInfo enabling a more readable
     * way to construct independent instances.
     */
    public static class Builder {
        private Long digitalPtzPresetId;
        private String description;
        private String name;
        private Double x;
        private Double y;
        private Double z;
        private Integer index;
        private DataSourceInfo dataSource;

        public Builder() { }

        public Builder(DigitalPtzPresetInfo original) {
            // The Optionals are unwrapped back to nulls so the builder can pass them to the
            // constructor. dataSource is copied by reference, so the builder and the original
            // share the same instance.
            this.digitalPtzPresetId = original.getDigitalPtzPresetId().orElse(null);
            this.description = original.getDescription().orElse(null);
            this.name = original.getName();
            this.x = original.getX();
            this.y = original.getY();
            this.z = original.getZ();
            this.index = original.getIndex();
            this.dataSource = original.getDataSource();
        }

        public Builder digitalPtzPresetId(Long digitalPtzPresetId) {
            this.digitalPtzPresetId = digitalPtzPresetId;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder x(Double x) {
            this.x = x;
            return this;
        }

        public Builder y(Double y) {
            this.y = y;
            return this;
        }

        public Builder z(Double z) {
            this.z = z;
            return this;
        }

        public Builder index(Integer index) {
            this.index = index;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public DigitalPtzPresetInfo build() {
            return new DigitalPtzPresetInfo(digitalPtzPresetId, description, name, x, y, z, index, dataSource);
        }

    }

    /**
     * Equality compares the id and the simple fields but not dataSource. Two presets that differ
     * only in data source are therefore equal. hashCode uses the same field list, so the two stay
     * consistent. Double.equals is used, so NaN equals NaN while 0.0 and -0.0 are unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof DigitalPtzPresetInfo)) {
            return false;
        }

        DigitalPtzPresetInfo that = (DigitalPtzPresetInfo) other;

        return Objects.equal(this.digitalPtzPresetId, that.digitalPtzPresetId) &&
                Objects.equal(this.description, that.description) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.x, that.x) &&
                Objects.equal(this.y, that.y) &&
                Objects.equal(this.z, that.z) &&
                Objects.equal(this.index, that.index);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
                digitalPtzPresetId, 
                description, 
                name, 
                x, 
                y, 
                z,
                index);
    }

    @Override
    public String toString() {
        // Nulls are left out, so an unsaved preset prints without an id. dataSource is never
        // printed.
        return MoreObjects.toStringHelper(DigitalPtzPresetInfo.class)
                .add("digitalPtzPresetId", digitalPtzPresetId)
                .add("description", description)
                .add("name", name)
                .add("x", x)
                .add("y", y)
                .add("z", z)
                .add("index", index)
                .omitNullValues()
                .toString();
    }

    /**
     * Convenience method for obtaining a builder.
     * @return A new builder
     */
    public static Builder builder() {
        return new DigitalPtzPresetInfo.Builder();
    }

    /**
     * Convenience method for obtaining a builder initialized with the instance state.
     * @param copy An instance to be copied.
     * @return A new builder
     */
    public static Builder builder(DigitalPtzPresetInfo copy) {
        return new DigitalPtzPresetInfo.Builder(copy);
    }

    // EntityBase Implementation
    @Override
    public Operation<DigitalPtzPresetInfo> identity() {
        return Field.DIGITAL_PTZ_PRESET_ID.isEqualTo(digitalPtzPresetId);
    }

    /**
     * Creates a shadow copy of this entity. A shadow copy is a duplicate instance of this entity with any
     * join table references nullified rather than pointing to the original join records. Additionally the
     * identifying properties are cleared.
     * @return A shadow copy of this entity.
     */
    @Override
    public DigitalPtzPresetInfo shadow() {
        // The no-argument constructor skips the null checks. This is required here because a
        // shadow always has a null dataSource, which the full constructor would reject.
        DigitalPtzPresetInfo shadow = new DigitalPtzPresetInfo();

        // Get the instance with all simple fields set.
        shadow.digitalPtzPresetId = null;
        shadow.description = this.description;
        shadow.name = this.name;
        shadow.x = this.x;
        shadow.y = this.y;
        shadow.z = this.z;
        shadow.index = this.index;

        // Now nullify any join table references.
        shadow.dataSource = null;

        return shadow;
    }

    @Override
    public DigitalPtzPresetInfo merge(EntityBase that) {
        // Any other entity type, or null, fails with an IllegalArgumentException because
        // instanceof is false.
        Preconditions.checkArgument(that instanceof DigitalPtzPresetInfo);
        return merge((DigitalPtzPresetInfo) that);
    }

    public DigitalPtzPresetInfo merge(DigitalPtzPresetInfo that) {
        // This includes every field, but the selective merge still skips the id and the data
        // source.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only the selected simple fields from that, through the setters so each change passes
     * through modified(). DIGITAL_PTZ_PRESET_ID and DATA_SOURCE are ignored even when present in
     * fieldsToMerge, so the identity and the join are never overwritten. A null value on that is
     * copied as is, so merging a null description clears this one. An empty set changes nothing
     * and returns this unchanged.
     */
    public DigitalPtzPresetInfo merge(DigitalPtzPresetInfo that, Set<Field> fieldsToMerge) {

        if(fieldsToMerge.contains(Field.DESCRIPTION)) {
        setDescription(that.description);
        }

        if(fieldsToMerge.contains(Field.NAME)) {
        setName(that.name);
        }

        if(fieldsToMerge.contains(Field.X)) {
        setX(that.x);
        }

        if(fieldsToMerge.contains(Field.Y)) {
        setY(that.y);
        }

        if(fieldsToMerge.contains(Field.Z)) {
        setZ(that.z);
        }

        if(fieldsToMerge.contains(Field.INDEX)) {
        setIndex(that.index);
        }

        return this;
    }

}
