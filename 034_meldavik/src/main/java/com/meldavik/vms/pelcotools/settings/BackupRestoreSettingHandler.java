/*
 * Presents a device's backup and restore operations as a configuration section with two child
 * settings, and carries them out when a set request arrives. getConfigSettings offers the section
 * only for an online device whose driver reports the BACKUP capability. setConfigSettings routes
 * the first request to doBackup or doRestore by the suffix of its id. A backup is stored under the
 * Base64 SHA-256 of its content, and that value is returned to the client as the file id; a
 * restore looks that id up, reads the bytes and sends them to the driver. Backup outcomes and most
 * failures go to the ConfigSettingsResultHandler, while the boolean return only reports success.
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
import java.util.regex.Pattern;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupRestoreSettingHandler extends ConfigSettingHandler {

    private static final Logger LOG = LoggerFactory.getLogger(BackupRestoreSettingHandler.class);
    /**
     * Backups are kept in a "files/backups" directory beside the static config directory, and
     * every handler instance shares it.
     */
    private static final Path STORAGE_PATH = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/backups");
        
    private static final String BACKUP_STRING = StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_LABEL_E_BACKUP");

    /**
     * Child ids take the form "<backup setting value>|<localized label>". setConfigSettings
     * recognises them only by that label suffix.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.BACKUP_SETTING.getValue() + "|%s";
    private static final String RESTORE_STRING = StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_LABEL_RESTORE");

    /**
     * The fallback file name is built from model number and MAC address; model "M1" with MAC
     * "00AA" gives "M1-00AA-backup.bin".
     */
    private static final String BACKUP_FILE_NAME_FORMAT = "%s-%s-backup.bin";
    private ConfigSettingsResultHandler resultHandler;
    private int backupSettingConnectTimeOutMs;
    private int backupSettingReadTimeOutMs;
    /**
     * This is a regular expression that must match the whole model number for a reboot to follow a
     * successful restore.
     */
    private String rebootModelList;

    public BackupRestoreSettingHandler(HostInfo hostInfo, DataStoreManager dataStore, DriverManager deviceManager,
            ConfigSettingsResultHandler resultHandler, String rebootModelList,int backupSettingConnectTimeOutMs,int backupSettingReadTimeOutMs) {
        super(hostInfo, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        this.rebootModelList = rebootModelList;
        // mkdirs ignores its result and does nothing when the directory already exists, so
        // building several handlers is harmless.
        STORAGE_PATH.toFile().mkdirs(); 
        this.backupSettingConnectTimeOutMs = backupSettingConnectTimeOutMs;
        this.backupSettingReadTimeOutMs = backupSettingReadTimeOutMs;
    }

    @Override
    List<ConfigSetting> getConfigSettings() {
        // Each failed precondition only logs at debug level and falls through to an empty list, so
        // the client simply sees no backup section.
        if (isOnlineDevice()) {
            Optional<DeviceDriver> driver = getDriver();
            if (driver.isPresent()) {
                if (driver.get().getDeviceCapabilities().contains(Capabilities.BACKUP)) {
                    // Both children use the same access rule: WRITE_ONLY when the driver holds
                    // credentials, READ_ONLY otherwise. That value is passed through getAccessType
                    // before it is used.
                    ConfigSettingBuilder backupSettingBuilder = new ConfigSettingBuilder(hostID,
                            StringLocalization.getString("DEVICE_SETTINGS_BACKUP_RESTORE_SECTION_LABEL"),
                            StringLocalization.getString("DEVICE_SETTINGS_SYSTEM_GROUP_NAME"), null, null);
                    backupSettingBuilder.addChildSetting(
                            new ConfigSettingBuilder(
                                    String.format(CHILD_SETTING_ID_FORMAT, BACKUP_STRING),
                                    hostID, BACKUP_STRING, null, new ConfigSchemaBuilder(ConfigSchema.Type.COMMAND,
                                                getAccessType(driver.get().getCredentials().isPresent()
                                                        ? ConfigSchema.AccessType.WRITE_ONLY
                                                        : ConfigSchema.AccessType.READ_ONLY),
                                                false, false, true, null, null, null, null, null),
                                    null));
                    // The restore child takes a FILE_ID value, which is the id the backup command
                    // returned.
                    backupSettingBuilder.addChildSetting(
                            new ConfigSettingBuilder(
                                    String.format(CHILD_SETTING_ID_FORMAT, RESTORE_STRING),
                                    hostID, RESTORE_STRING, null, new ConfigSchemaBuilder(ConfigSchema.Type.FILE_ID,
                                                getAccessType(driver.get().getCredentials().isPresent()
                                                        ? ConfigSchema.AccessType.WRITE_ONLY
                                                        : ConfigSchema.AccessType.READ_ONLY),
                                                false, null, null, null, null, null),
                                    null));

                    return Collections.singletonList(backupSettingBuilder.toProto());
                } else {
                    LOG.debug("Driver doesn't support Backup operation, host : {}", hostID);
                }
            } else {
                LOG.debug("Unable to retrieve the driver for the host : {}", hostID);
            }
        } else {
            LOG.debug("Requested device is offline or not found {}", hostID);
        }
        return Collections.emptyList();
    }

    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        // Only the first update in the list is handled and any others are ignored. An offline
        // device, an empty list or an unrecognised id returns false, and none of these cases sends
        // a result response.
        if (isOnlineDevice() && !configUpdates.isEmpty()) {
            SetConfigRequest setConfigRequest = configUpdates.get(0);
            String id = setConfigRequest.getId();
            Optional<DeviceDriver> deviceDriver = getDriver();

            if (deviceDriver.isPresent()) {
                // The id is compared with the localized label text, so the request id must be
                // built with the same localization that getConfigSettings used.
                if (id.endsWith(BACKUP_STRING)) {
                    return doBackup(deviceDriver.get());
                } else if (id.endsWith(RESTORE_STRING)) {
                    return doRestore(setConfigRequest.getNewValueString(), deviceDriver.get());
                } else {
                    LOG.warn("Got invalid set configuration request with ID {}", id);
                }
            } else {
                LOG.warn("Unable to retrive device driver for host :{} ", hostID);
                this.resultHandler.onResponseReceived(
                    SetConfigResponse
                    .newBuilder()
                    .setHostId(hostID)
                    .setError(
                        SetConfigError
                            .newBuilder()
                            .setDescription("Unable to retrive device driver")
                            .setStatus(SetConfigError.Status.OPERATION_FAILED)
                            .build()
                    )
                    .build());
            }
        } else {
            LOG.warn("Got a non device level call with ID {}", hostID);
        }
        return false;
    }

    // Returns file id to the client if the backup operation is successful, else
    // returns false
    private boolean doBackup(DeviceDriver driver) {
        try {
        	// The driver call receives the configured connect and read timeouts in milliseconds.
        	FileAttachment backupFile = driver.getDeviceBackup(backupSettingConnectTimeOutMs,backupSettingReadTimeOutMs);
            // If the driver supplies no file name, the content is rewrapped under a model/MAC name
            // so that the stored record always has a name.
            if (backupFile.getFileName().isEmpty()) {
                backupFile = new FileAttachment(backupFile.getContent(), getBackupFileName(driver.getDeviceInformation()));
            }
            String fileId = addToDBStore(backupFile);
            this.resultHandler.onResponseReceived(
                SetConfigResponse
                    .newBuilder()
                    .setHostId(hostID)
                    .setFileId(
                        StringValue.newBuilder()
                        .setValue(fileId)
                        .build()
                    )
                    .build());
            return true;
        } catch (ProcessingException | SocketTimeoutException ex) {
            LOG.warn("Unable to retrive backup, Read timed out occured :{} ", ex);
            this.resultHandler.onResponseReceived(
                SetConfigResponse
                    .newBuilder()
                    .setHostId(hostID)
                    .setError(
                        SetConfigError
                            .newBuilder()
                            .setDescription("Unable to retrive backup : " + ex.getMessage())
                            .setStatus(SetConfigError.Status.UNAVAILABLE)
                            .build()
                    )
                    .build());
            
        } catch (Exception e) {
            LOG.warn("Unable to retrive backup, exception occured :{} ", e);
            this.resultHandler.onResponseReceived(
                SetConfigResponse
                    .newBuilder()
                    .setHostId(hostID)
                    .setError(
                        SetConfigError
                            .newBuilder()
                            .setDescription("Unable to retrive backup : " + e.getMessage())
                            .setStatus(SetConfigError.Status.OPERATION_FAILED)
                            .build()
                    )
                    .build());
        }
        return false;

    }

    /**
     * fileID is the string value of the restore request. The device state becomes RESTORE before
     * the bytes are pushed. A successful push leaves that state as it is, registers a status entry
     * and may reboot the device. A rejected push or any exception sets the state back to ONLINE.
     */
    private boolean doRestore(String fileID, DeviceDriver driver) {
        try {
            Optional<FileDbObject> backupFileObj = dataStore.getFileFromFileStore(fileID);
            if ((backupFileObj).isPresent()) {
                // A stored record without a path throws here, and the catch reports this as a
                // failed restore.
                Path fileContents = backupFileObj.get().getPath().get();
                byte[] byteArray = Files.readAllBytes(fileContents);
                // The state is set before the call to the driver, so the device shows as restoring
                // for as long as the push runs.
                updateDeviceState(DeviceState.RESTORE);
                if (driver.restore(byteArray)) {
                    addToStatusRegistry();
                    if (isRebootRequired(driver.getDeviceInformation().getModelNumber())) {
                        driver.reboot();
                    }
                    return true;
                } else {
                    // A restore rejected by the driver only resets the state; unlike the other
                    // failure paths, it sends no result response.
                    updateDeviceState(DeviceState.ONLINE);
                }
            } else {
                LOG.warn("Unable to find backup file for the given file Id:{} ", fileID);
                this.resultHandler.onResponseReceived(
                    SetConfigResponse.newBuilder()
                    .setHostId(hostID)
                    .setError(
                        SetConfigError
                            .newBuilder()
                            .setDescription("Unable to find backup file for the given file Id")
                            .setStatus(SetConfigError.Status.OPERATION_FAILED)
                            .build()
                    )
                    .build());
            }
        } catch (Exception e) {
            LOG.warn("Unable to restore given backup, exception occured :{} ", e);
            updateDeviceState(DeviceState.ONLINE);
            this.resultHandler.onResponseReceived(
                SetConfigResponse.newBuilder()
                .setHostId(hostID)
                .setError(
                    SetConfigError
                        .newBuilder()
                        .setDescription("Unable to perform restore operation, exception occured")
                        .setStatus(SetConfigError.Status.OPERATION_FAILED)
                        .build()
                )
                .build());
        }
        return false;
    }

    // check whether reboot is required or not
    private boolean isRebootRequired(String model) {
        // The pattern is compiled on every call, and matches() needs the whole model string to
        // match: "ABC.*" matches "ABC123" but not "XABC1".
        Pattern pattern = Pattern.compile(rebootModelList);
        return pattern.matcher(model).matches();
    }

    /**
     * The id is the Base64 text of the 32-byte SHA-256 digest of the content, 44 characters long.
     * Identical backups therefore share one id and one stored file. A duplicate keeps the first
     * copy's file name and returns the existing id.
     */
    private String addToDBStore(FileAttachment backupFile) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(backupFile.getContent());

        String shaIdgenerated = Base64.getEncoder().encodeToString(messageDigest.digest());

        // Checking the file already exists in the cache
        if (!dataStore.getFileFromFileStore(shaIdgenerated).isPresent()) {
            // Standard Base64 can contain "/" and "+", so the id is sanitized before it is used as
            // a file name, while the database keeps the unsanitized id.
            Path filePath = STORAGE_PATH.resolve(FileNameUtil.sanitize(shaIdgenerated));
            // These options create the file, or overwrite it when a file with that name already
            // exists on disk but has no store record.
            Files.write(filePath, backupFile.getContent(), StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE, StandardOpenOption.CREATE);

            FileDbObject firmware = FileDbObject.builder().id(shaIdgenerated).path(filePath)
                    .filename(FileNameUtil.sanitize(backupFile.getFileName())).build();
            dataStore.insertFileToFileStore(firmware);
        } else {
            LOG.warn("File already exists in the cache, fileId : {}", shaIdgenerated);
        }

        return shaIdgenerated;
    }

    private String getBackupFileName(DeviceInformation deviceInformation) {
        return String.format(BACKUP_FILE_NAME_FORMAT, deviceInformation.getModelNumber(),
                deviceInformation.getMacAddress());
    }
}
