package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;

import java.util.Locale;

/**
 * Drivers are not stored in the database: every key is tested on the translated drivers, by the
 * driver field of the same name.
 */
public enum DriverQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    NAME(QueryFilter.POST_FILTER, true, true),
    TYPE(QueryFilter.POST_FILTER, true, true),
    VENDOR(QueryFilter.POST_FILTER, true, true),
    VERSION(QueryFilter.POST_FILTER, true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private DriverQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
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
        return name().toLowerCase(Locale.US);
    }
}
