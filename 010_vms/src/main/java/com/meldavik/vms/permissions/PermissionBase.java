package com.meldavik.vms.permissions;

import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.db.api.EntityBase;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.PermissionIDEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OrExpression;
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
import com.meldavik.vms.vxs.db.types.TagUtil;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One node of the permission tree. Its priority is the minimum of its own grant and its children's
 * results, so a child can grant what this node does not.
 */
public class PermissionBase implements Permission {

	/**
	 * For use with permits.
	 */
	public static final CrudOperationEnum[] allOps = new CrudOperationEnum[] { CrudOperationEnum.CREATE, CrudOperationEnum.READ, CrudOperationEnum.UPDATE, CrudOperationEnum.DELETE };

	/**
	 * For use with permits.
	 */
	public static final CrudOperationEnum[] readUpdateDelete = new CrudOperationEnum[] { CrudOperationEnum.READ, CrudOperationEnum.UPDATE,
			CrudOperationEnum.DELETE };

	/**
	 * For use with permits.
	 *
	 */
	public static final CrudOperationEnum[] readUpdate = new CrudOperationEnum[] { CrudOperationEnum.READ, CrudOperationEnum.UPDATE };

	/**
	 * For use with permits.
	 */
	public static final CrudOperationEnum[] createRead = new CrudOperationEnum[] { CrudOperationEnum.CREATE, CrudOperationEnum.READ };

	private static final Logger LOG = LoggerFactory.getLogger(PermissionBase.class);
	protected final boolean excludingRestrictions;
	protected final PrivilegeInfo privilege;

	protected final boolean restricted;
	private final Set<String> restrictions;

	private final ResourceTypeEnum restrictionClass;
	private final Set<Permit> permits;

	private final Set<Permission> children;

	/**
	 * Constructor for permissions that have no custom CRUD-based checks.
	 * This node grants no operations itself; it only groups its children.
	 *
	 * @param privilege  The privilege is critical to this node
	 * @param children  The children, most permissions don't have children
	 */
	public PermissionBase(PrivilegeInfo privilege, Set<Permission> children) {
		// An empty permit set means isPermittedByThis is always false. Such a node only
		// contributes through its children.
		this(privilege, Collections.emptySet(), children);
	}

	/**
	 *  Constructor for permissions with custom CRUD checks.
	 *
	 * @param privilege  The privilege is critical to this node
	 * @param permits The permits exposed by this node that will be checked if the
	 *                restrictions are satisifed
	 * @param children Children underneath this node
	 */
	protected PermissionBase(PrivilegeInfo privilege, Set<Permit> permits, Set<Permission> children) {
		this.privilege = privilege;
		// A privilege without restrictions yields an empty set. When excludingRestrictions is
		// false, a restricted node with an empty set then matches no id.
		this.restrictions = privilege.getRestrictions().map(TagUtil::getResourceIds).orElseGet(Collections::emptySet);
		this.restricted = privilege.isRestricted();

		this.restrictionClass = privilege.getPermission().getRestrictedResourceType();

		this.permits = permits;
		this.children = children;
		this.excludingRestrictions = privilege.isExcludingRestrictions();
	}

	@Override
	public int getPriority(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId,
			CrudOperationEnum op) {
		return getPriority(PermitRequest.builder().resourceType(resourceType).resource(resource.orElse(null))
				.id(resourceId.orElse(null)).parentId(parentId.orElse(null)).operation(op).build());
	}

	@Override
	public int getPriority(PermitRequest request) {
		ResourceTypeEnum resourceType = request.getResourceType();
		Optional<Object> resource = request.getResource();
		Optional<String> resourceId = request.getId();
		Optional<String> parentId = request.getParentId();
		CrudOperationEnum op = request.getOperation();

		// check restrictions if any
		if ( restricted && !withinRestrict(resourceType, resource, resourceId, parentId)) {
			// A failed restriction stops the whole subtree here, so children are never consulted.
			// This differs from a failed permit, which still falls through to the children.
			return Integer.MAX_VALUE;
		}

		/*
		 * default behavior, if the restriction applies. Will return max int if the
		 * resource is not permitted in the current node
		 */
		int thisPriority = isPermittedByThis(resourceType, resource, resourceId, parentId, op, request) ? privilege.getPriority() : Integer.MAX_VALUE;

		/*
		 * Collect the children's value. Children should be consulted even if this is
		 * false for overrides
		 *
		 */
		int childPriority = children.stream().mapToInt(p -> p.getPriority(request)).min().orElse(Integer.MAX_VALUE);

		// The lower number wins. Example: this node 5, children 3 and MAX_VALUE gives 3.
		return Math.min(thisPriority, childPriority);
	}

	private boolean isPermittedByThis(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId,
			Optional<String> parentId, CrudOperationEnum op, PermitRequest request) {
		// Permits are checked first, so the subclass hook only runs for an operation some permit
		// grants.
		return permits.stream().anyMatch(p -> p.applies(resourceType, op)) && isPermittedBySubclass(resourceType, resource, resourceId, parentId, op, request);
	}

	/**
	 * The hook as called for a permit request, which also carries whether the request comes from
	 * a permissive situation. The default leaves the decision to the hook without the request.
	 */
	protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId,
			Optional<String> parentId, CrudOperationEnum op, PermitRequest permitRequest) {
		return isPermittedBySubclass(resourceType, resource, resourceId, parentId, op);
	}

	/**
	 * provides a custom hook for subclasses to add additional checks over and above
	 * the standard permits provided by this class. This after the resource is
	 * subject to the restrictions, so the overrides don't need those.
	 * <p>
	 * This not called if the operation is not explicitly granted by this node,
	 * regardless of other children
	 * </p>
	 *
	 * The default implementation just returns true
	 *
	 * @param resourceType The type
	 * @param resource The resource object (if any)
	 * @param op  The op
	 * @return True if permitted. False if not or unknown
	 */
	protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId,
			Optional<String> parentId, CrudOperationEnum op) {
		return true;
	}

	/**
	 * The restriction check as called with the resource object too. The default tests the ids
	 * only.
	 */
	protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> id, Optional<String> parentId) {
		return withinRestrict(resourceType, id, parentId);
	}

	/**
	 * When the type is the restricted class, the id is tested. For any other type, the parent id
	 * is tested instead. A missing id or parent passes.
	 */
	protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
		if ( restrictionClass == resourceType ) {
			return ( !id.isPresent() || restrictionMatchesId(id.get()));
		} else {
			return ( !parentId.isPresent() || restrictionMatchesId(parentId.get()));
		}
	}

	/**
	 * XOR inverts membership in exclusion mode. Example: restrictions {a} with excluding true
	 * gives a→false and b→true.
	 */
	protected boolean restrictionMatchesId(String id) {
		//note, restrictions can be equal to id or non-equal if "excludingRestrictions" is true
		return restrictions.contains(id) ^ excludingRestrictions;
	}

	@Override
	public Stream<PrivilegeInfo> getRestrictedPrivilegesFor(ResourceTypeEnum resourceType) {
		Stream<PrivilegeInfo> childPrivileges = children.stream().flatMap(p -> p.getRestrictedPrivilegesFor(resourceType));

		// Exclusion-style privileges are left out, since their set lists denied ids rather than
		// allowed ones.
		if (privilege.isRestricted() && restrictionClass == resourceType && !privilege.isExcludingRestrictions()) {
			LOG.trace("Privilege {} is being updated", privilege);
			return Stream.concat(Stream.of(privilege), childPrivileges);
		} else {
			return childPrivileges;
		}
	}


	/**
	 * For the type this privilege restricts, adds all resources when unrestricted and the tagged
	 * ones when restricted; then the children add theirs.
	 */
	@Override
	public void getResourceRestrictions(ResourceTypeEnum type, ResourceRestrictions resourceRestrictions) {
		if (restrictionClass == type) {
			if (restricted) {
				resourceRestrictions.addRestrictions(excludingRestrictions, privilege.getRestrictions());
			} else {
				resourceRestrictions.setAllowsAll();
			}
		}
		children.forEach(p -> p.getResourceRestrictions(type, resourceRestrictions));
	}

	/*
	 * A node adds no query operations of its own; it offers what its children add, any of which
	 * may match. Subclasses with their own rule override these.
	 */

	@Override
	public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
		return fromChildren(Permission::getDeviceRestrictions);
	}

	@Override
	public Optional<Operation<DataSourceInfo>> getDataSourceRestrictions() {
		return fromChildren(Permission::getDataSourceRestrictions);
	}

	@Override
	public Optional<Operation<EventInfo>> getEventRestrictions() {
		return fromChildren(Permission::getEventRestrictions);
	}

	@Override
	public Optional<Operation<DataObjectInfo>> getDataObjectRestrictions() {
		return fromChildren(Permission::getDataObjectRestrictions);
	}

	@Override
	public Optional<Operation<ExportInfo>> getExportRestrictions() {
		return fromChildren(Permission::getExportRestrictions);
	}

	@Override
	public Optional<Operation<BookmarkInfo>> getBookmarkRestrictions() {
		return fromChildren(Permission::getBookmarkRestrictions);
	}

	@Override
	public Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions() {
		return fromChildren(Permission::getAnalyticBehaviorRestrictions);
	}

	@Override
	public Optional<Operation<AnalyticConfigInfo>> getAnalyticConfigRestrictions() {
		return fromChildren(Permission::getAnalyticConfigRestrictions);
	}

	@Override
	public Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions() {
		return fromChildren(Permission::getAnalyticSessionRestrictions);
	}

	@Override
	public Optional<Operation<OrganizationInfo>> getOrganizationRestrictions() {
		return fromChildren(Permission::getOrganizationRestrictions);
	}

	@Override
	public Optional<Operation<VxConnectionInfo>> getVxConnectionRestrictions() {
		return fromChildren(Permission::getVxConnectionRestrictions);
	}

	@Override
	public Stream<ReportTypeEnum> getPermittedReportTypes() {
		return children.stream().flatMap(Permission::getPermittedReportTypes).distinct();
	}

	private <T> Optional<Operation<T>> fromChildren(Function<Permission, Optional<Operation<T>>> restrictions) {
		List<Operation<T>> ops = children.stream().map(restrictions).flatMap(Optional::stream).collect(Collectors.toList());
		if (ops.size() < 2) {
			return ops.stream().findFirst();
		}
		return Optional.of(new OrExpression<>(ops));
	}

	/**
	 * Whether a direct child of this node is the given permission.
	 */
	protected boolean hasChild(PermissionIDEnum permission) {
		return children.stream().anyMatch(p -> p instanceof PermissionBase
				&& ((PermissionBase) p).privilege.getPermission() == permission);
	}

	/**
	 * For a restricted privilege, the devices that hold sub-resources (data sources, relay
	 * outputs ...) inside the restriction tags; empty when unrestricted.
	 *
	 * @param subResources The device field holding the sub-resources
	 * @param tagsField The tags field of the sub-resource
	 */
	protected <X extends EntityBase> Optional<Operation<DeviceInfo>> makeRestrictionOperation(DbField<DeviceInfo> subResources,
			DbField<X> tagsField) {
		if (!restricted) {
			return Optional.empty();
		}
		ResourceRestrictions rr = new ResourceRestrictions();
		rr.addRestrictions(excludingRestrictions, privilege.getRestrictions());
		return Optional.of(subResources.join(rr.getQuery(tagsField)));
	}
}
