/*
 * Models a rule resource and its partial-update form, both read from and written to JSON through
 * Jackson. A Rule is built from the JSON-annotated constructor or from Rule.Builder, and exposes
 * its optional fields as Optional. FieldEnum pairs each property name with its declared type,
 * getter and read/write mode. Patch holds a partial update in which a set of patch keys records
 * which properties were supplied, so an explicit null differs from an absent field. Both types
 * offer a copying Builder and a validate method that checks string lengths against fixed limits.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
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
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Fields declared here are final, and the id is mandatory: the constructor rejects a null id, so
 * Builder.build also fails without one.
 */
public class Rule extends SerenityResource {

    private final Boolean enabled;
    private final String id;
    private final String name;
    private final String script;
    private final ImmutableList<String> timetableIds;
    private final ImmutableList<RuleTrigger> triggers;


    /**
     * JSON property names shared by the Jackson annotations, FieldEnum, Patch keys and
     * serializeHelper; changing one string renames that property everywhere at once.
     */
    public static final class Field {

        public static final String ENABLED = "enabled";
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String SCRIPT = "script";
        public static final String TIMETABLE_IDS = "timetable_ids";
        public static final String TRIGGERS = "triggers";
    }

    /**
     * The lambdas given as accessors are the class getters, so every accessor except ID's returns
     * an Optional, while getType names the inner type. The two list fields report the raw
     * ImmutableList.class, because generic element types are erased.
     */
    public enum FieldEnum implements SerenityField<Rule> {
        ENABLED(Rule.Field.ENABLED, Boolean.class, Rule::isEnabled, ReadWriteEnum.RW),
        /**
         * ID alone is marked read-only, matching Patch, which has no id field.
         */
        ID(Rule.Field.ID, String.class, Rule::getId, ReadWriteEnum.R),
        NAME(Rule.Field.NAME, String.class, Rule::getName, ReadWriteEnum.RW),
        SCRIPT(Rule.Field.SCRIPT, String.class, Rule::getScript, ReadWriteEnum.RW),
        TIMETABLE_IDS(Rule.Field.TIMETABLE_IDS, ImmutableList.class, Rule::getTimetableIds, ReadWriteEnum.RW),
        TRIGGERS(Rule.Field.TRIGGERS, ImmutableList.class, Rule::getTriggers, ReadWriteEnum.RW)
        ;

        private String name;
        private Class<?> type;
        private Function<Rule,Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Rule,Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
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
        public Function<Rule,Object> getAccessor() {
            return accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * A partial update. Each setter records its property name in the patch-key set held by
     * SerenityPatch, so consumers can tell "set to null" from "not supplied" through the is...Set
     * methods and the OptionallySet getters.
     */
    public static class Patch extends SerenityPatch {

        private Boolean enabled;
        private String name;
        private String script;
        private ImmutableList<String> timetableIds;
        private ImmutableList<RuleTrigger> triggers;


        // Protected constructor for deserialization only
        @JsonCreator
        protected Patch() {
            // Starts with an empty, mutable key set, so the Jackson setters below can add to it as
            // properties arrive.
            super(new HashSet<String>());
        }

        /**
         * Stores the given key set and values as they are; nothing checks that the keys agree with
         * which values are non-null.
         */
        public Patch(
            Set<String> patchKeys,
            Boolean enabled,
            String name,
            String script,
            ImmutableList<String> timetableIds,
            ImmutableList<RuleTrigger> triggers
        ){
            super(patchKeys);
            this.enabled = enabled;
            this.name = name;
            this.script = script;
            this.timetableIds = timetableIds;
            this.triggers = triggers;

        }

        /**
         * Jackson calls this setter only for properties present in the JSON, and addKey runs
         * before the value is stored. A payload {"enabled": null} therefore marks enabled as set
         * with a null value.
         */
        @JsonProperty(Field.ENABLED)
        public Patch setEnabled(Boolean enabled) {
            addKey(Field.ENABLED);
            this.enabled = enabled;
            return this;
        }

        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            addKey(Field.NAME);
            this.name = name;
            return this;
        }

        @JsonProperty(Field.SCRIPT)
        public Patch setScript(String script) {
            addKey(Field.SCRIPT);
            this.script = script;
            return this;
        }

        @JsonProperty(Field.TIMETABLE_IDS)
        public Patch setTimetableIds(ImmutableList<String> timetableIds) {
            addKey(Field.TIMETABLE_IDS);
            this.timetableIds = timetableIds;
            return this;
        }

        @JsonProperty(Field.TRIGGERS)
        public Patch setTriggers(ImmutableList<RuleTrigger> triggers) {
            addKey(Field.TRIGGERS);
            this.triggers = triggers;
            return this;
        }

        public boolean isEnabledSet() {
            return isSet(Field.ENABLED);
        }

        /**
         * Bundles the stored value with whether its key was recorded, so a caller receives null
         * together with "set" for an explicit null.
         */
        public OptionallySet<Boolean> isEnabled() {
            return OptionallySet.of(enabled, isSet(Field.ENABLED));
        }

        public boolean isNameSet() {
            return isSet(Field.NAME);
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet(Field.NAME));
        }

        public boolean isScriptSet() {
            return isSet(Field.SCRIPT);
        }

        public OptionallySet<String> getScript() {
            return OptionallySet.of(script, isSet(Field.SCRIPT));
        }

        public boolean isTimetableIdsSet() {
            return isSet(Field.TIMETABLE_IDS);
        }

        public OptionallySet<ImmutableList<String>> getTimetableIds() {
            return OptionallySet.of(timetableIds, isSet(Field.TIMETABLE_IDS));
        }

        public boolean isTriggersSet() {
            return isSet(Field.TRIGGERS);
        }

        public OptionallySet<ImmutableList<RuleTrigger>> getTriggers() {
            return OptionallySet.of(triggers, isSet(Field.TRIGGERS));
        }

        /**
         * Mirrors Patch: each value setter also adds its key. The addPatchKeys methods add keys
         * without values, and the remove/clear methods drop keys without touching values.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private Boolean enabled;
            private String name;
            private String script;
            private ImmutableList<String> timetableIds;
            private ImmutableList<RuleTrigger> triggers;

            public Builder() {
            }

            /**
             * Copies the original's keys and values; orElse(null) turns unset fields into null,
             * and the copied keys keep their set/unset state.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.enabled = original.isEnabled().orElse(null);
                this.name = original.getName().orElse(null);
                this.script = original.getScript().orElse(null);
                this.timetableIds = original.getTimetableIds().orElse(null);
                this.triggers = original.getTriggers().orElse(null);
            }

            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }
            /**
             * Removing a key leaves its stored value in place, so build passes that value while
             * the Patch reports the field as unset.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder enabled(Boolean enabled) {
                this.addPatchKeys(Field.ENABLED);
                this.enabled = enabled;
                return this;
            }

            public Builder name(String name) {
                this.addPatchKeys(Field.NAME);
                this.name = name;
                return this;
            }

            public Builder script(String script) {
                this.addPatchKeys(Field.SCRIPT);
                this.script = script;
                return this;
            }

            public Builder timetableIds(ImmutableList<String> timetableIds) {
                this.addPatchKeys(Field.TIMETABLE_IDS);
                this.timetableIds = timetableIds;
                return this;
            }

            public Builder triggers(ImmutableList<RuleTrigger> triggers) {
                this.addPatchKeys(Field.TRIGGERS);
                this.triggers = triggers;
                return this;
            }

            /**
             * Hands this builder's own key set to the new Patch.
             */
            public Patch build() {
                return new Patch(patchKeys, enabled, name, script, timetableIds, triggers);
            }
        }

        /**
         * Compares superclass state first, then each of the five field values by equality.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Patch)) {
                return false;
            }

            Patch that = (Patch) other;
            return super.equals(that) &&
                Objects.equal(enabled, that.enabled) &&
                Objects.equal(name, that.name) &&
                Objects.equal(script, that.script) &&
                Objects.equal(timetableIds, that.timetableIds) &&
                Objects.equal(triggers, that.triggers) ;
        }

        @Override
        public int hashCode() {
            // Hashes the same superclass state and fields that equals compares, so equal patches
            // hash alike.
            return Objects.hashCode(super.hashCode(), enabled, name, script, timetableIds, triggers);
        }

        @Override
        public String toString() {
            // Null values are dropped from the text, so an explicit null and an unset field print
            // the same here.
            return MoreObjects.toStringHelper(Patch.class)
                .add(Field.ENABLED, enabled)
                .add(Field.NAME, name)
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

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Limits name to 0–64 and script to 0–10,000,000 characters (10*1000*1000). Failures are
         * reported with INVALID_VALUE and the field's name, the patch counterpart of
         * Rule.validate's BadRequest.
         */
        public void validate() {
            SerenityPreconditions.checkLength(name, 0, 64, Field.NAME, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.NAME));
            SerenityPreconditions.checkLength(script, 0, 10*1000*1000, Field.SCRIPT, SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Field.SCRIPT));
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.ENABLED, enabled);
            out.accept(Field.NAME, name);
            out.accept(Field.SCRIPT, script);
            out.accept(Field.TIMETABLE_IDS, timetableIds);
            out.accept(Field.TRIGGERS, triggers);
        }

        /**
         * Jackson routes any unrecognised JSON property here. The key is recorded but the value is
         * discarded, so an unknown name still shows up in the patch keys.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }

    }

    /**
     * Jackson constructor: the underscore-prefixed properties go to SerenityResource, and the rest
     * fill this class's fields. Every field but id may be null.
     */
    @JsonCreator
    public Rule(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.ENABLED) Boolean enabled,
        @JsonProperty(Field.ID) String id,
        @JsonProperty(Field.NAME) String name,
        @JsonProperty(Field.SCRIPT) String script,
        @JsonProperty(Field.TIMETABLE_IDS) ImmutableList<String> timetableIds,
        @JsonProperty(Field.TRIGGERS) ImmutableList<RuleTrigger> triggers
        ) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.enabled = enabled;
        // Runs after super(...) because the superclass call must come first. A null id throws
        // NullPointerException carrying this message.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.name = name;
        this.script = script;
        this.timetableIds = timetableIds;
        this.triggers = triggers;

    }

    /**
     * An empty Optional is left out of the serialized JSON through NON_EMPTY, so unset properties
     * produce no key rather than a null.
     */
    @JsonProperty(Field.ENABLED)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isEnabled() {
        return Optional.ofNullable(enabled);
    }

    /**
     * Returned unwrapped and without NON_EMPTY, since the constructor guarantees a non-null id.
     */
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty(Field.SCRIPT)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getScript() {
        return Optional.ofNullable(script);
    }

    @JsonProperty(Field.TIMETABLE_IDS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getTimetableIds() {
        return Optional.ofNullable(timetableIds);
    }

    @JsonProperty(Field.TRIGGERS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<RuleTrigger>> getTriggers() {
        return Optional.ofNullable(triggers);
    }

    /**
     * Defaults resourceType to RULE and keeps links, embedded and limits in mutable maps until
     * build.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RULE;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private  Map<SerenityRelationEnum, SerenityResource> embedded  = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean enabled;
        private String id;
        private String name;
        private String script;
        private ImmutableList<String> timetableIds;
        private ImmutableList<RuleTrigger> triggers;

        public Builder() {
        }

        /**
         * Copies every superclass and Rule field; Optional values become null when absent, and the
         * three maps are merged into this builder's maps.
         */
        public Builder(Rule original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.enabled = original.isEnabled().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.script = original.getScript().orElse(null);
            this.timetableIds = original.getTimetableIds().orElse(null);
            this.triggers = original.getTriggers().orElse(null);
        }

        /**
         * Protected, so only subclasses and same-package code can change the RULE default.
         */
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


        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }


        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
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

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            this.embedded.put(key, value);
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

        public Builder addLimits(String key, SerenityResource value) {
            this.limits.put(key, value);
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

        /**
         * Unlike Patch.Builder, these setters record no keys; a Rule has no notion of "set to
         * null".
         */
        public Builder enabled(Boolean enabled) {

            this.enabled = enabled;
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

        public Builder script(String script) {

            this.script = script;
            return this;
        }

        public Builder timetableIds(ImmutableList<String> timetableIds) {

            this.timetableIds = timetableIds;
            return this;
        }

        public Builder triggers(ImmutableList<RuleTrigger> triggers) {

            this.triggers = triggers;
            return this;
        }

        /**
         * Replaces all existing links. When two links share a rel, the later one overwrites the
         * earlier, so [selfA, selfB] keeps only selfB. A null collection throws
         * NullPointerException.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Rule build() {
            // Links and limits are copied into ImmutableMaps, which reject null keys and values.
            // Embedded is passed as this builder's mutable map. A missing id fails in the
            // constructor.
            return new Rule(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, enabled, id, name, script, timetableIds, triggers);
        }
    }

    /**
     * Compares superclass state first, then each Rule field, including id.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (!(other instanceof Rule)) {
            return false;
        }

        Rule that = (Rule) other;
        return super.equals(that) &&
            Objects.equal(enabled, that.enabled) &&
            Objects.equal(id, that.id) &&
            Objects.equal(name, that.name) &&
            Objects.equal(script, that.script) &&
            Objects.equal(timetableIds, that.timetableIds) &&
            Objects.equal(triggers, that.triggers) ;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hashCode consistent with it.
        return Objects.hashCode(super.hashCode(), enabled, id, name, script, timetableIds, triggers);
    }

    @Override
    public String toString() {
        // Null fields are left out, so a Rule holding only an id prints just that and the
        // superclass text.
        return MoreObjects.toStringHelper(Rule.class)
            .add(Field.ENABLED, enabled)
            .add(Field.ID, id)
            .add(Field.NAME, name)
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

    public static Builder builder(Rule copy) {
        return new Builder(copy);
    }

    /**
     * Limits id to 0–1024, name to 0–64 and script to 0–10,000,000 characters, reporting any
     * failure through SerenityPreconditions.BadRequest.
     */
    public void validate() {
        SerenityPreconditions.checkLength(id, 0, 1024, Field.ID, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(name, 0, 64, Field.NAME, SerenityPreconditions.BadRequest);
        SerenityPreconditions.checkLength(script, 0, 10*1000*1000, Field.SCRIPT, SerenityPreconditions.BadRequest);
    }

}
