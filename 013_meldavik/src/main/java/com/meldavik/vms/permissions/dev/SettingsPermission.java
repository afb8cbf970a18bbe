/*
 * Grants settings access over analytics, configuration, data sources, database backups, devices,
 * geolocation, logs, object counters and object zones. Devices are limited to every type except
 * ALL_IN_ONE and CORE_SERVER, checked per object in isPermittedBySubclass. The restriction methods
 * depend on the inherited restricted flag. When it is false, only a device-type filter is
 * returned. When it is true, data sources and analytic sessions are filtered by the tags of the
 * device they belong to, and analytic behaviors are filtered through their session.
 */
package com.meldavik.vms.permissions.dev;

import com.google.common.collect.ImmutableSet;
import com.meldavik.vms.auth.api.PermitRequest;
import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.permissions.PermissionBase;
import com.meldavik.vms.permissions.Permit;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

public class SettingsPermission extends PermissionBase {

    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.ANALYTIC_BEHAVIORS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.ANALYTIC_BEHAVIOR, allOps),
            new Permit(ResourceTypeEnum.ANALYTIC_SESSIONS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.ANALYTIC_SESSION, allOps),
            new Permit(ResourceTypeEnum.CONFIG, allOps),
            new Permit(ResourceTypeEnum.CONFIG_ANALYTIC, allOps),
            new Permit(ResourceTypeEnum.CONFIG_MOTION, allOps),
            new Permit(ResourceTypeEnum.CONFIG_VX_STORAGE, allOps),
            new Permit(ResourceTypeEnum.CONFIG_TIME, allOps),
            new Permit(ResourceTypeEnum.CONFIG_MOTION, allOps),
            new Permit(ResourceTypeEnum.DATA_SOURCES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DATA_SOURCE, readUpdate),
            new Permit(ResourceTypeEnum.DB_BACKUPS, readUpdate),
            new Permit(ResourceTypeEnum.DB_BACKUP, allOps),
            new Permit(ResourceTypeEnum.DEVICES, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.DEVICE, allOps),
            new Permit(ResourceTypeEnum.GEOLOCATION, allOps),
            new Permit(ResourceTypeEnum.LOGS, CrudOperationEnum.READ),
            new Permit(ResourceTypeEnum.LOG, allOps),
            new Permit(ResourceTypeEnum.OBJECT_COUNTER, allOps),
            new Permit(ResourceTypeEnum.OBJECT_ZONE, allOps)
    );

    /**
     * complementOf builds the set from the enum itself, so any DeviceTypeEnum constant not named
     * here is permitted.
     */
    private static final Set<DeviceTypeEnum> PERMITTED_DEVICE_TYPES = EnumSet.complementOf(EnumSet.of(
            DeviceTypeEnum.ALL_IN_ONE, DeviceTypeEnum.CORE_SERVER));

    public SettingsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op, PermitRequest permitRequest) {
        // Same shape as in DisplaysPermission but with the complement set. A DeviceInfo or
        // NewDevice of type ALL_IN_ONE or CORE_SERVER returns false, and any other type returns
        // true. Requests without an object pass.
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
        // The type filter is produced only when restricted is false; a restricted privilege gets
        // an empty result here, so no device-type filter comes from this method.
        Operation<DeviceInfo> op = null;
        if (!restricted) {
            op = (Operation) DeviceInfo.Field.TYPE.isIn(PERMITTED_DEVICE_TYPES);
        }
        return Optional.ofNullable(op);
    }

    @Override
    public Optional<Operation<DataSourceInfo>> getDataSourceRestrictions() {
        Operation<DataSourceInfo> op = null;
        // The filter exists only for a restricted privilege; otherwise the empty result adds no
        // data source filter.
        if (restricted) {
            ResourceRestrictions rr = new ResourceRestrictions();
            // Merges the inherited excludingRestrictions with the privilege's own restrictions,
            // which getQuery then turns into a condition on device TAGS.
            rr.addRestrictions(excludingRestrictions, privilege.getRestrictions());
            // The tag condition is joined through the data source's PARENT field, so a data source
            // matches when its parent device matches the tags.
            op = (Operation) DataSourceInfo.Field.PARENT.join(rr.getQuery((DbField) DeviceInfo.Field.TAGS));
        }
        return Optional.ofNullable(op);
    }

    @Override
    public Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions() {
        // Joins the session filter through each behavior's ANALYTIC_SESSION, so behaviors are
        // filtered exactly when sessions are, and the result is empty when not restricted.
        return getAnalyticSessionRestrictions()
                .map(((DbField) (Object) AnalyticBehaviorInfo.Field.ANALYTIC_SESSION)::join);
    }

    @Override
    public Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions() {
        Operation<AnalyticSessionInfo> op = null;
        if (restricted) {
            ResourceRestrictions rr = new ResourceRestrictions();
            rr.addRestrictions(excludingRestrictions, privilege.getRestrictions());
            // Built the same way as the data source filter, but joined through ANALYTIC_DEVICE, so
            // a session matches when its analytic device carries matching tags.
            op = (Operation) AnalyticSessionInfo.Field.ANALYTIC_DEVICE.join(rr.getQuery((DbField) DeviceInfo.Field.TAGS));
        }
        return Optional.ofNullable(op);
    }
}
