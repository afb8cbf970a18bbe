/*
 * Grants the readUpdate operations on USER and READ on USERS, and refuses any non-read operation
 * on a resource that AccountsPermission.isAnyInternalUser flags as an internal user.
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

public class ResetPasswordPermission extends PermissionBase {

	private static final ImmutableSet<Permit> permits = ImmutableSet.of(
			new Permit(ResourceTypeEnum.USER, readUpdate),
			new Permit(ResourceTypeEnum.USERS, CrudOperationEnum.READ));

	public ResetPasswordPermission(PrivilegeInfo privilege, Set<Permission> children) {
		super(privilege, permits, children);
	}

	@Override
	protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource,
			Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
		// READ short-circuits, so internal users stay readable; for other operations an empty
		// resource or a non-UserInfo object passes, because isAnyInternalUser returns false for
		// those.
		return op == CrudOperationEnum.READ || (!AccountsPermission.isAnyInternalUser(resource));
	}

}
