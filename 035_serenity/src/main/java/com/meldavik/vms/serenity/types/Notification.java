/*
 * Models a notification configuration made of a required id and a required list of role ids, on
 * top of the shared resource metadata passed to SerenityResource. JSON input reaches the annotated
 * constructor, which forwards the underscore-prefixed metadata to the superclass and rejects a
 * null id or null role list. Builder collects values in mutable maps and an ArrayList, then
 * build() freezes links, limits and role ids into Guava immutable collections before calling that
 * same constructor. Because the builder starts with an empty role list, id is the only value a
 * caller must set before build(). FieldEnum exposes each field's JSON name, type, getter and
 * read/write flag.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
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
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * A notification configuration.
 */
public class Notification extends SerenityResource {

    /**
     * Never null after construction; the constructor enforces it.
     */
    private final String id;
    /**
     * Never null after construction, though it may be empty. Held as an ImmutableList, so the
     * getter can hand it out directly.
     */
    private final ImmutableList<String> roleIds;

    /**
     * JSON property names for the two fields; toString uses its own labels instead of these.
     */
    public static final class Field {
        public static final String ID = "id";
        public static final String ROLE_IDS = "role_ids";
    }

    /**
     * Both entries are marked R. ROLE_IDS declares the raw ImmutableList class because a generic
     * class literal cannot be written.
     */
    public enum FieldEnum implements SerenityField<Notification> {
        ID(Field.ID, String.class, Notification::getId, ReadWriteEnum.R),
        ROLE_IDS(Field.ROLE_IDS, ImmutableList.class, Notification::getRoleIds, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<Notification,Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<Notification,Object> accessor, ReadWriteEnum rw) {
            this.name     = name;
            this.type     = type;
            this.accessor = accessor;
            this.rw       = rw;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public Function<Notification,Object> getAccessor() {
            return accessor;
        }

        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Absent JSON keys arrive as null. Only id and roleIds are checked here, so a body without
     * "role_ids" is rejected even though the list may legally be empty.
     */
    @JsonCreator
    public Notification(@JsonProperty("_type") ResourceTypeEnum resourceType,
                         @JsonProperty("_last_modified") DateTime lastModified,
                         @JsonProperty("_system_id") String systemId,
                         @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum,URI> links,
                         @JsonProperty("_embedded") Map<SerenityRelationEnum,SerenityResource> embedded,
                         @JsonProperty("_limits") ImmutableMap<String,SerenityResource> limits,
                         @JsonProperty("_trash") Boolean trash,
                         @JsonProperty("id") String id,
                         @JsonProperty("role_ids") ImmutableList<String> roleIds)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // Throws a NullPointerException with this message when id is null, before the role list is
        // examined.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        // Runs only after the id check passes, so a body missing both fields reports the id error.
        this.roleIds = Preconditions.checkNotNull(roleIds, "roleIds (ImmutableList<String>) is a required field");
    }

    /**
     * Unique identifier, used for referencing or modifying an object.
     */
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    /**
     * The ids of the roles to which this notification applies, by default empty.
     */
    @JsonProperty("role_ids")
    public ImmutableList<String> getRoleIds() {
        return roleIds;
    }

    /**
     * Mutable staging area for a Notification; nothing is validated until build().
     */
    public static class Builder {

        private ResourceTypeEnum resourceType;
        private org.joda.time.DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum,URI> links;
        private Map<SerenityRelationEnum,SerenityResource> embedded;
        private Map<String,SerenityResource> limits;
        private Boolean trash;
        private String id;
        private List<String> roleIds;

        /**
         * The empty role list lets build() succeed with no role ids, producing an empty
         * ImmutableList. lastModified, systemId, trash and id stay null, so id() must be called
         * before build().
         */
        public Builder() {
            this.resourceType = ResourceTypeEnum.NOTIFICATION;
            this.links = new HashMap<>();
            this.embedded = new HashMap<>();
            this.limits = new HashMap<>();
            this.roleIds = new ArrayList<>();
        }

        /**
         * Copies every value from an existing instance into fresh collections, so changing the
         * builder does not alter the original's maps or list.
         */
        public Builder(Notification original) {
            this.resourceType = original.getResourceType();
            // orElse(null) turns the getter's Optional back into a nullable stored value.
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.links = new HashMap<>();
            this.addLinks(original.getLinks());
            this.embedded = new HashMap<>();
            this.addEmbedded(original.getEmbedded());
            this.limits = new HashMap<>();
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            // The list is recreated before copying so addRoleIds appends to a builder-owned
            // ArrayList.
            this.roleIds = new ArrayList<>();
            this.addRoleIds(original.getRoleIds());
        }

        protected Builder resourceType(ResourceTypeEnum resourceType) {
            this.resourceType = resourceType;
            return this;
        }

        public Builder lastModified(org.joda.time.DateTime lastModified) {
            this.lastModified = lastModified;
            return this;
        }

        public Builder systemId(String systemId) {
            this.systemId = systemId;
            return this;
        }

        /**
         * HashMap.put replaces any link already stored under the same relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Keys already present are overwritten by the supplied map's values.
         */
        public Builder addLinks(Map<SerenityRelationEnum,URI> links) {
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

        public Builder addEmbedded(Map<SerenityRelationEnum,SerenityResource> embedded) {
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

        public Builder addLimits(Map<String,SerenityResource> limits) {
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

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        /**
         * Appends without checking for duplicates. A null is accepted here but makes
         * ImmutableList.copyOf throw in build().
         */
        public Builder addRoleIds(String roleIds) {
            this.roleIds.add(roleIds);
            return this;
        }

        /**
         * Appends in iteration order and keeps duplicates; for example, adding ["a","b"] to ["a"]
         * gives ["a","a","b"].
         */
        public Builder addRoleIds(Collection<String> roleIds) {
            this.roleIds.addAll(roleIds);
            return this;
        }

        /**
         * List.remove(Object) drops only the first match; for example, ["a","b","a"] minus "a"
         * becomes ["b","a"]. A value that is not present changes nothing.
         */
        public Builder removeRoleIds(String roleIds) {
            this.roleIds.remove(roleIds);
            return this;
        }

        public Builder clearRoleIds() {
            this.roleIds.clear();
            return this;
        }

        /**
         * Clears all links and then adds one per element. A repeated relation keeps the last href,
         * since HashMap.put overwrites.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        public Notification build() {
            // Guava's copyOf calls throw a NullPointerException on any null key, value or list
            // element. The constructor then rejects a missing id.
            return new Notification(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded, ImmutableMap.copyOf(limits), trash, id, ImmutableList.copyOf(roleIds));
        }
    }

    /**
     * Equality requires equal superclass fields plus an equal id and an equal role list, with role
     * order mattering because lists compare element by element.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Notification)) {
            return false;
        }
        Notification that = (Notification) other;
        return super.equals(that) &&
               Objects.equal(this.id, that.id) &&
               Objects.equal(this.roleIds, that.roleIds);
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with id and roleIds, the same values equals compares.
        return Objects.hashCode(super.hashCode(), id, roleIds);
    }

    @Override
    public String toString() {
        // Labels here are the Java names, so the output shows roleIds while the JSON key is
        // role_ids. Null fields are left out because of omitNullValues.
        return MoreObjects.toStringHelper(Notification.class)
                .add( "id", id )
        .add( "roleIds", roleIds )
        .add("super", super.toString())
        .omitNullValues()
        .toString();
    }

    /**
     * Starts an empty builder preset to the NOTIFICATION resource type.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a builder holding a full copy of the given notification's values.
     */
    public static Builder builder(Notification copy) {
        return new Builder(copy);
    }
}
