package com.meldavik.vms.auth;

import com.meldavik.vms.auth.api.ResourceRestrictions;
import com.meldavik.vms.permissions.Permission;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.vxs.db.types.PrivilegeInfo;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * The limited permissions of a user let in while the datastore is down: reading anything, and the
 * database backup operations (restore, rebuild) that bring the datastore back.
 */
class DbDownPermission implements Permission {

    /**
     * The priority a privilege gets when none is set.
     */
    private static final int PRIORITY = 250;

    @Override
    public Stream<PrivilegeInfo> getRestrictedPrivilegesFor(ResourceTypeEnum resourceType) {
        return Stream.empty();
    }

    @Override
    public int getPriority(ResourceTypeEnum resourceType, Optional<Object> resource, Optional<String> resourceId,
            Optional<String> parentId, CrudOperationEnum op) {
        boolean permitted = op == CrudOperationEnum.READ
                || resourceType == ResourceTypeEnum.DB_BACKUP || resourceType == ResourceTypeEnum.DB_BACKUPS;
        return permitted ? PRIORITY : Integer.MAX_VALUE;
    }

    @Override
    public void getResourceRestrictions(ResourceTypeEnum type, ResourceRestrictions resourceRestrictions) {
        // everything may be read
        resourceRestrictions.setAllowsAll();
    }
}
