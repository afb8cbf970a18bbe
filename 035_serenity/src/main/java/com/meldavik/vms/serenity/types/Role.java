/*
 * Role is an immutable resource value that adds three required fields, an id, an internal flag and
 * a name, to the shared resource metadata passed up to SerenityResource. Jackson builds it through
 * the annotated constructor, which rejects a missing id, internal or name. FieldEnum lets generic
 * code look up each field's JSON name, type, getter and read/write mode by enum constant. Of
 * these, only name is marked RW. Patch carries a partial update of the name and records which keys
 * were supplied, so an explicit null can be told apart from an absent value. Builder collects
 * values in mutable maps and copies links and limits into immutable maps when it builds.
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

/**
 * Role
 *
 */
public class Role extends SerenityResource {
    /**
     * After construction these three fields are never null, because the constructor checks each
     * one. equals, hashCode and getters can use them without null handling.
     */
    private final String id;
    private final Boolean internal;
    private final String name;

    public static final class Field {
        public static final String ID = "id";
        public static final String INTERNAL = "internal";
        public static final String NAME = "name";
    }

    /**
     * Each constant binds a JSON name to its Java type, a getter reference and a read/write mode.
     * A caller can then read any Role field through getAccessor().apply(role) without knowing
     * which getter to call. ID and INTERNAL are read-only, and NAME is the only RW field, which
     * matches Patch offering only a name.
     */
    public enum FieldEnum implements SerenityField<Role> {
        ID(Field.ID, String.class, Role::getId, SerenityField.ReadWriteEnum.R),
        INTERNAL(Field.INTERNAL, Boolean.class, Role::isInternal, SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME, String.class, Role::getName, SerenityField.ReadWriteEnum.RW);

        private String name;
        private Class<?> type;
        private Function<Role, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        private FieldEnum(final String name, final Class<?> type, final Function<Role, Object> accessor, SerenityField.ReadWriteEnum rw) {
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

        public Function<Role, Object> getAccessor() {
            return this.accessor;
        }

        public SerenityField.ReadWriteEnum getReadWrite() {
            return this.rw;
        }
    }

    /**
     * A partial update for a Role in which only the name can be changed. Whether a value counts as
     * supplied depends on the key set held by SerenityPatch, not on whether the value is null.
     */
    public static class Patch extends SerenityPatch {
        private String name;

        /**
         * Jackson starts from an empty key set. It then calls setName or setUnknown for each
         * property present in the JSON, and each of those adds its key.
         */
        @JsonCreator
        protected Patch() {
            super(new HashSet<>());
        }

        public Patch(final Set<String> patchKeys, final String name) {
            super(patchKeys);
            this.name = name;
        }

        /**
         * The key is added before the value is stored. A JSON body of {"name": null} therefore
         * still counts as setting the name, which is different from leaving the name out.
         */
        @JsonProperty("name")
        public Patch setName(final String name) {
            addKey("name");
            this.name = name;
            return this;
        }

        public boolean isNameSet() {
            return isSet("name");
        }

        /**
         * Pairs the stored value with the result of isSet("name"). The same null value is
         * therefore reported as either cleared or untouched, depending on the key set.
         */
        public OptionallySet<String> getName() {
            return OptionallySet.of(name, isSet("name"));
        }

        public static class Builder {
            private Set<String> patchKeys = new HashSet<>();
            private String name;

            public Builder() {
            }

            /**
             * Copies both the key set and the name value. A builder made from a patch whose name
             * was not supplied starts with no "name" key and a null value.
             */
            public Builder(final Patch original) {
                addPatchKeys(original.getPatchKeys());
                this.name = original.getName().orElse(null);
            }

            public Builder addPatchKeys(final String patchKeys) {
                this.patchKeys.add(patchKeys);
                return this;
            }

            public Builder addPatchKeys(final Collection<String> patchKeys) {
                this.patchKeys.addAll(patchKeys);
                return this;
            }

            /**
             * Changes only the key set. The name value already held by the builder stays and is
             * still passed to the Patch on build.
             */
            public Builder removePatchKeys(final String patchKeys) {
                this.patchKeys.remove(patchKeys);
                return this;
            }

            public Builder clearPatchKeys() {
                this.patchKeys.clear();
                return this;
            }

            /**
             * Like setName, this marks "name" as supplied even when the argument is null.
             */
            public Builder name(final String name) {
                addPatchKeys("name");
                this.name = name;
                return this;
            }

            public Patch build() {
                return new Patch(this.patchKeys, this.name);
            }
        }

        /**
         * Two patches are equal only if the base-class state and the name both match. A null name
         * that was supplied and one that was not are told apart only through super.equals.
         */
        @Override
        public boolean equals(final Object other) {
            if (this == other) return true;
            if(!(other instanceof Patch)) return false;

            final Patch that = (Patch) other;
            return super.equals(that) &&
                Objects.equal(this.name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode(), this.name);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(Patch.class)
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
         * Passes the name to the consumer under its JSON key, including when it is null.
         */
        @Override
        protected void serializeHelper(final BiConsumer<String, Object> out) {
            out.accept("name", this.name);
        }

        /**
         * A JSON property with no matching setter is recorded as a key, but its value is dropped.
         * An unknown field such as "id" therefore shows in the key set with nothing stored for it.
         */
        @JsonAnySetter
        protected void setUnknown(String key, Object value) {
            addKey(key);
        }
    }

    /**
     * The underscore-prefixed properties go to SerenityResource as they are. Links are read
     * through LinksDeserializer, and the three Role fields are then checked in order.
     */
    @JsonCreator
    public Role(
        @JsonProperty("_type") final ResourceTypeEnum resourceType,
        @JsonProperty("_last_modified") final DateTime lastModified,
        @JsonProperty("_system_id") final String systemId,
        @JsonDeserialize(using = LinksDeserializer.class) @JsonProperty("_links") final ImmutableMap<SerenityRelationEnum, URI> links,
        @JsonProperty("_embedded") final Map<SerenityRelationEnum, SerenityResource> embedded,
        @JsonProperty("_limits") final ImmutableMap<String, SerenityResource> limits,
        @JsonProperty("_trash") final Boolean trash,
        @JsonProperty("id") final String id,
        @JsonProperty("internal") final Boolean internal,
        @JsonProperty("name") final String name)
    {
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        // checkNotNull throws a NullPointerException carrying this message. Deserializing JSON
        // that lacks "id", "internal" or "name" therefore fails, and so does Builder.build() when
        // any of them is left unset.
        this.id = Preconditions.checkNotNull(id, "id (String) is a required field");
        this.internal = Preconditions.checkNotNull(internal, "internal (Boolean) is a required field");
        this.name = Preconditions.checkNotNull(name, "name (String) is a required field");
    }

    /**
     * Role id
     */
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    /**
     * Internal
     */
    @JsonProperty("internal")
    public Boolean isInternal() {
        return this.internal;
    }

    /**
     * Name
     */
    @JsonProperty("name")
    public String getName() {
        return this.name;
    }

    /**
     * The resource type defaults to ROLE, and the links, embedded and limits maps start empty. id,
     * internal and name have no defaults and must be set before build().
     */
    public static class Builder {
        private ResourceTypeEnum resourceType = ResourceTypeEnum.ROLE;
        private DateTime lastModified;
        private String systemId;
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;
        private String id;
        private Boolean internal;
        private String name;

        public Builder() {
        }

        /**
         * Optional metadata is unwrapped with orElse(null), so an absent value stays unset. The
         * links, embedded and limits entries are copied with putAll into this builder's own maps.
         * Adding or removing entries here then leaves the original's maps alone.
         */
        public Builder(final Role original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);
            addLinks(original.getLinks());
            addEmbedded(original.getEmbedded());
            addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);
            this.id = original.getId();
            this.internal = original.isInternal();
            this.name = original.getName();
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

        /**
         * put replaces any URI already stored for the same relation. Only one link per relation is
         * kept.
         */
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

        public Builder id(final String id) {
            this.id = id;
            return this;
        }

        public Builder internal(final Boolean internal) {
            this.internal = internal;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        /**
         * Replaces every existing link with the given collection, and a null collection throws. If
         * two links share a relation, the later one wins because put overwrites. For example, two
         * links for the same rel with hrefs A then B leave only B.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);
            this.links.clear();
            links.forEach(link -> {
                final URI uri = this.links.put(link.getRel(), link.getHref());
            });
            return this;
        }

        /**
         * ImmutableMap.copyOf rejects null keys and values, so a null put into links or limits
         * fails here. The embedded map is passed as the builder's own map rather than copied here.
         * If id, internal or name is null, the Role constructor throws.
         */
        public Role build() {
            return new Role(
                this.resourceType,
                this.lastModified,
                this.systemId,
                ImmutableMap.copyOf(this.links),
                this.embedded,
                ImmutableMap.copyOf(this.limits),
                this.trash,
                this.id,
                this.internal,
                this.name);
        }
    }

    /**
     * Compares the base-class state first, then the three Role fields. Two Roles with the same id
     * but different names are not equal.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if(!(other instanceof Role)) return false;

        final Role that = (Role) other;
        return super.equals(that) &&
            Objects.equal(this.id, that.id) &&
            Objects.equal(this.internal, that.internal) &&
            Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), this.id, this.internal, this.name);
    }

    /**
     * omitNullValues drops null entries from the output. For Role itself, the three fields are
     * never null after construction.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(Role.class)
            .add("id", this.id)
            .add("internal", this.internal)
            .add("name", this.name)
            .add("super", super.toString())
            .omitNullValues()
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(Role copy) {
        return new Builder(copy);
    }

}
