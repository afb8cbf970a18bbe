/*
 * Models a bookmark resource as an immutable value with a required id and time plus optional
 * data-source id, description, group id, lock and name, on top of SerenityResource metadata.
 * Jackson and Builder both create instances through the annotated constructor, where id and time
 * are checked. FieldEnum marks only description and name as RW, and the nested Patch carries
 * exactly those two as a partial update. Patch records which fields were set, so an absent field
 * can be told apart from one set to null. Patch.validate applies length limits, and
 * serializeHelper hands the values out for writing.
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
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.joda.time.DateTime;

public class Bookmark extends SerenityResource{

    /**
     * Only id and time are guaranteed non-null; the other fields may be null, and their getters
     * wrap them in Optional.
     */
    private final String dataSourceId;
    private final String description;
    private final String groupId;
    private final String id;
    private final BookmarkLock lock;
    private final String name;
    private final DateTime time;

    public static final class Field {
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String DESCRIPTION = "description";
        public static final String GROUP_ID = "group_id";
        public static final String ID = "id";
        public static final String LOCK = "lock";
        public static final String NAME = "name";
        public static final String TIME = "time";
    }

    /**
     * For the optional fields the accessor returns the getter's Optional, while type names the
     * class inside it, so only ID and TIME yield the bare value. DESCRIPTION and NAME are the only
     * RW entries, matching the two fields Patch can carry.
     */
    public static enum FieldEnum implements SerenityField<Bookmark> {
        DATA_SOURCE_ID(Field.DATA_SOURCE_ID, String.class, Bookmark::getDataSourceId, SerenityField.ReadWriteEnum.R),
        DESCRIPTION(Field.DESCRIPTION, String.class, Bookmark::getDescription, SerenityField.ReadWriteEnum.RW),
        GROUP_ID(Field.GROUP_ID, String.class, Bookmark::getGroupId, SerenityField.ReadWriteEnum.R),
        ID(Field.ID, String.class, Bookmark::getId, SerenityField.ReadWriteEnum.R),
        LOCK(Field.LOCK, BookmarkLock.class, Bookmark::getLock, SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME, String.class, Bookmark::getName, SerenityField.ReadWriteEnum.RW),
        TIME(Field.TIME, DateTime.class, Bookmark::getTime, SerenityField.ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Bookmark, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        FieldEnum(String name, Class<?> type, Function<Bookmark, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

        public Function<Bookmark, Object> getAccessor() {
            return accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * A field counts as set when its name is among the patch keys, not when its value is non-null,
     * so setName(null) still marks name for change.
     */
    public static class Patch extends SerenityPatch{
        private String description;
        private String name;

        /**
         * The keys and values are stored as given, with no cross-check: a value whose key is
         * absent is kept, but isSet does not report it.
         */
        public Patch(Set<String> patchKeys,
                     String description,
                     String name) {
            super(patchKeys);
            this.description = description;
            this.name = name;
        }

        /**
         * Bookmark note
         *
         * @return this patch
         */
        @JsonProperty(Field.DESCRIPTION)
        public Patch setDescription(String description) {
            // The key is added before the value is stored, and @JsonProperty makes Jackson call
            // this setter whenever description appears in the input, so an explicit JSON null
            // still marks the field.
            addKey(Field.DESCRIPTION);
            this.description = description;
            return this;
        }

        /**
         * Bookmark name
         *
         * @return this patch
         */
        @JsonProperty(Field.NAME)
        public Patch setName(String name) {
            addKey(Field.NAME);
            this.name = name;
            return this;
        }
        
        public boolean isDescriptionSet() {
        	return isSet(Field.DESCRIPTION);
        }
        
        /**
         * Pairs the stored value with whether its key is present, so callers can tell an omitted
         * description from one set to null.
         */
        public OptionallySet<String> getDescription() {
        	return OptionallySet.of(description, isSet(Field.DESCRIPTION));
        }
        	
        public boolean isNameSet() {
        	return isSet(Field.NAME);
        }
        
        public OptionallySet<String> getName() {
        	return OptionallySet.of(name, isSet(Field.NAME));
        }
        
        /**
         * Jackson's entry point: it starts with an empty key set, and only the properties present
         * in the input add keys, through the setters or setUnknown.
         */
        @JsonCreator
        protected Patch() {
        	super(new HashSet<>());
        }

        /**
         * Adds a key in each value setter, mirroring the Patch setters, and hands the collected
         * keys to the Patch constructor in build().
         */
        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private String description;
            private String name;
            public Builder() {}
            /**
             * Copies the keys first, then each value unwrapped with orElse(null).
             */
            public Builder(Patch original) {
                this.addPatchKeys(original.getPatchKeys());
                this.description = original.getDescription().orElse(null);
                this.name = original.getName().orElse(null);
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
            /**
             * Key marks and values are kept apart, so clearing after a value setter drops the mark
             * but keeps the value; for example, description("x") then clearPatchKeys() builds a
             * patch whose isDescriptionSet() is false.
             */
            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }
            public Builder description(String description) {
                // This literal equals Field.DESCRIPTION, so the builder marks the same key as
                // setDescription does.
                this.addPatchKeys("description");
                this.description = description;
                return this;
            }
            public Builder name(String name) {
                this.addPatchKeys("name");
                this.name = name;
                return this;
            }
            public Patch build() {
                return new Patch(patchKeys,
                                this.description,
                                this.name);
            }
        }

        /**
         * The superclass comparison comes first, then the two values; set state takes part only
         * through super.equals.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) { return true; }
            if (!(other instanceof Patch)) { return false; }
            Patch that = (Patch) other;
            return super.equals(that) &&
                Objects.equal(this.description, that.description) &&
                Objects.equal(this.name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(
                    super.hashCode(),
                    this.description,
                    this.name);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
                .add("description", this.description)
                .add("name", this.name)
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
         * Refuses, with INVALID_VALUE on the field, a description longer than 255 characters or a name
         * longer than 64.
         */
        public void validate() {
            // The limits apply to the stored values whatever the patch keys say, and description
            // is checked before name.
            SerenityPreconditions.checkLength(description, 0, 255, "description", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "description"));
            SerenityPreconditions.checkLength(name, 0, 64, "name", SerenityPreconditions.serenityErrorThrower(SerenityCode.INVALID_VALUE, "name"));
        }

        /**
         * Passes each writable field name and its current value, null included, to the consumer;
         * this method itself does not look at the patch keys.
         */
        @Override
        protected void serializeHelper(BiConsumer<String, Object> out) {
            out.accept(Field.DESCRIPTION, this.description);
            out.accept(Field.NAME, this.name);
        }

        /**
         * Catches any input property that has no setter of its own: its key is recorded, so isSet
         * reports it, but the value is discarded.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    /**
     * Only id and time are checked, id first; the other five own fields accept null.
     */
    @JsonCreator
    public Bookmark(@JsonProperty("_type") ResourceTypeEnum type,
                    @JsonProperty("_last_modified") DateTime lastModified,
                    @JsonProperty("_system_id") String systemId,
                    @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                    @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                    @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                    @JsonProperty("_trash") Boolean trash,
                    @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
                    @JsonProperty(Field.DESCRIPTION) String description,
                    @JsonProperty(Field.GROUP_ID) String groupId,
                    @JsonProperty(Field.ID) String id,
                    @JsonProperty(Field.LOCK) BookmarkLock lock,
                    @JsonProperty(Field.NAME) String name,
                    @JsonProperty(Field.TIME) DateTime time) {
        super(type, lastModified, systemId, links, embedded, limits, trash);
        this.dataSourceId = dataSourceId;
        this.description = description;
        this.groupId = groupId;
        Preconditions.checkNotNull(id, "id (String) is a required field");
        this.id = id;
        this.lock = lock;
        this.name = name;
        Preconditions.checkNotNull(time, "time (DateTime) is a required field");
        this.time = time;
    }

    /**
     * The Data-Source ID.
     *
     * @return the dataSourceId
     */
    @JsonProperty(Field.DATA_SOURCE_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDataSourceId() {
        // ofNullable turns a null field into Optional.empty(), and @JsonInclude NON_EMPTY asks
        // Jackson to leave the property out when its value counts as empty.
        return Optional.ofNullable(this.dataSourceId);
    }

    /**
     * Bookmark note
     *
     * @return the description
     */
    @JsonProperty(Field.DESCRIPTION)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getDescription() {
        return Optional.ofNullable(this.description);
    }

    /**
     * The ID of the Group that this Bookmark is associated with.
     *
     * @return the groupId
     */
    @JsonProperty(Field.GROUP_ID)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getGroupId() {
        return Optional.ofNullable(this.groupId);
    }

    /**
     * Bookmark ID
     *
     * @return the id
     */
    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    /**
     * Bookmark lock
     *
     * @return the lock
     */
    @JsonProperty(Field.LOCK)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<BookmarkLock> getLock() {
        return Optional.ofNullable(this.lock);
    }

    /**
     * Bookmark name
     *
     * @return the name
     */
    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(this.name);
    }

    /**
     * The timestamp of the Bookmark
     *
     * @return the time
     */
    @JsonProperty(Field.TIME)
    public DateTime getTime() {
        return time;
    }

    /**
     * Mutable collector for all fourteen constructor arguments; resourceType defaults to BOOKMARK
     * and the maps start empty.
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.BOOKMARK;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private  String dataSourceId;
        private  String description;
        private  String groupId;
        private  String id;
        private  BookmarkLock lock;
        private  String name;
        private  DateTime time;
        public Builder() {}
        /**
         * The Optional getters are unwrapped with orElse(null), while id and time are copied
         * directly because they are never null, so builder(b) then build() reproduces b's values.
         */
        public Builder(Bookmark original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.dataSourceId = original.getDataSourceId().orElse(null);
            this.description = original.getDescription().orElse(null);
            this.groupId = original.getGroupId().orElse(null);
            this.id = original.getId();
            this.lock = original.getLock().orElse(null);
            this.name = original.getName().orElse(null);
            this.time = original.getTime();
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
        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }
        public Builder description(String description) {
            this.description = description;
            return this;
        }
        public Builder groupId(String groupId) {
            this.groupId = groupId;
            return this;
        }
        public Builder id(String id) {
            this.id = id;
            return this;
        }
        public Builder lock(BookmarkLock lock) {
            this.lock = lock;
            return this;
        }
        public Builder name(String name) {
            this.name = name;
            return this;
        }
        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }
        /**
         * Clears the existing links and stores each given link under its rel; the later link wins
         * on a duplicate rel, and a null collection fails at the check.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }
        /**
         * copyOf rejects null keys or values in links or limits, and a missing id or time fails
         * inside the constructor.
         */
        public Bookmark build() {
            return new Bookmark(resourceType,
                            lastModified,
                            systemId,
                            ImmutableMap.copyOf(links),
                            embedded,
                            ImmutableMap.copyOf(limits),
                            trash,
                            this.dataSourceId,
                            this.description,
                            this.groupId,
                            this.id,
                            this.lock,
                            this.name,
                            this.time);
        }
    }

    /**
     * Compares the superclass state first, then all seven own fields with Objects.equal, under
     * which two nulls, such as two absent locks, count as equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) { return true; }
        if (!(other instanceof Bookmark)) { return false; }
        Bookmark that = (Bookmark) other;
        return super.equals(that) &&
            Objects.equal(this.dataSourceId, that.dataSourceId) &&
            Objects.equal(this.description, that.description) &&
            Objects.equal(this.groupId, that.groupId) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.lock, that.lock) &&
            Objects.equal(this.name, that.name) &&
            Objects.equal(this.time, that.time);
    }

    /**
     * Uses the same fields as equals, so equal bookmarks hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(
                super.hashCode(),
                this.dataSourceId,
                this.description,
                this.groupId,
                this.id,
                this.lock,
                this.name,
                this.time);
    }

    /**
     * Several own fields may be null here, and omitNullValues leaves those out of the text
     * entirely.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Bookmark.class)
            .add("dataSourceId", this.dataSourceId)
            .add("description", this.description)
            .add("groupId", this.groupId)
            .add("id", this.id)
            .add("lock", this.lock)
            .add("name", this.name)
            .add("time", this.time)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Bookmark copy) {
        return new Builder(copy);
    }
}
