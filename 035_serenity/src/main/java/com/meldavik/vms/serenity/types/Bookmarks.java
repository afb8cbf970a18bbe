/*
 * Models a read-only collection resource that holds a list of bookmarks and an optional header
 * describing the collection, added to the shared resource metadata. Instances come from the
 * Jackson creator constructor or from the Builder, and both require a non-null list. Only the
 * Builder fills in a header when none is given, using the list size as the total and zero as the
 * start index. FieldEnum exposes both fields, marked read-only, for generic access by name.
 * Equality, hashing and toString all cover the list, the header and the superclass state.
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

public class Bookmarks extends SerenityResource {

    public static final class Field {
        public static final String BOOKMARKS = "bookmarks";
        public static final String COLLECTION_HEADER = "collection_header";
    }

    public enum FieldEnum implements SerenityField<Bookmarks> {
        /**
         * Both fields are marked R, so the generic field table offers them only for reading; the
         * list's type is recorded as the raw ImmutableList class, without its element type.
         */
        BOOKMARKS (Field.BOOKMARKS, ImmutableList.class, Bookmarks::getBookmarks, ReadWriteEnum.R),
        COLLECTION_HEADER (Field.COLLECTION_HEADER, CollectionHeader.class, Bookmarks::getCollectionHeader, ReadWriteEnum.R),
        ;

        private String name;
        private Class<?> type;
        private Function<Bookmarks, Object> accessor;
        private ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Bookmarks, Object> accessor, ReadWriteEnum rw) {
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

        public Function<Bookmarks, Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Held as an ImmutableList, so the getter hands out the same list without copying it.
     */
    private final ImmutableList<Bookmark> bookmarks;
    private final CollectionHeader collectionHeader;

    @JsonCreator
    public Bookmarks(
        @JsonProperty( "_type" ) ResourceTypeEnum resourceType,
        @JsonProperty( "_last_modified" ) DateTime lastModified,
        @JsonProperty( "_system_id" ) String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty( "_links" ) ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty( "_embedded" ) Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty( "_limits" ) ImmutableMap<String, SerenityResource> limits,
        @JsonProperty( "_trash" ) Boolean trash,
        @JsonProperty( Bookmarks.Field.BOOKMARKS ) ImmutableList<Bookmark> bookmarks,
        @JsonProperty( Bookmarks.Field.COLLECTION_HEADER ) CollectionHeader collectionHeader
    ) {
        super( resourceType, lastModified, systemId, links, embedded, limits, trash );
        
        // Only the list is required: a missing bookmarks property fails with NullPointerException,
        // while a missing collection_header leaves the field null, since no default header is made
        // on this path.
        Preconditions.checkNotNull( bookmarks,
            "bookmarks (ImmutableList<Bookmark>) is a required field" );
        this.bookmarks = bookmarks;
        
        this.collectionHeader = collectionHeader;
    }

    @JsonProperty(Field.BOOKMARKS)
    public ImmutableList<Bookmark> getBookmarks() {
        return this.bookmarks;
    }

    /**
     * Wrapping the header in Optional with NON_EMPTY keeps an absent header out of the serialized
     * JSON instead of writing it as null.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable( this.collectionHeader );
    }

    public static class Builder {
        /**
         * Defaults to BOOKMARKS; only this package, a subclass or the copy constructor can change
         * it through the protected setter.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.BOOKMARKS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        /**
         * Keeps insertion order and allows duplicates; build copies it into an ImmutableList,
         * which throws NullPointerException on any null element.
         */
        private List<Bookmark> bookmarks = new ArrayList<>();
        private CollectionHeader collectionHeader;

        public Builder() {}
        /**
         * Copies the original's header as well as its list, so adding or removing bookmarks on
         * this builder leaves the copied header's counts unchanged unless a new header is set.
         */
        public Builder(Bookmarks original) {
            resourceType(original.getResourceType());
            lastModified(original.getLastModified().orElse(null));
            systemId(original.getSystemId().orElse(null));
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            trash(original.isTrash().orElse(null));
            addBookmarks(original.getBookmarks());
            this.collectionHeader = original.getCollectionHeader().orElse(null);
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
         * Appends to the end, so the built list keeps the order of these calls.
         */
        public Builder addBookmarks(Bookmark bookmarks) {
            this.bookmarks.add( bookmarks );
            return this;
        }

        public Builder addBookmarks(Collection<Bookmark> bookmarks) {
            this.bookmarks.addAll(bookmarks);
            return this;
        }
        
        /**
         * List.remove(Object) drops only the first bookmark equal to the argument.
         */
        public Builder removeBookmarks(Bookmark bookmarks) {
            this.bookmarks.remove(bookmarks);
            return this;
        }
        
        public Builder clearBookmarks() {
            this.bookmarks.clear();
            return this;
        }

        public Builder collectionHeader(CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }

        /**
         * Replaces all links: existing entries are cleared first, and when two links share a rel,
         * the later one wins; a null collection throws before anything is cleared.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * When no header was set, one is made from the list size with start index 0; for example,
         * three added bookmarks give totalItems 3 and startIndex 0. The made header is stored in
         * the builder, so a second build after more bookmarks are added reuses it unless
         * collectionHeader is called first.
         */
        public Bookmarks build() {
            if (this.collectionHeader == null) {
                this.collectionHeader = CollectionHeader.builder()
                    .totalItems( this.bookmarks.size() )
                    .startIndex( 0 )
                    .build();
            }
            // Links, limits and bookmarks are copied into immutable collections here, so later
            // builder changes to them do not reach the built instance.
            return new Bookmarks(
                resourceType,
                lastModified,
                systemId,
                ImmutableMap.copyOf(links),
                embedded,
                ImmutableMap.copyOf(limits),
                trash,
                ImmutableList.copyOf(bookmarks),
                collectionHeader
            );
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ( !(other instanceof Bookmarks) ) {
            return false;
        }
        Bookmarks that = (Bookmarks) other;
        // Equality adds the list and header to super.equals, and hashCode mixes the same two into
        // super.hashCode, keeping the two consistent.
        return super.equals( that ) &&
            Objects.equal( this.bookmarks, that.bookmarks ) &&
            Objects.equal( this.collectionHeader, that.collectionHeader );
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(
            super.hashCode(),
            bookmarks, collectionHeader
        );
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Bookmarks.class)
            .add("bookmarks", bookmarks)
            .add("collectionHeader", collectionHeader)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Bookmarks copy) {
        return new Builder(copy);
    }
}
