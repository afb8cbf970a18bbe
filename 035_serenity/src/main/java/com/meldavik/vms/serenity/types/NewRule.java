/*
 * Models an event rule resource with six optional fields of its own: an enabled flag, a name, a
 * number, a script, timetable ids and triggers, on top of the common resource fields of
 * SerenityResource. Jackson creates instances through the annotated constructor. Code creates them
 * through the nested Builder, whose build method calls the same constructor. Neither path applies
 * the name or script length limits; those are checked only when a caller invokes validate. Getters
 * wrap each nullable field in an Optional, and equality, hashing and toString cover all six fields
 * plus the superclass ones.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class NewRule extends SerenityResource {
    /** Indicates whether an event-rule should be triggered. */
    private final Boolean enabled;
    /**
     * Optional rule name; validate caps its length at 64 characters.
     */
    private final String name;
    /**
     * Optional number, stored as given with no range check in this class.
     */
    private final Integer number;
    /** Script associated with this event rule. */
    private final String script;
    /**
     * Held as an ImmutableList, so the same list can be shared between a builder and every rule it
     * builds without one changing the other.
     */
    private final ImmutableList<String> timetableIds;
    /** List of triggers that fire this event rule. */
    private final ImmutableList<RuleTrigger> triggers;

    /**
     * Field names for NewRule.
     */
    public static final class Field {
        /** Indicates whether an event-rule should be triggered. */
        public static final String ENABLED = "enabled";
        public static final String NAME = "name";
        public static final String NUMBER = "number";
        /** Script associated with this event rule. */
        public static final String SCRIPT = "script";
        /**
         * The JSON property uses snake case, while toString labels the same value timetableIds.
         */
        public static final String TIMETABLE_IDS = "timetable_ids";
        /** List of triggers that fire this event rule. */
        public static final String TRIGGERS = "triggers";
    }

    /**
     * Every accessor here is a getter returning an Optional, so callers must unwrap values; the
     * two list fields report ImmutableList.class as their type, which carries no element type.
     */
    public enum FieldEnum implements SerenityField<NewRule> {
        /** Indicates whether an event-rule should be triggered. */
        ENABLED("enabled", Boolean.class, NewRule::isEnabled, ReadWriteEnum.R),
        NAME("name", String.class, NewRule::getName, ReadWriteEnum.R),
        NUMBER("number", Integer.class, NewRule::getNumber, ReadWriteEnum.R),
        /** Script associated with this event rule. */
        SCRIPT("script", String.class, NewRule::getScript, ReadWriteEnum.R),
        TIMETABLE_IDS("timetable_ids", ImmutableList.class, NewRule::getTimetableIds, ReadWriteEnum.R),
        /** List of triggers that fire this event rule. */
        TRIGGERS("triggers", ImmutableList.class, NewRule::getTriggers, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewRule, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewRule, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<NewRule, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * NewRule constructor.
     */
    @JsonCreator
    public NewRule(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.ENABLED) Boolean enabled,
            @JsonProperty(Field.NAME) String name,
            @JsonProperty(Field.NUMBER) Integer number,
            @JsonProperty(Field.SCRIPT) String script,
            @JsonProperty(Field.TIMETABLE_IDS) ImmutableList<String> timetableIds,
            @JsonProperty(Field.TRIGGERS) ImmutableList<RuleTrigger> triggers) {
        // Each field is stored as given, null included, with no length or content checks; the
        // limits are applied only by validate.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.enabled = enabled;
        this.name = name;
        this.number = number;
        this.script = script;
        this.timetableIds = timetableIds;
        this.triggers = triggers;
    }

    /**
     * Returns whether the event rule should be triggered.
     */
    @JsonProperty(Field.ENABLED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isEnabled() {
        // An empty result means the flag was never given, which is distinct from false, and
        // callers must choose how to treat it.
        return Optional.ofNullable(this.enabled);
    }

    /**
     * Returns the name field.
     */
    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(this.name);
    }

    /**
     * Returns the number field.
     */
    @JsonProperty(Field.NUMBER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getNumber() {
        return Optional.ofNullable(this.number);
    }

    /**
     * Returns the script associated with this event rule.
     */
    @JsonProperty(Field.SCRIPT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getScript() {
        return Optional.ofNullable(this.script);
    }

    /**
     * Returns the timetable_ids field.
     */
    @JsonProperty(Field.TIMETABLE_IDS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getTimetableIds() {
        // An absent list and an empty list stay distinct: the Optional is empty only when the
        // field is null, not when the list has no elements.
        return Optional.ofNullable(this.timetableIds);
    }

    /**
     * Returns the list of triggers that fire this event rule.
     */
    @JsonProperty(Field.TRIGGERS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<RuleTrigger>> getTriggers() {
        return Optional.ofNullable(this.triggers);
    }

    /**
     * Same limits as Rule.validate, with 400 Bad Request: a name of at most 64 characters and a
     * script of at most ten million.
     */
    public void validate() {
        // The bounds 0 and 64 admit any name of up to 64 characters, including an empty one; the
        // check reads the raw field rather than the Optional getter.
        SerenityPreconditions.checkLength(name, 0, 64, Field.NAME, SerenityPreconditions.BadRequest);
        // 10*1000*1000 is an int constant of 10,000,000, far below Integer.MAX_VALUE, so the bound
        // cannot overflow.
        SerenityPreconditions.checkLength(script, 0, 10*1000*1000, Field.SCRIPT, SerenityPreconditions.BadRequest);
    }

    /**
     * Builds a NewRule.
     */
    public static class Builder {

        /**
         * Defaults to NEW_RULE so a plain builder() produces the right _type; only the protected
         * resourceType setter changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_RULE;
        private DateTime lastModified;
        private String systemId;
        /**
         * Links, embedded resources and limits collect in mutable maps until build; the add
         * methods merge entries, and a repeated key replaces the earlier value.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean enabled;
        private String name;
        private Integer number;
        private String script;
        /**
         * Unlike the maps, the list fields have no per-element add or remove; their setters
         * replace the whole list.
         */
        private ImmutableList<String> timetableIds;
        private ImmutableList<RuleTrigger> triggers;

        public Builder() {
            // do-nothing
        }

        /**
         * Copies every field of an existing rule, unwrapping each Optional getter back to null
         * when empty, so build on an unchanged builder gives a rule equal to the original.
         */
        public Builder(NewRule original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.enabled = original.isEnabled().orElse(null);
            this.name = original.getName().orElse(null);
            this.number = original.getNumber().orElse(null);
            this.script = original.getScript().orElse(null);
            this.timetableIds = original.getTimetableIds().orElse(null);
            this.triggers = original.getTriggers().orElse(null);
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            this.embedded.clear();
            return this;
        }

        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            this.limits.clear();
            return this;
        }

        public Builder trash(Boolean trash) {
            this.trash = trash;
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

        public Builder number(Integer number) {
            this.number = number;
            return this;
        }

        public Builder script(String script) {
            this.script = script;
            return this;
        }

        /**
         * Passing null clears the field, and getTimetableIds on the built rule then returns an
         * empty Optional.
         */
        public Builder timetableIds(ImmutableList<String> timetableIds) {
            this.timetableIds = timetableIds;
            return this;
        }

        public Builder triggers(ImmutableList<RuleTrigger> triggers) {
            this.triggers = triggers;
            return this;
        }

        /**
         * Replaces all current links rather than merging: the map is cleared, then each link is
         * put under its rel, so if two links share a rel the later one wins. A null collection
         * fails at checkNotNull before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * ImmutableMap.copyOf snapshots links and limits and throws NullPointerException on any
         * null key or value. validate is not called here, so a built rule may exceed the name or
         * script limits until a caller validates it.
         */
        public NewRule build() {
            return new NewRule(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, enabled, name, number, script, timetableIds,
                    triggers);
        }
    }

    /**
     * Implements the equality contract for NewRule.
     */
    @Override
    public boolean equals(Object other) {

        // Self check
        if (this == other) {
            return true;
        }

        // Instance of check
        if (!(other instanceof NewRule)) {
            return false;
        }

        // Typecast
        NewRule that = (NewRule) other;

        // Equality of the fields
        boolean result = true;
        // The superclass fields are compared first and && short-circuits the rest. The two lists
        // use List equality, comparing elements in order, so the same triggers in a different
        // order make rules unequal. Objects.equal treats two nulls as equal.
        result = result && super.equals(that);
        result = result && Objects.equal(this.enabled, that.enabled);
        result = result && Objects.equal(this.name, that.name);
        result = result && Objects.equal(this.number, that.number);
        result = result && Objects.equal(this.script, that.script);
        result = result && Objects.equal(this.timetableIds, that.timetableIds);
        result = result && Objects.equal(this.triggers, that.triggers);

        return result;
    }

    /**
     * Implements the hash code contract for this class.
     */
    @Override
    public int hashCode() {

        // Combines the superclass hash with all six fields, the same fields equals uses, so equal
        // rules hash alike.
        return Objects.hashCode(super.hashCode(), enabled, name, number, script, timetableIds, triggers);
    }

    /**
     * Overrides the toString method.
     */
    @Override
    public String toString() {

        // Every non-null field is printed in full, including a script that validate allows to run
        // to ten million characters; null fields are dropped by omitNullValues.
        return MoreObjects.toStringHelper(NewRule.class)
                .add(Field.ENABLED, enabled)
                .add(Field.NAME, name)
                .add(Field.NUMBER, number)
                .add(Field.SCRIPT, script)
                .add("timetableIds", timetableIds)
                .add(Field.TRIGGERS, triggers)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewRule copy) {
        return new Builder(copy);
    }
}
