/*
 * Models a read-only load reading made of an id and a percentage. Jackson builds it from JSON
 * through the annotated constructor and serializes it through the annotated getters. Both own
 * fields are required, so the getters return plain values rather than Optionals. The shared
 * underscore-prefixed properties go to SerenityResource, and FieldEnum exposes each field by JSON
 * name for generic readers. The Builder gathers values and passes them through the same
 * constructor, so the constructor's checks also apply to build().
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

/**
 * Diagnostic Load object.
 *
 */
public class DiagnosticLoad extends SerenityResource {
    /**
     * Both fields are non-null after construction, because the constructor rejects null for each.
     */
    private final String id;
    private final Integer percent;

    public static final class Field {
        public static final String ID = "id";
        public static final String PERCENT = "percent";

    }

    /**
     * Pairs each JSON name with its Java type, getter and access mode, and both entries are
     * read-only. The getters return raw values, so the accessor results match the declared types.
     */
    public enum FieldEnum implements SerenityField<DiagnosticLoad> {
        ID("id", String.class, DiagnosticLoad::getId, ReadWriteEnum.R),
        PERCENT("percent", Integer.class, DiagnosticLoad::getPercent, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DiagnosticLoad, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<DiagnosticLoad, Object> accessor, ReadWriteEnum rw) {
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

        public Function<DiagnosticLoad, Object> getAccessor() {
            return accessor;
        }


        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
    /**
     * Jackson invokes this with values from JSON. A missing id or percent makes checkNotNull throw
     * a NullPointerException carrying the given message, which aborts deserialization.
     */
    @JsonCreator
    public DiagnosticLoad(@JsonProperty("_type") ResourceTypeEnum resourceType,
                          @JsonProperty("_last_modified") DateTime lastModified,
                          @JsonProperty("_system_id") String systemId,
                          @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
                          @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                          @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                          @JsonProperty("_trash") Boolean trash,
                          @JsonProperty("id") String id,
                          @JsonProperty("percent") Integer percent) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        // percent is only checked for null; no range is enforced, so any Integer, negative ones
        // included, is accepted.
        Preconditions.checkNotNull(percent, "percent (Integer) is a required field");
        this.percent = percent;
    }


    /**
     * ID string used to identify this object in the system.
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }



    /**
     * Load percent Used
     *
     */
    @JsonProperty("percent")
    public Integer getPercent() {
        return percent;
    }



    /**
     * Builder for {@link DiagnosticLoad}, optionally prepopulated from an
     * existing {@link DiagnosticLoad} object
     *
     */
    public static class Builder {


        /**
         * Defaults to DIAGNOSTIC_LOAD so a fresh builder produces a correctly typed resource; only
         * the protected setter below can change it.
         */
        private ResourceTypeEnum resourceType  = ResourceTypeEnum.DIAGNOSTIC_LOAD;
        private DateTime lastModified;
        private String systemId;
        /**
         * The maps start empty, so build() without add calls passes empty maps rather than null.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
        private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
        private Boolean trash;
        private String id;
        private Integer percent;

        public Builder() {
        }
        /**
         * Copies an existing instance and unwraps the base Optionals to null. Link, embedded and
         * limit entries are added to the builder's own maps, so later removals here leave the
         * original's maps unchanged.
         */
        public Builder(DiagnosticLoad original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.percent = original.getPercent();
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
         * put replaces any earlier URI for the same relation, and the map overload does the same
         * per key.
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

        /**
         * Not checked here; leaving id or percent unset makes build() throw NullPointerException
         * from the constructor.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder percent(Integer percent) {
            this.percent = percent;
            return this;
        }
        /**
         * Replaces every existing link. The map is cleared, then each link's rel is mapped to its
         * href, and the later of two links with the same rel wins. A null collection throws
         * NullPointerException before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * links and limits go through ImmutableMap.copyOf because the constructor declares that
         * type for them. Each call reruns the constructor's checks, so one builder can produce
         * several instances.
         */
        public DiagnosticLoad build() {
            return new DiagnosticLoad(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, id, percent);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof yields false for null, which covers equals(null).
        if (other instanceof DiagnosticLoad == false) {
            return false;
        }
        DiagnosticLoad that = ((DiagnosticLoad) other);
        // Base-class state is compared first, then id and percent with the null-tolerant
        // Objects.equal.
        return (super.equals(that)&&Objects.equal(this.id, that.id)&&Objects.equal(this.percent, that.percent));
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same fields that equals compares, so equal objects share
        // a hash.
        return Objects.hashCode(super.hashCode(), id, percent);
    }

    @Override
    public String toString() {
        // omitNullValues drops null entries, but id and percent are never null, so they always
        // appear.
        return MoreObjects.toStringHelper(DiagnosticLoad.class).add("id", id).add("percent", percent).add("super", super.toString()).omitNullValues().toString();
    }

    /**
     * Creates a builder for {@link DiagnosticLoad}
     * @return created builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder for {@link DiagnosticLoad} with an initial value from an existing instance
     * @param copy instance for initialization of builder
     * @return created builder
     */
    public static Builder builder(DiagnosticLoad copy) {
        // Shortcut for new Builder(copy). A null copy fails at once, because the builder reads its
        // getters immediately.
        return new Builder(copy);
    }

}
