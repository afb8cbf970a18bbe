/*
 * Creates analytic server devices for the ANALYTIC_SERVER device type. Inside one read-write
 * transaction it builds a DeviceInfo from the request, filling defaults for missing fields, and
 * rejects duplicates through DeviceAdditionHelper. It then stores credentials, inserts the device
 * and an analytic config row, and on some products also inserts an assignment to the local data
 * storage. After the commit, the helper reports the addition and may auto-commission the device,
 * and the response points at the new device.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.UUID;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class AnalyticServerDeviceAdditionHandler implements SpecializedDeviceAdditionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticServerDeviceAdditionHandler.class);

    private DataStore dataStore;
    private DeviceAdditionHelper additionHelper;
    private ServersManager serversManager;
    /**
     * Fixed at construction and true only on VXPRO and VXS, which makes addDevice assign each new
     * device to the local data storage.
     */
    private boolean productRequiresAutoAssignment;

    @Inject
    public AnalyticServerDeviceAdditionHandler(DataStore dataStore, DeviceAdditionHelper additionHelper,
            ServersManager serversManager, ProductInformation productInfo) {
        this.dataStore = dataStore;
        this.additionHelper = additionHelper;
        this.serversManager = serversManager;

        productRequiresAutoAssignment = productInfo.getProductType() == ProductInformation.ProductType.VXPRO ||
                productInfo.getProductType() == ProductInformation.ProductType.VXS;
    }

    @Override
    public Response addDevice(NewDevice newDevice) {
        LOG.debug("Creating new analytic server {}", newDevice);

        DeviceInfo dev = null;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // An explicit host wins; otherwise the request's IP is converted to a host.
            Host theNewHost = newDevice.getHost()
                    .orElse(newDevice.getIp()
                            .map(Ip::toHost)
                            .orElse(null));

            // A missing id gets a random UUID, model, vendor and version get fixed defaults, and
            // the device starts ONLINE and not commissioned; the hostname uses reverse DNS only
            // when the servers manager enables it.
            dev = DeviceInfo.builder()
                    .id(newDevice.getId().orElse(UUID.randomUUID().toString()))
                    .ip(theNewHost.toIp())
                    .hostname(theNewHost.toHostname(serversManager.isReverseDnsLookupEnabled()).orElse(null))
                    .name(newDevice.getName().orElse(null))
                    .model(newDevice.getModel().orElse("VideoXpert Analytics"))
                    .vendor(newDevice.getVendor().orElse("Meldavik"))
                    .version(newDevice.getVersion().orElse("1.0"))
                    .type(newDevice.getType())
                    .serial(newDevice.getSerial().orElse(null))
                    .state(DeviceStateEnum.ONLINE)
                    .commissioned(false)
                    .port(newDevice.getPort().orElse(null))
                    .build();

            // Runs before any insert, so a conflicting device aborts with a conflict error and the
            // transaction closes without reaching commit.
            additionHelper.checkDeviceUniqueness(dev);

            // The password is stored twice, encrypted and as a PBKDF2 hash; with a username but no
            // password, both stay null.
            if (newDevice.getUsername().isPresent()) {
                dev.setUsername(newDevice.getUsername().get())
                        .setPassword(newDevice.getPassword().map(CryptoUtil::encryptString).orElse(null))
                        .setPasswordKey(newDevice.getPassword().map(HashUtil::getPBKDF2Hash).orElse(null));
            } else {
                dev.setUsername("admin")
                        .setPassword(CryptoUtil.encryptString("admin"))
                        .setPasswordKey(HashUtil.getPBKDF2Hash("admin"));
            }

            // The returned instance is kept because the config and the assignment below reference
            // it and the response uses its id.
            dev = dataStore.insert(dev);

            // Each analytic server gets one config row, with xResolution left unset.
            AnalyticConfigInfo config = AnalyticConfigInfo.builder()
                    .analyticDevice(dev)
                    .xResolution(null)
                    .build();

            dataStore.insert(config);

            // On VXPRO and VXS products the new device is assigned to the local data storage.
            if (productRequiresAutoAssignment) {
                DataStorageInfo dataStorage = dataStore.readOne(DataStorageInfo.class,
                        DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();
                dataStore.insert(DeviceAssignmentInfo.builder()
                        .id(UUID.randomUUID().toString())
                        .camera(dev)
                        .dataStorage(dataStorage)
                        .build());
            }

            // Nothing inserted above is committed before this point.
            tx.commit();
        }
        // Runs after the transaction, so the event and any auto-commission see the committed
        // device; auto-commission is off unless the request asks for it.
        additionHelper.afterDeviceAddition(newDevice.isAutoCommission().orElse(false), dev);

        // Answers 201 with the new device's URI as the location and its id repeated in
        // X-Resource-Id.
        return Response
                .created(DevicesHandler.createUriForSingleDevice(dev.getId()))
                .header("X-Resource-Id", dev.getId())
                .build();
    }

    @Override
    public DeviceTypeEnum getTypeHandled() {
        return DeviceTypeEnum.ANALYTIC_SERVER;
    }
}
