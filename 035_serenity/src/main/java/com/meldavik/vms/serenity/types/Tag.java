/*
 * Models one tag resource as an immutable object, plus a Patch type for partial updates of its
 * name. Both JSON deserialization and Tag.Builder.build go through the single constructor, which
 * rejects a missing id or name, so every Tag holds both. FieldEnum maps each JSON field name to
 * its getter and read/write mode so callers can read fields generically; only NAME is marked
 * read-write, matching the one field Patch can carry. Patch records which keys were set, whether
 * through setters, its builder or unknown JSON keys, so an explicit null name can be told apart
 * from an absent one.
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
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class Tag
extends SerenityResource
{

    /**
    * Field names.
    */
    public static final class Field
    {
        /**
         * JSON keys shared by the constructor annotations, the getters, FieldEnum and Patch;
         * changing one string changes the wire name everywhere it is used.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String OWNER = "owner";
        public static final String FOLDER = "folder";
        public static final String PARENT_ID = "parent_id";
    }

    /**
    * List of fields, used to get field accessor functions.
    */
    public static enum FieldEnum implements SerenityField<Tag>
    {
        /**
         * The accessors for OWNER, FOLDER and PARENT_ID return Optional values, so a generic
         * reader gets an Optional rather than the raw String or Boolean named in the type column.
         */
        ID (Field.ID, String.class, Tag::getId, SerenityField.ReadWriteEnum.R),
        NAME (Field.NAME, String.class, Tag::getName, SerenityField.ReadWriteEnum.RW),
        OWNER (Field.OWNER, String.class, Tag::getOwner, SerenityField.ReadWriteEnum.R),
        FOLDER (Field.FOLDER, Boolean.class, Tag::isFolder, SerenityField.ReadWriteEnum.R),
        PARENT_ID (Field.PARENT_ID, String.class, Tag::getParentId, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Tag, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Tag, Object> accessor, SerenityField.ReadWriteEnum rw)
        {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName()
        {
            return this.name;
        }

        public Class<?> getType()
        {
            return this.type;
        }

        @Override
        public Function<Tag, Object> getAccessor()
        {
            return this.accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite()
        {
            return this.rw;
        }
    }

    /**
    * Patch (partial update) for Tag
    * 
    * Fields whose keys are passed in the constructor will be included in the JSON-encoding of
    * the object. This allows the use of PATCH semantics, where null is a valid value that can be
    * set and extraneous fields can be left-out.
    * 
    * Each field setter function will automatically add the field key to the internal list.
    * 
    * Serialization leaves out any field with a key that was not included in the patchKeys set.
    * Deserialization adds any key returned by the server.
    */
    public static class Patch
    extends SerenityPatch
    {

        /**
         * Holds only the value; whether the field counts as set is tracked by the key set in the
         * superclass, so a null here can mean either unset or explicitly cleared.
         */
        private String name;

        /**
        * Default constructor required by Jackson
        */
        @JsonCreator
        protected Patch()
        {
            // Starts with no keys, so a deserialized patch marks only the fields that appear in
            // the JSON, through setName or setUnknown.
            super(new HashSet<String>());
        }

        /**
        * Preferred constructor for explicit patch semantics.
        */
        public Patch(Set<String> patchKeys, String name)
        {
            // Stores name whether or not NAME is in patchKeys; a name passed without its key is
            // held, but isNameSet reports false.
            super(patchKeys);
            this.name = name;
        }

        /**
        * For patch semantics, setters automatically add the field key to the internal list.
        */
        @JsonProperty(Tag.Field.NAME)
        public Patch setName(String name)
        {
            // The key is added before the value is stored, so even setName(null) counts as set,
            // which is how a patch asks for the name to be cleared.
            addKey(Tag.Field.NAME);
            this.name = name;
            return this;
        }

        public boolean isNameSet()
        {
            return isSet(Tag.Field.NAME);
        }

        public OptionallySet<String> getName()
        {
            // Pairs the stored value with the set flag, so callers can tell an explicit null (set,
            // value null) from an omitted field (not set).
            return OptionallySet.of(this.name, isSet(Tag.Field.NAME));
        }

        public static class Builder
        {

            private Set<String> patchKeys = new HashSet<String>();
            private String name;

            public Builder()
            {
            }

            /**
             * Copies the original's keys and then its value; assigning name directly does not add
             * a key, so a name that was unset in the original stays unset in the copy.
             */
            public Builder(Tag.Patch original)
            {
                this.addPatchKeys(original.getPatchKeys());
                this.name = original.getName().orElse(null);
            }

            public Builder addPatchKeys(String patchKeys)
            {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(Collection<String> patchKeys)
            {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Removing NAME after calling name(...) keeps the value in the builder, but the built
             * patch then reports the field as unset.
             */
            public Builder removePatchKeys(String patchKeys)
            {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys()
            {
                this.patchKeys.clear();
                return this;
            }

            public Builder name(String name)
            {
                // Like Patch.setName, calling this with null still marks the field as set.
                this.addPatchKeys(Tag.Field.NAME);
                this.name = name;
                return this;
            }

            public Tag.Patch build()
            {
                return new Tag.Patch(this.patchKeys, this.name);
            }
        }

        @Override
        public boolean equals(Object other)
        {
            if (this == other) return true;
            if (!(other instanceof Tag.Patch)) return false;

            Tag.Patch that = (Tag.Patch) other;

            // Beyond the superclass state, only name is compared, using null-safe equality, so two
            // patches that both hold a null name match on that field.
            return super.equals(that)
                && Objects.equal(this.name, that.name);
        }

        @Override
        public int hashCode()
        {
            return Objects.hashCode(
                super.hashCode(),
                name);
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(Tag.Patch.class)
            .add("name", name)
            .add("super", super.toString())
            .omitNullValues().toString();
        }

        public static Tag.Patch.Builder builder()
        {
            return new Builder();
        }

        public static Tag.Patch.Builder builder(Tag.Patch copy)
        {
            return new Builder(copy);
        }

        @Override
        protected void serializeHelper(BiConsumer<String, Object> out)
        {
            // Emits name unconditionally; this method does not consult the key set.
            out.accept("name", name);
        }

        @JsonAnySetter
        protected void setUnknown(String key, final Object value)
        {
            // Unrecognised JSON keys are recorded as set but their values are discarded, so they
            // appear in the patch keys and in isSet without any stored value.
            addKey(key);
        }
    }

    private final String id;
    private final String name;
    private final String owner;
    /**
     * A Boolean rather than a boolean, so null can mean the folder status is not known; isFolder
     * exposes it as an Optional.
     */
    private final Boolean folder;
    private final String parentId;

    @JsonCreator
    public Tag(
        @JsonProperty("_type") ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") org.joda.time.DateTime lastModified,
        @JsonProperty("_system_id") String systemId,
        @JsonDeserialize(using = LinksDeserializer.class)
        @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") Boolean trash,
        @JsonProperty(Tag.Field.ID) String id,
        @JsonProperty(Tag.Field.NAME) String name,
        @JsonProperty(Tag.Field.OWNER) String owner,
        @JsonProperty(Tag.Field.FOLDER) Boolean folder,
        @JsonProperty(Tag.Field.PARENT_ID) String parentId)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);

        // A missing id or name, whether absent from the JSON or never set on Tag.Builder, throws
        // NullPointerException with this message; owner, folder and parentId may stay null.
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;

        this.owner = owner;
        this.folder = folder;
        this.parentId = parentId;

    }

    /**
    * Tag id.
    *
    * <br> type: String
    */
    @JsonProperty(Tag.Field.ID)
    public String getId()
    {
        return this.id;
    }

    /**
    * Name of the tag.
    *
    * <br> type: String
    */
    @JsonProperty(Tag.Field.NAME)
    public String getName()
    {
        return this.name;
    }

    /**
    * Owner of the tag, if set.
    */
    @JsonProperty(Tag.Field.OWNER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getOwner()
    {
        // Wraps the nullable field, so a null owner is returned as Optional.empty; NON_EMPTY tells
        // Jackson to leave empty values out of the output.
        return Optional.ofNullable(this.owner);
    }

    /**
    * Whether the tag is a folder of other tags, if known.
    */
    @JsonProperty(Tag.Field.FOLDER)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isFolder()
    {
        return Optional.ofNullable(this.folder);
    }

    /**
    * Id of the folder tag holding this tag, if any.
    */
    @JsonProperty(Tag.Field.PARENT_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getParentId()
    {
        return Optional.ofNullable(this.parentId);
    }

    public static class Builder
    {

        /**
         * Defaults to TAG, so built tags carry that type unless the protected resourceType setter
         * changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.TAG;
        private org.joda.time.DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<SerenityRelationEnum, URI>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<SerenityRelationEnum, SerenityResource>();
        private Map<String, SerenityResource> limits = new HashMap<String, SerenityResource>();
        private Boolean trash;
        private String id;
        private String name;
        private String owner;
        private Boolean folder;
        private String parentId;

        public Builder()
        {
        }

        /**
         * Unwraps each Optional getter back to null so that building immediately gives a Tag equal
         * to the original; the map contents are merged into the builder's own HashMaps.
         */
        public Builder(Tag original)
        {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.name = original.getName();
            this.owner = original.getOwner().orElse(null);
            this.folder = original.isFolder().orElse(null);
            this.parentId = original.getParentId().orElse(null);
        }

        protected Tag.Builder resourceType(ResourceTypeEnum resourceType)
        {
            this.resourceType = resourceType;
            return this;
        }

        public Tag.Builder lastModified(org.joda.time.DateTime lastModified)
        {
            this.lastModified = lastModified;
            return this;
        }

        public Tag.Builder systemId(String systemId)
        {
            this.systemId = systemId;
            return this;
        }

        public Tag.Builder addLinks(SerenityRelationEnum k, URI v)
        {
            this.links.put(k, v);
            return this;
        }

        public Tag.Builder addLinks(Map<SerenityRelationEnum, URI> links)
        {
            this.links.putAll(links);
            return this;
        }

        public Tag.Builder removeLinks(SerenityRelationEnum links)
        {
            this.links.remove(links);
            return this;
        }

        public Tag.Builder clearLinks()
        {
            this.links.clear();
            return this;
        }

        public Tag.Builder addEmbedded(SerenityRelationEnum k, SerenityResource v)
        {
            this.embedded.put(k, v);
            return this;
        }

        public Tag.Builder addEmbedded(Map<SerenityRelationEnum, SerenityResource> embedded)
        {
            this.embedded.putAll(embedded);
            return this;
        }

        public Tag.Builder removeEmbedded(SerenityRelationEnum embedded)
        {
            this.embedded.remove(embedded);
            return this;
        }

        public Tag.Builder clearEmbedded()
        {
            this.embedded.clear();
            return this;
        }

        public Tag.Builder addLimits(String k, SerenityResource v)
        {
            this.limits.put(k, v);
            return this;
        }

        public Tag.Builder addLimits(Map<String, SerenityResource> limits)
        {
            this.limits.putAll(limits);
            return this;
        }

        public Tag.Builder removeLimits(String limits)
        {
            this.limits.remove(limits);
            return this;
        }

        public Tag.Builder clearLimits()
        {
            this.limits.clear();
            return this;
        }

        public Tag.Builder trash(Boolean trash)
        {
            this.trash = trash;
            return this;
        }

        public Tag.Builder id(String id)
        {
            this.id = id;
            return this;
        }

        public Tag.Builder name(String name)
        {
            this.name = name;
            return this;
        }

        public Tag.Builder owner(String owner)
        {
            this.owner = owner;
            return this;
        }

        public Tag.Builder folder(Boolean folder)
        {
            this.folder = folder;
            return this;
        }

        public Tag.Builder parentId(String parentId)
        {
            this.parentId = parentId;
            return this;
        }

        /**
         * Replaces all links with those in the collection, keyed by relation; if two links share a
         * relation, the later one in iteration order wins. A null collection throws
         * NullPointerException.
         */
        public Tag.Builder links(Collection<SerenityLink> links)
        {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public Tag build()
        {
            // ImmutableMap.copyOf snapshots links and limits, so later builder changes do not
            // reach them, and throws NullPointerException if a null key or value was added.
            // Building before id and name are set fails in the constructor.
            return new Tag(this.resourceType, this.lastModified, this.systemId,
                    ImmutableMap.copyOf(this.links), this.embedded,
                    ImmutableMap.copyOf(this.limits), this.trash,
                    this.id,
                    this.name,
                    this.owner,
                    this.folder,
                    this.parentId);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (!(other instanceof Tag)) return false;

        Tag that = (Tag) other;

        // The superclass state comes first, then each field is compared with null-safe
        // Objects.equal; hashCode below uses the same fields, so equal tags hash alike.
        return super.equals(that)
            && Objects.equal(this.id, that.id)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.owner, that.owner)
            && Objects.equal(this.folder, that.folder)
            && Objects.equal(this.parentId, that.parentId);
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(
            super.hashCode(),
            id,
            name,
            owner,
            folder,
            parentId);
    }

    @Override
    public String toString()
    {
        // omitNullValues drops unset fields; for example, a tag with no owner prints without an
        // owner entry.
        return MoreObjects.toStringHelper(Tag.class)
            .add("id", id)
            .add("name", name)
            .add("owner", owner)
            .add("folder", folder)
            .add("parent_id", parentId)
            .add("super", super.toString())
            .omitNullValues().toString();
    }

    public static Tag.Builder builder()
    {
        return new Builder();
    }

    public static Tag.Builder builder(Tag copy)
    {
        return new Builder(copy);
    }

}
