/*
 * Grants tag access: allOps on single tags and CREATE on the tag list. An extra check refuses any
 * request that is made under a parent resource.
 */
package com.meldavik.vms.permissions.dev;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.Set;

public class TagsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.TAG, allOps),
            new Permit(ResourceTypeEnum.TAGS, CrudOperationEnum.CREATE));

    public TagsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * Prevent users from attaching un-owned tags to others resources
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType,
                                            Optional<Object> resource,
                                            Optional<String> resourceId,
                                            Optional<String> parentId,
                                            CrudOperationEnum op) {
        // Any parent id refuses the request, whatever the type or operation. A TAG check scoped
        // under another record fails, while a standalone tag check passes. This also applies to
        // TAGS, because the hook ignores resourceType.
        return !parentId.isPresent();
    }
}
