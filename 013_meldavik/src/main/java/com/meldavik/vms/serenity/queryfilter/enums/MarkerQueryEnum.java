/*
 * Defines the query parameters accepted for markers. Each parameter is paired with a filter that
 * turns a request value into a database condition, plus two flags: whether results can be sorted
 * on it and whether it may appear in a q filter. The two resource parameters join through the
 * marker's reference to a resource-reference record. getName lowercases the constant with
 * Locale.US, so LAYER_NAME is exposed as "layer_name".
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.AdvDbFilter;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.LocalOnlySystemFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.MarkerInfo;
import com.meldavik.vms.vxs.db.types.ResourceRefInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum MarkerQueryEnum implements QueryEnum {

    _SYSTEM_ID(new LocalOnlySystemFilter<>(), false, true),

    ID(new DbFilter<MarkerInfo>(MarkerInfo.Field.ID), true, true),

    /**
     * The value is parsed with DateTime's constructor and compared with greater-than, so only
     * markers modified strictly after that instant match.
     */
    MODIFIED_SINCE(new DbFilter<MarkerInfo>(MarkerInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),

    RESOURCE_ID(new ResourceFilter(), false, false),

    RESOURCE_TYPE(new ResourceTypeFilter(), false, false),

    LAYER_NAME(new DbFilter<MarkerInfo>(MarkerInfo.Field.LAYER_NAME), true, true);

    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;

    /**
     * The constructor takes sortable before qFilterable, in the same order as each constant's
     * trailing booleans. For example, ID is both sortable and q-filterable, and MODIFIED_SINCE is
     * neither.
     */
    private MarkerQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    private static class ResourceFilter implements AdvDbFilter<MarkerInfo> {

        @Override
        public Operation<MarkerInfo> filterFor(UserInfo currentUser, String value) {
            // Matches markers whose reference joins to a resource reference with the given id. The
            // cast drops the join's generic type so it fits the declared return type.
            return (Operation) MarkerInfo.Field.REFERENCE.join(ResourceRefInfo.Field.ID.isEqualTo(value));
        }
    }

    private static class ResourceTypeFilter implements AdvDbFilter<MarkerInfo> {

        @Override
        public Operation<MarkerInfo> filterFor(UserInfo currentUser, String value) {

            return (Operation) MarkerInfo.Field.REFERENCE.join(ResourceRefInfo.Field.TYPE.isEqualTo(ResourceTypeEnum.fromString(value)));
        }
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
