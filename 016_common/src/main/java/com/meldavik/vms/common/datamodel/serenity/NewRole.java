/*
 * Holds the name of a role to be created. Both Jackson and Builder.build() reach the private
 * constructor, which passes the name through validateRoleName before storing it. The resource type
 * is fixed and the parent gets NULL_ETAG.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class NewRole extends SerenityResource {
    private final String name;

    public static final class Field {
        public static final String NAME = "name";
    }

    @JsonCreator
    private NewRole(@JsonProperty(Field.NAME) String name) {
        super(ResourceTypeEnum.NEW_ROLE, NULL_ETAG);
        this.name = validateRoleName(name);
    }

    @JsonProperty(Field.NAME)
    public String getName() {
        return name;
    }

    /**
     * Static and public, so it can be called without an instance. A null name throws
     * NullPointerException and an empty one throws IllegalArgumentException. Only emptiness is
     * tested, so " " passes unchanged. It returns its input, which lets the constructor validate
     * and assign in one line.
     */
    public static String validateRoleName(String roleName) throws IllegalArgumentException {
        Preconditions.checkArgument(!Preconditions.checkNotNull(roleName).isEmpty());
        return roleName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewRole)) {
            return false;
        }
        NewRole that = (NewRole) other;

        return super.equals(other) &&
                Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.NAME, name)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private String name;

        private Builder() {}

        /**
         * Throws when name(...) was never called or was given an empty string, because the
         * constructor validates the name.
         */
        public NewRole build() {
            return new NewRole(name);
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }
    }
}
