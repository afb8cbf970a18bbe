/*
 * Computes feature counts: what one device should consume, and the total consumed by the devices
 * an iterator yields.
 */
package com.meldavik.vms.licensing.api;

import java.util.Iterator;

public interface FeatureCountConsumptionCalculator {

    public abstract int getFeatureCountDeviceShouldConsume(final LicensingDevice device);

    public abstract int getCountConsumedBy(final Iterator<LicensingDevice> devices);

}
