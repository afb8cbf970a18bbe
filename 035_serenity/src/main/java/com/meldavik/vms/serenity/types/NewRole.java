/*
 * Models a role resource whose only own field, its name, is mandatory, on top of the common
 * resource fields kept by SerenityResource. Jackson builds instances through the annotated
 * constructor. Code builds them through the nested Builder, whose build method calls the same
 * constructor, so the null check on name guards both paths. FieldEnum exposes the name as
 * SerenityField metadata. To change a role, copy it with builder(copy), set new values and call
 * build.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.LinksDeserializer;
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.joda.time.DateTime;

/**
 * Equality, hashing and toString each extend the superclass result with the name, so two roles
 * match only when both the shared resource fields and the name match.
 */
public class NewRole extends SerenityResource {
    /** The name of the role. */
    private final String name;

    /**
     * Field names for NewRole.
     */
    public static final class Field {
        /** The name of the role. */
        public static final String NAME = "name";
    }

    /**
     * NAME points at getName, which returns the plain String, so this accessor yields the name
     * itself rather than an Optional.
     */
    public enum FieldEnum implements SerenityField<NewRole> {
        /** The name of the role. */
        NAME("name", String.class, NewRole::getName, ReadWriteEnum.R);

        private String name;
        private Class<?> type;
        private Function<NewRole, Object> accessor;
        private ReadWriteEnum rw;

        private FieldEnum(String name, Class<?> type, Function<NewRole, Object> accessor, ReadWriteEnum rw) {
            this.name = name;
            this.type = type;
            this.accessor = accessor;
            this.rw = rw;
        }

        public String getName() {
            return this.name;
        }

        public Class<?> getType() {
            return this.type;
        }

        @Override
        public Function<NewRole, Object> getAccessor() {
            return this.accessor;
        }

        @Override
        public ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * NewRole constructor.
     */
    @JsonCreator
    public NewRole(@JsonProperty("_type") ResourceTypeEnum resourceType,
            @JsonProperty("_last_modified") DateTime lastModified, @JsonProperty("_system_id") String systemId,
            @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
            @JsonProperty("_trash") Boolean trash,
            @JsonProperty(Field.NAME) String name) {
        // super must run before the check, as Java requires; a null name then fails with a
        // NullPointerException carrying this message. As a result, a JSON body without name, or a
        // Builder that never received one, cannot produce a NewRole.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        Preconditions.checkNotNull(name, "name (String) is a required field");
        this.name = name;
    }

    /**
     * Returns the name of the role.
     */
    @JsonProperty(Field.NAME)
    public String getName() {
        // Returned directly, with no Optional wrapper or NON_EMPTY rule, because the constructor
        // has already rejected null; an empty string is still accepted and serialized.
        return this.name;
    }

    /**
     * Builds a NewRole.
     */
    public static class Builder {

        /**
         * Defaults to NEW_ROLE so a plain builder() produces the right _type; only the protected
         * resourceType setter changes it.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.NEW_ROLE;
        private DateTime lastModified;
        private String systemId;
        /**
         * Links, embedded resources and limits collect in mutable maps until build; the add
         * methods merge entries, and a repeated key replaces the earlier value.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        /**
         * Starts null, so build throws until name sets a value or the copying constructor takes it
         * from an existing role.
         */
        private String name;

        public Builder() {
            // do-nothing
        }

        /**
         * Copies every field of an existing role, reading getName as is and unwrapping the
         * Optional getters back to nullable values, so build on an unchanged builder gives an
         * equal role.
         */
        public Builder(NewRole original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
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

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces all current links rather than merging: the map is cleared, then each link is
         * put under its rel, so if two links share a rel the later one wins. A null collection
         * fails at checkNotNull before anything is cleared.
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
         * ImmutableMap.copyOf snapshots links and limits and throws NullPointerException on any
         * null key or value; the constructor then throws if name was never set.
         */
        public NewRole build() {
            return new NewRole(resourceType, lastModified, systemId, ImmutableMap.copyOf(links), embedded,
                    ImmutableMap.copyOf(limits), trash, name);
        }
    }

    /**
     * Implements the equality contract for NewRole.
     */
    @Override
    public boolean equals(Object other) {

        // Self check
        if (this == other) {
            return true;
        }

        // Instance of check
        if (!(other instanceof NewRole)) {
            return false;
        }

        // Typecast
        NewRole that = (NewRole) other;

        // Equality of the fields
        boolean result = true;
        // The superclass fields are compared first and && short-circuits, so the name is compared
        // only when they match.
        result = result && super.equals(that);
        result = result && Objects.equal(this.name, that.name);

        return result;
    }

    /**
     * Implements the hash code contract for this class.
     */
    @Override
    public int hashCode() {

        // Combines the superclass hash with the name, the same fields equals uses, so equal roles
        // hash alike.
        return Objects.hashCode(super.hashCode(), name);
    }

    /**
     * Overrides the toString method.
     */
    @Override
    public String toString() {

        // The name is never null here, so it always appears; the superclass string follows under
        // the label super.
        return MoreObjects.toStringHelper(NewRole.class)
                .add(Field.NAME, name)
                .add("super", super.toString())
                .omitNullValues()
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(NewRole copy) {
        return new Builder(copy);
    }
}
