package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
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

/**
 * Simplified subset of what a provider service would use to uniquely identify a resource.
 *
 *
 */
@SuppressWarnings({
    "PMD.TooManyMethods",
    "PMD.LongVariable"
})
public class SerenityResourceRef extends SerenityResource
{
    // Never null after construction; the constructor rejects null.
    private final String id;
    // The referenced resource's type, kept separate from the inherited resourceType that describes
    // this wrapper itself.
    private final ResourceTypeEnum type;

    /**
     * Strings used as keys in Maps to get the values contained in instances of this type.
     *
     */
    @SuppressWarnings("checkstyle:ConstantName")
    public static final class Field {
        public static final String ID = "id";
        public static final String TYPE = "type";
    }

    /**
     * Enumerations of each field of this type, which contains metadata about the fields.
     *
     */
    public enum FieldEnum implements SerenityField<SerenityResourceRef> {
        /**
         * The field's identifier in the system.
         */
        ID(Field.ID, String.class, SerenityResourceRef::getId,
            SerenityField.ReadWriteEnum.R),
        /**
         * The field's type in the system.
         */
        TYPE(Field.TYPE, ResourceTypeEnum.class, SerenityResourceRef::getType,
            SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<SerenityResourceRef, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<SerenityResourceRef, Object> accessor,
            SerenityField.ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() { return this.name; }

        public Class<?> getType() { return this.type; }

        @Override
        public Function<SerenityResourceRef, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() { return this.rw; }
    }

    /**
     * Construct an instance of this class.
     *
     * @param resourceType Type of this resource.
     * @param lastModified Date time it was modified.
     * @param systemId System ID of the resource.
     * @param links Links to other resources that are related to this resource.
     * @param embedded Additional metadata about this resource.
     * @param limits Upper limits for the number of children of JSON collections.
     * @param trash Whether the resource has been deleted by the system.
     * @param id The ID of the resource.  Required.
     * @param type Type of the resource.  Required.
     */
    @SuppressWarnings({
        "PMD.ExcessiveParameterList"
    })
    @JsonCreator
    public SerenityResourceRef(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class)
            @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("id") String id, @JsonProperty("type") ResourceTypeEnum type) {
        // The base constructor runs before the id and type checks, so a null id or type still
        // fails only after the shared fields are handed to the superclass.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Null id throws NullPointerException with this message; Jackson reports it as a creation
        // failure when "id" is absent from the JSON.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        // Type is required just like id; a JSON body missing "type" cannot be deserialized into
        // this class.
        Preconditions.checkNotNull(type, "type (ResourceTypeEnum) is a required field");
        this.type = type;
    }

    // The annotation sits before the Javadoc, so tools may not attach that doc to the method;
    // serialization still uses the "id" name.
    @JsonProperty ("id")
    /**
     * The ID of the resource.
     */
    public String getId()
    {
        return this.id;
    }

    @JsonProperty ("type")
    /**
     * Type of the resource.
     */
    public ResourceTypeEnum getType()
    {
        return this.type;
    }

    /**
     * The reference as a ResourceRef (the same id and type).
     */
    @JsonIgnore
    public ResourceRef getValue()
    {
        return new ResourceRef(this.id, this.type);
    }

    /**
    * Builder class for {@link SerenityResourceRef}.
    *
    */
    @SuppressWarnings({
        "checkstyle:HiddenField"
    })
    public static class Builder {
        // Defaults to RESOURCE_REF so a plain builder marks the result as a reference; only the
        // protected setter or the copy constructor changes it.
        private ResourceTypeEnum resourceType = ResourceTypeEnum.RESOURCE_REF;
        private DateTime lastModified;
        private String systemId;
        private java.util.Map<SerenityRelationEnum, URI> links =
                new HashMap<>();
        private java.util.Map<SerenityRelationEnum, SerenityResource> embedded =
                new HashMap<>();
        private java.util.Map<String, SerenityResource> limits =
                new HashMap<>();
        private Boolean trash;
        private String id;
        private ResourceTypeEnum type;

        /**
         * Construct an instance of this Builder for {@link SerenityResourceRef}.
         */
        public Builder() {}

        /**
         * Construct an instance of this Builder with values of another SerenityResourceRef as
         * defaults.
         *
         * @param original Another instance of SerenityResourceRef to take default values from.
         */
        public Builder(SerenityResourceRef original)
        {
            // Optional values are unwrapped to null so build() passes the same nulls the
            // constructor would receive from JSON.
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // Links, embedded and limits are merged into fresh builder maps, so later add or
            // remove calls do not touch the original's collections.
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.type = original.getType();
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * Date time it was modified.
         *
         * @param lastModified -
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * System ID of the resource.
         *
         * @param systemId -
         */
        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * Links to other resources that are related to this resource.
         *
         * @param k Relationship of linked resource to this one.
         * @param v URL to linked resource.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Links to other resources that are related to this resource.
         *
         * @param links Multiple links to other resources that are related to this resource.
         */
        public Builder addLinks(java.util.Map<SerenityRelationEnum, URI> links) {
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

        /**
         * Additional metadata about this resource.
         *
         * @param k Relationship of embedded metadata to this resource.
         * @param v Additional metadata about this resource.
         */
        public Builder addEmbedded(SerenityRelationEnum k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;
        }

        /**
         * Additional metadata about this resource.
         *
         * @param embedded Multiple additional metadata about this resource.
         */
        public Builder addEmbedded(java.util.Map<SerenityRelationEnum, SerenityResource> embedded) {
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
         * The upper limit for the number of children for a JSON collection. When a collection is
         * empty, the links in the limit node can be used to create the first child for the
         * collection.
         *
         * @param k Relationship of limit metadata to this resource.
         * @param v The upper limit for the number of children for a JSON
         *     collection.  When a collection is empty, the links in the limit node can be used to
         *     create the first child for the collection.
         */
        public Builder addLimits(String k, SerenityResource v) {
            this.limits.put(k, v);
            return this;
        }

        /**
         * The upper limit for the number of children for a JSON collection.  When a collection is
         * empty, the links in the limit node can be used to create the first child for the
         * collection.
         *
         * @param limits Multiple upper limits for the number of children for a JSON collection.
         *     When a collection is empty, the links in the limit node can be used to create the
         *     first child for the collection.
         */
        public Builder addLimits(java.util.Map<String, SerenityResource> limits) {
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

        /**
         * Whether the resource has been deleted by the system.
         *
         * @param trash -
         */
        public Builder trash(Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * The ID of the resource.
         *
         * @param id -
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Type of the resource.
         *
         * @param type -
         */
        public Builder type(ResourceTypeEnum type) {
            this.type = type;
            return this;
        }

        /**
         * Takes the id and type of the given reference.
         */
        public Builder value(ResourceRef value) {
            this.id = value.getResourceRefId();
            this.type = value.getResourceRefTypeEnum();
            return this;
        }

        // Replaces every existing link. When two links share a rel, the later one wins because put
        // overwrites, so three links with two equal rels leave two entries.
        public Builder links(Collection<SerenityLink> links) {
            // A null collection throws here, before the existing links are cleared.
            Preconditions.checkNotNull(links);

            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Build an instance of SerenityResourceRef with the values in this builder.
         *
         * @return SerenityResourceRef instance.
         */
        public SerenityResourceRef build() {
            // Links and limits are copied into immutable maps, so later builder changes do not
            // reach the built object; ImmutableMap.copyOf throws on null keys or values. The
            // embedded map is passed as the builder's own HashMap.
            return new SerenityResourceRef(this.resourceType, this.lastModified, this.systemId,
                    ImmutableMap.copyOf(this.links), this.embedded,
                    ImmutableMap.copyOf(this.limits), this.trash, this.id, this.type);
        }
    }

    /**
     * @param other Some object to compare to.
     */
    @Override
    public boolean equals(Object other) {
        // Equality covers the inherited fields through super.equals plus id and type; hashCode
        // below mixes in the same set so equal objects hash alike.
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityResourceRef)) {
            return false;
        }
        SerenityResourceRef that = (SerenityResourceRef) other;
        return super.equals(that)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.type, that.type);
    }

    /**
     * Hash based on all fields, including super.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.id, this.type);
    }

    /**
     * Convert this object to a String.  Not guaranteed to provide all content; intended for debug.
     */
    @Override
    public String toString() {
        // @formatter:off
        return MoreObjects.toStringHelper(SerenityResourceRef.class)
                .add("id", this.id)
                .add("type", this.type)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
        // @formatter:on
    }

    /**
    * Construct an instance of a static inner Builder class for this type.
    */
    public static SerenityResourceRef.Builder builder() {
        return new SerenityResourceRef.Builder();
    }

    /**
     * Construct an instance of a static inner Builder class for this type.
     *
     * @param copy Another instance of SerenityResourceRef from which to take values.
     */
    public static SerenityResourceRef.Builder builder(SerenityResourceRef copy) {
        return new SerenityResourceRef.Builder(copy);
    }
}
