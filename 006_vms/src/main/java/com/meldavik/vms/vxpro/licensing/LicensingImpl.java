/*
 * Runs licensing for the VXPRO product. It ties the licensing library to the data store through a
 * DAO, commissions and decommissions devices, and applies licenses and activations. It also
 * answers whether devices, data sources and the whole system are licensed. Two concurrent sets,
 * commissionedDevices and commissionedDataSources, hold the in-memory view that those checks read,
 * and commission, decommission and refreshDevices keep them in step with the store and the
 * library. start must run first: it checks the native library, builds the DAO and the library,
 * then in the background seeds the sets, starts a one-minute refresh thread and commissions the
 * local device if it is not yet licensed. Of the LicensingEventHandler callbacks, only
 * decommission and expiry do any work.
 */
package com.meldavik.vms.vxpro.licensing;

import static com.meldavik.vms.util.expressions.Query.and;
import static java.util.stream.Collectors.toSet;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.meldavik.vms.business.api.CommissionResponseEnum;
import com.meldavik.vms.business.api.Licensing;
import com.meldavik.vms.business.api.LicensingException;
import com.meldavik.vms.business.api.LicensingFailureCode;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.FaultUtil;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.licensing.api.ActivationConflictException;
import com.meldavik.vms.licensing.api.CommissionActivityCallback;
import com.meldavik.vms.licensing.api.IncompatibleLicenseException;
import com.meldavik.vms.licensing.api.LicenseCountExceededException;
import com.meldavik.vms.licensing.api.LicenseableVmsType;
import com.meldavik.vms.licensing.api.LicensingDevice;
import com.meldavik.vms.licensing.api.LicensingEventHandler;
import com.meldavik.vms.licensing.api.NoEligibleFeatureFoundForDevicesException;
import com.meldavik.vms.licensing.api.VmsLicensing;
import com.meldavik.vms.licensing.flexera.processor.api.FnoHostNotFoundException;
import com.meldavik.vms.licensing.flexera.processor.api.FnoOperationFailedException;
import com.meldavik.vms.licensing.flexera.processor.api.InvalidLicenseException;
import com.meldavik.vms.licensing.impl.DefaultLicensingFactory;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.debug.OutputTable;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.threading.ParallelUtil;
import com.meldavik.vms.util.threading.SignalThread;
import com.meldavik.vms.vxs.db.types.CameraDeviceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.LicenseFeatureInfo;
import com.meldavik.vms.vxs.db.types.LicenseInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;
import com.meldavik.vms.wrapper.flexera.NativeLoader;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.felix.service.command.Descriptor;
import org.joda.time.DateTime;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(configurationPolicy = ConfigurationPolicy.REQUIRE, configurationPid = "com.meldavik.vms.licensing", immediate = true)
public class LicensingImpl implements Licensing, LicensingEventHandler {
    private static final Logger LOG = LoggerFactory.getLogger(LicensingImpl.class);
    private DataStore dataStore;
    /**
     * Runs refreshDevices(true) every minute once started, and sooner when licenseExpired signals
     * it. With tamper checking on, any stored commissioned device missing from commissionedDevices
     * ends the process.
     */
    private SignalThread refreshThread = new SignalThread("LicenseRefresh", () -> refreshDevices(true))
            .withRunInterval(1, TimeUnit.MINUTES);
    /**
     * Holds the IDs of data sources whose parent device is commissioned. isChannelLicensed reads
     * it without locking, hence the concurrent set.
     */
    private Set<String> commissionedDataSources = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Holds the IDs of devices this service treats as commissioned, including the local device
     * once it is licensed. getAllCommissionedDeviceIds hands out this same set.
     */
    private Set<String> commissionedDevices = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private HardwareSupport hardwareMonitor;

    private EventManager eventManager;
    private VmsLicensing vmsLicensing;

    private String localDeviceId;
    private ProductInformation productInformation;
    private Resource cmds;
    private LicensingDaoImpl dao;

    @Reference
    public void bindDataStore(DataStore dataStore) {
        LOG.debug("Bound to {}", dataStore);
        this.dataStore = dataStore;
    }

    @Reference
    public void bindHardwareMonitor(HardwareSupport hardwareMonitor) {
        this.hardwareMonitor = hardwareMonitor;
    }

    @Reference
    public void bindEventManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    @Reference
    public void bindProductInformation(ProductInformation productInformation) {
        this.productInformation = productInformation;
    }

    @Activate
    public void start() throws Throwable {
        // Configuration is required, and this component runs only when the product type is VXPRO.
        // Any other type fails activation with IllegalStateException.
        Preconditions.checkState(productInformation.getProductType() == ProductInformation.ProductType.VXPRO);
        System.setProperty("flexera.auto.load.disabled", "true");
        try {
            // If the native library did not load, its recorded cause is rethrown, logged below and
            // propagated, so activation fails.
            if (!NativeLoader.isLoaded()) {
                throw NativeLoader.getCause();
            } else {
                startInner();
            }
        } catch (Throwable t) {
            LOG.error("Failed to start licensing", t);
            throw t;
        }
    }


    @Descriptor("List the licenses installed in the system")
    public void licenses() {
        OutputTable table = new OutputTable.Builder()
                .header("Licenses")
                .column("ID")
                .column("Activation ID")
                .column("Feature Name")
                .column("Count")
                .column("Expiration")
                .build();
        // Prints one row per feature, so a license with several features gives several rows that
        // share its activation ID. A missing count prints as 0.
        dao.getLicenses().forEach(lic -> {
            lic.getFeatures().forEach(feature -> {
                table.addRow(feature.getId(), lic.getActivationId(), feature.getFeatureName(), feature.getCount().orElse(0), feature.getExpirationTime().orElse(null));
            });
        });
        table.print(System.out::println);
    }

    @Descriptor("Expire a feature")
    public synchronized void expire(@Descriptor("ID of the feature to expire") String featureId) {
        // Passes the DAO a time one day in the past, then asks the library to process expired
        // features at once.
        DateTime newExpireTime = DateTime.now().minusDays(1);
        dao.updateExpirationIfSooner(featureId, newExpireTime);
        System.out.printf("Set expiration of feature %s to %s%n", featureId, newExpireTime);
        vmsLicensing.processExpiredFeatures();
    }

    @Descriptor("Expire a feature in the future")
    public synchronized void expire(@Descriptor("ID of the feature to expire") String featureId,
                                    @Descriptor("Minutes in the future to set the expiration") int minutesInTheFuture) {
        // Works like the one-argument form but uses a time minutesInTheFuture ahead. A negative
        // value gives a time in the past.
        DateTime newExpireTime = DateTime.now().plusMinutes(minutesInTheFuture);
        dao.updateExpirationIfSooner(featureId, newExpireTime);
        System.out.printf("Set expiration of feature %s to %s%n", featureId, newExpireTime);
        vmsLicensing.processExpiredFeatures();
    }

    private void startInner() throws IncompatibleLicenseException {
        // The local recorder record is required here. Its system ID scopes the DAO and the
        // library, and its ID becomes localDeviceId.
        RecorderDeviceInfo localDevice = dataStore.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();

        String systemId = localDevice.getSystemId();
        this.localDeviceId = localDevice.getId();

        dao = new LicensingDaoImpl(dataStore, systemId);

        // Registers the licenses and expire console commands under the meldavik scope. The
        // returned handle is closed in stop.
        cmds = CommandHandlerUtil.registerHandler(this, "meldavik", "licenses", "expire");

        // The system's licensing type follows the hardware monitor, in the same pro hardware or
        // pro software split that LicensingDeviceImpl uses for devices.
        LicenseableVmsType type = hardwareMonitor.isMeldavikHardware() ? LicenseableVmsType.PRO_HW : LicenseableVmsType.PRO_SW;
        CommissionActivityCallback cb = (one, two) -> one.toString();
        vmsLicensing = DefaultLicensingFactory.buildForPro(dao, systemId, type, this, cb);
        vmsLicensing.start();
        LOG.info("Licensing service started");

        // Runs off the activation thread. refreshDevices(false) must run before the refresh thread
        // starts: otherwise the first tamper-checked pass would find every stored commissioned
        // device missing from the still-empty set and exit the process. Self-commissioning is
        // attempted last, after the sets are seeded.
        ParallelUtil.doAsynchronous(() -> {
            refreshDevices(false);
            refreshDevice(localDeviceId);
            refreshThread.startAsync();
            if (!isSystemLicensed()) {
                AlwaysLogger.log("Attempted to auto-commission self: {}", commission(localDeviceId));
            } else {
                AlwaysLogger.log("System is licensed!");
            }
        });
    }

    @Deactivate
    public void stop() throws InterruptedException {
        refreshThread.stopAsync();
        vmsLicensing.stop();
        cmds.close();
    }



    @Override
    public synchronized boolean isMajorUpgradeOk() {
        return vmsLicensing.isApplicationMajorVersionUpgradeable();
    }

    /**
     * Asks the library to re-check the commissioning of one device, wrapped in a
     * SteppedTimeLogger. A count overflow that forces decommissioning is logged. Any other runtime
     * failure is logged as a warning and swallowed, so one bad device does not abort a refresh
     * loop.
     */
    private synchronized void reevaluate(LicensingDevice dev) {
        try (SteppedTimeLogger lg = new SteppedTimeLogger(LOG, 10, "Re-evaluating commissioning of device %s", dev.getId())) {
            vmsLicensing.reevaluateCommissioning(dev);
        } catch (LicenseCountExceededException e) {
            AlwaysLogger.log("When re-evaluating device {}, had to decommission it", dev.getId());
        } catch (RuntimeException e) {
            LOG.warn("Failed to re-evaluate device {}", dev.getId(), e);
        }
    }

    /**
     * Re-check the database for updated device and channel information and update the local device list
     */
    public synchronized void refresh() {
        refreshDevices(true);
        refreshDevice(localDeviceId);
        dao.updateFeatureUsedCounts();
    }

    /**
     * Re-check the data store for the specified device and re-run the commissioning evaluation for the licensing library
     */
    public synchronized void refreshDevice(String deviceId) {
        // Does nothing if the DAO has no device for this ID.
        dao.getDevice(deviceId).ifPresent(this::reevaluate);
    }

    /**
     * Re-check the data store for the specified data source and re-run the commissioning evaluation for the licensing library
     */
    public synchronized void onDataSourceAdded(String dataSource) {
        dao.getDeviceForDataSource(dataSource).ifPresent(this::reevaluate);
    }


    private synchronized void refreshDevices(boolean checkForTampering) {
        // Example: the store has commissioned devices {A,B} and commissionedDevices is {A,C}. C is
        // dropped, leaving {A}. Without tamper checking B is then added. With tamper checking, B
        // is reported as tampering, and after five seconds the JVM exits with status -1.
        List<DeviceInfo> devices = dataStore.readAll(DeviceInfo.class, DeviceInfo.Field.COMMISSIONED.isEqualTo(true));
        Set<String> deviceIds = devices.stream().map(DeviceInfo::getId).collect(toSet());
        // Removes the IDs that are no longer commissioned in the store. The difference is a live
        // view, but the concurrent set's iterator does not fail when entries are removed during
        // iteration.
        Sets.difference(commissionedDevices, deviceIds).forEach(commissionedDevices::remove);
        if (!checkForTampering) {
            commissionedDevices.addAll(deviceIds);
        } else if (!Sets.difference(deviceIds, commissionedDevices).isEmpty()) {
            // Devices commissioned in the data store but not through this service are treated as tampering
            LOG.warn("Devices {} commissioned outside program scope", Sets.difference(deviceIds, commissionedDevices));
            FaultUtil.reportFault(this, "License-Tampering", "A Device has been commissioned outside of program scope");
            SleepUtil.sleepForSeconds(5);
            System.exit(-1);
        }
        // Reloads the data sources of the devices just read. The channel set is brought to match
        // them by removing and adding only the differences rather than clearing it, so IDs present
        // in both stay visible throughout.
        List<DataSourceInfo> dataSources = dataStore.readAll(DataSourceInfo.class, DataSourceInfo.Field.PARENT.join(DeviceInfo.Field.ID.isIn(deviceIds)));
        Set<String> dataSourceIds = dataSources.stream().map(DataSourceInfo::getId).collect(toSet());
        Sets.difference(commissionedDataSources, dataSourceIds).forEach(commissionedDataSources::remove);
        Sets.difference(dataSourceIds, commissionedDataSources).forEach(commissionedDataSources::add);
    }

    public boolean isSystemLicensed() {
        return commissionedDevices.contains(localDeviceId);
    }

    public boolean isDeviceLicensed(String deviceId) {
        return commissionedDevices.contains(deviceId);
    }

    public boolean isChannelLicensed(String dataSourceId) {
        return commissionedDataSources.contains(dataSourceId);
    }

    /**
     * Activates online against uri and maps each returned feature name through
     * translateFeatureName. It then tries to commission the local device if it is not yet
     * licensed, and that result is only logged. Each checked library failure is rethrown as a
     * LicensingException with a matching failure code.
     */
    public synchronized Set<String> autoActivate(String activationId, int count, URI uri) {
        try {
            AlwaysLogger.log("AutoActivating {} from {}", activationId, uri);
            Set<String> featuresAdded = vmsLicensing.onlineAutoActivation(null, uri, activationId, count).stream()
                    .map(LicensingDaoImpl::translateFeatureName).collect(toSet());
            if (!isSystemLicensed()) {
                LOG.info("Attempting to auto-license system [{}]", commission(localDeviceId));
            }
            AlwaysLogger.log("AutoActivation of {} added features: {}", activationId, featuresAdded);
            return featuresAdded;
        } catch (FnoHostNotFoundException e) {
            throw new LicensingException(LicensingFailureCode.FNO_NOT_FOUND, e);
        } catch (FnoOperationFailedException e) {
            throw new LicensingException(LicensingFailureCode.FNO_OPERATION_FAILED, e);
        } catch (IncompatibleLicenseException | InvalidLicenseException e) {
            throw new LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        } catch (ActivationConflictException e) {
            throw new LicensingException(LicensingFailureCode.ACTIVATION_CONFLICT, e);
        }
    }

    /**
     * Unlike autoActivate, any exception raised while applying the license or mapping its features
     * becomes INVALID_LICENSE.
     */
    public synchronized Set<String> addLicense(byte[] response) {
        try {
            Set<String> featuresAdded = vmsLicensing.applyLicense(null, response).stream().map(LicensingDaoImpl::translateFeatureName).collect(toSet());
            if (!isSystemLicensed()) {
                AlwaysLogger.log("Attempting to auto-license system [{}]", commission(localDeviceId));
            }
            AlwaysLogger.log("Added license with features {}", featuresAdded);
            return featuresAdded;
        } catch (Exception e) {
            throw new LicensingException(LicensingFailureCode.INVALID_LICENSE, e);
        }
    }


    /**
     * Throws a LicensingException carrying the given code and message whenever b is false.
     */
    private void checkState(boolean b, LicensingFailureCode activationConflict, String message) {
        if (!b) {
            throw new LicensingException(activationConflict, message);
        }
    }

    /**
     * Reports the outcome as a status instead of throwing. An unknown device gives
     * FAIL_NO_SUCH_DEVICE, no eligible feature gives FAIL_NO_LICENSE, an exceeded count gives
     * FAIL_COUNT, and any other runtime error is logged and gives FAIL_UNKNOWN.
     */
    public synchronized CommissionResponseEnum commission(String deviceId) {
        DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
        if (device == null) {
            return CommissionResponseEnum.FAIL_NO_SUCH_DEVICE;
        }
        try {
            List<DataSourceInfo> dataSources = Collections.emptyList();
            // Only camera devices have their data sources looked up. For any other device the list
            // stays empty, so the video count is 0 and no channels are added. Example: a camera
            // with two video sources and one non-video source is commissioned with count 2, and
            // all three source IDs become licensed channels.
            if (device instanceof CameraDeviceInfo) {
                dataSources = dataStore.readAll(DataSourceInfo.class,
                        and(DataSourceInfo.Field.PARENT.isEqualTo(device)));
            }
            long vdsCount = dataSources.stream().filter(ds -> ds.getStreamType() == DataSourceTypeEnum.VIDEO).count();
            vmsLicensing.commissionDevice(null, new LicensingDeviceImpl(device, vdsCount));
            // The sets change only after the library accepts the device, so a failed commission
            // leaves them untouched.
            commissionedDevices.add(deviceId);
            dataSources.stream().map(DataSourceInfo::getId).forEach(commissionedDataSources::add);
            return CommissionResponseEnum.OK;
        } catch (NoEligibleFeatureFoundForDevicesException e) {
            return CommissionResponseEnum.FAIL_NO_LICENSE;
        } catch (LicenseCountExceededException e) {
            return CommissionResponseEnum.FAIL_COUNT;
        } catch (RuntimeException e) {
            LOG.warn("Caught unexpected exception while commissioning {}", deviceId, e);
            return CommissionResponseEnum.FAIL_UNKNOWN;
        }
    }


    public synchronized boolean decommission(String deviceId) {
        // The local device is never decommissioned here, and the call returns false.
        if (Objects.equals(deviceId, localDeviceId)) {
            LOG.warn("Ignoring attempt to decommission system");
            return false;
        }
        DeviceInfo device = dataStore.getById(DeviceInfo.class, deviceId).orElse(null);
        // An unknown device ID returns false without calling the library.
        if (device == null) return false;
        List<DataSourceInfo> dataSources = Collections.emptyList();
        if (device instanceof CameraDeviceInfo) {
            dataSources = dataStore.readAll(DataSourceInfo.class,
                    and(DataSourceInfo.Field.PARENT.isEqualTo(device)));
        }
        long vdsCount = dataSources.stream().filter(ds -> ds.getStreamType() == DataSourceTypeEnum.VIDEO).count();
        // Unlike in commission, exceptions from the library are not caught here; they reach the
        // caller before the sets change. The upn passed is non-null, and deviceDecommissioned
        // below raises its event only for a null upn.
        vmsLicensing.decommissionDevice("not a user", new LicensingDeviceImpl(device, vdsCount));
        commissionedDevices.remove(deviceId);
        dataSources.stream().map(DataSourceInfo::getId).forEach(commissionedDataSources::remove);
        return true;
    }

    /**
     * Returns the ID of the capability request the library creates. Any exception becomes
     * LicensingFailureCode.UNKNOWN.
     */
    public synchronized String createActivation(String activationId, int count) {
        try {
            return vmsLicensing.createCapabilityRequest(activationId, count).getId();
        } catch (Exception e) {
            throw new LicensingException(LicensingFailureCode.UNKNOWN, e);
        }
    }

    public byte[] getCapabilityRequest(String activationId) {
        // Looks up the stored license by activation ID. A missing license and a license without a
        // capability request both end as NOT_FOUND.
        byte[] ret = dataStore.getById(LicenseInfo.class, activationId).flatMap(LicenseInfo::getCapabilityRequest).orElse(null);
        checkState(ret != null, LicensingFailureCode.NOT_FOUND, "No such capability request");
        return ret;
    }

    public Set<String> getAllCommissionedDeviceIds() {
        // Returns the live set, not a copy. It changes as devices are commissioned, decommissioned
        // or refreshed, and any change a caller makes affects the licensing checks.
        return commissionedDevices;
    }

    @Override
    public void deviceCommissioned(String upn, String deviceId) {
    }

    @Override
    public void deviceDecommissioned(String upn, String deviceId) {
        // If upn is null, we'll assume the system initiated decommissioning
        if (upn == null) {
            SerenityEvent event = SerenityEvent.builder()
                    .situation(InternalSituationTypeEnum.ADMIN_DEVICE_DECOMMISSIONED)
                    .addProperties(EventPropertyKey.DEVICE_ID, deviceId)
                    .build();
            eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, event);
        }
    }

    @Override
    public void deviceDecommissioned(String deviceId) {
       // Delegates with a null upn, so the decommission event above is always raised on this path.
       deviceDecommissioned(null, deviceId);
    }

    @Override
    public void licenseAdded(String upn, String arg0, String arg1) {
    }

    @Override
    public void licenseExpired(String featureId, String featureName) {
        // Marks a feature expired only on the first report for it. For a feature that is already
        // expired, or an unknown ID, the transaction closes without a commit, and no event or
        // refresh signal follows.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            Optional<LicenseFeatureInfo> lfOpt = dataStore.getById(LicenseFeatureInfo.class, featureId);

            if (lfOpt.isPresent() && !lfOpt.get().isExpired()) {
                lfOpt.get().setExpired(true);
                // Commits before the event goes out and the refresh thread is signalled, so the
                // stored flag is in place when either one acts.
                tx.commitAndClose();
                eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY, SerenityEvent
                        .builder()
                        .situation(InternalSituationTypeEnum.ADMIN_LICENSE_EXPIRED)
                        .addProperties(EventPropertyKey.FEATURE_NAME, featureName)
                        .build());
                // Wakes the refresh thread now rather than leaving up to a minute until its next
                // run.
                refreshThread.signal();
            }
        }
    }

    @Override
    public void licenseFailure(String upn, String arg0, String arg1) {
    }

    @Override
    public void deviceCommissioned(String deviceId) {
        // Delegates to the two-argument form, which does nothing.
        deviceCommissioned(null, deviceId);
    }

    @Override
    public void licenseAdded(String arg0, String arg1) {
    }

    @Override
    public void deviceModified(String arg0) {
    }

    @Override
    public void deviceModified(String arg0, String arg1) {
    }

    @Override
    public void licenseFailure(String arg0, String arg1) {
    }

}
