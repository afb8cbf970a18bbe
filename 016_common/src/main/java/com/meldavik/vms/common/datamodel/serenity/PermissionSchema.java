/*
 * Describes one node of a permission schema tree, read from and written to JSON by Jackson: a node
 * may carry a group flag, a name, a list of nested child nodes of the same type, and a list of
 * restriction strings. Jackson fills the private constructor, while other code builds instances
 * through the Builder, which leaves the etag null. Every field is wrapped in an Optional, so a
 * missing JSON key becomes absent rather than null. Equality, hashing and toString each extend the
 * superclass's versions.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class PermissionSchema extends SerenityResource {

    /**
     * JSON key names shared by the constructor, the getters and toString, so the three stay in
     * step when a key is renamed.
     */
    public static final class Field {

        public static final String GROUP = "group";
        public static final String NAME = "name";
        public static final String PERMISSIONS = "permissions";
        public static final String RESTRICTIONS = "restrictions";
        
    }

    private final Optional<Boolean> group;

    private final Optional<String> name;

    /**
     * Child nodes of the same type; this nesting gives the schema its tree shape, and equals
     * compares whole subtrees through the list's own equality.
     */
    private final Optional<ImmutableList<PermissionSchema>> permissions;

    private final Optional<ImmutableList<String>> restrictions;

    @JsonCreator
    private PermissionSchema(
        @JsonProperty(Field.GROUP) Boolean group,
        @JsonProperty(Field.NAME) String name,
        @JsonProperty(Field.PERMISSIONS) ImmutableList<PermissionSchema> permissions,
        @JsonProperty(Field.RESTRICTIONS) ImmutableList<String> restrictions,
        @JsonProperty("etag") String etag )  {
            // The resource type is fixed for every instance; only the etag comes from the input,
            // and it is null when the Builder is used.
            super(ResourceTypeEnum.PERMISSION_SCHEMA, etag);
            // fromNullable turns each missing or null JSON value into an absent Optional, so
            // callers test presence instead of checking for null.
            this.group = Optional.fromNullable(group);
            this.name = Optional.fromNullable(name);
            this.permissions = Optional.fromNullable(permissions);
            this.restrictions = Optional.fromNullable(restrictions);
        }

    @JsonProperty(Field.GROUP)
    public Optional<Boolean> getGroup() {
        return group;
    }

    @JsonProperty(Field.NAME)
    public Optional<String> getName() {
        return name;
    }

    @JsonProperty(Field.PERMISSIONS)
    public Optional<ImmutableList<PermissionSchema>> getPermissions() {
        return permissions;
    }

    @JsonProperty(Field.RESTRICTIONS)
    public Optional<ImmutableList<String>> getRestrictions() {
        return restrictions;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        else if (!(other instanceof PermissionSchema)) {
            return false;
        }
        PermissionSchema that = (PermissionSchema) other;
        // Both sides must also match on the superclass state, then on all four Optionals, which
        // compare by their contents.
        return super.equals(other) 
            && Objects.equal(this.group, that.group)
            && Objects.equal(this.name, that.name)
            && Objects.equal(this.permissions, that.permissions)
            && Objects.equal(this.restrictions, that.restrictions);
    }

    @Override
    public int hashCode() {
        // Adding the superclass hash to the field hash keeps hashCode consistent with equals,
        // which also relies on super.equals.
        return super.hashCode() + Objects.hashCode(group, name, permissions, restrictions);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
            .add(Field.GROUP, group)
            .add(Field.NAME, name)
            .add(Field.PERMISSIONS, permissions)
            .add(Field.RESTRICTIONS, restrictions)
            .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        
        private Boolean group;

        private String name;

        private ImmutableList<PermissionSchema> permissions;

        private ImmutableList<String> restrictions;

        private Builder() {
            //Nothing to init
        }

        public PermissionSchema build() {
            // Passes null as the etag, so built schemas carry none; the constructor then wraps
            // every unset field as an absent Optional.
            return new PermissionSchema(group, name, permissions, restrictions, null);
        }

        public Builder group(Boolean group) {
            this.group = group;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder permissions(ImmutableList<PermissionSchema> permissions) {
            this.permissions = permissions;
            return this;
        }

        public Builder restrictions(ImmutableList<String> restrictions) {
            this.restrictions = restrictions;
            return this;
        }

    }

}
