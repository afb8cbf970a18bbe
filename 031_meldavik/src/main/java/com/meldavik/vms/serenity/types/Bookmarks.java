/*
 * Models a bookmarks resource as an immutable value that Jackson builds from JSON or that the
 * Builder assembles. It holds a required list of Bookmark items, an optional auto_unlock integer
 * and an optional collection header, on top of the SerenityResource state. FieldEnum pairs each
 * JSON field name with its type, getter and read/write mode. Changes travel as a Patch, which
 * records which keys were set so that an explicit null differs from an omitted field, and which
 * serializes only auto_unlock. The Builder gathers values in mutable collections and freezes them
 * in build, deriving a collection header from the list size when none was given.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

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

/**
 * Bookmarks Object
 */
public class Bookmarks
    extends SerenityResource
{

    /**
    * Representation of the Fields.
    *
    */
    public static final class Field {
        /**
         * JSON property names; the getters, the Jackson annotations and FieldEnum all refer to
         * these constants.
         */
        public final static String AUTO_UNLOCK = "auto_unlock";
        public final static String BOOKMARKS = "bookmarks";
        public final static String COLLECTION_HEADER = "collection_header";
    }

    /**
    * Representation of the Fields with extra metadata.
    *
    */
    public static enum FieldEnum implements SerenityField<Bookmarks> {
        /**
         * AUTO_UNLOCK is the only read-write entry, matching Patch, which can carry only
         * auto_unlock. Each accessor returns the getter's result, which is an Optional for
         * auto_unlock and collection_header.
         */
        AUTO_UNLOCK(Field.AUTO_UNLOCK, Integer.class, Bookmarks::getAutoUnlock, ReadWriteEnum.RW),
        BOOKMARKS(Field.BOOKMARKS, ImmutableList.class, Bookmarks::getBookmarks, ReadWriteEnum.R),
        COLLECTION_HEADER(Field.COLLECTION_HEADER, CollectionHeader.class, Bookmarks::getCollectionHeader, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Bookmarks, Object> accessor;
        private ReadWriteEnum rw;

        @SuppressWarnings("unchecked")
		FieldEnum(String name, Class<?> type, Function<Bookmarks, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Bookmarks, Object> getAccessor() {
        	return accessor;
        }
      	
        @Override
        public ReadWriteEnum getReadWrite() {
        	return rw;
        }
    }
    
    /**
    * Patch Class for Bookmarks.
    */
    public static class Patch
        extends SerenityPatch
    {

        /**
         * Null here means either not set or set to null; the patch keys kept by SerenityPatch tell
         * the two apart.
         */
        private Integer autoUnlock;

        // Needed for de/serialization frameworks.
        @JsonCreator
        protected Patch() {
        	// Starts with an empty key set, and each property Jackson then applies through
        	// setAutoUnlock or setUnknown adds its key.
        	super(new HashSet<String>());
        }

        /**
         * Takes the keys as given, so auto_unlock may be listed as set while autoUnlock is null.
         */
        public Patch(Set<String> patchKeys, Integer autoUnlock ) {
        	super(patchKeys);
            this.autoUnlock = autoUnlock;
        }

        /**
         * Records the key before storing the value, so even a JSON null for auto_unlock marks the
         * field as set, and getAutoUnlock then reports it as set with a null value.
         */
        @JsonProperty(Field.AUTO_UNLOCK)
        public Patch setAutoUnlock(Integer autoUnlock) {
            addKey(Field.AUTO_UNLOCK);
            this.autoUnlock = autoUnlock;
            return this;
        }

        public boolean isAutoUnlockSet() {
            return isSet(Field.AUTO_UNLOCK);
        }

        /**
         * Pairs the stored value with the set flag; for example, a patch parsed from {} yields
         * unset, while one parsed from {"auto_unlock": null} yields set with null.
         */
        public OptionallySet<Integer> getAutoUnlock() {
            return OptionallySet.of(autoUnlock, isSet(Field.AUTO_UNLOCK));
        }

        /**
         * autoUnlock(...) adds its key itself, while the add, remove and clear methods change only
         * the key set; removing auto_unlock after setting a value keeps the value but marks it
         * unset.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<String>();
            private Integer autoUnlock ;

            public Builder() {
            }

            /**
             * Starts from the original's keys and its auto_unlock value, which is null when
             * absent.
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.autoUnlock = original.getAutoUnlock().orElse(null);
            }

            public Builder addPatchKeys(String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            public Builder removePatchKeys(String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            public Builder autoUnlock(Integer autoUnlock) {
                addPatchKeys(Field.AUTO_UNLOCK);
                this.autoUnlock = autoUnlock;
                return this;
            }

            public Patch build() {
                return new Patch(this.patchKeys, this.autoUnlock);
            }
        }

        /**
         * Equality needs both SerenityPatch's own equality and the same autoUnlock; hashCode below
         * combines the same two parts, so equal patches hash alike.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if ((other instanceof Patch) == false) {
                return false;
            }
            Patch that = ((Patch) other);
            return (super.equals(that)&&Objects.equal(this.autoUnlock, that.autoUnlock));
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), autoUnlock );
        }

        /**
         * omitNullValues drops autoUnlock from the text when it is null, whether or not its key
         * was set.
         */
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
            .add("autoUnlock", autoUnlock )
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
         * Only autoUnlock is checked, with 0 as the bound given to checkValueInRange; failures go
         * through a thrower built for INVALID_VALUE naming auto_unlock, while Bookmarks.validate
         * uses BadRequest.
         */
        public void validate() {
            SerenityPreconditions.checkValueInRange(this.autoUnlock,0,Bookmarks.Field.AUTO_UNLOCK,SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, Bookmarks.Field.AUTO_UNLOCK));          
        }
        
       /**
        * Emits auto_unlock only; keys recorded by setUnknown have no stored value to write.
        */
       @Override
       protected void serializeHelper(BiConsumer<String, Object> out) {
           out.accept(Bookmarks.Field.AUTO_UNLOCK, this.autoUnlock);
       }

       // Unknown properties are only recorded as patch keys.
       @JsonAnySetter
       protected void setUnknown(String key, Object value) {
           this.addKey(key);
       }
    }

    /**
     * Null when auto_unlock is absent; the getter exposes it as an Optional.
     */
    private final Integer autoUnlock ;
    /**
     * Never null after construction, because the constructor rejects a missing list.
     */
    private final ImmutableList<Bookmark> bookmarks ;
    /**
     * May be null when JSON input has no collection_header; only Builder.build supplies a derived
     * header.
     */
    private final CollectionHeader collectionHeader ;

    /**
     * Jackson maps the underscore-prefixed properties to the SerenityResource state and reads
     * _links through LinksDeserializer. A missing or null bookmarks list fails with a
     * NullPointerException carrying the message below, while auto_unlock and collection_header may
     * be null.
     */
    @JsonCreator
    public Bookmarks(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonProperty("_tenant_id") String tenantId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty("auto_unlock") Integer autoUnlock,
        @JsonProperty("bookmarks") ImmutableList<Bookmark> bookmarks,
        @JsonProperty("collection_header") CollectionHeader collectionHeader) {

        super(resourceType, lastModified, systemId, tenantId, links, embedded, limits, trash);
        this.autoUnlock = autoUnlock ;
        this.bookmarks = Preconditions.checkNotNull(bookmarks, "bookmarks (ImmutableList<Bookmark>) is a required field");
        this.collectionHeader = collectionHeader ;
    }

    /**
     * With NON_EMPTY, an empty Optional is left out of the serialized output.
     */
    @JsonProperty(Field.AUTO_UNLOCK)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getAutoUnlock() {
        return Optional.ofNullable(autoUnlock);
    }

    @JsonProperty(Field.BOOKMARKS)
    public ImmutableList<Bookmark> getBookmarks() {
        return this.bookmarks;
    }

    /**
     * The same omission applies when no header is stored.
     */
    @JsonProperty(Field.COLLECTION_HEADER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<CollectionHeader> getCollectionHeader() {
        return Optional.ofNullable(collectionHeader);
    }

    /**
    * Builder for {@link Bookmarks}.
    */
   public static class Builder {
       /**
        * Defaults the type to BOOKMARKS; resourceType(...) is protected, so only code in this
        * package or in subclasses can change it.
        */
       private ResourceTypeEnum resourceType = ResourceTypeEnum.BOOKMARKS;
       private DateTime lastModified ;
       private String systemId ;
       private String tenantId ;
       /**
        * These are mutable working maps. build freezes links and limits with ImmutableMap.copyOf,
        * which rejects null keys and values, so a null URI added here makes build throw.
        */
       private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
       private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();

       private Map<String, SerenityResource> limits = new HashMap<>();
       private Boolean trash ;
       private Integer autoUnlock ;
       /**
        * Starts empty, so a builder with no bookmarks added builds a resource with an empty list
        * instead of failing the constructor's non-null check; ImmutableList.copyOf in build
        * rejects null elements.
        */
       private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
       private CollectionHeader collectionHeader ;

       public Builder() {
       }

       /**
        * Copies every field from the original, unwrapping Optionals to null. The header is copied
        * too, so bookmarks added afterwards leave its totals unchanged unless
        * collectionHeader(null) lets build derive a new one.
        */
       public Builder(Bookmarks original) {
           this.resourceType = original.getResourceType();
           this.lastModified = original.getLastModified().orElse(null);
           this.systemId = original.getSystemId().orElse(null);
           this.tenantId = original.getTenantId().orElse(null);
           this.addLinks(original.getLinks());
           this.addEmbedded(original.getEmbedded());
           this.addLimits(original.getLimits());
           this.trash = original.isTrash().orElse(null);
           this.autoUnlock = original.getAutoUnlock().orElse(null);
           this.addBookmarks(original.getBookmarks());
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

       public Builder tenantId(String tenantId) {
           this.tenantId = tenantId;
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

       public Builder addLimits(String k, SerenityResource v){
        this.limits.put(k, v);
        return this;
       }

       public Builder addLimits(Map<String, SerenityResource> limits) {
           this.limits.putAll(limits);
           return this ;
        }

        public Builder removeLimits(String limits) {
            this.limits.remove(limits);
            return this ;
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
         * Unlike Patch.Builder, this tracks no keys; null simply means absent.
         */
        public Builder autoUnlock(Integer autoUnlock) {
            this.autoUnlock = autoUnlock;
            return this;
        }

        /**
         * Appends, so the same bookmark added twice appears twice.
         */
        public Builder addBookmarks(Bookmark bookmarks) {
            this.bookmarks.add(bookmarks);
            return this;
        }

        public Builder addBookmarks(Collection<Bookmark> bookmarks) {
            this.bookmarks.addAll(bookmarks);
            return this;
        }

        /**
         * Removes only the first element equal to the argument and does nothing when none matches.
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
            return this ;
        }

        /**
         * Replaces all links with the given {@link SerenityLink}s.
         *
         * @param links the {@link SerenityLink}s to set
         * @return the {@link Builder} that called this method.
         */
        public Builder links(Collection<SerenityLink> links) {
            // Rejects a null collection before clearing, so existing links survive that call. Each
            // link's rel keys its href, and when two links share a rel, the later one in iteration
            // order wins.
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public Bookmarks build() {
            // The header is kept in a local, so a derived one is not stored back; changing the
            // bookmarks and building again derives fresh totals.
            CollectionHeader collectionHeader = this.collectionHeader;
            if (collectionHeader == null) {
                // For example, three bookmarks added with no header set give totalItems 3 and
                // startIndex 0.
                collectionHeader = CollectionHeader.builder().totalItems(this.bookmarks.size()).startIndex(0).build();
            }

            // Links, limits and bookmarks are copied here, so changing or reusing the builder
            // after build does not touch those in the result.
            return new Bookmarks(this.resourceType, this.lastModified, this.systemId, this.tenantId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.autoUnlock, ImmutableList.copyOf(this.bookmarks), collectionHeader);
        }
    }

    /**
     * Equal only to another Bookmarks whose superclass state and all three fields match; the list
     * comparison depends on order, and hashCode uses the same parts.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if ((other instanceof Bookmarks) == false) {
            return false;
        }
        Bookmarks that = ((Bookmarks) other);
        return (super.equals(that)&&Objects.equal(this.autoUnlock, that.autoUnlock)&&Objects.equal(this.bookmarks, that.bookmarks)&&Objects.equal(this.collectionHeader, that.collectionHeader));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), autoUnlock, bookmarks, collectionHeader);
    }

    /**
     * Null fields, such as an absent autoUnlock or collectionHeader, are left out of the text.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Bookmarks.class)
        .add("autoUnlock", autoUnlock)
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

    /**
     * Uses the same bound as Patch.validate but reports through the BadRequest thrower; the
     * bookmarks list and the header are not checked here.
     */
    public void validate() {
        SerenityPreconditions.checkValueInRange(this.autoUnlock,0,Bookmarks.Field.AUTO_UNLOCK,SerenityPreconditions.BadRequest);
    }
}
