package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.RuleInfo;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Query keys for rules; each constant pairs a filter with its sort and q filter flags.
 */
public enum RuleQueryEnum implements QueryEnum {
    _LAST_MODIFIED(new DbFilter<>(RuleInfo.Field.LAST_MODIFIED, DateTime::new), true, false),
    ENABLED(new DbFilter<>(RuleInfo.Field.ENABLED, Boolean::valueOf), true, true),
    ID(new DbFilter<>(RuleInfo.Field.ID), true, true),
    MODIFIED_SINCE(new DbFilter<>(RuleInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(RuleInfo.Field.NAME), true, true),
    /**
     * The number is the stored primary key.
     */
    NUMBER(new DbFilter<>(RuleInfo.Field.RULE_ID, Long::valueOf), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    RuleQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
