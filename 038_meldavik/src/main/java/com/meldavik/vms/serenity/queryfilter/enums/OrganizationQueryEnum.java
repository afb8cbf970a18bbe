/*
 * Defines the two query parameters for organization listings, id and name. Each is a plain
 * DbFilter on an OrganizationInfo field that compares the raw string value. Both are accepted in
 * the q filter, and only name can be sorted on.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.vxs.db.types.OrganizationInfo;

import java.util.Locale;

/**
 * This enum defines the possible query filter parameters for the organization query string.
 */
public enum OrganizationQueryEnum implements QueryEnum {

    ID(new DbFilter<>(OrganizationInfo.Field.ID), false, true),
    NAME(new DbFilter<>(OrganizationInfo.Field.NAME), true, true);

    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;

    /**
     * The arguments arrive as (filter, sortable, qFilterable), so NAME's first true makes it
     * sortable.
     */
    OrganizationQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        // Locale.US makes the result "id" or "name" whatever the default locale is.
        return this.name().toLowerCase(Locale.US);
    }

}
