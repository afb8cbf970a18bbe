package com.meldavik.vms.serenity.queryfilter;

import com.meldavik.vms.db.api.DbField;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.SystemInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

/**
 * The "_system_id" parameter of a type that also holds rows of member systems: rows of a member
 * name its SystemInfo, local rows name none.
 *
 * @param <DbT> the stored type queried
 */
public class SystemFilter<DbT> implements AdvDbFilter<DbT> {

    private final DbField<DbT> systemField;

    /**
     * @param systemField the type's join to SystemInfo
     */
    public SystemFilter(DbField<DbT> systemField) {
        this.systemField = systemField;
    }

    @Override
    public Operation<DbT> filterFor(UserInfo currentUser, String value) {
        Operation<DbT> ofSystem = systemField.join(SystemInfo.Field.ID.isEqualTo(value));
        if (SystemIdProvider.getSystemId().equals(value)) {
            // The local system's rows carry no system.
            return Query.or(systemField.doesNotExist(), ofSystem);
        }
        return ofSystem;
    }
}
