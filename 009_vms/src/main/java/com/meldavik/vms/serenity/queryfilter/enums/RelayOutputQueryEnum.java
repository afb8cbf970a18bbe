/*
 * Query parameters for relay outputs, each a QueryFilter with sortable and q-filter flags read
 * through the accessors. Every constant except _SYSTEM_ID, which uses POST_FILTER, is a DbFilter
 * on a RelayOutputInfo field.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.RelayStateEnum;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.RelayOutputInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum RelayOutputQueryEnum implements QueryEnum {
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),
    ID(new DbFilter<>(RelayOutputInfo.Field.ID), true, true),
    MODIFIED_SINCE(new DbFilter<>(RelayOutputInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(RelayOutputInfo.Field.NAME), true, true),
    /**
     * STATE converts the text with RelayStateEnum.fromString before comparing. MODIFIED_SINCE
     * parses a Joda DateTime and uses GT, so only later modifications count.
     */
    STATE(new DbFilter<>(RelayOutputInfo.Field.STATE, RelayStateEnum::fromString), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    private RelayOutputQueryEnum(final QueryFilter filter, final boolean sortable, final boolean qFilterable) {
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
        // Locale.US pins the lower-casing, so STATE yields "state" on any default locale.
        return name().toLowerCase(Locale.US);
    }
}
