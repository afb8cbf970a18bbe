/*
 * Immutable page of Drawing resources on top of the common resource fields of SerenityResource,
 * with an optional collection header and an optional index list of strings. Jackson builds it
 * through the annotated constructor, and code builds it through Builder. When no header was
 * supplied, Builder.build() creates one from the number of collected drawings. FieldEnum marks the
 * header and the list as read-only and index as write-only. The nested Patch carries only index
 * and tracks through its key set whether index was supplied. Builders keep mutable lists and maps
 * and turn them into immutable copies only in build().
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

    /**
     * Per-field metadata for generic code; the type recorded for drawings and index is the raw
     * ImmutableList class, so the element type is not available from here.
     */
    public enum FieldEnum implements SerenityField<Drawings> {
        COLLECTION_HEADER("collection_header", CollectionHeader.class, Drawings::getCollectionHeader, ReadWriteEnum.R),
        DRAWINGS("drawings", ImmutableList.class, Drawings::getDrawings, ReadWriteEnum.R),
        /**
         * INDEX is marked W, and index is also the only field that Patch can carry.
         */
        INDEX("index", ImmutableList.class, Drawings::getIndex, ReadWriteEnum.W)
        ;
    
        private String name;
        private Class<?> type;
        private Function<Drawings, Object> accessor;
        private ReadWriteEnum rw;
    
        private FieldEnum(String name, Class<?> type, Function<Drawings, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Drawings, Object> getAccessor() {
            return accessor;
        }
        
        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    public static final class Field {
        public static final String COLLECTION_HEADER = "collection_header";
        public static final String DRAWINGS = "drawings";
        public static final String INDEX = "index";
    }

    /**
     * Partial update in which index is the only patchable field; the key set inherited from
     * SerenityPatch records whether it was given.
     */
    public static class Patch extends SerenityPatch {
        private ImmutableList<String> index;

        /**
         * No-argument entry point for Jackson, starting with an empty key set that setIndex and
         * setUnknown then fill.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, ImmutableList<String> index) {
            super(patchKeys);
            this.index = index;
        }
        
        /**
         * Adds "index" to the key set before storing the value, so an explicit null list still
         * counts as set.
         */
        @JsonProperty("index")
        public Patch setIndex(ImmutableList<String> index) {
            addKey("index");
            this.index = index;
            return this;
        }
        
        public boolean isIndexSet() {
            return isSet("index");
        }

        /**
         * Wraps the list together with the set flag, letting callers tell an omitted index from
         * one set to null.
         */
        public OptionallySet<ImmutableList<String>> getIndex() {
            return OptionallySet.of(index, isIndexSet());
        }

        /**
         * Collects keys in a HashSet and keeps the list reference as given; build() passes both to
         * the public Patch constructor.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private ImmutableList<String> index;
    
            public Builder() {
            }
    
            /**
             * Copies the original's key set first, then its index list through orElse(null).
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.index = original.getIndex().orElse(null);
            }
    
            public Builder addPatchKeys(String element) {
                this.patchKeys.add(element);
                return this;
            }
            
            public Builder addPatchKeys(Collection<String> elements) {
                this.patchKeys.addAll(elements);
                return this;
            }
            
            public Builder removePatchKeys(String key) {
                this.patchKeys.remove(key);
                return this;
            }
            
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Marks "index" as a patch key on every call; calling clearPatchKeys() afterwards
             * leaves the list stored but reported as unset.
             */
            public Builder index(ImmutableList<String> index) {
                addPatchKeys("index");
                this.index = index;
                return this;
            }
            
            public Patch build() {
                return new Patch(patchKeys, index);
            }
        }
        
        /**
         * Equal only when the base comparison holds and the index lists match element by element,
         * with two nulls treated as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof Patch))
                return false;
            Patch other = (Patch) obj;
            return super.equals(other) &&
                    Objects.equal(index, other.index);
        }
    
        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), index);
        }
    
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("index", index)
                    .add("super", super.toString())
                    .omitNullValues()
                    .toString();
        }
    
        public static Builder builder() {
            return new Builder();
        }
        
        public static Builder builder(Patch copy) {
            return new Builder(copy);
        }

        /**
         * Writes only index; keys added through setUnknown carry no value and are not written
         * here.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> write) {
            write.accept("index", index);
        }

        /**
         * Jackson calls this for properties with no matching setter: the key is recorded as set
         * while the value is dropped.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    /**
     * May be null: the constructor stores whatever it receives, and Builder.build() fills it in
     * when missing.
     */
    private final CollectionHeader collectionHeader;

    /**
     * Never null after construction; the constructor rejects a null list.
     */
    private final ImmutableList<Drawing> drawings;

    private final ImmutableList<String> index;

    /**
     * Only drawings is required, so a null header or index is stored as null and surfaced as an
     * empty Optional by the getters. No header is generated here, so a JSON body without
     * collection_header yields a resource with no header, unlike Builder.build().
     */
    @JsonCreator
    public Drawings(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.COLLECTION_HEADER) CollectionHeader collectionHeader,
            @JsonProperty(Field.DRAWINGS) ImmutableList<Drawing> drawings,
            @JsonProperty(Field.INDEX) ImmutableList<String> index) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.collectionHeader = collectionHeader;
        this.drawings = Preconditions.checkNotNull(drawings, "drawings (ImmutableList<Drawing>) is a required field");
        this.index = index;
    }

    /**
     * Wrapped in Optional because the field is nullable; NON_EMPTY inclusion asks Jackson to leave
     * the key out when the value counts as empty.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    @JsonProperty(Field.DRAWINGS)
    public ImmutableList<Drawing> getDrawings() {
        return drawings;
    }

    /**
     * Returns the list wrapped in Optional because index may be absent; the same NON_EMPTY
     * inclusion applies when it is written out.
     */
    @JsonProperty(Field.INDEX)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getIndex() {
        return Optional.ofNullable(index);
    }

    /**
     * Mutable collector for Drawings; resourceType defaults to DRAWINGS and the drawings list
     * starts empty, so building with no drawings gives an empty list rather than failing the
     * required-field check.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DRAWINGS;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private CollectionHeader collectionHeader;
        private List<Drawing> drawings = new ArrayList<>();
        private ImmutableList<String> index;

        public Builder() {
        }

        /**
         * Copies every field from an existing Drawings, including its header, so after adding or
         * removing drawings the header still carries the original counts; calling
         * collectionHeader(null) lets build() derive a fresh one.
         */
        public Builder(Drawings original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.collectionHeader = original.getCollectionHeader().orElse(null);
            addDrawings(original.getDrawings());
            this.index = original.getIndex().orElse(null);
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

        public Builder addLinks(SerenityRelationEnum key, URI value) {
            links.put(key, value);
            return this;
        }

        public Builder addLinks(Map<SerenityRelationEnum, URI> map) {
            links.putAll(map);
            return this;
        }
        
        public Builder removeLinks(SerenityRelationEnum key) {
            links.remove(key);
            return this;
        }
        
        public Builder clearLinks() {
            links.clear();
            return this;
        }

        public Builder addEmbedded(SerenityRelationEnum key, SerenityResource value) {
            embedded.put(key, value);
            return this;
        }

        public Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> map) {
            embedded.putAll(map);
            return this;
        }
        
        public Builder removeEmbedded(SerenityRelationEnum key) {
            embedded.remove(key);
            return this;
        }
        
        public Builder clearEmbedded() {
            embedded.clear();
            return this;
        }

        public Builder addLimits(String key, SerenityResource value) {
            limits.put(key, value);
            return this;
        }

        public Builder addLimits(Map<String, SerenityResource> map) {
            limits.putAll(map);
            return this;
        }
        
        public Builder removeLimits(String key) {
            limits.remove(key);
            return this;
        }
        
        public Builder clearLimits() {
            limits.clear();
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
         * Appends in call order; ImmutableList.copyOf in build() rejects a null element, so a null
         * added here only fails at build time.
         */
        public Builder addDrawings(Drawing element) {
            drawings.add(element);
            return this;
        }

        public Builder addDrawings(Collection<Drawing> collection) {
            drawings.addAll(collection);
            return this;
        }
        
        /**
         * List.remove(Object) drops only the first element that is equal under Drawing.equals; if
         * none matches, the list is unchanged.
         */
        public Builder removeDrawings(Drawing element) {
            drawings.remove(element);
            return this;
        }
        
        public Builder clearDrawings() {
            drawings.clear();
            return this;
        }

        /**
         * Stores the list as given; no patch key is involved, unlike Patch.Builder.index.
         */
        public Builder index(ImmutableList<String> index) {
            this.index = index;
            return this;
        }

        /**
         * Replaces all current links with the given ones keyed by relation, so for a repeated
         * relation the later link wins; a null collection fails before the map is cleared.
         */
        public Builder links(Collection<SerenityLink> newLinks) {
            Preconditions.checkNotNull(newLinks);
            links.clear();
            newLinks.forEach(x -> links.put(x.getRel(), x.getHref()));
            return this;
        }

        /**
         * When no header was supplied, one is derived from the collected drawings: with three
         * drawings it gets totalItems 3 and startIndex 0. The derived header is stored in this
         * builder's field, so a later build() on the same builder reuses it even after drawings
         * change. Drawings, links and limits are copied into immutable collections, which reject
         * null elements, keys and values.
         */
        public Drawings build() {
            if(collectionHeader == null) {
                collectionHeader = CollectionHeader.builder().totalItems(drawings.size()).startIndex(0).build();
            }
            return new Drawings(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, collectionHeader, ImmutableList.copyOf(drawings), index
            );
        }
    }

    /**
     * Compares the base resource fields first, then header, drawings and index; hashCode below
     * combines the same fields, so equal instances hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Drawings))
            return false;
        Drawings other = (Drawings) obj;
        return super.equals(other) &&
                Objects.equal(collectionHeader, other.collectionHeader) &&
                Objects.equal(drawings, other.drawings) &&
                Objects.equal(index, other.index);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), collectionHeader, drawings, index);
    }

    /**
     * omitNullValues hides a missing header or index instead of printing null, while drawings is
     * always shown.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Drawings.class)
                .add("collectionHeader", collectionHeader)
                .add(Field.DRAWINGS, drawings)
                .add(Field.INDEX, index)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }
    
    public static Builder builder(Drawings copy) {
        return new Builder(copy);
    }

}
