/*
 * Turns what a DeviceDriver reports about a device into the stored device model. The static
 * helpers build data sources, alarm inputs and relay outputs from the driver. updateDeviceBuilder
 * copies the driver's identity, credentials and network details onto an existing DeviceDbObject.
 * It then merges the freshly built child sets into the device's current ones through the injected
 * DataStoreManager. Merge field sets decide what a refresh may overwrite: site devices keep their
 * recording and naming settings, relays take only their state, and alarms take their name only
 * while it still equals the ID. createDbQueryForHost builds the store query used to find a device
 * by IP address or hostname.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioInputDevice;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.MetadataDevice;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.authentication.CryptoService;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.grpc.DataSource;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.expressions.Operation;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;

import java.net.InetAddress;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * This class performs operations on device and device data which are reusable
 */
public class DeviceOperator {


    /**
     * Store manager injected through the constructor; only updateDeviceBuilder uses it, so the
     * static helpers need no instance.
     */
    private DataStoreManager dataStoreMgr;


    @Inject
    public DeviceOperator(DataStoreManager dataStoreMgr) {
        this.dataStoreMgr = dataStoreMgr;
    }

    /**
     * Builds one video data source per camera device, one audio source per enabled audio input,
     * and one metadata source per metadata device that has any data source, all bound to the given
     * device and IP. The three groups are gathered into one set, so the result has no order and
     * entries that are equal by DataSourceDbObject's equality collapse into one.
     */
    public static Set<DataSourceDbObject> getDataSources(DeviceDriver driver, DeviceDbObject device, InetAddress ipAddress) {
        // if model number starts with "IMM" or "EVO" it is considered panoramic
        boolean isPanoramic = driver.getDeviceInformation().getModelNumber().startsWith("IMM")
                || driver.getDeviceInformation().getModelNumber().startsWith("EVO");
        DeviceInformation deviceInfo = driver.getDeviceInformation();

        // A lambda may only capture effectively final locals, so the running metadata counter
        // lives in an AtomicInteger that createMetadataSource can advance.
        AtomicInteger dataSourceIndex = new AtomicInteger(0);

        // Video sources are collected first; the audio and metadata sets are added into this same
        // set below.
        Set<DataSourceDbObject> datasources = driver.getCameraDevices().stream()
                .map(cameraDevice -> createVideoDataSource(device, ipAddress, deviceInfo, isPanoramic, cameraDevice))
                .collect(Collectors.toSet());

        dataSourceIndex.set(0);
        // Disabled audio inputs are skipped entirely, so they get no stored data source.
        datasources.addAll(driver.getAudioInputDevices().stream()
                .filter(audioDevice -> audioDevice.isEnabled())
                .map(audioDevice -> createAudioDataSource(device, ipAddress, deviceInfo, audioDevice))
                .collect(Collectors.toSet()));

        // Only metadata devices that have data sources produce a data source
        dataSourceIndex.set(0);
        datasources.addAll(driver.getMetadataDevices().stream()
                .filter(md -> !md.getDataSources().isEmpty())
                .map(md -> createMetadataSource(device, ipAddress, deviceInfo, dataSourceIndex, md))
                .collect(Collectors.toSet()));


        // An empty set comes back when the driver reports no devices of any of the three kinds.
        return datasources;
    }

    /**
     * Metadata sources get a generated display name built from the device name or IP and a counter
     * value, not a friendly name from the driver; both the name index and the ID suffix are taken
     * from the shared counter.
     */
    private static DataSourceDbObject createMetadataSource(DeviceDbObject device, InetAddress ipAddress,
                                                           DeviceInformation deviceInfo, AtomicInteger dataSourceIndex, MetadataDevice md) {
        int index = dataSourceIndex.incrementAndGet();
        DataSourceDbObject ds = DataSourceDbObject.builder()
                .device(device)
                .id(String.format("%s:metadata:%d", md.getId(), dataSourceIndex.incrementAndGet()))
                .ip(ipAddress)
                .type(DataSource.Type.METADATA)
                .name(generateDataSourceName(deviceInfo, ipAddress, DataSourceTypeEnum.METADATA.toString(), index))
                .build();
        ImmutableList<MetadataDataSource> metadataSources = md.getDataSources();
        // Only GENERIC devices record a streaming endpoint; for every other device type the
        // endpoint stays unset.
        if (deviceInfo.getDeviceType() == DeviceTypeEnum.GENERIC && !metadataSources.isEmpty()) {
            // MetadataDrivers can have more than one "datasource", but we are not
            // concerned with that for generics. We just need one URI.
            ds.setDeviceEndpoint(metadataSources.get(0).getStreamingUris().get(0).getUri().toString());
        }
        return ds;
    }

    private static DataSourceDbObject createAudioDataSource(DeviceDbObject device, InetAddress ipAddress,
                                                            DeviceInformation deviceInfo, AudioInputDevice audioDevice) {
        // Audio sources take their ID from the driver's audio device ID combined with the AUDIO
        // type, and keep the driver's friendly name.
        DataSourceDbObject ds = DataSourceDbObject.builder()
                .device(device)
                .id(DataSourceSerentiyMapper.dataSourceId(audioDevice.getId(), DataSourceTypeEnum.AUDIO))
                .ip(ipAddress)
                .type(DataSource.Type.AUDIO)
                .name(audioDevice.getFriendlyName())
                .build();
        ImmutableList<AudioDataSource> audioDataSources = audioDevice.getDataSources();
        // As with video and metadata, only a GENERIC device stores an endpoint, taken from the
        // first streaming URI of the first audio data source.
        if (deviceInfo.getDeviceType() == DeviceTypeEnum.GENERIC && !audioDataSources.isEmpty()) {
            ds.setDeviceEndpoint(audioDataSources.get(0).getStreamingUris().get(0).getUri().toString());
        }
        return ds;
    }

    private static DataSourceDbObject createVideoDataSource(DeviceDbObject device, InetAddress ipAddress,
                                                            DeviceInformation deviceInfo, boolean isPanoramic, CameraDevice camDevice) {
        // PTZ is flagged only when the camera advertises SET_PAN_TILT_VELOCITY, while the
        // panoramic flag is the same device-wide value for every camera of this driver.
        DataSourceDbObject ds = DataSourceDbObject.builder()
                .device(device)
                .id(DataSourceSerentiyMapper.dataSourceId(camDevice.getId(), DataSourceTypeEnum.VIDEO))
                .ip(ipAddress)
                .type(DataSource.Type.VIDEO)
                .name(camDevice.getFriendlyName())
                .ptz(camDevice.getCapabilities().contains(Capabilities.SET_PAN_TILT_VELOCITY))
                .panoramic(isPanoramic)
                .build();

        ImmutableList<? extends VideoDataSource> videoDataSources = camDevice.getVideoDataSources();
        if (deviceInfo.getDeviceType() == DeviceTypeEnum.GENERIC && !videoDataSources.isEmpty()) {
            // The first streaming URI of the first video data source becomes the endpoint; any
            // further sources or URIs are not stored.
            ds.setDeviceEndpoint(videoDataSources.get(0).getStreamingUris().get(0).getUri().toString());
        }
        return ds;
    }


    /**
     * With device name "Lobby", type text "T" and index 3, an ENCODER gets "Lobby - T 03". Other
     * types use a format with only two placeholders, and String.format ignores the extra index
     * argument, giving "Lobby - T".
     */
    private static String generateDataSourceName(DeviceInformation deviceInfo, InetAddress ipAddress, String streamType, int dataSourceIndex) {
        String format = deviceInfo.getDeviceType() == DeviceTypeEnum.ENCODER ? "%s - %s %02d" : "%s - %s";
        String deviceName = deviceInfo.getDeviceName() == null ? ipAddress.getHostAddress() : deviceInfo.getDeviceName();
        return String.format(format, deviceName, streamType, dataSourceIndex);
    }

    /**
     * Converts each driver alarm input into a stored one attached to newDevice. The name starts
     * out equal to the ID, which is exactly what getAlarmMergeFields later treats as a default,
     * unrenamed name.
     */
    public static Set<AlarmInputDbObject> getAlarmInputs(DeviceDriver driver, DeviceDbObject newDevice) {
        com.meldavik.vms.pelcotools.grpc.AlarmInput.State state;
        ImmutableList<AlarmInput> driverSideAlarmList = driver.getAlarmInputs();
        Set<AlarmInputDbObject> serverSide = new HashSet<>();
        for (AlarmInput alarm : driverSideAlarmList) {
            // Driver states other than ACTIVE and INACTIVE map to UNKNOWN; every branch assigns
            // state, so it is always set before the builder reads it.
            switch (alarm.getState()) {
                case ACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.AlarmInput.State.ACTIVE;
                    break;
                case INACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.AlarmInput.State.INACTIVE;
                    break;
                default:
                    state = com.meldavik.vms.pelcotools.grpc.AlarmInput.State.UNKNOWN;
            }
            AlarmInputDbObject a = new AlarmInputDbObject.Builder()
                    .id(alarm.getId())
                    .name(alarm.getId())
                    .state(state)
                    .device(newDevice).build();
            serverSide.add(a);
        }
        return serverSide;
    }

    /**
     * Same conversion as getAlarmInputs, applied to relay outputs, with the name likewise
     * defaulting to the ID.
     */
    public static Set<RelayOutputDbObject> getRelayOutputs(DeviceDriver driver, DeviceDbObject newDevice) {
        com.meldavik.vms.pelcotools.grpc.RelayOutput.State state;
        ImmutableList<RelayOutput> driverSide = driver.getRelayOutputs();
        Set<RelayOutputDbObject> serverSide = new HashSet<>();
        for (RelayOutput relay : driverSide) {
            switch (relay.getState()) {
                case ACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.RelayOutput.State.ACTIVE;
                    break;
                case INACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.RelayOutput.State.INACTIVE;
                    break;
                default:
                    state = com.meldavik.vms.pelcotools.grpc.RelayOutput.State.UNKNOWN;
            }
            RelayOutputDbObject a = new RelayOutputDbObject.Builder()
                    .id(relay.getId())
                    .name(relay.getId())
                    .state(state)
                    .device(newDevice)
                    .build();
            serverSide.add(a);
        }
        return serverSide;
    }

    /**
     * Updates the device in place from the driver's information and returns it.
     */
    public DeviceDbObject updateDeviceBuilder(DeviceDbObject device, DeviceDriver driver, InetAddress ipAddress) {
        // When the driver has no device information the device is returned untouched: no field
        // changes and no child set is merged.
        DeviceInformation info = driver.getDeviceInformation();

        if (info != null) {
            // Crosses enum families by constant name: Enum.valueOf throws IllegalArgumentException
            // if the driver's type name has no serenity counterpart, and this happens before
            // anything on the device has changed.
            Device.Type deviceType = DeviceSerenityMapper.getGRPCDeviceType(com.meldavik.vms.serenity.types.DeviceTypeEnum.valueOf(info.getDeviceType().name()));
            // Data Sources
            Set<DataSourceDbObject> newDataSources = getDataSources(driver, device, ipAddress);
            Set<AlarmInputDbObject> newAlarmInputs = getAlarmInputs(driver, device);
            Set<RelayOutputDbObject> newRelayOutputs = getRelayOutputs(driver, device);

            // Absent optional driver values are stored as null, and the password is encrypted by
            // CryptoService before it is kept on the device.
            device
                    .setIp(ipAddress)
                    .setWebappUrl(driver.getWebappUrl().orElse(null))
                    .setType(deviceType)
                    .setState(DeviceState.ONLINE)
                    .setModel(info.getModelNumber())
                    .setVersion(info.getFirmwareVersion())
                    .setVendor(info.getVendor())
                    .setSerial(info.getSerialNumber())
                    .setMacAddress(info.getMacAddress())
                    .setDriverId(driver.getDriverId())
                    .setDriverData(driver.getOpaqueInitializationData().orElse(null))
                    .setUsername(driver.getCredentials().map(Credentials::getUser).orElse(null))
                    .setPassword(driver.getCredentials().map(Credentials::getPassword).map(CryptoService.INSTANCE::getEncryptedPassword).orElse(null))
                    .setDdid(info.getId());
            // Site devices keep their existing name; only non-site devices take the name reported
            // by the driver.
            if (!device.getSiteId().isPresent()) {
                device.setName(info.getDeviceName());
            }

            // With no port from the driver, the device's current port is left as it is.
            driver.getPort().ifPresent(device::setPort);

            // Each child collection is merged on its ID field. The combiner passed here merges the
            // second object into the first, limited to the field set chosen for that entry and
            // this device.
            dataStoreMgr.merge(device.getDataSources(), newDataSources, DataSourceDbObject.Field.DATA_SOURCE_ID,
                    (one, two) -> one.merge(two, getDataSourceMergeFields(one, device))
            );

            dataStoreMgr.merge(device.getAlarmInputs(), newAlarmInputs, AlarmInputDbObject.Field.ALARM_INPUT_ID,
                    (one, two) -> one.merge(two, getAlarmMergeFields(one, device))
            );

            dataStoreMgr.merge(device.getRelayOutputs(), newRelayOutputs, RelayOutputDbObject.Field.RELAY_OUTPUT_ID,
                    (one, two) -> one.merge(two, getRelayMergeFields(one, device))
            );
        }
        return device;
    }

    /**
     * In a site, the capturing, live, enabled, recorded, recording, name and number fields are
     * excluded, so a driver refresh cannot overwrite them. Outside a site every field is offered
     * for merging.
     */
    private Set<DataSourceDbObject.Field> getDataSourceMergeFields(DataSourceDbObject one, DeviceDbObject device) {
        return device.getSiteId().isPresent() ? // In a site these fields are not merged
                CollectionUtils.enumSetExcluding(DataSourceDbObject.Field.CAPTURING, DataSourceDbObject.Field.LIVE, DataSourceDbObject.Field.ENABLED, DataSourceDbObject.Field.RECORDED, DataSourceDbObject.Field.RECORDING, DataSourceDbObject.Field.NAME, DataSourceDbObject.Field.NUMBER)
                : EnumSet.allOf(DataSourceDbObject.Field.class); // non-site allows the merging of all data source fields
    }

    /**
     * Only the STATE field is offered for merging, so a relay's other stored fields are not taken
     * from the driver on refresh.
     */
    private Set<RelayOutputDbObject.Field> getRelayMergeFields(RelayOutputDbObject relayOutputDbObject, DeviceDbObject device) {
        return EnumSet.of(RelayOutputDbObject.Field.STATE);
    }

    private Set<AlarmInputDbObject.Field> getAlarmMergeFields(AlarmInputDbObject alarm, DeviceDbObject device) {
        EnumSet<AlarmInputDbObject.Field> ret = EnumSet.of(AlarmInputDbObject.Field.STATE);
        // Example: an alarm with ID "3" and name "3" merges STATE and NAME, while one renamed to
        // "Door" merges STATE only.
        if (alarm.getName().orElse("").equals(alarm.getId())) {
            // if the name is also the ID then it is still the default, so it may be merged in;
            // otherwise the user defined name is preserved.
            ret.add(AlarmInputDbObject.Field.NAME);
        }
        return ret;
    }

    /**
     * Without a hostname the query matches on IP alone, using whatever toAddressOrUnknown returns
     * for the host.
     */
    public static Operation<DeviceDbObject> createDbQueryForHost(Host host) {
        Operation<DeviceDbObject> queryForHost = DeviceDbObject.Field.IP.isEqualTo(host.toAddressOrUnknown());
        // Example: host "Cam1.local" matches a device with stored hostname "cam1.local" whatever
        // its IP. A device with no stored hostname is matched on its IP instead.
        if (host.isHostName()) {
            String hostname = host.toHostname(false).get().toString();
            queryForHost = Query.or(
                    DeviceDbObject.Field.HOSTNAME.isEqualIgnoringCase(hostname),
                    // if there IS a hostname in the DB, we want to query against that and not the ip address
                    Query.and(DeviceDbObject.Field.HOSTNAME.doesNotExist(), queryForHost));
        }
        return queryForHost;
    }

}
