/*
 * Implements Permission directly, not through PermissionBase, to grant unrestricted access. It
 * lists no restricted privileges and returns one fixed priority for every request. It also marks
 * the restrictions as allowing all resources and permits every report type.
 */
package com.meldavik.vms.permissions.internal;

import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Stream;

public class AdminPermission implements Permission {

    @Override
    public Stream<PrivilegeInfo> getRestrictedPrivilegesFor(ResourceTypeEnum resourceType) {
        // An empty stream means no privilege restricts any resource type for this holder.
        return Stream.empty();
    }

    @Override
    public int getPriority(ResourceTypeEnum resourceType,
                           Optional<Object> resource,
                           Optional<String> resourceId,
                           Optional<String> parentId,
                           CrudOperationEnum op) {
        // The value is the constant 1 whatever the type, resource, ids or operation.
        return 1;
    }

    @Override
    public void getResourceRestrictions(ResourceTypeEnum type, ResourceRestrictions resourceRestrictions) {
        // Every resource of every type may be seen.
        resourceRestrictions.setAllowsAll();
    }

    @Override
    public Stream<ReportTypeEnum> getPermittedReportTypes() {
        // Every value of ReportTypeEnum is streamed, so a report type added to the enum is
        // permitted automatically.
        return Arrays.stream(ReportTypeEnum.values());
    }

}
