/*
 * Holds an immutable reference to a resource as a non-empty id plus a ResourceTypeEnum, written to
 * JSON as id and type. Jackson uses the String-typed constructor, which maps the type text through
 * ResourceTypeEnum.fromString, while code can pass the enum directly; both constructors apply the
 * same checks. toSerenityResourceRef converts the pair into a SerenityResourceRef through that
 * type's builder.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Class for Resource Reference
 */
public class ResourceRef {

    public static final class Field {
        public static final String RESOURCE_REF_ID = "id";
        public static final String RESOURCE_REF_TYPE = "type";
    }

    @JsonProperty("id")
    private final String resourceRefId;

    @JsonProperty("type")
    private final ResourceTypeEnum resourceRefType;

    /**
     *
     * @param resourceRefId   resourceId
     * @param resourceRefTypeEnum  resourceType
     */
    @JsonCreator
    public ResourceRef(
            @JsonProperty("id") String resourceRefId,
            @JsonProperty("type") String resourceRefTypeEnum) {
        // A null id throws NullPointerException, an empty id throws IllegalArgumentException, and
        // a null type string throws NullPointerException before fromString is reached.
        Preconditions.checkNotNull(resourceRefId);
        Preconditions.checkArgument(!resourceRefId.isEmpty());
        Preconditions.checkNotNull(resourceRefTypeEnum);

        this.resourceRefId = resourceRefId;
        this.resourceRefType = ResourceTypeEnum.fromString(resourceRefTypeEnum);
    }

    public ResourceRef(String resourceRefId, ResourceTypeEnum resourceRefTypeEnum) {
        Preconditions.checkNotNull(resourceRefId);
        Preconditions.checkArgument(!resourceRefId.isEmpty());
        Preconditions.checkNotNull(resourceRefTypeEnum);

        this.resourceRefId = resourceRefId;
        this.resourceRefType = resourceRefTypeEnum;
    }

    /**
     *
     * @return String
     */
    @JsonProperty("id")
    public String getResourceRefId() {
        return resourceRefId;
    }

    /**
     *
     * @return ResourceTypeEnum
     */
    @JsonProperty("type")
    public ResourceTypeEnum getResourceRefTypeEnum() {
        return resourceRefType;
    }

    /**
     * Same as getResourceRefId.
     */
    @JsonIgnore
    public String getId() {
        // @JsonIgnore keeps this alias out of serialization, so the id appears in JSON only once,
        // under id; getType below is handled the same way.
        return resourceRefId;
    }

    /**
     * Same as getResourceRefTypeEnum.
     */
    @JsonIgnore
    public ResourceTypeEnum getType() {
        return resourceRefType;
    }

    @Override
    public boolean equals(final Object that) {
        if (this == that) {
            return true;
        }
        if (!(that instanceof ResourceRef)) {
            return false;
        }
        final ResourceRef other = (ResourceRef) that;

        // Identity is the id and type pair: equal ids with different types give unequal refs, and
        // hashCode uses the same pair.
        return Objects.equal(this.resourceRefId, other.resourceRefId)
                && Objects.equal(this.resourceRefType, other.resourceRefType);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(resourceRefId, resourceRefType);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", resourceRefId)
                .add("type", resourceRefType)
                .toString();
    }

    public SerenityResourceRef toSerenityResourceRef() {
        // The builder receives both values already checked by the constructor, so the converted
        // reference carries the same id and type.
        return SerenityResourceRef.builder().id(resourceRefId).type(resourceRefType).build();
    }
}
