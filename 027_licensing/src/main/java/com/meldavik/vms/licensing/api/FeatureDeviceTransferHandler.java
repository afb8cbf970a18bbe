/*
 * Single operation that takes a set of Feature objects to transfer.
 */
package com.meldavik.vms.licensing.api;

import java.util.Set;

public interface FeatureDeviceTransferHandler {
    public void transfer(final Set<Feature> features);
}
