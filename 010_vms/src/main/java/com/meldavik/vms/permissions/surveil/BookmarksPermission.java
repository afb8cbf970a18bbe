/*
 * Grants all operations on bookmarks, and read on bookmark locks, locked bookmarks and the
 * bookmark list. isPermittedBySubclass repeats the read-only rule for the two lock types, so the
 * rule holds in that check as well.
 */
package com.meldavik.vms.permissions.surveil;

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
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARK;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARKS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARK_LOCK;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARK_LOCKED;

/**
 * Bookmarks branch allows for all bookmark operations, but on locked bookmarks and bookmark locks only read
 */
public class BookmarksPermission extends PermissionBase {
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(BOOKMARK, allOps),
            new Permit(BOOKMARK_LOCKED, READ),
            new Permit(BOOKMARK_LOCK, READ),
            new Permit(BOOKMARKS, READ)
    );

    public BookmarksPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // locked or lock can only be read
        switch (resourceType) {
            // Both lock types reach the same test: READ is allowed, and any other operation
            // returns false.
            case BOOKMARK_LOCKED:
            case BOOKMARK_LOCK:
                return op == READ;
        }
        // Every other type, BOOKMARK included, is passed, because the switch has no default case.
        return true;
    }
}
