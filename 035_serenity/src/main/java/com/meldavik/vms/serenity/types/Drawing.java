/*
 * Immutable drawing resource that adds a required id and name to the common resource fields
 * handled by SerenityResource. Jackson builds it through the annotated constructor, and code
 * builds it through the nested Builder. FieldEnum pairs each JSON key with its Java type, its
 * getter and its read/write mode. The nested Patch records which keys a partial update set, so an
 * omitted name can be told apart from one explicitly set to null. Builder and Patch.Builder
 * collect values in mutable collections and turn maps into immutable copies only in build(), so a
 * builder can be filled from an existing instance and edited before building.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.OptionallySet;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Drawing extends SerenityResource {

    /**
     * Gives generic code the metadata for each field: the JSON key, the Java type, a getter
     * reference applied to a Drawing, and the access mode; ID is read-only (R) while NAME is RW.
     */
    public enum FieldEnum implements SerenityField<Drawing> {
        ID("id", String.class, Drawing::getId, ReadWriteEnum.R),
        NAME("name", String.class, Drawing::getName, ReadWriteEnum.RW)
        ;
    
        private String name;
        private Class<?> type;
        /**
         * Method reference that reads the value from a Drawing, so ID.getAccessor().apply(d)
         * returns the same string as d.getId().
         */
        private Function<Drawing, Object> accessor;
        private ReadWriteEnum rw;
    
        private FieldEnum(String name, Class<?> type, Function<Drawing, Object> accessor, ReadWriteEnum rw) {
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
        public Function<Drawing, Object> getAccessor() {
            return accessor;
        }
        
        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    public static final class Field {
        public static final String ID = "id";
        public static final String NAME = "name";
    }

    /**
     * Partial update of a Drawing in which name is the only patchable field; whether name was
     * supplied is decided by the key set held in SerenityPatch, not by a null check on the value.
     */
    public static class Patch extends SerenityPatch {
        private String name;

        /**
         * No-argument entry point for Jackson: starts with an empty key set, after which each
         * incoming JSON property arrives through setName or setUnknown.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(Set<String> patchKeys, String name) {
            super(patchKeys);
            this.name = name;
        }
        
        /**
         * Records the key before storing the value, so setName(null) still marks name as set and
         * isNameSet() then returns true.
         */
        @JsonProperty("name")
        public Patch setName(String name) {
            addKey("name");
            this.name = name;
            return this;
        }
        
        public boolean isNameSet() {
            return isSet("name");
        }

        /**
         * Pairs the stored value with the set flag so callers can distinguish a name left out of
         * the patch from one deliberately set to null.
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isNameSet());
        }

        /**
         * Accumulates keys in a HashSet, so naming the same key twice has no further effect;
         * build() hands that set and the name to the public Patch constructor.
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private String name;
    
            public Builder() {
            }
    
            /**
             * Copies the original's key set first and then its name, taken through orElse(null).
             */
            public Builder(Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.name = original.getName().orElse(null);
            }
    
            public Builder addPatchKeys(String element) {
                this.patchKeys.add(element);
                return this;
            }
            
            public Builder addPatchKeys(Collection<String> elements) {
                this.patchKeys.addAll(elements);
                return this;
            }
            
            /**
             * Removing "name" after calling name(...) keeps the stored value but drops it from the
             * key set, so the built patch reports name as not set.
             */
            public Builder removePatchKeys(String key) {
                this.patchKeys.remove(key);
                return this;
            }
            
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Unlike the plain setter in the outer Builder, this also marks "name" as a patch key,
             * so name(null) yields a patch whose name counts as set to null.
             */
            public Builder name(String name) {
                addPatchKeys("name");
                this.name = name;
                return this;
            }
            
            public Patch build() {
                return new Patch(patchKeys, name);
            }
        }
        
        /**
         * Equal only when the base comparison in SerenityPatch holds and the names match;
         * Objects.equal treats two null names as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof Patch))
                return false;
            Patch other = (Patch) obj;
            return super.equals(other) &&
                    Objects.equal(name, other.name);
        }
    
        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), name);
        }
    
        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                    .add("name", name)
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
         * Emits only the name entry; keys captured by setUnknown have no stored value and are not
         * written here.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> write) {
            write.accept("name", name);
        }

        /**
         * Jackson calls this for any property without a matching setter: the key joins the patch
         * key set but its value is discarded.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    private final String id;

    private final String name;

    /**
     * Jackson entry point and the target of Builder.build(): the underscore-prefixed properties go
     * to SerenityResource, and a missing id or name fails with a NullPointerException whose
     * message names the field.
     */
    @JsonCreator
    public Drawing(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using=LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.ID) String id,
            @JsonProperty(Field.NAME) String name) {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    /**
     * Mutable collector for a Drawing; resourceType starts as DRAWING and its setter is protected,
     * so only subclasses and this package can change it.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.DRAWING;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private String name;

        public Builder() {
        }

        /**
         * Copies every field from an existing Drawing, unwrapping the optional base fields with
         * orElse(null); map entries are added to the builder's own HashMaps, so later edits here
         * do not alter the original's maps.
         */
        public Builder(Drawing original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.name = original.getName();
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

        /**
         * putAll overwrites entries whose relation is already present and keeps the others.
         */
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

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces all current links with the given ones, keyed by relation; when two links share
         * a relation, the one met later in iteration order wins. A null collection fails
         * immediately.
         */
        public Builder links(Collection<SerenityLink> newLinks) {
            Preconditions.checkNotNull(newLinks);
            links.clear();
            newLinks.forEach(x -> links.put(x.getRel(), x.getHref()));
            return this;
        }

        /**
         * Fails with NullPointerException if id or name was never set; ImmutableMap.copyOf also
         * rejects a null key or value in links or limits, while embedded is passed on as the
         * builder's own map.
         */
        public Drawing build() {
            return new Drawing(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, id, name
            );
        }
    }

    /**
     * Compares the base resource fields through SerenityResource.equals, then id and name;
     * hashCode below uses the same fields, so equal drawings hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Drawing))
            return false;
        Drawing other = (Drawing) obj;
        return super.equals(other) &&
                Objects.equal(id, other.id) &&
                Objects.equal(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), id, name);
    }

    @Override
    public String toString() {
        // omitNullValues drops null entries from the text; id and name are never null after
        // construction, so only the base part can be shortened.
        return MoreObjects.toStringHelper(Drawing.class)
                .add(Field.ID, id)
                .add(Field.NAME, name)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }
    
    public static Builder builder(Drawing copy) {
        return new Builder(copy);
    }

}
