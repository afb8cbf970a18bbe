/*
 * Declares the query keys for device assignments, each pairing a QueryFilter with a sortable flag
 * and a q-filter flag, and each exposed through getName as its lower-case constant name. Only
 * _LAST_MODIFIED is sortable, and only _LAST_MODIFIED and _SYSTEM_ID are valid in a q-filter.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.queryfilter.SystemFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum DeviceAssignmentQueryEnum implements QueryEnum {

    _LAST_MODIFIED(new DbFilter<>(DeviceAssignmentInfo.Field.LAST_MODIFIED, DateTime::new), true, true),
    _SYSTEM_ID(new SystemFilter<>(DeviceAssignmentInfo.Field.SYSTEM), false, true),
    /**
     * Takes the shared QueryFilter.IMPLEMENTED_BY_HANDLER constant rather than a condition built
     * here.
     */
    DATA_SOURCE_ID(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),
    /**
     * Both id keys join to the linked record and compare its id: DATA_STORAGE_ID goes through
     * DATA_STORAGE to DataStorageInfo, and DEVICE_ID goes through CAMERA to DeviceInfo.
     */
    DATA_STORAGE_ID(new DbFilter<>(new JoinField(DeviceAssignmentInfo.Field.DATA_STORAGE,
            DataStorageInfo.class, DataStorageInfo.Field.ID)), false, false),
    DEVICE_ID(new DbFilter<>(new JoinField(DeviceAssignmentInfo.Field.CAMERA, DeviceInfo.class, DeviceInfo.Field.ID)), false, false),
    /**
     * GT keeps only assignments changed strictly after the parsed time.
     */
    MODIFIED_SINCE(new DbFilter<>(DeviceAssignmentInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false);

    private QueryFilter filter;
    private boolean qFilterable;

    DeviceAssignmentQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    @Override
    public QueryFilter getFilter() {
        return filter;
    }

    private boolean sortable;

    @Override
    public boolean isSortable() {
        return sortable;
    }

    @Override
    public boolean validForQFilter() {
        return qFilterable;
    }

    @Override
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
