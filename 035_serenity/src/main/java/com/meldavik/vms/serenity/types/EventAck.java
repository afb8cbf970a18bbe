/*
 * Represents a Serenity resource that carries only the common resource fields and adds no state of
 * its own. Jackson creates it from JSON through the annotated constructor, which reads the
 * underscore-prefixed keys and decodes _links with LinksDeserializer. Code builds or edits
 * instances through Builder. Builder gathers values in mutable maps, and build() passes immutable
 * copies of links and limits to the constructor. Equality, hashing and the string form all defer
 * to SerenityResource once the other object is known to be an EventAck.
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
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public class EventAck extends SerenityResource {

    /**
     * Jackson calls this constructor with each annotated JSON property. A key missing from the
     * input arrives as null and is passed to the superclass as it is.
     */
    @JsonCreator
    public EventAck(@JsonProperty("_type") ResourceTypeEnum resourceType,
                    @JsonProperty("_last_modified") DateTime lastModified,
                    @JsonProperty("_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") Boolean trash) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
    }

    public static class Builder {

        /**
         * Defaults to EVENT_ACK, so a fresh builder produces the right type without any call to
         * resourceType. The copy constructor overwrites it with the original's type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.EVENT_ACK;
        private DateTime lastModified;
        private String systemId;
        /**
         * Links, embedded resources and limits accumulate in mutable maps. Each put replaces an
         * existing entry with the same key, so the last value added for a key wins.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        public Builder() {
        }

        /**
         * Unwraps each Optional getter to null when it is empty. It merges the original's maps
         * into this builder's own fresh maps, so later add, remove or clear calls change only the
         * builder and not the original's maps.
         */
        public Builder(EventAck original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
        }

        /*
         * Not exposed as the resourceType should not be changed for this type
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            // putAll merges into the current links, overwriting any relation already present. A
            // null map throws NullPointerException.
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

        /**
         * Replaces the links instead of merging them: the map is cleared first, then each link's
         * rel is mapped to its href. If two links share a rel, the one later in iteration order is
         * kept. A null collection fails at once through checkNotNull, before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach((link) -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * ImmutableMap.copyOf snapshots links and limits, so changing the builder afterwards does
         * not alter those maps in the built object. copyOf throws NullPointerException if any key
         * or value is null. The embedded map is handed over as the builder's own HashMap, with no
         * copy made at this step.
         */
        public EventAck build() {
            return new EventAck(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventAck)) {
            return false;
        }
        EventAck that = (EventAck) other;
        // The class has no fields beyond the superclass, so after the type check, equality is the
        // superclass comparison.
        return super.equals(that);
    }

    @Override
    public int hashCode() {
        // Guava hashes the single value as a one-element array, giving 31 + super.hashCode(). For
        // a superclass hash of 10 that is 41. The hash depends only on superclass state, which
        // keeps it consistent with equals.
        return Objects.hashCode(super.hashCode());
    }

    @Override
    public String toString() {
        // Output takes the form EventAck{super=...}, with the superclass text nested inside.
        return MoreObjects.toStringHelper(EventAck.class).add("super", super.toString())
            .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(EventAck copy) {
        return new Builder(copy);
    }
}
