/*
 * Exposes a device's restore as a file-id setting, and when a file id is submitted, loads that
 * stored file and sends its bytes to the device driver. getConfigSettings offers the Restore child
 * under "Backup & Restore" only for an online device whose driver reports backup support.
 * setConfigSettings reads the first request and looks up its id in the data store. It marks the
 * device RESTORE while the driver restores, returns it to ONLINE on failure, and reboots models
 * matching the configured pattern after a success. Failures are sent to the result handler as
 * OPERATION_FAILED.
 */
package com.meldavik.vms.pelcotools.settings;

import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.DeviceManager;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreSettingHandler extends ConfigSettingHandler {

    private static final Logger LOG = LoggerFactory.getLogger(BackupSettingHandler.class);
    private static final String RESTORE_STRING = "Restore";
    /**
     * Child ids take the form "<restore setting value>|Restore", which setConfigSettings matches
     * by suffix.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.RESTORE_SETTING.getValue() + "|%s";
    private ConfigSettingsResultHandler resultHandler;
    /**
     * A regular expression over model numbers; a device reboots after a successful restore only
     * when its whole model number matches it.
     */
    private String rebootModelList;

    public RestoreSettingHandler(String hostID, DataStoreManager dataStore, DeviceManager deviceManager,
            ConfigSettingsResultHandler resultHandler, String rebootModelList) {
        super(hostID, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        this.rebootModelList = rebootModelList;
    }

    /**
     * Offered whenever the driver reports backup support, so the restore entry appears on the same
     * devices as the backup entry. The value type is FILE_ID, and access follows the same
     * credential rule as the backup command.
     */
    @Override
    List<ConfigSetting> getConfigSettings() {
        if(isOnlineDevice()){
            Optional<DeviceDriver> driver = getDriver();
            if(driver.isPresent()){
                try{
                    if(driver.get().isBackupSupported()){
                        ConfigSettingBuilder restoreSettingBuilder = new ConfigSettingBuilder(hostID, "Backup & Restore", "System", null, null);
                        restoreSettingBuilder.addChildSetting(new ConfigSettingBuilder(String.format(CHILD_SETTING_ID_FORMAT, RESTORE_STRING), hostID, RESTORE_STRING, null, new ConfigSchemaBuilder(ConfigSchema.Type.FILE_ID, getAccessType(driver.get().getCredentials().isPresent() ? ConfigSchema.AccessType.WRITE_ONLY : ConfigSchema.AccessType.READ_ONLY), null, null, null, null, null), null));
                        return Arrays.asList(restoreSettingBuilder.toProto());
                    } else {
                        LOG.info("Driver doesn't support Restore operation, host : {}", hostID);
                    }
                } catch (UnsupportedOperationException e){
                    LOG.warn("Exception occured while checking restore capability {}", e);
                }
            } else {
                LOG.warn("Unable to retrieve driver for host {}", hostID);
            }
        } else {
            LOG.warn("Requested device is offline or not found {}", hostID);
        }
        return Collections.emptyList();

    }

    /**
     * Returns false on every path, including a successful restore. Failures reach the caller only
     * through resultHandler, and a success sends no response from this method.
     */
    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        if (isOnlineDevice() && !configUpdates.isEmpty()) {
            SetConfigRequest setConfigRequest = configUpdates.get(0);
            String id = setConfigRequest.getId();
            if (id.endsWith(RESTORE_STRING)) {
                Optional<DeviceDriver> deviceDriver = getDriver();
                if (deviceDriver.isPresent()) {
                    DeviceDriver driver = deviceDriver.get();
                    try {
                        // The submitted string is a data-store file id, such as the one a backup
                        // command reports.
                        String fileID = setConfigRequest.getNewValueString();
                        Optional<FileDbObject> backupFileObj = dataStore.getFileFromFileStore(fileID);
                        if (backupFileObj.isPresent()) {
                            // An entry without a path makes get() throw, and the catch below turns
                            // that into a reported failure with the state set back to ONLINE.
                            Path fileContents = backupFileObj.get().getPath().get();
                            byte[] byteArray = Files.readAllBytes(fileContents);
                            // The state moves to RESTORE before the driver call, so each failure
                            // branch below sets it back to ONLINE; on success it is not reset
                            // here.
                            updateDeviceState(DeviceState.RESTORE, true);
                            if (driver.restore(byteArray)) {
                                addToStatusRegistry();
                                // The reboot decision uses a full-pattern match: with a list
                                // "M1|M2", model M1 reboots but M10 does not.
                                if (isRebootRequired(driver.getDeviceInformation().getModelNumber())) {
                                    deviceDriver.get().reboot();
                                }
                            } else {
                                updateDeviceState(DeviceState.ONLINE,true);
                                resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                        .setHostId(hostID)
                                        .setError(SetConfigError.newBuilder()
                                                .setDescription("Unable to perform restore operation")
                                                .setStatus(SetConfigError.Status.OPERATION_FAILED).build()).build());
                            }
                        } else {
                            LOG.warn("Unable to find backup file for the given file Id:{} ", fileID);
                            resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                    .setHostId(hostID)
                                    .setError(SetConfigError.newBuilder()
                                            .setDescription("Unable to find backup file for the given file Id")
                                            .setStatus(SetConfigError.Status.OPERATION_FAILED).build()).build());
                        }
                    } catch (Exception e) {
                        // File-read errors, lookup errors and driver exceptions all land here.
                        // Resetting to ONLINE undoes the RESTORE state set above, and it also runs
                        // when the failure happened before that state was set.
                        LOG.warn("Unable to restore given backup, exception occured :{} ", e);
                        updateDeviceState(DeviceState.ONLINE, true);
                        resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                .setHostId(hostID)
                                .setError(SetConfigError.newBuilder()
                                        .setDescription("Unable to perform restore operation, exception occured")
                                        .setStatus(SetConfigError.Status.OPERATION_FAILED).build()).build());
                    }
                } else {
                    LOG.warn("Unable to retrive device driver for host :{} ", hostID);
                    resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                            .setHostId(hostID)
                            .setError(SetConfigError.newBuilder().setDescription("Unable to retrive device driver")
                                    .setStatus(SetConfigError.Status.OPERATION_FAILED).build()).build());
                }
            } else {
                LOG.warn("Got invalid set configuration request with ID {}", id);
            }
        } else {
            LOG.warn("Got a non device level call with ID {}", hostID);
        }
        return false;
    }


    /**
     * Compiles the pattern on every call and uses matches(), so the whole model string must match,
     * not only part of it.
     */
    private boolean isRebootRequired(String model){
        Pattern pattern = Pattern.compile(rebootModelList);
        return pattern.matcher(model).matches();
    }

}
