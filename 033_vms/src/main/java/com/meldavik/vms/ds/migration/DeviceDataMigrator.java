/*
 * Rebuilds device and DataSource rows in the target store from the legacy camera and
 * camera-assignment tables. migrate removes driver-type devices, then finds or creates a device by
 * IP for each camera. Each camera gets a video DataSource, plus an audio one when audio recording
 * is set. Assignments of type 3 that have no camera are grouped under one generated encoder
 * device. After file migration has created segments, removeDevicesWithNoRecordings prunes
 * DataSources without segments and devices left empty, and fixupEnc5516IfPresent renumbers the
 * encoder's channels. migrate sets localRecorder and encDevice, so it must run before the other
 * two.
 */
package com.meldavik.vms.ds.migration;

import com.meldavik.camera.driver.axis.AxisDeviceDriver;
import com.meldavik.camera.driver.media.device.MediaDeviceDriver;
import com.meldavik.camera.driver.onvif.GenericOnvifDeviceDriver;
import com.meldavik.camera.driver.meldavik.MeldavikDeviceDriver;
import com.meldavik.camera.driver.meldavik.dragonfly.DragonflyDeviceDriver;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.ds.migration.types.CameraAssignment;
import com.meldavik.vms.ds.migration.types.IPCamera;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.crypto.HashUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.DeviceAssignmentInfo;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDataMigrator {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceDataMigrator.class);
    private MigrationContext context;
    /**
     * The local data storage that every device assignment created here points at. migrate throws
     * NoSuchElementException from get() if no local storage row exists.
     */
    private DataStorageInfo localRecorder;
    /**
     * Null unless createEncDevice ran; fixupEnc5516IfPresent does nothing while it is null.
     */
    private DeviceInfo encDevice;

    public DeviceDataMigrator(MigrationContext context) {
        this.context = context;
    }

    public void migrate() throws IOException {
        LOG.info("Migrating Device data");
        // Driver-type devices are removed first, so the devices built below replace them rather
        // than sit beside them.
        context.vxDataStore.removeAll(DeviceInfo.class, DeviceInfo.Field.TYPE.isIn(DriverManager.DRIVER_DEVICE_TYPES));

        localRecorder = context.vxDataStore
            .readOne(DataStorageInfo.class, DataStorageInfo.Field.LOCAL.isEqualTo(true))
            .get();

        // Collectors.toMap throws IllegalStateException if two rows share a primary key.
        Map<Long, IPCamera> cameras = context.dsDataStore.readAll(IPCamera.class)
            .stream()
            .collect(Collectors.toMap(IPCamera::getPk, Function.identity()));

        Map<Long, CameraAssignment> assignments = context.dsDataStore.readAll(CameraAssignment.class)
            .stream()
            .collect(Collectors.toMap(CameraAssignment::getPk, Function.identity()));

        // A camera and its assignment share a primary key. Each matched assignment is removed
        // here, so afterwards the map holds only assignments with no camera.
        cameras.forEach((k, v) -> migrateDevice(v, Optional.ofNullable(assignments.remove(k))));

        // Of the assignments without a camera, only those of type 3 are kept;
        // they become channels of an unconfigured local encoder device.
        assignments.values().removeIf(assignment -> assignment.getType() != 3);

        if (!assignments.isEmpty()) {
            createEncDevice(assignments.values());
        }
    }

    /**
     * Each assignment becomes a video and an audio DataSource with its raw primary key as legacy
     * id, not folded into the 128 range. Positional indexes are left for fixupEnc5516IfPresent to
     * set. One assignment row links the device to the local recorder.
     */
    private void createEncDevice(Collection<CameraAssignment> values) throws IOException {
        DeviceInfo device = DeviceInfo.builder()
            .id(UUID.randomUUID().toString())
            .ip(new Ip(NetworkUtil.getLocalPrimaryAddress().orElse(InetAddress.getLoopbackAddress())))
            .port(1234)
            .driver(MediaDeviceDriver.ID)
            .model("Unconfigured DigitalSENTRY Encoder")
            .type(DeviceTypeEnum.ENCODER)
            .addStatus(DeviceStatusEnum.INITIALIZING)
            .build();
        context.vxDataStore.insert(device);

        values.stream().forEach(assignment -> {
            DataSourceInfo assumedDataSource = DataSourceInfo.builder()
                .parent(device)
                .id(UUID.randomUUID().toString())
                .streamType(DataSourceTypeEnum.VIDEO)
                .dsLegacyId(assignment.getPk())
                .name(assignment.getName().orElse(null))
                .enabled(!assignment.isDisabled())
                .build();

            DataSourceInfo possibleAudioDataSource = DataSourceInfo.builder()
                .parent(device)
                .id(UUID.randomUUID().toString())
                .streamType(DataSourceTypeEnum.AUDIO)
                .dsLegacyId(assignment.getPk())
                .name(assignment.getName().orElse(null))
                .enabled(!assignment.isDisabled())
                .build();

            context.vxDataStore.insert(assumedDataSource);
            context.vxDataStore.insert(possibleAudioDataSource);
        });

        context.vxDataStore.insert(DeviceAssignmentInfo.builder()
            .id(UUID.randomUUID().toString())
            .camera(device)
            .dataStorage(localRecorder)
            .build());

        this.encDevice = device;
    }

    /**
     * Subtracts 128 until the value is at most 128. For example, 300 gives 172 and then 44, 128
     * stays 128, and 129 becomes 1. Values of 128 or less, zero and negatives included, pass
     * through unchanged.
     */
    static int adjustLegacyIdInto128Range(long dsLegacyId) {
        while (dsLegacyId > 128) {
            dsLegacyId -= 128;
        }
        return (int) dsLegacyId;
    }

    /**
     * Devices are looked up by IP, so several cameras on one IP share a device. Only the first of
     * them sets credentials, driver and name and gets an assignment row.
     */
    private void migrateDevice(IPCamera camera, Optional<CameraAssignment> assignment) {
        Ip ip = new Ip(camera.getIp().trim());
        DeviceInfo device = context.vxDataStore
            .readOne(DeviceInfo.class, DeviceInfo.Field.IP.isEqualTo(ip))
            .orElse(null);

        String name = assignment.flatMap(CameraAssignment::getName).orElse(null);

        if (device == null) {
            device = DeviceInfo.builder()
                .id(UUID.randomUUID().toString())
                .ip(ip)
                .port(camera.getPort())
                .username(camera.getUsername())
                .password(CryptoUtil.encryptString(camera.getPassword()))
                .passwordKey(HashUtil.getPBKDF2Hash(camera.getPassword()))
                .driver(assignment.map(this::getDriver).orElse(DriverManager.PLACEHOLDER_DRIVER_ID))
                .name(name)
                .addStatus(DeviceStatusEnum.INITIALIZING)
                .build();
            context.vxDataStore.insert(device);

            context.vxDataStore.insert(DeviceAssignmentInfo.builder()
                .id(UUID.randomUUID().toString())
                .camera(device)
                .dataStorage(localRecorder)
                .build());
        }

        // A camera without an assignment is treated as enabled.
        boolean enabled = !assignment.map(CameraAssignment::isDisabled).orElse(false);

        // Channel numbers are one-based. Channel 3 becomes index 2, and a channel of 0 or less
        // clamps to index 0.
        int positionalIndex = Math.max(camera.getChannelNumber() - 1, 0);

        // Grandeye assignments always use index 0, whatever the channel number.
        if (assignment.map(CameraAssignment::getTypeName).orElse("").equals("Grandeye")) {
            positionalIndex = 0;
        }

        // DataSourceFileDataProcessor finds DataSources by this legacy id together with stream
        // type.
        long dsLegacyId = adjustLegacyIdInto128Range(camera.getPk());

        DataSourceInfo assumedDataSource = DataSourceInfo.builder()
            .parent(device)
            .id(UUID.randomUUID().toString())
            .streamType(DataSourceTypeEnum.VIDEO)
            .dsLegacyId(dsLegacyId)
            .positionalIndex(positionalIndex)
            .name(name)
            .enabled(enabled)
            .build();
        context.vxDataStore.insert(assumedDataSource);

        // The audio DataSource shares the video's legacy id and positional index.
        if (camera.getRecordAudio() != 0) {
            context.vxDataStore.insert(DataSourceInfo.builder()
                .parent(device)
                .id(UUID.randomUUID().toString())
                .streamType(DataSourceTypeEnum.AUDIO)
                .dsLegacyId(dsLegacyId)
                .positionalIndex(positionalIndex)
                .enabled(enabled)
                .name(name)
                .build());
        }
    }

    /**
     * Maps legacy assignment type codes to drivers. Any other code returns null, which
     * migrateDevice turns into the placeholder driver.
     */
    private UUID getDriver(CameraAssignment assignment) {
        // Optera cameras can oddly be both Video4Linux or OnVIF, which makes it
        // difficult to know what driver to pick. Leave the restore to set the value.
        switch (assignment.getType()) {
            case 154:
                return GenericOnvifDeviceDriver.ID;
            case 156:
                return MeldavikDeviceDriver.ID;
            case 177:
                return DragonflyDeviceDriver.ID;
            case 157:
                return AxisDeviceDriver.ID;
        }

        return null;
    }

    /**
     * Remove any DataSources or Devices with no recording (trackIds seen).
     * This will make left nav trees look much better to users than the carnage
     * that is DigitalSENTRY recording.
     */
    public void removeDevicesWithNoRecordings() {
        DataStore dataStore = context.vxDataStore;
        for (DataSourceInfo dataSource : dataStore.readAll(DataSourceInfo.class)) {
            // select yields an Optional; when it is empty the count is taken as zero, so the
            // DataSource is removed.
            long count = dataStore.select(
                SegmentInfo.Field.SEGMENT_ID.count(),
                SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource)).orElse(0L);
            if (count == 0) {
                dataStore.remove(dataSource);
            }
        }

        // Remove driver-managed devices left without any DataSource. Inside the transaction the
        // devices read are tracked, so removing one also removes its assignment and statuses.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            dataStore.readAll(DeviceInfo.class,
                Query.and(
                    DeviceInfo.Field.TYPE.isIn(DriverManager.DRIVER_DEVICE_TYPES),
                    DeviceInfo.Field.DATA_SOURCES.antiJoin(DataSourceInfo.Field.DATA_SOURCE_ID.exists())))
                .forEach(dataStore::remove);
            tx.commit();
        }
    }

    /**
     * If the unconfigured encoder was created, renumber the positional indexes of its
     * DataSources sequentially per stream type, ordered by legacy id.
     */
    public void fixupEnc5516IfPresent() {
        // Only the encoder built by createEncDevice during migrate is renumbered, and only in the
        // same instance.
        if (encDevice == null) {
            return;
        }

        DataStore dataStore = context.vxDataStore;
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
            // Each stream type is numbered from 0 on its own. For example, legacy ids 5, 9 and 12
            // get indexes 0, 1 and 2 for both audio and video.
            for (DataSourceTypeEnum type : Arrays.asList(DataSourceTypeEnum.AUDIO, DataSourceTypeEnum.VIDEO)) {
                int positionalIndex = 0;
                for (DataSourceInfo dataSource : dataStore.readAll(
                    DataSourceInfo.class,
                    Query.and(
                        DataSourceInfo.Field.PARENT.isEqualTo(encDevice),
                        DataSourceInfo.Field.STREAM_TYPE.isEqualTo(type)).orderAsc(DataSourceInfo.Field.DS_LEGACY_ID))) {
                    dataSource.setPositionalIndex(positionalIndex++);
                }
            }
            tx.commit();
        }
    }
}
