package com.meldavik.vms.serenity.handler.events;

import com.meldavik.vms.db.api.DataCache;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.vxs.db.types.AnalyticsConfigInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

/**
 * Cache helper that keys analytics configurations by the id of the data source they configure.
 */
public class AnalyticsConfigCacheHelper implements DataCache.Helper<String, AnalyticsConfigInfo> {

    @Override
    public String getKey(AnalyticsConfigInfo entity) {
        return entity.getDataSource().getId();
    }

    @Override
    public Operation<AnalyticsConfigInfo> getOp(String key) {
        return AnalyticsConfigInfo.Field.DATA_SOURCE.join(DataSourceInfo.Field.ID.isEqualTo(key));
    }

    @Override
    public String serializeKey(String key) {
        return key;
    }

    @Override
    public String deserializeKey(String str) {
        return str;
    }
}
