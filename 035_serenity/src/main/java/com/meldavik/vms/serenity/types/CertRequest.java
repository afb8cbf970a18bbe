/*
 * Defines a resource that adds one required password to the shared SerenityResource state. Jackson
 * reads it from JSON through the annotated constructor and writes it back through the annotated
 * getter. The Builder collects values in mutable fields and maps, and build() passes them to that
 * same constructor, so JSON input and code-built instances go through the same null check.
 * FieldEnum gives a field-by-field view of the password, and equals, hashCode and toString extend
 * the superclass versions with it.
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

public class CertRequest extends SerenityResource {

    /**
     * Required: the constructor rejects null, so every built or deserialized instance holds a
     * non-null password.
     */
    private final String password;

    public static final class Field {
        public static final String PASSWORD = "password";
    }

    /**
     * Describes each exposed field by JSON name, Java type, getter and ReadWriteEnum flag. The
     * only entry, PASSWORD, reads through getPassword and carries ReadWriteEnum.R.
     */
    public enum FieldEnum implements SerenityField<CertRequest> {
        PASSWORD(Field.PASSWORD, String.class, CertRequest::getPassword, ReadWriteEnum.R),;

        private String name;
        private Class<?> type;
        private Function<CertRequest, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(final String name, final Class<?> type, final Function<CertRequest, Object> accessor,
                final ReadWriteEnum rw) {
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
        public Function<CertRequest, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    @JsonCreator
    @SuppressWarnings("unchecked")
    public CertRequest(
            @JsonProperty("_type") final ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") final DateTime lastModified,
            @JsonProperty("_system_id") final String systemId,
            @JsonProperty("_links") @JsonDeserialize(
                    using = LinksDeserializer.class) final ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") final Boolean trash,
            @JsonProperty(Field.PASSWORD) final String password ) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Runs after super(...), so any superclass check fails first. A password missing from the
        // input, for example JSON without a password key, throws NullPointerException with this
        // message.
        Preconditions.checkNotNull(password, "password (String) is a required field");
        this.password = password;
    }

    @JsonProperty(Field.PASSWORD)
    public String getPassword() {
        return password;
    }

    /**
     * Chainable collector of constructor arguments; nothing is checked until build().
     */
    public static class Builder {

        /**
         * Defaults to CERT_REQUEST so a plain builder needs no type; the copy constructor
         * overwrites it with the original's type.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.CERT_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        private String password;

        public Builder() {
        }

        /**
         * Seeds every field from an existing instance. Empty Optional getters are unwrapped to
         * null, and the maps are merged into this builder's own HashMaps, so later add and remove
         * calls change only the builder.
         */
        public Builder(final CertRequest original) {
            resourceType = original.getResourceType();
            lastModified = original.getLastModified().orElse(null);
            systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash = original.isTrash().orElse(null);
            password = original.getPassword();
        }

        protected Builder resourceType(final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(final DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(final String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * HashMap.put replaces any earlier URI for the same relation. A null URI is accepted here,
         * but it makes ImmutableMap.copyOf in build() throw NullPointerException.
         */
        public Builder addLinks(final SerenityRelationEnum k, final URI v) {
            links.put(k, v);
            return this;
        }

        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
            embedded.put(k, v);
            return this;
        }

        public Builder addEmbedded(final Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll(embedded);
            return this;
        }

        public Builder removeEmbedded(final SerenityRelationEnum embedded) {
            this.embedded.remove(embedded);
            return this;
        }

        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits(final String k, final SerenityResource v) {
            limits.put(k, v);
            return this;
        }

        public Builder addLimits(final Map<String, SerenityResource> limits) {
            this.limits.putAll(limits);
            return this;
        }

        public Builder removeLimits(final String limits) {
            this.limits.remove(limits);
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }

        public Builder password(final String password) {
            this.password = password;
            return this;
        }

        /**
         * Replaces the links instead of merging them. The map is cleared, then each link's rel is
         * mapped to its href, so when two links share a rel the later one in iteration order wins.
         * A null collection throws NullPointerException before anything is cleared.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * links and limits are copied into ImmutableMaps here, so later builder changes don't
         * reach the built instance; ImmutableMap.copyOf rejects null keys or values. If the
         * password is left unset, the constructor throws NullPointerException.
         */
        public CertRequest build() {
            return new CertRequest(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits),
                    trash, password);
        }
    }

    
    /**
     * Equal only to a CertRequest whose superclass state and password both match; Objects.equal
     * treats two nulls as equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CertRequest)) {
            return false;
        }
        CertRequest that = (CertRequest) other;
        return super.equals(that) &&
            Objects.equal(password, that.password);
    }

    /**
     * Mixes the superclass hash with the password, so instances that are equal under equals() hash
     * alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), password);
    }

    @Override
    public String toString() {
        // Only a mask stands in for the password in the string form; omitNullValues drops it when
        // null.
        return MoreObjects.toStringHelper(CertRequest.class).add(Field.PASSWORD, password == null ? null : "****")
                        .add("super", super.toString()).omitNullValues().toString();
    }

    /**
     * Starts an empty builder with the default resource type.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder pre-filled from copy, so a changed instance can be made without touching
     * the original.
     */
    public static Builder builder(final CertRequest copy) {
        return new Builder(copy);
    }
}
