package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Set;

import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_LOCK;

/**
 * Ptz lock allows reading and changing the lock that keeps other users off a ptz camera.
 */
public class PtzLockPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(PTZ_LOCK, readUpdate)
    );

    public PtzLockPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }
}
