/*
 * Grants read of the detailed device and data source views, limited to the devices that own the
 * restriction tag's data sources. withinRestrict matches DEVICE_WITH_DETAILS by its own id and
 * DATA_SOURCE_WITH_DETAILS by its parent device id against that set, with excludingRestrictions
 * inverting the match.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ViewFullCameraDetailsPermission extends PermissionBase {
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DATA_SOURCE_WITH_DETAILS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE_WITH_DETAILS, CrudOperationEnum.READ)
    );

    /**
     * Ids of the devices owning the tag's data sources; empty when the privilege has no tag.
     */
    private Set<String> devices;

    public ViewFullCameraDetailsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);

        devices = privilege.getRestrictions()
                .map(TagInfo::getDataSources)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(DataSourceInfo::getParent)
                .map(DeviceInfo::getId)
                .collect(Collectors.toSet());
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> id, Optional<String> parentId) {
        if (id.isPresent() && resourceType == ResourceTypeEnum.DEVICE_WITH_DETAILS) {
            // excludingRestrictions inverts the match
            return devices.contains(id.get()) ^ excludingRestrictions;
        } else if (parentId.isPresent() && resourceType == ResourceTypeEnum.DATA_SOURCE_WITH_DETAILS) {
            // A data source is matched through its parent device id, so every data source on an
            // allowed device passes.
            return devices.contains(parentId.get()) ^ excludingRestrictions;
        }
        // Any other type, or a request lacking the id it needs, is outside the restriction;
        // nothing here is handed to PermissionBase.
        return false;
    }
}
