/*
 * Query parameters for Ptz patterns, held as QueryFilter values with sortable and q-filter flags.
 * Both constants use POST_FILTER and are unsortable. They differ only in that _SYSTEM_ID may
 * appear in a q filter while MODIFIED_SINCE may not.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;

import java.util.Locale;

public enum PtzPatternQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    MODIFIED_SINCE(QueryFilter.POST_FILTER, false, false);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private PtzPatternQueryEnum(final QueryFilter filter,
                                final boolean sortable,
                                final boolean qFilterable) {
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
        // Locale.US makes MODIFIED_SINCE become "modified_since" on every default locale.
        return name().toLowerCase(Locale.US);
    }
}
