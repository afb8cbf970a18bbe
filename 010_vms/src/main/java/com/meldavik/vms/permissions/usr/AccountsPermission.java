package com.meldavik.vms.permissions.usr;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityConstants;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;
import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ROLE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.ROLES;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USERS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER_ACCOUNT;

// If this class is modified, remember to also check "ResetPasswordPermission"
// Manage accounts includes reset password, so changes in this class might also apply there.
public class AccountsPermission extends PermissionBase {
    /**
     * Full access to a single user and its account, but only read access to role and user
     * listings; USER_AUTH is not granted here.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(new Permit(ROLE, READ), new Permit(ROLES, READ),
            new Permit(USER, allOps), new Permit(USERS, READ), new Permit(USER_ACCOUNT, allOps));

    public AccountsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * AccountsPermission gets all of User and User Account, and read access to Role.
     *
     * But it can't manage users whose names are internal user names.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource,
            Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // The veto applies to every permitted type and operation, so even reading an internal user
        // is refused.
        return !isAnyInternalUser(resource);
    }

    /**
     * Shared with ResetPasswordPermission. An empty resource, or one that is not a UserInfo, is
     * never treated as internal, so the check only blocks when the loaded user is at hand.
     */
    static boolean isAnyInternalUser(Optional<Object> resource) {
        if (resource.isPresent() && (resource.get() instanceof UserInfo)) {
            UserInfo user = (UserInfo) resource.get();
            return SerenityConstants.INTERNAL_USER_NAMES.contains(user.getName());
        }
        else
            return false;
    }

    /**
     * User, user account and user auth resources are restricted by their own id,
     * which is also used as the parent id. Other types are not restricted.
     */
    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
        // The parent id is replaced by the resource's own id for user types, so a user-scoped
        // restriction matches the user itself rather than a parent.
        switch (resourceType) {
            case USER:
            case USER_ACCOUNT:
            case USER_AUTH:
                return super.withinRestrict(resourceType, id, id);
            default:
                // Role and listing types are never narrowed by the restriction.
                return true;
        }
    }
}
