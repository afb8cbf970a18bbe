/*
 * Query parameters for markers, each holding a QueryFilter plus sortable and q-filter flags
 * returned by the accessors. None of the three is sortable. MODIFIED_SINCE is a DbFilter on
 * LAST_MODIFIED, and RESOURCE_ID uses the nested ResourceFilter.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MarkerInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum MarkerQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    /**
     * The value is parsed with Joda's DateTime string constructor and compared with GT, so a
     * marker modified exactly at that instant is excluded.
     */
    MODIFIED_SINCE(new DbFilter<>(MarkerInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    RESOURCE_ID(new ResourceFilter(), false, false);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private MarkerQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    /**
     * Matches markers whose joined data source has an ID equal to the raw value. No converter is
     * applied, so the string is compared as given.
     */
    private static class ResourceFilter implements AdvDbFilter<MarkerInfo> {
        @Override
        public Operation<MarkerInfo> filterFor(final UserInfo currentUser, final String value) {
            return MarkerInfo.Field.DATA_SOURCE.join(
                    DataSourceInfo.Field.ID.isEqualTo(value));
        }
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
