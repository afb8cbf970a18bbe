/*
 * Maps one row of the digital_ptz_preset table to a JPA entity holding a named preset position (x,
 * y, z), its number and the data source it belongs to. The nested Field enum describes each
 * persisted property by name, type, optional flag and getter for the DbField query API, and
 * identity() uses it to build the match on the generated key. Instances come from the public
 * constructor, called directly or through Builder, which enforces the required fields. The chained
 * setters change fields afterwards without any null checks.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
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

/**
 * Persistent entity for a digital PTZ preset.
 */
@Entity
@Table(name = "digital_ptz_preset")
public class DigitalPtzPresetInfo extends EntityBase {

    /**
     * Each constant pairs a property name with its Java type, whether it may be null, and the
     * getter that reads it. The optional flags agree with the constructor: only the id and
     * description may be null. Those two getters return Optional, so applying the accessor of
     * DESCRIPTION yields an Optional rather than a String.
     */
    public enum Field implements DbField<DigitalPtzPresetInfo> {
        DIGITAL_PTZ_PRESET_ID("digitalPtzPresetId", Long.class, true, DigitalPtzPresetInfo::getDigitalPtzPresetId),
        DESCRIPTION("description", String.class, true, DigitalPtzPresetInfo::getDescription),
        NAME("name", String.class, false, DigitalPtzPresetInfo::getName),
        X("x", Double.class, false, DigitalPtzPresetInfo::getX),
        Y("y", Double.class, false, DigitalPtzPresetInfo::getY),
        Z("z", Double.class, false, DigitalPtzPresetInfo::getZ),
        INDEX("index", Integer.class, false, DigitalPtzPresetInfo::getIndex),
        DATASOURCE("dataSource", DataSourceInfo.class, false, DigitalPtzPresetInfo::getDataSource);

        private final String name;
        private final Class<?> type;
        private final Function<DigitalPtzPresetInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<DigitalPtzPresetInfo, Object> accessor) {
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
        public Class<DigitalPtzPresetInfo> getEntityClass() {
            return DigitalPtzPresetInfo.class;
        }

        public Function<DigitalPtzPresetInfo, Object> getAccessor() {
            return accessor;
        }
    }

    /*
     * No-argument constructor for the JPA API.
     */
    protected DigitalPtzPresetInfo() {}

    /**
     * Throws a NullPointerException with the given message when name, x, y, z, index or dataSource
     * is null, while the id and description may be null. Builder.build() goes through here, so a
     * builder missing any required value fails at build() and not earlier.
     */
    public DigitalPtzPresetInfo(
            Long digitalPtzPresetId,
            String description,
            String name,
            Double x,
            Double y,
            Double z,
            Integer index,
            DataSourceInfo dataSource) {

        this.digitalPtzPresetId = digitalPtzPresetId;
        this.description = description;
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
        this.x = Preconditions.checkNotNull(x, "x (Double) is a required field");
        this.y = Preconditions.checkNotNull(y, "y (Double) is a required field");
        this.z = Preconditions.checkNotNull(z, "z (Double) is a required field");
        this.index = Preconditions.checkNotNull(index, "index (Integer) is a required field");
        this.dataSource = Preconditions.checkNotNull(dataSource, "dataSource (DataSourceInfo) is a required field");
    }

    /**
     * The key comes from the named database sequence; allocationSize 1 makes the provider take a
     * fresh sequence value for every insert rather than handing out a block of ids from one fetch.
     */
    @Id
    @SequenceGenerator(
        name = "digital_ptz_preset_digital_ptz_preset_id_seq",
        sequenceName = "digital_ptz_preset_digital_ptz_preset_id_seq",
        allocationSize = 1
        )
    @GeneratedValue(
         strategy = GenerationType.SEQUENCE,
         generator = "digital_ptz_preset_digital_ptz_preset_id_seq"
         )
    @Column(name = "digital_ptz_preset_id")
    private Long digitalPtzPresetId;

    private String description;

    private String name;

    private Double x;

    private Double y;

    private Double z;

    /**
     * Stored in the column named number; Field.INDEX and the builder use the Java name index.
     */
    @Column(name = "number")
    private Integer index;

    /**
     * Loaded together with the preset through the data_source_id foreign key; equals, hashCode and
     * toString all leave it out.
     */
    @JoinColumn(name = "data_source_id")
    @OneToOne(fetch = FetchType.EAGER)
    private DataSourceInfo dataSource;


    /**
     * Empty until an id is set by hand or assigned from the sequence when the entity is persisted.
     */
    public Optional<Long> getDigitalPtzPresetId() {
        return Optional.ofNullable(digitalPtzPresetId);
    }

    public Optional<String> getDescription() {
        return Optional.ofNullable(description);
    }

    public String getName() {
        return name;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }

    public Double getZ() {
        return z;
    }

    public Integer getIndex() {
        return index;
    }

    public DataSourceInfo getDataSource() {
        return dataSource;
    }


    /**
     * Setters return this for chaining and, unlike the constructor, also accept null for the
     * required fields.
     */
    public DigitalPtzPresetInfo setDigitalPtzPresetId(Long digitalPtzPresetId) {
        this.digitalPtzPresetId = digitalPtzPresetId;
        return this;
    }

    public DigitalPtzPresetInfo setDescription(String description) {
        this.description = description;
        return this;
    }

    public DigitalPtzPresetInfo setName(String name) {
        this.name = name;
        return this;
    }

    public DigitalPtzPresetInfo setX(Double x) {
        this.x = x;
        return this;
    }

    public DigitalPtzPresetInfo setY(Double y) {
        this.y = y;
        return this;
    }

    public DigitalPtzPresetInfo setZ(Double z) {
        this.z = z;
        return this;
    }

    public DigitalPtzPresetInfo setIndex(Integer index) {
        this.index = index;
        return this;
    }

    public DigitalPtzPresetInfo setDataSource(DataSourceInfo dataSource) {
        this.dataSource = dataSource;
        return this;
    }



    /**
     * Collects values without any checks, so fields may be set in any order; all validation
     * happens in build() through the entity constructor.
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

        public Builder() {
        }

        /**
         * Unwraps the optional id and description back to null and copies the other fields by
         * reference, so build() yields an entity equal to the original that shares its
         * DataSourceInfo.
         */
        public Builder(DigitalPtzPresetInfo original) {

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
            return new DigitalPtzPresetInfo(
                    digitalPtzPresetId,
                    description,
                    name,
                    x,
                    y,
                    z,
                    index,
                    dataSource);
        }
    }

    /**
     * Compares the id and the six scalar columns but not dataSource. For example, two new presets
     * with null ids and the same name, position, number and description are equal even if they
     * belong to different data sources.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof DigitalPtzPresetInfo)) {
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

    /**
     * Hashes exactly the seven fields that equals compares, keeping the two consistent.
     */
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

    /**
     * Leaves out dataSource, and omitNullValues drops a null id or description, so a preset that
     * has not been persisted prints without digitalPtzPresetId.
     */
    @Override
    public String toString() {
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

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Pre-fills a builder from copy, so a few fields can be changed while the rest keep the
     * original values.
     */
    public static Builder builder(DigitalPtzPresetInfo copy) {
        return new Builder(copy);
    }

    /**
     * Builds the expression that selects this row by its generated key through the
     * DIGITAL_PTZ_PRESET_ID field; the cast adapts the returned operation to this entity's
     * Operation type.
     */
    @Override
    public Operation<DigitalPtzPresetInfo> identity() {
        return (Operation) Field.DIGITAL_PTZ_PRESET_ID.isEqualTo(digitalPtzPresetId);
    }


}
