/*
 * Lists the data-storage query parameters with their sortable and validForQFilter flags; every
 * constant shares QueryFilter.POST_FILTER, so none carries a field-specific database filter.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;

import java.util.Locale;

public enum DataStorageQueryEnum implements QueryEnum {
    _LAST_MODIFIED(QueryFilter.POST_FILTER, true, true),
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    ID(QueryFilter.POST_FILTER, true, true),
    /**
     * The only constant refused by validForQFilter, and with _SYSTEM_ID one of the two that are
     * not sortable.
     */
    MODIFIED_SINCE(QueryFilter.POST_FILTER, false, false),
    NAME(QueryFilter.POST_FILTER, true, true),
    TYPE(QueryFilter.POST_FILTER, true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    DataStorageQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        // Locale.US keeps the lowercasing locale-independent, so _LAST_MODIFIED becomes
        // _last_modified.
        return this.name().toLowerCase(Locale.US);
    }

}
