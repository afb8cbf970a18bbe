/*
 * Maps the drawing query parameters to their QueryFilter, sortable flag and validForQFilter flag:
 * _SYSTEM_ID shares QueryFilter.POST_FILTER, while MODIFIED_SINCE and NAME wrap DrawingInfo fields
 * in DbFilter.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DrawingInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum DrawingQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    /**
     * Strict GT: a drawing modified exactly at the given instant is excluded; the text is parsed
     * by Joda's DateTime constructor.
     */
    MODIFIED_SINCE(new DbFilter<>(DrawingInfo.Field.LAST_MODIFIED,  DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(DrawingInfo.Field.NAME), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    DrawingQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        // Locale.US keeps the lowercasing locale-independent, so NAME becomes name.
        return this.name().toLowerCase(Locale.US);
    }
}
