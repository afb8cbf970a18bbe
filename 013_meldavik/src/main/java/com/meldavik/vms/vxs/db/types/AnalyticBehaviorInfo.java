/*
 * Maps one row of the analytic_behavior table to a mutable JPA entity. The nested Field enum
 * describes each of the twelve persistent properties by pairing a name and type with its getter
 * and setter, so generic code can read and write columns by constant. Instances come either from
 * the checked constructor, usually through Builder, which fills defaults and refuses null required
 * fields, or from the persistence provider through the no-argument constructor. Every setter
 * reports the old and new value to the inherited modified method before storing, and merge copies
 * chosen fields from another instance through those same setters. shadow gives a detached copy
 * without key or session, and identity gives an expression that selects this row by its generated
 * key.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DateTimeConverter;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.AnalyticBehaviorTypeEnum;
import com.meldavik.vms.serenity.types.AnalyticObjectTypeEnum;
import com.meldavik.vms.serenity.types.ObjectCounter;
import com.meldavik.vms.serenity.types.ObjectZone;
import com.meldavik.vms.util.expressions.Operation;

import java.util.Optional;
import java.util.Set;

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

import org.joda.time.DateTime;

/**
 * Rows are loaded in batches of up to 555; the inherited getId contract is met by the string id
 * field, not by the numeric generated key.
 */
@Entity
@Table(name = "analytic_behavior")
@org.hibernate.annotations.BatchSize(size = 555)
public class AnalyticBehaviorInfo extends com.meldavik.vms.db.api.EntityWithId {
    /**
     * Each constant lists, in order, the property name, its Java type, whether it may be null,
     * whether it is a join to another entity, and getter and setter references. For nullable
     * properties the accessor yields an Optional, so a value read through NAME's getAccessor is an
     * Optional<String>, while NAME's getSetter expects a bare String.
     */
    public static enum Field implements DbField<AnalyticBehaviorInfo> {
ANALYTIC_BEHAVIOR_ID("analyticBehaviorId", Long.class, true, false, AnalyticBehaviorInfo::getAnalyticBehaviorId,
AnalyticBehaviorInfo::setAnalyticBehaviorId),
ID("id", String.class, false, false, AnalyticBehaviorInfo::getId,
AnalyticBehaviorInfo::setId),
BEHAVIOR_TYPE("behaviorType", AnalyticBehaviorTypeEnum.class, false, false, AnalyticBehaviorInfo::getBehaviorType,
AnalyticBehaviorInfo::setBehaviorType),
ENABLED("enabled", Boolean.class, false, false, AnalyticBehaviorInfo::isEnabled,
AnalyticBehaviorInfo::setEnabled),
NAME("name", String.class, true, false, AnalyticBehaviorInfo::getName,
AnalyticBehaviorInfo::setName),
OBJECT_COUNTER("objectCounter", ObjectCounter.class, true, false, AnalyticBehaviorInfo::getObjectCounter,
AnalyticBehaviorInfo::setObjectCounter),
OBJECT_ZONE("objectZone", ObjectZone.class, true, false, AnalyticBehaviorInfo::getObjectZone,
AnalyticBehaviorInfo::setObjectZone),
OBJECT_TYPE("objectType", AnalyticObjectTypeEnum.class, false, false, AnalyticBehaviorInfo::getObjectType,
AnalyticBehaviorInfo::setObjectType),
SENSITIVITY("sensitivity", Integer.class, false, false, AnalyticBehaviorInfo::getSensitivity,
AnalyticBehaviorInfo::setSensitivity),
SEVERITY("severity", Integer.class, true, false, AnalyticBehaviorInfo::getSeverity,
AnalyticBehaviorInfo::setSeverity),
/**
 * The only join constant; the session is a separate entity reached through the analytic_session_id
 * column.
 */
ANALYTIC_SESSION("analyticSession", AnalyticSessionInfo.class, false, true, AnalyticBehaviorInfo::getAnalyticSession,
AnalyticBehaviorInfo::setAnalyticSession),
LAST_MODIFIED("lastModified", DateTime.class, false, false, AnalyticBehaviorInfo::getLastModified,
AnalyticBehaviorInfo::setLastModified);
private final String name;
        private final Class<?> type;
        private final java.util.function.Function<AnalyticBehaviorInfo, Object> accessor;
        private final java.util.function.BiConsumer<AnalyticBehaviorInfo, Object> setter;
        /**
         * True for exactly the five properties whose getters return Optional and whose null the
         * constructor accepts: the generated key, name, objectCounter, objectZone and severity.
         */
        private final boolean optional;
        private final boolean isJoin;
        /**
         * The type parameter V lets each setter reference keep its own parameter type where the
         * constant is declared, while all constants share this one constructor.
         */
        private <V> Field(String name,
        Class<?> type,
        boolean optional,
        boolean isJoin,
        java.util.function.Function<AnalyticBehaviorInfo, Object> accessor,
        java.util.function.BiConsumer<AnalyticBehaviorInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            // The stored setter accepts any Object after this unchecked cast, so a value of the
            // wrong type compiles and fails with ClassCastException only when the setter runs.
            this.setter = (java.util.function.BiConsumer<AnalyticBehaviorInfo, Object>)setter;
        }
        public String getName() {
            return name;
        }
        public Class<?> getType() {
            return type;
        }
        public boolean isOptional() {
            return optional;
        }
        public boolean isJoin() {
            return isJoin;
        }
        @Override
        public Class<AnalyticBehaviorInfo> getEntityClass() {
            return AnalyticBehaviorInfo.class;
        }
        public java.util.function.Function<AnalyticBehaviorInfo, Object> getAccessor() {
            return accessor;
        }
        @Override
        public java.util.function.BiConsumer<AnalyticBehaviorInfo, Object> getSetter() {
            return setter;
        }
    }
    /**
     * The key is drawn from the sequence one value at a time (allocationSize 1); it may be null
     * before the row is persisted, which is why the constructor does not check it.
     */
    @Id
@SequenceGenerator(name = "analytic_behavior_analytic_behavior_id_seq", sequenceName = "analytic_behavior_analytic_behavior_id_seq", allocationSize = 1)
@GeneratedValue(generator = "analytic_behavior_analytic_behavior_id_seq", strategy = GenerationType.SEQUENCE)
@Column(name = "analytic_behavior_id")
private Long analyticBehaviorId;
    private String id;
    /**
     * Enum values pass through a converter, so the stored column form is whatever the converter
     * defines, not the default JPA enum mapping.
     */
    @Convert(converter = Converters.AnalyticBehaviorTypeEnumConverter.class)
@Column(name = "behavior_type")
private AnalyticBehaviorTypeEnum behaviorType;
    private Boolean enabled;
    private String name;
    /**
     * Stored in a single column through ObjectCounterConverter; objectZone just below follows the
     * same pattern with its own converter.
     */
    @Column(name = "object_counter")
    @Convert(converter = ObjectCounterConverter.class)
private ObjectCounter objectCounter;
    @Column(name = "object_zone")
    @Convert(converter = ObjectZoneConverter.class)
private ObjectZone objectZone;
    @Convert(converter = Converters.AnalyticObjectTypeEnumConverter.class)
@Column(name = "object_type")
private AnalyticObjectTypeEnum objectType;
    private Integer sensitivity;
    private Integer severity;
    /**
     * Eager fetch means loading a behavior also loads its session in the same operation.
     */
    @org.hibernate.annotations.BatchSize(size = 555)
@ManyToOne(fetch = FetchType.EAGER)
@JoinColumn(name = "analytic_session_id")
private AnalyticSessionInfo analyticSession;
    /**
     * Joda DateTime has no built-in JPA mapping, so DateTimeConverter handles the conversion to
     * and from the column.
     */
    @Convert(converter = DateTimeConverter.class)
@Column(name = "last_modified")
private DateTime lastModified;
    /**
     * Used by the persistence provider; it runs no null checks, so an instance made here holds
     * nulls until its fields are populated.
     */
    protected AnalyticBehaviorInfo() {
        super();
    }
     
    /**
     * Required values are checked in declaration order with Preconditions.checkNotNull, so the
     * first null among id, behaviorType, enabled, objectType, sensitivity, analyticSession and
     * lastModified throws NullPointerException naming that field. The generated key, name,
     * objectCounter, objectZone and severity may be null.
     */
    public AnalyticBehaviorInfo(
    Long analyticBehaviorId, 
    String id, 
    AnalyticBehaviorTypeEnum behaviorType, 
    Boolean enabled, 
    String name, 
    ObjectCounter objectCounter, 
    ObjectZone objectZone, 
    AnalyticObjectTypeEnum objectType, 
    Integer sensitivity, 
    Integer severity, 
    AnalyticSessionInfo analyticSession, 
    DateTime lastModified) {
        this.analyticBehaviorId = analyticBehaviorId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(behaviorType, "behaviorType (AnalyticBehaviorTypeEnum) is a required field");
        this.behaviorType = behaviorType;
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        this.name = name;
        this.objectCounter = objectCounter;
        this.objectZone = objectZone;
        Preconditions.checkNotNull(objectType, "objectType (AnalyticObjectTypeEnum) is a required field");
        this.objectType = objectType;
        Preconditions.checkNotNull(sensitivity, "sensitivity (Integer) is a required field");
        this.sensitivity = sensitivity;
        this.severity = severity;
        Preconditions.checkNotNull(analyticSession, "analyticSession (AnalyticSessionInfo) is a required field");
        this.analyticSession = analyticSession;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }
    
    public Optional<Long> getAnalyticBehaviorId() {
        return Optional.ofNullable(analyticBehaviorId);
    }
    /**
     * Returns the string id rather than the generated numeric key.
     */
    @Override
    public String getId() {
        return id;
    }
    public AnalyticBehaviorTypeEnum getBehaviorType() {
        return behaviorType;
    }
    public Boolean isEnabled() {
        return enabled;
    }
    /**
     * Nullable properties are wrapped in Optional, while required ones are returned raw. Those raw
     * values may still be null if the instance came from the no-argument constructor or shadow, or
     * if a setter stored null.
     */
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }
    public Optional<ObjectCounter> getObjectCounter() {
        return Optional.ofNullable(objectCounter);
    }
    public Optional<ObjectZone> getObjectZone() {
        return Optional.ofNullable(objectZone);
    }
    public AnalyticObjectTypeEnum getObjectType() {
        return objectType;
    }
    public Integer getSensitivity() {
        return sensitivity;
    }
    public Optional<Integer> getSeverity() {
        return Optional.ofNullable(severity);
    }
    public AnalyticSessionInfo getAnalyticSession() {
        return analyticSession;
    }
    public DateTime getLastModified() {
        return lastModified;
    }
    /**
     * Each setter passes the previous value, the new value and its Field constant to the inherited
     * modified method before overwriting, because after the assignment the previous value is gone.
     * Setters skip the constructor's null checks and return this for chaining.
     */
    public AnalyticBehaviorInfo setAnalyticBehaviorId(Long analyticBehaviorId) {
        modified(this.analyticBehaviorId, analyticBehaviorId, Field.ANALYTIC_BEHAVIOR_ID);
        this.analyticBehaviorId = analyticBehaviorId;
        return this;
    }
    public AnalyticBehaviorInfo setId(String id) {
        modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }
    public AnalyticBehaviorInfo setBehaviorType(AnalyticBehaviorTypeEnum behaviorType) {
        modified(this.behaviorType, behaviorType, Field.BEHAVIOR_TYPE);
        this.behaviorType = behaviorType;
        return this;
    }
    public AnalyticBehaviorInfo setEnabled(Boolean enabled) {
        modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }
    public AnalyticBehaviorInfo setName(String name) {
        modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }
    public AnalyticBehaviorInfo setObjectCounter(ObjectCounter objectCounter) {
        modified(this.objectCounter, objectCounter, Field.OBJECT_COUNTER);
        this.objectCounter = objectCounter;
        return this;
    }
    public AnalyticBehaviorInfo setObjectZone(ObjectZone objectZone) {
        modified(this.objectZone, objectZone, Field.OBJECT_ZONE);
        this.objectZone = objectZone;
        return this;
    }
    public AnalyticBehaviorInfo setObjectType(AnalyticObjectTypeEnum objectType) {
        modified(this.objectType, objectType, Field.OBJECT_TYPE);
        this.objectType = objectType;
        return this;
    }
    public AnalyticBehaviorInfo setSensitivity(Integer sensitivity) {
        modified(this.sensitivity, sensitivity, Field.SENSITIVITY);
        this.sensitivity = sensitivity;
        return this;
    }
    public AnalyticBehaviorInfo setSeverity(Integer severity) {
        modified(this.severity, severity, Field.SEVERITY);
        this.severity = severity;
        return this;
    }
    public AnalyticBehaviorInfo setAnalyticSession(AnalyticSessionInfo analyticSession) {
        modified(this.analyticSession, analyticSession, Field.ANALYTIC_SESSION);
        this.analyticSession = analyticSession;
        return this;
    }
    public AnalyticBehaviorInfo setLastModified(DateTime lastModified) {
        modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }
    /**
     * Collects values for the checked constructor. Defaults are enabled true and sensitivity 50,
     * and lastModified is fixed when the Builder is created, not when build runs.
     */
    public static class Builder {
        private Long analyticBehaviorId;
        private String id;
        private AnalyticBehaviorTypeEnum behaviorType;
        private Boolean enabled = true;
        private String name;
        private ObjectCounter objectCounter;
        private ObjectZone objectZone;
        private AnalyticObjectTypeEnum objectType;
        private Integer sensitivity = 50;
        private Integer severity;
        private AnalyticSessionInfo analyticSession;
        private DateTime lastModified = DateTime.now();
        
        public Builder() {
        }
        /**
         * Copies every field from an existing instance, unwrapping the Optional getters back to
         * null. builder(x).build() therefore yields an object equal to x, provided x's required
         * fields are non-null.
         */
        public Builder(final AnalyticBehaviorInfo original) {
            this.analyticBehaviorId = original.getAnalyticBehaviorId().orElse(null);
            this.id = original.getId();
            this.behaviorType = original.getBehaviorType();
            this.enabled = original.isEnabled();
            this.name = original.getName().orElse(null);
            this.objectCounter = original.getObjectCounter().orElse(null);
            this.objectZone = original.getObjectZone().orElse(null);
            this.objectType = original.getObjectType();
            this.sensitivity = original.getSensitivity();
            this.severity = original.getSeverity().orElse(null);
            this.analyticSession = original.getAnalyticSession();
            this.lastModified = original.getLastModified();
        }
       /**
        * Builder setters store values without checks; a null in a required field is rejected only
        * when build calls the constructor.
        */
       public Builder analyticBehaviorId(Long analyticBehaviorId) {
            this.analyticBehaviorId = analyticBehaviorId;
            return this;
        }
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        public Builder behaviorType(AnalyticBehaviorTypeEnum behaviorType) {
            this.behaviorType = behaviorType;
            return this;
        }
        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }
        public Builder name(String name) {
            this.name = name;
            return this;
        }
        public Builder objectCounter(ObjectCounter objectCounter) {
            this.objectCounter = objectCounter;
            return this;
        }
        public Builder objectZone(ObjectZone objectZone) {
            this.objectZone = objectZone;
            return this;
        }
        public Builder objectType(AnalyticObjectTypeEnum objectType) {
            this.objectType = objectType;
            return this;
        }
        public Builder sensitivity(Integer sensitivity) {
            this.sensitivity = sensitivity;
            return this;
        }
        public Builder severity(Integer severity) {
            this.severity = severity;
            return this;
        }
        public Builder analyticSession(AnalyticSessionInfo analyticSession) {
            this.analyticSession = analyticSession;
            return this;
        }
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }
        /**
         * Validation is left to the constructor. For example, builder().id("a").build() throws
         * NullPointerException for behaviorType, because id passes and the defaults cover only
         * enabled, sensitivity and lastModified.
         */
        public AnalyticBehaviorInfo build() {
            return new AnalyticBehaviorInfo(
            this.analyticBehaviorId, 
            this.id, 
            this.behaviorType, 
            this.enabled, 
            this.name, 
            this.objectCounter, 
            this.objectZone, 
            this.objectType, 
            this.sensitivity, 
            this.severity, 
            this.analyticSession, 
            this.lastModified);
        }
    }
    /**
     * Compares all twelve fields, including the generated key, the session (through its own
     * equals) and lastModified. Two objects with the same content are therefore unequal if only
     * one has a key or their timestamps differ; subclasses pass the instanceof test.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {  return true; } 
        if (!(other instanceof AnalyticBehaviorInfo)) {  return false; }
        final AnalyticBehaviorInfo that = (AnalyticBehaviorInfo)other;
        return Objects.equal(this.analyticBehaviorId, that.analyticBehaviorId) &&
Objects.equal(this.id, that.id) &&
Objects.equal(this.behaviorType, that.behaviorType) &&
Objects.equal(this.enabled, that.enabled) &&
Objects.equal(this.name, that.name) &&
Objects.equal(this.objectCounter, that.objectCounter) &&
Objects.equal(this.objectZone, that.objectZone) &&
Objects.equal(this.objectType, that.objectType) &&
Objects.equal(this.sensitivity, that.sensitivity) &&
Objects.equal(this.severity, that.severity) &&
Objects.equal(this.analyticSession, that.analyticSession) &&
Objects.equal(this.lastModified, that.lastModified);
    }
    /**
     * Hashes the same twelve fields as equals, so any setter call can change the hash of an
     * instance already stored in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.analyticBehaviorId, 
this.id, 
this.behaviorType, 
this.enabled, 
this.name, 
this.objectCounter, 
this.objectZone, 
this.objectType, 
this.sensitivity, 
this.severity, 
this.analyticSession, 
this.lastModified);
    }
    /**
     * Null fields are left out of the text, and the session appears through its own toString.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AnalyticBehaviorInfo.class)
            .add("analyticBehaviorId", analyticBehaviorId)
.add("id", id)
.add("behaviorType", behaviorType)
.add("enabled", enabled)
.add("name", name)
.add("objectCounter", objectCounter)
.add("objectZone", objectZone)
.add("objectType", objectType)
.add("sensitivity", sensitivity)
.add("severity", severity)
.add("analyticSession", analyticSession)
.add("lastModified", lastModified)
            .omitNullValues()
            .toString();
    }
    public static Builder builder() {
        return new Builder();
    }
    public static Builder builder(final AnalyticBehaviorInfo copy) {
        return new Builder(copy);
    }
    /**
     * Builds a match on the generated key through its Field constant, using the key as is even
     * when it is null. The raw cast adapts the result to Operation<AnalyticBehaviorInfo>.
     */
    @Override
    public Operation<AnalyticBehaviorInfo> identity() {
        return (Operation)Field.ANALYTIC_BEHAVIOR_ID.isEqualTo(this.analyticBehaviorId);
    }
    /**
     * Built through the no-argument constructor and direct field writes, so no null checks run and
     * modified is never called. The key and session are cleared, while the other fields share the
     * same object references as this instance.
     */
    @Override
    public AnalyticBehaviorInfo shadow() {
        final AnalyticBehaviorInfo shadow = new AnalyticBehaviorInfo();
        shadow.analyticBehaviorId = null;
        shadow.id = this.id;
        shadow.behaviorType = this.behaviorType;
        shadow.enabled = this.enabled;
        shadow.name = this.name;
        shadow.objectCounter = this.objectCounter;
        shadow.objectZone = this.objectZone;
        shadow.objectType = this.objectType;
        shadow.sensitivity = this.sensitivity;
        shadow.severity = this.severity;
        shadow.analyticSession = null;
        shadow.lastModified = this.lastModified;
        return shadow;
    }
    /**
     * A null or differently typed argument fails the instanceof test and throws
     * IllegalArgumentException before the narrowing cast.
     */
    @Override
    public AnalyticBehaviorInfo merge(final EntityBase that) {
        Preconditions.checkArgument(that instanceof AnalyticBehaviorInfo);
        return merge((AnalyticBehaviorInfo)that);
    }
    /**
     * Requests every Field constant through EnumSet.allOf; the three-argument merge decides which
     * of them are actually copied.
     */
    public AnalyticBehaviorInfo merge(final AnalyticBehaviorInfo that) {
        return merge(that, java.util.EnumSet.allOf(Field.class));
    }
    /**
     * Copies each listed field from that into this through the setters, so every copy is reported
     * to modified. Values are taken as they are, so merging a that whose name is null empties name
     * here. ANALYTIC_BEHAVIOR_ID and ANALYTIC_SESSION are never copied even when listed, so this
     * instance keeps its own key and session.
     */
    public AnalyticBehaviorInfo merge(final AnalyticBehaviorInfo that, final Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.BEHAVIOR_TYPE)) {
            this.setBehaviorType(that.behaviorType);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            this.setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.OBJECT_COUNTER)) {
            this.setObjectCounter(that.objectCounter);
        }
        if (fieldsToMerge.contains(Field.OBJECT_ZONE)) {
            this.setObjectZone(that.objectZone);
        }
        if (fieldsToMerge.contains(Field.OBJECT_TYPE)) {
            this.setObjectType(that.objectType);
        }
        if (fieldsToMerge.contains(Field.SENSITIVITY)) {
            this.setSensitivity(that.sensitivity);
        }
        if (fieldsToMerge.contains(Field.SEVERITY)) {
            this.setSeverity(that.severity);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        // Returns this same instance, now changed, rather than a new object.
        return this;
    }
    }
