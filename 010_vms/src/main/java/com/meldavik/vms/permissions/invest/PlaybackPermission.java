/*
 * Grants playback access: create and read on clips, and read on data sources, data interfaces,
 * devices and media playback, plus all operations on data sessions. The constructor builds the set
 * of ids of the devices that own the data sources in the privilege's restriction tag.
 * withinRestrict uses that set to decide device and config checks itself and hands the other
 * restricted types to the base class. isPermittedBySubclass limits data sessions to the calling
 * user.
 */
package com.meldavik.vms.permissions.invest;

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

import static com.meldavik.vms.serenity.CrudOperationEnum.CREATE;
import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.CLIP;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.CLIPS;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.CONFIG;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_INTERFACE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_SESSION;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_SOURCE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DATA_SOURCES;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DEVICE;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.DEVICES;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.EXPORT_CLIP;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.MEDIA_PLAYBACK;

/**
 * Playback allows for creating and reading clips, and read permissions to data interfaces,
 * restricted data sources, devices containing them, and playback sessions (as owned by the user).
 */
public class PlaybackPermission extends PermissionBase {
    /**
     * DATA_SESSION is the only entry with allOps, and isPermittedBySubclass then enforces its
     * owner.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(CLIP, CREATE, READ),
            new Permit(CLIPS, READ),
            new Permit(DATA_SOURCE, READ),
            new Permit(DATA_SOURCES, READ),
            new Permit(DATA_INTERFACE, READ),
            new Permit(DATA_SESSION, allOps),
            new Permit(DEVICE, READ),
            new Permit(DEVICES, READ),
            new Permit(MEDIA_PLAYBACK, READ)
    );

    /** Set of resources within restriction */
    private static final Set<ResourceTypeEnum> restricts = EnumSet.of(
            DATA_SOURCE,
            DATA_INTERFACE,
            CLIP,
            EXPORT_CLIP,
            MEDIA_PLAYBACK
    );

    /** Set of device ids */
    private Set<String> devices;

    /**
     * With no restriction tag the Optional is empty, orElseGet yields an empty stream, and devices
     * ends up as an empty set. For example, two restricted data sources that share parent device
     * d1 give {d1}, because toSet drops the duplicate.
     */
    public PlaybackPermission (PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
        // get ids of the devices owning the restricted data sources
        devices = privilege
                .getRestrictions()
                .map(TagInfo::getDataSources)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(DataSourceInfo::getParent)
                .map(DeviceInfo::getId)
                .collect(Collectors.toSet());
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op) {
        // A session check without a parentId is allowed. When a parentId is given, it must equal
        // AuthContext's user id, so the parent id is treated as the owning user.
        if (resourceType == DATA_SESSION) {
            // user must be owner
            return !parentId.isPresent() || parentId.get().equals(AuthContext.getUserId());
        }
        // Every type other than DATA_SESSION passes this check unchanged.
        return true;
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<String> id, Optional<String> parentId) {
        // excludingRestrictions is inherited, and the XOR flips the membership test. When it is
        // false, device d1 is within the restriction only if d1 is in devices; when it is true,
        // only if it is not. CONFIG is judged the same way by its parent id.
        if (id.isPresent() && resourceType == DEVICE) {
            // check if device is in set of devices
            return excludingRestrictions ^ devices.contains(id.get());
        } else if (parentId.isPresent() && resourceType == CONFIG) {
            // check if parent is in a set of devices
            return excludingRestrictions ^ devices.contains(parentId.get());
        } else if (restricts.contains(resourceType)) {
            // in limits, check base class for containment in limit set
            return super.withinRestrict(resourceType, id, parentId);
        }
        // This is reached by types outside restricts, such as DATA_SESSION, DEVICES or CLIPS. It
        // is also reached by a DEVICE with no id or a CONFIG with no parent id. None of these is
        // limited by the restriction.
        return true;
    }
}
