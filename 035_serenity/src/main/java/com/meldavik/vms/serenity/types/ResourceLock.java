/*
 * Models a lock resource as an immutable SerenityResource subtype with two required strings, id
 * and owner, on top of the shared resource metadata that goes to the superclass. Jackson builds
 * instances through the annotated constructor, and code builds them through Builder. Builder's
 * build() calls the same constructor, so the null checks apply on both paths. FieldEnum gives each
 * own field's JSON name, Java type, read accessor and access mode for generic field handling,
 * while Field gives only the bare name strings. equals, hashCode and toString extend the
 * superclass versions with id and owner.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class ResourceLock
    extends SerenityResource
{

    /**
     * Both fields are non-null once an instance exists, because the constructor rejects null for
     * each.
     */
    private final String id;
    private final String owner;

    public static final class Field {
        public static final String ID = "id";
        public static final String OWNER = "owner";
    }

    public static enum FieldEnum
        implements SerenityField<ResourceLock>
    {

        /**
         * Each constant binds the JSON name, the Java type, a getter as accessor and an access
         * mode; both fields here are marked R.
         */
        ID("id", String.class, ResourceLock::getId, ReadWriteEnum.R),
        OWNER("owner", String.class, ResourceLock::getOwner, ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        /**
         * Applying this function to a ResourceLock yields the field's value, e.g.
         * OWNER.getAccessor().apply(lock) returns lock.getOwner().
         */
        private Function<ResourceLock, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ResourceLock, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ResourceLock, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    @JsonCreator
    public ResourceLock(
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
        @JsonProperty("id")
        String id,
        @JsonProperty("owner")
        String owner) {
        // Java requires the superclass call to come first, so the shared metadata is handed up
        // before id and owner are checked.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Throws NullPointerException with this message when the JSON omits id or a builder never
        // set it; the owner check below works the same way.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(owner, "owner (String) is a required field");
        this.owner = owner;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("owner")
    public String getOwner() {
        return owner;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType;
        private DateTime lastModified;
        private String systemId;
        /**
         * The builder keeps its own mutable HashMaps until build() copies links and limits into
         * ImmutableMaps; since ImmutableMap.copyOf rejects null keys and values, a null entry put
         * here makes build() throw.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private String owner;

        public Builder() {
            // A fresh builder defaults the type to RESOURCE_LOCK; the protected resourceType
            // setter can override it.
            resourceType = ResourceTypeEnum.RESOURCE_LOCK;
        }

        /**
         * Copies each value from an existing lock so a caller can change a few fields and build a
         * new instance; lastModified, systemId and trash are unwrapped with orElse(null).
         */
        public Builder(ResourceLock original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // putAll copies the original's entries into this builder's own map, so later add,
            // remove or clear calls on the builder do not write into the original's maps.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.owner = original.getOwner();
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
         * Puts one entry, replacing any URI already stored under the same relation.
         */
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

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder owner(String owner) {
            this.owner = owner;
            return this;
        }

        /**
         * Replaces rather than merges: existing links are cleared, then each SerenityLink adds its
         * rel mapped to its href, and with two links of the same rel the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public ResourceLock build() {
            // The constructor's null checks run here, so build() on a builder without id or owner
            // throws NullPointerException; e.g. builder().id("a").build() fails on owner.
            return new ResourceLock(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, id, owner);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ResourceLock)) {
            return false;
        }
        ResourceLock that = (ResourceLock) other;
        // Equal only when the superclass state, id and owner all match; hashCode below mixes the
        // same values, so equal locks hash alike.
        return super.equals(that) && Objects.equal(id, that.id)
            && Objects.equal(owner, that.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), id, owner);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ResourceLock.class).add("id", id).add("owner", owner).add("super", super.toString()).omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Shortcut for new Builder(copy), the copy-and-modify path.
     */
    public static Builder builder(ResourceLock copy) {
        return new Builder(copy);
    }

}
