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

/**
 * Grants read on roles and full access to users and accounts, with changes to internal users
 * refused by isPermittedBySubclass.
 */
public class AccountsPermission extends PermissionBase {

	private static final ImmutableSet<Permit> permits = ImmutableSet.of(
			new Permit(ResourceTypeEnum.ROLE, CrudOperationEnum.READ),
			new Permit(ResourceTypeEnum.ROLES, CrudOperationEnum.READ),
			new Permit(ResourceTypeEnum.USER, allOps),
			new Permit(ResourceTypeEnum.USERS, CrudOperationEnum.READ),
			new Permit(ResourceTypeEnum.USER_ACCOUNT, allOps));

	public AccountsPermission(PrivilegeInfo privilege, Set<Permission> children) {
		super(privilege, permits, children);
	}

	@Override
	protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource,
			Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
		// internal users may only be read, never modified
		return op == CrudOperationEnum.READ || (!isAnyInternalUser(resource));
	}

	/**
	 * Package-visible so ResetPasswordPermission applies the same internal-user check. An absent
	 * resource, or one that is not a UserInfo, counts as not internal, so the decision is left to
	 * the permits.
	 */
	static boolean isAnyInternalUser(Optional<Object> resource) {
		if (resource.isPresent() && resource.get() instanceof UserInfo) {
			UserInfo user = (UserInfo) resource.get();
			return SerenityConstants.INTERNAL_USER_NAMES.contains(user.getName());
		}
		return false;
	}

	/**
	 * Determines if this resource is within the restricted group for this
	 * limited {@link Permission}. Since USER, USER_ACCOUNT and USER_AUTH do not
	 * have parents then the parent id will be populated with the resource
	 * id so that the super implementation will be able to properly evaluate.
	 *
	 */
	@Override
	protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
		// Only user-type resources are checked against the restriction. Every other type passes
		// here, which leaves roles readable without restriction.
		switch (resourceType) {
		case USER:
		case USER_ACCOUNT:
		case USER_AUTH:
			// The id is passed as the parent id too, because these types have no parent.
			return super.withinRestrict(resourceType, id, id);
		default:
			// all other resource types are OK
			return true;
		}
	}
}
