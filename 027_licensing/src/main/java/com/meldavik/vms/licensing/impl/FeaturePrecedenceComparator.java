/*
 * Orders features so that P2_EVAL features come after every other name. Any other pair compares
 * equal, so a stable sort keeps their earlier order.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureName;

import java.util.Comparator;

public class FeaturePrecedenceComparator implements Comparator<Feature> {

	@Override
	public int compare(Feature f1, Feature f2) {
		final FeatureName left = f1.getFeatureName();
		final FeatureName right = f2.getFeatureName();
		if (left == right) {
			return 0;
		}
		
		if (left == FeatureName.P2_EVAL) {
			return 1;
		}
		else if (right == FeatureName.P2_EVAL) {
			return -1;
		}
		return 0;
	}

}
