package com.meldavik.vms.permissions;

import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.BookmarkInfo;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.OrganizationInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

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
	 * Convenience function for a permit request
	 *
	 * @param request The request to check
	 * @return True if permitted
	 */
	default boolean isPermitted(PermitRequest request) {
		return getPriority(request) < Integer.MAX_VALUE;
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

	/**
	 * Retrieve the priority of this permission for a permit request. Permissions that look at no
	 * more than the resource, ids and operation keep the default, which unpacks the request.
	 *
	 * @param request The request to check
	 * @return The permission priority, {@link Integer#MAX_VALUE} if not applicable
	 */
	default int getPriority(PermitRequest request) {
		return getPriority(request.getResourceType(), request.getResource(), request.getId(), request.getParentId(),
				request.getOperation());
	}

	/**
	 * Adds what this permission lets the user see of the given type to the restrictions: all of
	 * it, or the resources carrying its restriction tags. The default adds nothing.
	 *
	 * @param type The type to collect restrictions for
	 * @param resourceRestrictions Collects the restrictions
	 */
	default void getResourceRestrictions(ResourceTypeEnum type, ResourceRestrictions resourceRestrictions) {
	}

	/*
	 * Query operations that widen what a listing of the type shows, beyond the tag restrictions.
	 * Empty when this permission adds none.
	 */

	default Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<DataSourceInfo>> getDataSourceRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<EventInfo>> getEventRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<DataObjectInfo>> getDataObjectRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<ExportInfo>> getExportRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<BookmarkInfo>> getBookmarkRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<AnalyticConfigInfo>> getAnalyticConfigRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<OrganizationInfo>> getOrganizationRestrictions() {
		return Optional.empty();
	}

	default Optional<Operation<VxConnectionInfo>> getVxConnectionRestrictions() {
		return Optional.empty();
	}

	/**
	 * The report types this permission lets the user run; none by default.
	 */
	default Stream<ReportTypeEnum> getPermittedReportTypes() {
		return Stream.empty();
	}
}
