/*
 * Builds the complete licensing object graph for the Pro client from a DAO, a system id, a VMS
 * type, an event handler and a commission callback. Each component is created after the components
 * it depends on and then passed into the next one. The DAO, the event handler and the VMS type are
 * shared by most of the parts. The result is a VmsLicensingImpl that holds the expirer, the
 * commissioner, the demo installer, the time and expiration tracking, and a Flexera processor
 * whose system id comes from the argument.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.ClusterLockProvider;
import com.meldavik.vms.licensing.api.CommissionActivityCallback;
import com.meldavik.vms.licensing.api.DemoLicenseInstallationGuardian;
import com.meldavik.vms.licensing.api.DeviceCommissioner;
import com.meldavik.vms.licensing.api.FeatureCountConsumptionCalculator;
import com.meldavik.vms.licensing.api.FeatureDeviceTransferHandler;
import com.meldavik.vms.licensing.api.FeatureExpirer;
import com.meldavik.vms.licensing.api.FeatureFinder;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDemoInstaller;
import com.meldavik.vms.licensing.api.LicensingEventHandler;
import com.meldavik.vms.licensing.api.TimeTracker;
import com.meldavik.vms.licensing.api.VmsLicensing;
import com.meldavik.vms.licensing.flexera.processor.api.FlexeraProcessor;
import com.meldavik.vms.licensing.flexera.processor.api.UniqueSystemIdSupplier;
import com.meldavik.vms.licensing.flexera.processor.impl.FlexeraProcessorImpl;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultLicensingFactory {

  /**
   * Factory method for building a Licensing object for Pro client only.
   */
  public static VmsLicensing buildForPro(LicensingDao licensingDao,
                                         String uniqueSystemId,
                                         LicenseableVmsType vmsType,
                                         LicensingEventHandler eventHandler,
                                         CommissionActivityCallback commissionActivityCallback) {
    // Every argument is checked before anything is built, so a null fails at once with a
    // NullPointerException carrying its message and no partial graph is created.
    Objects.requireNonNull(licensingDao, "LicenseDao is required");
    Objects.requireNonNull(uniqueSystemId, "Unique system ID is required");
    Objects.requireNonNull(vmsType, "LicensableVmsType is required");
    Objects.requireNonNull(eventHandler, "EventHandler is required");
    Objects.requireNonNull(commissionActivityCallback, "CommissionActivityCallback is required");

    DemoLicenseInstallationGuardian demoInstallGuardian = new DemoLicenseInstallationGuardianImpl(licensingDao);
    // The finder, the commissioner and the transfer handler all receive this one calculator
    // instance, so they all measure a device's consumption the same way.
    FeatureCountConsumptionCalculator featureCountConsumptionCalculator = new FeatureCountConsumptionCalculatorImpl();
    FeatureFinder featureFinder = new FeatureFinderImpl(licensingDao, featureCountConsumptionCalculator, new FeaturePrecedenceComparator());
    DeviceCommissioner deviceCommissioner = new DeviceCommissionerImpl(licensingDao, eventHandler, commissionActivityCallback, featureFinder, featureCountConsumptionCalculator, vmsType);
    // The transfer handler is built after the commissioner because it needs that commissioner to
    // decommission devices that cannot be moved to another feature.
    FeatureDeviceTransferHandler transferHandler = new FeatureDeviceTransferHandlerImpl(licensingDao, featureFinder, featureCountConsumptionCalculator, deviceCommissioner, vmsType, eventHandler);

    TimeTracker timeTracker = new TimeTrackerImpl(licensingDao);
    // The checker keeps its concrete type because the same instance goes both to the expirer and
    // to VmsLicensingImpl, and timeTracker is shared with both of them as well.
    ExpirationCheckerImpl expirationChecker = new ExpirationCheckerImpl(licensingDao, timeTracker);
    FeatureExpirer expirer = new FeatureExpirerImpl(licensingDao, transferHandler, expirationChecker);

    // The lock is an in-process ReentrantLock created once per buildForPro call, so every get() on
    // this provider returns that same lock instance.
    ClusterLockProvider lockProvider = new ClusterLockProvider() {
      private Lock lock = new ReentrantLock();

      @Override
      public Lock get() {
        return lock;
      }
    };

    LicensingDemoInstaller licensingInitializer = new LicensingDemoInstallerImpl(licensingDao, vmsType, demoInstallGuardian, lockProvider, eventHandler);
    // The supplier returns the uniqueSystemId captured from the method argument on every call.
    UniqueSystemIdSupplier idSupplier = new UniqueSystemIdSupplier() {
      @Override
      public String get() {
        return uniqueSystemId;
      }
    };
    SupExtensionApplierImpl supExtensionApplier = new SupExtensionApplierImpl(licensingDao);
    FlexeraProcessor flexeraProcessor = new FlexeraProcessorImpl(idSupplier);
    VmsLicensing vmsLicensing = new VmsLicensingImpl(licensingDao, vmsType, expirer, deviceCommissioner, licensingInitializer, supExtensionApplier, eventHandler, flexeraProcessor, timeTracker, new ProLiteExtensionApplierImpl(licensingDao), expirationChecker);
    return vmsLicensing;
  }

}
