/*
 * Maps each data-object query parameter to the QueryFilter that applies it, plus the sortable and
 * validForQFilter flags that callers read. CLIENT_TYPE and MODIFIED_SINCE go through DbFilter on
 * DataObjectInfo fields, _SYSTEM_ID and OWNER share QueryFilter.POST_FILTER, and OWNED uses the
 * nested OwnedFilter. getName exposes each constant as its lowercased name.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DataObjectInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum DataObjectQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    CLIENT_TYPE(new DbFilter<>(DataObjectInfo.Field.CLIENT_TYPE), true, true),
    MODIFIED_SINCE(new DbFilter<>(DataObjectInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT),
                   false, false),
    OWNED(new OwnedFilter(), false, false),
    OWNER(QueryFilter.POST_FILTER, true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    DataObjectQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        return this.name().toLowerCase(Locale.US);
    }

    /**
     * Turns the owned parameter into an existence test on OWNER instead of a value comparison.
     */
    private static class OwnedFilter implements AdvDbFilter<DataObjectInfo> {
        @Override
        public Operation<DataObjectInfo> filterFor(UserInfo currentUser, String value) {
            // Boolean.parseBoolean is true only for "true" in any letter case, so "yes", "1", an
            // empty string or null all select objects with no owner.
            return Boolean.parseBoolean(value)
                    ? DataObjectInfo.Field.OWNER.exists()
                    : DataObjectInfo.Field.OWNER.doesNotExist();
        }
    }
}
