/*
 * Maps one row of the gap table: a gap record linked to a data source, with a required reason, a
 * map of reason details, a required start time and an optional end time. Field describes each
 * column for the query layer, giving its name, its type, whether it may be absent and how to read
 * it from an entity. Entities are built through the public constructor or Builder, which reject a
 * missing reason, reason map or start time, and are then changed through chainable setters.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.FlatMapConverter;
import com.meldavik.vms.serenity.types.GapReasonEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "gap" )
public class GapInfo extends EntityBase {

    /**
     * Each insert draws one value from the gap_gap_id_seq sequence, because allocationSize 1
     * reserves none ahead.
     */
    @Id
    @SequenceGenerator(name="gap_gap_id_seq", sequenceName="gap_gap_id_seq", allocationSize=1)
    @GeneratedValue(strategy=GenerationType.SEQUENCE, generator="gap_gap_id_seq")
    @Column(name = "gap_id")
    private Long gapId;
    /**
     * Loaded lazily, and left out of equals, hashCode and toString.
     */
    @JoinColumn(name="data_source_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DataSourceInfo dataSource;
    /**
     * Stored by constant name, so renaming a GapReasonEnum constant changes what is written and
     * stops rows stored under the old name from being read.
     */
    @Enumerated(EnumType.STRING)
    private GapReasonEnum reason;
    @Column(name = "reason_data")
    @Convert(converter = FlatMapConverter.class)
    private Map<String, Object> reasonData;
    @Column(name = "start_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime startTime;
    @Column(name = "end_time")
    @Convert(converter = DateTimeConverter.class)
    private DateTime endTime;

    /**
     * The optional flags match the getters: the three fields whose getters return Optional are
     * optional, and the three the constructor requires are not, so accessors return an Optional
     * only for the optional ones.
     */
    public enum Field implements DbField<GapInfo> {
        GAP_ID("gapId", Long.class, true, GapInfo::getGapId),
        DATASOURCE("dataSource", DataSourceInfo.class, true, GapInfo::getDataSource),
        REASON("reason", GapReasonEnum.class, false, GapInfo::getReason),
        REASON_DATA("reasonData", Map.class, false, GapInfo::getReasonData),
        START_TIME("startTime", DateTime.class, false, GapInfo::getStartTime),
        END_TIME("endTime", DateTime.class, true, GapInfo::getEndTime);

        private final String name;
        private final Class<?> type;
        private final Function<GapInfo, Object> accessor;
        private final boolean optional;

        Field(String name, Class<?> type, boolean optional, Function<GapInfo, Object> accessor) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.accessor = accessor;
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
        public Class<GapInfo> getEntityClass() {
            return GapInfo.class;
        }

        public Function<GapInfo, Object> getAccessor() {
            return accessor;
        }

    }

    /**
     * No-argument constructor for JPA to use when loading rows; it skips the required-field
     * checks.
     */
    protected GapInfo() {
    }

    /**
     * reasonData is kept rather than copied, so the caller's map and the entity share it, and the
     * add, remove and clear methods below change it.
     */
    public GapInfo(Long gapId,
                   DataSourceInfo dataSource,
                   GapReasonEnum reason,
                   Map<String, Object> reasonData,
                   DateTime startTime,
                   DateTime endTime) {
        this.gapId = gapId;
        this.dataSource = dataSource;
        // Preconditions.checkNotNull throws NullPointerException carrying this message.
        Preconditions.checkNotNull(reason, "reason (GapReasonEnum) is a required field");
        this.reason = reason;
        Preconditions.checkNotNull(reasonData, "reasonData (Map<String, Object>) is a required field");
        this.reasonData = reasonData;
        Preconditions.checkNotNull(startTime, "startTime (DateTime) is a required field");
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Optional<Long> getGapId() {
        return Optional.ofNullable(gapId);
    }

    public Optional<DataSourceInfo> getDataSource() {
        return Optional.ofNullable(dataSource);
    }

    public GapReasonEnum getReason() {
        return reason;
    }

    /**
     * Returns a read-only view over the live map; changes made through the reason-data methods
     * below show through views returned earlier.
     */
    public Map<String, Object> getReasonData() {
        return Collections.unmodifiableMap(reasonData);
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public Optional<DateTime> getEndTime() {
        return Optional.ofNullable(endTime);
    }

    public GapInfo setGapId(Long gapId) {
        this.gapId = gapId;
        return this;
    }

    public GapInfo setDataSource(DataSourceInfo dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    /**
     * Unlike the constructor, the setters do not check for null.
     */
    public GapInfo setReason(GapReasonEnum reason) {
        this.reason = reason;
        return this;
    }

    public GapInfo addReasonData(String k, Object v) {
        this.reasonData.put(k, v);
        return this;
    }

    public GapInfo addReasonData(Map<String, Object> reasonData) {
        this.reasonData.putAll(reasonData);
        return this;
    }

    /**
     * Removes the entry with this key; an absent key changes nothing.
     */
    public GapInfo removeReasonData(String reasonData) {
        this.reasonData.remove(reasonData);
        return this;
    }

    public GapInfo clearReasonData() {
        this.reasonData.clear();
        return this;
    }

    public GapInfo setStartTime(DateTime startTime) {
        this.startTime = startTime;
        return this;
    }

    public GapInfo setEndTime(DateTime endTime) {
        this.endTime = endTime;
        return this;
    }

    public static class Builder {

        private Long gapId;
        private DataSourceInfo dataSource;
        private GapReasonEnum reason;
        /**
         * Starts empty so build always passes the reasonData check; build hands this same map to
         * the entity.
         */
        private Map<String, Object> reasonData = new HashMap<String, Object>();
        private DateTime startTime;
        private DateTime endTime;

        public Builder() {
        }

        /**
         * Copies the original's reason entries into the builder's own map, so editing the builder
         * leaves the original unchanged.
         */
        public Builder(GapInfo original) {
            this.gapId = original.getGapId().orElse(null);
            this.dataSource = original.getDataSource().orElse(null);
            this.reason = original.getReason();
            this.addReasonData(original.getReasonData());
            this.startTime = original.getStartTime();
            this.endTime = original.getEndTime().orElse(null);
        }

        public Builder gapId(Long gapId) {
            this.gapId = gapId;
            return this;
        }

        public Builder dataSource(DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder reason(GapReasonEnum reason) {
            this.reason = reason;
            return this;
        }

        public Builder addReasonData(String k, Object v) {
            this.reasonData.put(k, v);
            return this;
        }

        public Builder addReasonData(Map<String, Object> reasonData) {
            this.reasonData.putAll(reasonData);
            return this;
        }

        public Builder removeReasonData(String reasonData) {
            this.reasonData.remove(reasonData);
            return this;
        }

        public Builder clearReasonData() {
            this.reasonData.clear();
            return this;
        }

        public Builder startTime(DateTime startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder endTime(DateTime endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * Throws NullPointerException from the constructor when reason or startTime was never set;
         * gapId, dataSource and endTime may stay null.
         */
        public GapInfo build() {
            return new GapInfo(gapId, dataSource, reason, reasonData, startTime, endTime);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Uses instanceof rather than a class check, so subclass instances also compare by these
        // fields.
        if (!(other instanceof GapInfo)) {
            return false;
        }
        GapInfo that = (GapInfo) other;

        // dataSource is not compared, so gaps that differ only in data source are equal and hash
        // alike; hashCode below uses the same fields.
        return Objects.equal(this.gapId, that.gapId) &&
                Objects.equal(this.reason, that.reason) &&
                Objects.equal(this.reasonData, that.reasonData) &&
                Objects.equal(this.startTime, that.startTime) &&
                Objects.equal(this.endTime, that.endTime);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(gapId, reason, reasonData, startTime, endTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(GapInfo.class)
                .add("gapId", gapId)
                .add("reason", reason)
                .add("reasonData", reasonData)
                .add("startTime", startTime)
                .add("endTime", endTime)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(GapInfo copy) {
        return new Builder(copy);
    }

    /**
     * Matches the stored row by gap id alone.
     */
    @Override
    public Operation<GapInfo> identity() {
        return Field.GAP_ID.isEqualTo(gapId);
    }

}
