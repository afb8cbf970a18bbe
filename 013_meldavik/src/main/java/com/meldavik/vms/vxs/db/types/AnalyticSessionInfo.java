/*
 * Maps one row of the analytic_session table to a Hibernate entity, and the nested Field enum
 * describes each persisted property so generic database code can read and write properties without
 * naming them. Every setter first hands the old value, the new value and its Field to the
 * inherited modified hook, then assigns. New instances come from the Builder, which supplies an
 * empty behavior set and the current time before running the checking constructor; Hibernate uses
 * the protected no-argument constructor instead. shadow and merge carry only scalar columns:
 * shadow leaves the generated key and associations null, and merge never touches them.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.db.api.EntityWithId;
import com.meldavik.vms.util.expressions.Operation;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.persistence.CascadeType;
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
import org.joda.time.DateTime;

@Entity
@Table(name = "analytic_session")
@BatchSize(size = 555)
public class AnalyticSessionInfo extends EntityWithId {

    /**
     * Each constant pairs a property name with its Java type, whether it may be null (optional),
     * whether it is an association (isJoin), and method references that read and write it. The
     * optional flags match the getters exactly: the five optional properties have getters
     * returning Optional, and the four required ones are the ones the full constructor checks for
     * null.
     */
    public enum Field implements DbField<AnalyticSessionInfo> {
        ANALYTIC_SESSION_ID("analyticSessionId", Long.class, true, false, AnalyticSessionInfo::getAnalyticSessionId, AnalyticSessionInfo::setAnalyticSessionId),
        ID("id", String.class, false, false, AnalyticSessionInfo::getId, AnalyticSessionInfo::setId),
        DATA_ENCODING_ID("dataEncodingId", String.class, true, false, AnalyticSessionInfo::getDataEncodingId, AnalyticSessionInfo::setDataEncodingId),
        SOURCE("source", URI.class, true, false, AnalyticSessionInfo::getSource, AnalyticSessionInfo::setSource),
        /**
         * DATA_SOURCE and ANALYTIC_DEVICE are joins but use the short constructor, so getJoinType
         * and getBackRef return empty for them.
         */
        DATA_SOURCE("dataSource", DataSourceInfo.class, true, true, AnalyticSessionInfo::getDataSource, AnalyticSessionInfo::setDataSource),
        EXT_DATA_SOURCE_ID("externalDataSourceId", String.class, true, false, AnalyticSessionInfo::getExternalDataSourceId, AnalyticSessionInfo::setExternalDataSourceId),
        ANALYTIC_DEVICE("analyticDevice", DeviceInfo.class, false, true, AnalyticSessionInfo::getAnalyticDevice, AnalyticSessionInfo::setAnalyticDevice),
        /**
         * Only this constant carries a join type and back reference: its elements are
         * AnalyticBehaviorInfo rows pointing back through their ANALYTIC_SESSION field. Its setter
         * is null, so getSetter yields null here and the set is changed through the add, remove
         * and clear methods or setAnalyticBehaviors.
         */
        ANALYTIC_BEHAVIORS("analyticBehaviors", Set.class, false, true, AnalyticSessionInfo::getAnalyticBehaviors, null, AnalyticBehaviorInfo.class, AnalyticBehaviorInfo.Field.ANALYTIC_SESSION),
        LAST_MODIFIED("lastModified", DateTime.class, false, false, AnalyticSessionInfo::getLastModified, AnalyticSessionInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        /**
         * For optional properties the accessor yields the Optional returned by the getter, not the
         * bare value, while the setter takes the bare value.
         */
        private final Function<AnalyticSessionInfo, Object> accessor;
        private final BiConsumer<AnalyticSessionInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;
        /**
         * Not final because the short constructor leaves both unset; null here becomes an empty
         * Optional in the getters.
         */
        private Class<EntityBase> joinType;
        private DbField<EntityBase> backRef;

        <V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin, final Function<AnalyticSessionInfo, Object> accessor, final BiConsumer<AnalyticSessionInfo, V> setter, final Class<? extends EntityBase> joinType, final DbField<? extends EntityBase> backRef) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The setter is typed by V at each constant but stored as accepting Object, so a
            // wrong-typed value passed through getSetter fails only when the method reference
            // casts it, with a ClassCastException.
            this.setter = (BiConsumer<AnalyticSessionInfo, Object>) setter;
            this.joinType = (Class<EntityBase>) joinType;
            this.backRef = (DbField<EntityBase>) backRef;
        }

        <V> Field(final String name, final Class<?> type, final boolean optional, final boolean isJoin, final Function<AnalyticSessionInfo, Object> accessor, final BiConsumer<AnalyticSessionInfo, V> setter) {
            // Short form for non-association constants: joinType and backRef stay null.
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<AnalyticSessionInfo, Object>) setter;
        }

        /* (non-Javadoc)
        * @see DbField#getName()
        */
        @Override
        public String getName() {
            return name;
        }

        /* (non-Javadoc)
         * @see DbField#getType()
         */
        @Override
        public Class<?> getType() {
            return type;
        }

        /* (non-Javadoc)
         * @see DbField#isOptional()
         */
        @Override
        public boolean isOptional() {
            return optional;
        }

        /* (non-Javadoc)
         * @see DbField#isJoin()
         */
        @Override
        public boolean isJoin() {
            return isJoin;
        }

        /* (non-Javadoc)
         * @see DbField#getEntityClass()
         */
        @Override
        public Class<AnalyticSessionInfo> getEntityClass() {
            return AnalyticSessionInfo.class;
        }

        /* (non-Javadoc)
         * @see DbField#getAccessor()
         */
        public Function<AnalyticSessionInfo, Object> getAccessor() {
            return accessor;
        }

        /* (non-Javadoc)
         * @see DbField#getSetter()
         */
        @Override
        public BiConsumer<AnalyticSessionInfo, Object> getSetter() {
            return setter;
        }

        /* (non-Javadoc)
         * @see DbField#getJoinType()
         */
        @Override
        public Optional<Class<EntityBase>> getJoinType() {
            return Optional.ofNullable(joinType);
        }

        /* (non-Javadoc)
         * @see DbField#getBackRef()
         */
        @Override
        public Optional<DbField<EntityBase>> getBackRef() {
            return Optional.ofNullable(backRef);
        }
    }

    /**
     * Filled from the named database sequence on insert; allocationSize 1 means each insert takes
     * the next sequence value rather than a client-side block of ids. Stays null until then unless
     * the builder sets it.
     */
    @Id
    @SequenceGenerator(name = "analytic_session_analytic_session_id_seq", sequenceName = "analytic_session_analytic_session_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "analytic_session_analytic_session_id_seq")
    @Column(name = "analytic_session_id")
    private Long analyticSessionId;

    /**
     * Separate from the generated key; this is the value exposed through the overridden getId and
     * setId.
     */
    private String id;

    @Column(name = "data_encoding_id")
    private String dataEncodingId;

    private URI source;

    /**
     * Eager many-to-one: the data source row is loaded together with the session through the
     * data_source_id foreign key.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "data_source_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DataSourceInfo dataSource;

    @Column(name = "ext_data_source_id")
    private String externalDataSourceId;

    @BatchSize(size = 555)
    @JoinColumn(name = "analytic_device_id")
    @ManyToOne(fetch = FetchType.EAGER)
    private DeviceInfo analyticDevice;

    /**
     * Owned by AnalyticBehaviorInfo's analyticSession property, so the foreign key lives on the
     * behavior rows. Deleting a session cascades the delete to its behaviors, and a behavior
     * removed from this set is deleted as an orphan. Loaded lazily, on first access.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, orphanRemoval = true, mappedBy = "analyticSession")
    private Set<AnalyticBehaviorInfo> analyticBehaviors;

    /**
     * The converter maps the Joda DateTime to and from the column value.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * For Hibernate use
     */
    protected AnalyticSessionInfo() { }

    /**
     * Complete constructor
     * @param analyticSessionId {@link Long}
     * @param id {@link String}
     * @param dataEncodingId {@link String}
     * @param source {@link URI}
     * @param dataSource {@link DataSourceInfo}
     * @param externalDataSourceId {@link String}
     * @param analyticDevice {@link DeviceInfo}
     * @param analyticBehaviors {@link Set<AnalyticBehaviorInfo>}
     * @param lastModified {@link DateTime}
     */
    public AnalyticSessionInfo(final Long analyticSessionId, final String id, final String dataEncodingId, final URI source, final DataSourceInfo dataSource, final String externalDataSourceId, final DeviceInfo analyticDevice, final Set<AnalyticBehaviorInfo> analyticBehaviors, final DateTime lastModified) {
        // The key may be null. id, analyticDevice, analyticBehaviors and lastModified are checked
        // in that order; the first null one throws NullPointerException with its message, and the
        // fields after it are left unassigned.
        this.analyticSessionId = analyticSessionId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.dataEncodingId = dataEncodingId;
        this.source = source;
        this.dataSource = dataSource;
        this.externalDataSourceId = externalDataSourceId;
        Preconditions.checkNotNull(analyticDevice, "analyticDevice (DeviceInfo) is a required field");
        this.analyticDevice = analyticDevice;
        Preconditions.checkNotNull(analyticBehaviors, "analyticBehaviors (Set<AnalyticBehaviorInfo>) is a required field");
        // The caller's set is stored itself, not copied, so later changes to that set show through
        // this entity.
        this.analyticBehaviors = analyticBehaviors;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    /**
     * @return {@link Optional< Long >}
     */
    public Optional<Long> getAnalyticSessionId() {
        // Empty until the sequence has assigned a key or one was set explicitly.
        return Optional.ofNullable(analyticSessionId);
    }

    /**
     * @return {@link String}
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * @return {@link Optional< String >}
     */
    public Optional<String> getDataEncodingId() {
        return Optional.ofNullable(dataEncodingId);
    }

    /**
     * @return {@link Optional< URI >}
     */
    public Optional<URI> getSource() {
        return Optional.ofNullable(source);
    }

    /**
     * @return {@link Optional< DataSourceInfo >}
     */
    public Optional<DataSourceInfo> getDataSource() {
        return Optional.ofNullable(dataSource);
    }

    /**
     * @return {@link Optional< String >}
     */
    public Optional<String> getExternalDataSourceId() {
        return Optional.ofNullable(externalDataSourceId);
    }

    /**
     * @return {@link DeviceInfo}
     */
    public DeviceInfo getAnalyticDevice() {
        return analyticDevice;
    }

    /**
     * @return {@link Set< AnalyticBehaviorInfo >}
     */
    public Set<AnalyticBehaviorInfo> getAnalyticBehaviors() {
        // A read-only view over the live set: callers cannot modify through it but do see later
        // add, remove and clear calls on this entity.
        return Collections.unmodifiableSet(analyticBehaviors);
    }

    /**
     * @return {@link DateTime}
     */
    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * @param analyticSessionId {@link Long}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo setAnalyticSessionId(final Long analyticSessionId) {
        // The old value is read from the field and passed to the modified hook before being
        // overwritten. Swapping these two lines would report the new value as both old and new.
        // Every setter below follows the same order.
        modified(this.analyticSessionId, analyticSessionId, Field.ANALYTIC_SESSION_ID);
        this.analyticSessionId = analyticSessionId;
        return this;
    }

    /**
     * @param id {@link String}
     * @return {@link AnalyticSessionInfo}
     */
    @Override
    public AnalyticSessionInfo setId(final String id) {
        // Unlike the constructor, this setter performs no null check, so setId(null) is accepted.
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    /**
     * @param dataEncodingId {@link String}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo setDataEncodingId(final String dataEncodingId) {
        modified(this.dataEncodingId, dataEncodingId, Field.DATA_ENCODING_ID);
        this.dataEncodingId = dataEncodingId;
        return this;
    }

    /**
     * @param source {@link URI}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo setSource(final URI source) {
        modified(this.source, source, Field.SOURCE);
        this.source = source;
        return this;
    }

    /**
     * @param dataSource {@link DataSourceInfo}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo setDataSource(final DataSourceInfo dataSource) {
        modified(this.dataSource, dataSource, Field.DATA_SOURCE);
        this.dataSource = dataSource;
        return this;
    }

    /**
     * @param externalDataSourceId {@link String}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo setExternalDataSourceId(final String externalDataSourceId) {
        modified(this.externalDataSourceId, externalDataSourceId, Field.EXT_DATA_SOURCE_ID);
        this.externalDataSourceId = externalDataSourceId;
        return this;
    }

    /**
     * @param analyticDevice {@link DeviceInfo}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo setAnalyticDevice(final DeviceInfo analyticDevice) {
        modified(this.analyticDevice, analyticDevice, Field.ANALYTIC_DEVICE);
        this.analyticDevice = analyticDevice;
        return this;
    }

    /**
     * @param analyticBehaviors {@link AnalyticBehaviorInfo}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo addAnalyticBehaviors(final AnalyticBehaviorInfo analyticBehaviors) {
        // The set is changed in place, so there is no old and new pair to report; only the Field
        // is passed to the hook.
        modified(Field.ANALYTIC_BEHAVIORS);
        this.analyticBehaviors.add(analyticBehaviors);
        return this;
    }

    /**
     * @param analyticBehaviors {@link Collection< AnalyticBehaviorInfo >}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo addAnalyticBehaviors(final Collection<AnalyticBehaviorInfo> analyticBehaviors) {
        // The field is reported even when the collection is empty and nothing is added.
        modified(Field.ANALYTIC_BEHAVIORS);
        this.analyticBehaviors.addAll(analyticBehaviors);
        return this;
    }

    /**
     * @param analyticBehaviors {@link AnalyticBehaviorInfo}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo removeAnalyticBehaviors(final AnalyticBehaviorInfo analyticBehaviors) {
        // Reported before the removal, whether or not the element was present.
        modified(Field.ANALYTIC_BEHAVIORS);
        this.analyticBehaviors.remove(analyticBehaviors);
        return this;
    }

    /**
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo clearAnalyticBehaviors() {
        modified(Field.ANALYTIC_BEHAVIORS);
        analyticBehaviors.clear();
        return this;
    }

    /**
     * @param analyticBehaviors {@link Set< AnalyticBehaviorInfo >}
     * @return {@link AnalyticSessionInfo}
     */
    public AnalyticSessionInfo setAnalyticBehaviors(final Set<AnalyticBehaviorInfo> analyticBehaviors) {
        // Replaces the set reference itself; the old and new sets are reported as whole objects,
        // not element by element.
        modified(this.analyticBehaviors, analyticBehaviors, Field.ANALYTIC_BEHAVIORS);
        this.analyticBehaviors = analyticBehaviors;
        return this;
    }

    /**
     * @param lastModified {@link DateTime}
     * @return {@link AnalyticSessionInfo}
     */
    @Override
    public AnalyticSessionInfo setLastModified(final DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Builder for {@link AnalyticSessionInfo}
     */
    public static class Builder {
        private Long analyticSessionId;
        private String id;
        private String dataEncodingId;
        private URI source;
        private DataSourceInfo dataSource;
        private String externalDataSourceId;
        private DeviceInfo analyticDevice;
        /**
         * Starts empty so build() passes the constructor's non-null check on behaviors even if
         * none are added.
         */
        private Set<AnalyticBehaviorInfo> analyticBehaviors = new HashSet<>();
        /**
         * Captured when the Builder is created, not when build() runs.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
        }

        /**
         * Each Optional getter is unwrapped with orElse(null), so an absent value in the original
         * stays null in the builder.
         */
        public Builder(final AnalyticSessionInfo original) {
            this.analyticSessionId = original.getAnalyticSessionId().orElse(null);
            this.id = original.getId();
            this.dataEncodingId = original.getDataEncodingId().orElse(null);
            this.source = original.getSource().orElse(null);
            this.dataSource = original.getDataSource().orElse(null);
            this.externalDataSourceId = original.getExternalDataSourceId().orElse(null);
            this.analyticDevice = original.getAnalyticDevice();
            // Copies the elements into the builder's own HashSet rather than sharing the
            // original's set. The built entity gets a separate set holding the same elements.
            addAnalyticBehaviors(original.getAnalyticBehaviors());
            // Overwrites the now() default with the original's timestamp.
            this.lastModified = original.getLastModified();
        }

        /**
         * @param analyticSessionId {@link Long}
         * @return {@link Builder}
         */
        public Builder analyticSessionId(final Long analyticSessionId) {
            this.analyticSessionId = analyticSessionId;
            return this;
        }

        /**
         * @param id {@link String}
         * @return {@link Builder}
         */
        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        /**
         * @param dataEncodingId {@link String}
         * @return {@link Builder}
         */
        public Builder dataEncodingId(final String dataEncodingId) {
            this.dataEncodingId = dataEncodingId;
            return this;
        }

        /**
         * @param source {@link URI}
         * @return {@link Builder}
         */
        public Builder source(final URI source) {
            this.source = source;
            return this;
        }

        /**
         * @param dataSource {@link DataSourceInfo}
         * @return {@link Builder}
         */
        public Builder dataSource(final DataSourceInfo dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        /**
         * @param externalDataSourceId {@link String}
         * @return {@link Builder}
         */
        public Builder externalDataSourceId(final String externalDataSourceId) {
            this.externalDataSourceId = externalDataSourceId;
            return this;
        }

        /**
         * @param analyticDevice {@link DeviceInfo}
         * @return {@link Builder}
         */
        public Builder analyticDevice(final DeviceInfo analyticDevice) {
            this.analyticDevice = analyticDevice;
            return this;
        }

        /**
         * @param analyticBehaviors {@link AnalyticBehaviorInfo}
         * @return {@link Builder}
         */
        public Builder addAnalyticBehaviors(final AnalyticBehaviorInfo analyticBehaviors) {
            this.analyticBehaviors.add(analyticBehaviors);
            return this;
        }

        /**
         * @param analyticBehaviors {@link Collection< AnalyticBehaviorInfo >}
         * @return {@link Builder}
         */
        public Builder addAnalyticBehaviors(final Collection<AnalyticBehaviorInfo> analyticBehaviors) {
            // Adds every element of the given collection to the builder's set; duplicates already
            // present are kept once by the HashSet.
            this.analyticBehaviors.addAll(analyticBehaviors);
            return this;
        }

        /**
         * @param analyticBehaviors {@link AnalyticBehaviorInfo}
         * @return {@link Builder}
         */
        public Builder removeAnalyticBehaviors(final AnalyticBehaviorInfo analyticBehaviors) {
            this.analyticBehaviors.remove(analyticBehaviors);
            return this;
        }

        /**
         * @return {@link Builder}
         */
        public Builder clearAnalyticBehaviors() {
            analyticBehaviors.clear();
            return this;
        }

        /**
         * @param lastModified {@link DateTime}
         * @return {@link Builder}
         */
        public Builder lastModified(final DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * @return {@link AnalyticSessionInfo}
         */
        public AnalyticSessionInfo build() {
            // Runs the constructor's checks, so this throws NullPointerException if id or
            // analyticDevice was never set, or if lastModified was set to null. The builder's set
            // is passed itself, so two build() calls yield entities sharing one set, and later
            // builder add or remove calls change it.
            return new AnalyticSessionInfo(analyticSessionId, id, dataEncodingId, source, dataSource, externalDataSourceId, analyticDevice, analyticBehaviors, lastModified);
        }
    }

    /**
     * @param other - {@link AnalyticSessionInfo}
     * @return true if data of the other AnalyticSessionInfo object and this one are equal to each other
     */
    @Override
    public boolean equals(final Object other) {
        // Same instance is equal without comparing fields.
        if (this == other) {
            return true;
        } else if (! (other instanceof AnalyticSessionInfo)) {
            return false;
        }

        final AnalyticSessionInfo that = (AnalyticSessionInfo) other;

        // analyticBehaviors is left out, so two sessions differing only in their behaviors compare
        // equal, and comparison does not read the collection.
        return Objects.equal(this.analyticSessionId, that.analyticSessionId) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.dataEncodingId, that.dataEncodingId) &&
                Objects.equal(this.source, that.source) &&
                Objects.equal(this.dataSource, that.dataSource) &&
                Objects.equal(this.externalDataSourceId, that.externalDataSourceId) &&
                Objects.equal(this.analyticDevice, that.analyticDevice) &&
                Objects.equal(this.lastModified, that.lastModified);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields equals compares, so equal objects hash alike. Because the
        // generated key is included, a new entity's hash changes once that key is assigned.
        return Objects.hashCode(
                analyticSessionId,
                id,
                dataEncodingId,
                source,
                dataSource,
                externalDataSourceId,
                analyticDevice,
                lastModified
        );
    }

    @Override
    public String toString() {
        // omitNullValues drops unset properties from the text; behaviors are never printed.
        return MoreObjects.toStringHelper(AnalyticSessionInfo.class)
                .add("analyticSessionId", analyticSessionId)
                .add("id", id)
                .add("dataEncodingId", dataEncodingId)
                .add("source", source)
                .add("dataSource", dataSource)
                .add("externalDataSourceId", externalDataSourceId)
                .add("analyticDevice", analyticDevice)
                .add("lastModified", lastModified)
                .omitNullValues()
                .toString();
    }

    /**
     * Creates builder to build {@link AnalyticSessionInfo}.
     * @return created builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates builder to build {@link AnalyticSessionInfo} from original object.
     * @param copy {@link AnalyticSessionInfo} to copy
     * @return {@link AnalyticSessionInfo} builder
     */
    public static Builder builder(AnalyticSessionInfo copy) {
        return new Builder(copy);
    }

    @Override
    public Operation<AnalyticSessionInfo> identity() {
        // Identity rests on the generated key alone and passes its current value, which is null
        // before the key is assigned.
        return Field.ANALYTIC_SESSION_ID.isEqualTo(analyticSessionId);
    }

    @Override
    public AnalyticSessionInfo shadow() {
        //create a shadow copy without the generated id and the relationships
        final AnalyticSessionInfo shadow = new AnalyticSessionInfo();
        // Built through the no-argument constructor, so the required-field checks do not run and
        // analyticDevice and analyticBehaviors can stay null. Only the scalar columns are copied.
        shadow.analyticSessionId = null;
        shadow.id = this.id;
        shadow.dataEncodingId = this.dataEncodingId;
        shadow.source = this.source;
        shadow.dataSource = null;
        shadow.externalDataSourceId = this.externalDataSourceId;
        shadow.analyticDevice = null;
        shadow.analyticBehaviors = null;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    @Override
    public AnalyticSessionInfo merge(final EntityBase that) {
        // Throws IllegalArgumentException for any other entity type, and for null, before casting.
        Preconditions.checkArgument(that instanceof AnalyticSessionInfo);
        return merge((AnalyticSessionInfo) that);
    }

    public AnalyticSessionInfo merge(final AnalyticSessionInfo that) {
        // Requests every Field, but only the five scalar fields handled below are actually copied.
        return merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only ID, DATA_ENCODING_ID, SOURCE, EXT_DATA_SOURCE_ID and LAST_MODIFIED are honored; any
     * other Field in the set is ignored. For example, merging with EnumSet.of(SOURCE, DATA_SOURCE)
     * changes only source.
     */
    public AnalyticSessionInfo merge(final AnalyticSessionInfo that, final Set<Field> fieldsToMerge) {

        if (fieldsToMerge.contains(Field.ID)) {
            // Reads the other entity's fields directly, so a null there overwrites the value here.
            // Each copy goes through the setter, so the modified hook fires once per merged field.
            setId(that.id);
        }
        if (fieldsToMerge.contains(Field.DATA_ENCODING_ID)) {
            setDataEncodingId(that.dataEncodingId);
        }
        if (fieldsToMerge.contains(Field.SOURCE)) {
            setSource(that.source);
        }
        if (fieldsToMerge.contains(Field.EXT_DATA_SOURCE_ID)) {
            setExternalDataSourceId(that.externalDataSourceId);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            setLastModified(that.lastModified);
        }
        return this;
    }
}
