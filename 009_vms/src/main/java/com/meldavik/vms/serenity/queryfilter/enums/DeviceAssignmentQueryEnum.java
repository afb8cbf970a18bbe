/*
 * Maps device-assignment query parameters to their QueryFilter plus sortable and validForQFilter
 * flags, with names taken from getName as lowercased constant names. The two last-modified
 * constants filter DeviceAssignmentInfo.Field.LAST_MODIFIED, parsing the string with Joda's
 * DateTime constructor.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum DeviceAssignmentQueryEnum implements QueryEnum {
    /**
     * Unlike _LAST_MODIFIED in the device and data-source enums, this one converts its value to
     * DateTime and is accepted by validForQFilter.
     */
    _LAST_MODIFIED(new DbFilter<>(DeviceAssignmentInfo.Field.LAST_MODIFIED, DateTime::new), true, true),
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    /**
     * Holds the shared QueryFilter.IMPLEMENTED_BY_HANDLER marker, is not sortable and is refused
     * by validForQFilter.
     */
    DATA_SOURCE_ID(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),
    MODIFIED_SINCE(new DbFilter<>(DeviceAssignmentInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT),
                   false, false);


    private QueryFilter filter;
    private boolean sortable;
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
        return this.name().toLowerCase(Locale.US);
    }
}
