package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.AnalyticBehaviorTypeEnum;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Query keys for analytic behaviors; each constant pairs a filter with its sort and q filter flags.
 */
public enum AnalyticBehaviorQueryEnum implements QueryEnum {
    _LAST_MODIFIED(new DbFilter<>(AnalyticBehaviorInfo.Field.LAST_MODIFIED, DateTime::new), true, false),
    BEHAVIOR_TYPE(new DbFilter<>(AnalyticBehaviorInfo.Field.BEHAVIOR_TYPE, AnalyticBehaviorTypeEnum::fromString), true, true),
    ENABLED(new DbFilter<>(AnalyticBehaviorInfo.Field.ENABLED, Boolean::valueOf), true, true),
    ID(new DbFilter<>(AnalyticBehaviorInfo.Field.ID), true, true),
    MODIFIED_SINCE(new DbFilter<>(AnalyticBehaviorInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(AnalyticBehaviorInfo.Field.NAME), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    AnalyticBehaviorQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        return name().toLowerCase(Locale.US);
    }
}
