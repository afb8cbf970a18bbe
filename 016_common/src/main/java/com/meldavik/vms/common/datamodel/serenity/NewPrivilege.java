/*
 * Holds a permission string and a priority for a new privilege; the resource type is fixed and
 * NULL_ETAG goes to the parent. One public constructor serves both Jackson and direct callers.
 * There is no builder and neither field is checked, so either may be null. equals, hashCode and
 * toString cover both fields on top of the parent's share.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;

@SpecVersion(SpecVersionEnum.v3_0_12)
public class NewPrivilege extends SerenityResource {
    private final String permission;

    private final Integer priority;

    public static final class Field {
        public static final String PERMISSION = "permission";
        public static final String PRIORITY = "priority";
    }

    /**
     * Stores its arguments as given. A privilege read from JSON without a priority keeps priority
     * null, and equals treats two such nulls as equal.
     */
    @JsonCreator
    public NewPrivilege(
            @JsonProperty(Field.PERMISSION) String permission,
            @JsonProperty(Field.PRIORITY) Integer priority
    ) {
        super(ResourceTypeEnum.NEW_PRIVILEGE, NULL_ETAG);
        this.permission = permission;
        this.priority = priority;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NewPrivilege)) {
            return false;
        }
        NewPrivilege that = (NewPrivilege) other;

        return super.equals(other) &&
                Objects.equal(this.permission, that.permission) &&
                Objects.equal(this.priority, that.priority);
    }

    @Override
    public int hashCode() {
        return super.hashCode() + Objects.hashCode(permission, priority);
    }

    @Override
    public String toString() {
        return super.toStringHelper()
                .add(Field.PERMISSION, permission)
                .add(Field.PRIORITY, priority)
                .toString();
    }

    @JsonProperty(Field.PERMISSION)
    public String getPermission() {
        return permission;
    }

    @JsonProperty(Field.PRIORITY)
    public Integer getPriority() {
        return priority;
    }
}
