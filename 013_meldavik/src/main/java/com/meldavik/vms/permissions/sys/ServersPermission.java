/*
 * Grants system and configuration access. The system resource and database backup collections get
 * readUpdate, while each config section, single database backups and geolocation get allOps. On
 * top of the static permit set passed to PermissionBase, two overrides limit devices to the
 * ALL_IN_ONE and CORE_SERVER types. isPermittedBySubclass rejects a DEVICE check whose resource
 * object has another type, and getDeviceRestrictions states the same rule as an expression over
 * the DeviceInfo TYPE field. Both read PERMITTED_DEVICE_TYPES, so editing that set changes both
 * paths together.
 */
package com.meldavik.vms.permissions.sys;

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

import static com.meldavik.vms.serenity.types.DeviceTypeEnum.ALL_IN_ONE;
import static com.meldavik.vms.serenity.types.DeviceTypeEnum.CORE_SERVER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.*;

public class ServersPermission extends PermissionBase {

    /**
     * List of resources that are permitted by this role.
     */
    private static final ImmutableSet<Permit> permits =
        ImmutableSet.of(
                new Permit(SYSTEM, readUpdate),
                new Permit(CONFIG, allOps),
                new Permit(CONFIG_AUTH, allOps),
                new Permit(CONFIG_BOOKMARK, allOps),
                new Permit(CONFIG_SERVER, allOps),
                new Permit(CONFIG_TIME, allOps),
                new Permit(CONFIG_VX_CLUSTER, allOps),
                new Permit(CONFIG_VX_NODE, allOps),
                new Permit(CONFIG_VX_STORAGE, allOps),
                new Permit(DB_BACKUP, allOps),
                new Permit(DB_BACKUPS, readUpdate),
                new Permit(GEOLOCATION, allOps));

    /**
     * This is the single source for the device type rule, used by both the per-object check and
     * the restriction expression below.
     */
    private static final Set<DeviceTypeEnum> PERMITTED_DEVICE_TYPES = EnumSet.of(ALL_IN_ONE, CORE_SERVER);

    public ServersPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * Returns false only for a DEVICE request that carries a resource object of a disallowed type
     * or class. Any other resource type, and a DEVICE request whose resource Optional is empty,
     * returns true here.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType,
            Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op,
            PermitRequest permitRequest) {
        // Devices must be ALL_IN_ONE or CORE_SERVER type
        if (resourceType == ResourceTypeEnum.DEVICE && resource.isPresent()) {
            Object res = resource.get();
            if (res instanceof DeviceInfo) {
                // For example, a DeviceInfo of type CORE_SERVER gives true, while any type outside
                // the set gives false.
                return PERMITTED_DEVICE_TYPES.contains(((DeviceInfo) res).getType());
            }
            if (res instanceof NewDevice) {
                return PERMITTED_DEVICE_TYPES.contains(((NewDevice) res).getType());
            }
            // A resource of any class other than DeviceInfo or NewDevice is rejected, since its
            // device type cannot be read.
            return false;
        }

        return true;
    }

    /**
     * Gives the same type rule as an Operation over DeviceInfo, so it can be applied to device
     * records as an expression instead of object by object.
     */
    @Override
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        return Optional.of(DeviceInfo.Field.TYPE.isIn(PERMITTED_DEVICE_TYPES));
    }
}
