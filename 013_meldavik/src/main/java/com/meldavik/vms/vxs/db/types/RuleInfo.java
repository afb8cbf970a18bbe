/*
 * Maps one row of the rule table to a JPA entity holding a rule's string id, name, enabled and
 * always-active flags, script text and modification time, plus its linked time tables, triggers
 * and responses. Every setter and collection mutator reports the change to the base class through
 * modified before it alters the field, naming the matching Field constant and, for the setters,
 * passing the previous value. Field describes each mapped property for generic code through its
 * name, type, flags, accessor and setter, and merge uses these constants to choose which scalar
 * values to copy from another rule. Builder fills defaults and ends in the checking public
 * constructor, while the protected no-argument constructor and shadow skip those checks.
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.hibernate.annotations.BatchSize;
import org.joda.time.DateTime;

@Entity
@Table(name = "rule")
@BatchSize(size = 555)
public class RuleInfo extends EntityWithId {

    /**
     * With allocationSize 1, each new key is one fetch from rule_rule_id_seq; the key stays null
     * until the entity is persisted or the key is set, which is why getPrimaryKey returns an
     * Optional.
     */
    @Id
    @SequenceGenerator(name = "rule_rule_id_seq", sequenceName = "rule_rule_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "rule_rule_id_seq")
    @Column(name = "rule_id")
    private Long primaryKey;

    /**
     * Business identifier, separate from the numeric primaryKey; the public constructor rejects
     * null, and getId and setId override EntityWithId members.
     */
    private String id;

    private String name;

    /**
     * Boxed flags, so an instance made by the protected constructor can report null, while the
     * public constructor requires both and Builder defaults them to TRUE and FALSE.
     */
    private Boolean enabled;

    @Column(name = "always_active")
    private Boolean alwaysActive;

    /**
     * Optional script text; equals, hashCode and merge include it, but toString leaves it out.
     */
    private String script;

    /**
     * Owning side of the many-to-many: rule_time_table rows are written from this set, which loads
     * lazily; equals, hashCode and toString leave it out, so two rules that differ only in time
     * tables compare equal.
     */
    @BatchSize(size = 555)
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "rule_time_table", joinColumns = @JoinColumn(name = "rule_id"), inverseJoinColumns = @JoinColumn(name = "time_table_id"))
    private Set<TimeTableInfo> timeTables;

    /**
     * Triggers are fetched eagerly and owned by the parent field of RuleTriggerInfo. This class
     * never writes the join column, so a trigger is linked only through its own parent. They are
     * removed with the rule.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.EAGER, cascade = CascadeType.REMOVE, mappedBy = "parent")
    private Set<RuleTriggerInfo> triggers;

    /**
     * The responses the rule runs when it fires; they are removed with the rule.
     */
    @BatchSize(size = 555)
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.REMOVE, mappedBy = "parent")
    private Set<ScriptResponseInfo> responses = new HashSet<>();

    /**
     * Joda DateTime is not a JPA basic type, so the column goes through DateTimeConverter; the
     * public constructor requires a value.
     */
    @Column(name = "last_modified")
    @Convert(converter = DateTimeConverter.class)
    private DateTime lastModified;

    /**
     * Enum to allow type safe extraction of fields
     */
    public static enum Field implements DbField<RuleInfo> {
        /**
         * Arguments are property name, Java type, optional, isJoin, accessor and setter. The
         * constants with optional true are exactly those whose getter returns an Optional, so the
         * NAME accessor yields Optional.empty() for a missing name while its setter takes the bare
         * String.
         */
        RULE_ID("primaryKey", Long.class, true, false, RuleInfo::getPrimaryKey, RuleInfo::setPrimaryKey), //
        ID("id", String.class, false, false, RuleInfo::getId, RuleInfo::setId), //
        NAME("name", String.class, true, false, RuleInfo::getName, RuleInfo::setName), //
        ENABLED("enabled", Boolean.class, false, false, RuleInfo::isEnabled, RuleInfo::setEnabled), //
        ALWAYS_ACTIVE("alwaysActive", Boolean.class, false, false, RuleInfo::isAlwaysActive, RuleInfo::setAlwaysActive), //
        SCRIPT("script", String.class, true, false, RuleInfo::getScript, RuleInfo::setScript), //
        /**
         * Both collection constants are joins with a null setter, so generic code gets null from
         * getSetter and has to change them through the add, remove, clear or set methods;
         * responses has no constant at all.
         */
        TIME_TABLES("timeTables", Set.class, false, true, RuleInfo::getTimeTables, null), //
        TRIGGERS("triggers", Set.class, false, true, RuleInfo::getTriggers, null), //
        LAST_MODIFIED("lastModified", DateTime.class, false, false, RuleInfo::getLastModified, RuleInfo::setLastModified);

        private final String name;
        private final Class<?> type;
        private final Function<RuleInfo, Object> accessor;
        private final BiConsumer<RuleInfo, Object> setter;
        private final boolean optional;
        private final boolean isJoin;

        /**
         * The type parameter V admits typed method references such as RuleInfo::setName, a
         * BiConsumer<RuleInfo, String>; the unchecked cast defers the type check to the call,
         * where a value of the wrong type fails with ClassCastException.
         */
        @SuppressWarnings("unchecked")
        private <V> Field(String name, Class<?> type, boolean optional, boolean isJoin, Function<RuleInfo, Object> accessor, BiConsumer<RuleInfo, V> setter) {
            this.name = name;
            this.type = type;
            this.optional = optional;
            this.isJoin = isJoin;
            this.accessor = accessor;
            this.setter = (BiConsumer<RuleInfo, Object>) setter;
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
        public Class<RuleInfo> getEntityClass() {
            return RuleInfo.class;
        }

        public Function<RuleInfo, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public BiConsumer<RuleInfo, Object> getSetter() {
            return this.setter;
        }
    }

    /**
     * Used for JPA instantiation and by shadow; it checks nothing, so every field stays null until
     * filled except responses, which starts as an empty set.
     */
    protected RuleInfo() {
        super();
    }

    /**
     * primaryKey, name and script may be null; any other null argument throws NullPointerException
     * whose message names the field. The sets are stored as given, so the caller's set instances
     * become the entity's own.
     */
    public RuleInfo(//
            Long primaryKey, String id, //
            String name, //
            Boolean enabled, //
            Boolean alwaysActive, //
            String script, //
            Set<TimeTableInfo> timeTables, //
            Set<RuleTriggerInfo> triggers, //
            DateTime lastModified //
    ) {
        super();
        this.primaryKey = primaryKey;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.name = name;
        Preconditions.checkNotNull(enabled, "enabled (Boolean) is a required field");
        this.enabled = enabled;
        Preconditions.checkNotNull(alwaysActive, "alwaysActive (Boolean) is a required field");
        this.alwaysActive = alwaysActive;
        this.script = script;
        Preconditions.checkNotNull(timeTables, "timeTables (Set<TimeTableInfo>) is a required field");
        this.timeTables = timeTables;
        Preconditions.checkNotNull(triggers, "triggers (Set<RuleTriggerInfo>) is a required field");
        this.triggers = triggers;
        Preconditions.checkNotNull(lastModified, "lastModified (DateTime) is a required field");
        this.lastModified = lastModified;
    }

    public Optional<Long> getPrimaryKey() {
        return Optional.ofNullable(primaryKey);
    }

    @Override
    public String getId() {
        return id;
    }

    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isAlwaysActive() {
        return alwaysActive;
    }

    public Optional<String> getScript() {
        return Optional.ofNullable(script);
    }

    /**
     * Returns a read-only view over the live set, so later add and remove calls show through it;
     * on a shadow, where the set is null, Collections.unmodifiableSet throws NullPointerException.
     */
    public Set<TimeTableInfo> getTimeTables() {
        return Collections.unmodifiableSet(this.timeTables);
    }

    public Set<RuleTriggerInfo> getTriggers() {
        return Collections.unmodifiableSet(this.triggers);
    }

    /**
     * Responses have no setter, constructor argument or Field constant, so this view shows what
     * JPA loaded, or the empty initial set.
     */
    public Set<ScriptResponseInfo> getResponses() {
        return Collections.unmodifiableSet(this.responses);
    }

    public DateTime getLastModified() {
        return lastModified;
    }

    /**
     * Each setter passes the old value, the new value and its Field to modified before assigning,
     * so the base class still sees the previous value; it returns this for chaining.
     */
    public RuleInfo setPrimaryKey(Long primaryKey) {
        this.modified(this.primaryKey, primaryKey, Field.RULE_ID);
        this.primaryKey = primaryKey;
        return this;
    }

    @Override
    public RuleInfo setId(String id) {
        this.modified(this.id, id, Field.ID);
        this.id = id;
        return this;
    }

    public RuleInfo setName(String name) {
        this.modified(this.name, name, Field.NAME);
        this.name = name;
        return this;
    }

    public RuleInfo setEnabled(Boolean enabled) {
        this.modified(this.enabled, enabled, Field.ENABLED);
        this.enabled = enabled;
        return this;
    }

    public RuleInfo setAlwaysActive(Boolean alwaysActive) {
        this.modified(this.alwaysActive, alwaysActive, Field.ALWAYS_ACTIVE);
        this.alwaysActive = alwaysActive;
        return this;
    }

    public RuleInfo setScript(String script) {
        this.modified(this.script, script, Field.SCRIPT);
        this.script = script;
        return this;
    }

    /**
     * Collection mutators pass only the Field because the set instance stays the same and there is
     * no old value to give; modified runs even when add or remove leaves the set unchanged.
     */
    public RuleInfo addTimeTables(TimeTableInfo timeTables) {
        this.modified(Field.TIME_TABLES);
        this.timeTables.add(timeTables);
        return this;
    }

    public RuleInfo addTimeTables(Collection<TimeTableInfo> timeTables) {
        this.modified(Field.TIME_TABLES);
        this.timeTables.addAll(timeTables);
        return this;
    }

    public RuleInfo removeTimeTables(TimeTableInfo timeTables) {
        this.modified(Field.TIME_TABLES);
        this.timeTables.remove(timeTables);
        return this;
    }

    public RuleInfo clearTimeTables() {
        this.modified(Field.TIME_TABLES);
        this.timeTables.clear();
        return this;
    }

    /**
     * Replaces the set instance itself and passes the old and new sets to modified; the new set is
     * stored as given, with no null check.
     */
    public RuleInfo setTimeTables(Set<TimeTableInfo> timeTables) {
        this.modified(this.timeTables, timeTables, Field.TIME_TABLES);
        this.timeTables = timeTables;
        return this;
    }

    public RuleInfo addTriggers(RuleTriggerInfo triggers) {
        this.modified(Field.TRIGGERS);
        this.triggers.add(triggers);
        return this;
    }

    public RuleInfo addTriggers(Collection<RuleTriggerInfo> triggers) {
        this.modified(Field.TRIGGERS);
        this.triggers.addAll(triggers);
        return this;
    }

    public RuleInfo removeTriggers(RuleTriggerInfo triggers) {
        this.modified(Field.TRIGGERS);
        this.triggers.remove(triggers);
        return this;
    }

    public RuleInfo clearTriggers() {
        this.modified(Field.TRIGGERS);
        this.triggers.clear();
        return this;
    }

    public RuleInfo setTriggers(Set<RuleTriggerInfo> triggers) {
        this.modified(this.triggers, triggers, Field.TRIGGERS);
        this.triggers = triggers;
        return this;
    }

    @Override
    public RuleInfo setLastModified(DateTime lastModified) {
        this.modified(this.lastModified, lastModified, Field.LAST_MODIFIED);
        this.lastModified = lastModified;
        return this;
    }

    /**
     * Only enabled, alwaysActive, the two sets and lastModified have defaults; id has none, so
     * build throws NullPointerException until id is set.
     */
    public static class Builder {
        private Long primaryKey;
        private String id;
        private String name;
        private Boolean enabled = Boolean.TRUE;
        private Boolean alwaysActive = Boolean.FALSE;
        private String script;
        private Set<TimeTableInfo> timeTables = new HashSet<>();
        private Set<RuleTriggerInfo> triggers = new HashSet<>();
        /**
         * Evaluated when the Builder is constructed, so a builder kept around stamps its creation
         * time, not the time build runs.
         */
        private DateTime lastModified = DateTime.now();

        public Builder() {
            super();
        }

        /**
         * Copies through the public getters and unwraps the Optionals back to null; addAll into
         * the builder's fresh HashSets gives the builder its own sets, so editing them never
         * touches the original's collections. Responses are not copied, and copying a shadow fails
         * at getTimeTables.
         */
        public Builder(RuleInfo original) {
            super();
            this.primaryKey = original.getPrimaryKey().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.enabled = original.isEnabled();
            this.alwaysActive = original.isAlwaysActive();
            this.script = original.getScript().orElse(null);
            this.addTimeTables(original.getTimeTables());
            this.addTriggers(original.getTriggers());
            this.lastModified = original.getLastModified();
        }

        public Builder primaryKey(Long primaryKey) {
            this.primaryKey = primaryKey;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder alwaysActive(Boolean alwaysActive) {
            this.alwaysActive = alwaysActive;
            return this;
        }

        public Builder script(String script) {
            this.script = script;
            return this;
        }

        public Builder addTimeTables(TimeTableInfo timeTables) {
            this.timeTables.add(timeTables);
            return this;
        }

        public Builder addTimeTables(Collection<TimeTableInfo> timeTables) {
            this.timeTables.addAll(timeTables);
            return this;
        }

        public Builder removeTimeTables(TimeTableInfo timeTables) {
            this.timeTables.remove(timeTables);
            return this;
        }

        public Builder clearTimeTables() {
            this.timeTables.clear();
            return this;
        }

        public Builder addTriggers(RuleTriggerInfo triggers) {
            this.triggers.add(triggers);
            return this;
        }

        public Builder addTriggers(Collection<RuleTriggerInfo> triggers) {
            this.triggers.addAll(triggers);
            return this;
        }

        public Builder removeTriggers(RuleTriggerInfo triggers) {
            this.triggers.remove(triggers);
            return this;
        }

        public Builder clearTriggers() {
            this.triggers.clear();
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * Passes the builder's own set instances to the entity rather than copies, so a builder
         * reused after build shares those sets with the built rule.
         */
        public RuleInfo build() {
            return new RuleInfo(//
                    this.primaryKey, //
                    this.id, //
                    this.name, //
                    this.enabled, //
                    this.alwaysActive, //
                    this.script, //
                    this.timeTables, //
                    this.triggers, //
                    this.lastModified);
        }
    }

    /**
     * Compares primaryKey, id, name, both flags, script, triggers and lastModified, but not
     * timeTables or responses; triggers compare through RuleTriggerInfo.equals, which ignores
     * parent, so the comparison does not recurse back into this rule.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RuleInfo)) {
            return false;
        }
        final RuleInfo that = (RuleInfo) other;
        return Objects.equal(this.primaryKey, that.primaryKey) //
                && Objects.equal(this.id, that.id) //
                && Objects.equal(this.name, that.name) //
                && Objects.equal(this.enabled, that.enabled) //
                && Objects.equal(this.alwaysActive, that.alwaysActive) //
                && Objects.equal(this.script, that.script) //
                && Objects.equal(this.triggers, that.triggers) //
                && Objects.equal(this.lastModified, that.lastModified);
    }

    /**
     * Hashes the same fields that equals compares, so equal rules get equal hashes; because
     * triggers are included, adding or removing a trigger changes the rule's hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(this.primaryKey, this.id, this.name, this.enabled, this.alwaysActive, this.script, this.triggers, this.lastModified);
    }

    /**
     * Leaves out script, timeTables and responses, and omitNullValues drops a null primaryKey or
     * name; triggers print through their own toString, which skips parent.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(RuleInfo.class) //
                .add("primaryKey", primaryKey) //
                .add("id", id) //
                .add("name", name) //
                .add("enabled", enabled) //
                .add("alwaysActive", alwaysActive) //
                .add("triggers", triggers) //
                .add("lastModified", lastModified) //
                .omitNullValues().toString();
    }

    public static RuleInfo.Builder builder() {
        return new RuleInfo.Builder();
    }

    public static RuleInfo.Builder builder(RuleInfo copy) {
        return new RuleInfo.Builder(copy);
    }

    /**
     * Builds a match on the primary key through Field.RULE_ID; the raw Operation cast lets the
     * result be returned as Operation<RuleInfo>, which is why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public Operation<RuleInfo> identity() {
        return (Operation) Field.RULE_ID.isEqualTo(this.primaryKey);
    }

    /**
     * Copies the scalar values into an instance made by the unchecked constructor, with
     * primaryKey, timeTables and triggers null; since equals includes primaryKey and triggers, the
     * shadow is unequal to any rule whose key or trigger set is non-null.
     */
    @Override
    public RuleInfo shadow() {
        final RuleInfo shadow = new RuleInfo();
        shadow.primaryKey = null;
        shadow.id = this.id;
        shadow.name = this.name;
        shadow.enabled = this.enabled;
        shadow.alwaysActive = this.alwaysActive;
        shadow.script = this.script;
        shadow.timeTables = null;
        shadow.triggers = null;
        shadow.lastModified = this.lastModified;
        return shadow;
    }

    /**
     * Rejects anything but a RuleInfo, null included, with IllegalArgumentException, then merges
     * every field.
     */
    @SuppressWarnings("unchecked")
    @Override
    public RuleInfo merge(EntityBase that) {
        Preconditions.checkArgument(that instanceof RuleInfo);
        return merge((RuleInfo) that);
    }

    /**
     * Passes all Field constants, which in effect means the six scalar values copied below.
     */
    public RuleInfo merge(RuleInfo that) {
        return this.merge(that, EnumSet.allOf(Field.class));
    }

    /**
     * Copies only the scalar values named in fieldsToMerge, each through its setter so the change
     * is reported; RULE_ID, TIME_TABLES and TRIGGERS are ignored even if present. For example,
     * EnumSet.of(Field.NAME, Field.TRIGGERS) copies just the name.
     */
    public RuleInfo merge(RuleInfo that, Set<Field> fieldsToMerge) {
        if (fieldsToMerge.contains(Field.ID)) {
            this.setId(that.id);
        }
        if (fieldsToMerge.contains(Field.NAME)) {
            this.setName(that.name);
        }
        if (fieldsToMerge.contains(Field.ENABLED)) {
            this.setEnabled(that.enabled);
        }
        if (fieldsToMerge.contains(Field.ALWAYS_ACTIVE)) {
            this.setAlwaysActive(that.alwaysActive);
        }
        if (fieldsToMerge.contains(Field.SCRIPT)) {
            this.setScript(that.script);
        }
        if (fieldsToMerge.contains(Field.LAST_MODIFIED)) {
            this.setLastModified(that.lastModified);
        }
        return this;
    }
}
