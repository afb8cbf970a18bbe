/*
 * Grants read access to devices, relay outputs and auxiliary commands, plus read and update on
 * relay triggers and single auxiliary commands, narrowed by the privilege's restriction tag. The
 * constructor gathers the ids of the devices owning the tag's relay outputs. withinRestrict checks
 * a device id against that set, hands RELAY_OUTPUT and RELAY_TRIGGER to PermissionBase and passes
 * everything else, and getDeviceRestrictions expresses the same tag rule as a query over each
 * device's relay outputs.
 */
package com.meldavik.vms.permissions.surveil;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;
import com.meldavik.vms.vxs.db.types.TagInfo;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RelaysPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.DEVICE, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RELAY_OUTPUT, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RELAY_OUTPUTS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.RELAY_TRIGGER, readUpdate),
            new Permit(ResourceTypeEnum.AUXILIARY_COMMAND, readUpdate),
            new Permit(ResourceTypeEnum.AUXILIARY_COMMANDS, CrudOperationEnum.READ)
    );

    private static final Set<ResourceTypeEnum> restricts = EnumSet.of(
            ResourceTypeEnum.RELAY_OUTPUT,
            ResourceTypeEnum.RELAY_TRIGGER
    );

    /**
     * Ids of the devices owning the tag's relay outputs; empty when the privilege has no tag.
     */
    private Set<String> relayOutputDeviceIds;

    public RelaysPermission(PrivilegeInfo privilege, Set<Permission> children) {

        super(privilege, permits, children);

        relayOutputDeviceIds = privilege.getRestrictions()
                .map(TagInfo::getRelays)
                .map(Collection::stream)
                .orElseGet(Stream::empty)
                .map(RelayOutputInfo::getParent)
                .map(DeviceInfo::getId)
                .collect(Collectors.toSet());
    }

    @Override
    protected boolean withinRestrict(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> id, Optional<String> parentId) {
        if (resourceType == ResourceTypeEnum.DEVICE && id.isPresent()) {
            // Include mode: a device id in the set gives true; exclude mode flips it, so the same
            // id gives false.
            return relayOutputDeviceIds.contains(id.get()) ^ excludingRestrictions;
        } else if (restricts.contains(resourceType)) {
            return super.withinRestrict(resourceType, resource, id, parentId);
        } else {
            // Other types, auxiliary commands included, are not narrowed by the tag.
            return true;
        }
    }

    @Override
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        return makeRestrictionOperation(DeviceInfo.Field.RELAY_OUTPUTS, RelayOutputInfo.Field.TAGS);
    }
}
