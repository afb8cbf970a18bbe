/*
 * Grants read, update and delete on exports and export clips, plus listing of exports. Unlike the
 * create-capable export permission, it has no per-export owner check. EXPORT skips the
 * identifier-based restriction check, and getExportRestrictions adds no query filter, so export
 * filtering is left to the query operation. Every other type goes to the base restriction logic.
 */
package com.meldavik.vms.permissions.invest;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.Set;

public class ManageExportsPermission extends PermissionBase {
    
    /**
     * CREATE is absent here, so this permission cannot create exports or export clips.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
        new Permit(ResourceTypeEnum.EXPORT, readUpdateDelete),
        new Permit(ResourceTypeEnum.EXPORTS, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.EXPORT_CLIP, readUpdateDelete)
    );

    public ManageExportsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
        // Returning true keeps the base restriction check away from EXPORT ids.
        if ( resourceType == ResourceTypeEnum.EXPORT ) {
            // EXPORT restrictions are imposed via the query operation
            return true;
        }
        return super.withinRestrict(resourceType, id, parentId);
    }

    /**
     * An empty result means no export filter comes from this permission.
     */
    @Override // restriction is implemented via the query Operation
    public Optional<Operation<ExportInfo>> getExportRestrictions() {
        return Optional.empty();
    }
}
