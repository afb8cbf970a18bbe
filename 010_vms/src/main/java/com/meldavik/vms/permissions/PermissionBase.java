package com.meldavik.vms.permissions;

import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.TagUtil;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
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

	private static final Logger LOG = LoggerFactory.getLogger(PermissionBase.class);
	protected final boolean excludingRestrictions;
	private PrivilegeInfo privilege;

	private final boolean restricted;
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
		// check restrictions if any
		if ( restricted && !withinRestrict(resourceType, resourceId, parentId)) {
			// A failed restriction stops the whole subtree here, so children are never consulted.
			// This differs from a failed permit, which still falls through to the children.
			return Integer.MAX_VALUE;
		}

		/*
		 * default behavior, if the restriction applies. Will return max int if the
		 * resource is not permitted in the current node
		 */
		int thisPriority = isPermittedByThis(resourceType, resource, resourceId, parentId, op) ? privilege.getPriority() : Integer.MAX_VALUE;

		/*
		 * Collect the children's value. Children should be consulted even if this is
		 * false for overrides
		 *
		 */
		int childPriority = children.stream().mapToInt(p -> p.getPriority(resourceType, resource, resourceId, parentId, op)).min().orElse(Integer.MAX_VALUE);

		// The lower number wins. Example: this node 5, children 3 and MAX_VALUE gives 3.
		return Math.min(thisPriority, childPriority);
	}

	private boolean isPermittedByThis(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId,
			Optional<String> parentId, CrudOperationEnum op) {
		// Permits are checked first, so the subclass hook only runs for an operation some permit
		// grants.
		return permits.stream().anyMatch(p -> p.applies(resourceType, op)) && isPermittedBySubclass(resourceType, resource, resourceId, parentId, op);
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
		Stream<PrivilegeInfo> childs = children.stream().flatMap(p -> p.getRestrictedPrivilegesFor(resourceType));

		// Exclusion-style privileges are left out, since their set lists denied ids rather than
		// allowed ones.
		if (privilege.isRestricted() && restrictionClass == resourceType && !privilege.isExcludingRestrictions()) {
			LOG.trace("Privilege {} is being updated", privilege);
			return Stream.concat(Stream.of(privilege), childs);
		} else {
			return childs;
		}
	}

}
