package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.EventInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Query filters for user lookups. Each filter is referenced by its lower-cased constant name, e.g.
 * FIRST_NAME becomes "first_name".
 */
public enum UserQueryEnum implements QueryEnum {
    /**
     * Specifies if the result of this request should be filtered by systemId
     */
    _SYSTEM_ID(QueryFilter.POST_FILTER, false, true),

    /**
     * The domain associated with the user record.
     */
    DOMAIN(new DbFilter<>(UserInfo.Field.DOMAIN), false, false),

    /**
     * The user's first name.
     */
    FIRST_NAME(new DbFilter<>(UserInfo.Field.FIRST_NAME), true, true),

    /**
     * The user's last name.
     */
    LAST_NAME(new DbFilter<>(UserInfo.Field.LAST_NAME), true, true),

    /**
     * Only entities last modified after the time passed are returned.
     */
    MODIFIED_SINCE(new DbFilter<>(EventInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, false),

    /**
     * The username.
     */
    NAME(new DbFilter<>(UserInfo.Field.NAME_LOWER, true), true, true);

    /**
     * Set once by the constructor and never changed afterwards.
     */
    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;

    /**
     * Construct a new filter enum.
     *
     * @param filter      the filter to use
     * @param sortable    does this filter allow sorting
     * @param qFilterable can this filter be used in a q filter
     */
    UserQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        // The constructor takes sortable before qFilterable, the reverse of the field order.
        // Swapping the two booleans in a constant silently swaps their meanings.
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
        // Locale.US keeps the name independent of the default locale's case rules.
        return name().toLowerCase(Locale.US);
    }
}
