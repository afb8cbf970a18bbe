/*
 * Grants full operations on bookmarks and read-only access to the two bookmark lock resource
 * types. The permit set goes to PermissionBase, and the override below turns down any non-READ
 * operation on the lock types.
 */
package com.meldavik.vms.permissions.invest;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.Set;

public class BookmarksPermission extends PermissionBase {
    
    /**
     * The lock entries allow only READ, which matches what isPermittedBySubclass enforces for
     * those types.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
        new Permit(ResourceTypeEnum.BOOKMARK, allOps),
        new Permit(ResourceTypeEnum.BOOKMARK_LOCKED, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.BOOKMARK_LOCK, CrudOperationEnum.READ)
    );

    public BookmarksPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource,
            Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // UPDATE on BOOKMARK_LOCKED returns false, and READ on it returns true. BOOKMARK and any
        // other type return true, so this method adds no limit beyond the permits.
        switch (resourceType) {
        case BOOKMARK_LOCK:
        case BOOKMARK_LOCKED:
            return op == CrudOperationEnum.READ;
        default:
            return true;
        }
    }
}
