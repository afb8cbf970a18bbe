package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.MemberStateEnum;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.MemberInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Query keys for member systems (aggregation); each constant pairs a filter with its sort and q
 * filter flags.
 */
public enum MemberQueryEnum implements QueryEnum {
    _LAST_MODIFIED(new DbFilter<>(MemberInfo.Field.LAST_MODIFIED, DateTime::new), true, false),
    /**
     * A member is named by the id of its system.
     */
    ID(new DbFilter<>(new JoinField<>(MemberInfo.Field.SYSTEM, SystemInfo.class, SystemInfo.Field.ID)), false, true),
    HOST(new DbFilter<>(MemberInfo.Field.HOST, Host::new), true, true),
    MODIFIED_SINCE(new DbFilter<>(MemberInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),
    NAME(new DbFilter<>(new JoinField<>(MemberInfo.Field.SYSTEM, SystemInfo.class, SystemInfo.Field.NAME)), true, true),
    PORT(new DbFilter<>(MemberInfo.Field.PORT, Integer::valueOf), true, true),
    STATE(new DbFilter<>(MemberInfo.Field.STATE, MemberStateEnum::fromString), true, true),
    USERNAME(new DbFilter<>(MemberInfo.Field.USERNAME), true, true);

    private QueryFilter filter;
    private boolean sortable;
    private boolean qFilterable;

    MemberQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
