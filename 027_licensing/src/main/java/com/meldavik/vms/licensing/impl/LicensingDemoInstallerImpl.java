/*
 * Installs a demo license set that matches this system's core type and announces it.
 * installDemoIfRelevant takes the lock from the provider and asks the guardian whether a demo is
 * due. Only then does it call installDemoLicense, which builds features through
 * createAndAddProFeatures or createAndAddEnterpriseFeatures and stores licenses through the DAO.
 * It then reports each feature to the event handler and finally has the guardian record the
 * installation. Feature start times come from the guardian's stored installation time when it has
 * one, otherwise from the current time.
 */
package com.meldavik.vms.licensing.impl;

import com.meldavik.vms.licensing.api.ClusterLockProvider;
import com.meldavik.vms.licensing.api.DemoLicenseInstallationGuardian;
import com.meldavik.vms.licensing.api.Feature;
import com.meldavik.vms.licensing.api.FeatureName;
import com.meldavik.vms.licensing.api.IncompatibleLicenseException;
import com.meldavik.vms.licensing.api.License;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDao;
import com.meldavik.vms.licensing.api.LicensingDemoInstaller;
import com.meldavik.vms.licensing.api.LicensingEventHandler;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicensingDemoInstallerImpl implements LicensingDemoInstaller {
    private static final Logger LOG = LoggerFactory.getLogger(LicensingDemoInstallerImpl.class);

    private final LicensingDao licensingDao;
    private final LicenseableVmsType coreType;
    private final DemoLicenseInstallationGuardian demoInstallGuard;
    private final ClusterLockProvider lockProvider;
    private final LicensingEventHandler eventHandler;

    @Inject
    public LicensingDemoInstallerImpl(LicensingDao licensingDao, LicenseableVmsType coreType,
            DemoLicenseInstallationGuardian demoInstallGuard, ClusterLockProvider lockProvider, LicensingEventHandler eventHandler) {
	
	// Each dependency is checked here, so a missing binding fails at construction with a
	// NullPointerException naming it, not later inside the locked install path.
	this.licensingDao = Objects.requireNonNull(licensingDao, "LicenseDao is required");
        this.coreType = Objects.requireNonNull(coreType, "LicensableVmsType is required");
        this.demoInstallGuard = Objects.requireNonNull(demoInstallGuard, "DemoLicenseInstallationGuard is required");
        this.lockProvider = Objects.requireNonNull(lockProvider, "Lock provider is required");
        this.eventHandler = Objects.requireNonNull(eventHandler, "LicensingEventHandler is required");
    }

    @Override
    public void installDemoIfRelevant() {
        // The guard check and the install both happen while the lock is held, so callers sharing
        // this lock run them one at a time. Unlocking in finally releases the lock even when the
        // install fails.
        Lock localLock = lockProvider.get();
        localLock.lock();
        try {
            if(demoInstallGuard.demoLicenseShouldBeGenerated()) {
                installDemoLicense();
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
        finally {
            localLock.unlock();
        }
    }
    
    protected void installDemoLicense() throws IncompatibleLicenseException {

        // Filled by the type-specific helper. It stays empty for any core type other than PRO_HW,
        // PRO_SW and ENTERPRISE, which leads to the warning at the end.
        Set<Feature> featureSet = new HashSet<>();

        if((coreType == LicenseableVmsType.PRO_HW) || (coreType == LicenseableVmsType.PRO_SW)) {
            createAndAddProFeatures(featureSet);
        }
        else if(coreType == LicenseableVmsType.ENTERPRISE) {
            createAndAddEnterpriseFeatures(featureSet);
        }

        if(!featureSet.isEmpty()) {
            if((coreType == LicenseableVmsType.PRO_HW) || 
                    (coreType == LicenseableVmsType.PRO_SW)) {
                
                // Pro systems get two licenses: an evaluation license holding one P2_EVAL feature
                // valid 60 days from the start time, and the lite license built from featureSet,
                // whose features run 366 days.
                Instant demoInstallTime = demoInstallGuard.getDemoInstallationTime().orElse(Instant.now());
                
                Feature demoFeature = new FeatureImpl(
                        UUID.randomUUID().toString(), 
                        null, 
                        demoInstallTime, 
                        demoInstallTime.plus(LicensingConstants.DEFAULT_EVAL_EXPIRATION_DAYS, ChronoUnit.DAYS), 
                        FeatureName.P2_EVAL, 
                        0, 
                        null, 
                        "2");
                
                Set<Feature> demoFeatureSet = new HashSet<>();
                demoFeatureSet.add(demoFeature);
                
                License demoLicsense = new LicenseImpl(UUID.randomUUID().toString(), 
                        FeatureName.P2_EVAL.toString(), 
                        false, 
                        null, 
                        null, 
                        demoFeatureSet,
                        0);
                
                // The lite license is created with P2_LITE_LICENSE_ACTIVATION_ID, the same value
                // ProLiteExtensionApplierImpl passes to getLicenseWithActivationId when it extends
                // this license.
                License liteLicense = new LicenseImpl(UUID.randomUUID().toString(), 
                        LicensingConstants.P2_LITE_LICENSE_ACTIVATION_ID, 
                        false, 
                        null, 
                        null, 
                        featureSet,
                        0);
                
                // Both licenses are stored before any event is sent, and
                // recordWhenDemoLicenseWasInstalled runs last. If a DAO call or an event handler
                // throws, the installation is therefore not recorded.
                licensingDao.installLicense(demoLicsense);
                licensingDao.installLicense(liteLicense);
                
                // One licenseAdded event goes out per feature, carrying its id and name. Here that
                // is one event for the evaluation feature, then two for the lite core and channel
                // features.
                for(Feature f : demoLicsense.getFeatures()) {
                    eventHandler.licenseAdded(f.getId(), f.getFeatureName().toString());
                }
                for(Feature f : liteLicense.getFeatures()) {
                    eventHandler.licenseAdded(f.getId(), f.getFeatureName().toString());
                }
                
                demoInstallGuard.recordWhenDemoLicenseWasInstalled();

            }
            else if(coreType == LicenseableVmsType.ENTERPRISE) {
                
                // Enterprise systems get a single license named E2_EVAL, carrying the one E2_EVAL
                // feature from createAndAddEnterpriseFeatures.
                License license = new LicenseImpl(UUID.randomUUID().toString(), 
                        FeatureName.E2_EVAL.toString(), 
                        false, 
                        null, 
                        null, 
                        featureSet,
                        0);
                
                licensingDao.installLicense(license);
                
                for(Feature f : license.getFeatures()) {
                    eventHandler.licenseAdded(f.getId(), f.getFeatureName().toString());
                }
                
                demoInstallGuard.recordWhenDemoLicenseWasInstalled();
                
            }
            else {
                LOG.warn("No default demo license applied to system of type [{}]", coreType);
            }
        }
        else {
            // Reached for any core type outside PRO_HW, PRO_SW and ENTERPRISE, since only those
            // add features; nothing is installed or recorded.
            LOG.warn("No default demo license applied to system of type [{}]", coreType);
        }
        
    }
    
    /**
     * Adds one E2_EVAL feature valid for DEFAULT_EVAL_EXPIRATION_DAYS days. For example, a stored
     * start time T gives an expiration of T plus 60 days.
     */
    protected void createAndAddEnterpriseFeatures(Set<Feature> featureSet) {

        Instant demoInstallTime = demoInstallGuard.getDemoInstallationTime().orElse(Instant.now());
        
        Feature entDemo = new FeatureImpl(
        		UUID.randomUUID().toString(), 
                null, 
                demoInstallTime, 
                demoInstallTime.plus(LicensingConstants.DEFAULT_EVAL_EXPIRATION_DAYS, ChronoUnit.DAYS), 
                FeatureName.E2_EVAL, 
                0, 
                null, 
                "2");
        
        featureSet.add(entDemo);

    }

    /**
     * Adds two features that share one start time and one 366-day expiration. The first is a core
     * feature named P2_PRO_SVR for PRO_HW or P2_PRO_SW otherwise, with 1 as its second argument.
     * The second is a P2_1C_ADD channel feature with channelCount as that argument.
     */
    protected void createAndAddProFeatures(Set<Feature> featureSet) {
        FeatureName featureName = (coreType == LicenseableVmsType.PRO_HW) ? 
                FeatureName.P2_PRO_SVR : FeatureName.P2_PRO_SW;

        Instant demoInstallTime = demoInstallGuard.getDemoInstallationTime().orElse(Instant.now());
        Instant oneYear = demoInstallTime.plus(LicensingConstants.DEFAULT_PRO_LITE_EXPIRATION_DAYS, ChronoUnit.DAYS);
        
        Feature coreFeature = new FeatureImpl(
        		UUID.randomUUID().toString(), 
                Integer.valueOf(1), 
                demoInstallTime, 
                oneYear,
                featureName, 
                0, 
                null, 
                "2");
        
        int channelCount;
        
        // Both pro types get 4 channels; installDemoLicense calls this helper only for PRO_HW and
        // PRO_SW.
        if(coreType == LicenseableVmsType.PRO_HW) {
            channelCount = 4;
        }
        else if(coreType == LicenseableVmsType.PRO_SW) {
            channelCount = 4;
        }
        else { //Only reached for a core type without channel handling here
            channelCount = -1; 
        }
        
        Feature channelFeature = new FeatureImpl(
        		UUID.randomUUID().toString(), 
                Integer.valueOf(channelCount), 
                demoInstallTime, 
                oneYear, 
                FeatureName.P2_1C_ADD, 
                0, 
                null, 
                "2");
        
        featureSet.add(coreFeature);
        featureSet.add(channelFeature);
    }

}
