/*
 * Grants display access: every operation on single devices, monitors and monitor wall selections,
 * read and update on monitor cells, and read on the device, monitor and monitor wall lists, all
 * passed to PermissionBase as the permit set. Devices are narrowed to the UI and MONITOR types in
 * two places: per object in isPermittedBySubclass and as a query filter from
 * getDeviceRestrictions. Both use the same set, so the two checks agree on which devices count.
 */
package com.meldavik.vms.permissions.dev;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public class DisplaysPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DEVICE, allOps),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR, allOps),
            new Permit(ResourceTypeEnum.MONITOR_CELL, readUpdate),
            new Permit(ResourceTypeEnum.MONITORS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALLS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALL_SELECTIONS, allOps),
            new Permit(ResourceTypeEnum.MONITOR_WALL, CrudOperationEnum.READ)
    );

    /**
     * Shared by the per-object check and the query filter, so editing it changes both at once.
     */
    private static final Set<DeviceTypeEnum> PERMITTED_DEVICE_TYPES = EnumSet.of(
            DeviceTypeEnum.UI, DeviceTypeEnum.MONITOR
    );

    public DisplaysPermission(PrivilegeInfo privilege, Set<Permission> children) {

        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op, PermitRequest permitRequest) {
        // Only DEVICE requests that carry the object itself are checked here. A DEVICE request
        // with only an id, or any other resource type, falls through to true. Example: a
        // DeviceInfo of type MONITOR returns true, while one of type CORE_SERVER returns false.
        if (resourceType == ResourceTypeEnum.DEVICE && resource.isPresent()) {
            Object res = resource.get();
            if (res instanceof DeviceInfo) {
                return PERMITTED_DEVICE_TYPES.contains(((DeviceInfo) res).getType());
            } else if (res instanceof NewDevice) {
                return PERMITTED_DEVICE_TYPES.contains(((NewDevice) res).getType());
            } else {
                // Devices that have not come from either of these sources are not allowed
                return false;
            }
        }
        return true;
    }

    @Override
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        // The filter is returned every time, whatever the privilege, so device queries under this
        // permission list only UI and MONITOR devices.
        return Optional.of(DeviceInfo.Field.TYPE.isIn(PERMITTED_DEVICE_TYPES));
    }
}
