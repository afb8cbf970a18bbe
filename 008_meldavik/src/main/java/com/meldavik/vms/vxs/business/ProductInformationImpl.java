/*
 * Registers this server's own device and local data storage in the data store on activation, and
 * marks that device offline on shutdown. start() waits for a usable address if none is configured,
 * then runs one read-write transaction. That transaction either refreshes the existing local
 * storage's device or inserts a new device and storage pair, and it inserts a local system record
 * if none exists. The device id chosen there is kept in a field; beforeShutdown and getName depend
 * on it, so start must run first.
 */
package com.meldavik.vms.vxs.business;

import com.google.common.net.InetAddresses;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.LicensingGuard;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.BeforeShutdown;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.StreamSourceEnum;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.osgi.VersionUtil;
import com.meldavik.vms.vxs.api.config.OperatingMode;
import com.meldavik.vms.vxs.config.JudiConfigurationImpl;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SystemInfo;

import java.net.InetAddress;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ProductInformationImpl implements ProductInformation {

    private static final Logger LOG = LoggerFactory.getLogger(ProductInformationImpl.class);

    private static final String VENDOR = "Meldavik";
    private static final String DEFAULT_VXS_MODEL = "VideoXpert Storage";
    private static final String DEFAULT_VXPRO_MODEL = "VideoXpert Professional";
    private static final String DEFAULT_VXS_FRIENDLY_NAME = "Meldavik Storage Server";
    private static final String DEFAULT_VXPRO_FRIENDLY_NAME = "Meldavik Vx Professional";

    /**
     * Set in start, either from the stored device or as a fresh UUID; null until then.
     */
    private String deviceId;
    private String version;
    /**
     * Set in start from the operating mode; getModelName returns null before activation.
     */
    private String model;
    private JudiConfigurationImpl config;
    private DataStore dataStore;

    @Inject
    public void setJudiConfiguration(JudiConfigurationImpl config) {
        this.config = config;
    }

    @Inject
    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    @Activate
    public void start() throws InterruptedException {
        // The product this server runs as is what the licensing guard checks features against.
        LicensingGuard.setProductType(getProductType());
        this.version = VersionUtil.getVersion();
        String friendlyName;
        if (config.getOperatingMode() == OperatingMode.VXPRO) {
            model = DEFAULT_VXPRO_MODEL;
            friendlyName = DEFAULT_VXPRO_FRIENDLY_NAME;
        } else {
            model = DEFAULT_VXS_MODEL;
            friendlyName = DEFAULT_VXS_FRIENDLY_NAME;
        }

        // Blocks until an external IP is available when no interface address is configured; an
        // explicitly configured address skips the wait.
        if (!config.getConfiguredLocalAddress().isPresent()) {
            //Wait until a valid external address is available
            NetworkUtil.awaitValidExternalIp();
        }

        // Guava's InetAddresses.forString parses an IP literal without any DNS lookup and throws
        // IllegalArgumentException for a hostname or a malformed address.
        InetAddress localIp = InetAddresses.forString(config.getConfiguredOrDefaultAddress());

        // VXPRO runs as ALL_IN_ONE; every other product type runs as RECORDER.
        DeviceTypeEnum deviceType = getProductType() == ProductType.VXPRO ? DeviceTypeEnum.ALL_IN_ONE : DeviceTypeEnum.RECORDER;
        // Every read and insert below shares this transaction, and commit is reached only when all
        // of them succeed.
        try (final DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            final Optional<DataStorageInfo> recorderOpt =
                    dataStore.readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(Boolean.TRUE));

            if (recorderOpt.isPresent()) {
                final DataStorageInfo dataStorage = recorderOpt.get();
                // The first device of the local storage is treated as this server's device.
                final DeviceInfo recorder = dataStorage.getDevices().iterator().next();
                // Version, model, vendor, state, type and IP are refreshed on every start, so an
                // upgrade or an address change shows on the next activation.
                recorder
                        .setVersion(version)
                        .setModel(model)
                        .setVendor(VENDOR)
                        .setState(DeviceStateEnum.ONLINE)
                        .setType(deviceType)
                        .setIp(new Ip(localIp));
                // A name already stored, such as one a user set, is kept; the default friendly
                // name fills only an empty one.
                if (!recorder.getName().isPresent()) {
                    recorder.setName(friendlyName);
                }
                // Gap-filler settings are seeded only when absent, so stored values survive
                // restarts; the defaults match the ones used for a new storage below.
                if (!dataStorage.isGapFiller().isPresent()) {
                    dataStorage.setGapFiller(false)
                            .setGapFillerAttempts(3)
                            .setGapFillerDownloads(20)
                            .setGapFillerInterval(120);
                }
                deviceId = recorder.getId();
            } else {
                LOG.info("Inserting product device {}", friendlyName);
                final DeviceInfo.Builder devBuilder = DeviceInfo.builder();
                // A new random id is made only when no local storage exists yet.
                final String id = UUID.randomUUID().toString();
                deviceId = id;
                devBuilder.version(version)
                        .model(model)
                        .vendor(VENDOR)
                        .state(DeviceStateEnum.ONLINE)
                        .type(deviceType)
                        .id(id)
                        .ip(new Ip(localIp))
                        .name(friendlyName);
                final DeviceInfo dev = dataStore.insert(devBuilder.build());
                // Marking the storage local is what lets the next start find it through the LOCAL
                // query and take the update branch.
                final DataStorageInfo dataStorage = dataStore.insert(DataStorageInfo.builder()
                        .local(true)
                        .videoStreamSource(StreamSourceEnum.PRIMARY)
                        .id(UUID.randomUUID().toString())
                        .addDevices(dev)
                        .gapFiller(false)
                        .gapFillerAttempts(3)
                        .gapFillerDownloads(20)
                        .gapFillerInterval(120)
                        .build());
                // Links the device back to the storage that now lists it, so the two records refer
                // to each other.
                dev.setDataStorage(dataStorage);
            }

            // A local system record is created only once; later starts find it and skip this step.
            if (dataStore.readAll(SystemInfo.class, SystemInfo.Field.LOCAL.isEqualTo(true)).isEmpty()) {
                String defaultName = config.getOperatingMode() == OperatingMode.VXS ? "VxStorage System" : "VxPro System";
                // The system_id system property, when set, fixes the id; otherwise a random UUID
                // is used.
                String systemId = System.getProperty("system_id", UUID.randomUUID().toString());
                dataStore.insert(SystemInfo.builder().id(systemId).name(defaultName).local(true).build());
            }
            tx.commit();
        }
    }

    @BeforeShutdown
    public void beforeShutdown(){
        // Relies on the deviceId set by start and runs outside any explicit transaction.
        dataStore.update(DeviceInfo.class, DeviceInfo.Field.ID.isEqualTo(deviceId),
                DeviceInfo.Field.STATE.set(DeviceStateEnum.OFFLINE));
    }

    public String getModelName() {
        return model;
    }

    @Override
    public ProductType getProductType() {
        switch (config.getOperatingMode()) {
            case VXPRO:
                return ProductType.VXPRO;
            case VXS:
            default:
                return ProductType.VXS;
        }
    }

    public String getVersion() {
        return version;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getName() {
        // Reads the name fresh from the data store on each call, so renames show at once; the
        // result is an empty string when the device or its name is absent.
        return dataStore.getById(DeviceInfo.class, deviceId).flatMap(DeviceInfo::getName).orElse("");
    }
}
