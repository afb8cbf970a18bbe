/*
 * Models the link between two resources as an immutable SerenityResource subtype with a required
 * linked flag and a required ResourceRef, plus a Patch type for partial updates. Instances come
 * from the Jackson constructor or from Builder, whose build() reaches the same constructor and its
 * null checks. FieldEnum marks linked as RW and resource_ref as R, and Patch carries only linked.
 * Patch records through addKey which properties were supplied, so a key given with a null value
 * can be told apart from a key never given.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * This resource defines the parameters used for the link between 2 resources
 */
public class ResourceRel
    extends SerenityResource
{


    /**
     * Neither field is null after construction.
     */
    private final Boolean linked;
    private final ResourceRef resourceRef;

    public static final class Field {
        public static final String LINKED = "linked";
        public static final String RESOURCE_REF = "resource_ref";
    }

    public static enum FieldEnum
        implements SerenityField<ResourceRel>
    {

        /**
         * The accessors are the getters, so LINKED.getAccessor().apply(rel) returns
         * rel.isLinked().
         */
        LINKED("linked", Boolean.class, ResourceRel::isLinked, ReadWriteEnum.RW),
        RESOURCE_REF("resource_ref", ResourceRef.class, ResourceRel::getResourceRef, ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        private Function<ResourceRel, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ResourceRel, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ResourceRel, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    /**
     * Partial update holding only linked; whether linked was supplied is tracked by a recorded
     * key, not by a null check on the value.
     */
    public static class Patch
        extends SerenityPatch
    {

        private Boolean linked;

        /**
         * Jackson starts from an empty key set, then sends each property found in the JSON through
         * setLinked or setUnknown, and both of these record the key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        /**
         * Unlike setLinked, this constructor records no key itself; the caller's patchKeys alone
         * decide which keys are present.
         */
        public Patch(Set<String> patchKeys, Boolean linked) {
            super(patchKeys);
            this.linked = linked;
        }

        /**
         * Records the key before storing the value, so setLinked(null) still marks linked as
         * supplied, meaning an explicit null rather than an absent field.
         */
        @JsonProperty("linked")
        public Patch setLinked(Boolean linked) {
            addKey("linked");
            this.linked = linked;
            return this;
        }

        public boolean isLinkedSet() {
            return isSet("linked");
        }

        /**
         * Pairs the stored value with the result of isSet("linked"), so the set flag does not
         * depend on whether the value is null.
         */
        public OptionallySet<Boolean> isLinked() {
            return OptionallySet.of(linked, isSet("linked"));
        }

        public static class Builder {

            private Set<String> patchKeys = new HashSet<>();
            private Boolean linked;

            public Builder() {
            }

            /**
             * Assigns linked directly instead of calling linked(), so the copy has the linked key
             * only if the original's keys had it.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.linked = original.isLinked().orElse(null);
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
             * Removing a key leaves the stored linked value in place; only the recorded keys
             * change.
             */
            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Records the linked key along with the value, as setLinked does.
             */
            public Builder linked(Boolean linked) {
                addPatchKeys("linked");
                this.linked = linked;
                return this;
            }

            public Patch build() {
                return new Patch(patchKeys, linked);
            }

        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof ResourceRel.Patch)) {
                return false;
            }
            ResourceRel.Patch that = (ResourceRel.Patch) other;
            // Two patches match only when the superclass state and linked agree; hashCode mixes
            // the same values.
            return super.equals(that) && Objects.equal(linked, that.linked);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), linked);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(ResourceRel.Patch.class).add("linked", linked).add("super", super.toString()).omitNullValues().toString();
        }

        public static ResourceRel.Patch.Builder builder() {
            return new ResourceRel.Patch.Builder();
        }

        public static ResourceRel.Patch.Builder builder(ResourceRel.Patch copy) {
            return new ResourceRel.Patch.Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            // Hands the linked value, possibly null, to the consumer under its JSON name for
            // SerenityPatch's serialization.
            out.accept("linked", linked);
        }

        /**
         * Catches any JSON property that has no setter of its own: the key is recorded and the
         * value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }

    }

    @JsonCreator
    public ResourceRel(
        @JsonProperty("_type")
        ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified")
        DateTime lastModified,
        @JsonProperty("_system_id")
        String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links")
        ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded")
        Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits")
        ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash")
        Boolean trash,
        @JsonProperty("linked")
        Boolean linked,
        @JsonProperty("resource_ref")
        ResourceRef resourceRef) {
        // The shared metadata is handed up first, then the two required fields are checked.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Throws NullPointerException with this message when linked is missing from the JSON or
        // the builder; the resourceRef check below works the same way.
        Preconditions.checkNotNull(linked, "linked (Boolean) is a required field");
        this.linked = linked;
        Preconditions.checkNotNull(resourceRef, "resourceRef (ResourceRef) is a required field");
        this.resourceRef = resourceRef;
    }

    @JsonProperty("linked")
    public Boolean isLinked() {
        return linked;
    }

    @JsonProperty("resource_ref")
    public ResourceRef getResourceRef() {
        return resourceRef;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Boolean linked;
        private ResourceRef resourceRef;

        public Builder() {
            // Defaults the type to RESOURCE_REL; the protected resourceType setter can change it.
            resourceType = ResourceTypeEnum.RESOURCE_REL;
        }

        /**
         * Copies each value of an existing relation for copy-and-modify; linked and resourceRef
         * are read directly because a built instance never holds null there, while lastModified,
         * systemId and trash are unwrapped with orElse(null).
         */
        public Builder(ResourceRel original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.linked = original.isLinked();
            this.resourceRef = original.getResourceRef();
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

        public Builder linked(Boolean linked) {
            this.linked = linked;
            return this;
        }

        public Builder resourceRef(ResourceRef resourceRef) {
            this.resourceRef = resourceRef;
            return this;
        }

        /**
         * Clears existing links, then maps each SerenityLink's rel to its href; a repeated rel
         * keeps the later href.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public ResourceRel build() {
            // links and limits are copied into ImmutableMaps, which reject null keys and values,
            // and the constructor then rejects a null linked or resourceRef; e.g.
            // builder().linked(true).build() throws for resourceRef.
            return new ResourceRel(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, linked, resourceRef);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResourceRel)) {
            return false;
        }
        ResourceRel that = (ResourceRel) other;
        // Equality needs matching superclass state, linked flag and ResourceRef, the last compared
        // by ResourceRef's id-and-type equality.
        return super.equals(that) && Objects.equal(linked, that.linked)
            && Objects.equal(resourceRef, that.resourceRef);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), linked, resourceRef);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ResourceRel.class).add("linked", linked).add("resourceRef", resourceRef).add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for new Builder(copy), the copy-and-modify path.
     */
    public static Builder builder(ResourceRel copy) {
        return new Builder(copy);
    }

}
