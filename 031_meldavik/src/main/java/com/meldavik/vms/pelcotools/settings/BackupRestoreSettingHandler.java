/*
 * Offers a device's backup and restore as two child settings under one parent setting, and runs
 * them when a set request arrives. getConfigSettings builds these settings only for online devices
 * whose driver reports the BACKUP capability. setConfigSettings takes the first request, resolves
 * the driver and chooses doBackup or doRestore by the suffix of the request id. A backup is
 * fetched through the driver, stored under a SHA-256 content id in the backups directory, and that
 * id is reported through the result handler. A restore reads a stored file by that id, sets the
 * device state to RESTORE and passes the bytes to the driver.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.protobuf.StringValue;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;
import com.meldavik.vms.util.StringLocalization;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupRestoreSettingHandler extends ConfigSettingHandler {

    private static final Logger LOG = LoggerFactory.getLogger(BackupRestoreSettingHandler.class);
    /**
     * Backup files live in a "files/backups" directory beside the static config directory; the
     * constructor creates it.
     */
    private static final Path STORAGE_PATH = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/backups");
    private static final String BACKUP_STRING = StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_LABEL_E_BACKUP");
    /**
     * Child ids are the backup setting value, a pipe and a localized label, e.g. "<value>|<backup
     * label>"; setConfigSettings tells backup from restore only by which label the id ends with,
     * so the label must stay the suffix.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.BACKUP_SETTING.getValue() + "|%s";

    private static final String RESTORE_STRING =
            StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_LABEL_RESTORE");
    /**
     * Filled with model number then MAC address, e.g. model X and MAC M give "X-M-backup.bin";
     * used only when the driver returns a backup without a file name.
     */
    private static final String BACKUP_FILE_NAME_FORMAT = "%s-%s-backup.bin";
    private ConfigSettingsResultHandler resultHandler;
    /**
     * Both timeouts, in milliseconds, are passed to driver.getDeviceBackup and apply to the backup
     * download only, not to restore.
     */
    private int backupSettingConnectTimeOutMs;
    private int backupSettingReadTimeOutMs;

    public BackupRestoreSettingHandler(ConfigSettingHandler.HostInfo hostInfo,
            DataStoreManager dataStore, DriverManager deviceManager, ConfigSettingsResultHandler resultHandler,
            String rebootModelList, int backupSettingConnectTimeOutMs, int backupSettingReadTimeOutMs) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        // Creating the directory here lets addToDBStore write into it directly, since Files.write
        // with CREATE makes the file but not its parent; the boolean result of mkdirs is ignored.
        STORAGE_PATH.toFile().mkdirs();
        this.backupSettingConnectTimeOutMs = backupSettingConnectTimeOutMs;
        this.backupSettingReadTimeOutMs = backupSettingReadTimeOutMs;
    }

    @Override
    List<ConfigSetting> getConfigSettings() {
        // Each early return gives an empty list, so the device shows no backup section instead of
        // an error.
        if (!isOnlineDevice()) {
            LOG.debug("Requested device is offline or not found {}", hostID);
            return Collections.emptyList();
        }

        // Retrieve the device driver for the online device.
        Optional<DeviceDriver> deviceDriverOptional = getDriver();

        if (!deviceDriverOptional.isPresent()) {
            LOG.debug("Unable to retrieve the driver for the host : {}", hostID);
            return Collections.emptyList();
        }

        // Verify whether the driver supports the "BACKUP" capability, before configuring
        // backup & restore settings.
        if (!deviceDriverOptional.get().getDeviceCapabilities().contains(Capabilities.BACKUP)) {
            LOG.debug("Driver doesn't support Backup operation, host : {}", hostID);
            return Collections.emptyList();
        }

        // The parent uses hostID as its id with the localized section label and system group; both
        // children get a schema whose access value is WRITE_ONLY when the driver has credentials
        // and READ_ONLY otherwise, passed through getAccessType.
        ConfigSettingBuilder backupSetting = new ConfigSettingBuilder(hostID,
                StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_SECTION_LABEL"),
                StringLocalization.getString("DEVICE_SETTINGS_SYSTEM_GROUP_NAME"),
                null,
                null);

        //add button
        backupSetting.addChildSetting(new ConfigSettingBuilder(
                String.format(CHILD_SETTING_ID_FORMAT, BACKUP_STRING),
                hostID,
                BACKUP_STRING,
                null,
                new ConfigSchemaBuilder(
                        ConfigSchema.Type.COMMAND,
                        getAccessType(deviceDriverOptional.get().getCredentials().isPresent() ? ConfigSchema
                                                                                                       .AccessType.WRITE_ONLY : ConfigSchema.AccessType.READ_ONLY),
                        false,
                        false,
                        true,
                        null,
                        null,
                        null,
                        null,
                        null),
                null));
        //add file upload
        backupSetting.addChildSetting(new ConfigSettingBuilder(
                String.format(CHILD_SETTING_ID_FORMAT, RESTORE_STRING),
                hostID,
                RESTORE_STRING,
                null,
                new ConfigSchemaBuilder(
                        ConfigSchema.Type.FILE_ID,
                        getAccessType(deviceDriverOptional.get().getCredentials().isPresent() ? ConfigSchema
                                                                                                       .AccessType.WRITE_ONLY : ConfigSchema.AccessType.READ_ONLY),
                        Boolean.FALSE,
                        null,
                        null,
                        null,
                        null,
                        null),
                null));

        // One parent setting is returned, holding the backup command child and the restore file-id
        // child.
        return Collections.singletonList(backupSetting.toProto());
    }

    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        // An offline device or an empty list returns false without sending any response to the
        // result handler.
        if (!isOnlineDevice() || configUpdates.isEmpty()) {
            LOG.warn("Got a non device level call with ID {}", hostID);
            return false;
        }

        // Only the first request is acted on; any further entries in the list are ignored.
        SetConfigRequest setConfigRequest = configUpdates.get(0);
        String id = setConfigRequest.getId();

        Optional<DeviceDriver> deviceDriverOptional = getDriver();
        if (!deviceDriverOptional.isPresent()) {
            LOG.warn("Unable to retrive device driver for host :{} ", hostID);
            // A missing driver, unlike the offline case above, is reported to the result handler
            // as OPERATION_FAILED.
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setError(SetConfigError.newBuilder()
                            .setDescription("Unable to retrive device driver")
                            .setStatus(SetConfigError.Status.OPERATION_FAILED)
                            .build())
                    .build());
            return false;
        }
        DeviceDriver driver = deviceDriverOptional.get();

        // Backup is tested first; an id ending with neither label is logged and returns false with
        // no response sent.
        if (id.endsWith(BACKUP_STRING)) {
            // Handle a backup request.
            return doBackup(driver);
        }

        if (id.endsWith(RESTORE_STRING)) {
            // Handle a restore request.
            return doRestore(setConfigRequest.getNewValueString(), driver);
        }

        LOG.warn("Got invalid set configuration request with ID {}", id);
        return false;
    }

    private boolean doBackup(DeviceDriver driver) {
        // Attempt to retrieve the backup file as a byte array via the device driver.
        try {
            // Specify a timeout.
            FileAttachment backupFile = driver.getDeviceBackup(
                    backupSettingConnectTimeOutMs, backupSettingReadTimeOutMs);
            // An empty name is replaced by a name built from the device's model number and MAC
            // address, keeping the same content.
            if (backupFile.getFileName().isEmpty()) {
                // If the returned backup file doesn't report the filename, construct a
                // filename dynamically in the format <model-number>-<mac-address>-backup.bin
                backupFile = new FileAttachment(
                        backupFile.getContent(), getBackupFileName(driver.getDeviceInformation()));
            }

            // Add contents of the retrieved file into the datastore.
            String fileId = addToDBStore(backupFile);

            // Notify the response handler that the setConfig operation completed successfully.
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setFileId(StringValue.newBuilder().setValue(fileId).build())
                    .build());

            // The response carrying the file id has already been sent, so callers only need the
            // boolean.
            return true;
        } catch (ProcessingException | SocketTimeoutException ex) {
            // Timeout-type failures are reported as UNAVAILABLE, while every other exception below
            // becomes OPERATION_FAILED; this catch must stay ahead of the general one.
            LOG.warn("Unable to retrive backup, Read timed out occured :{} ", ex);
            // Report the backup as unavailable.
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setError(SetConfigError.newBuilder()
                            .setDescription("Unable to retrive backup : " + ex.getMessage())
                            .setStatus(SetConfigError.Status.UNAVAILABLE)
                            .build())
                    .build());
        } catch (Exception e) {
            LOG.warn("Unable to retrive backup, exception occured :{} ", e);
            // Report the backup operation as failed.
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setError(SetConfigError.newBuilder()
                            .setDescription("Unable to retrive backup : " + e.getMessage())
                            .setStatus(SetConfigError.Status.OPERATION_FAILED)
                            .build())
                    .build());
        }

        return false;
    }

    private boolean doRestore(String fileID, DeviceDriver driver) {
        // Retrieve the backup file information for the given file ID.
        try {
            // fileID is expected to be an id produced by addToDBStore, i.e. a Base64 SHA-256 of
            // the file content.
            Optional<FileDbObject> backupFileObj = dataStore.getFileFromFileStore(fileID);
            if (backupFileObj.isPresent()) {
                //Send the file associated with fileID to driver and initiate restore process
                Path fileContents = backupFileObj.get().getPath().get();
                // The whole file is read into memory; if the record has no path, the Optional get
                // throws and the catch below reports the failure.
                byte[] byteArray = Files.readAllBytes(fileContents);

                //Set device state to RESTORE
                updateDeviceState(DeviceState.RESTORE);

                // Perform the restore operation through the device driver.
                if (driver.restore(byteArray)) {
                    // On success the device state is left as RESTORE and no result-handler
                    // response is sent here.
                    addToStatusRegistry();

                    return true;
                } else {
                    // A restore the driver rejects puts the state back to ONLINE and returns
                    // false, again without a result-handler response.
                    updateDeviceState(DeviceState.ONLINE);
                }
                return false;
            } else {
                // An unknown file id is the only restore path that sends an error response without
                // changing device state.
                LOG.warn("Unable to find backup file for the given file Id:{} ", fileID);
                resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                        .setHostId(hostID)
                        .setError(SetConfigError.newBuilder()
                                .setDescription("Unable to find backup file for the given file Id")
                                .setStatus(SetConfigError.Status.OPERATION_FAILED)
                                .build())
                        .build());
            }
        } catch (Exception e) {
            // Any exception, including one thrown before RESTORE was set, resets the state to
            // ONLINE, since restore only runs on connected devices.
            LOG.warn("Unable to restore given backup, exception occured :{} ", e);
            // Restore will be performed only on connected devices, so set the device state to ONLINE.
            updateDeviceState(DeviceState.ONLINE);
            resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setError(SetConfigError.newBuilder()
                            .setDescription("Unable to perform restore operation, exception occured")
                            .setStatus(SetConfigError.Status.OPERATION_FAILED)
                            .build())
                    .build());
        }
        return false;
    }

    private String addToDBStore(FileAttachment backupFile) throws NoSuchAlgorithmException, IOException {
        // Hashing the content makes the id depend only on the bytes, so backing up an unchanged
        // device twice yields the same id and the second call stores nothing new.
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(backupFile.getContent());
        String shaIdgenerated = Base64.getEncoder().encodeToString(messageDigest.digest());
        Optional<FileDbObject> fileObject = dataStore.getFileFromFileStore(shaIdgenerated);
        if (!fileObject.isPresent()) {
            // Standard Base64 may contain '/' or '+', so the id is passed through
            // FileNameUtil.sanitize before it is used as a file name.
            Path filePath = BackupRestoreSettingHandler.STORAGE_PATH.resolve(
                    FileNameUtil.sanitize(shaIdgenerated));
            //write the file to file path
            Files.write(filePath, backupFile.getContent(),
                    StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.CREATE);

            // The record is keyed by the raw hash id while its path uses the sanitized form; the
            // device-reported file name is kept, sanitized, as the display name.
            FileDbObject firmware = FileDbObject.builder()
                    .id(shaIdgenerated)
                    .path(filePath)
                    .filename(FileNameUtil.sanitize(backupFile.getFileName()))
                    .build();
            dataStore.insertFileToFileStore(firmware);
        } else {
            // A duplicate only logs; the existing record and file are left untouched.
            LOG.warn("File already exists in the cache, fileId : {}", shaIdgenerated);
        }
        // The same id is returned whether the file was new or already stored, so doBackup always
        // reports a usable file id.
        return shaIdgenerated;
    }

    private String getBackupFileName(DeviceInformation deviceInformation) {
        return String.format(
                BACKUP_FILE_NAME_FORMAT, deviceInformation.getModelNumber(), deviceInformation.getMacAddress());
    }
}
