/*
 * Maps one row of the license_sup_event table to a JPA entity and provides ways to build, copy,
 * compare and merge such rows. The nested Field enum pairs each column's property name, Java type
 * and optional flag with a getter and a setter reference, so code working through DbField can read
 * and write columns generically; identity() uses it to build a match on the id. Required values
 * are enforced only in the main constructor, which the Builder feeds, with time, lastModified and
 * checksum given defaults. Setters and merge report each change through the inherited modified()
 * before assigning, while shadow() copies every column except the id directly into the fields.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.SupEventTypeEnum;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "license_sup_event")
@BatchSize(size = 555)
public class LicenseSupEventInfo extends EntityBase {

    /**
     * With allocationSize 1, each insert draws exactly one value from the database sequence
     * instead of reserving a block of ids on the client.
     */
    @Id
    @SequenceGenerator(
            name = "license_sup_event_license_sup_event_id_seq",
            sequenceName = "license_sup_event_license_sup_event_id_seq", allocationSize = 1
    )
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator =
            "license_sup_event_license_sup_event_id_seq")
    @Column(name = "license_sup_event_id")
    private Long licenseSupEventId;

    @Column(name = "current_balance")
    private Double currentBalance;

    @Convert(converter = DateTimeConverter.class)
    private DateTime expiration = null;

    @Convert(converter = DateTimeConverter.class)
    private DateTime time;

    @Convert(converter = Converters.SupEventTypeEnumConverter.class)
    private SupEventTypeEnum type;

    private Double value;

    @Column(name = "total_commissioned")
    private Integer totalCommissioned = null;

    private Integer checksum;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Each constant's optional flag is true exactly for the four fields whose getters return
     * Optional and which the constructor lets be null; isJoin is false for every constant.
     */
    public enum Field implements DbField<LicenseSupEventInfo>
    {
        /**
         * For optional fields, the accessor yields an Optional wrapper, while the setter takes the
         * bare value, so an accessor result cannot be handed straight back to the setter.
         */
        LICENSE_SUP_EVENT_ID("licenseSupEventId", Long.class, true, false,
            LicenseSupEventInfo::getLicenseSupEventId, LicenseSupEventInfo
            ::setLicenseSupEventId),
        CURRENT_BALANCE("currentBalance", Double.class, true, false,
            LicenseSupEventInfo::getCurrentBalance, LicenseSupEventInfo
            ::setCurrentBalance),
        EXPIRATION("expiration", DateTime.class, true, false,
            LicenseSupEventInfo::getExpiration, LicenseSupEventInfo
            ::setExpiration),
        TIME("time", DateTime.class, false, false,
            LicenseSupEventInfo::getTime, LicenseSupEventInfo
            ::setTime),
        TYPE("type", SupEventTypeEnum.class, false, false,
            LicenseSupEventInfo::getType, LicenseSupEventInfo
            ::setType),
        VALUE("value", Double.class, false, false,
            LicenseSupEventInfo::getValue, LicenseSupEventInfo
            ::setValue),
        TOTAL_COMMISSIONED("totalCommissioned", Integer.class, true, false,
            LicenseSupEventInfo::getTotalCommissioned, LicenseSupEventInfo
            ::setTotalCommissioned),
        CHECKSUM("checksum", Integer.class, false, false,
            LicenseSupEventInfo::getChecksum, LicenseSupEventInfo
            ::setChecksum),
        LAST_MODIFIED("lastModified", DateTime.class, false, false,
            LicenseSupEventInfo::getLastModified, LicenseSupEventInfo
            ::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<LicenseSupEventInfo, Object> accessor;
        private final BiConsumer<LicenseSupEventInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                Function<LicenseSupEventInfo, Object> accessor,
                BiConsumer<LicenseSupEventInfo, V> setter)
        {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The cast is unchecked because of erasure; passing a value of the wrong type through
            // getSetter() fails with a ClassCastException only when the setter runs.
            @SuppressWarnings("unchecked")
            BiConsumer<LicenseSupEventInfo, Object> cast =
                    (BiConsumer<LicenseSupEventInfo, Object>) setter;
            this.setter = cast;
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
        public Class<LicenseSupEventInfo> getEntityClass() {
            return LicenseSupEventInfo.class;
        }

        public Function<LicenseSupEventInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<LicenseSupEventInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * The no-argument constructor serves JPA, which requires one, and shadow(); it leaves time,
     * type, value, checksum and lastModified null, skipping the checks below.
     */
    protected LicenseSupEventInfo() {
    }


    /**
     * The id, currentBalance, expiration and totalCommissioned may be null; the other five throw a
     * NullPointerException with the given message. Because fields are assigned in order, a failure
     * stops construction partway, and no object escapes.
     */
    public LicenseSupEventInfo(Long licenseSupEventId, Double currentBalance,
            DateTime expiration, DateTime time, SupEventTypeEnum type, Double
            value, Integer totalCommissioned, Integer checksum, DateTime
            lastModified)
    {this.licenseSupEventId = licenseSupEventId;
        this.currentBalance = currentBalance;
        this.expiration = expiration;
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
        Preconditions.checkNotNull(type, "type (SupEventTypeEnum) is a required field");
        this.type = type;
        Preconditions.checkNotNull(value, "value (Double) is a required field");
        this.value = value;
        this.totalCommissioned = totalCommissioned;
        Preconditions.checkNotNull(checksum, "checksum (Integer) is a required field");
        this.checksum = checksum;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * The four Optional getters wrap nullable columns; the remaining getters return the raw value,
     * which is non-null after the public constructor but may be null after the no-argument
     * constructor or a setter.
     */
    public Optional<Long> getLicenseSupEventId() {
        return Optional.ofNullable(licenseSupEventId);
    }
    public Optional<Double> getCurrentBalance() {
        return Optional.ofNullable(currentBalance);
    }
    public Optional<DateTime> getExpiration() {
        return Optional.ofNullable(expiration);
    }
    public DateTime getTime() {
        return time;
    }
    public SupEventTypeEnum getType() {
        return type;
    }
    public Double getValue() {
        return value;
    }
    public Optional<Integer> getTotalCommissioned() {
        return Optional.ofNullable(totalCommissioned);
    }
    public Integer getChecksum() {
        return checksum;
    }
    public DateTime getLastModified() {
        return lastModified;
    }


    /**
     * Each setter passes the old value, the new value and its Field to modified() before
     * overwriting, so the old value is still available at that point. Unlike the constructor,
     * setters apply no null checks and return this for chaining.
     */
    public LicenseSupEventInfo setLicenseSupEventId(Long licenseSupEventId) {
        modified(this.licenseSupEventId, licenseSupEventId, Field.LICENSE_SUP_EVENT_ID);
        this.licenseSupEventId = licenseSupEventId;
        return this;
    }
    public LicenseSupEventInfo setCurrentBalance(Double currentBalance) {
        modified(this.currentBalance, currentBalance, Field.CURRENT_BALANCE);
        this.currentBalance = currentBalance;
        return this;
    }
    public LicenseSupEventInfo setExpiration(DateTime expiration) {
        modified(this.expiration, expiration, Field.EXPIRATION);
        this.expiration = expiration;
        return this;
    }
    public LicenseSupEventInfo setTime(DateTime time) {
        modified(this.time, time, Field.TIME);
        this.time = time;
        return this;
    }
    public LicenseSupEventInfo setType(SupEventTypeEnum type) {
        modified(this.type, type, Field.TYPE);
        this.type = type;
        return this;
    }
    public LicenseSupEventInfo setValue(Double value) {
        modified(this.value, value, Field.VALUE);
        this.value = value;
        return this;
    }
    public LicenseSupEventInfo setTotalCommissioned(Integer totalCommissioned) {
        modified(this.totalCommissioned, totalCommissioned, Field.TOTAL_COMMISSIONED);
        this.totalCommissioned = totalCommissioned;
        return this;
    }
    public LicenseSupEventInfo setChecksum(Integer checksum) {
        modified(this.checksum, checksum, Field.CHECKSUM);
        this.checksum = checksum;
        return this;
    }
    /**
     * Overrides a setter declared in EntityBase, so base-class code can stamp the modification
     * time through the same change-reporting path.
     */
    @Override
    public LicenseSupEventInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Builder of LicenseSupEventInfo object.
     */
    public static class Builder {
        /**
         * Defaults: time and lastModified take the clock reading when the Builder is created, not
         * when build() runs, and checksum starts at 0. The id, currentBalance, type and value
         * start null, so build() throws unless type and value are set; for example,
         * builder().value(1.0).build() fails on type.
         */
        private Long licenseSupEventId;
        private Double currentBalance;
        private DateTime expiration = null;
        private DateTime time = DateTime.now();
        private SupEventTypeEnum type;
        private Double value;
        private Integer totalCommissioned = null;
        private Integer checksum = 0;
        private DateTime lastModified = DateTime.now();

        public Builder() {}

        /**
         * Unwraps each Optional getter with orElse(null) so nulls carry over unchanged; the copy,
         * including the id, is independent of later changes to original.
         */
        public Builder(LicenseSupEventInfo original) {
            this.licenseSupEventId = original.getLicenseSupEventId().orElse(null);
            this.currentBalance = original.getCurrentBalance().orElse(null);
            this.expiration = original.getExpiration().orElse(null);
            this.time = original.getTime();
            this.type = original.getType();
            this.value = original.getValue();
            this.totalCommissioned = original.getTotalCommissioned().orElse(null);
            this.checksum = original.getChecksum();
            this.lastModified = original.getLastModified();
        }

        public Builder licenseSupEventId(Long licenseSupEventId) {
            this.licenseSupEventId = licenseSupEventId;
            return this;
        }
        public Builder currentBalance(Double currentBalance) {
            this.currentBalance = currentBalance;
            return this;
        }
        public Builder expiration(DateTime expiration) {
            this.expiration = expiration;
            return this;
        }
        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }
        public Builder type(SupEventTypeEnum type) {
            this.type = type;
            return this;
        }
        public Builder value(Double value) {
            this.value = value;
            return this;
        }
        public Builder totalCommissioned(Integer totalCommissioned) {
            this.totalCommissioned = totalCommissioned;
            return this;
        }
        public Builder checksum(Integer checksum) {
            this.checksum = checksum;
            return this;
        }
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * All required-field checks happen in the constructor called here, so a Builder can hold
         * nulls until build().
         */
        public LicenseSupEventInfo build() {
            return new LicenseSupEventInfo(licenseSupEventId, currentBalance, expiration, time, type, value, totalCommissioned, checksum, lastModified);
        }
    }

    /**
     * Compares all nine fields, including the generated id, so a saved row and an unsaved copy
     * with identical data are not equal until both carry the same id.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof LicenseSupEventInfo))
            return false;
        LicenseSupEventInfo that = (LicenseSupEventInfo)other;
        return Objects.equal(this.licenseSupEventId, that.licenseSupEventId)
            && Objects.equal(this.currentBalance, that.currentBalance)
            && Objects.equal(this.expiration, that.expiration)
            && Objects.equal(this.time, that.time)
            && Objects.equal(this.type, that.type)
            && Objects.equal(this.value, that.value)
            && Objects.equal(this.totalCommissioned, that.totalCommissioned)
            && Objects.equal(this.checksum, that.checksum)
            && Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Hashes the same nine fields that equals compares, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(licenseSupEventId, currentBalance, expiration, time, type, value, totalCommissioned, checksum, lastModified);
    }

    /**
     * Lists every field except checksum, and omitNullValues drops null ones, so an unsaved entity
     * prints without licenseSupEventId.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(LicenseSupEventInfo.class)
                .add("licenseSupEventId", licenseSupEventId)
                .add("currentBalance", currentBalance)
                .add("expiration", expiration)
                .add("time", time)
                .add("type", type)
                .add("value", value)
                .add("totalCommissioned", totalCommissioned)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(LicenseSupEventInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<LicenseSupEventInfo> identity() {
        // Builds an operation that matches on LICENSE_SUP_EVENT_ID equal to this instance's
        // current id; the cast narrows the result to an operation over this entity.
        return (Operation<LicenseSupEventInfo>)Field.LICENSE_SUP_EVENT_ID.isEqualTo(licenseSupEventId);
    }

    /**
     * Produces a copy with a null id, assigning fields directly so modified() is never called and
     * no null checks run; every other value, including lastModified and checksum, is shared with
     * this instance.
     */
    @Override
    public LicenseSupEventInfo shadow() {
        LicenseSupEventInfo shadow = new LicenseSupEventInfo();
        shadow.licenseSupEventId = null;
        shadow.currentBalance = currentBalance;
        shadow.expiration = expiration;
        shadow.time = time;
        shadow.type = type;
        shadow.value = value;
        shadow.totalCommissioned = totalCommissioned;
        shadow.checksum = checksum;
        shadow.lastModified = lastModified;
        return shadow;
    }

    /**
     * checkArgument throws IllegalArgumentException when that is null or another entity type,
     * since instanceof is false for both.
     */
    @Override
    public LicenseSupEventInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof LicenseSupEventInfo);
        return merge((LicenseSupEventInfo)that);
    }

    /**
     * Merges every field by passing the full EnumSet; LICENSE_SUP_EVENT_ID is in the set but has
     * no branch below, so the id is never copied.
     */
    public LicenseSupEventInfo merge(LicenseSupEventInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies each listed field from that through its setter, so every copied value is reported to
     * modified() even when unchanged. An empty set leaves this untouched, and a null set throws on
     * the first contains. For example, passing EnumSet.of(Field.VALUE) copies only value and
     * returns this.
     */
    public LicenseSupEventInfo merge(LicenseSupEventInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.CURRENT_BALANCE)) this.setCurrentBalance(that.currentBalance);
        if (fieldsToMerge.contains(Field.EXPIRATION)) this.setExpiration(that.expiration);
        if (fieldsToMerge.contains(Field.TIME)) this.setTime(that.time);
        if (fieldsToMerge.contains(Field.TYPE)) this.setType(that.type);
        if (fieldsToMerge.contains(Field.VALUE)) this.setValue(that.value);
        if (fieldsToMerge.contains(Field.TOTAL_COMMISSIONED)) this.setTotalCommissioned(that.totalCommissioned);
        if (fieldsToMerge.contains(Field.CHECKSUM)) this.setChecksum(that.checksum);
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) this.setLastModified(that.lastModified);
        return this;
    }
}
