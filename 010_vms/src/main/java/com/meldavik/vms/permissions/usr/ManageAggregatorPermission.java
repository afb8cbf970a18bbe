/*
 * Grants read and update on users and user accounts through its permits, but narrows user checks
 * to the one account named "aggregator". PermissionBase receives the permit set with the privilege
 * and children. The isPermittedBySubclass override then supplies the user-specific filter.
 */
package com.meldavik.vms.permissions.usr;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Optional;
import java.util.Set;

import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.USER_ACCOUNT;

public class ManageAggregatorPermission extends PermissionBase {
    /**
     * readUpdate comes from PermissionBase. No USERS list permit is included, unlike
     * ResetPasswordPermission.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(new Permit(USER, readUpdate),
            new Permit(USER_ACCOUNT, readUpdate));

    public ManageAggregatorPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * When the resource is a user, only the 'aggregator' user is permitted.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource,
            Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // An absent resource or a non-UserInfo resource returns true, so only the permits decide
        // those cases.
        if (resource.isPresent() && (resource.get() instanceof UserInfo)) {
            UserInfo user = (UserInfo) resource.get();
            // The comparison is exact and case-sensitive, so a user named "Aggregator" is refused.
            return user.getName().equals("aggregator");
        }
        else
            return true;
    }
}
