package com.meldavik.vms.licensing;

import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.licensing.flexera.processor.api.UniqueSystemIdSupplier;
import com.meldavik.vms.licensing.flexera.processor.impl.FlexeraProcessorImpl;

import java.util.Objects;

/**
 * Wires the Flexera-based licensing objects by hand.
 */
class DefaultLicensingFactory {

  private DefaultLicensingFactory() {
  }

  static VmsLicensing build(DataStore dataStore, LicensingDao licensingDao, UniqueSystemIdSupplier idSupplier,
                            LicenseableVmsType vmsType, Licensing licensing, LicensingEventHandler eventHandler) {
    Objects.requireNonNull(licensingDao, "LicenseDao is required");
    Objects.requireNonNull(idSupplier, "Unique system ID supplier is required");
    Objects.requireNonNull(eventHandler, "EventHandler is required");
    return new VmsLicensing(licensingDao, vmsType, new FlexeraProcessorImpl(idSupplier),
        new ProLiteExtensionApplier(licensingDao), new ExpirationChecker(licensingDao, eventHandler), licensing, dataStore);
  }
}
