/*
 * Gives a settings-level role a fixed set of resource permits, with limits on which devices and
 * related records it can reach. Devices of the ALL_IN_ONE and CORE_SERVER types are excluded in
 * two places: in the per-object check on device and new-device objects, and in the device query
 * filter when the permission is not restricted. When the permission is restricted, data source and
 * analytic session queries are instead narrowed through the tags of their parent or analytic
 * device. Analytic behavior restrictions reuse the session restriction, joined through each
 * behavior's session field.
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
import com.meldavik.vms.serenity.types.ReportTypeEnum;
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
import java.util.stream.Stream;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;

public class SettingsPermission extends PermissionBase {

    /**
     * Collection types (plural names) mostly get READ only, single items mostly get allOps;
     * DATA_SOURCE and DB_BACKUPS get readUpdate. The set is handed to the base constructor
     * unchanged.
     */
    private static final ImmutableSet<Permit> permits = ImmutableSet.of(
            new Permit(ResourceTypeEnum.ANALYTIC_BEHAVIORS, READ),

            new Permit(ResourceTypeEnum.ANALYTIC_BEHAVIOR, allOps),

            new Permit(ResourceTypeEnum.ANALYTIC_CONFIG, allOps),

            new Permit(ResourceTypeEnum.ANALYTIC_SESSIONS, READ),

            new Permit(ResourceTypeEnum.ANALYTIC_SESSION, allOps),

            new Permit(ResourceTypeEnum.CONFIG, allOps),
            new Permit(ResourceTypeEnum.CONFIG_ANALYTIC, allOps),
            new Permit(ResourceTypeEnum.CONFIG_AUTH, allOps),
            new Permit(ResourceTypeEnum.CONFIG_VX_STORAGE, allOps),
            new Permit(ResourceTypeEnum.CONFIG_THERMAL_ETD, allOps),
            new Permit(ResourceTypeEnum.CONFIG_TIME, allOps),

            new Permit(ResourceTypeEnum.DATA_SOURCES, READ),
            new Permit(ResourceTypeEnum.DATA_SOURCE, readUpdate),

            new Permit(ResourceTypeEnum.DATA_SOURCE_CONFIG, allOps),
            new Permit(ResourceTypeEnum.DATA_SOURCE_CONFIG_MOTION, allOps),
            new Permit(ResourceTypeEnum.DATA_SOURCE_CONFIG_PTZ, allOps),
            new Permit(ResourceTypeEnum.DATA_SOURCE_CONFIG_SMART_COMPRESSION, allOps),
            new Permit(ResourceTypeEnum.DATA_SOURCE_CONFIG_VIDEO_ENCODING, allOps),

            new Permit(ResourceTypeEnum.DB_BACKUPS, readUpdate),
            new Permit(ResourceTypeEnum.DB_BACKUP, allOps),

            new Permit(ResourceTypeEnum.DEVICES, READ),
            new Permit(ResourceTypeEnum.DEVICE, allOps),

            new Permit(ResourceTypeEnum.GEOLOCATION, allOps),

			new Permit(ResourceTypeEnum.LOGS, READ),
            new Permit(ResourceTypeEnum.LOG, allOps),

            // Counting objects on the Line 
            new Permit(ResourceTypeEnum.OBJECT_LINE_COUNTER, allOps),

            // Object in a Zone
            new Permit(ResourceTypeEnum.OBJECT_IN_ZONE, allOps),

            // Object going the wrong Way
            new Permit(ResourceTypeEnum.OBJECT_WRONG_WAY_ZONE, allOps)

    );

    /**
     * complementOf holds every DeviceTypeEnum constant except the two listed, so any constant
     * later added to the enum is permitted without editing this line.
     */
    private static final Set<DeviceTypeEnum> PERMITTED_DEVICE_TYPES = EnumSet.complementOf(EnumSet.of(DeviceTypeEnum.ALL_IN_ONE, DeviceTypeEnum.CORE_SERVER));

    public SettingsPermission(PrivilegeInfo privilege, Set<Permission> children) {
        super(privilege, permits, children);
    }

    /**
     * Judges only a concrete resource object: a DeviceInfo or NewDevice passes only if its type is
     * in PERMITTED_DEVICE_TYPES, so a CORE_SERVER device is refused for every op. Any other object
     * is refused only when resourceType is DEVICE, and with no object at all the answer is true,
     * so id-only requests pass here.
     */
    @Override
    protected boolean isPermittedBySubclass(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId, Optional<String> parentId, CrudOperationEnum op, PermitRequest permitRequest) {
        if (resource.isPresent()) {
            Object res = resource.get();
            if (res instanceof DeviceInfo) {
               return PERMITTED_DEVICE_TYPES.contains(((DeviceInfo) res).getType());
            } else if (res instanceof NewDevice) {
                return PERMITTED_DEVICE_TYPES.contains(((NewDevice) res).getType());
            } else {
                return resourceType != ResourceTypeEnum.DEVICE;
            }
        } else {
            return true;
        }
    }

    @Override
    public Optional<Operation<DeviceInfo>> getDeviceRestrictions() {
        Operation<DeviceInfo> op = null;
        // When restricted, op stays null and ofNullable turns it into Optional.empty().
        if (!restricted) {
            op = DeviceInfo.Field.TYPE.isIn(PERMITTED_DEVICE_TYPES);
        }
        return Optional.ofNullable(op);
    }
    
    @Override
    public Optional<Operation<DataSourceInfo>> getDataSourceRestrictions() {
        Operation<DataSourceInfo> op = null;
        if (restricted) {
            // Merges excludingRestrictions with the privilege's own restrictions into one tag
            // query.
            ResourceRestrictions rr = new ResourceRestrictions();
            rr.addRestrictions(excludingRestrictions, privilege.getRestrictions());
            // Joining through PARENT makes a data source match only when its parent device's TAGS
            // satisfy that tag query.
            op = DataSourceInfo.Field.PARENT.join(rr.getQuery(DeviceInfo.Field.TAGS));
        }
        return Optional.ofNullable(op);
    }

    @Override
    public Optional<Operation<AnalyticBehaviorInfo>> getAnalyticBehaviorRestrictions() {
        // An empty session restriction stays empty through map. The cast through Object to a raw
        // DbField lets the session-typed operation be passed to join.
        return getAnalyticSessionRestrictions()
                .map(((DbField) (Object) AnalyticBehaviorInfo.Field.ANALYTIC_SESSION)::join);
    }

    @Override
    public Optional<Operation<AnalyticSessionInfo>> getAnalyticSessionRestrictions() {
        Operation<AnalyticSessionInfo> op = null;
        if (restricted) {
            ResourceRestrictions rr = new ResourceRestrictions();
            rr.addRestrictions(excludingRestrictions, privilege.getRestrictions());
            // Same tag query as for data sources, but joined through the session's ANALYTIC_DEVICE
            // field; the raw casts bridge the generic types of join and getQuery.
            op = (Operation) AnalyticSessionInfo.Field.ANALYTIC_DEVICE.join(rr.getQuery((DbField) DeviceInfo.Field.TAGS));
        }
        return Optional.ofNullable(op);
    }
    
    @Override
    public Stream<ReportTypeEnum> getPermittedReportTypes() {
        // Fixed list, independent of restricted or of the privilege.
        return Stream.of(ReportTypeEnum.CAMERA, ReportTypeEnum.DEVICE, ReportTypeEnum.LINE_COUNT);
    }
}
