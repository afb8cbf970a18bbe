/*
 * Models a permission schema resource as an immutable value that Jackson builds through the
 * annotated constructor and writes back through the annotated getters, with every schema-specific
 * field optional. Schemas nest, because the permissions field holds further PermissionSchema
 * instances, so deserialization, equality and hashing all recurse through that list. The Builder
 * creates or modifies instances: it starts empty or from an existing schema, collects values in
 * mutable fields and maps, and build() hands them all to the constructor. FieldEnum describes each
 * schema field by JSON key, declared type, getter and access mode for code that handles
 * SerenityField values generically.
 */
package com.meldavik.vms.serenity.types;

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
import com.meldavik.vms.serenity.SerenityField;
import com.meldavik.vms.serenity.SerenityLink;
import com.meldavik.vms.serenity.SerenityRelationEnum;

import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.joda.time.DateTime;

public class PermissionSchema extends SerenityResource {

	/**
	 * JSON property names shared by the constructor annotations, the getter annotations and
	 * FieldEnum, so changing a constant here changes the wire key and the field descriptor
	 * together.
	 */
	public static final class Field {
        public static final String GROUP = "group";
        public static final String NAME = "name";
        public static final String PERMISSIONS = "permissions";
        public static final String RESTRICTIONS = "restrictions";
    }

    /**
     * Each constant binds a key from Field to a declared type, a getter reference and an access
     * mode, and all four are marked R; the accessor yields whatever the getter returns, which is
     * the Optional wrapper rather than the bare value.
     */
    public enum FieldEnum implements SerenityField<PermissionSchema> {
        GROUP(Field.GROUP, Boolean.class, PermissionSchema::isGroup, SerenityField.ReadWriteEnum.R),
        NAME(Field.NAME, String.class, PermissionSchema::getName, SerenityField.ReadWriteEnum.R),
        PERMISSIONS(Field.PERMISSIONS, ImmutableList.class, PermissionSchema::getPermissions, SerenityField.ReadWriteEnum.R),
        RESTRICTIONS(Field.RESTRICTIONS, ImmutableList.class, PermissionSchema::getRestrictions, SerenityField.ReadWriteEnum.R),;

        private String name;
        private Class<?> type;
        private Function<PermissionSchema, Object> accessor;
        private SerenityField.ReadWriteEnum rw;

        /**
         * The four values are set only here and nothing reassigns them, so each constant's
         * descriptor stays fixed for the life of the program.
         */
        FieldEnum(String name, Class<?> type, Function<PermissionSchema, Object> accessor, SerenityField.ReadWriteEnum rw) {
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
        public Function<PermissionSchema, Object> getAccessor() {
            return accessor;
        }

        @Override
        public SerenityField.ReadWriteEnum getReadWrite() {
            return rw;
        }
    }

    // ============================================================================================
    //                                                                    member variables
    // ============================================================================================
    private final Boolean group;
    /**
     * Any of these fields may be null, either because the JSON omitted the property or because the
     * builder left it unset; the getters turn that null into an empty Optional.
     */
    private final String name;
    /**
     * Child schemas of the same type, so a schema forms a tree whose elements equals and hashCode
     * visit recursively through the list.
     */
    private final ImmutableList<PermissionSchema> permissions;
    private final ImmutableList<String> restrictions;

    // ============================================================================================
    //																	construction
    // ============================================================================================
    @JsonCreator
    public PermissionSchema(@JsonProperty("_type") ResourceTypeEnum resourceType,
                            @JsonProperty("_last_modified") DateTime lastModified,
                            @JsonProperty("_system_id") String systemId,
                            @JsonProperty("_links")
                            @JsonDeserialize(using = LinksDeserializer.class) ImmutableMap<SerenityRelationEnum, URI> links,
                            @JsonProperty("_embedded") Map<SerenityRelationEnum, SerenityResource> embedded,
                            @JsonProperty("_limits") ImmutableMap<String, SerenityResource> limits,
                            @JsonProperty("_trash") Boolean trash,
                            @JsonProperty(Field.GROUP) Boolean group,
                            @JsonProperty(Field.NAME) String name,
                            @JsonProperty(Field.PERMISSIONS) ImmutableList<PermissionSchema> permissions,
                            @JsonProperty(Field.RESTRICTIONS) ImmutableList<String> restrictions) {
        // Base metadata goes to SerenityResource; the schema values are stored exactly as given,
        // with no null checks, which is what lets every schema field be absent.
        super(resourceType, lastModified, systemId, links, embedded, limits, trash);
        this.group = group;
        this.name = name;
        this.permissions = permissions;
        this.restrictions = restrictions;
    }
	//     ============================================================================================
    //                                                                            immutable accessors
    // ============================================================================================
    
    @JsonProperty(Field.GROUP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Boolean> isGroup() {
        // A new Optional wraps the possibly null field on each call; NON_EMPTY inclusion lets
        // Jackson leave the property out of its output when the value counts as empty.
        return Optional.ofNullable(group);
    }

    @JsonProperty(Field.NAME)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getName() {
        return Optional.ofNullable(name);
    }

    @JsonProperty(Field.PERMISSIONS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<PermissionSchema>> getPermissions() {
        return Optional.ofNullable(permissions);
    }

    @JsonProperty(Field.RESTRICTIONS)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<ImmutableList<String>> getRestrictions() {
        return Optional.ofNullable(restrictions);
    }

 // ============================================================================================
    //                                                                        builder
    // ============================================================================================
    public static class Builder {
        /**
         * Defaults to PERMISSION_SCHEMA so a fresh builder yields the right resource type without
         * any call to resourceType, which is protected and so reachable only from this package or
         * from subclasses.
         */
        private ResourceTypeEnum resourceType = ResourceTypeEnum.PERMISSION_SCHEMA;
        private DateTime lastModified;
        private String systemId;
        /**
         * Mutable working maps; build copies links and limits into ImmutableMaps, which reject
         * null keys and values, so putting a null into either of those two maps makes build throw
         * NullPointerException.
         */
        private Map<SerenityRelationEnum, URI> links = new HashMap<>();
        private Map<SerenityRelationEnum, SerenityResource> embedded = new HashMap<>();
        private Map<String, SerenityResource> limits = new HashMap<>();
        private Boolean trash;

        private Boolean group;
        private String name;
        private ImmutableList<PermissionSchema> permissions;
        private ImmutableList<String> restrictions;

        public Builder() {
        }

        /**
         * Seeds the builder from an existing schema: absent Optionals are unwrapped back to null,
         * and the three maps are merged into fresh HashMaps, so later edits to the builder's maps
         * leave the original's maps untouched.
         */
        public Builder(PermissionSchema original) {
            this.resourceType = original.getResourceType();
            this.lastModified = original.getLastModified().orElse(null);
            this.systemId = original.getSystemId().orElse(null);

            this.addLinks(original.getLinks());
            this.addEmbedded(original.getEmbedded());
            this.addLimits(original.getLimits());
            this.trash = original.isTrash().orElse(null);

			this.group = original.isGroup().orElse(null);
            this.name = original.getName().orElse(null);
            // The list is reused rather than copied, which is enough because an ImmutableList
            // cannot change after creation.
            this.permissions = original.getPermissions().orElse(null);
            this.restrictions = original.getRestrictions().orElse(null);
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
         * Adds or replaces a single link; when the rel is already present only the newest URI is
         * kept.
         */
        public Builder addLinks(final SerenityRelationEnum key, final URI value) {
            this.links.put(key, value);
            return this;
        }

        /**
         * Merges rather than replaces: existing rels missing from the argument survive, and rels
         * present in both take the argument's URI.
         */
        public Builder addLinks(final Map<SerenityRelationEnum, URI> links) {
            this.links.putAll(links);
            return this;
        }

        /**
         * Removing a rel that is not present leaves the map unchanged.
         */
        public Builder removeLinks(final SerenityRelationEnum links) {
            this.links.remove(links);
            return this;
        }

        public Builder clearLinks() {
            this.links.clear();
            return this;
        }

        public Builder addEmbedded(final SerenityRelationEnum key, final SerenityResource value) {
            this.embedded.put(key, value);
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

        public Builder addLimits(final String key, final SerenityResource value) {
            this.limits.put(key, value);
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

        public Builder group(final Boolean group) {
            this.group = group;
            return this;
        }

        public Builder name(final String name) {
            this.name = name;
            return this;
        }

        public Builder permissions(final ImmutableList<PermissionSchema> permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder restrictions(final ImmutableList<String> restrictions) {
            this.restrictions = restrictions;
            return this;
        }

        /**
         * Replaces every link with the given collection, unlike addLinks, which merges; a null
         * collection fails with NullPointerException before the current links are cleared, so a
         * failed call leaves them intact.
         */
        public Builder links(final Collection<SerenityLink> links) {
            Preconditions.checkNotNull(links);

            this.links.clear();
            // Entries are keyed by rel, so duplicates collapse to the last one iterated: two links
            // sharing a rel with hrefs a then b leave only b.
            links.forEach(link -> this.links.put(link.getRel(), link.getHref()));
            return this;
        }

        /**
         * Can be called repeatedly; each call snapshots links and limits into new ImmutableMaps,
         * so changing the builder afterwards does not alter those two maps in a schema it already
         * built.
         */
        public PermissionSchema build() {
            return new PermissionSchema(this.resourceType, this.lastModified, this.systemId, ImmutableMap.copyOf(this.links), this.embedded, ImmutableMap.copyOf(this.limits), this.trash, this.group, this.name, this.permissions, this.restrictions);
        }

    }

    // ============================================================================================
    //                                                                   superclass overrides
    // ============================================================================================
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // instanceof also admits subclass instances; the result combines the base-class comparison
        // with the four schema fields, each compared null-safely by Objects.equal.
        if (!(other instanceof PermissionSchema)) {
            return false;
        }
        PermissionSchema that = (PermissionSchema) other;

        return super.equals(that) &&
                Objects.equal(this.group, that.group) &&
                Objects.equal(this.name, that.name) &&
                Objects.equal(this.permissions, that.permissions) &&
                Objects.equal(this.restrictions, that.restrictions);
    }

    @Override
    public int hashCode() {
        // Hashes the same parts equals compares, base-class hash included, so schemas that compare
        // equal also hash alike; nested permissions are hashed recursively through the list.
        return Objects.hashCode(
                super.hashCode(),
                this.group,
                this.name,
                this.permissions,
                this.restrictions
        );
    }

    @Override
    public String toString() {
        // omitNullValues drops unset fields from the text, and the base-class string is appended
        // last under the label super.
        return MoreObjects.toStringHelper(PermissionSchema.class).
                add("group", this.group).
                add("name", this.name).
                add("permissions", this.permissions).
                add("restrictions", this.restrictions).
                add("super", super.toString()).
                omitNullValues().
                toString();
    }

    // ============================================================================================
    //                                                                   statics
    // ============================================================================================
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Equivalent to new Builder(copy): the given schema's values seed a builder that can be edited
     * and built into a new schema while the copy itself is unchanged.
     */
    public static Builder builder(PermissionSchema copy) {
        return new Builder(copy);
    }

}
