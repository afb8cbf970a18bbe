/*
 * Lets a holder read and update users and list them, while refusing any user whose name is in
 * SerenityConstants.INTERNAL_USER_NAMES. The name check reuses AccountsPermission's helper, so
 * both classes stay consistent.
 */
package com.meldavik.vms.permissions.usr;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USERS;

public class ResetPasswordPermission extends PermissionBase {
    /**
     * Unlike AccountsPermission, this grants no USER_ACCOUNT or ROLE permits.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(new Permit(USER, readUpdate), new Permit(USERS, READ));

    public ResetPasswordPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * While the ResetPasswordPermission can read and update users,
     * it can't manage users whose names are internal user names.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource,
            Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // For example, a UserInfo whose name is in INTERNAL_USER_NAMES yields false. An absent or
        // non-user resource yields true.
        return !AccountsPermission.isAnyInternalUser(resource);
    }
}
