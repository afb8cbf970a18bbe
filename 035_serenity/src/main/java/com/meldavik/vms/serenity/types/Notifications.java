/*
 * Models a notifications collection resource: an optional collection header plus a required list
 * of notifications, layered on the common resource fields that are passed up to SerenityResource.
 * Jackson builds instances through the annotated constructor, and getters annotated with the same
 * field names drive serialization. FieldEnum exposes each field's JSON name, declared type, getter
 * and read/write flag so generic code can reach values without reflection. The mutable Builder
 * gathers values, fills in a default header when none was set, and freezes its collections into
 * immutable copies in build().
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

public class Notifications extends SerenityResource {

    /**
     * Holds the JSON property names as compile-time constants so they can be used inside
     * annotations as well as in FieldEnum and the null-check message.
     */
    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String NOTIFICATIONS = "notifications";
    }

    /**
     * Each constant pairs a JSON name with a declared type, a getter and a read/write flag; both
     * fields here are flagged R.
     */
    public enum FieldEnum implements SerenityField<Notifications> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Notifications::getCollectionHeader, ReadWriteEnum.R),
        /**
         * The type is the raw ImmutableList class because the element type Notification cannot be
         * expressed as a class literal.
         */
        NOTIFICATIONS(Field.NOTIFICATIONS, ImmutableList.class, Notifications::getNotifications, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Notifications, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Notifications, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Notifications, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Kept nullable internally; callers only ever see it wrapped by getCollectionHeader.
     */
    private final CollectionHeader collectionHeader;
    private final ImmutableList<Notification> notifications;

    /**
     * @param collectionHeader - fixed field json mapping to "collection_header", See {@link this.getCollectionHeader() getCollectionHeader} (optional)
     * @param notifications - fixed field json mapping to "notifications", See {@link this.getNotifications() getNotifications} (required)
     */
    @JsonCreator
    public Notifications(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
        @JsonProperty(Field.NOTIFICATIONS) ImmutableList<Notification> notifications
    ) {
        // The shared resource fields are handed to the superclass unchanged, so any checks on them
        // happen there.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        // A missing "notifications" property fails construction with a NullPointerException
        // carrying this message; an empty list is accepted.
        this.notifications = Preconditions.checkNotNull(notifications, Field.NOTIFICATIONS + " (ImmutableList<Notification>) is a required field");
    }

    /**
     * NON_EMPTY asks Jackson to leave the property out when the Optional is empty rather than
     * writing a null.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.NOTIFICATIONS)
    public ImmutableList<Notification> getNotifications() {
        return notifications;
    }

    /**
     * Mutable and not thread-safe: each setter changes this instance and returns it for chaining,
     * and build() reads the current state.
     */
    public static class Builder {
        /**
         * Defaults to the NOTIFICATIONS type; the setter for it is protected, so only this package
         * or subclasses can change it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NOTIFICATIONS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<Notification> notifications = new ArrayList<>();

        public Builder() {}

        /**
         * Optionals from the original are unwrapped to null so absent values stay absent, and the
         * collections are copied entry by entry so later edits to the builder do not touch the
         * original's collections.
         */
        public Builder(Notifications original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);

            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());

            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addNotifications(original.getNotifications());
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
         * A second put with the same relation replaces the earlier URI.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }
        /**
         * Entries from the given map overwrite any existing entries with the same relation.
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

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * The list allows duplicates, and a null element is accepted here but makes
         * ImmutableList.copyOf in build() throw.
         */
        public Builder addNotifications(Notification notifications) {
            this.notifications.add(notifications);
            return this;
        }

        public Builder addNotifications(Collection<Notification> notifications) {
            this.notifications.addAll(notifications);
            return this;
        }

        /**
         * List.remove drops only the first element equal to the argument, so one duplicate copy
         * stays behind.
         */
        public Builder removeNotifications(Notification notifications) {
            this.notifications.remove(notifications);
            return this;
        }

        public Builder clearNotifications() {
            this.notifications.clear();
            return this;
        }

        /**
         * Replaces, rather than adds to, all existing links; when two links share a relation, the
         * later one in iteration order wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * ImmutableMap.copyOf and ImmutableList.copyOf reject null keys, values and elements, so
         * nulls added through the add methods surface here as exceptions.
         */
        public Notifications build() {
            // With no header set, a default one is generated: three notifications give totalItems
            // 3 and startIndex 0.
            if (this.collectionHeader == null) {
                // The generated header is stored in the builder field, so a later build() on the
                // same builder finds it already set.
                this.collectionHeader = CollectionHeader.builder().totalItems(notifications.size()).startIndex(0).build();
            }

            return new Notifications(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                collectionHeader,
                ImmutableList.copyOf(notifications)
            );
        }
    }

    /**
     * Equality covers the superclass fields and both local fields, and hashCode hashes the same
     * set of values so the two stay consistent.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof Notifications)) { return false; }

        Notifications that = (Notifications) other;

        // A subclass instance passes the instanceof check, so the comparison still depends on the
        // superclass fields matching.
        return super.equals(that) &&
            Objects.equal(this.collectionHeader, that.collectionHeader) &&
            Objects.equal(this.notifications, that.notifications);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, notifications);
    }

    @Override
    public String toString() {
        // omitNullValues drops the header entry from the text when it is null.
        return MoreObjects.toStringHelper(Notifications.class)
            .add("collectionHeader", collectionHeader)
            .add("notifications", notifications)
            .add("super", super.toString())
            .omitNullValues().toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded from the given instance, for making modified copies.
     */
    public static Builder builder(Notifications copy) {
        return new Builder(copy);
    }
}
