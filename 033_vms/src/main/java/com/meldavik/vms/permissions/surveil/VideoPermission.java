/*
 * Grants read access for live viewing (configuration, data sources, devices, data interfaces,
 * monitors and walls, live media) plus full access to data sessions, narrowed by the privilege's
 * restriction tag. The constructor builds the set of device ids owning the tag's data sources.
 * withinRestrict checks device ids against it and hands data source, interface, live media and PTZ
 * types to PermissionBase. isPermittedBySubclass limits data sessions to their owner,
 * getResourceRestrictions lets an unrestricted privilege see all devices, and
 * getDeviceRestrictions turns the tag rule into a query over each device's data sources.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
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
     * Resource types and operations granted, passed to PermissionBase; only DATA_SESSION gets
     * allOps.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.CONFIG, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.CONFIG_THERMAL_ETD, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),

            new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),

            new Permit(ResourceTypeEnum.DATA_INTERFACE, CrudOperationEnum.READ),

            new Permit(ResourceTypeEnum.DATA_SESSION, allOps),

            new Permit(ResourceTypeEnum.MONITOR, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITORS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALL, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALL_SELECTIONS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MONITOR_WALLS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.MEDIA_LIVE, CrudOperationEnum.READ)
    );

    /**
     * Types handed to the base-class restriction rule in withinRestrict; membership here decides
     * only how a type is checked, not whether it is granted.
     */
    private static final Set<ResourceTypeEnum> restricts = EnumSet.of(
            ResourceTypeEnum.DATA_SOURCE,
            ResourceTypeEnum.DATA_INTERFACE,
            ResourceTypeEnum.MEDIA_LIVE,
            ResourceTypeEnum.PTZ_CONTROLLER,
            ResourceTypeEnum.PTZ_LOCK,
            ResourceTypeEnum.PTZ_PATTERN,
            ResourceTypeEnum.PTZ_PATTERNS,
            ResourceTypeEnum.PTZ_PRESET,
            ResourceTypeEnum.PTZ_PRESETS
    );

    /**
     * Ids of the devices owning the restriction tag's data sources; empty without a tag.
     */
    private Set<String> devices;

    public VideoPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);

        // Several data sources on one device collapse into one id, and an absent tag gives an
        // empty set rather than null.
        devices = privilege.getRestrictions()
                .map(TagInfo::getDataSources)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(DataSourceInfo::getParent)
                .map(DeviceInfo::getId)
                .collect(Collectors.toSet());
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op, PermitRequest permitRequest) {
        if (resourceType == ResourceTypeEnum.DATA_SESSION) {
            // allow if parent user is the session Owner
            return !parentId.isPresent() || parentId.get().equals(AuthContext.getUserId());
        }
        // Other types need no extra check here.
        return true;
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> id, Optional<String> parentId) {
        // Example: devices {"d1","d2"} in include mode and id "d3" gives false; in exclude mode
        // the same id gives true.
        if (id.isPresent() && resourceType == ResourceTypeEnum.DEVICE) {
            // excludingRestrictions inverts the match
            return devices.contains(id.get()) ^ excludingRestrictions;
        } else if (restricts.contains(resourceType)) {
            return super.withinRestrict(resourceType, resource, id, parentId);
        } else {
            // Types not listed are not narrowed by the tag.
            return true;
        }
    }

    @Override
    public void getResourceRestrictions(ResourceTypeEnum type, ResourceRestrictions resourceRestrictions) {
        // device restrictions
        if (type == ResourceTypeEnum.DEVICE) {
            // An unrestricted privilege lets the caller see every device; a restricted one adds
            // nothing here for devices.
            if (!restricted) {
                resourceRestrictions.setAllowsAll();
            }
        } else {
            // Every other type, EXPORT included, uses the base-class rule.
            super.getResourceRestrictions(type, resourceRestrictions);
        }
    }

    @Override
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        // Device filter built by the base helper from each device's data sources and their tags.
        return makeRestrictionOperation(DeviceInfo.Field.DATA_SOURCES, DataSourceInfo.Field.TAGS);
    }
}
