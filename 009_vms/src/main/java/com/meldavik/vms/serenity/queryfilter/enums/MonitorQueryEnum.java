/*
 * Query parameters for monitors, each a QueryFilter with sortable and q-filter flags exposed by
 * the accessors. Apart from _SYSTEM_ID, which uses POST_FILTER, they are DbFilters on MonitorInfo
 * fields.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.MonitorInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum MonitorQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    MODIFIED_SINCE(new DbFilter<>(MonitorInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(MonitorInfo.Field.NAME), true, true),
    /**
     * NUMBER converts the text with Integer.valueOf, so "7" compares as the integer 7 rather than
     * as a string, while NAME keeps the text as it is.
     */
    NUMBER(new DbFilter<>(MonitorInfo.Field.NUMBER, Integer::valueOf), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private MonitorQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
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
        // Locale.US fixes the lower-casing, giving "modified_since" for MODIFIED_SINCE on any
        // default locale.
        return name().toLowerCase(Locale.US);
    }
}
