/*
 * Models a read-only hard drive diagnostic resource. Jackson builds it from JSON through the
 * annotated constructor and writes it back through the annotated getters. The constructor hands
 * the shared underscore-prefixed properties to SerenityResource and requires id and ok, while
 * model, status and status progress may be absent and are exposed as Optionals. FieldEnum ties
 * each JSON name to a type and a getter so generic code can read fields without naming them. The
 * nested Builder collects values in mutable fields and maps, then calls the same constructor, so
 * build() is subject to the same required-field checks.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Hard disk drive state.
 *
 */
public class DiagnosticHdd extends SerenityResource {
    /**
     * id and ok are never null after construction; model, status and statusProgress may be null
     * and are wrapped in Optional by their getters.
     */
    private final String id;
    private final String model;
    private final Boolean ok;
    private final HddStatusEnum status;
    private final Integer statusProgress;

    public static final class Field {
        public static final String ID = "id";
        public static final String MODEL = "model";
        public static final String OK = "ok";
        public static final String STATUS = "status";
        public static final String STATUS_PROGRESS = "status_progress";

    }

    /**
     * Each constant records a JSON name, a declared Java type, a getter and an access mode, and
     * every field here is marked R. The accessors for model, status and status_progress return the
     * Optional from their getters, so applying MODEL's accessor yields an Optional<String> even
     * though its type is String.class.
     */
    public enum FieldEnum implements SerenityField<DiagnosticHdd> {
        ID("id", String.class, DiagnosticHdd::getId, ReadWriteEnum.R),
        MODEL("model", String.class, DiagnosticHdd::getModel, ReadWriteEnum.R),
        OK("ok", Boolean.class, DiagnosticHdd::isOk, ReadWriteEnum.R),
        STATUS("status", HddStatusEnum.class, DiagnosticHdd::getStatus, ReadWriteEnum.R),
        STATUS_PROGRESS("status_progress", Integer.class, DiagnosticHdd::getStatusProgress, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<DiagnosticHdd, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<DiagnosticHdd, Object> accessor, ReadWriteEnum rw) {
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

        public Function<DiagnosticHdd, Object> getAccessor() {
            return accessor;
        }


        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }
    /**
     * Jackson calls this with values from JSON. A missing id or ok makes checkNotNull throw a
     * NullPointerException with the given message, so deserialization fails instead of producing
     * an object without them.
     */
    @JsonCreator
    public DiagnosticHdd(@JsonProperty("_type") ResourceTypeEnum resourceType,
                         @JsonProperty("_last_modified") DateTime lastModified,
                         @JsonProperty("_system_id") String systemId,
                         @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
                         @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                         @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                         @JsonProperty("_trash") Boolean trash,
                         @JsonProperty("id") String id,
                         @JsonProperty("model") String model,
                         @JsonProperty("ok") Boolean ok,
                         @JsonProperty("status") HddStatusEnum status,
                         @JsonProperty("status_progress") Integer statusProgress) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        // model, status and statusProgress are stored without checks, and null means the property
        // was absent.
        this.model = model;
        Preconditions.checkNotNull(ok, "ok (Boolean) is a required field");
        this.ok = ok;
        this.status = status;
        this.statusProgress = statusProgress;
    }


    /**
     * HDD identification string.
     *
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }



    /**
     * Drive Model Identification
     *
     */
    @JsonProperty("model")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getModel() {
    // Optional.ofNullable turns a missing model into Optional.empty(). With NON_EMPTY, Jackson
    // then leaves the property out of serialized output.
    return Optional.ofNullable(model);
}



    /**
     * HDD Health
     *
     */
    @JsonProperty("ok")
    public Boolean isOk() {
        // The constructor rejects null, so this never returns null.
        return ok;
    }



    /**
     * HDD Status
     *
     * <p>Phases of operation for a drive.
     */
    @JsonProperty("status")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<HddStatusEnum> getStatus() {
    return Optional.ofNullable(status);
}



    /**
     * HDD Status Progress
     *
     * <p>Progress of drive status in percent
     */
    @JsonProperty("status_progress")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getStatusProgress() {
    // The value is returned as received, and no range is enforced here.
    return Optional.ofNullable(statusProgress);
}



    /**
     * Builder for {@link DiagnosticHdd}, optionally prepopulated from an
     * existing {@link DiagnosticHdd} object
     *
     */
    public static class Builder {


        /**
         * Defaults to DIAGNOSTIC_HDD so a fresh builder yields a correctly typed resource. The
         * setter is protected, so only subclasses or same-package code can change it.
         */
        private ResourceTypeEnum resourceType  = ResourceTypeEnum.DIAGNOSTIC_HDD;
        private DateTime lastModified;
        private String systemId;
        /**
         * The three maps start empty, so a builder with no add calls passes empty maps rather than
         * null.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
        private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
        private Boolean trash;
        private String id;
        private String model;
        private Boolean ok;
        private HddStatusEnum status;
        private Integer statusProgress;

        public Builder() {
        }
        /**
         * Copies every value from an existing instance and unwraps Optionals back to null, so
         * absent optional values stay absent in the built object. Link, embedded and limit entries
         * are put into the builder's own maps, so later removals here leave the original's maps
         * unchanged.
         */
        public Builder(DiagnosticHdd original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.model = original.getModel().orElse(null);
            this.ok = original.isOk();
            this.status = original.getStatus().orElse(null);
            this.statusProgress = original.getStatusProgress().orElse(null);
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
         * put replaces any existing URI for the same relation, and the map overload below does the
         * same per key through putAll.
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
         * id and ok are not checked here; leaving either null makes build() throw
         * NullPointerException from the constructor.
         */
        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder model(String model) {
            this.model = model;
            return this;
        }

        public Builder ok(Boolean ok) {
            this.ok = ok;
            return this;
        }

        public Builder status(HddStatusEnum status) {
            this.status = status;
            return this;
        }

        public Builder statusProgress(Integer statusProgress) {
            this.statusProgress = statusProgress;
            return this;
        }
        /**
         * Replaces all current links with the given collection. The map is cleared first, then
         * each link's rel is mapped to its href, so when two links share a rel the later one in
         * iteration order wins. A null collection throws NullPointerException before anything is
         * cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * links and limits are copied into ImmutableMaps because the constructor declares that
         * type for them, while embedded is passed as a plain Map. Each call reruns the constructor
         * checks, so one builder can produce several instances.
         */
        public DiagnosticHdd build() {
            return new DiagnosticHdd(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, id, model, ok, status, statusProgress);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false without a separate
        // check.
        if (other instanceof DiagnosticHdd == false) {
            return false;
        }
        DiagnosticHdd that = ((DiagnosticHdd) other);
        // Base-class state is compared first, then each own field with Objects.equal, which treats
        // two nulls as equal.
        return (super.equals(that)&&Objects.equal(this.id, that.id)&&Objects.equal(this.model, that.model)&&Objects.equal(this.ok, that.ok)&&Objects.equal(this.status, that.status)&&Objects.equal(this.statusProgress, that.statusProgress));
    }

    @Override
    public int hashCode() {
        // Combines the base hash with the same five fields that equals compares, so equal objects
        // get equal hashes.
        return Objects.hashCode(super.hashCode(), id, model, ok, status, statusProgress);
    }

    @Override
    public String toString() {
        // omitNullValues drops null fields, so an instance without a model prints no model entry.
        // The base class's string appears under "super".
        return MoreObjects.toStringHelper(DiagnosticHdd.class).add("id", id).add("model", model).add("ok", ok).add("status", status).add("statusProgress", statusProgress).add("super", super.toString()).omitNullValues().toString();
    }

    /**
     * Creates a builder for {@link DiagnosticHdd}
     * @return created builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder for {@link DiagnosticHdd} with an initial value from an existing instance
     * @param copy instance for initialization of builder
     * @return created builder
     */
    public static Builder builder(DiagnosticHdd copy) {
        // Shortcut for new Builder(copy). A null copy fails at once, because the builder reads its
        // getters immediately.
        return new Builder(copy);
    }

}
