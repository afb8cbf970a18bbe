/*
 * Grants all operations on manual recordings and read on their list. Any check that carries a
 * ManualRecording object is narrowed to recordings owned by the current user, compared by UPN.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ManualRecording;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.UserUtil;

import java.util.Optional;
import java.util.Set;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MANUAL_RECORDING;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MANUAL_RECORDINGS;

/**
 * Record media allows for all operations on owned manual recordings.
 */
public class RecordMediaPermission extends PermissionBase {
    /**
     * MANUAL_RECORDINGS, the list, is READ only, and the ownership filter does not reach it.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(MANUAL_RECORDING, allOps),
            new Permit(MANUAL_RECORDINGS, READ)
    );

    public RecordMediaPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * The test keys on the object's class, not on resourceType, so any check that carries a
     * ManualRecording object is filtered.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // manual recordings must be owned by user
        if (resource.isPresent() && resource.get() instanceof ManualRecording) {
            // The owner must equal the UPN that UserUtil.makeUpn builds from AuthContext's current
            // user info.
            return ((ManualRecording) resource.get()).getOwner().equals(UserUtil.makeUpn(AuthContext.getUserInfo()));
        }
        // Checks with no resource object, such as a list read or an id-only check, pass here.
        return true;
    }
}
