/*
 * Lets a user create and manage exports and export clips and list exports. On one EXPORT named by
 * id, it allows access only when the owner UPN passed in equals the UPN built from the current
 * AuthContext user. EXPORT skips the identifier-based restriction check, and getExportRestrictions
 * adds no query filter, so any export filtering is left to the query operation.
 */
package com.meldavik.vms.permissions.invest;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.ExportInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.util.Optional;
import java.util.Set;

public class ExportPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
        new Permit(ResourceTypeEnum.EXPORT, allOps),
        new Permit(ResourceTypeEnum.EXPORTS, CrudOperationEnum.READ),
        new Permit(ResourceTypeEnum.EXPORT_CLIP, allOps)
    );
    
    public ExportPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * The fourth argument is read here as the export owner's UPN, not as a parent id.
     */
    @Override
    protected boolean isPermittedBySubclass(
        ResourceTypeEnum resourceType, Optional<Object> resource, 
        Optional<String> resourceId, Optional<String> ownerUpnOpt, CrudOperationEnum op) {
        // A bob caller asking for export "e1" owned by alice gets false. An absent owner also
        // gives false. Without a resourceId, as when listing or creating, the owner is not
        // checked.
        if ( resourceType == ResourceTypeEnum.EXPORT && resourceId.isPresent() ) {
            // check that we can only manage our own exports
            return ownerUpnOpt.isPresent() && ownerUpnOpt.get().equals(UserUtil.makeUpn(AuthContext.getUserInfo()));
        }
        // EXPORTS, EXPORT_CLIP and EXPORT without an id need no ownership check.
        return true;
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
        // EXPORT always counts as within the restriction, and every other type goes to the base
        // check.
        if ( resourceType == ResourceTypeEnum.EXPORT ) {
            // EXPORT restrictions are imposed via the query operation
            return true;
        }
        return super.withinRestrict(resourceType, id, parentId);
    }

    /**
     * An empty result means this permission adds no export filter to queries.
     */
    @Override // restriction is implemented via the query Operation
    public Optional<Operation<ExportInfo>> getExportRestrictions() {
        return Optional.empty();
    }
}
