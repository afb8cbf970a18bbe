/*
 * Carries the list of role ids for a new notification; the resource type is fixed and the parent
 * is given NULL_ETAG. Jackson and Builder.build() both go through the protected constructor, which
 * throws NullPointerException when the list is missing but accepts an empty list.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

public class NewNotification extends SerenityResource {
    /**
     * Annotated both here and on the getter with the same property name.
     */
    @JsonProperty(Field.ROLE_IDS)
    private final ImmutableList<String> roleIds;

    public static final class Field {
        public static final String ROLE_IDS = "role_ids";
    }

    /**
     * Protected rather than private, so subclasses can call it as well as Jackson and the builder.
     */
    @JsonCreator
    protected NewNotification(@JsonProperty(Field.ROLE_IDS) ImmutableList<String> roleIds) {
        super(ResourceTypeEnum.NEW_NOTIFICATION, NULL_ETAG);
        this.roleIds = Preconditions.checkNotNull(roleIds);
    }

    @JsonProperty(Field.ROLE_IDS)
    public ImmutableList<String> getRoleIds() {
        return roleIds;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewNotification)) {
            return false;
        }
        NewNotification that = (NewNotification) other;

        return super.equals(other) &&
                Objects.equal(this.roleIds, that.roleIds);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(roleIds);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.ROLE_IDS, roleIds)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private ImmutableList<String> roleIds;

        private Builder() {}

        public NewNotification build() {
            return new NewNotification(roleIds);
        }

        public Builder roleIds(ImmutableList<String> roleIds) {
            this.roleIds = roleIds;
            return this;
        }

        /**
         * Reuses the source's ImmutableList instance; because that list cannot change, the
         * original and the new notification share it without affecting each other.
         */
        public Builder copy(NewNotification copy) {
            this.roleIds = copy.roleIds;
            return this;
        }
    }
}
