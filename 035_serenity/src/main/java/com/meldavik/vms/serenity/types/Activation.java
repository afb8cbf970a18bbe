/*
 * Immutable resource holding a required count and id on top of the SerenityResource base fields,
 * built either by Jackson from JSON or through the nested Builder. FieldEnum exposes both
 * properties as read-only SerenityField entries whose accessors let filter code read the values by
 * name. The Builder gathers state in mutable fields and maps, and build() calls the same
 * constructor Jackson uses, so the null checks on count and id apply on both paths.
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

public class Activation extends SerenityResource {

    private final Integer count;
    private final String id;

    public static final class Field {
        public static final String COUNT = "count";
        public static final String ID = "id";
    }

    /**
     * Each constant pairs the JSON property name with its Java type and a getter reference;
     * SimpleExpressionNode applies the accessor to a resource when testing a filter clause. Both
     * are marked R.
     */
    public enum FieldEnum implements SerenityField<Activation> {
        COUNT(Field.COUNT, Integer.class, Activation::getCount, ReadWriteEnum.R),
        ID(Field.ID, String.class, Activation::getId, ReadWriteEnum.R);
        private String name;
        private Class<?> type;
        private Function<Activation, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Activation, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Activation, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    };

    /**
     * The underscored JSON properties feed the base class; count and id must be present, or
     * construction fails with a NullPointerException naming the missing field.
     */
    @JsonCreator
    public Activation(@JsonProperty("_type") ResourceTypeEnum resourceType, @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId, @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links, @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded, @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits, @JsonProperty("_trash") Boolean trash,  @JsonProperty("count") Integer count,  @JsonProperty("id") String id) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(count, "count (Integer) is a required field");
        this.count = count;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
    }

    @JsonProperty("count")
    public Integer getCount() {
        return this.count;
    }

    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    /**
     * Fluent, mutable builder whose setters return this for chaining; build() makes a new instance
     * on each call, so one builder can produce several resources.
     */
    public static class Builder {
        /**
         * Defaults to the activation type; only the protected setter changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.ACTIVATION;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private Integer count;
        private String id;

        public Builder() {
        }

        /**
         * Copies every property of an existing instance; base-class getters return Optionals,
         * which become null when empty so an unset value stays unset.
         */
        public Builder(final Activation original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.count = original.getCount();
            this.id = original.getId();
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
         * Adds or replaces one link; a later call with the same relation overwrites the earlier
         * one.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Merges into the existing links rather than replacing them; entries with the same
         * relation are overwritten.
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

        public Builder count(Integer count) {
            this.count = count;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Unlike addLinks, this replaces all links; when two links share a relation, the later one
         * in iteration order wins.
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
         * Fails if count or id was never set, since the constructor rejects null. Links and limits
         * are copied into ImmutableMaps, which reject null keys or values, so later builder
         * changes do not alter the maps passed in.
         */
        public Activation build() {
            return new Activation(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, count, id);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Activation)) {
            return false;
        }
        final Activation that = (Activation) other;
        // Equality adds count and id to whatever the base class compares; hashCode mixes the same
        // values with the base hash, keeping the two consistent.
        return super.equals(that) && Objects.equal(this.count, that.count) && Objects.equal(this.id, that.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.count, this.id);
    }

    @Override
    public String toString() {
        // omitNullValues leaves out entries whose value is null.
        return MoreObjects.toStringHelper(Activation.class)
            .add("count", count)
            .add("id", id)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The returned builder starts as a full copy of the given instance and can be edited before
     * build().
     */
    public static Builder builder(final Activation copy) {
        return new Builder(copy);
    }

}
