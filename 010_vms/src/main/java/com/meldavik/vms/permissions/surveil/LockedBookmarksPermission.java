/*
 * Grants all operations on locked bookmarks, update and read on bookmark locks, and read on the
 * bookmark list, enforced by the permit set alone.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARKS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARK_LOCK;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.BOOKMARK_LOCKED;

/**
 * Locked bookmarks allows for accessing the locked state of bookmarks and reading of bookmarks
 */
public class LockedBookmarksPermission extends PermissionBase {
    /**
     * These are the write grants that BookmarksPermission holds back, since there both lock types
     * are READ only. Single BOOKMARK is not listed here.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(BOOKMARK_LOCKED, allOps),
            new Permit(BOOKMARK_LOCK, readUpdate),
            new Permit(BOOKMARKS, READ)
    );

    public LockedBookmarksPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
