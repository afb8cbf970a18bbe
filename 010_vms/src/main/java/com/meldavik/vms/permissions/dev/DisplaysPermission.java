/*
 * Grants access to single devices and read access to the device list, but narrows checks on a
 * single device object to the UI and MONITOR device types. The constructor hands the privilege,
 * this fixed permit set and the child permissions to PermissionBase. The device-type check runs in
 * the overridden subclass hook.
 */
package com.meldavik.vms.permissions.dev;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public class DisplaysPermission extends PermissionBase {

    // Non-top level resource permissions
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DEVICE, allOps),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ));

    /**
     * A set of device types this resource applies to.
     */
    @SuppressWarnings("squid:S2386")
    private static final Set<DeviceTypeEnum> PERMITTED_DEVICE_TYPES =
            EnumSet.of(DeviceTypeEnum.UI, DeviceTypeEnum.MONITOR);

    /**
     * Every instance shares the same static permit set; only the privilege and the children differ
     * between instances.
     */
    public DisplaysPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * Restricts the resources to those who are device types in a narrow list.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType,
                                            Optional<Object> resource,
                                            Optional<String> resourceId,
                                            Optional<String> parentId,
                                            CrudOperationEnum op) {
        // Only DEVICE checks that carry an actual object are filtered. A DEVICE check by id alone,
        // or any other resource type such as DEVICES, returns true here.
        if (resourceType == ResourceTypeEnum.DEVICE && resource.isPresent()) {
            Object res = resource.get();
            // Stored devices (DeviceInfo) and devices being created (NewDevice) both expose
            // getType, so a NewDevice of type MONITOR passes and one of a type outside the set
            // fails.
            if (res instanceof DeviceInfo) {
                return PERMITTED_DEVICE_TYPES.contains(((DeviceInfo) res).getType());
            } else if (res instanceof NewDevice) {
                return PERMITTED_DEVICE_TYPES.contains(((NewDevice) res).getType());
            } else {
                // Under DEVICE, an object of any other class is refused rather than let through.
                return false;
            }
        } else {
            return true;
        }
    }
}
