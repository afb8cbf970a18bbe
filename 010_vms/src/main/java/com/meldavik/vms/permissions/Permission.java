package com.meldavik.vms.permissions;

import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * A single permission. Can be combined to build a tree hierarchy for overriding
 * permissions by priority.
 */
public interface Permission {

	/**
	 * Convenience function for unrestricted check
	 * 
	 * @param resourceType The type to check
	 * @param op The operation to check
	 * @return True if permitted
	 */
	default boolean isPermitted(ResourceTypeEnum resourceType, CrudOperationEnum op) {
		// MAX_VALUE is the "not applicable" sentinel, so any other value, even a very large one,
		// counts as granted. An empty resource, id and parent leave every restriction check
		// unconstrained.
		return getPriority(resourceType, Optional.empty(), Optional.empty(), Optional.empty(), op) < Integer.MAX_VALUE;
	}

	/**
	 * Convenience function for data-object checks
	 * 
	 * @param resourceType The type of the data object
	 * @param resource The data object
	 * @param id The id of the data object
	 * @param parentId The parent resource id, if any
	 * @param op The operation to check
	 * @return True if resource is permitted
	 */
	default boolean isPermitted(ResourceTypeEnum resourceType, Object resource, String id, Optional<String> parentId,
			CrudOperationEnum op) {
		// Optional.of rejects null, so resource and id must be non-null here. A caller without an
		// object should use the parent-only overload instead.
		return getPriority(resourceType, Optional.of(resource), Optional.of(id), parentId, op) < Integer.MAX_VALUE;
	}

	/**
	 * Retrieve the list of permissions under the scope of this permission with
	 * matching resource type
	 *
	 * @param resourceType The type to check against
	 * @return A stream of the matching privileges
	 * @see PermissionBase#getRestrictedPrivilegesFor(ResourceTypeEnum)
	 */
	Stream<PrivilegeInfo> getRestrictedPrivilegesFor(ResourceTypeEnum resourceType);

	/**
	 * Convenience function for parent-object checks. For example, if we're checking
	 * video, and requesting Micro2Layout where the parent is a multi-plex device
	 *
	 * @param resourceType The data object to check
	 * @param parentId The parent resource id to check
	 * @param op The operation to perform
	 * @return True if permitted
	 */
	default boolean isPermitted(ResourceTypeEnum resourceType, String parentId, CrudOperationEnum op) {
		// Only the parent id is supplied, so a restriction whose class matches resourceType passes
		// because no resource id is given. Otherwise the parent id is checked against the
		// restriction set.
		return getPriority(resourceType, Optional.empty(), Optional.empty(), Optional.of(parentId),
				op) < Integer.MAX_VALUE;
	}

	/**
	 * Retrieve the priority of this permission. Only the highest priority
	 * permissions are honored, so override allow/deny.
	 *
	 * @param resourceType The type of resource
	 * @param resource     The resource itself
	 * @param resourceId   The id of the resource
	 * @param parentId
	 *            The parent id being checked
	 * @param op           The CRUD operation
	 * @return The permission priority. Lower numbers are higher priority. {@link Integer#MAX_VALUE} if not applicable.
	 */
	int getPriority(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId,
			Optional<String> parentId, CrudOperationEnum op);
}
