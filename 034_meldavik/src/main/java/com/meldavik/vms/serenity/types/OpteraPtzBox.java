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

/**
 * Immutable resource for a bounding box in polar pan/tilt/zoom coordinates, given by its top-left
 * and bottom-right corners. Both corners are always non-null.
 */
public class OpteraPtzBox extends SerenityResource {
    /**
     * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the bottom-right corner of the bounding box.
     */
    private final PolarPtzPoint bottomRight;
    /**
     * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the top-left corner of the bounding box.
     */
    private final PolarPtzPoint topLeft;
    
    public static final class Field {
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the bottom-right corner of the bounding box.
		 */
        public static final String BOTTOM_RIGHT = "bottom_right";
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the top-left corner of the bounding box.
		 */
        public static final String TOP_LEFT = "top_left";
    }
    
    /**
     * Field metadata for generic access to the box corners. Both fields are read-only.
     */
    public static enum FieldEnum implements SerenityField<OpteraPtzBox> {
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the bottom-right corner of the bounding box.
		 */
    	BOTTOM_RIGHT(Field.BOTTOM_RIGHT, PolarPtzPoint.class, t -> t.getBottomRight(), ReadWriteEnum.R),
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the top-left corner of the bounding box.
		 */
    	TOP_LEFT(Field.TOP_LEFT, PolarPtzPoint.class, t -> t.getTopLeft(), ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<OpteraPtzBox, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<OpteraPtzBox, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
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
        public Function<OpteraPtzBox, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Used by Jackson and by Builder.build(). Both corners are required, and a missing
     * "bottom_right" or "top_left" fails with a NullPointerException. No ordering between the
     * corners is checked, so swapped or equal corners are accepted.
     */
    @JsonCreator
    public OpteraPtzBox(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("bottom_right") PolarPtzPoint bottomRight,
        @JsonProperty("top_left") PolarPtzPoint topLeft
    ) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);

        // Corners are checked in parameter order, so when both are null the message names
        // bottomRight.
        this.bottomRight = Preconditions.checkNotNull(bottomRight, "bottomRight (PolarPtzPoint) is a required field");
        this.topLeft = Preconditions.checkNotNull(topLeft, "topLeft (PolarPtzPoint) is a required field");
    }

    /**
     * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the bottom-right corner of the bounding box.
     */
    @JsonProperty("bottom_right")
    public PolarPtzPoint getBottomRight() {
        return bottomRight;
    }
    /**
     * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the top-left corner of the bounding box.
     */
    @JsonProperty("top_left")
    public PolarPtzPoint getTopLeft() {
        return topLeft;
    }
    
    public static class Builder {
		/**
		 * The type of the resource.
		 */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.OPTERA_PTZ_BOX;
		/**
		 * The last modification time of the resource.
		 */
        private DateTime lastModified;
		/**
		 * The unique identifier assigned to a system on a given Serenity server instance.
		 */
        private String systemId;
		/**
		 * The unique identifier associated to a Tenant on a given Serenity server instance.
		 */
        private String tenantId;
		/**
		 * Reference to all contextual sub-resources.
		 */
        private Map<SerenityRelationEnum, URI> links;
		/**
		 * The included resources for client set.
		 */
        private Map<SerenityRelationEnum, SerenityResource> embedded;
		/**
		 * The available limits for the resource.
		 */
        private Map<String, SerenityResource> limits;
		/**
		 * Access point for setting the trash flag for a resource.
		 */
        private Boolean trash;
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the bottom-right corner of the bounding box.
		 */
        private PolarPtzPoint bottomRight;
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the top-left corner of the bounding box.
		 */
        private PolarPtzPoint topLeft;
        
        /**
         * Both corners start null. build() fails unless bottomRight(...) and topLeft(...) are both
         * set first.
         */
        public Builder() {
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
        }

        /**
         * Copy constructor for making a modified copy of an existing box. Corner points are shared
         * references, not copies. Maps are copied into new mutable containers.
         */
        public Builder(OpteraPtzBox original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links = new HashMap<>();
            this.addLinks(original.getLinks());
            this.embedded = new HashMap<>();
            this.addEmbedded(original.getEmbedded());
            this.limits = new HashMap<>();
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.bottomRight = original.getBottomRight();
            this.topLeft = original.getTopLeft();
        }
        
        /**
         * Protected, so outside callers cannot change the type, which stays OPTERA_PTZ_BOX or the
         * type of the copied original.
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

        /**
         * Merges into the existing links, and for a duplicate relation the later value wins. A
         * null map throws.
         */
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
         * Setting null here is not rejected until build().
         */
        public Builder bottomRight(PolarPtzPoint bottomRight) {
            this.bottomRight = bottomRight;
            return this;
        }

        public Builder topLeft(PolarPtzPoint topLeft) {
            this.topLeft = topLeft;
            return this;
        }

        /**
         * Replaces all links, unlike addLinks, which merges. For a repeated relation the last link
         * wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links and limits are copied into immutable maps, which reject null keys and values.
         * Embedded is passed through as the builder's live HashMap. Fails if either corner is
         * unset.
         */
        public OpteraPtzBox build() {
            return new OpteraPtzBox(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, bottomRight, topLeft);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpteraPtzBox)) {
            return false;
        }
        OpteraPtzBox that = (OpteraPtzBox) other;
        // Corners are compared by PolarPtzPoint.equals after the base-class fields.
        return super.equals(that)
            && Objects.equal(this.bottomRight, that.bottomRight)
            && Objects.equal(this.topLeft, that.topLeft);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), bottomRight, topLeft);
    }

    @Override
    public String toString() {
        // Corners are never null, so omitNullValues only drops absent base fields.
        return MoreObjects.toStringHelper(OpteraPtzBox.class)
            .add("bottomRight", bottomRight)
            .add("topLeft", topLeft)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(OpteraPtzBox copy) {
        return new Builder(copy);
    }
}
