/*
 * Maps a row of data_source_interface to a JPA entity describing one numbered interface of a
 * parent DataSourceInfo, with a bit rate, an optional frame rate and an optional frame width and
 * height. The Field enum lists each property with its name, type, optional flag and getter for
 * generic query code, and identity() builds the key condition from it. Instances come from the
 * constructor or the Builder, which require number, bitRate and parent, while the setters assign
 * any value directly and return this for chaining.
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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Table(name = "data_source_interface")
public class DataInterfaceInfo extends EntityBase {

    /**
     * Left null for new rows; the provider fills it from the sequence on insert, one value per row
     * since allocationSize is 1.
     */
    @Id
    @SequenceGenerator(name = "data_source_interface_data_interface_id_seq", sequenceName = "data_source_interface_data_interface_id_seq",
            allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "data_source_interface_data_interface_id_seq")
    @Column(name="data_interface_id")
    private Long dataInterfaceId;

    private Integer number;

    /**
     * Several Java names differ from their columns: bitRate is bitrate, frameRate is framerate,
     * and frameWidth and frameHeight are resolution_x and resolution_y.
     */
    @Column(name="bitrate")
    private Integer bitRate;

    @Column(name="framerate")
    private Double frameRate;

    @Column(name="resolution_x")
    private Integer frameWidth;

    @Column(name="resolution_y")
    private Integer frameHeight;

    /**
     * Lazy, so the parent DataSourceInfo is fetched on first access rather than with the
     * interface; equals, hashCode and toString leave it out.
     */
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch=FetchType.LAZY)
    private DataSourceInfo parent;

    /**
     * Constant names follow the columns (RESOLUTION_X) while each name string is the Java field
     * (frameWidth); among the non-key fields the optional flag is false for exactly number,
     * bitRate and parent, matching the constructor checks.
     */
    public static enum Field implements DbField<DataInterfaceInfo> {
        DATA_INTERFACE_ID("dataInterfaceId", Long.class, true, DataInterfaceInfo::getDataInterfaceId),
        NUMBER("number", Integer.class, false, DataInterfaceInfo::getNumber),
        BITRATE("bitRate", Integer.class, false, DataInterfaceInfo::getBitRate),
        FRAMERATE("frameRate", Double.class, true, DataInterfaceInfo::getFrameRate),
        RESOLUTION_X("frameWidth", Integer.class, true, DataInterfaceInfo::getFrameWidth),
        RESOLUTION_Y("frameHeight", Integer.class, true, DataInterfaceInfo::getFrameHeight),
        PARENT("parent", DataSourceInfo.class, false, DataInterfaceInfo::getParent);

        private final String name;
        private final Class<?> type;
        private final Function<DataInterfaceInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional,
                Function<DataInterfaceInfo, Object> accessor) {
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
        public Class<DataInterfaceInfo> getEntityClass() {
            return DataInterfaceInfo.class;
        }

        public Function<DataInterfaceInfo, Object> getAccessor() {
            return accessor;
        }
    }

    protected DataInterfaceInfo() {
        // for JPA
    }

    public DataInterfaceInfo(Long dataInterfaceId, Integer number, Integer bitRate, Double frameRate, Integer frameWidth,
            Integer frameHeight, DataSourceInfo parent) {
        this.dataInterfaceId = dataInterfaceId;
        // checkNotNull returns its argument, so each required field is checked and assigned in one
        // step; a null throws NullPointerException with that field's message.
        this.number = Preconditions.checkNotNull(number, "number (Integer) is a required field");
        this.bitRate = Preconditions.checkNotNull(bitRate, "bitRate (Integer) is a required field");
        this.frameRate = frameRate;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.parent = Preconditions.checkNotNull(parent, "parent (DataSourceInfo) is a required field");
    }

    /**
     * The key and the nullable columns come back as Optional, the required fields bare.
     */
    public Optional<Long> getDataInterfaceId() {
        return Optional.ofNullable(dataInterfaceId);
    }
    public Integer getNumber() {
        return number;
    }
    public Integer getBitRate() {
        return bitRate;
    }
    public Optional<Double> getFrameRate() {
        return Optional.ofNullable(frameRate);
    }
    public Optional<Integer> getFrameWidth() {
        return Optional.ofNullable(frameWidth);
    }
    public Optional<Integer> getFrameHeight() {
        return Optional.ofNullable(frameHeight);
    }
    public DataSourceInfo getParent() {
        return parent;
    }

    /**
     * Setters assign with no null checks and return this, so calls chain, as in
     * setNumber(2).setBitRate(4000).
     */
    public DataInterfaceInfo setDataInterfaceId(Long dataInterfaceId) {
        this.dataInterfaceId = dataInterfaceId;
        return this;
    }
    public DataInterfaceInfo setNumber(Integer number) {
        this.number = number;
        return this;
    }
    public DataInterfaceInfo setBitRate(Integer bitRate) {
        this.bitRate = bitRate;
        return this;
    }
    public DataInterfaceInfo setFrameRate(Double frameRate) {
        this.frameRate = frameRate;
        return this;
    }
    public DataInterfaceInfo setFrameWidth(Integer frameWidth) {
        this.frameWidth = frameWidth;
        return this;
    }
    public DataInterfaceInfo setFrameHeight(Integer frameHeight) {
        this.frameHeight = frameHeight;
        return this;
    }
    public DataInterfaceInfo setParent(DataSourceInfo parent) {
        this.parent = parent;
        return this;
    }

    public static class Builder {

        private Long dataInterfaceId;

        private Integer number;

        /**
         * bitRate starts at 0, so build() succeeds without it; number and parent have no default
         * and must be set or build() throws.
         */
        private Integer bitRate = 0;

        private Double frameRate;

        private Integer frameWidth;

        private Integer frameHeight;

        private DataSourceInfo parent;

        public Builder() {
            // builder starts with blank slate
        }

        /**
         * Copies every value, unwrapping the Optional getters to null; the parent is the same
         * object reference, not a copy.
         */
        public Builder(DataInterfaceInfo original) {
            this.dataInterfaceId = original.getDataInterfaceId().orElse(null);
            this.number = original.getNumber();
            this.bitRate = original.getBitRate();
            this.frameRate = original.getFrameRate().orElse(null);
            this.frameWidth = original.getFrameWidth().orElse(null);
            this.frameHeight = original.getFrameHeight().orElse(null);
            this.parent = original.getParent();
        }

        public Builder dataInterfaceId(Long dataInterfaceId) {
            this.dataInterfaceId = dataInterfaceId;
            return this;
        }

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        public Builder bitRate(Integer bitRate) {
            this.bitRate = bitRate;
            return this;
        }

        public Builder frameRate(Double frameRate) {
            this.frameRate = frameRate;
            return this;
        }

        public Builder frameWidth(Integer frameWidth) {
            this.frameWidth = frameWidth;
            return this;
        }

        public Builder frameHeight(Integer frameHeight) {
            this.frameHeight = frameHeight;
            return this;
        }

        public Builder parent(DataSourceInfo parent) {
            this.parent = parent;
            return this;
        }

        public DataInterfaceInfo build() {
            // Delegates to the checked constructor, so the required-field rules apply here.
            return new DataInterfaceInfo(dataInterfaceId, number, bitRate, frameRate, frameWidth,
                    frameHeight, parent);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataInterfaceInfo)) {
            return false;
        }

        DataInterfaceInfo that = (DataInterfaceInfo) other;
        // The key and five column values are compared; parent is not, so equals never reads the
        // lazy relation.
        return
            Objects.equal(this.dataInterfaceId, that.dataInterfaceId) &&
            Objects.equal(this.number, that.number) &&
            Objects.equal(this.bitRate, that.bitRate) &&
            Objects.equal(this.frameRate, that.frameRate) &&
            Objects.equal(this.frameWidth, that.frameWidth) &&
            Objects.equal(this.frameHeight, that.frameHeight);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals(), so equal interfaces hash alike.
        return Objects.hashCode(dataInterfaceId, number, bitRate, frameRate, frameWidth, frameHeight);
    }

    @Override
    public String toString() {
        // Every field but parent is printed with nulls dropped; an unsaved interface with number 1
        // and bitRate 0 prints DataInterfaceInfo{number=1, bitRate=0}.
        return MoreObjects.toStringHelper(DataInterfaceInfo.class)
                .add("dataInterfaceId", dataInterfaceId)
                .add("number", number)
                .add("bitRate", bitRate)
                .add("frameRate", frameRate)
                .add("frameWidth", frameWidth)
                .add("frameHeight", frameHeight)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DataInterfaceInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<DataInterfaceInfo> identity() {
        // Identity rests on dataInterfaceId alone, not on number or parent.
        return DataInterfaceInfo.Field.DATA_INTERFACE_ID.isEqualTo(dataInterfaceId);
    }
}
