/*
 * Defines a privilege that grants read access to bookmarks, data sources, devices, data
 * interfaces, monitors, monitor walls and live media, plus all operations on data sessions, and
 * passes that permit set to PermissionBase. The constructor turns the privilege's restriction tag
 * into a set of device ids. Two overridden hooks refine the base's answer. One ties a data session
 * to the signed-in user. The other checks a device or config against the collected ids and hands
 * the other restricted types back to the base.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class VideoPermission extends PermissionBase {

    /**
     * The set is static and immutable, so every instance shares it. Each permit pairs one resource
     * type with the operations granted on it.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.BOOKMARK, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.BOOKMARKS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_INTERFACE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SESSION, allOps),
            new Permit(ResourceTypeEnum.MONITOR, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITORS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_POSITION, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALL, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALLS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MEDIA_LIVE, CrudOperationEnum.READ)
    );

    /**
     * Only these types reach the base's restriction check from withinRestrict. Any type that is
     * not listed here, and is not a device with an id or a config with a parent id, counts as
     * within the restriction.
     */
    private static final Set<ResourceTypeEnum> restricts = EnumSet.of(
            ResourceTypeEnum.BOOKMARK,
            ResourceTypeEnum.DATA_SOURCE,
            ResourceTypeEnum.DATA_INTERFACE,
            ResourceTypeEnum.MEDIA_LIVE,
            ResourceTypeEnum.PTZ_CONTROLLER,
            ResourceTypeEnum.PTZ_LOCK,
            ResourceTypeEnum.PTZ_PATTERN,
            ResourceTypeEnum.PTZ_PATTERNS,
            ResourceTypeEnum.PTZ_PRESET,
            ResourceTypeEnum.PTZ_PRESETS);

    // ids of the parent devices of the data sources in the privilege's restriction tag
    private Set<String> devices;

    public VideoPermission(final PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
        // Each data source in the tag maps to its parent device's id, and the set removes repeats.
        // For example, sources A and B on dev1 and C on dev2 give {dev1, dev2}. With no
        // restriction tag, the empty Optional gives an empty stream and an empty set.
        devices = privilege.getRestrictions()
                .map(TagInfo::getDataSources)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(DataSourceInfo::getParent)
                .map(DeviceInfo::getId)
                .collect(Collectors.toSet());
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource,
                                            Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // a data session may only be accessed by the user it belongs to
        if (resourceType == ResourceTypeEnum.DATA_SESSION) {
            // A session with no parent id is allowed. Otherwise the parent id must equal
            // AuthContext's current user id, and a null user id fails the equals check.
            return !parentId.isPresent() || parentId.get().equals(AuthContext.getUserId());
        }
        return true;
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
        if (id.isPresent() && resourceType == ResourceTypeEnum.DEVICE) {
            // XOR with excludingRestrictions inverts the membership test when that flag is true.
            // With devices {dev1} and the flag false, dev1 gives true and dev2 gives false. With
            // the flag true, the results swap.
            return devices.contains(id.get()) ^ excludingRestrictions;
        } else if (parentId.isPresent() && resourceType == ResourceTypeEnum.CONFIG) {
            // For a config, the parent id is the device id that is checked. A config with no
            // parent id falls through, and since CONFIG is not in restricts it is allowed.
            return devices.contains(parentId.get()) ^ excludingRestrictions;
        } else if(restricts.contains(resourceType)){
            // A device with no id does not get here, because DEVICE is not in restricts. It
            // returns true below.
            return super.withinRestrict(resourceType, id, parentId);
        }
        return true;
    }
}
