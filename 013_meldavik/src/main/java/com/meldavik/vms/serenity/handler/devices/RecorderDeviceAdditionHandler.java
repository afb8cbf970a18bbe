package com.meldavik.vms.serenity.handler.devices;

import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.serenityErrorThrower;

import com.google.inject.Inject;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.NewDevice;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.util.Optional;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds RECORDER devices. The recorder is asked for its device and data storage through the
 * recorder manager before the transaction opens, so a slow or failing recorder never holds one. A
 * deleted recorder with the same id is revived; a live one is a conflict. The post-addition work
 * runs only after the transaction closes.
 */
@Component
public class RecorderDeviceAdditionHandler implements SpecializedDeviceAdditionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(RecorderDeviceAdditionHandler.class);

    private DataStore dataStore;
    private DeviceAdditionHelper additionHelper;
    private RecorderManager recorderManager;

    @Inject
    public RecorderDeviceAdditionHandler(DataStore dataStore, DeviceAdditionHelper additionHelper,
            RecorderManager recorderManager) {
        this.dataStore = dataStore;
        this.additionHelper = additionHelper;
        this.recorderManager = recorderManager;
    }

    @Override
    public Response addDevice(NewDevice newDevice) {
        LOG.debug("Creating new recorder {}", newDevice);
        Optional<DataStorageInfo> found;
        try {
            found = recorderManager.discoverRecorder(newDevice);
        } catch (RuntimeException ex) {
            LOG.warn("Failed to add recorder {}", newDevice.getIp(), ex);
            found = Optional.empty();
        }
        DataStorageInfo probed = checkIsPresent(found, serenityErrorThrower(SerenityCode.INVALID_VALUE, "ip"));
        DeviceInfo probedDevice = probed.getDevices().iterator().next();

        DeviceInfo recorder;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            DataStorageInfo dataStorage = dataStore.getById(DataStorageInfo.class, probed.getId())
                    .orElseGet(() -> dataStore.insert(probed));
            recorder = dataStore.getById(DeviceInfo.class, probedDevice.getId()).orElse(null);
            if (recorder == null) {
                probedDevice.setDataStorage(dataStorage);
                recorder = dataStore.insert(probedDevice);
            } else {
                checkCondition(recorder.isDeleted(), serenityErrorThrower(SerenityCode.CONFLICT, "id"),
                        "Device with that ID already exists");
                recorder.setDeleted(false)
                        .setIp(probedDevice.getIp())
                        .setUsername(probedDevice.getUsername().orElse(null))
                        .setPassword(probedDevice.getPassword().orElse(null))
                        .setPasswordKey(probedDevice.getPasswordKey().orElse(null))
                        .setDataStorage(dataStorage);
            }
            newDevice.getName().ifPresent(recorder::setName);
            tx.commit();
        }
        // autoCommission defaults to false when not supplied.
        additionHelper.afterDeviceAddition(newDevice.isAutoCommission().orElse(false), recorder);

        return Response
                .created(DevicesHandler.createUriForSingleDevice(recorder.getId()))
                .header("X-Resource-Id", recorder.getId())
                .build();
    }

    @Override
    public DeviceTypeEnum getTypeHandled() {
        return DeviceTypeEnum.RECORDER;
    }
}
