/*
 * Holds an immutable list of notifications and an optional collection header, on top of the common
 * resource metadata that goes straight to the superclass. Jackson creates instances through the
 * annotated constructor, and the annotated getters write the same keys back out. The nested
 * Builder gathers values in mutable maps and a list, and build() turns them into immutable copies
 * before calling that same constructor. When no header is given, build() derives one from the list
 * size. FieldEnum lets generic code look up each field by name, type and getter without
 * reflection.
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

/**
 * Contains notifications
 */

public class Notifications extends SerenityResource
{
    /**
     * These strings are used both as JSON property names, in the constructor and the getters, and
     * as the names in FieldEnum, so changing one value changes the JSON key everywhere at once.
     */
    public static final class Field
    {
        // constants shared between FieldEnum and instance variable names
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String NOTIFICATIONS = "notifications";
    }

    /**
     * Each constant pairs a JSON name with a declared class, a getter reference and the flag
     * ReadWriteEnum.R; NOTIFICATIONS declares the raw ImmutableList class, so the element type is
     * not visible through getType().
     */
    public enum FieldEnum implements SerenityField<Notifications> {
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Notifications::getCollectionHeader, ReadWriteEnum.R),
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

        @Override
        public String getName() {
            return name;
        }

        @Override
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
     * Can be null when Jackson builds the object from JSON without a "collection_header" key;
     * build() never passes null here.
     */
    private final CollectionHeader collectionHeader;
    private final ImmutableList<Notification> notifications;

    /**
     * Jackson maps the eight underscore-prefixed keys straight to the superclass. A missing
     * "notifications" key arrives as null and makes the precondition throw a NullPointerException
     * with its message, so deserialisation fails; a missing header is simply kept as null.
     */
    @JsonCreator
    public Notifications( @JsonProperty("_type") ResourceTypeEnum resourceType
                        , @JsonProperty("_last_modified") DateTime lastModified
                        , @JsonProperty("_system_id") String systemId
                        , @JsonProperty("_tenant_id") String tenantId
                        , @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links
                        , @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded
                        , @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits
                        , @JsonProperty("_trash") Boolean trash
                        , @JsonProperty(Notifications.Field.COLLECTION_HEADER) CollectionHeader collectionHeader
                        , @JsonProperty(Notifications.Field.NOTIFICATIONS) ImmutableList<Notification> notifications
                       )
    {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        Preconditions.checkNotNull( notifications, "notifications (ImmutableList<Notification>) is a required field");
        this.notifications = notifications;
    }

    /**
     * Wraps the possibly null header so callers never see null; NON_EMPTY lets Jackson leave the
     * key out of the output when there is no header.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() { return Optional.ofNullable(collectionHeader); }

    /**
     * Never null, because the constructor rejects null.
     */
    @JsonProperty(Field.NOTIFICATIONS)
    public ImmutableList<Notification> getNotifications() { return notifications; }




    /**
     * Mutable staging object whose setters return this for chaining; links, limits and
     * notifications are copied at build(), so later edits to the builder do not reach an instance
     * that was already built.
     */
    public static class Builder
    {
        /**
         * Defaults to NOTIFICATIONS; only the protected setter or the copy constructor changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NOTIFICATIONS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * Starts empty, so build() with nothing added gives an empty list rather than failing the
         * required-field check.
         */
        private List<Notification> notifications = new ArrayList<>();

        public Builder() {

        }

        /**
         * Optional getters are unwrapped to null so that absent values stay absent, and
         * collections are merged into this builder's own maps and list. Because the original's
         * header is copied too, build() keeps it as is, even if notifications are added or removed
         * afterwards.
         */
        public Builder( Notifications original ) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            addLinks( original.getLinks() );
            addEmbedded( original.getEmbedded() );
            addLimits( original.getLimits() );
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            addNotifications( original.getNotifications() );
        }

        protected Builder resourceType( ResourceTypeEnum resourceType ) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified( DateTime lastModified ) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId( String systemId ) {
            this.systemId = systemId;
            return this;
        }

        public Builder tenantId( String tenantId ) {
            this.tenantId = tenantId;
            return this;
        }

        /**
         * Replaces any URI already stored for the same relation.
         */
        public Builder addLinks( SerenityRelationEnum k, URI v ) {
            links.put( k, v );
            return this;
        }

        /**
         * Entries from the argument overwrite existing keys; a null map throws a
         * NullPointerException from HashMap.putAll.
         */
        public Builder addLinks( Map<SerenityRelationEnum, URI> links) {
            this.links.putAll( links );
            return this;
        }

        public Builder removeLinks( SerenityRelationEnum links ) {
            this.links.remove( links );
            return this;
        }

        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded( SerenityRelationEnum k, SerenityResource v ) {
            embedded.put( k, v );
            return this;
        }

        public Builder addEmbedded( Map<SerenityRelationEnum, SerenityResource> embedded) {
            this.embedded.putAll( embedded );
            return this;
        }

        public Builder removeEmbedded( SerenityRelationEnum embedded ) {
            this.embedded.remove( embedded );
            return this;
        }

        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits( String k, SerenityResource v ) {
            limits.put( k, v );
            return this;
        }

        public Builder addLimits( Map<String, SerenityResource> limits) {
            this.limits.putAll( limits );
            return this;
        }

        public Builder removeLimits( String limits ) {
            this.limits.remove( limits );
            return this;
        }

        public Builder clearLimits() {
            limits.clear();
            return this;
        }

        public Builder trash( Boolean trash ) {
            this.trash = trash;
            return this;
        }

        public Builder collectionHeader( CollectionHeader collectionHeader ) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Duplicates are kept, and the list order follows the order of calls.
         */
        public Builder addNotifications( Notification e ) {
            this.notifications.add( e );
            return this;
        }

        public Builder addNotifications(Collection<Notification> c ) {
            this.notifications.addAll( c );
            return this;
        }

        /**
         * Removes only the first element equal to e; nothing changes if none matches.
         */
        public Builder removeNotifications( Notification e ) {
            this.notifications.remove( e );
            return this;
        }

        public Builder clearNotifications() {
            this.notifications.clear();
            return this;
        }

        /**
         * Unlike addLinks, this replaces every link: each rel maps to its href, and a later link
         * with the same rel wins. The null check runs before clear(), so a rejected call leaves
         * the existing links untouched.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        public Notifications build() {

            // With no header set, one is derived from the list: 3 notifications give totalItems 3
            // and startIndex 0.
            CollectionHeader collectionHeader = this.collectionHeader;
            // Only an unset header is derived; a header that was set explicitly is kept even if
            // its counts differ from the list.
            if ( collectionHeader == null ) {

                collectionHeader = CollectionHeader.builder()
                                                   .totalItems( notifications.size() )
                                                   .startIndex( 0 )
                                                   .build() ;
            }

            // ImmutableMap.copyOf and ImmutableList.copyOf reject null keys, values and elements,
            // so a null added earlier through an add method fails here with a
            // NullPointerException.
            return new Notifications( resourceType
                                  , lastModified
                                  , systemId
                                  , tenantId
                                  , ImmutableMap.copyOf( links )
                                  , embedded
                                  , ImmutableMap.copyOf( limits )
                                  , trash
                                  , collectionHeader
                                  , ImmutableList.copyOf(notifications)
                                  );
        }
    }

    /**
     * The instanceof check also accepts subclass instances; superclass state is compared first,
     * then the two fields here.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Notifications)) return false;

        final Notifications that = (Notifications) other;
        return super.equals(that)
                    && Objects.equal( this.collectionHeader, that.collectionHeader )
                    && Objects.equal( this.notifications, that.notifications );
    }

    @Override
    public int hashCode() {
        // Folds the superclass hash together with the same two fields that equals compares, so
        // equal objects hash alike.
        return Objects.hashCode(super.hashCode()
                               , collectionHeader
                               , notifications
                               );
    }

    @Override
    public String toString() {
        // omitNullValues drops collectionHeader when it is null; the superclass's own string is
        // nested under "super".
        return MoreObjects.toStringHelper(Notifications.class)
                          .add("collectionHeader", collectionHeader )
                          .add("notifications", notifications )
                          .add("super", super.toString())
                          .omitNullValues()
                          .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder preloaded from copy, so that a modified instance can be built without
     * changing the original.
     */
    public static Builder builder( Notifications copy ) {
        return new Builder( copy );
    }


}
