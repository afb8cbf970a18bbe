package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;

import java.util.Locale;

/**
 * The query parameters of a data source's clips (the time range searched, the record type, the
 * retention priority, the sort order and the page size), by their names in lower case. The clips
 * handlers read and apply each of them themselves, and the aggregation handlers forward them to
 * the member that records the data source.
 */
public enum ClipQueryEnum implements QueryEnum {
    SEARCH_START_TIME,
    SEARCH_END_TIME,
    EVENT,
    PRIORITY,
    SORT,
    COUNT;

    @Override
    public QueryFilter getFilter() {
        return QueryFilter.IMPLEMENTED_BY_HANDLER;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public boolean validForQFilter() {
        return false;
    }

    @Override
    public String getName() {
        return name().toLowerCase(Locale.US);
    }
}
