/*
 * Copies legacy camera records from context.dsDataStore into context.vxDataStore as devices with
 * video and audio data sources. migrate() first deletes existing driver-type devices and reads the
 * local recorder. It then pairs each legacy camera with the assignment that has the same primary
 * key and builds a device from them. Assignments of type 3 that no camera claimed are gathered
 * under one generated encoder device, which is remembered in encDevice.
 * removeDevicesWithNoRecordings() deletes data sources that have no segment rows, so it keeps none
 * if segments have not been written yet. fixupEnc5516IfPresent() acts only if migrate() on this
 * same instance created the encoder device.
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

    /**
     * Supplies both stores and is kept for every call on this instance.
     */
    private MigrationContext context;

    /**
     * Read by migrate() before any private helper runs; every device assignment created here
     * points at it.
     */
    private DataStorageInfo localRecorder;

    /**
     * Set only by createEncDevice; it stays null when no type-3 assignment was left over, and
     * fixupEnc5516IfPresent checks that.
     */
    private DeviceInfo encDevice;

    public DeviceDataMigrator(MigrationContext context) {
        this.context = context;
    }

    public void migrate() throws IOException  {
        LOG.info("Migrating Device data");

        // Without this, migrateDevice would find devices left by an earlier run through its IP
        // lookup and would attach new data sources to them.
        context.vxDataStore.removeAll(DeviceInfo.class,
                DeviceInfo.Field.TYPE.isIn(DriverManager.DRIVER_DEVICE_TYPES));

        // get() throws NoSuchElementException when no storage row is marked local.
        localRecorder = context.vxDataStore.readOne(DataStorageInfo.class,
                DataStorageInfo.Field.LOCAL.isEqualTo(true)).get();

        // toMap throws IllegalStateException if two rows share a primary key.
        Map<Long, IPCamera> cameras = context.dsDataStore.readAll(IPCamera.class)
                .stream().collect(Collectors.toMap(IPCamera::getPk, Function.identity()));

        Map<Long, CameraAssignment> assignments = context.dsDataStore.readAll(CameraAssignment.class)
                .stream().collect(Collectors.toMap(CameraAssignment::getPk, Function.identity()));

        // remove() both hands over the matching assignment and takes it out of the map, so only
        // assignments with no camera of the same key remain afterwards.
        cameras.forEach((k, v) -> migrateDevice(v,
                Optional.ofNullable(assignments.remove(k))));

        // Remaining assignments of type 3 are attached to a single encoder device
        assignments.values().removeIf(assignment -> assignment.getType() != 3);

        if (!assignments.isEmpty()) {
            createEncDevice(assignments.values());
        }
    }

    /**
     * Creates one encoder device at the local primary address, falling back to loopback. It then
     * adds a video and an audio data source for each assignment, each keyed by the assignment's
     * pk, and finally one assignment to the local recorder. No positional index is set here;
     * fixupEnc5516IfPresent numbers the sources later.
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

        // Inserted before the data sources that name it as their parent.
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

            // Audio capability is unknown, so a possible audio data source is always created
            context.vxDataStore.insert(assumedDataSource);
            context.vxDataStore.insert(possibleAudioDataSource);

        });

        // One storage assignment covers the whole encoder, however many legacy assignments it
        // absorbed.
        context.vxDataStore.insert(DeviceAssignmentInfo.builder()
                .id(UUID.randomUUID().toString())
                .camera(device)
                .dataStorage(localRecorder)
                .build());

        // Set only after every insert has succeeded, so an exception leaves encDevice null.
        encDevice = device;
    }

    private void migrateDevice(IPCamera camera, Optional<CameraAssignment> assignment) {

        // Cameras sharing an IP are aggregated into one device
        Ip ip = new Ip(camera.getIp().trim());
        DeviceInfo device = context.vxDataStore.readOne(DeviceInfo.class,
                DeviceInfo.Field.IP.isEqualTo(ip)).orElse(null);
        // Null when there is no assignment or the assignment has no name.
        String name = assignment.flatMap(CameraAssignment::getName).orElse(null);

        // A new device is built only for the first camera seen at an IP. Its password is stored
        // both encrypted and as a PBKDF2 hash. Optional.map turns a null from getDriver into
        // empty, so unknown types get the placeholder driver just as a missing assignment does.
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

            // Created only with a new device, so several cameras sharing an IP share a single
            // storage assignment.
            context.vxDataStore.insert(DeviceAssignmentInfo.builder()
                            .id(UUID.randomUUID().toString())
                            .camera(device)
                            .dataStorage(localRecorder)
                            .build());
        }

        // With no assignment the data source is enabled.
        boolean enabled = !assignment.map(CameraAssignment::isDisabled).orElse(false);

        // Turns a 1-based channel into a 0-based index: channel 3 gives 2, and channel 0 or a
        // negative channel is clamped to 0.
        int positionalIndex = Math.max(camera.getChannelNumber() - 1, 0);

        // orElse("") keeps equals() off a null when there is no assignment or no type name.
        if (assignment.map(CameraAssignment::getTypeName).orElse("").equals("Grandeye")) {
            // Grandeye cameras always use the first positional index
            positionalIndex = 0;
        }

        DataSourceInfo assumedDataSource = DataSourceInfo.builder()
                .parent(device)
                .id(UUID.randomUUID().toString())
                .streamType(DataSourceTypeEnum.VIDEO)
                .dsLegacyId(camera.getPk())
                .positionalIndex(positionalIndex)
                .name(name)
                .enabled(enabled)
                .build();

        context.vxDataStore.insert(assumedDataSource);

        // The audio source shares the video source's legacy id and positional index.
        if (camera.getRecordAudio() != 0) {
            context.vxDataStore.insert(DataSourceInfo.builder()
                    .parent(device)
                    .id(UUID.randomUUID().toString())
                    .streamType(DataSourceTypeEnum.AUDIO)
                    .dsLegacyId(camera.getPk())
                    .positionalIndex(positionalIndex)
                    .enabled(enabled)
                    .name(name)
                    .build());
        }
    }

    /**
     * Maps legacy assignment type codes to driver IDs; any other code returns null.
     */
    private UUID getDriver(CameraAssignment assignment) {
        switch(assignment.getType()) {
            case 154:
                return GenericOnvifDeviceDriver.ID;
            case 156:
                return MeldavikDeviceDriver.ID;
            case 157:
                return AxisDeviceDriver.ID;
            case 177:
                return DragonflyDeviceDriver.ID;
            default:
                return null;
        }
    }

    /**
     * Runs in two passes whose order matters. Data sources with zero segments are deleted first.
     * Then driver-type devices left with no data source are deleted, including those the first
     * pass emptied.
     */
    public void removeDevicesWithNoRecordings() {
        DataStore dataStore = context.vxDataStore;
        for (DataSourceInfo dataSource : dataStore.readAll(DataSourceInfo.class)) {
            // A missing count result is treated as zero, so that source is removed.
            long count = dataStore.select(SegmentInfo.Field.SEGMENT_ID.count(), SegmentInfo.Field.DATA_SOURCE.isEqualTo(dataSource)).orElse(0L);
            if (count == 0) {
                dataStore.remove(dataSource);
            }
        }
        dataStore.readAll(DeviceInfo.class,
                Query.and(DeviceInfo.Field.TYPE.isIn(DriverManager.DRIVER_DEVICE_TYPES),
                        DeviceInfo.Field.DATA_SOURCES.antiJoin(DataSourceInfo.Field.DATA_SOURCE_ID.exists())))
                .forEach(dataStore::remove);
    }

    /**
     * Inside one read-write transaction, committed once after both stream types, numbers the
     * encoder's sources from 0 per stream type in ascending legacy-id order. For example, video
     * sources with legacy ids 7, 3 and 9 get 1, 0 and 2.
     */
    public void fixupEnc5516IfPresent() {

        if (encDevice == null) {
            // No need, there were no Enc5516 devices
            return;
        }

        // Renumber positional indexes per stream type in legacy id order
        DataStore dataStore = context.vxDataStore;

        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            for (DataSourceTypeEnum type : Arrays.asList(DataSourceTypeEnum.AUDIO, DataSourceTypeEnum.VIDEO)) {
                int positionalIndex = 0;
                for (DataSourceInfo dataSource : dataStore.readAll(DataSourceInfo.class,
                        Query.and(DataSourceInfo.Field.PARENT.isEqualTo(encDevice),
                                DataSourceInfo.Field.STREAM_TYPE.isEqualTo(type)).orderAsc(DataSourceInfo.Field.DS_LEGACY_ID))) {
                    dataSource.setPositionalIndex(positionalIndex++);
                }
            }

            tx.commit();

        }
    }

}
