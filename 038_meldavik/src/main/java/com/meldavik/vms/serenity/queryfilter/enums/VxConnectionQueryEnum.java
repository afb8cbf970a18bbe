/*
 * Defines the query parameters for VxConnection listings, each a DbFilter on a VxConnectionInfo
 * field. All five are accepted in the q filter, and every one except ID can be sorted on. STATUS
 * and SYSTEM_HOST convert the string value first, through ConnectionStatusEnum::fromString and
 * Hostname::new. The other three compare the raw string. Names are the constant names in lower
 * case, such as "system_alias".
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.serenity.types.ConnectionStatusEnum;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.vxs.db.types.VxConnectionInfo;

import java.util.Locale;

public enum VxConnectionQueryEnum implements QueryEnum {

    ID(new DbFilter<>(VxConnectionInfo.Field.ID), false, true),
    STATUS(new DbFilter<>(VxConnectionInfo.Field.STATUS, ConnectionStatusEnum::fromString), true, true),
    SYSTEM_ALIAS(new DbFilter<>(VxConnectionInfo.Field.SYSTEM_ALIAS), true, true),
    /**
     * The host is compared as a Hostname built from the value, not as the raw string.
     */
    SYSTEM_HOST(new DbFilter<>(VxConnectionInfo.Field.SYSTEM_HOST, Hostname::new), true, true),
    SYSTEM_NAME(new DbFilter<>(VxConnectionInfo.Field.SYSTEM_NAME), true, true);

    private QueryFilter filter;
    private boolean qFilterable;
    private boolean sortable;

    /**
     * The second argument is sortable and the third qFilterable, which is why ID, passed false
     * then true, can be filtered but not sorted.
     */
    VxConnectionQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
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
        return this.name().toLowerCase(Locale.US);
    }

}
