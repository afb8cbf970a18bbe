/*
 * Orders features by precedence: features that are not P2_EVAL come first, then those with no
 * expiration time, then lower remaining count, then earlier installation time, with the id as the
 * final tie-breaker.
 */
package com.meldavik.vms.licensing.impl;

import com.google.common.collect.ComparisonChain;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureName;

import java.util.Comparator;

public class FeaturePrecedenceComparator implements Comparator<Feature> {

	public FeaturePrecedenceComparator() {
		
	}
	
	@Override
	public int compare(Feature f1, Feature f2) {
		FeatureName left = f1.getFeatureName();
		FeatureName right = f2.getFeatureName();
		return ComparisonChain.start()
				.compareFalseFirst(left == FeatureName.P2_EVAL, right == FeatureName.P2_EVAL)
				.compareFalseFirst(f1.getExpirationTime().isPresent(), f2.getExpirationTime().isPresent())
				.compare(remainingCount(f1), remainingCount(f2))
				.compare(f1.getInstallationTime(), f2.getInstallationTime())
				.compare(f1.getId(), f2.getId())
				.result();
	}
	
	/**
	 * An absent or zero count is treated as Integer.MAX_VALUE and sorts after any real remaining
	 * count; for example, a count of 10 with 3 used gives 7.
	 */
	private int remainingCount(Feature f) {
		return f
				.getCount()
				.filter(c -> c != 0)
				.map(c -> c - f.getUsedCount())
				.orElse(Integer.MAX_VALUE);
	}

}
