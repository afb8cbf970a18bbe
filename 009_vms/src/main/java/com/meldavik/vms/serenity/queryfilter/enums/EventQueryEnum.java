/*
 * Query parameters accepted for events. Each constant bundles the filter that applies it, whether
 * results may be sorted by it, and whether it is valid in a q filter. Most constants wrap a
 * DbFilter over an EventInfo field, with an optional converter from the raw string and an optional
 * operator. _SYSTEM_ID and NOTIFIES use the shared QueryFilter.POST_FILTER or
 * IMPLEMENTED_BY_HANDLER values instead of a DbFilter. The accessors return the stored values, and
 * getName gives the lower-case form of the constant name.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.AckStateEnum;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.EventInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum EventQueryEnum implements QueryEnum {
    _LAST_MODIFIED(new DbFilter<>(EventInfo.Field.LAST_MODIFIED), true, false),
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    ACK_STATE(new DbFilter<>(EventInfo.Field.ACK_STATE, AckStateEnum::fromString), true, true),
    ACK_USER(new DbFilter<>(EventInfo.Field.ACK_USER_NAME), true, true),
    GENERATOR_DEVICE_ID(new DbFilter<>(EventInfo.Field.GENERATOR_ID), true, true),
    ID(new DbFilter<>(EventInfo.Field.ID), false, true),
    /**
     * MODIFIED_SINCE and the two SEARCH_*_TIME entries parse the value with Joda's DateTime string
     * constructor and compare with GT, LTE or GTE. Together, SEARCH_START_TIME and SEARCH_END_TIME
     * bound TIME inclusively at both ends. MODIFIED_SINCE shares LAST_MODIFIED with _LAST_MODIFIED
     * but compares strictly.
     */
    MODIFIED_SINCE(new DbFilter<>(EventInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NOTIFIES(QueryFilter.IMPLEMENTED_BY_HANDLER, false, false),
    SEARCH_END_TIME(new DbFilter<>(EventInfo.Field.TIME, DateTime::new, OperatorEnum.LTE), false, false),
    SEARCH_START_TIME(new DbFilter<>(EventInfo.Field.TIME, DateTime::new, OperatorEnum.GTE), false, false),
    SEVERITY(new DbFilter<>(EventInfo.Field.SEVERITY, Integer::valueOf), true, true),
    SITUATION_TYPE(new DbFilter<>(EventInfo.Field.SITUATION_TYPE), true, true),
    SOURCE_DEVICE_ID(new DbFilter<>(EventInfo.Field.SOURCE_ID), true, true),
    SOURCE_USER_NAME(new DbFilter<EventInfo>(EventInfo.Field.SOURCE_USER_NAME), true, true),
    TIME(new DbFilter<>(EventInfo.Field.TIME, DateTime::new), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private EventQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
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
