/*
 * Computes how much feature count a device uses. A device with a licensing device type uses its
 * video data source count, with a minimum of 1. An untyped device uses 0. The iterator overload
 * sums these values over many devices.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.FeatureCountConsumptionCalculator;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingDeviceType;

import java.util.Iterator;

public class FeatureCountConsumptionCalculatorImpl implements FeatureCountConsumptionCalculator {


  public FeatureCountConsumptionCalculatorImpl() {
  }

  @Override
  public int getFeatureCountDeviceShouldConsume(LicensingDevice device) {
    LicensingDeviceType type = device.getLicensingDeviceType().orElse(null);
    if (type != null) {
      // For example, a typed device with 0 sources consumes 1, and one with 4 sources consumes 4.
      return Math.max(device.getVideoDataSourceCount(), 1);
    } else {
      return 0;
    }
  }

  @Override
  public int getCountConsumedBy(Iterator<LicensingDevice> devices) {
    int total = 0;
    while (devices.hasNext()) {
      total = total + getFeatureCountDeviceShouldConsume(devices.next());
    }
    return total;
  }
}
