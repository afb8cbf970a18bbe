/*
 * Models a list response of event subscriptions. It holds a required, ordered list of
 * EventSubscription objects and an optional collection header, on top of the common resource
 * metadata from the parent class. Objects are immutable and come either from Jackson through the
 * annotated constructor or from the nested Builder, and both paths end in the same constructor.
 * The Builder collects subscriptions in an ArrayList and, when no header was given, derives one
 * from the list size at build time. FieldEnum gives the name, type and getter of each of the two
 * fields.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class EventSubscriptions extends SerenityResource {

    public static final class Field {

        public static final String COLLECTION_HEADER = "collection_header";
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    /**
     * The COLLECTION_HEADER accessor returns the Optional from getCollectionHeader, not the header
     * itself. SUBSCRIPTIONS returns the list directly because that getter is not wrapped.
     */
    public enum FieldEnum implements SerenityField<EventSubscriptions> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, EventSubscriptions::getCollectionHeader, SerenityField.ReadWriteEnum.R),
        SUBSCRIPTIONS(Field.SUBSCRIPTIONS, ImmutableList.class, EventSubscriptions::getSubscriptions, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<EventSubscriptions, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<EventSubscriptions, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
        public Function<EventSubscriptions, Object> getAccessor() {
            return accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    private final CollectionHeader collectionHeader;
    private final ImmutableList <EventSubscription> subscriptions;

    /**
     * Unlike the Builder, this constructor derives no header. An object read from JSON without
     * collection_header keeps a null header, so getCollectionHeader returns empty. A missing
     * subscriptions property throws NullPointerException, but an empty list is accepted.
     */
    @JsonCreator
    public EventSubscriptions(
            @JsonProperty ("_type") ResourceTypeEnum resourceType,
            @JsonProperty ("_last_modified") DateTime lastModified,
            @JsonProperty ("_system_id") String systemId,
            @JsonDeserialize (using = LinksDeserializer.class) @JsonProperty ("_links") ImmutableMap <SerenityRelationEnum, URI> links,
            @JsonProperty ("_embedded") Map <SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty ("_limits") ImmutableMap <String, SerenityResource> limits,
            @JsonProperty ("_trash") Boolean trash,
            @JsonProperty (EventSubscriptions.Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty (EventSubscriptions.Field.SUBSCRIPTIONS) ImmutableList<EventSubscription> subscriptions) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        this.collectionHeader = collectionHeader;
        Preconditions.checkNotNull(subscriptions, "subscriptions (ImmutableList<EventSubscription>) is a required field");
        this.subscriptions = subscriptions;
    }

    @JsonProperty(EventSubscriptions.Field.COLLECTION_HEADER)
    @JsonInclude (JsonInclude.Include.NON_EMPTY)
    public Optional <CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }
    /**
     * Supported event subscriptions
     * @return Supported event subscriptions as an array
     */

    @JsonProperty(EventSubscriptions.Field.SUBSCRIPTIONS)
    public ImmutableList<EventSubscription> getSubscriptions() {
        // Never null, because the constructor rejects null; a response with no subscriptions
        // yields an empty list.
        return subscriptions;
    }

    /**
     * Mutable builder with no checks until build(). Subscriptions are kept in insertion order, and
     * duplicates are allowed because the backing store is an ArrayList.
     */
    public static class Builder {

        private ResourceTypeEnum resourceType = ResourceTypeEnum.EVENT_SUBSCRIPTIONS;
        private DateTime lastModified;
        private String systemId;
        private Map <SerenityRelationEnum, URI> links = new HashMap <>();
        private Map <SerenityRelationEnum, SerenityResource> embedded = new HashMap <>();
        private Map <String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List <EventSubscription> subscriptions = new ArrayList <>();

        /**
         * If you need to use the builder more than once or want to base a new object
         * on the current object you probably want to use the other Builder constructor
         */
        public Builder() {
            //NOP
        }

        /**
         * Copies every field, including the original's collection header. Because that header is
         * then non-null, build() does not derive a new one. For example, starting from an object
         * with three subscriptions and a header with totalItems 3, adding one more and building
         * gives four subscriptions but a header that still says 3, unless collectionHeader(null)
         * is called first.
         */
        public Builder(EventSubscriptions original) {
            resourceType(original.getResourceType());
            lastModified(original.getLastModified().orElse(null));
            systemId(original.getSystemId().orElse(null));
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash(original.isTrash().orElse(null));
            collectionHeader(original.getCollectionHeader().orElse(null));
            // Appends to the builder's empty list, so the copy starts with the same subscriptions
            // in the same order.
            addSubscriptions(original.getSubscriptions());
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

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * A null argument is accepted here but makes build() fail, since ImmutableList.copyOf
         * throws NullPointerException on null elements.
         */
        public Builder addSubscriptions(EventSubscription subscriptions) {
            this.subscriptions.add(subscriptions);
            return this;
        }

        public Builder addSubscriptions(Collection<EventSubscription> subscriptions) {
            this.subscriptions.addAll(subscriptions);
            return this;
        }

        /**
         * Removes only the first element that EventSubscription.equals matches. Further duplicates
         * stay, and an element that is not present is ignored.
         */
        public Builder removeSubscriptions(EventSubscription subscriptions) {
            this.subscriptions.remove(subscriptions);
            return this;
        }

        public Builder clearSubscriptions() {
            this.subscriptions.clear();
            return this;
        }

        /**
         * Convenience method to make it easier to copy the links
         * @param links A collection of all the links
         * @return This object so calls can be chained
         */
        public Builder links(Collection <SerenityLink> links) {
            // Clears the existing links first, so this replaces rather than merges. When links
            // share a rel, only the href of the last one visited is kept. A null collection throws
            // NullPointerException.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * An explicitly set header is used as is, with no check against the list; a header with
         * totalItems 10 and two added subscriptions is kept unchanged. The size for the default
         * header is read at each build, so subscriptions added after an earlier build are counted
         * in later ones. Links, limits and subscriptions are copied with ImmutableMap.copyOf and
         * ImmutableList.copyOf, so later builder changes to them do not reach the built object.
         * The embedded map is passed as the builder's own HashMap.
         */
        public EventSubscriptions build() {
            // Derives a default header when none is set. For example, three added subscriptions
            // give totalItems 3 and startIndex 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            if(collectionHeader == null) {
                collectionHeader = CollectionHeader.builder()
                                                   .totalItems(subscriptions.size())
                                                   .startIndex(0)
                                                   .build();
            }
            return new EventSubscriptions(
                    this.resourceType,
                    this.lastModified,
                    this.systemId,
                    ImmutableMap.copyOf(this.links),
                    this.embedded,
                    ImmutableMap.copyOf(this.limits),
                    this.trash,
                    collectionHeader,
                    ImmutableList.copyOf(this.subscriptions));
        }
    }

    /**
     * Compares the parent's state, the header and the subscription list. The list comparison
     * follows order, so [a, b] and [b, a] are unequal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof EventSubscriptions)) {
            return false;
        }

        EventSubscriptions that = (EventSubscriptions) other;

        return super.equals(that) &&
                Objects.equal(this.collectionHeader, that.collectionHeader) &&
                Objects.equal(this.subscriptions, that.subscriptions);
    }

    /**
     * Uses the same fields as equals, so equal objects hash alike; each element's contribution
     * comes from EventSubscription.hashCode.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.collectionHeader,
                this.subscriptions);
    }

    @Override
    public String toString() {
        // omitNullValues leaves a null header out, and each subscription is printed through its
        // own toString.
        return MoreObjects.toStringHelper(EventSubscriptions.class)
                .add("collectionHeader", this.collectionHeader)
                .add("subscriptions", this.subscriptions)
                .add("super", super.toString())
                .omitNullValues().toString();
    }

    /**
     * Factory for building a new <code>EventSubscriptions</code>
     *
     * @return a <code>EventSubscriptions</code> builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Factory for building a new <code>EventSubscriptions</code>
     *
     * @param copy the object whose values the builder starts with
     * @return a <code>EventSubscriptions</code> builder instance
     */
    public static Builder builder(EventSubscriptions copy) {
        return new Builder(copy);
    }
}
