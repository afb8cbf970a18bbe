/*
 * Query parameters for manual recordings. Every constant uses QueryFilter.POST_FILTER, so none
 * carries a database field, and they differ only in their sortable and q-filter flags, read
 * through the accessors.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;

import java.util.Locale;

public enum ManualRecordingQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    DATA_SOURCE_ID(QueryFilter.POST_FILTER, true, true),
    ID(QueryFilter.POST_FILTER, false, true),
    MODIFIED_SINCE(QueryFilter.POST_FILTER, false, false),
    OWNER(QueryFilter.POST_FILTER, true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private ManualRecordingQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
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
        // Locale.US keeps names such as DATA_SOURCE_ID mapping to "data_source_id" regardless of
        // the default locale.
        return name().toLowerCase(Locale.US);
    }
}
