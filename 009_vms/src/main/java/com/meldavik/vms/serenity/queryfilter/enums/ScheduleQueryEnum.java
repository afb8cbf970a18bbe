/*
 * Query parameters for schedules, each a QueryFilter plus sortable and q-filter flags returned by
 * the accessors. _SYSTEM_ID uses POST_FILTER and the rest are DbFilters on ScheduleInfo fields.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.ScheduleInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum ScheduleQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    ID(new DbFilter<>(ScheduleInfo.Field.ID), true, true),
    /**
     * For schedules, MODIFIED_SINCE targets the MODIFIED_TIME field. The value is parsed as a Joda
     * DateTime and compared with GT, so the given instant itself is excluded.
     */
    MODIFIED_SINCE(new DbFilter<>(ScheduleInfo.Field.MODIFIED_TIME, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(ScheduleInfo.Field.NAME), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private ScheduleQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    @Override
    public QueryFilter getFilter() {
        return this.filter;
    }

    @Override
    public boolean isSortable() {
        return this.sortable;
    }

    @Override
    public boolean validForQFilter() {
        return this.qFilterable;
    }

    @Override
    public String getName() {
        // Locale.US gives "name" for NAME on any default locale.
        return name().toLowerCase(Locale.US);
    }
}
