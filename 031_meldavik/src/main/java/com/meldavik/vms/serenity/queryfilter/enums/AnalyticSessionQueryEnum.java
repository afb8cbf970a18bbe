/*
 * Declares the query keys for analytic sessions, each pairing a QueryFilter with the sortable and
 * q-filter flags that isSortable and validForQFilter return, and each exposed through getName as
 * its lower-case constant name. Every key is q-filterable and none is sortable.
 */
package com.meldavik.vms.serenity.queryfilter.enums;

import com.meldavik.vms.db.api.JoinField;
import com.meldavik.vms.serenity.queryfilter.DbFilter;
import com.meldavik.vms.serenity.queryfilter.QueryEnum;
import com.meldavik.vms.serenity.queryfilter.QueryFilter;
import com.meldavik.vms.util.expressions.OperatorEnum;
import com.meldavik.vms.vxs.db.types.AnalyticSessionInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Locale;

import org.joda.time.DateTime;

public enum AnalyticSessionQueryEnum implements QueryEnum {

    _LAST_MODIFIED(new DbFilter<>(AnalyticSessionInfo.Field.LAST_MODIFIED), false, true),
    /**
     * The GT operator returns only sessions modified strictly after the parsed DateTime.
     */
    MODIFIED_SINCE(new DbFilter<>(AnalyticSessionInfo.Field.LAST_MODIFIED, DateTime::new, OperatorEnum.GT), false, true),
    ID(new DbFilter<>(AnalyticSessionInfo.Field.ID), false, true),
    /**
     * Both join keys compare the id on the linked record: DATA_SOURCE_ID follows DATA_SOURCE to
     * DataSourceInfo, and DEVICE_ID follows ANALYTIC_DEVICE to DeviceInfo.
     */
    DATA_SOURCE_ID(new DbFilter<>(new JoinField(AnalyticSessionInfo.Field.DATA_SOURCE, DataSourceInfo.class, DataSourceInfo.Field.ID)), false, true),
    DEVICE_ID(new DbFilter<>(new JoinField(AnalyticSessionInfo.Field.ANALYTIC_DEVICE, DeviceInfo.class, DeviceInfo.Field.ID)), false, true);

    private QueryFilter filter;
    private boolean qFilterable;

    AnalyticSessionQueryEnum(QueryFilter filter, boolean sortable, boolean qFilterable) {
        this.filter = filter;
        this.sortable = sortable;
        this.qFilterable = qFilterable;
    }

    @Override
    public QueryFilter getFilter() {
        return filter;
    }

    private boolean sortable;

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
        // Locale.US makes DATA_SOURCE_ID map to "data_source_id" regardless of the default locale.
        return name().toLowerCase(Locale.US);
    }
}
