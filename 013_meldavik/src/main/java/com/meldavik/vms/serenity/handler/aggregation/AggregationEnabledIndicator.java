/*
 * Reports whether this system may use aggregation. On Linux the answer is always yes. On other
 * systems it is yes only if the datastore holds a non-expired license feature whose name is one of
 * the aggregation-enabling features. The flag is computed in activate and again after each
 * LicenseFeatureInfo insert, through a hook registered in the constructor, while
 * hasAggregationCapability only reads it. The AtomicBoolean carries the latest value between the
 * hook, activation and readers.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbHook;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.commons.lang3.SystemUtils;

@Component
public class AggregationEnabledIndicator {
    private final DataStore datastore;
    private final Query<LicenseFeatureInfo> query;
    private final AtomicBoolean aggCapable;

    @Inject
    public AggregationEnabledIndicator(DataStore datastore) {
        this.datastore = datastore;

        // Starts false, so off Linux the answer is false until activate or the insert hook first
        // runs set().
        this.aggCapable = new AtomicBoolean();
        this.query = Query.and(
                LicenseFeatureInfo.Field.NAME.isIn(FeatureName.AGGREGATION_ENABLING_FEATURES),
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false));

        // Only postInsert is overridden, so the flag is recomputed when license rows are inserted.
        datastore.registerDbHook(LicenseFeatureInfo.class, new DbHook<LicenseFeatureInfo>() {
            @Override
            public void postInsert(LicenseFeatureInfo entity) {
                AggregationEnabledIndicator.this.set();
            }
        });
    }

    @Activate
    public void activate() {
        set();
    }

    public boolean hasAggregationCapability() {
        // On Linux the stored flag is ignored entirely.
        if (SystemUtils.IS_OS_LINUX) {
            return true;
        }

        return aggCapable.get();
    }

    /**
     * Takes any one row matching both conditions; the row's presence alone decides the flag, and
     * an empty result sets it to false.
     */
    private void set() {
        LicenseFeatureInfo licenseFeature = datastore.readOne(LicenseFeatureInfo.class, query).orElse(null);

        aggCapable.set(licenseFeature != null);
    }

}
