package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * The body of an error response: a code saying what went wrong, and optionally a message for
 * people, the request field that was at fault, and the resource the error is about. Links offer
 * the way out where there is one (a user whose password expired is pointed at the page to change
 * it).
 */
public class SerenityError extends SerenityResource {

    public static final class Field {
        public static final String CODE = "code";
        public static final String FIELD = "field";
        public static final String MESSAGE = "message";
        public static final String RESOURCE = "resource";
    }

    public enum Rel implements SerenityRel {
        NEW_PASSWORD("/meldavik/rel/new_password", ResourceTypeEnum.NONE, CrudOperationEnum.UPDATE);

        private static final EnumUtil<Rel> util = new EnumUtil<>(values());

        private final String rel;
        private final ResourceTypeEnum relType;
        private final CrudOperationEnum crud;

        Rel(String rel, ResourceTypeEnum relType, CrudOperationEnum crud) {
            this.rel = rel;
            this.relType = relType;
            this.crud = crud;
        }

        @Override
        public String toString() {
            return rel;
        }

        @Override
        public ResourceTypeEnum getRelationResourceType() {
            return relType;
        }

        @Override
        public CrudOperationEnum getCrudOperationEnum() {
            return crud;
        }

        public static Optional<Rel> fromString(String value) {
            return util.toEnum(value);
        }
    }

    public static class RelDeserializer extends RelsDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(Rel.util);
        }
    }

    public static class EmbedRelDeserializer extends EmbedDeserializer<Rel> {
        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(Rel.util);
        }
    }

    private final SerenityCode code;
    private final String field;
    private final String message;
    private final SerenityResource resource;

    @JsonCreator
    public SerenityError(@JsonProperty("_type") ResourceTypeEnum resourceType,
                         @JsonProperty("_last_modified") DateTime lastModified,
                         @JsonProperty("_system_id") String systemId,
                         @JsonProperty("_tenant_id") String tenantId,
                         @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
                         @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
                         @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                         @JsonProperty("_trash") Boolean trash,
                         @JsonProperty(Field.CODE) SerenityCode code,
                         @JsonProperty(Field.FIELD) String field,
                         @JsonProperty(Field.MESSAGE) String message,
                         @JsonProperty(Field.RESOURCE) SerenityResource resource) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.code = Preconditions.checkNotNull(code, "code (SerenityCode) is a required field");
        this.field = field;
        this.message = message;
        this.resource = resource;
    }

    @JsonProperty(Field.CODE)
    public SerenityCode getCode() {
        return code;
    }

    /**
     * The request field the error is about, by its JSON name.
     */
    @JsonProperty(Field.FIELD)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getField() {
        return Optional.ofNullable(field);
    }

    @JsonProperty(Field.MESSAGE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getMessage() {
        return Optional.ofNullable(message);
    }

    @JsonProperty(Field.RESOURCE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<SerenityResource> getResource() {
        return Optional.ofNullable(resource);
    }

    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.ERROR;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRel, URI> links = new HashMap<>();
        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private SerenityCode code;
        private String field;
        private String message;
        private SerenityResource resource;

        public Builder() {
        }

        public Builder(SerenityError original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.links.putAll(original.getLinks());
            this.embedded.putAll(original.getEmbedded());
            this.limits.putAll(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.code = original.getCode();
            this.field = original.getField().orElse(null);
            this.message = original.getMessage().orElse(null);
            this.resource = original.getResource().orElse(null);
        }

        public Builder addLinks(SerenityRel rel, URI uri) {
            this.links.put(rel, uri);
            return this;
        }

        public Builder code(SerenityCode code) {
            this.code = code;
            return this;
        }

        public Builder field(String field) {
            this.field = field;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder resource(SerenityResource resource) {
            this.resource = resource;
            return this;
        }

        /**
         * @throws NullPointerException when no code was given
         */
        public SerenityError build() {
            return new SerenityError(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links),
                    embedded, ImmutableMap.copyOf(limits), trash, code, field, message, resource);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerenityError)) {
            return false;
        }
        SerenityError that = (SerenityError) other;
        return super.equals(that)
                && code == that.code
                && Objects.equal(field, that.field)
                && Objects.equal(message, that.message)
                && Objects.equal(resource, that.resource);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), code, field, message, resource);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(SerenityError.class)
                .add("code", code)
                .add("field", field)
                .add("message", message)
                .add("resource", resource)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(SerenityError copy) {
        return new Builder(copy);
    }
}
