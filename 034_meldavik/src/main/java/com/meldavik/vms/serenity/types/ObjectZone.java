/*
 * Immutable resource model for a zone whose boundary is an ordered list of Point vertices. It is
 * built either by Jackson from a JSON document through the annotated constructor or by code
 * through the nested Builder, and both paths end in that same constructor. The constructor hands
 * the shared resource metadata to SerenityResource and rejects a null vertex list, so every
 * instance holds a non-null list. FieldEnum exposes the vertices field by name, type and getter so
 * generic code can read it without knowing this class. equals, hashCode and toString extend the
 * parent's versions with the vertex list.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class ObjectZone extends SerenityResource {
    /**
     * A list of Points defining the boundary region of an object zone.
     */
    private final ImmutableList<Point> vertices;
    
    public static final class Field {
		/**
		 * A list of Points defining the boundary region of an object zone.
		 */
        public static final String VERTICES = "vertices";
    }
    
    /**
     * Each constant pairs the JSON key with a runtime type and a getter. The type given is the raw
     * ImmutableList class, so the Point element type can't be learned from getType. R marks the
     * field as read-only.
     */
    public static enum FieldEnum implements SerenityField<ObjectZone> {
		/**
		 * A list of Points defining the boundary region of an object zone.
		 */
    	VERTICES(Field.VERTICES, ImmutableList.class, t -> t.getVertices(), ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<ObjectZone, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<ObjectZone, Object> accessor, ReadWriteEnum rw) {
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
        public Function<ObjectZone, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    @JsonCreator
    public ObjectZone(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("vertices") ImmutableList<Point> vertices
    ) {
        // Metadata is handed to the parent as received; this constructor checks only the vertex
        // list.
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);

        // A JSON document without a "vertices" key reaches here as null and fails with a
        // NullPointerException carrying this message. An empty array gives an empty list and is
        // accepted.
        this.vertices = Preconditions.checkNotNull(vertices, "vertices (ImmutableList<Point>) is a required field");
    }

    /**
     * A list of Points defining the boundary region of an object zone.
     */
    @JsonProperty("vertices")
    public ImmutableList<Point> getVertices() {
        return vertices;
    }
    
    public static class Builder {
		/**
		 * The type of the resource.
		 */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.OBJECT_ZONE;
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
		 * A list of Points defining the boundary region of an object zone.
		 */
        private List<Point> vertices;
        
        /**
         * The collections start empty and mutable so the add and remove methods work at once, and
         * resourceType keeps its OBJECT_ZONE default. Because vertices is an empty list rather
         * than null, build() on a fresh builder already succeeds and yields a zone with no
         * vertices.
         */
        public Builder() {
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
            this.vertices = new ArrayList<>();
        }

        /**
         * Each field of an existing zone is copied into fresh mutable collections, so edits on the
         * builder leave the original untouched. Optional metadata that is absent is unwrapped back
         * to null, and the original's resource type replaces the default.
         */
        public Builder(ObjectZone original) {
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
            this.vertices = new ArrayList<>();
            this.addVertices(original.getVertices());
        }
        
        /**
         * Being protected, only code in this package or a subclass can change the OBJECT_ZONE
         * default.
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
         * put replaces any URI already stored for the same relation.
         */
        public Builder addLinks(SerenityRelationEnum key, URI value) {
            this.links.put(key, value);
            return this;
        }

        /**
         * Entries are merged one by one, and a key already present takes the value from the given
         * map.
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
         * Vertices keep their insertion order, and the same point may be added more than once.
         */
        public Builder addVertices(Point vertices) {
            this.vertices.add(vertices);
            return this;
        }

        public Builder addVertices(Collection<Point> vertices) {
            this.vertices.addAll(vertices);
            return this;
        }
        
        /**
         * List.remove(Object) drops only the first vertex equal to the argument. If none matches,
         * the list is unchanged.
         */
        public Builder removeVertices(Point vertices) {
            this.vertices.remove(vertices);
            return this;
        }
        
        public Builder clearVertices() {
        	this.vertices.clear();
        	return this;
        }
        
        /**
         * Unlike addLinks, this replaces every link: the map is cleared first, then filled from
         * each link's rel and href. If two links share a rel, the later one in iteration order
         * wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Links, limits and vertices are copied into immutable collections here, so later changes
         * to the builder don't alter a zone already built and the builder can be reused. The Guava
         * copyOf methods throw on a null key, value or vertex.
         */
        public ObjectZone build() {
            return new ObjectZone(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, ImmutableList.copyOf(vertices));
        }
    }

    /**
     * Parent fields must match and the vertex lists must be equal element by element in the same
     * order. A zone with the same points in a different order is therefore not equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ObjectZone)) {
            return false;
        }
        ObjectZone that = (ObjectZone) other;
        return super.equals(that)
            && Objects.equal(this.vertices, that.vertices);
    }

    /**
     * The hash combines the parent's hash with the list's hash, the same two parts equals
     * compares, so equal zones hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), vertices);
    }

    /**
     * Vertices are listed first, and the parent's own string is nested under the "super" key.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(ObjectZone.class)
            .add("vertices", vertices)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from an existing zone, so a modified copy can be made by changing only the fields
     * that differ.
     */
    public static Builder builder(ObjectZone copy) {
        return new Builder(copy);
    }
}
