/*
 * Holds one alarm input as an immutable resource that Jackson reads through the annotated
 * constructor and writes through the getters, on top of the shared SerenityResource fields. Only
 * id must be present: the constructor rejects a null id, while the other four values stay nullable
 * fields that the getters wrap in Optional. FieldEnum pairs each JSON name with a getter and an
 * access mode so that callers can read fields generically. Patch carries a partial update of the
 * three writable fields and records which keys were set, so an explicit null can be told apart
 * from a field that was left out. Each class has a Builder, and the copy builders seed it from an
 * existing instance to make modified copies.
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
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import org.joda.time.DateTime;

/**
 * Generated-style resource for one alarm input. The id is required; description, name, state and
 * type may be absent and are exposed as Optional.
 */
@SuppressWarnings({"squid:S00072", "squid:S1200", "squid:MethodCyclomaticComplexity", "cyclicimport", "cyclomaticcomplexity"})
public class AlarmInput extends SerenityResource {

    // Null when no description was given; getDescription turns that into an empty Optional.
    private final String description;

    // Never null once constructed, because the constructor checks it.
    private final String id;

    private final String name;

    private final AlarmStateEnum state;

    private final AlarmInputTypeEnum type;

    /**
     * String constants for the fields types
     */
    public static final class Field {

        /**
         * Each constant matches the JSON property name used on the getter and in FieldEnum, so
         * keys built from these strings line up with the serialized ones.
         */
        public static final String DESCRIPTION = "description";

        public static final String ID = "id";

        public static final String NAME = "name";

        public static final String STATE = "state";

        public static final String TYPE = "type";

    }

    // Per-field metadata: the JSON name, the value type, a getter and the access mode. Only
    // DESCRIPTION, NAME and TYPE are RW; ID and STATE are read-only.
    public enum FieldEnum implements SerenityField<AlarmInput> {

        /**
         * The accessor returns whatever the getter returns. For DESCRIPTION, NAME, STATE and TYPE
         * that is an Optional wrapping the listed type, while ID yields the String itself, so code
         * that relies on getType has to allow for the wrapper.
         */
        DESCRIPTION("description", String.class,  AlarmInput::getDescription, ReadWriteEnum.RW),

        ID("id", String.class, AlarmInput::getId, ReadWriteEnum.R),

        NAME("name", String.class, AlarmInput::getName, ReadWriteEnum.RW),

        STATE("state", AlarmStateEnum.class, AlarmInput::getState, ReadWriteEnum.R),

        TYPE("type", AlarmInputTypeEnum.class, AlarmInput::getType, ReadWriteEnum.RW),
        ;

        private String name;

        private Class<?> type;

        private java.util.function.Function<AlarmInput, Object> accessor;

        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, java.util.function.Function<AlarmInput, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        @Override
        public java.util.function.Function<AlarmInput, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            // The RW constants are exactly the three fields Patch has setters for (DESCRIPTION,
            // NAME and TYPE); ID and STATE appear in no Patch.
            return rw;
        }

    }

    // A partial update that stores each value alongside whether its name is in the patch key set.
    // The getters report both, so a field set to null and a field never set give different
    // OptionallySet results.
    public static class Patch extends SerenityPatch {

        private String description;

        private String name;

        private AlarmInputTypeEnum type;

        /**
         * Jackson starts from an empty key set and then calls the JsonProperty setters or
         * setUnknown for each key present, so only keys that appear in the input end up marked.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Takes the keys and values as given. A value whose name is missing from patchKeys is
         * still stored, but the getters report it as not set.
         */
        public Patch(Set<String> patchKeys, String description, String name, AlarmInputTypeEnum type) {
            super(patchKeys);
            this.description = description;
            this.name = name;
            this.type = type;
        }

        /**
         * addKey runs even when description is null, so passing null still marks the field as set.
         */
        @JsonProperty("description")
        public Patch setDescription(String description) {
            addKey("description");
            this.description = description;
            return this;
        }

        @JsonProperty("name")
        public Patch setName(String name) {
            addKey("name");
            this.name = name;
            return this;
        }

        @JsonProperty("type")
        public Patch setType(AlarmInputTypeEnum type) {
            addKey("type");
            this.type = type;
            return this;
        }

        public boolean isDescriptionSet() {
            return isSet("description");
        }

        /**
         * Pairs the stored value with whether its key is present. For example, after
         * setDescription(null) this reports set with a null value, while a fresh Patch reports not
         * set.
         */
        public OptionallySet<String> getDescription() {
            return OptionallySet.of(this.description, isSet("description"));
        }

        public boolean isNameSet() {
            return isSet("name");
        }

        public OptionallySet<String> getName() {
            return OptionallySet.of(this.name, isSet("name"));
        }

        public boolean isTypeSet() {
            return isSet("type");
        }

        public OptionallySet<AlarmInputTypeEnum> getType() {
            return OptionallySet.of(this.type, isSet("type"));
        }

        /**
         * Each value setter also adds its key. The key methods mark or unmark names without
         * touching the stored values.
         */
        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();

            private String description;

            private String name;

            private AlarmInputTypeEnum type;

            public Builder() {
                // Nothing
            }

            /**
             * Keys are copied before values. A field that was unset in the original is also absent
             * from the copied keys, so the built Patch reports it unset whatever value gets
             * copied.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.description = original.getDescription().orElse(null);
                this.name = original.getName().orElse(null);
                this.type = original.getType().orElse(null);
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
             * Removing a key keeps the stored value but makes the built Patch report that field as
             * unset. For example, description("x") followed by removePatchKeys("description")
             * builds a Patch whose isDescriptionSet() is false.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder description(String description) {
                addPatchKeys("description");
                this.description = description;
                return this;
            }

            public Builder name(String name) {
                addPatchKeys("name");
                this.name = name;
                return this;
            }

            public Builder type(AlarmInputTypeEnum type) {
                addPatchKeys("type");
                this.type = type;
                return this;
            }

            /**
             * Names added through addPatchKeys are kept even when they match no field here.
             */
            public Patch build() {
                return new Patch(patchKeys, description, name, type);
            }

        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof Patch)) {
                return false;
            }
            Patch that = (Patch) other;
            // Compare the values of all fields
            return super.equals(that) &&
                    Objects.equal(this.description, that.description) &&
                    Objects.equal(this.name, that.name) &&
                    Objects.equal(this.type, that.type);
        }

        /**
         * Hashes the same values that equals compares, so equal patches hash alike.
         */
        @Override
        public int hashCode() {
            return Objects.hashCode(
                    super.hashCode(),
                    description,
                    name,
                    type);
        }

        /**
         * omitNullValues drops null fields, so a field explicitly set to null does not show up
         * here apart from whatever the base-class text contains.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("description", description)
                    .add("name", name)
                    .add("type", type)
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
         * Every field is passed to out on every call, including null and unset values.
         */
        @Override
        @SuppressWarnings("squid:S3776")
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Add all fields to the output
            out.accept("description", this.description);
            out.accept("name", this.name);
            out.accept("type", this.type);
        }

        /**
         * Catches JSON keys that have no matching setter. The key is recorded as set but the value
         * is not kept, so such a name is visible only through the patch keys.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }

    }

    // Jackson passes null for any property absent from the JSON. Only a missing or null id fails,
    // with a NullPointerException carrying the message below, and the underscore-prefixed
    // properties go to SerenityResource.
    @JsonCreator
    public AlarmInput(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") java.util.Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("description") String description,
        @JsonProperty("id") String id,
        @JsonProperty("name") String name,
        @JsonProperty("state") AlarmStateEnum state,
        @JsonProperty("type") AlarmInputTypeEnum type
    ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.description = description;
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = name;
        this.state = state;
        this.type = type;
    }

    /**
     * Description of the alarm input.
     **/
    @JsonProperty("description")
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDescription() {
        // With NON_EMPTY, Jackson leaves this property out when the value counts as empty, which
        // covers an empty Optional when Optional support is registered.
        return Optional.ofNullable(description);
    }

    /**
     * Serenity ID of the alarm input.
     **/
    @JsonProperty("id")
    public String getId() {
        // Can be returned bare because the constructor has already rejected null.
        return this.id;
    }

    /**
     * Name of the alarm input.
     **/
    @JsonProperty("name")
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Serenity `state` of the alarm input.
     * <p>
     * - `unknown` = can not be determined - `active` = alarm input is in an active
     * state - `inactive` = alarm input is in an inactive state.
     **/
    @JsonProperty("state")
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<AlarmStateEnum> getState() {
        return Optional.ofNullable(state);
    }

    /**
     * What the alarm input reports: a general alarm or a fire alarm.
     **/
    @JsonProperty("type")
    @JsonInclude(value=JsonInclude.Include.NON_EMPTY)
    public Optional<AlarmInputTypeEnum> getType() {
        return Optional.ofNullable(type);
    }

    // Collects values for a new AlarmInput and checks nothing until build, where a null id makes
    // the constructor throw NullPointerException.
    public static class Builder {

        /**
         * Defaults to ALARM_INPUT in a fresh builder. The copy builder overwrites it with the
         * original's value, and the protected setter restricts changes to this package and
         * subclasses.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.ALARM_INPUT;

        private DateTime lastModified;

        private String systemId;

        private Map<SerenityRelationEnum, URI> links = new HashMap<>();

        private java.util.Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private String description;

        private String id;

        private String name;

        private AlarmStateEnum state;

        private AlarmInputTypeEnum type;

        public Builder() {
            // Nothing
        }

        /**
         * Seeds every field from original, turning each Optional back into a nullable value. The
         * maps are merged into this builder's own fresh maps, so later add or remove calls change
         * only the builder.
         */
        public Builder(AlarmInput original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.description = original.getDescription().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
            this.state = original.getState().orElse(null);
            this.type = original.getType().orElse(null);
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

        /**
         * The HashMap accepts a null key or value here, but build copies links into an
         * ImmutableMap, which throws NullPointerException on either.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            links.put(k, v);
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
            embedded.put(k, v);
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

        /**
         * Follows the same rule as links: a null key or value passes here but fails in build.
         */
        public Builder addLimits(String k, SerenityResource v) {
            limits.put(k, v);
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

        public Builder description(String description) {
            this.description = description;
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

        public Builder state(AlarmStateEnum state) {
            this.state = state;
            return this;
        }

        public Builder type(AlarmInputTypeEnum type) {
            this.type = type;
            return this;
        }

        /**
         * Replaces all existing links with the given ones, keyed by rel. When two links share a
         * rel, the later one in iteration order wins, so two links with rel self keep only the
         * second href. A null collection throws NullPointerException before the old links are
         * cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                    URI uri = this.links.put(link.getRel(), link.getHref());
                }
            );
            return this;
        }

        /**
         * links and limits are copied into immutable maps, so later changes to them in the builder
         * do not reach the built object.
         */
        public AlarmInput build() {
            return new AlarmInput(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    description,
                    id,
                    name,
                    state,
                    type
            );
        }

    }

    // Equality covers the SerenityResource fields as well as the five alarm input fields.
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AlarmInput)) {
            return false;
        }
        AlarmInput that = (AlarmInput) other;
        // Compare the values of all fields
        return super.equals(that) &&
                Objects.equal(this.description, that.description) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.state, that.state) &&
                Objects.equal(this.type, that.type);
    }

    // Hashes the same values that equals compares, so equal instances hash alike.
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                description,
                id,
                name,
                state,
                type);
    }

    // Null fields are dropped from the text, so an input that has only an id prints the id and the
    // base-class part.
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(AlarmInput.class)
                .add("description", description)
                .add("id", id)
                .add("name", name)
                .add("state", state)
                .add("type", type)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(AlarmInput copy) {
        return new Builder(copy);
    }

}
