/*
 * Exposes a device's backup as a command setting, and when that command arrives, pulls a backup
 * from the device driver and stores it under its content hash. getConfigSettings offers a "Backup
 * & Restore" parent with one Backup child, but only for an online device whose driver reports
 * backup support; otherwise it returns an empty list. setConfigSettings acts on the first request
 * whose id ends with "Backup". It fetches the backup with the configured timeouts and stores it
 * through addToDBStore. It then reports either the resulting file id or an error to the shared
 * result handler.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.protobuf.StringValue;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.FileAttachment;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.DeviceManager;
import com.meldavik.vms.pelcotools.db.types.FileDbObject;
import com.meldavik.vms.pelcotools.grpc.ConfigSchema;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.settings.util.ConfigSchemaBuilder;
import com.meldavik.vms.pelcotools.settings.util.ConfigSettingBuilder;
import com.meldavik.vms.util.io.FileNameUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.ws.rs.ProcessingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupSettingHandler extends ConfigSettingHandler {

    private static final Logger LOG = LoggerFactory.getLogger(BackupSettingHandler.class);
    /**
     * Resolved against the parent of the static config directory, so a config directory
     * <root>/config gives <root>/files/backups.
     */
    private static final Path STORAGE_PATH = ConfigUtil.STATIC_CONFIG_DIRECTORY.resolveSibling("files/backups");
    private static final String BACKUP_STRING = "Backup";
    /**
     * Child ids take the form "<backup setting value>|Backup", which setConfigSettings later
     * recognises by its "Backup" suffix.
     */
    private static final String CHILD_SETTING_ID_FORMAT = SettingEnum.BACKUP_SETTING.getValue() + "|%s";
    /**
     * Fallback file name built from the model number and then the MAC address; for example, model
     * M1 and MAC value AB give M1-AB-backup.bin.
     */
    private static final String BACKUP_FILE_NAME_FORMAT = "%s-%s-backup.bin";

    /**
     * Receives the outcome of a backup command: either the stored file id on success or a
     * SetConfigError on failure.
     */
    private ConfigSettingsResultHandler resultHandler;
    /**
     * Both timeouts, in milliseconds, are passed unchanged to DeviceDriver.getDeviceBackup on each
     * backup command.
     */
    private int backupSettingConnectTimeOutMs;
    private int backupSettingReadTimeOutMs;

    public BackupSettingHandler(String hostID,
                                DataStoreManager dataStore,
                                DeviceManager deviceManager,
                                ConfigSettingsResultHandler resultHandler,
                                int backupSettingConnectTimeOutMs,
                                int backupSettingReadTimeOutMs) {
        super(hostID, dataStore, deviceManager);
        this.resultHandler = resultHandler;
        // Creating the directory here lets addToDBStore write into it without creating it itself;
        // an existing directory is left as it is.
        STORAGE_PATH.toFile().mkdirs();
        this.backupSettingConnectTimeOutMs = backupSettingConnectTimeOutMs;
        this.backupSettingReadTimeOutMs = backupSettingReadTimeOutMs;
    }

    /**
     * Builds the setting tree only when the device is online, its driver is present and the driver
     * reports backup support. Every other case logs why and falls through to the empty list, as
     * does a driver that throws UnsupportedOperationException from the capability check.
     */
    @Override
    List<ConfigSetting> getConfigSettings() {
        if (isOnlineDevice()) {
            Optional<DeviceDriver> driver = getDriver();
            if (driver.isPresent()) {
                try {
                    if (driver.get().isBackupSupported()) {
                        ConfigSettingBuilder backupSettingBuilder = new ConfigSettingBuilder(hostID,
                                                                                             "Backup & Restore",
                                                                                             "System",
                                                                                             null,
                                                                                             null);

                        // The single child uses a COMMAND schema whose access type is WRITE_ONLY
                        // when the driver holds credentials and READ_ONLY otherwise, with that
                        // choice passed through the inherited getAccessType.
                        backupSettingBuilder.addChildSetting(new ConfigSettingBuilder(String.format(CHILD_SETTING_ID_FORMAT, BACKUP_STRING),
                                                                                      hostID,
                                                                                      BACKUP_STRING,
                                                                                      null,
                                                                                      new ConfigSchemaBuilder(ConfigSchema.Type.COMMAND,
                                                                                                              getAccessType(
                                                                                                                  driver.get().getCredentials()
                                                                                                                        .isPresent() ?
                                                                                                                  ConfigSchema.AccessType.WRITE_ONLY :
                                                                                                                  ConfigSchema.AccessType.READ_ONLY),
                                                                                                              false,
                                                                                                              false,
                                                                                                              null,
                                                                                                              null,
                                                                                                              null,
                                                                                                              null,
                                                                                                              null),
                                                                                      null));
                        return Arrays.asList(backupSettingBuilder.toProto());
                    } else {
                        LOG.info("Driver doesn't support Backup operation, host : {}", hostID);
                    }
                } catch (UnsupportedOperationException e) {
                    LOG.warn("Exception occured while checking backup capability {}", e);
                }
            } else {
                LOG.warn("Unable to retrieve the driver for the host : {}", hostID);
            }
        } else {
            LOG.warn("Requested device is offline or not found {}", hostID);
        }
        return Collections.emptyList();

    }

    /**
     * Returns true only after a backup has been fetched, stored and its file id reported. Every
     * other path returns false. Only the first request in the list is read, and an offline device
     * or an empty list is rejected before any driver call.
     */
    @Override
    boolean setConfigSettings(List<SetConfigRequest> configUpdates) {
        if (isOnlineDevice() && !configUpdates.isEmpty()) {
            SetConfigRequest setConfigRequest = configUpdates.get(0);
            String id = setConfigRequest.getId();
            // The suffix check accepts the child id built in getConfigSettings, such as
            // "<value>|Backup". Any other id is only logged, and no response is sent for it.
            if (id.endsWith(BACKUP_STRING)) {
                Optional<DeviceDriver> deviceDriver = getDriver();
                if (deviceDriver.isPresent()) {
                    try {
                        DeviceDriver driver = deviceDriver.get();
                        FileAttachment backupFile = driver.getDeviceBackup(backupSettingConnectTimeOutMs,
                                                                           backupSettingReadTimeOutMs);
                        // An attachment returned without a name gets one derived from the device's
                        // model and MAC, so the stored record carries a file name.
                        if (backupFile.getFileName().isEmpty()) {
                            backupFile = new FileAttachment(backupFile.getContent(),
                                                            getBackupFileName(driver.getDeviceInformation()));
                        }
                        // Identical backup content yields the same id, so backing up an unchanged
                        // device again reuses the stored entry.
                        String fileId = addToDBStore(backupFile);
                        resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                .setHostId(hostID)
                                .setFileId(StringValue.newBuilder().setValue(fileId).build())
                                .build());
                        return true;
                    } catch (ProcessingException | SocketTimeoutException ex) {
                        LOG.warn("Unable to retrive backup, Read timed out occured :{} ", ex);
                        resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                .setHostId(hostID)
                                .setError(SetConfigError.newBuilder()
                                        .setDescription("Unable to retrive backup : " + ex.getMessage())
                                        .setStatus(SetConfigError.Status.UNAVAILABLE).build()).build());
                    } catch (Exception e) {
                        LOG.warn("Unable to retrive backup, exception occured :{} ", e);
                        resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                                .setHostId(hostID)
                                .setError(SetConfigError.newBuilder()
                                        .setDescription("Unable to retrive backup : " + e.getMessage())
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
     * Names the backup by the Base64 form of its SHA-256 digest (32 bytes, 44 characters). It
     * writes the file to disk and to the data store only when that id is not already known, and
     * returns the id in both cases.
     */
    private String addToDBStore(FileAttachment backupFile) throws NoSuchAlgorithmException, IOException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(backupFile.getContent());
        String shaIdgenerated = Base64.getEncoder().encodeToString(messageDigest.digest());

        if (!dataStore.getFileFromFileStore(shaIdgenerated).isPresent()) {
            // Base64 output can contain '/' and '+', so the id goes through FileNameUtil.sanitize
            // before it is used as a file name under STORAGE_PATH. The unsanitized id stays the
            // store key.
            Path filePath = STORAGE_PATH.resolve(FileNameUtil.sanitize(shaIdgenerated));
            // TRUNCATE_EXISTING together with CREATE overwrites a file already at this path that
            // has no store record, instead of failing.
            Files.write(filePath,
                        backupFile.getContent(),
                        StandardOpenOption.TRUNCATE_EXISTING,
                        StandardOpenOption.WRITE,
                        StandardOpenOption.CREATE);
            FileDbObject firmware = FileDbObject.builder().id(shaIdgenerated).path(filePath)
                    .filename(FileNameUtil.sanitize(backupFile.getFileName()))
                    .build();
            // The store entry is inserted after the file is written, so a failed write throws
            // before any record can point at a missing file.
            dataStore.insertFileToFileStore(firmware);
        } else {
            LOG.warn("File already exists in the cache, fileId : {}", shaIdgenerated);
        }
        return shaIdgenerated;
    }

    private String getBackupFileName(DeviceInformation deviceInformation) {
        return String.format(BACKUP_FILE_NAME_FORMAT,
                             deviceInformation.getModelNumber(),
                             deviceInformation.getMacAddress());
    }
}
