/*
 * Moves devices off expired features onto other features that still have count room, and
 * decommissions devices for which no candidate exists. For each expired feature, its devices are
 * loaded through the dao from the keys of its device-to-count map. Candidates come from the
 * FeatureFinder, the amount to move from the consumption calculator, and the move itself from
 * licensingDao.move. A licenseExpired event is raised once for each expired feature that had at
 * least one loaded device.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.DeviceCommissioner;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureCountConsumptionCalculator;
import com.meldavik.vms.licensing.api.FeatureDeviceTransferHandler;
import com.meldavik.vms.licensing.api.FeatureFinder;
import com.meldavik.vms.licensing.api.LicenseCountExceededException;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingEventHandler;

import java.util.Iterator;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureDeviceTransferHandlerImpl implements FeatureDeviceTransferHandler {
	
	private static final Logger log = LoggerFactory.getLogger(FeatureDeviceTransferHandlerImpl.class);
	
	private static final String DEVICE_TRANSFER_LOG_PREFIX = "FEATURE DEVICE TRANSFER : ";
	
	private final LicensingDao licensingDao;
	private final FeatureFinder featureFinder;
	private final FeatureCountConsumptionCalculator featureCountConsumptionCalculator;
	private final DeviceCommissioner deviceCommissioner;
	private final LicenseableVmsType licenseableVmsType;
	private final LicensingEventHandler eventHandler;
	
	@Inject
	public FeatureDeviceTransferHandlerImpl(LicensingDao licensingDao, FeatureFinder featureFinder, FeatureCountConsumptionCalculator featureCountConsumptionCalculator, DeviceCommissioner deviceCommissioner, LicenseableVmsType licenseableVmsType, LicensingEventHandler eventHandler) {
		this.licensingDao = licensingDao;
		this.featureFinder = featureFinder;
		this.featureCountConsumptionCalculator = featureCountConsumptionCalculator;
		this.deviceCommissioner = deviceCommissioner;
		this.licenseableVmsType = licenseableVmsType;
		this.eventHandler = eventHandler;
	}

	@Override
	public void transfer( Set<Feature> expiredFeatures ) {
		
		// An empty set returns before any dao calls or events.
		if ( expiredFeatures.isEmpty() ) {
			log.info("{} No EXPIRED Features found at this time.", DEVICE_TRANSFER_LOG_PREFIX);
			return;
		}

		for ( Feature expiredFeature : expiredFeatures ) {
			
			String expiredFeatureId = expiredFeature.getId();
			
			// Retrieve actual expired feature devices
			Set<String> expiredFeatureDeviceIds = expiredFeature.getDeviceToCount().keySet();
			// Only the device ids are used here; the count moved for each device is recomputed by
			// the calculator rather than taken from the map's values. Devices the dao does not
			// return are not processed.
			Set<LicensingDevice> expiredFeatureDevices = licensingDao.getDevices(expiredFeatureDeviceIds);
			
			log.info("{} Attempt to transfer Devices IDs {} from EXPIRED Feature ID [{}].", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceIds, expiredFeatureId);

			for ( LicensingDevice expiredFeatureDevice : expiredFeatureDevices ) {
				String expiredFeatureDeviceId = expiredFeatureDevice.getId();
				log.info("{} Search for NON-EXPIRED Feature candidates to transfer EXPIRED Feature Device ID [{}]", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceId);
				// The iteration order of the returned set decides which candidate feature is tried
				// first.
				Set<String> featureIds = featureFinder.findCandidateFeatureIdsWithCountSpaceFor(expiredFeatureDevice, licenseableVmsType);
				if ( !featureIds.isEmpty() ) {
					log.info("{} Found NON-EXPIRED Feature candidates {} to transfer EXPIRED Feature Device ID [{}] from EXPIRED Feature ID [{}]", DEVICE_TRANSFER_LOG_PREFIX, featureIds, expiredFeatureDeviceId, expiredFeatureId);
					// Computed once per device and reused for every candidate attempt.
					int countToConsume = featureCountConsumptionCalculator.getFeatureCountDeviceShouldConsume(expiredFeatureDevice);
					Iterator<String> it = featureIds.iterator();
					boolean success = false;
					// Tries candidates one after another and stops at the first move that
					// succeeds.
					while (!success && it.hasNext()) {
						String nonExpiredFeatureId = it.next();
						log.warn("{} Transferring EXPIRED Feature Device ID [{}] to NON-EXPIRED Feature ID [{}]", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceId, nonExpiredFeatureId);
						try {
							licensingDao.move(expiredFeatureId, nonExpiredFeatureId, expiredFeatureDevice.getId(), countToConsume);
							success = true;
						} catch (LicenseCountExceededException e) {
							log.warn("A rare case occurred where there are is not enough count in feature [{}] for count [{}] for device [{}]", nonExpiredFeatureId, countToConsume, expiredFeatureDevice, e);
						} catch (RuntimeException ex) {
							log.error("{} Caught unhandled exception while transferring EXPIRED Feature Device ID [{}] to NON-EXPIRED Feature ID [{}]", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceId, nonExpiredFeatureId, ex);
						}
					}
					// When every candidate fails, the device stays on the expired feature and is
					// not decommissioned.
					if (!success) {
						log.error("Could not find a feature with enough count. This is likely a programming error.");
					}
				}
				else {
					log.warn("{} Did not find NON-EXPIRED Feature candidates.  Decommissioning Device ID [{}] associated with EXPIRED Feature ID [{}].", DEVICE_TRANSFER_LOG_PREFIX, expiredFeatureDeviceId, expiredFeatureId );
					// Decommissioning happens only when the finder returned no candidates at all.
					deviceCommissioner.decommission(expiredFeatureDevice);
				}
			}
			
			// Raised whenever devices were loaded, whether or not their moves succeeded; an
			// expired feature with no devices raises no event.
			if (expiredFeatureDevices.size() > 0) {
				eventHandler.licenseExpired(expiredFeature.getId(), expiredFeature.getFeatureName().toString());
			}
		}
		
	}
	
}
