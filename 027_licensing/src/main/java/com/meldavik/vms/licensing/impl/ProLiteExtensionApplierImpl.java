/*
 * Extends the expiration of each feature on the lite license by a further 366 days. apply looks
 * the license up by P2_LITE_LICENSE_ACTIVATION_ID and does nothing when it is absent. A tampered
 * license or feature is logged and left alone, and features without an expiration are skipped.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.License;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.ProLiteExtensionApplier;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProLiteExtensionApplierImpl implements ProLiteExtensionApplier {

    private static final Logger log = LoggerFactory.getLogger(ProLiteExtensionApplierImpl.class);
    
    private final LicensingDao licensingDao;
    
    @Inject
    public ProLiteExtensionApplierImpl(LicensingDao licensingDao) {
	this.licensingDao = licensingDao;
    }
    
    @Override
    public void apply() {
	License liteLicense = licensingDao.getLicenseWithActivationId(LicensingConstants.P2_LITE_LICENSE_ACTIVATION_ID).orElse(null);
	
	if(liteLicense != null) {
	    if(liteLicense.isNoTampering()) {
		for(Feature feature : liteLicense.getFeatures()) {
		    if(feature.isNoTampering()) {
			Instant install = feature.getInstallationTime();
			Instant expiration = feature.getExpirationTime().orElse(null);
			
			//Safeguard against a feature being updated twice
			if(expiration != null && install.until(expiration, ChronoUnit.DAYS) > (LicensingConstants.DEFAULT_PRO_LITE_EXPIRATION_DAYS + 5)) {
			    log.error("Can't update lite feature [{}], it has already been extended", feature);
			    continue;
			}
			
			// Example: a feature installed at T and expiring at T+366 days spans 366 days, which
			// is not above 371, so it moves to T+732. On a later run the span is 732, and the
			// check above skips it.
			if(expiration != null) {
			    // 366 equals DEFAULT_PRO_LITE_EXPIRATION_DAYS. Each new time is written straight
			    // through the DAO, one call per feature.
			    Instant newExpiration = expiration.plus(366, ChronoUnit.DAYS);
			    log.info("Updating expiration of [{}] to [{}]", feature, newExpiration);
			    licensingDao.updateExpiration(feature.getId(), newExpiration);
			}
		    }
		    else {
			log.error("Can't update lite feature [{}] expiration because it has been tampered with", feature);
		    }
		}
	    }
	    else {
		log.error("Can't update lite license feature expirations because it has been tampered with");
	    }
	}
	
    }

}
