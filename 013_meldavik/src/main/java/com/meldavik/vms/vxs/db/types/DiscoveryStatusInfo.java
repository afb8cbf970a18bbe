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
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

/**
 * The state of the latest device discovery run by a server: when it began, whether it is still discovering or initializing the devices it found, and how many it found, initialized and failed to initialize.
 */
@Entity
@Table(name = "discovery_status")
@BatchSize(size = 555)
public class DiscoveryStatusInfo extends EntityBase {

    public enum Field implements DbField<DiscoveryStatusInfo> {
        DISCOVERY_STATUS_ID("discoveryStatusId", Long.class, true, false, DiscoveryStatusInfo::getDiscoveryStatusId, DiscoveryStatusInfo::setDiscoveryStatusId),
        DEVICE("device", DeviceInfo.class, true, true, DiscoveryStatusInfo::getDevice, DiscoveryStatusInfo::setDevice),
        INITIATED("initiated", DateTime.class, true, false, DiscoveryStatusInfo::getInitiated, DiscoveryStatusInfo::setInitiated),
        DISCOVERING("discovering", Boolean.class, false, false, DiscoveryStatusInfo::isDiscovering, DiscoveryStatusInfo::setDiscovering),
        INITIALIZING("initializing", Boolean.class, false, false, DiscoveryStatusInfo::isInitializing, DiscoveryStatusInfo::setInitializing),
        DISCOVERED("discovered", Integer.class, false, false, DiscoveryStatusInfo::getDiscovered, DiscoveryStatusInfo::setDiscovered),
        INITIALIZED("initialized", Integer.class, false, false, DiscoveryStatusInfo::getInitialized, DiscoveryStatusInfo::setInitialized),
        INITIALIZATION_ERRORS("initializationErrors", Integer.class, false, false, DiscoveryStatusInfo::getInitializationErrors, DiscoveryStatusInfo::setInitializationErrors);

        private final String name;
        private final Class<?> type;
        private final Function<DiscoveryStatusInfo, Object> accessor;
        private final BiConsumer<DiscoveryStatusInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        @SuppressWarnings("unchecked")
        <V> Field(String name, Class<?> type, boolean optional, boolean isJoin,
                  Function<DiscoveryStatusInfo, Object> accessor, BiConsumer<DiscoveryStatusInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<DiscoveryStatusInfo, Object>) setter;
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
        public Class<DiscoveryStatusInfo> getEntityClass() {
            return DiscoveryStatusInfo.class;
        }

        public Function<DiscoveryStatusInfo, Object> getAccessor() {
            return accessor;
        }

        @Override
        public BiConsumer<DiscoveryStatusInfo, Object> getSetter() {
            return setter;
        }
    }

    @Id
    @SequenceGenerator(name = "discovery_status_discovery_status_id_seq", sequenceName = "discovery_status_discovery_status_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "discovery_status_discovery_status_id_seq")
    @Column(name = "discovery_status_id")
    private Long discoveryStatusId;

    @BatchSize(size = 555)
    @JoinColumn(name = "device_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private DeviceInfo device;

    @Convert(converter = DateTimeConverter.class)
    private DateTime initiated;

    private Boolean discovering;

    private Boolean initializing;

    private Integer discovered;

    private Integer initialized;

    @Column(name = "initialization_errors")
    private Integer initializationErrors;

    protected DiscoveryStatusInfo() {
    }

    /**
     * discovering, initializing, discovered, initialized, initializationErrors are required.
     */
    public DiscoveryStatusInfo(Long discoveryStatusId, DeviceInfo device, DateTime initiated, Boolean discovering, Boolean initializing, Integer discovered, Integer initialized, Integer initializationErrors) {
        this.discoveryStatusId = discoveryStatusId;
        this.device = device;
        this.initiated = initiated;
        this.discovering = Preconditions.checkNotNull(discovering, "discovering (Boolean) is a required field");
        this.initializing = Preconditions.checkNotNull(initializing, "initializing (Boolean) is a required field");
        this.discovered = Preconditions.checkNotNull(discovered, "discovered (Integer) is a required field");
        this.initialized = Preconditions.checkNotNull(initialized, "initialized (Integer) is a required field");
        this.initializationErrors = Preconditions.checkNotNull(initializationErrors, "initializationErrors (Integer) is a required field");
    }

    public Optional<Long> getDiscoveryStatusId() {
        return Optional.ofNullable(discoveryStatusId);
    }

    public Optional<DeviceInfo> getDevice() {
        return Optional.ofNullable(device);
    }

    public Optional<DateTime> getInitiated() {
        return Optional.ofNullable(initiated);
    }

    public Boolean isDiscovering() {
        return discovering;
    }

    public Boolean isInitializing() {
        return initializing;
    }

    public Integer getDiscovered() {
        return discovered;
    }

    public Integer getInitialized() {
        return initialized;
    }

    public Integer getInitializationErrors() {
        return initializationErrors;
    }

    public DiscoveryStatusInfo setDiscoveryStatusId(Long discoveryStatusId) {
        modified(this.discoveryStatusId, discoveryStatusId, Field.DISCOVERY_STATUS_ID);
        this.discoveryStatusId = discoveryStatusId;
        return this;
    }

    public DiscoveryStatusInfo setDevice(DeviceInfo device) {
        modified(this.device, device, Field.DEVICE);
        this.device = device;
        return this;
    }

    public DiscoveryStatusInfo setInitiated(DateTime initiated) {
        modified(this.initiated, initiated, Field.INITIATED);
        this.initiated = initiated;
        return this;
    }

    public DiscoveryStatusInfo setDiscovering(Boolean discovering) {
        modified(this.discovering, discovering, Field.DISCOVERING);
        this.discovering = discovering;
        return this;
    }

    public DiscoveryStatusInfo setInitializing(Boolean initializing) {
        modified(this.initializing, initializing, Field.INITIALIZING);
        this.initializing = initializing;
        return this;
    }

    public DiscoveryStatusInfo setDiscovered(Integer discovered) {
        modified(this.discovered, discovered, Field.DISCOVERED);
        this.discovered = discovered;
        return this;
    }

    public DiscoveryStatusInfo setInitialized(Integer initialized) {
        modified(this.initialized, initialized, Field.INITIALIZED);
        this.initialized = initialized;
        return this;
    }

    public DiscoveryStatusInfo setInitializationErrors(Integer initializationErrors) {
        modified(this.initializationErrors, initializationErrors, Field.INITIALIZATION_ERRORS);
        this.initializationErrors = initializationErrors;
        return this;
    }

    public static class Builder {
        private Long discoveryStatusId;
        private DeviceInfo device;
        private DateTime initiated;
        private Boolean discovering = false;
        private Boolean initializing = false;
        private Integer discovered = 0;
        private Integer initialized = 0;
        private Integer initializationErrors = 0;

        public Builder() {
        }

        public Builder(DiscoveryStatusInfo original) {
            this.discoveryStatusId = original.getDiscoveryStatusId().orElse(null);
            this.device = original.getDevice().orElse(null);
            this.initiated = original.getInitiated().orElse(null);
            this.discovering = original.isDiscovering();
            this.initializing = original.isInitializing();
            this.discovered = original.getDiscovered();
            this.initialized = original.getInitialized();
            this.initializationErrors = original.getInitializationErrors();
        }

        public Builder discoveryStatusId(Long discoveryStatusId) {
            this.discoveryStatusId = discoveryStatusId;
            return this;
        }

        public Builder device(DeviceInfo device) {
            this.device = device;
            return this;
        }

        public Builder initiated(DateTime initiated) {
            this.initiated = initiated;
            return this;
        }

        public Builder discovering(Boolean discovering) {
            this.discovering = discovering;
            return this;
        }

        public Builder initializing(Boolean initializing) {
            this.initializing = initializing;
            return this;
        }

        public Builder discovered(Integer discovered) {
            this.discovered = discovered;
            return this;
        }

        public Builder initialized(Integer initialized) {
            this.initialized = initialized;
            return this;
        }

        public Builder initializationErrors(Integer initializationErrors) {
            this.initializationErrors = initializationErrors;
            return this;
        }

        public DiscoveryStatusInfo build() {
            return new DiscoveryStatusInfo(discoveryStatusId, device, initiated, discovering, initializing, discovered, initialized, initializationErrors);
        }
    }

    /**
     * Relations are left out, so comparing loads nothing lazy.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DiscoveryStatusInfo)) {
            return false;
        }
        DiscoveryStatusInfo that = (DiscoveryStatusInfo) other;
        return Objects.equal(this.discoveryStatusId, that.discoveryStatusId) &&
                Objects.equal(this.initiated, that.initiated) &&
                Objects.equal(this.discovering, that.discovering) &&
                Objects.equal(this.initializing, that.initializing) &&
                Objects.equal(this.discovered, that.discovered) &&
                Objects.equal(this.initialized, that.initialized) &&
                Objects.equal(this.initializationErrors, that.initializationErrors);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(discoveryStatusId, initiated, discovering, initializing, discovered, initialized, initializationErrors);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(DiscoveryStatusInfo.class)
                .add("discoveryStatusId", discoveryStatusId)
                .add("initiated", initiated)
                .add("discovering", discovering)
                .add("initializing", initializing)
                .add("discovered", discovered)
                .add("initialized", initialized)
                .add("initializationErrors", initializationErrors)
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(DiscoveryStatusInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<DiscoveryStatusInfo> identity() {
        return Field.DISCOVERY_STATUS_ID.isEqualTo(discoveryStatusId);
    }

    /**
     * A detached copy of the columns, without key or relations.
     */
    @Override
    public DiscoveryStatusInfo shadow() {
        DiscoveryStatusInfo shadow = new DiscoveryStatusInfo();
        shadow.initiated = this.initiated;
        shadow.discovering = this.discovering;
        shadow.initializing = this.initializing;
        shadow.discovered = this.discovered;
        shadow.initialized = this.initialized;
        shadow.initializationErrors = this.initializationErrors;
        return shadow;
    }

    @Override
    public DiscoveryStatusInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof DiscoveryStatusInfo);
        return merge((DiscoveryStatusInfo) that);
    }

    public DiscoveryStatusInfo merge(DiscoveryStatusInfo that) {
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies the columns named; the key and relations are never merged.
     */
    public DiscoveryStatusInfo merge(DiscoveryStatusInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.INITIATED)) {
            this.setInitiated(that.initiated);
        }
        if (fieldsToMerge.contains(Field.DISCOVERING)) {
            this.setDiscovering(that.discovering);
        }
        if (fieldsToMerge.contains(Field.INITIALIZING)) {
            this.setInitializing(that.initializing);
        }
        if (fieldsToMerge.contains(Field.DISCOVERED)) {
            this.setDiscovered(that.discovered);
        }
        if (fieldsToMerge.contains(Field.INITIALIZED)) {
            this.setInitialized(that.initialized);
        }
        if (fieldsToMerge.contains(Field.INITIALIZATION_ERRORS)) {
            this.setInitializationErrors(that.initializationErrors);
        }
        return this;
    }
}
