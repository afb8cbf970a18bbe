/*
 * Query parameters for roles. _SYSTEM_ID uses POST_FILTER and the others are DbFilters on RoleInfo
 * fields, each stored with sortable and q-filter flags exposed by the accessors.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.RoleInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum RoleQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    MODIFIED_SINCE(new DbFilter<>(RoleInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    ID(new DbFilter<>(RoleInfo.Field.ID), false, true),
    /**
     * INTERNAL parses with Boolean.valueOf, so "TRUE" or "true" gives true, and any other text,
     * such as "yes", gives false rather than an error.
     */
    INTERNAL(new DbFilter<>(RoleInfo.Field.INTERNAL, Boolean::valueOf), true, true),
    NAME(new DbFilter<>(RoleInfo.Field.NAME), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private RoleQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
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
        // Locale.US keeps ID mapping to "id" even under a Turkish default locale, which would
        // otherwise produce a dotless i.
        return name().toLowerCase(Locale.US);
    }
}
