/*
 * Defines an immutable resource whose single required field is a new password held as a
 * SASLString, added to the common fields handled by SerenityResource. Jackson reads it through the
 * annotated constructor from keys such as "_type" and "new_password", and writes it through the
 * annotated getter. The nested Builder collects values and passes them to that same constructor in
 * build(). FieldEnum describes the field to generic code through SerenityField. toString keeps the
 * password value out of its text.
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

public class NewPasswordRequest extends SerenityResource {

    /**
     * Holds the JSON key once, so that the FieldEnum entry and the getter annotation cannot drift
     * apart.
     */
    public static final class Field {

        public static final String NEW_PASSWORD = "new_password";

    }

    public enum FieldEnum implements SerenityField<NewPasswordRequest> {

        /**
         * Describes the password field as a SASLString read through getNewPassword with the R
         * flag.
         */
        NEW_PASSWORD(Field.NEW_PASSWORD, SASLString.class, NewPasswordRequest::getNewPassword, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewPasswordRequest, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewPasswordRequest, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewPasswordRequest, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Never null after construction, because the constructor rejects null.
     */
    private final SASLString newPassword;

    @JsonCreator
    public NewPasswordRequest(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("new_password") SASLString newPassword
        ) {
        // The superclass constructor takes the common fields before the password is checked.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // A missing "new_password" key, or a builder on which newPassword was never set, ends here
        // with a NullPointerException carrying this message.
        Preconditions.checkNotNull(newPassword, "newPassword (SASLString) is a required field");
        this.newPassword = newPassword;
    }

    /**
     * The key matches the constructor parameter, so serialized output can be read back by the same
     * constructor.
     */
    @JsonProperty(Field.NEW_PASSWORD)
    public SASLString getNewPassword() {
        return this.newPassword;
    }

    public static class Builder {

        /**
         * Defaults to NEW_PASSWORD_REQUEST, so callers need not set the type tag.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_PASSWORD_REQUEST;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        /**
         * Starts null and is not checked by the setter, so a build() without newPassword(...)
         * fails in the constructor.
         */
        private SASLString newPassword;

        /**
         * Creates an empty {@link Builder}
         */
        public Builder() {
        }

        /**
         * Creates a {@link Builder} based on other
         * 
         * @param other
         */
        public Builder(NewPasswordRequest other) {
            // Copies the type tag from other, which replaces the default set by the field
            // initializer.
            this.resourceType = other.getResourceType();
            // The Optional getters return empty for absent values, and orElse(null) restores the
            // builder's null field.
            this.lastModified = other.getLastModified().orElse(null);
            this.systemId = other.getSystemId().orElse(null);
            // The builder's maps are new and empty here, so these merges copy the source's
            // entries.
            this.addLinks(other.getLinks());
            this.addEmbedded(other.getEmbedded());
            this.addLimits(other.getLimits());
            this.trash = other.isTrash().orElse(null);
            // Copies the reference to the same SASLString object; no new password value is
            // created.
            this.newPassword = other.getNewPassword();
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
         * put overwrites any URI already stored for that relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Incoming entries win over existing entries with the same relation.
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

        /**
         * put replaces any limit already stored under that name.
         */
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
         * Accepts null; the check is deferred until build() calls the constructor.
         */
        public Builder newPassword(SASLString newPassword) {
            this.newPassword = newPassword;
            return this;
        }

        /**
         * Clears the current links before adding the new ones; a null collection is rejected, and
         * for repeated rels the last href in iteration order is kept.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(l -> this.links.put(l.getRel(), l.getHref()));
            return this;
        }

        /**
         * Links and limits are copied into immutable maps, which reject null keys and values,
         * before the constructor runs its own checks.
         */
        public NewPasswordRequest build() {
            return new NewPasswordRequest(
                this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links),
                this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.newPassword
            );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof NewPasswordRequest)) { return false; }
        NewPasswordRequest other = (NewPasswordRequest) o;
        // The password comparison relies on SASLString's own equals, through Objects.equal.
        return super.equals(other) && Objects.equal(this.newPassword, other.newPassword);
    }

    @Override
    public int hashCode() {
        // Hashes the same values that equals compares, keeping equal instances in the same hash
        // bucket.
        return Objects.hashCode(super.hashCode(), this.newPassword);
    }

    /**
     * The password is never null after construction, so the field name always appears with its
     * mask, and the superclass text is nested under "super".
     */
    @Override
    public String toString() {
        // Only a mask stands in for the password.
        return MoreObjects.toStringHelper(NewPasswordRequest.class)
            .add("newPassword", this.newPassword == null ? null : "****")
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Returns a builder with empty maps and no password set.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder holding a copy of other's fields, including its password reference.
     */
    public static Builder builder(NewPasswordRequest other) {
        return new Builder(other);
    }

}
