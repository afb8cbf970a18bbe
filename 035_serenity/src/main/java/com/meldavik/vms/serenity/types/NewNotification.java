/*
 * Defines an immutable resource that carries a required list of role id strings on top of the
 * common fields handled by SerenityResource. Jackson creates instances through the annotated
 * constructor, reading keys such as "_type" and "role_ids", and writes them back through the
 * getter annotated with the same key. The nested Builder gathers values in mutable maps and a
 * list, then copies them into immutable collections when build() calls that same constructor.
 * FieldEnum describes the field's key, type, accessor and read/write flag to generic code through
 * SerenityField. equals, hashCode and toString each combine the superclass result with roleIds.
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

public class NewNotification extends SerenityResource {

    /**
     * Holds the JSON key as a constant so that FieldEnum and the getter annotation refer to one
     * value.
     */
    public static final class Field {

        public static final String ROLE_IDS = "role_ids";

    }

    public enum FieldEnum implements SerenityField<NewNotification> {

        /**
         * The declared type is the raw ImmutableList class, which carries no element type, so
         * generic code sees only that the value is a list; the accessor calls getRoleIds on the
         * instance it is given.
         */
        ROLE_IDS(Field.ROLE_IDS, ImmutableList.class, NewNotification::getRoleIds, ReadWriteEnum.R);

        /**
         * These fields are set once by the private constructor and are only read afterwards.
         */
        private String name;
        private Class<?> type;
        private Function<NewNotification, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewNotification, Object> accessor, ReadWriteEnum rw) {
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
        public Function<NewNotification, Object> getAccessor() {
            return accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    /**
     * Never null after construction, because the constructor rejects null; an empty list is
     * allowed.
     */
    private final ImmutableList<String> roleIds;

    /**
     * Creates an instance of {@link NewNotification}
     * 
     * @param resourceType
     * @param lastModified
     * @param systemId
     * @param links
     * @param embedded
     * @param limits
     * @param trash
     * @param roleIds
     */
    @JsonCreator
    public NewNotification(
            @JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified,
            @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty("role_ids") ImmutableList<String> roleIds) {
        // The common fields go to the superclass first; the role check below runs only after the
        // superclass constructor has returned.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // A missing or null "role_ids" key in the JSON, or a null argument, fails here with a
        // NullPointerException carrying this message.
        Preconditions.checkNotNull(roleIds, "roleIds (ImmutableList<String>) is a required field");
        // The list is stored without a copy; its ImmutableList type means no caller can change it
        // through this reference.
        this.roleIds = roleIds;
    }

    /**
     * The key matches the constructor's "role_ids" parameter, so JSON written from an instance can
     * be read back into an equal one.
     */
    @JsonProperty(Field.ROLE_IDS)
    public ImmutableList<String> getRoleIds() {
        return roleIds;
    }

    /**
     * Each setter changes the builder and returns it for chaining. build() copies links, limits
     * and roleIds into new immutable collections, so later changes to the builder do not reach an
     * instance that has already been built.
     */
    public static class Builder {

        /**
         * Defaults to NEW_NOTIFICATION, so a built instance carries its type tag without the
         * caller setting one.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_NOTIFICATION;
        private DateTime lastModified;
        private String systemId;
        /**
         * The maps start empty rather than null, so the add, remove and clear methods need no null
         * checks.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private List<String> roleIds;

        /**
         * Creates an empty {@link Builder}
         */
        public Builder() {
            // Starting with an empty list means build() passes an empty ImmutableList, which
            // satisfies the constructor's null check.
            this.roleIds = new ArrayList<>();
        }

        /**
         * Creates a {@link Builder} based on other
         * 
         * @param other
         */
        public Builder(NewNotification other) {
            // Each getter returns an Optional, and orElse(null) turns an absent value back into
            // the builder's null field.
            this.resourceType = other.getResourceType();
            this.lastModified = other.getLastModified().orElse(null);
            this.systemId = other.getSystemId().orElse(null);
            // The builder's maps are new and empty at this point, so these merges copy the other
            // instance's entries.
            this.addLinks(other.getLinks());
            this.addEmbedded(other.getEmbedded());
            this.addLimits(other.getLimits());
            this.trash = other.isTrash().orElse(null);
            // The list has no field initializer, so it has to be created here before addRoleIds
            // writes to it.
            this.roleIds = new ArrayList<>();
            this.addRoleIds(other.getRoleIds());
        }

        /**
         * Protected, so the type tag can only be changed from this package or from a subclass.
         */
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
         * put replaces any URI already stored under the same relation.
         */
        public Builder addLinks(SerenityRelationEnum k, URI v) {
            this.links.put(k, v);
            return this;
        }

        /**
         * Entries from the argument overwrite existing entries that have the same relation.
         */
        public Builder addLinks(Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a relation that is not present leaves the map unchanged.
         */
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
         * Appends to the end of the list; duplicates are kept and insertion order is preserved.
         */
        public Builder addRoleIds(String roleIds) {
            this.roleIds.add(roleIds);
            return this;
        }

        public Builder addRoleIds(Collection<String> roleIds) {
            this.roleIds.addAll(roleIds);
            return this;
        }

        /**
         * List.remove(Object) removes only the first equal entry, so ["a","b","a"] minus "a"
         * leaves ["b","a"].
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
         * Replaces every current link rather than merging; a null collection is rejected, and when
         * two links share a rel the later href wins.
         */
        public Builder links(Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(l -> this.links.put(l.getRel(), l.getHref()));
            return this;
        }

        /**
         * ImmutableMap.copyOf and ImmutableList.copyOf throw on null keys or values, so calling
         * addRoleIds(null) before build() makes build() fail.
         */
        public NewNotification build() {
            return new NewNotification(
                this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links),
                this.embedded, ImmutableMap.copyOf(this.limits), this.trash, ImmutableList.copyOf(this.roleIds)
            );
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof NewNotification)) { return false; }
        NewNotification other = (NewNotification) o;
        // List equality depends on order, so role lists ["a","b"] and ["b","a"] make two otherwise
        // equal instances unequal.
        return super.equals(other) && Objects.equal(this.roleIds, other.roleIds);
    }

    @Override
    public int hashCode() {
        // Built from the same values that equals compares, so equal instances produce equal hash
        // codes.
        return Objects.hashCode(super.hashCode(), this.roleIds);
    }

    @Override
    public String toString() {
        // omitNullValues drops only null entries, and roleIds is never null, so the roles always
        // appear next to the superclass text.
        return MoreObjects.toStringHelper(NewNotification.class)
            .add("roleIds", this.roleIds)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    /**
     * Returns a new builder that starts with the defaults and an empty role list.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder preloaded with a copy of every field of other, so a changed copy can be
     * built from it.
     */
    public static Builder builder(NewNotification other) {
        return new Builder(other);
    }

}
