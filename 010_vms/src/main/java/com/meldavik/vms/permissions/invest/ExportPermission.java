/*
 * Grants export access: all operations on single exports and export clips, and read on the export
 * list. The isPermittedBySubclass override also limits single-export checks, so a user can act
 * only on an export whose owner equals their own UPN, built from the current auth context.
 */
package com.meldavik.vms.permissions.invest;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.Export;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.util.Optional;
import java.util.Set;

import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EXPORT;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EXPORTS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EXPORT_CLIP;

/**
 * Exports allow all operations on owned exports and export clips, and reading of the export list.
 */
public class ExportPermission extends PermissionBase {
    /**
     * allOps is inherited from PermissionBase, and the list resource EXPORTS gets READ only.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(EXPORT, allOps),
            new Permit(EXPORTS, CrudOperationEnum.READ),
            new Permit(EXPORT_CLIP, allOps)
    );

    public ExportPermission (PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        if (resourceType == EXPORT && resource.isPresent() && resource.get() instanceof Export) {
            // export should be owned by user
            Export export = (Export) resource.get();
            // An export with no owner is refused. Otherwise the owner string must equal the UPN
            // that UserUtil.makeUpn builds from AuthContext's current user info.
            return export.getOwner().isPresent() &&
                    export.getOwner().get().equals(UserUtil.makeUpn(AuthContext.getUserInfo()));
        }
        // This line passes any other resource type. It also passes an EXPORT check that has no
        // resource object or whose object is not an Export.
        return true;
    }
}
