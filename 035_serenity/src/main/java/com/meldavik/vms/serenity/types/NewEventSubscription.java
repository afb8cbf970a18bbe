package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Api object that represents an existing new event push notification
 * subscription.
 */
public class NewEventSubscription extends SerenityResource {

    /**
     * endpoint is the only required field; the lists, password and username may be null after
     * construction.
     */
    private final URI endpoint;
    private final ImmutableList<String> noSituationTypes;
    private final String password;
    private final ImmutableList<String> situationTypes;
    private final String username;

    public static final class Field {
        public static final String ENDPOINT = "endpoint";
        public static final String NO_SITUATION_TYPES = "no_situation_types";
        public static final String PASSWORD = "password";
        public static final String SITUATION_TYPES = "situation_types";
        public static final String USERNAME = "username";
    }

    public enum FieldEnum implements SerenityField<NewEventSubscription> {
        ENDPOINT(Field.ENDPOINT, URI.class, NewEventSubscription::getEndpoint, ReadWriteEnum.R),
        /**
         * Declared type is ImmutableList.class, while the accessor yields an Optional wrapping
         * that list.
         */
        NO_SITUATION_TYPES(Field.NO_SITUATION_TYPES, ImmutableList.class, NewEventSubscription::getNoSituationTypes, ReadWriteEnum.R),
        /**
         * The password accessor returns it unmasked; only toString masks it.
         */
        PASSWORD(Field.PASSWORD, String.class, NewEventSubscription::getPassword, ReadWriteEnum.R),
        SITUATION_TYPES(Field.SITUATION_TYPES, ImmutableList.class, NewEventSubscription::getSituationTypes, ReadWriteEnum.R),
        USERNAME(Field.USERNAME, String.class, NewEventSubscription::getUsername, ReadWriteEnum.R)
        ;

        private String name;
        private Class<?> type;
        private Function<NewEventSubscription, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<NewEventSubscription, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<NewEventSubscription, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    };

    /**
     * Builder constructor that is use by Jackson for deserialization.
     */
    @JsonCreator
    public NewEventSubscription(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_links") @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum,URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.ENDPOINT) URI endpoint,
        @JsonProperty(Field.NO_SITUATION_TYPES) ImmutableList<String> noSituationTypes,
        @JsonProperty(Field.PASSWORD) String password,
        @JsonProperty(Field.SITUATION_TYPES) ImmutableList<String> situationTypes,
        @JsonProperty(Field.USERNAME) String username
        ) {

        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        // A subscription without an endpoint fails at construction with a NullPointerException,
        // both from JSON and from build().
        this.endpoint = Preconditions.checkNotNull(endpoint, "endpoint (URI) is a required field");
        // Both lists are stored as received; they are immutable, so no defensive copy is needed,
        // but either may be null or empty.
        this.noSituationTypes = noSituationTypes;
        this.password = password;
        this.situationTypes = situationTypes;
        this.username = username;
    }

    /**
     * The URL to which the a subscription's instances will send a HTTP POST.
     */
    @JsonProperty(Field.ENDPOINT)
    public URI getEndpoint() {
        return endpoint;
    }

    /**
     * A list of situation types to create a denylist for event notifications.
     */
    @JsonProperty(Field.NO_SITUATION_TYPES)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getNoSituationTypes() {
        return Optional.ofNullable(noSituationTypes);
    }

    /**
     * The password used by the subscription to provide basic authentication when
     * sending notifications to the endpoint URL.
     */
    @JsonProperty(Field.PASSWORD)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getPassword() {
        return Optional.ofNullable(password);
    }

    /**
     * A list of situation types to create an allowlist for event notifications.
     */
    @JsonProperty(Field.SITUATION_TYPES)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getSituationTypes() {
        return Optional.ofNullable(situationTypes);
    }

    /**
     * The username used by the subscription to provide basic authentication when
     * sending notifications to the endpoint URL.
     */
    @JsonProperty(Field.USERNAME)
    @JsonInclude(Include.NON_EMPTY)
    public Optional<String> getUsername() {
        return Optional.ofNullable(username);
    }

    /**
     * This builder is used for first time construction of a new NewEventSubscription instance.
     */
    public static class Builder {

        /**
         * Defaults to NEW_EVENT_SUBSCRIPTION so builder() yields the right resource type; the
         * protected setter keeps outside callers from changing it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_EVENT_SUBSCRIPTION;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        private URI endpoint;
        private ImmutableList<String> noSituationTypes;
        private String password;
        private ImmutableList<String> situationTypes;
        private String username;

        public Builder() { }

        /**
         * Copies every field so that build() on an unchanged copy equals the original, including
         * the password.
         */
        public Builder(final NewEventSubscription original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            // Contents are merged into the builder's own maps, so later edits to the builder do
            // not reach the original.
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.endpoint = original.getEndpoint();
            this.noSituationTypes = original.getNoSituationTypes().orElse(null);
            this.password = original.getPassword().orElse(null);
            this.situationTypes = original.getSituationTypes().orElse(null);
            this.username = original.getUsername().orElse(null);
        }

        /**
         * This is a required field
         */
        protected Builder resourceType(final ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        /**
         * This is an optional field. Uses Jodatime labeled as "DateTime" for dates
         * and times.
         */
        public Builder lastModified(DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        /**
         * This is an optional field.
         */
        public Builder systemId(final String systemId) {
            this.systemId = systemId;
            return this;
        }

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

        /**
         * Resource is flagged as trash
         */
        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }

        /**
         * The URL to which the a subscription's instances will send a HTTP POST.
         */
        public Builder endpoint(final URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        /**
         * A list of situation types to create a denylist for event notifications.
         */
        public Builder noSituationTypes(final ImmutableList<String> noSituationTypes) {
            this.noSituationTypes = noSituationTypes;
            return this;
        }

        /**
         * The password used by the subscription to provide basic authentication when
         * sending notifications to the endpoint URL.
         */
        public Builder password(final String password) {
            this.password = password;
            return this;
        }

        /**
         * A list of situation types to create an allowlist for event notifications.
         */
        public Builder situationTypes(final ImmutableList<String> situationTypes) {
            this.situationTypes = situationTypes;
            return this;
        }

        /**
         * The username used by the subscription to provide basic authentication when
         * sending notifications to the endpoint URL.
         */
        public Builder username(final String username) {
            this.username = username;
            return this;
        }

        /**
         * Build the new NewEventSubscription object. Requires non-null for
         * endpoint. All other fields are optional.
         * Throws NullPointerException if the endpoint is null.
         */
        public NewEventSubscription build() {
            // ImmutableMap.copyOf throws NullPointerException on a null key or value in links or
            // limits; embedded goes through as the builder's mutable map.
            return new NewEventSubscription(resourceType,
                    lastModified,
                    systemId,
                    ImmutableMap.copyOf(links),
                    embedded,
                    ImmutableMap.copyOf(limits),
                    trash,
                    endpoint,
                    noSituationTypes,
                    password,
                    situationTypes,
                    username
            );
        }

        /* (non-Javadoc)
         * This method is used to clear any previous links and set the provided
         * links in the builder.
         */
        public Builder links(Collection<SerenityLink> links) {
          // Null is rejected before clearing, so a bad call keeps the previous links; when rels
          // repeat, the last link wins.
          Preconditions.checkNotNull(links);
          this.links.clear();
          links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
          return this;
        }
    }

    /**
     * Test object NewEventSubscription for equality using all fields at this
     * level and the super level.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewEventSubscription)) {
            return false;
        }
        final NewEventSubscription that = (NewEventSubscription) other;
        // The password takes part in equality, so subscriptions that differ only in password are
        // not equal.
        return super.equals(that) &&
            Objects.equal(endpoint, that.endpoint ) &&
            Objects.equal(noSituationTypes, that.noSituationTypes ) &&
            Objects.equal(password, that.password ) &&
            Objects.equal(situationTypes, that.situationTypes ) &&
            Objects.equal(username, that.username )
            ;
    }

    /* (non-Javadoc)
     * Using the same identification as the equals method. Always include
     * super content.
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the same fields as equals plus super.hashCode, keeping hashCode consistent with
        // equals.
        return Objects.hashCode(super.hashCode(),
                endpoint,
                noSituationTypes,
                password,
                situationTypes,
                username
           );
    }

    /* (non-Javadoc)
     * Be sure and call the super method and omit null values. The password
     * is masked.
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Masking the password keeps it out of logs that print this object; the username is still
        // shown.
        return MoreObjects.toStringHelper(NewEventSubscription.class)
                .add("endpoint", endpoint)
                .add("noSituationTypes", noSituationTypes)
                .add("password", password == null ? null : "****")
                .add("situationTypes", situationTypes)
                .add("username", username)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    /**
     * Creates an empty builder to build {@link NewEventSubscription}.
     * @return created builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates a builder to build {@link NewEventSubscription} and initialize it with
     * the content from the original.
     * @return created builder
     */
    public static Builder builder(NewEventSubscription copy) {
        return new Builder(copy);
    }

}
