/*
 * Models one event subscription resource. It holds a required callback endpoint, an expiration
 * value and an id, plus optional lists of situation types to include or exclude, on top of the
 * common resource metadata the parent class handles. Instances are immutable and come either from
 * Jackson through the annotated constructor or from the nested Builder. Both paths end in that
 * constructor, so its null checks apply to every instance. FieldEnum exposes each field's JSON
 * name, declared type and getter for generic field access, and the Builder can start empty or from
 * an existing instance to copy it with a few changes.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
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

public class EventSubscription extends SerenityResource {

    /**
     * JSON property names shared by the constructor parameters, the getter annotations and
     * FieldEnum, so changing a value here changes the wire name in all three places at once.
     */
    public static final class Field {

        public static final String ENDPOINT = "endpoint";
        public static final String EXPIRES = "expires";
        public static final String ID = "id";
        public static final String NO_SITUATION_TYPES = "no_situation_types";
        public static final String SITUATION_TYPES = "situation_types";
    }

    /**
     * Each constant ties a JSON name to its declared Java type, the getter used to read it and an
     * R marking. For the two list fields the accessor returns the Optional produced by the getter,
     * so callers get Optional.empty() rather than null when a list is absent, while getType still
     * reports ImmutableList.
     */
    public enum FieldEnum implements SerenityField<EventSubscription> {
        ENDPOINT(Field.ENDPOINT, URI.class, EventSubscription::getEndpoint, SerenityField.ReadWriteEnum.R),
        EXPIRES(Field.EXPIRES, Integer.class, EventSubscription::getExpires, SerenityField.ReadWriteEnum.R),
        ID(Field.ID, String.class, EventSubscription::getId, SerenityField.ReadWriteEnum.R),
        NO_SITUATION_TYPES(Field.NO_SITUATION_TYPES, ImmutableList.class, EventSubscription::getNoSituationTypes, SerenityField.ReadWriteEnum.R),
        SITUATION_TYPES(Field.SITUATION_TYPES, ImmutableList.class, EventSubscription::getSituationTypes, SerenityField.ReadWriteEnum.R);

        /**
         * Set once by the enum constructor and never reassigned afterwards.
         */
        private String name;
        private Class<?> type;
        private Function<EventSubscription, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<EventSubscription, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
        public Function<EventSubscription, Object> getAccessor() {
            return accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    private final URI endpoint;
    private final Integer expires;
    private final String id;
    private final ImmutableList <String> noSituationTypes;
    private final ImmutableList <String> situationTypes;

    /**
     * Jackson maps each underscore-prefixed property to the parent's metadata and the named
     * properties to this class; the Builder's build method calls this same constructor. The parent
     * is initialised first, as Java requires, and then endpoint, expires and id are each checked.
     * A missing value throws NullPointerException with the given message and no instance is
     * created. The two situation type lists are stored as given and may stay null.
     */
    @JsonCreator
    public EventSubscription(
            @JsonProperty ("_type") ResourceTypeEnum resourceType,
            @JsonProperty ("_last_modified") DateTime lastModified,
            @JsonProperty ("_system_id") String systemId,
            @JsonDeserialize (using = LinksDeserializer.class) @JsonProperty ("_links") ImmutableMap <SerenityRelationEnum, URI> links,
            @JsonProperty ("_embedded") Map <SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty ("_limits") ImmutableMap <String, SerenityResource> limits,
            @JsonProperty ("_trash") Boolean trash,
            @JsonProperty (EventSubscription.Field.ENDPOINT) URI endpoint,
            @JsonProperty (EventSubscription.Field.EXPIRES) Integer expires,
            @JsonProperty (EventSubscription.Field.ID) String id,
            @JsonProperty (EventSubscription.Field.NO_SITUATION_TYPES) ImmutableList <String> noSituationTypes,
            @JsonProperty (EventSubscription.Field.SITUATION_TYPES) ImmutableList <String> situationTypes) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        Preconditions.checkNotNull(endpoint, "endpoint (URI) is a required field");
        this.endpoint = endpoint;
        Preconditions.checkNotNull(expires, "expires (Integer) is a required field");
        this.expires = expires;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.noSituationTypes = noSituationTypes;
        this.situationTypes = situationTypes;
    }
    /**
     * The callback URI where this subscription should send event/situation updates
     * @return Subscriber callback URI for event/situation notifications as an URI
     */

    @JsonProperty (EventSubscription.Field.ENDPOINT)
    public URI getEndpoint() {
        return endpoint;
    }
    /**
     * Expiration timer for this subscription.
     * @return Expiration timer as an integer
     */

    @JsonProperty(EventSubscription.Field.EXPIRES)
    public Integer getExpires() {
        return expires;
    }

    /**
     * Returns the id that was checked as non-null at construction, so it is never null.
     */
    @JsonProperty(EventSubscription.Field.ID)
    public String getId() {
        return id;
    }
    /**
     * Types of situations that we no longer want to see.
     * @return Types of situations that we no longer want to see. as an array
     */

    @JsonProperty(EventSubscription.Field.NO_SITUATION_TYPES)
    @JsonInclude (JsonInclude.Include.NON_EMPTY)
    public Optional <ImmutableList <String>> getNoSituationTypes() {
        // A null list becomes Optional.empty(), but an empty list stays present as an empty list,
        // and equals() treats the two cases as different.
        return Optional.ofNullable(noSituationTypes);
    }
    /**
     * Types of situations that we want to see.
     * @return Types of situations that we want to see. as an array
     */

    @JsonProperty(EventSubscription.Field.SITUATION_TYPES)
    @JsonInclude (JsonInclude.Include.NON_EMPTY)
    public Optional <ImmutableList <String>> getSituationTypes() {
        return Optional.ofNullable(situationTypes);
    }

    /**
     * Mutable, unsynchronised collector of field values. Nothing is checked until build(), so
     * required fields can be set in any order. The map fields start as empty HashMaps that the
     * add, remove and clear methods change in place.
     */
    public static class Builder {

        /**
         * Defaults to the event subscription type; only the copying constructor or the protected
         * setter changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.EVENT_SUBSCRIPTION;
        private DateTime lastModified;
        private String systemId;
        private Map <SerenityRelationEnum, URI> links = new HashMap <>();
        private Map <SerenityRelationEnum, SerenityResource> embedded = new HashMap <>();
        private Map <String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private URI endpoint;
        private Integer expires;
        private String id;
        private ImmutableList <String> noSituationTypes;
        private ImmutableList <String> situationTypes;

        /**
         * If you need to use the builder more than once or want to base a new object
         * on the current object you probably want to use the other Builder constructor
         */
        public Builder() {
            //NOP
        }

        /**
         * Copies every field from an existing instance, turning each Optional getter back into a
         * nullable value with orElse(null). Map entries are merged into this builder's own fresh
         * HashMaps, so later add, remove or clear calls here leave the original untouched. The
         * lists are taken by reference, and an ImmutableList cannot change.
         */
        public Builder(EventSubscription original) {
            resourceType(original.getResourceType());
            lastModified(original.getLastModified().orElse(null));
            systemId(original.getSystemId().orElse(null));
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash(original.isTrash().orElse(null));
            endpoint(original.getEndpoint());
            expires(original.getExpires());
            id(original.getId());
            noSituationTypes(original.getNoSituationTypes().orElse(null));
            situationTypes(original.getSituationTypes().orElse(null));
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

        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * putAll keeps existing entries and overwrites those with the same key, so calling it
         * after links(Collection) merges the two sets rather than replacing them.
         */
        public Builder addLinks(Map <SerenityRelationEnum, URI> links) {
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

        public Builder addEmbedded(Map <SerenityRelationEnum, SerenityResource> embedded) {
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

        public Builder addLimits(Map <String, SerenityResource> limits) {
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

        public Builder endpoint(URI endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public Builder expires(Integer expires) {
            this.expires = expires;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder noSituationTypes(ImmutableList <String> noSituationTypes) {
            this.noSituationTypes = noSituationTypes;
            return this;
        }

        public Builder situationTypes(ImmutableList <String> situationTypes) {
            this.situationTypes = situationTypes;
            return this;
        }

        /**
         * Convenience method to make it easier to copy the links
         * @param links A collection of all the links
         * @return This object so calls can be chained
         */
        public Builder links(Collection <SerenityLink> links) {
            // Replaces rather than merges: the current links are cleared first, then each link is
            // stored under its rel. If two links share a rel, the one visited later wins; for
            // example, links A then B both with rel R leave only B's href. A null collection
            // throws NullPointerException here.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * Required fields are checked in the constructor, not here, so building without endpoint,
         * expires or id throws NullPointerException. Links and limits are frozen with
         * ImmutableMap.copyOf, which also throws NullPointerException on any null key or value
         * added earlier. The embedded map is passed as the builder's own HashMap.
         */
        public EventSubscription build() {
            return new EventSubscription(
                    this.resourceType,
                    this.lastModified,
                    this.systemId,
                    ImmutableMap.copyOf(this.links),
                    this.embedded,
                    ImmutableMap.copyOf(this.limits),
                    this.trash,
                    this.endpoint,
                    this.expires,
                    this.id,
                    this.noSituationTypes,
                    this.situationTypes);
        }
    }

    /**
     * Compares the parent's state first, then the five fields by value. A null situation type list
     * and an empty one are unequal here, so two subscriptions that differ only in that way are not
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventSubscription)) {
            return false;
        }

        EventSubscription that = (EventSubscription) other;

        return super.equals(that) &&
                Objects.equal(this.endpoint, that.endpoint) &&
                Objects.equal(this.expires, that.expires) &&
                Objects.equal(this.id, that.id) &&
                Objects.equal(this.noSituationTypes, that.noSituationTypes) &&
                Objects.equal(this.situationTypes, that.situationTypes);
    }

    /**
     * Hashes the same fields that equals compares, plus the parent's hash, so equal objects get
     * equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.endpoint,
                this.expires,
                this.id,
                this.noSituationTypes,
                this.situationTypes);
    }

    @Override
    public String toString() {
        // omitNullValues leaves null fields, such as absent situation type lists, out of the text,
        // and the parent's own text is nested under "super".
        return MoreObjects.toStringHelper(EventSubscription.class)
                .add("endpoint", this.endpoint)
                .add("expires", this.expires)
                .add("id", this.id)
                .add("noSituationTypes", this.noSituationTypes)
                .add("situationTypes", this.situationTypes)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    /**
     * Factory for building a new <code>EventSubscription</code>
     *
     * @return a <code>EventSubscription</code> builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Factory for building a new <code>EventSubscription</code>
     *
     * @param copy the object whose values the builder starts with
     * @return a <code>EventSubscription</code> builder instance
     */
    public static Builder builder(EventSubscription copy) {
        // The returned builder holds its own maps filled from copy, as the copying constructor
        // describes.
        return new Builder(copy);
    }
}
