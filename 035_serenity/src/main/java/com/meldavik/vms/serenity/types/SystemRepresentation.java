/*
 * A system resource with a required id and an optional name, plus the shared resource state from
 * SerenityResource. Rel adds two system-specific relations, each with a target resource type and
 * CRUD operation. The two nested deserializers plug Rel's lookup into the "_links" and "_embedded"
 * readers. Patch carries a partial update of name together with the set of keys that were present,
 * so a name set to null can be told apart from one not sent. Builder collects values and builds an
 * immutable-map snapshot; FieldEnum marks id read-only and name read-write, matching the single
 * field that Patch carries.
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
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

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

public class SystemRepresentation extends SerenityResource {

    /**
     * Relations of the system resource that a client follows by this type, besides the shared ones:
     * the event web socket and the connections of a cloud system.
     */
    public enum Rel implements SerenityRel {
        /**
         * Each constant pairs a relation path with the resource type found at that relation and
         * the operation used on it. For example, EVENT_WSS is followed with CREATE on a
         * NOTIFICATION_REQUEST.
         */
        EVENT_WSS("/meldavik/rel/event_wss", ResourceTypeEnum.NOTIFICATION_REQUEST, CrudOperationEnum.CREATE),
        CONNECTIONS("/meldavik/rel/connections", ResourceTypeEnum.VX_CONNECTIONS, CrudOperationEnum.READ);

        /**
         * A single lookup built once from all constants. fromString and both deserializers share
         * it.
         */
        static final EnumUtil<Rel> util = new EnumUtil<>(values());

        private final String rel;
        private final ResourceTypeEnum relType;
        private final CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        @Override
        public String toString() {
            // The relation path string, not the constant name.
            return rel;
        }

        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        /**
         * Delegates to the shared util. For a string that names no relation, the result is
         * whatever EnumUtil.toEnum gives.
         */
        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    /**
     * Reads "_links" by this resource's own relations first, then the shared ones.
     */
    public static class RelDeserializer extends RelsDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * Used for "_embedded", keyed by the same Rel lookup as the links deserializer.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    /**
     * JSON property names used by the annotations, FieldEnum, Patch and toString, so a rename
     * changes all of them.
     */
    public static final class Field {

        public static final String ID = "id";
        public static final String NAME = "name";
    }

    /**
     * ID is read-only and NAME is read-write. Patch accordingly carries only name.
     */
    public enum FieldEnum implements SerenityField<SystemRepresentation> {

        ID(Field.ID, String.class, SystemRepresentation::getId, ReadWriteEnum.R),
        NAME(Field.NAME, String.class, SystemRepresentation::getName, ReadWriteEnum.RW);

        private String name;

        @SuppressWarnings("rawtypes")
        private Class<?> type;

        /**
         * Returns what the getter returns: a String for ID, an Optional for NAME.
         */
        private Function<SystemRepresentation, Object> accessor;

        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<SystemRepresentation, Object> accessor,
                ReadWriteEnum rw) {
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

        public Function<SystemRepresentation, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Partial update. The key set inherited from SerenityPatch records which fields were supplied,
     * and name holds the value, which may be null on purpose.
     */
    public static class Patch extends SerenityPatch {

        private String name;

        /**
         * Jackson starts from an empty key set and then calls setName and setUnknown for each
         * property in the body, so the keys reflect exactly what the JSON contained.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Takes the key set as given and does not add "name". With a non-null name but no "name"
         * key, isNameSet() is false.
         */
        public Patch(Set<String> patchKeys, String name) {
            super(patchKeys);
            this.name = name;
        }

        /**
         * Recording the key before storing the value is what lets a JSON "name": null count as
         * set, unlike a missing property.
         */
        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            addKey(Field.NAME);
            this.name = name;
            return this;
        }

        public boolean isNameSet() {
            return isSet(Field.NAME);
        }

        /**
         * Pairs the stored value with whether "name" was among the keys, so null-but-set and unset
         * can be distinguished.
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet(Field.NAME));
        }

        /**
         * Mutable collector for a Patch. Keys can also be added or removed directly, independent
         * of the name value.
         */
        public static class Builder {

            private Set<String> patchKeys;
            private String name;

            {
                this.patchKeys = new HashSet<>();
            }

            public Builder() {
            }

            /**
             * Copies all keys, so a copied patch keeps unknown keys and the "name" flag as well as
             * the value.
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.name = original.getName().orElse(null);
            }

            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Marks "name" as set whenever it is called, including with null, which is how a
             * builder expresses clearing the name.
             */
            public Builder name(String name) {
                addPatchKeys(Field.NAME);
                this.name = name;
                return this;
            }

            /**
             * The keys and name pass through the public constructor as they are.
             */
            public Patch build() {
                return new Patch(
                        patchKeys,
                        name);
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
            // Adds name to the superclass comparison. Whether name was set is part of the
            // inherited key state.
            return super.equals(that) && Objects.equal(this.name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), name);
        }

        @Override
        public String toString() {
            // Null name is omitted from the text.
            return MoreObjects.toStringHelper(Patch.class)
                    .add(Field.NAME, name)
                    .add("super", super.toString())
                    .omitNullValues().toString();

        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.NAME, name);
        }

        /**
         * Any JSON property without a setter lands here. Its key is recorded but its value is
         * dropped, so the patch remembers that the property was sent without keeping what it said.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    /**
     * Required. It is never null after construction.
     */
    private final String id;
    /**
     * May be null and is exposed as an Optional.
     */
    private final String name;

    /**
     * Jackson entry point. The links and embedded maps go through this type's own deserializers,
     * so the Rel constants can appear as keys alongside the shared relations.
     */
    @JsonCreator
    public SystemRepresentation(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
            @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.NAME) String name) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // A missing or null "id" in JSON, or a Builder without id(...), fails here with a
        // NullPointerException carrying this message.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = name;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * An absent name becomes an empty Optional, which NON_EMPTY leaves out of output.
     */
    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    /**
     * Mutable collector for a SystemRepresentation. id must be set before build(), and every other
     * value is optional.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRel, URI> links;
        private Map<SerenityRel, SerenityResource> embedded;
        private Map<String, SerenityResource> limits;
        private Boolean trash;
        private String id;
        private String name;

        {
            // The resource type defaults to SYSTEM, and the three maps start empty so the
            // add/remove methods work without setup.
            this.resourceType = ResourceTypeEnum.SYSTEM;
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
        }

        public Builder() {
        }

        /**
         * Copies all values, including id, so build() on the copy succeeds without further calls.
         */
        public Builder(SystemRepresentation original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.name = original.getName().orElse(null);
        }

        /**
         * Protected, so outside callers keep the SYSTEM default.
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

        public Builder addLinks(SerenityRel k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * The wildcard types accept a map keyed by Rel or by any other SerenityRel type, for
         * example the result of getLinks.
         */
        public Builder addLinks(Map<? extends SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(SerenityRel links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRel k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(Map<? extends SerenityRel, ? extends SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(SerenityRel embedded) {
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

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces all links. A null collection throws before anything is cleared, and when two
         * links share a rel the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links and limits are snapshotted into immutable maps, which reject null keys or values.
         * The id check happens in the constructor.
         */
        public SystemRepresentation build() {
            return new SystemRepresentation(
                    resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    id,
                    name);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SystemRepresentation)) {
            return false;
        }
        SystemRepresentation that = (SystemRepresentation) other;
        // Equal only when the base state, id and name all match. Two systems with the same id but
        // different names are not equal.
        return super.equals(that)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
        // Hashes the same state that equals compares.
        return Objects.hashCode(super.hashCode(), id, name);
    }

    @Override
    public String toString() {
        // A null name is omitted from the text, and id always appears because it cannot be null.
        return MoreObjects.toStringHelper(SystemRepresentation.class)
                .add(Field.ID, id)
                .add(Field.NAME, name)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SystemRepresentation copy) {
        return new Builder(copy);
    }

}
