package com.meldavik.vms.licensing;

import com.meldavik.vms.business.api.FeatureName;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * Tells whether analytic (TrafficXpert) sessions may be created: only while the system holds the
 * TrafficXpert feature that installed TrafficXpert licences are merged into, not expired, not
 * trashed, and with an expiry still ahead.
 */
@Component
public class AnalyticSessionsEnabledIndicator {
    private final DataStore dataStore;

    @Inject
    public AnalyticSessionsEnabledIndicator(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public boolean hasActiveLicense() {
        return dataStore.readOne(LicenseFeatureInfo.class, Query.and(
                LicenseFeatureInfo.Field.NAME.isEqualTo(FeatureName._TRAFX_V1_LIC_ABSTRACT.toString()),
                LicenseFeatureInfo.Field.EXPIRED.isEqualTo(false),
                LicenseFeatureInfo.Field.TRASHED.isEqualTo(false),
                Query.or(
                        LicenseFeatureInfo.Field.EXPIRATION.doesNotExist(),
                        LicenseFeatureInfo.Field.EXPIRATION.greaterThan(DateTime.now()))))
                .isPresent();
    }
}
