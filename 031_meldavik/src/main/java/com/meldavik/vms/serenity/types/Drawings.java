/*
 * Models a page of drawings: a required list of Drawing items, an optional collection header and
 * an optional index list of strings, on top of the shared resource envelope. Jackson reads it
 * through the annotated constructor and writes it through the getters. Code assembles it with
 * Builder, whose build() fills in a header from the list size when none was supplied. FieldEnum
 * records each field's getter and access mode, and Patch carries a partial update limited to the
 * index, tracking whether the index key was supplied.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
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
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Drawings extends SerenityResource {
    private final CollectionHeader collectionHeader;
    /**
     * Never null after construction; the builder always supplies a list, possibly empty.
     */
    private final ImmutableList<Drawing> drawings;
    /**
     * Optional list of strings, held as null when absent and exposed only through an Optional.
     */
    private final ImmutableList<String> index;


    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String DRAWINGS = "drawings";
        public static final String INDEX = "index";


    }

    /**
     * Field metadata for the collection. collection_header and drawings are R, while index is W
     * and is the only field Patch can change. DRAWINGS and INDEX declare the raw ImmutableList
     * type, so element types are not recorded here, and the INDEX and COLLECTION_HEADER accessors
     * return Optionals.
     */
    public static enum FieldEnum implements SerenityField<Drawings> {
            COLLECTION_HEADER("collection_header", CollectionHeader.class, Drawings::getCollectionHeader, ReadWriteEnum.R),
            DRAWINGS("drawings", ImmutableList.class, Drawings::getDrawings, ReadWriteEnum.R),
            INDEX("index", ImmutableList.class, Drawings::getIndex, ReadWriteEnum.W),
            ;

            private String name;
            private Class<?> type;
            private Function<Drawings, Object> accessor;
            private ReadWriteEnum rw;
            FieldEnum(final String name, final Class<?> type, final Function<Drawings, Object> accessor, final ReadWriteEnum rw) {
                    this.name = name;
                    this.type = type;
                    this.accessor = accessor;
                    this.rw = rw;
            }

            public String getName() { return this.name; }
            public Class<?> getType() { return this.type; }
            public Function<Drawings, Object> getAccessor() { return this.accessor; }
            public ReadWriteEnum getReadWrite() { return this.rw; }

    }

    /**
     * Partial update whose only settable field is the index list. The superclass key set tells
     * whether "index" was supplied, so an explicit null index differs from an omitted one.
     */
    public static class Patch extends SerenityPatch {
        private ImmutableList<String> index;

        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(final Set<String> patchKeys, final ImmutableList<String> index) {
            super(patchKeys);
            this.index = index;
        }

        /**
         * Records the key first, so JSON {"index": null} still counts as setting the index.
         */
        @JsonProperty("index")
        public Patch setIndex(final ImmutableList<String> index) {
            this.addKey("index");
            this.index = index;
            return this;
        }

        public boolean isIndexSet() {
            return this.isSet("index");
        }

        /**
         * Combines the stored list with the set flag; before any setIndex or builder call, the
         * list is null and the flag false.
         */
        public OptionallySet<ImmutableList<String>> getIndex() {
            return OptionallySet.of(this.index, this.isSet("index"));
        }


        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private ImmutableList<String> index;

            public Builder(){
            }

            /**
             * Starts from the original's keys and unwrapped index, which is null when the original
             * held none.
             */
            public Builder(final Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.index = original.getIndex().orElse(null);
            }

            public Builder addPatchKeys(final String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(final Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            public Builder removePatchKeys(final String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Like setIndex, this marks the key as supplied as well as storing the list.
             */
            public Builder index(final ImmutableList<String> index) {
                this.addPatchKeys("index");
                this.index = index;
                return this;
            }

            public Patch build() {
                return new Patch(this.patchKeys, this.index);
            }

        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) return true;
            if (!(other instanceof Patch)) return false;
            final Patch that = (Patch) other;
            // Equality needs both the superclass key set and the index list to match, and hashCode
            // mixes in the same two parts.
            return super.equals(that) && Objects.equal(this.index, that.index);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), this.index);
        }

        @Override
        public String toString() {
            return MoreObjects
                         .toStringHelper(Patch.class)
                         .add("super", super.toString())
                  .omitNullValues()
                  .toString();
        }

        public static Builder builder() {
            return new Builder();
        }

        public static Builder builder(final Patch copy) {
            return new Builder(copy);
        }


        /**
         * Emits the index under its JSON key whether or not the key was set.
         */
        @Override
        protected void serializeHelper(final BiConsumer<String, Object> out){
                out.accept("index", this.index);

         }
        /**
         * Unknown JSON properties only add their key to the patch; their values are not kept.
         */
        @JsonAnySetter
        protected void setUnknown(final String key, final Object value) {
            this.addKey(key);
        }

    }

    /**
     * Underscore-prefixed properties form the envelope passed to the superclass. Jackson passes
     * null for a missing drawings property, so a body without it fails with a
     * NullPointerException, while collection_header and index may be absent.
     */
    @JsonCreator
    public Drawings(@JsonProperty("_type") final ResourceTypeEnum resourceType,
                    @JsonProperty("_last_modified") final DateTime lastModified,
                    @JsonProperty("_system_id") final String systemId,
                    @JsonProperty("_tenant_id") final String tenantId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") final Boolean trash,
                    @JsonProperty("collection_header") final CollectionHeader collectionHeader,
                    @JsonProperty("drawings") final ImmutableList<Drawing> drawings,
                    @JsonProperty("index") final ImmutableList<String> index) {
        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.drawings = Preconditions.checkNotNull(drawings, "drawings (ImmutableList<Drawing>) is a required field");
        this.index = index;
    }


    @JsonProperty("collection_header")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(this.collectionHeader);
    }


    @JsonProperty("drawings")
    public ImmutableList<Drawing> getDrawings() {
        return this.drawings;
    }


    /**
     * With NON_EMPTY, an empty Optional leaves index out of the JSON output.
     */
    @JsonProperty("index")
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getIndex() {
        return Optional.ofNullable(this.index);
    }


    /**
     * Collects envelope values and drawings in mutable containers; only build() checks anything.
     */
    public static class Builder {
        /**
         * Defaults to DRAWINGS; the protected setter lets subclasses or package code override it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DRAWINGS;
        private DateTime lastModified;
        private String systemId;
        private String tenantId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        /**
         * Starts empty, so build() with no drawings still yields an empty list rather than null.
         */
        private List<Drawing> drawings = new ArrayList<>();
        private ImmutableList<String> index;

        public Builder(){
        }

        /**
         * Copies every field, including the header. Because that header is non-null, a later
         * build() keeps it as is instead of deriving one, so its totals do not follow drawings
         * added or removed afterwards unless collectionHeader(null) is called first.
         */
        public Builder(final Drawings original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.tenantId = original.getTenantId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            this.addDrawings(original.getDrawings());
            this.index = original.getIndex().orElse(null);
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


        public Builder tenantId(final String tenantId) {
            this.tenantId = tenantId;
            return this;
        }


        public Builder addLinks(final SerenityRelationEnum k, final URI v) {
                this.links.put(k, v);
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
                this.links.clear();
                return this;
        }


        public Builder addEmbedded(final SerenityRelationEnum k, final SerenityResource v) {
                this.embedded.put(k, v);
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
                this.embedded.clear();
                return this;
        }


        public Builder addLimits(final String k, final SerenityResource v) {
                this.limits.put(k, v);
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
                this.limits.clear();
                return this;
        }


        public Builder trash(final Boolean trash) {
            this.trash = trash;
            return this;
        }


        public Builder collectionHeader(final CollectionHeader collectionHeader) {
            this.collectionHeader = collectionHeader;
            return this;
        }


        /**
         * Appends to an ArrayList, so the same drawing can be added twice and the order of calls
         * is kept.
         */
        public Builder addDrawings(final Drawing drawings) {
                this.drawings.add(drawings);
                return this;
        }

        public Builder addDrawings(final Collection<Drawing> drawings) {
                this.drawings.addAll(drawings);
                return this;
        }

        /**
         * Removes only the first element equal to the given drawing, as List.remove does.
         */
        public Builder removeDrawings(final Drawing drawings) {
                this.drawings.remove(drawings);
                return this;
        }

        public Builder clearDrawings() {
                this.drawings.clear();
                return this;
        }


        public Builder index(final ImmutableList<String> index) {
            this.index = index;
            return this;
        }

        /**
         * Replaces all links with the given ones, keyed by relation. On a repeated relation the
         * later link wins, and a null collection throws before anything is cleared.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(l -> {
                final URI value = this.links.put(l.getRel(), l.getHref());
            });
            return this;
        }

        /**
         * If no header was supplied, one is derived from the list. For example, 3 drawings give
         * totalItems 3 and startIndex 0.
         */
        public Drawings build() {
            // A header set on the builder always wins, even if its counts disagree with the list.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // Example: a builder with no drawings gets totalItems 0 and startIndex 0.
                collectionHeader = CollectionHeader.builder()
                           .totalItems(this.drawings.size())
                           .startIndex(0)
                           .build();
            }
            // Links, limits and drawings are copied into Guava immutable collections, which throw
            // NullPointerException on a null element, key or value, so a null passed to
            // addDrawings, addLinks or addLimits fails here.
            return new Drawings(this.resourceType,
                   this.lastModified, this.systemId,
                   this.tenantId,
        ImmutableMap.copyOf(this.links),
        this.embedded,
        ImmutableMap.copyOf(this.limits),
        this.trash,
        collectionHeader,
        ImmutableList.copyOf(this.drawings),
        this.index
                    );
        }
    }


  @Override
  public boolean equals(final Object other) {
        if (this == other) return true;
        if (!(other instanceof Drawings)) return false;
        final Drawings that = (Drawings) other;
        // Equality and the hash below cover the envelope plus header, drawings in order and index;
        // two pages holding the same drawings in a different order are unequal.
        return super.equals(that) &&
               Objects.equal(this.collectionHeader, that.collectionHeader) &&
               Objects.equal(this.drawings, that.drawings) &&
               Objects.equal(this.index, that.index);
  }

 @Override
 public int hashCode() {
   return Objects.hashCode(super.hashCode(), this.collectionHeader, this.drawings, this.index);
 }

 @Override
 public String toString() {
   return MoreObjects
           .toStringHelper(Drawings.class)
                   .add("collectionHeader", this.collectionHeader)
                   .add("drawings", this.drawings)
           .add("super", super.toString())
           .omitNullValues()
           .toString();
   }

  public static  Builder builder() {
          return new Builder();
  }

  /**
   * Returns a builder seeded from copy, whose header carries over and so is not re-derived on
   * build.
   */
  public static  Builder builder(final Drawings copy) {
          return new Builder(copy);
  }


}
