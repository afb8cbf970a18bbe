/*
 * Finds the licensed features a device may use under a given VMS type. getEligibleFeatureNames
 * turns the VMS type and the device's licensing type into a set of feature names.
 * findCandidateFeaturesFor asks the DAO for the active features of each name, keeps only those
 * with enough free count, and sorts them with the precedence comparator. The id variant first asks
 * the count calculator how many units the device should consume. The Feature variant passes zero,
 * so a feature passes whenever its used count does not exceed its count.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureCountConsumptionCalculator;
import com.meldavik.vms.licensing.api.FeatureFinder;
import com.meldavik.vms.licensing.api.FeatureName;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDevice;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureFinderImpl implements FeatureFinder {

	private static final Logger log = LoggerFactory.getLogger(FeatureFinderImpl.class);

	private final LicensingDao licensingDao;
	private final FeatureCountConsumptionCalculator countCalculator;
	private final FeaturePrecedenceComparator featurePrecedenceComparator;

	/**
	 * Constructs ...
	 * @param licensingDao
	 * @param countCalculator
	 * @param featurePrecedenceComparator
	 */
	@Inject
	public FeatureFinderImpl(LicensingDao licensingDao, FeatureCountConsumptionCalculator countCalculator, FeaturePrecedenceComparator featurePrecedenceComparator) {
		this.licensingDao = licensingDao;
		this.countCalculator = countCalculator;
		this.featurePrecedenceComparator = featurePrecedenceComparator;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.FeatureFinder#findCandidateFeatureIdsWithCountSpaceFor(com.meldavik.vms.licensing.api.LicensingDevice, com.meldavik.vms.licensing.api.LicenseableVmsType)
	 */
	@Override
	public LinkedHashSet<String> findCandidateFeatureIdsWithCountSpaceFor(LicensingDevice device, LicenseableVmsType vmsType) {
		// This figure is the number of free units a feature must have. A device that should
		// consume 2 only matches features with at least 2 free.
		int deviceCount = countCalculator.getFeatureCountDeviceShouldConsume(device);

		// Collecting into a LinkedHashSet keeps the precedence order of the sorted features in the
		// returned ids.
		return findCandidateFeaturesFor(device, vmsType, deviceCount)
				.stream()
				.map(f -> f.getId())
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/**
	 * The names are returned in a HashSet, so their order is unspecified. Any order in the final
	 * result comes only from the later sort.
	 */
	private Iterable<FeatureName> getEligibleFeatureNames(LicensingDevice device, LicenseableVmsType vmsType) {
		Set<FeatureName> features = new HashSet<>();
		// ENTERPRISE always adds both evaluation names, then adds names chosen by the device type.
		if (vmsType == LicenseableVmsType.ENTERPRISE) {
			features.add(FeatureName.E2_EVAL);
			features.add(FeatureName.E2_EVAL_EXTENSION);
			// A device with no licensing type throws a RuntimeException here. A type with no case
			// adds nothing beyond the evaluation names.
			switch (device.getLicensingDeviceType()
					.orElseThrow(() -> new RuntimeException("No eligible feature name for missing device type"))) {
			case aggregated_enterprise_camera: // fall-through
			case aggregated_enterprise_encoder:
				features.add(FeatureName.E2_AGG_1C);
				break;
			case aggregated_pro_camera: // fall-through
			case aggregated_pro_encoder:
				features.add(FeatureName.E2_AGG_1P);
				break;
			case mg_hw:
				features.add(FeatureName.E2_MGW_SVR);
				break;
			case mg_sw:
				features.add(FeatureName.E2_MGW_SW);
				break;
			case ds:
				features.add(FeatureName.E2_DSS_1UP);
				break;
			case enterprise_hw:
				features.add(FeatureName.E2_COR_SVR);
				break;
			case enterprise_sw:
				features.add(FeatureName.E2_COR_SW);
				break;
			case nsm:
				features.add(FeatureName.E2_NSM_1UP);
				features.add(FeatureName.E2_VSM_SVR);
				break;
			case vxs_hw:
				features.add(FeatureName.E2_VXS_SVR);
				break;
			case vxs_sw:
				features.add(FeatureName.E2_VXS_SW);
				break;
			case camera:
				// fall through
			case encoder:
				features.add(FeatureName.E2_1C_ADD);
				break;
			}
		} else if (vmsType == LicenseableVmsType.PRO_HW || vmsType == LicenseableVmsType.PRO_SW) {
			features.add(FeatureName.P2_EVAL);
			switch (device.getLicensingDeviceType()
					.orElseThrow(() -> new RuntimeException("No eligible feature name for missing device type"))) {
			case camera:
				// fall through
			case encoder:
				features.add(FeatureName.P2_1C_ADD);
				break;
			case pro_hw:
				// fall through
			case pro_sw:
				features.add(FeatureName.P2_PRO_SVR);
				features.add(FeatureName.P2_PRO_SW);
				break;
			}
		}
		log.info("Features for device [{}], vms type [{}]: [{}]", device, vmsType, features);
		return features;
	}

	/**
	 * Note: if feature count is zero, you get it all and there is no calculation for used counts.
	 */
	private LinkedHashSet<Feature> findCandidateFeaturesFor(LicensingDevice device, LicenseableVmsType vmsType, int deviceCount) {
		LinkedHashSet<Feature> features = new LinkedHashSet<Feature>();
		for (FeatureName featureName : getEligibleFeatureNames(device, vmsType)) {
			for (Feature feature : licensingDao.getActiveFeaturesForName(featureName)) {
				// An absent count becomes 0, which the next step treats as unlimited.
				Integer featureCount = feature.getCount().orElse(0);
				if (featureCount == 0) {
					// No limit for features with a zero count.
					featureCount = Integer.MAX_VALUE;
				}
				// Worked case: a count of 10 with a used count of 7 leaves 3 free. A device
				// consuming 3 is kept, but one consuming 4 is dropped. An unlimited feature leaves
				// Integer.MAX_VALUE minus the used count free.
				if ((featureCount - feature.getUsedCount()) >= deviceCount) {
					features.add(feature);
				}
			}
		}

		// The sort moves P2_EVAL features behind all others. Stream sorting of an ordered stream
		// is stable, so ties keep their insertion order.
		features = features
				.stream()
				.sorted(featurePrecedenceComparator)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		log.info("Features for device [{}], vms type [{}], using count [{}] for device: [{}]", device, vmsType, deviceCount, features);
		return features;
	}

	/*
	 * (non-Javadoc)
	 * @see com.meldavik.vms.licensing.api.FeatureFinder#findCandidateFeaturesFor(com.meldavik.vms.licensing.api.LicensingDevice, com.meldavik.vms.licensing.api.LicenseableVmsType)
	 */
	@Override
	public LinkedHashSet<Feature> findCandidateFeaturesFor(LicensingDevice device, LicenseableVmsType vmsType) {
		// Zero consumption makes the count check pass for any feature whose used count is within
		// its count.
		return findCandidateFeaturesFor(device, vmsType, 0);
	}
}
