package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.ReportTypeEnum;
import com.meldavik.vms.vxs.db.types.ReportTemplateInfo;

import java.util.Locale;

/**
 * Query keys for report templates; each constant pairs a filter with its sort and q filter flags.
 */
public enum ReportQueryEnum implements QueryEnum {
    ID(new DbFilter<>(ReportTemplateInfo.Field.ID), true, true),
    NAME(new DbFilter<>(ReportTemplateInfo.Field.NAME), true, true),
    TYPE(new DbFilter<>(ReportTemplateInfo.Field.TYPE, v -> ReportTypeEnum.fromString(v).orElse(ReportTypeEnum.__INVALID)), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    ReportQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
