/*
 * Spends the day count of an incoming support-extension feature across existing support features,
 * each time extending whichever one currently expires first. apply picks the pro or enterprise
 * support names and loads every untampered matching feature that has an expiration into a priority
 * queue ordered by expiration. It repeatedly polls the earliest entry and pushes it back with a
 * later expiration. At the end it writes through the DAO only the expirations that changed.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureName;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.SupExtensionApplier;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupExtensionApplierImpl implements SupExtensionApplier {

    private static final Logger log = LoggerFactory.getLogger(SupExtensionApplierImpl.class);
    private final LicensingDao licensingDao;
    
    @Inject
    SupExtensionApplierImpl(LicensingDao licensingDao) {
        this.licensingDao = licensingDao;
    }
    
    /**
     * Queue element pairing a feature with its working expiration, ordered by that instant and
     * then by feature id, so equal instants still order deterministically. instant may change only
     * while the entry is out of the queue, as apply does between poll and add.
     */
    private static class FeatureEntry implements Comparable<FeatureEntry> {
        Instant instant;
        Feature feature;
        
        public FeatureEntry(Feature feature) {
            this.feature = feature;
            // get() needs an expiration to be present; apply filters out features without one
            // before building entries.
            this.instant = feature.getExpirationTime().get();
        }
        
        @Override
        public int compareTo(FeatureEntry o) {
            if(instant.equals(o.instant)) {
                return feature.getId().compareTo(o.feature.getId());
            }
            else {
                return instant.compareTo(o.instant);
            }
        }
    }
    
    @Override
    public void apply(Feature feature) {
        
        //If there are no matching sup features, this is a no-op.
        
        Set<FeatureName> sups = (feature.getFeatureName() == FeatureName.P2_SUP_EXT_1C1D) ?
                FeatureName.getProSupFeatureNames() :
                    FeatureName.getEntSupFeatureNames();
        
        // The name P2_SUP_EXT_1C1D selects the pro support names; any other feature name selects
        // the enterprise ones.
        PriorityQueue<FeatureEntry> supFeaturesByExpirationDate = new PriorityQueue<>();
        
        licensingDao.getLicenses()
        			.stream()
                    .flatMap(li -> li.getFeatures().stream())
                    .filter(f -> sups.contains(f.getFeatureName()))
                    .filter(f -> f.getExpirationTime().isPresent())
                    .filter(Feature::isNoTampering)
                    .map(FeatureEntry::new)
                    .forEach(supFeaturesByExpirationDate::add);
        
        // A missing count is treated as zero. Like a negative count or an empty queue, it ends the
        // call with no DAO writes.
        int daysToAdd = feature.getCount().orElse(0);
        if(daysToAdd <= 0 || supFeaturesByExpirationDate.size() == 0) {
        	//nothing to do
        	return;
        }
        
        while(daysToAdd > 0) {
            FeatureEntry entry = supFeaturesByExpirationDate.poll();
            Instant featureExpiration = entry.instant;
            Feature featureToUpdate = entry.feature;
            // A feature's count is the cost of one extra day on it. A feature without a count
            // costs Integer.MAX_VALUE, so it only ever gets the fractional branch.
            int countOnFeature = featureToUpdate.getCount().orElse(Integer.MAX_VALUE);

            // Example: 10 days to add, with feature A (count 4) expiring at T and B (count 2) at
            // T+2d. A gets one day (6 left), then another (2 left), and now ties with B at T+2d.
            // If A's id sorts first, 2 < 4, so A gets 2 days of millis divided by 4, which is
            // 43,200,000 ms, ending at T+2.5d.
            if(daysToAdd >= countOnFeature) {
                log.info("Adding one day to {}", feature.getId());
                featureExpiration = featureExpiration.plus(1, ChronoUnit.DAYS);
                daysToAdd -= countOnFeature;
            }
            else {
                // Leftover days too few for a whole day on this feature become a proportional
                // fraction of a day. The remainder of the integer division is dropped, as the log
                // reports.
                long remainingInMillis = TimeUnit.DAYS.toMillis(daysToAdd);
                long millisPerCount = remainingInMillis / countOnFeature;
                featureExpiration = featureExpiration.plus(millisPerCount, ChronoUnit.MILLIS);
                daysToAdd = 0;
                log.info("Added {} millis to {}, {} wasted millis", millisPerCount, feature.getId(), remainingInMillis%countOnFeature);
            }
            
            entry.instant = featureExpiration;
            // Re-adding the entry after changing its instant keeps the queue ordered by the new
            // expiration.
            supFeaturesByExpirationDate.add(entry);
        }
        
        //Do all the db updates here
        for(FeatureEntry entry : supFeaturesByExpirationDate) {
            Feature thisFeature = entry.feature;
            Instant newExpiration = entry.instant;
            
            // Only entries whose working instant differs from the stored expiration are written,
            // so untouched features cost no DAO call. The queue's iteration order does not matter
            // here.
            if(!thisFeature.getExpirationTime().get().equals(newExpiration)) {
                log.info("Updating expiration for {} to {}", thisFeature.getId(), newExpiration);
                licensingDao.updateExpiration(thisFeature.getId(), newExpiration);
            }
        }
        
    }

    
    
}
