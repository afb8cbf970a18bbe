/*
 * Builds a fully wired VmsLicensing for the Pro product by constructing each collaborator by hand,
 * in an order where every object is created after the ones it takes. The one licensingDao,
 * eventHandler and vmsType are shared by all components that need them. The same
 * FeatureCountConsumptionCalculator instance is used by the finder, the commissioner and the
 * transfer handler, and the same ExpirationCheckerImpl is given to both the feature expirer and
 * the final VmsLicensingImpl.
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
import com.meldavik.vms.nativeutil.WinRegistry;

import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DefaultLicensingFactory {

	/**
	 * Each of the five arguments is checked up front, so a null fails fast with a
	 * NullPointerException carrying the given message rather than later inside a component.
	 */
	public static VmsLicensing buildForPro(LicensingDao licensingDao, String uniqueSystemId, LicenseableVmsType vmsType, LicensingEventHandler eventHandler, CommissionActivityCallback callback) {
		Objects.requireNonNull(licensingDao, "LicenseDao is required");
		Objects.requireNonNull(uniqueSystemId, "Unique system ID is required");
		Objects.requireNonNull(vmsType, "LicensableVmsType is required");
		Objects.requireNonNull(eventHandler, "EventHandler is required");
		Objects.requireNonNull(callback, "CommissionActivityCallback is required");
		
		// The registry wrapper is only handed to the demo installation guardian.
		WinRegistry winRegistry = new WinRegistry();
		
		DemoLicenseInstallationGuardian demoInstallGuardian = new DemoLicenseInstallationGuardianImpl(licensingDao, winRegistry);
		FeatureCountConsumptionCalculator featureCountConsumptionCalculator = new FeatureCountConsumptionCalculatorImpl();
		FeatureFinder featureFinder	= new FeatureFinderImpl(licensingDao, featureCountConsumptionCalculator, new FeaturePrecedenceComparator());
		DeviceCommissioner deviceCommissioner = new DeviceCommissionerImpl(licensingDao, eventHandler, callback, featureFinder, featureCountConsumptionCalculator, vmsType);
		FeatureDeviceTransferHandler featureDeviceTransferHandler = new FeatureDeviceTransferHandlerImpl(licensingDao, featureFinder, featureCountConsumptionCalculator, deviceCommissioner, vmsType, eventHandler);
		TimeTracker timeTracker = new TimeTrackerImpl(licensingDao);
		// Kept as the concrete type because this single instance is passed both to the expirer and
		// to VmsLicensingImpl.
		ExpirationCheckerImpl expirationChecker = new ExpirationCheckerImpl();
		FeatureExpirer featureExpirer = new FeatureExpirerImpl(licensingDao, featureDeviceTransferHandler, expirationChecker);
		// Every get() returns the same ReentrantLock, so all callers of this provider serialize on
		// one lock inside this JVM; each buildForPro call creates its own separate lock.
		ClusterLockProvider lockProvider = new ClusterLockProvider(){
			private Lock lock = new ReentrantLock();
			@Override
			public Lock get() {
				return lock;
			}
			
		};
		LicensingDemoInstaller licensingInitializer = new LicensingDemoInstallerImpl(licensingDao, vmsType, demoInstallGuardian, lockProvider, eventHandler);
		// The supplier captures the uniqueSystemId argument and returns that same value on every
		// call.
		UniqueSystemIdSupplier idSupplier = new UniqueSystemIdSupplier() {
			
			@Override
			public String get() {
				return uniqueSystemId;
			}
		};
		SupExtensionApplierImpl supExtensionApplier = new SupExtensionApplierImpl(licensingDao);
		FlexeraProcessor flexeraProcessor = new FlexeraProcessorImpl(idSupplier);
		
		VmsLicensing vmsLicensing = new VmsLicensingImpl(
				licensingDao, 
				vmsType, 
				featureExpirer,
				deviceCommissioner,
				licensingInitializer, 
				supExtensionApplier,
				eventHandler,
				flexeraProcessor, 
				timeTracker,
				new ProLiteExtensionApplierImpl(licensingDao),
				expirationChecker);
		
		return vmsLicensing;
		
	}
}
