/*
 * Maps one row of rule_trigger to a JPA entity: a trigger belonging to a rule, with an optional
 * situation type, a required resource type and an optional resource id. The parent reference owns
 * the rule_id join column, so setting parent is what links a trigger to a rule, and the rule's
 * triggers set only reflects that link. Setters pass the old and new values with a Field constant
 * to modified before assigning, and Field exposes each property to generic code. Builder ends in
 * the checking constructor, while shadow and merge work on the three descriptive values only.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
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

@Entity
@Table(name = "rule_trigger")
@BatchSize(size = 555)
public class RuleTriggerInfo extends EntityBase {

    @Id
    @SequenceGenerator(name = "rule_trigger_rule_trigger_id_seq", sequenceName = "rule_trigger_rule_trigger_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "rule_trigger_rule_trigger_id_seq")
    @Column(name = "rule_trigger_id")
    private Long primaryKey;

    /**
     * Written to rule_id and loaded lazily; the public constructor requires it, so only shadow and
     * the protected constructor leave it null.
     */
    @BatchSize(size = 555)
    @JoinColumn(name = "rule_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private RuleInfo parent;

    @Column(name = "situation_type")
    private String situationType;

    /**
     * Stored through Converters.ResourceTypeEnumConverter rather than a plain enum mapping; the
     * public constructor requires a value.
     */
    @Column(name = "resource_type")
    @Convert(converter = Converters.ResourceTypeEnumConverter.class)
    private ResourceTypeEnum resourceType;

    @Column(name = "resource_id")
    private String resourceId;

    /**
     * Enum to allow type safe extraction of fields
     */
    public static enum Field implements DbField<RuleTriggerInfo> {
        /**
         * Arguments follow the same order as RuleInfo.Field. PARENT is marked as a join yet,
         * unlike the collection constants in RuleInfo, has a setter, so generic code can relink a
         * trigger through it.
         */
        RULE_TRIGGER_ID("primaryKey", Long.class, true, false, RuleTriggerInfo::getPrimaryKey, RuleTriggerInfo::setPrimaryKey), //
        PARENT("parent", RuleInfo.class, false, true, RuleTriggerInfo::getParent, RuleTriggerInfo::setParent), //
        SITUATION_TYPE("situationType", String.class, true, false, RuleTriggerInfo::getSituationType, RuleTriggerInfo::setSituationType), //
        RESOURCE_TYPE("resourceType", ResourceTypeEnum.class, false, false, RuleTriggerInfo::getResourceType, RuleTriggerInfo::setResourceType), //
        RESOURCE_ID("resourceId", String.class, true, false, RuleTriggerInfo::getResourceId, RuleTriggerInfo::setResourceId);

        private final String name;
        private final Class<?> type;
        private final Function<RuleTriggerInfo, Object> accessor;
        private final BiConsumer<RuleTriggerInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * As in RuleInfo.Field, V admits typed setter references, and the cast moves the type
         * check to the moment the setter is called.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<RuleTriggerInfo, Object> accessor,
                BiConsumer<RuleTriggerInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<RuleTriggerInfo, Object>) setter;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public Class<?> getType() {
            return this.type;
        }

        @Override
        public boolean isOptional() {
            return optional;
        }

        @Override
        public boolean isJoin() {
            return this.isJoin;
        }

        @Override
        public Class<RuleTriggerInfo> getEntityClass() {
            return RuleTriggerInfo.class;
        }

        public Function<RuleTriggerInfo, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public BiConsumer<RuleTriggerInfo, Object> getSetter() {
            return this.setter;
        }
    }

    /**
     * Used for JPA instantiation and by shadow; nothing is checked, so parent and resourceType
     * start null.
     */
    protected RuleTriggerInfo() {
        super();
    }

    /**
     * A null parent or resourceType throws NullPointerException naming the field; the new trigger
     * is linked only through parent and is not added to that rule's triggers set here.
     */
    public RuleTriggerInfo(//
            Long primaryKey, //
            RuleInfo parent, //
            String situationType, //
            ResourceTypeEnum resourceType, //
            String resourceId //
    ) {
        super();
        this.primaryKey = primaryKey;
        Preconditions.checkNotNull(parent, "parent (RuleInfo) is a required field");
        this.parent = parent;
        this.situationType = situationType;
        Preconditions.checkNotNull(resourceType, "resourceType (ResourceTypeEnum) is a required field");
        this.resourceType = resourceType;
        this.resourceId = resourceId;
    }

    public Optional<Long> getPrimaryKey() {
        return Optional.ofNullable(primaryKey);
    }

    /**
     * May return an uninitialized lazy proxy, and reading its state needs an open session.
     */
    public RuleInfo getParent() {
        return parent;
    }

    public Optional<String> getSituationType() {
        return Optional.ofNullable(situationType);
    }

    public ResourceTypeEnum getResourceType() {
        return resourceType;
    }

    public Optional<String> getResourceId() {
        return Optional.ofNullable(resourceId);
    }

    /**
     * Each setter passes the old and new values with its Field to modified before assigning;
     * setParent relinks the trigger to another rule when the change is flushed, and changing
     * situationType, resourceType or resourceId changes the hash.
     */
    public RuleTriggerInfo setPrimaryKey(Long primaryKey) {
        this.modified(this.primaryKey, primaryKey, Field.RULE_TRIGGER_ID);
        this.primaryKey = primaryKey;
        return this;
    }

    public RuleTriggerInfo setParent(RuleInfo parent) {
        this.modified(this.parent, parent, Field.PARENT);
        this.parent = parent;
        return this;
    }

    public RuleTriggerInfo setSituationType(String situationType) {
        this.modified(this.situationType, situationType, Field.SITUATION_TYPE);
        this.situationType = situationType;
        return this;
    }

    public RuleTriggerInfo setResourceType(ResourceTypeEnum resourceType) {
        this.modified(this.resourceType, resourceType, Field.RESOURCE_TYPE);
        this.resourceType = resourceType;
        return this;
    }

    public RuleTriggerInfo setResourceId(String resourceId) {
        this.modified(this.resourceId, resourceId, Field.RESOURCE_ID);
        this.resourceId = resourceId;
        return this;
    }

    /**
     * No field has a default, so build throws NullPointerException until both parent and
     * resourceType are set.
     */
    public static class Builder {
        private Long primaryKey;
        private RuleInfo parent;
        private String situationType;
        private ResourceTypeEnum resourceType;
        private String resourceId;

        public Builder() {
            super();
        }

        /**
         * Copies the parent reference itself, so a trigger built from this points at the same
         * rule; the Optionals are unwrapped back to null.
         */
        public Builder(RuleTriggerInfo original) {
            super();
            this.primaryKey = original.getPrimaryKey().orElse(null);
            this.parent = original.getParent();
            this.situationType = original.getSituationType().orElse(null);
            this.resourceType = original.getResourceType();
            this.resourceId = original.getResourceId().orElse(null);
        }

        public Builder primaryKey(Long primaryKey) {
            this.primaryKey = primaryKey;
            return this;
        }

        public Builder parent(RuleInfo parent) {
            this.parent = parent;
            return this;
        }

        public Builder situationType(String situationType) {
            this.situationType = situationType;
            return this;
        }

        public Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder resourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public RuleTriggerInfo build() {
            return new RuleTriggerInfo(//
                    this.primaryKey, //
                    this.parent, //
                    this.situationType, //
                    this.resourceType, //
                    this.resourceId);
        }
    }

    /**
     * parent is left out of equality, hashing and toString. This avoids loading the lazy proxy and
     * avoids a cycle, since the rule's equality and hash include its triggers. primaryKey is also
     * left out of the hash, so a trigger held in its rule's set keeps its hash when a save assigns
     * the key.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RuleTriggerInfo)) {
            return false;
        }
        final RuleTriggerInfo that = (RuleTriggerInfo) other;
        // Two triggers with the same three values but different keys hash alike yet are unequal,
        // and a HashSet tells them apart through this comparison.
        return Objects.equal(this.primaryKey, that.primaryKey) //
                && Objects.equal(this.situationType, that.situationType) //
                && Objects.equal(this.resourceType, that.resourceType) //
                && Objects.equal(this.resourceId, that.resourceId);
    }

    @Override
    public int hashCode() {
        // The hash still changes when a setter runs. A trigger already held in a rule's HashSet
        // then ends up in the wrong bucket, and remove or contains can miss it.
        return Objects.hashCode(this.situationType, this.resourceType, this.resourceId);
    }

    /**
     * omitNullValues hides a null key, situation type or resource id.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RuleTriggerInfo.class) //
                .add("primaryKey", primaryKey) //
                .add("situationType", situationType) //
                .add("resourceType", resourceType) //
                .add("resourceId", resourceId) //
                .omitNullValues().toString();
    }

    public static RuleTriggerInfo.Builder builder() {
        return new RuleTriggerInfo.Builder();
    }

    public static RuleTriggerInfo.Builder builder(RuleTriggerInfo copy) {
        return new RuleTriggerInfo.Builder(copy);
    }

    /**
     * Like RuleInfo.identity, a match on the trigger's current primary key, cast through the raw
     * Operation type.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Operation<RuleTriggerInfo> identity() {
        return (Operation) Field.RULE_TRIGGER_ID.isEqualTo(this.primaryKey);
    }

    /**
     * Copies only the three descriptive values, with key and parent null; the shadow always hashes
     * like its source but equals it only while the source has no key.
     */
    @Override
    public RuleTriggerInfo shadow() {
        final RuleTriggerInfo shadow = new RuleTriggerInfo();
        shadow.primaryKey = null;
        shadow.parent = null;
        shadow.situationType = this.situationType;
        shadow.resourceType = this.resourceType;
        shadow.resourceId = this.resourceId;
        return shadow;
    }

    /**
     * Any argument that is not a RuleTriggerInfo, null included, fails with
     * IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    @Override
    public RuleTriggerInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof RuleTriggerInfo);
        return merge((RuleTriggerInfo) that);
    }

    public RuleTriggerInfo merge(RuleTriggerInfo that) {
        return this.merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Only SITUATION_TYPE, RESOURCE_TYPE and RESOURCE_ID are used; RULE_TRIGGER_ID and PARENT are
     * ignored, so a merge never changes the key or moves the trigger to another rule. Each copy
     * goes through its setter, so every change is reported.
     */
    public RuleTriggerInfo merge(RuleTriggerInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.SITUATION_TYPE)) {
            this.setSituationType(that.situationType);
        }
        if (fieldsToMerge.contains(Field.RESOURCE_TYPE)) {
            this.setResourceType(that.resourceType);
        }
        if (fieldsToMerge.contains(Field.RESOURCE_ID)) {
            this.setResourceId(that.resourceId);
        }
        return this;
    }
}
