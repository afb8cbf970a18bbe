/*
 * Immutable resource model holding one required PolarPtzPoint, the center. It is built either by
 * Jackson from a JSON document through the annotated constructor or by code through the nested
 * Builder, and both paths end in that same constructor. The constructor passes the common metadata
 * to SerenityResource and refuses a null center. FieldEnum lets generic code find the center field
 * by name, type and getter. equals, hashCode and toString add the center to the parent's
 * behaviour.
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

public class OpteraPtzPoint extends SerenityResource {
    /**
     * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the center of the bounding box.
     */
    private final PolarPtzPoint center;
    
    public static final class Field {
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the center of the bounding box.
		 */
        public static final String CENTER = "center";
    }
    
    /**
     * The constant joins the JSON key, the PolarPtzPoint type and a getter lambda. Applying
     * getAccessor() to an instance returns the same object as getCenter(). R marks the field
     * read-only.
     */
    public static enum FieldEnum implements SerenityField<OpteraPtzPoint> {
		/**
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the center of the bounding box.
		 */
    	CENTER(Field.CENTER, PolarPtzPoint.class, t -> t.getCenter(), ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<OpteraPtzPoint, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<OpteraPtzPoint, Object> accessor, ReadWriteEnum rw) {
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
        public Function<OpteraPtzPoint, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    @JsonCreator
    public OpteraPtzPoint(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("center") PolarPtzPoint center
    ) {
        // Metadata goes to the parent unchanged; only the center is validated in this class.
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);

        // JSON lacking a "center" key arrives here as null and fails with a NullPointerException
        // carrying this message, so a built point always has a center.
        this.center = Preconditions.checkNotNull(center, "center (PolarPtzPoint) is a required field");
    }

    /**
     * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the center of the bounding box.
     */
    @JsonProperty("center")
    public PolarPtzPoint getCenter() {
        return center;
    }
    
    public static class Builder {
		/**
		 * The type of the resource.
		 */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.OPTERA_PTZ_POINT;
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
		 * The polar coordinates of the Optera pan/tilt/zoom engineering unit representing the center of the bounding box.
		 */
        private PolarPtzPoint center;
        
        /**
         * Only the three maps are created, and resourceType keeps OPTERA_PTZ_POINT. center stays
         * null, so calling build() before center() fails in the constructor's null check.
         */
        public Builder() {
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
        }

        /**
         * Values from an existing point are copied into new mutable maps, so changes made through
         * the builder never reach the original. Absent Optional metadata becomes null again, and
         * the original's resource type overrides the default.
         */
        public Builder(OpteraPtzPoint original) {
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
            this.center = original.getCenter();
        }
        
        /**
         * Being protected, only subclasses or code in this package can replace the
         * OPTERA_PTZ_POINT default.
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

        /**
         * A relation already present has its URI replaced.
         */
        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        /**
         * Given entries are merged, and their values win over keys already present.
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
         * Setting null here is allowed, but build() will then fail.
         */
        public Builder center(PolarPtzPoint center) {
            this.center = center;
            return this;
        }

        /**
         * The existing links are cleared before the new ones are stored, so the result reflects
         * only this collection. When two links carry the same rel, the one met later in iteration
         * is kept.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links and limits are copied into immutable maps, so the builder can keep changing
         * without affecting a point already built. ImmutableMap.copyOf throws if a key or value is
         * null, and the required center is checked in the constructor.
         */
        public OpteraPtzPoint build() {
            return new OpteraPtzPoint(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, center);
        }
    }

    /**
     * The parent's fields must match and the centers must compare equal through Objects.equal,
     * which returns true for two nulls and otherwise delegates to PolarPtzPoint.equals.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpteraPtzPoint)) {
            return false;
        }
        OpteraPtzPoint that = (OpteraPtzPoint) other;
        return super.equals(that)
            && Objects.equal(this.center, that.center);
    }

    /**
     * The hash is built from the same two parts equals uses, so equal points produce the same
     * hash.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), center);
    }

    @Override
    public String toString() {
        // The center is printed first, and the parent's string follows under the "super" key.
        return MoreObjects.toStringHelper(OpteraPtzPoint.class)
            .add("center", center)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Gives a builder already filled from an existing point, so a variant needs only the changed
     * fields set.
     */
    public static Builder builder(OpteraPtzPoint copy) {
        return new Builder(copy);
    }
}
