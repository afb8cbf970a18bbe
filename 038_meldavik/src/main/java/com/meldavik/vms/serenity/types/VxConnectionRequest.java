/*
 * Immutable resource that carries an expiration time and a token, created either by Jackson from
 * JSON or through the nested Builder. On the JSON path, the `_links` and `_embedded` keys are
 * turned into relation keys by the two nested deserializers, which are both tied to BaseRel.util.
 * The constructor passes the shared resource fields to SerenityResource and rejects a missing
 * expiration or token. The Builder gathers values in mutable maps and snapshots links and limits
 * at build time. FieldEnum exposes both fields, marked read-only, for generic field access. Token
 * length is checked only when validate is called.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.EmbedDeserializer;
import com.meldavik.vms.serenity.RelsDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRel;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

public class VxConnectionRequest extends SerenityResource {

    /**
     * Jackson instantiates this through the no-argument constructor, so the relation lookup table
     * (BaseRel.util) is fixed here rather than passed in. `_links` keys are therefore resolved
     * only against BaseRel.
     */
    public static class RelDeserializer extends RelsDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public RelDeserializer() {
            super(BaseRel.util);
        }

    }

    /**
     * Counterpart for `_embedded` keys, which also resolve against BaseRel.util.
     */
    public static class EmbedRelDeserializer extends EmbedDeserializer<BaseRel> {

        private static final long serialVersionUID = 1L;

        public EmbedRelDeserializer() {
            super(BaseRel.util);
        }

    }

    public static final class Field {

        public static final String EXPIRATION = "expiration";
        public static final String TOKEN = "token";

    }

    /**
     * Each constant pairs a JSON name, a Java type and a getter reference. Generic code can read a
     * field by applying getAccessor() to an instance. Both fields are ReadWriteEnum.R.
     */
    public enum FieldEnum implements SerenityField<VxConnectionRequest> {

        EXPIRATION(Field.EXPIRATION, DateTime.class, VxConnectionRequest::getExpiration, ReadWriteEnum.R),
        TOKEN(Field.TOKEN, String.class, VxConnectionRequest::getToken, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<VxConnectionRequest, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<VxConnectionRequest, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Class<?> getType() {
            return type;
        }

        @Override
        public Function<VxConnectionRequest, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }

    }

    private final DateTime expiration;

    private final String token;

    /**
     * Jackson calls this constructor with any property absent from the JSON passed as null. A body
     * without "expiration" or "token" therefore fails here with a NullPointerException carrying
     * the message below. Builder.build() reaches the same checks.
     */
    @JsonCreator
    public VxConnectionRequest(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = RelDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRel, URI> links,
        @JsonDeserialize(using = EmbedRelDeserializer.class) @JsonProperty("_embedded") Map<SerenityRel, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.EXPIRATION) DateTime expiration,
        @JsonProperty(Field.TOKEN) String token) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.expiration = Preconditions.checkNotNull(expiration, "expiration (DateTime) is a required field");
        this.token = Preconditions.checkNotNull(token, "token (String) is a required field");
    }

    @JsonProperty(Field.EXPIRATION)
    public DateTime getExpiration() {
        return expiration;
    }

    @JsonProperty(Field.TOKEN)
    public String getToken() {
        return token;
    }

    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.VX_CONNECTION_REQUEST;

        private DateTime lastModified;

        private String systemId;

        private String tenantId;

        private Map<SerenityRel, URI> links = new HashMap<>();

        private Map<SerenityRel, SerenityResource> embedded = new HashMap<>();

        private Map<String, SerenityResource> limits = new HashMap<>();

        private Boolean trash;

        private DateTime expiration;

        private String token;

        public Builder() {
        }

        /**
         * Unwraps each Optional getter back into a nullable field, and merges the original maps
         * into this builder's own HashMaps. Later edits to the builder leave the original
         * untouched.
         */
        public Builder(VxConnectionRequest original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.expiration = original.getExpiration();
            this.token = original.getToken();
        }
        /**
         * Protected, so only subclasses and this package can change the type away from
         * VX_CONNECTION_REQUEST.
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
        public Builder addLinks(SerenityRel k, URI v) {
            this.links.put(k, v);
            return this;

        }
        /**
         * putAll overwrites existing keys. For example, adding {self→A} onto {self→B} leaves
         * self→A.
         */
        public Builder addLinks(Map<SerenityRel, URI> links) {
            this.links.putAll(links);
            return this;

        }
        public Builder removeLinks(SerenityRel links) {
            this.links.remove(links);
            return this;
        }
        public Builder clearLinks() {
            this.links.clear();
            return this;
        }
        public Builder addEmbedded(SerenityRel k, SerenityResource v) {
            this.embedded.put(k, v);
            return this;

        }
        public Builder addEmbedded(Map<SerenityRel, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;

        }
        public Builder removeEmbedded(SerenityRel embedded) {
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
        public Builder expiration(DateTime expiration) {
            this.expiration = expiration;
            return this;
        }
        public Builder token(String token) {
            this.token = token;
            return this;
        }
        /**
         * Replaces rather than merges. The current links are cleared first, then each SerenityLink
         * contributes rel→href. When two links share a rel, the later one wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * ImmutableMap.copyOf snapshots links and limits, so reusing this builder afterwards does
         * not alter the built object. Guava's copyOf throws on null keys or values. Unset
         * expiration or token fails in the constructor.
         */
        public VxConnectionRequest build() {
            return new VxConnectionRequest(resourceType, lastModified, systemId, tenantId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, expiration, token);
        }

    }

    /**
     * Equality requires the inherited fields to match as well as expiration and token. hashCode
     * below folds in super.hashCode() over the same fields, keeping the two consistent.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VxConnectionRequest)) {
            return false;
        }
        VxConnectionRequest that = (VxConnectionRequest) other;
        return super.equals(that) &&
            Objects.equal(this.expiration, that.expiration) &&
            Objects.equal(this.token, that.token);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), expiration, token);
    }

    /**
     * The superclass string is nested under "super". omitNullValues drops only null entries.
     */
    @Override
    public String toString() {
        return MoreObjects
            .toStringHelper(VxConnectionRequest.class)
            .add("expiration", expiration)
            .add("token", token)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(VxConnectionRequest copy) {
        return new Builder(copy);
    }

    /**
     * Not run by the constructor, so a token of 2000 characters builds without error and is
     * reported only when this is called. The bounds are 0 and 1024, and failures take the
     * BadRequest kind.
     */
    public void validate() {
        SerenityPreconditions.checkLength(getToken(), 0, 1024, "token", SerenityPreconditions.BadRequest);
    }

}
