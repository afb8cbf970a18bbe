/*
 * Maps the analytic_config table to a JPA entity with a sequence-generated id, an optional x
 * resolution, a required last-modified timestamp and an eagerly fetched one-to-one device. The
 * nested Field enum describes each column by name, type, optional and join flags, and
 * getter/setter references. Each setter passes the old value, the new value and its Field to
 * modified before assigning. The Builder defaults the timestamp to now and feeds the public
 * constructor, which rejects a null timestamp or device. identity, shadow and merge build an id
 * filter, a copy without key or join, and a field-by-field copy from another instance.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.util.expressions.Operation;

import java.util.EnumSet;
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
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.joda.time.DateTime;

@Entity
@Table(name = "analytic_config")
@org.hibernate.annotations.BatchSize(size = 555)
public class AnalyticConfigInfo extends EntityBase {

    /**
     * With allocationSize 1, each insert draws exactly one sequence value. The id stays null until
     * one is assigned.
     */
    @Id
    @SequenceGenerator(name = "analytic_config_analytic_config_id_seq", sequenceName = "analytic_config_analytic_config_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "analytic_config_analytic_config_id_seq")
    @Column(name = "analytic_config_id")
    private Long analyticConfigId;

    @Column(name = "x_resolution")
    private Integer xResolution;

    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * The device row is loaded together with this entity (EAGER), and the join column is
     * analytic_device_id.
     */
    @org.hibernate.annotations.BatchSize(size = 555)
    @JoinColumn(name = "analytic_device_id")
    @OneToOne(fetch = FetchType.EAGER)
    private DeviceInfo analyticDevice;

    /**
     * The constructor takes arguments in the order name, type, optional, isJoin, getter, setter.
     * ANALYTIC_DEVICE is the only constant marked as a join, and only the first two are optional.
     */
    public enum Field implements DbField<AnalyticConfigInfo> {
        ANALYTIC_CONFIG_ID("analyticConfigId", Long.class, true, false, AnalyticConfigInfo::getAnalyticConfigId, AnalyticConfigInfo::setAnalyticConfigId),
        X_RESOLUTION("xResolution", Integer.class, true, false, AnalyticConfigInfo::getXResolution, AnalyticConfigInfo::setXResolution),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, AnalyticConfigInfo::getLastModified, AnalyticConfigInfo::setLastModified),
        ANALYTIC_DEVICE("analyticDevice", DeviceInfo.class, false, true, AnalyticConfigInfo::getAnalyticDevice, AnalyticConfigInfo::setAnalyticDevice);

        private final String name;
        private final Class<?> type;
        private final Function<AnalyticConfigInfo, Object> accessor;
        private final BiConsumer<AnalyticConfigInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<AnalyticConfigInfo, Object> accessor, BiConsumer<AnalyticConfigInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The generic V lets setter references with typed parameters such as Long or
            // DeviceInfo be passed in. After this unchecked cast, a value of the wrong type fails
            // with ClassCastException only when the setter is invoked.
            this.setter = (BiConsumer<AnalyticConfigInfo, Object>) setter;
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
        public Class<AnalyticConfigInfo> getEntityClass() {
            return AnalyticConfigInfo.class;
        }
        public Function<AnalyticConfigInfo, Object> getAccessor() {
            return accessor;
        }
        @Override
        public BiConsumer<AnalyticConfigInfo, Object> getSetter() {
            return setter;
        }
    }

    /**
     * Leaves every field null and skips the constructor's checks. JPA and shadow() use it.
     */
    protected AnalyticConfigInfo() {
    }

    public AnalyticConfigInfo(
        Long analyticConfigId,
        Integer xResolution,
        DateTime lastModified,
        DeviceInfo analyticDevice
    ) {
        this.analyticConfigId = analyticConfigId;
        this.xResolution = xResolution;
        // The id and xResolution may be null. If both required arguments are null, the
        // NullPointerException message names lastModified, because it is checked first.
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
        Preconditions.checkNotNull(analyticDevice, "analyticDevice (DeviceInfo) is a required field");
        this.analyticDevice = analyticDevice;
    }

    /**
     * The two nullable columns are wrapped in Optional. lastModified and analyticDevice are
     * returned as stored.
     */
    public Optional<Long> getAnalyticConfigId() {
        return Optional.ofNullable(analyticConfigId);
    }

    public Optional<Integer> getXResolution() {
        return Optional.ofNullable(xResolution);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    public DeviceInfo getAnalyticDevice() {
        return analyticDevice;
    }

    public AnalyticConfigInfo setAnalyticConfigId(Long analyticConfigId) {
        // modified is called before the assignment, so it receives the previous value as its first
        // argument.
        modified(this.analyticConfigId, analyticConfigId, Field.ANALYTIC_CONFIG_ID);
        this.analyticConfigId = analyticConfigId;
        return this;
    }

    public AnalyticConfigInfo setXResolution(Integer xResolution) {
        modified(this.xResolution, xResolution, Field.X_RESOLUTION);
        this.xResolution = xResolution;
        return this;
    }

    @Override
    public AnalyticConfigInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    public AnalyticConfigInfo setAnalyticDevice(DeviceInfo analyticDevice) {
        modified(this.analyticDevice, analyticDevice, Field.ANALYTIC_DEVICE);
        this.analyticDevice = analyticDevice;
        return this;
    }

    public static class Builder {
        private Long analyticConfigId;
        private Integer xResolution;
        /**
         * DateTime.now() is taken when the Builder is created, not when build() runs. A builder
         * kept for a while therefore stamps its creation time unless lastModified is set.
         */
        private DateTime lastModified = DateTime.now();
        private DeviceInfo analyticDevice;

        public Builder() {
        }

        /**
         * Unwraps the Optionals back to null, so a copied builder reproduces the original's absent
         * id or resolution exactly.
         */
        public Builder(AnalyticConfigInfo original) {
            this.analyticConfigId = original.getAnalyticConfigId().orElse(null);
            this.xResolution = original.getXResolution().orElse(null);
            this.lastModified = original.getLastModified();
            this.analyticDevice = original.getAnalyticDevice();
        }

        public Builder analyticConfigId(Long analyticConfigId) {
            this.analyticConfigId = analyticConfigId;
            return this;
        }

        public Builder xResolution(Integer xResolution) {
            this.xResolution = xResolution;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder analyticDevice(DeviceInfo analyticDevice) {
            this.analyticDevice = analyticDevice;
            return this;
        }

        /**
         * Throws NullPointerException if analyticDevice was never set, or if lastModified was set
         * to null.
         */
        public AnalyticConfigInfo build() {
            return new AnalyticConfigInfo(
                analyticConfigId,
                xResolution,
                lastModified,
                analyticDevice
            );
        }
    }

    /**
     * All four fields are compared, including the generated id. Two unsaved instances with the
     * same values are equal, and become unequal once they receive different ids.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof AnalyticConfigInfo)) return false;
        AnalyticConfigInfo that = (AnalyticConfigInfo) other;
        return Objects.equal(this.analyticConfigId, that.analyticConfigId) &&
            Objects.equal(this.xResolution, that.xResolution) &&
            Objects.equal(this.lastModified, that.lastModified) &&
            Objects.equal(this.analyticDevice, that.analyticDevice);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so the hash of an instance changes when its id is
        // assigned.
        return Objects.hashCode(
            analyticConfigId,
            xResolution,
            lastModified,
            analyticDevice
        );
    }

    @Override
    public String toString() {
        // omitNullValues drops a null id or resolution from the output instead of printing null.
        return MoreObjects.toStringHelper(AnalyticConfigInfo.class)
                          .add("analyticConfigId", analyticConfigId)
                          .add("xResolution", xResolution)
                          .add("lastModified", lastModified)
                          .add("analyticDevice", analyticDevice)
                          .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AnalyticConfigInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<AnalyticConfigInfo> identity() {
        // The raw cast adapts the Field-typed operation to Operation<AnalyticConfigInfo>. The
        // result matches rows by analytic_config_id only.
        return (Operation) Field.ANALYTIC_CONFIG_ID.isEqualTo(analyticConfigId);
    }

    @Override
    public AnalyticConfigInfo shadow() {
        // Built through the no-arg constructor, so the null device here bypasses the
        // required-field check. Only the plain columns xResolution and lastModified carry over.
        // The key and the join are cleared.
        AnalyticConfigInfo shadow = new AnalyticConfigInfo();
        shadow.analyticConfigId = null;
        shadow.xResolution = this.xResolution;
        shadow.lastModified = this.lastModified;
        shadow.analyticDevice = null;
        return shadow;
    }

    @Override
    public AnalyticConfigInfo merge(EntityBase that) {
        // instanceof is false for null, so a null argument also fails here with
        // IllegalArgumentException rather than NullPointerException.
        Preconditions.checkArgument(that instanceof AnalyticConfigInfo);
        return merge((AnalyticConfigInfo) that);
    }

    public AnalyticConfigInfo merge(AnalyticConfigInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    public AnalyticConfigInfo merge(AnalyticConfigInfo that, Set<Field> fieldsToMerge) {
        // Only X_RESOLUTION and LAST_MODIFIED are acted on. ANALYTIC_CONFIG_ID and ANALYTIC_DEVICE
        // in the set are ignored. For example, merge(other, EnumSet.of(Field.LAST_MODIFIED))
        // copies just the timestamp. Values go through the setters, so each copy calls modified,
        // and a null from that is written as is.
        if (fieldsToMerge.contains(Field.X_RESOLUTION)) setXResolution(that.xResolution);
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) setLastModified(that.lastModified);
        return this;
    }
}
