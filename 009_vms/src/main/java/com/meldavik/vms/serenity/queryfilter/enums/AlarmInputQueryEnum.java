/*
 * Maps each alarm-input query parameter to the QueryFilter that applies it, with flags saying
 * whether results can be sorted by it and whether validForQFilter accepts it. Callers match
 * parameters against getName, then apply the result of getFilter.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.AlarmStateEnum;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.AlarmInputInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum AlarmInputQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    ID(new DbFilter<>(AlarmInputInfo.Field.ID), true, true),
    /**
     * Strict GT: an input modified exactly at the given instant is left out; the text is parsed by
     * Joda's DateTime constructor.
     */
    MODIFIED_SINCE(new DbFilter<>(AlarmInputInfo.Field.LAST_MODIFIED,  DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(AlarmInputInfo.Field.NAME), true, true),
    STATE(new DbFilter<>(AlarmInputInfo.Field.STATE, AlarmStateEnum::fromString), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    AlarmInputQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        // Locale.US keeps the lowercasing independent of the default locale, so MODIFIED_SINCE
        // becomes modified_since.
        return this.name().toLowerCase(Locale.US);
    }
}
