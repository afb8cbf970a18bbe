/*
 * Finds candidate features for a device and VMS type, either as ids with spare count or as Feature
 * objects. Both return a LinkedHashSet, so results keep their insertion order.
 */
package com.meldavik.vms.licensing.api;

import java.util.LinkedHashSet;

public interface FeatureFinder {
    public LinkedHashSet<String> findCandidateFeatureIdsWithCountSpaceFor(final LicensingDevice device, final LicenseableVmsType vmsType);

    public abstract LinkedHashSet<Feature> findCandidateFeaturesFor(final LicensingDevice device, final LicenseableVmsType vmsType);

}
