/*
 * Builds and refreshes stored device records from what a live device driver reports.
 * updateDeviceBuilder is the entry point: once the driver's device information has an id and a
 * type, it derives fresh data source, alarm input and relay output objects through the static
 * getters and copies identity and connection fields onto the record. It then hands each child set
 * to the DataStoreManager merge, with a per-type field set that decides what a matched item may
 * overwrite. createDbQueryForHost separately builds the query that finds a record by address or
 * hostname.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.common.base.Strings;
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
import com.meldavik.vms.domain.experts.DeviceModelExpert;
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
import java.util.stream.Collectors;

public class DeviceOperator {

    /**
     * Store layer whose merge reconciles the device's existing child collections with freshly
     * derived ones; only updateDeviceBuilder uses it.
     */
    private DataStoreManager dataStoreMgr;

    @Inject
    public DeviceOperator(DataStoreManager dataStoreMgr) {
        this.dataStoreMgr = dataStoreMgr;
    }

    /**
     * Produces one video source per camera device, one audio source per enabled audio input and
     * one metadata source per metadata device with at least one stream, each tied to the given
     * device record and IP, all gathered into a single set.
     */
    public static Set<DataSourceDbObject> getDataSources(DeviceDriver driver, DeviceDbObject device,
            InetAddress ipAddress) {
        // A missing model or vendor becomes an empty string, so the model checks always receive a
        // string.
        String model = Strings.nullToEmpty(driver.getDeviceInformation().getModelNumber());
        String vendor = Strings.nullToEmpty(driver.getDeviceInformation().getVendor());
        // The panoramic flag is worked out once per device and applied to every video source it
        // yields.
        boolean isPanoramic = DeviceModelExpert.isOpteraModel(model)
                || DeviceModelExpert.isEvoFisheyeCamera(vendor, model);
        final DeviceInformation deviceInfo = driver.getDeviceInformation();

        Set<DataSourceDbObject> datasources = driver.getCameraDevices().stream()
                .map(cameraDevice -> createVideoDataSource(device, ipAddress, deviceInfo, isPanoramic, cameraDevice))
                .collect(Collectors.toSet());

        // Disabled audio inputs yield no data source.
        datasources.addAll(driver.getAudioInputDevices().stream().filter(AudioInputDevice::isEnabled)
                .map(audioDevice -> createAudioDataSource(device, ipAddress, deviceInfo, audioDevice))
                .collect(Collectors.toSet()));

        // Metadata devices without streams are skipped, so createMetadataSource is only reached
        // with a non-empty stream list.
        datasources.addAll(driver.getMetadataDevices().stream().filter(md -> !md.getDataSources().isEmpty())
                .map(md -> createMetadataSource(device, ipAddress, deviceInfo, md)).collect(Collectors.toSet()));

        return datasources;
    }

    /**
     * Builds a METADATA record named after the device's friendly name; only for GENERIC device
     * types is the first URI of the first stream stored as its endpoint, other types leave the
     * endpoint unset.
     */
    private static DataSourceDbObject createMetadataSource(DeviceDbObject device, InetAddress ipAddress,
            DeviceInformation deviceInfo, MetadataDevice md) {
        DataSourceDbObject ds = DataSourceDbObject.builder().device(device)
                .id(DataSourceSerentiyMapper.dataSourceId(md.getId(), DataSourceTypeEnum.METADATA)).ip(ipAddress)
                .type(DataSource.Type.METADATA).name(md.getFriendlyName()).build();

        ImmutableList<MetadataDataSource> metadataSources = md.getDataSources();
        if (deviceInfo.getDeviceType() == DeviceTypeEnum.GENERIC && !metadataSources.isEmpty()) {
            // There is only one data source for Generic metadata device. Store the URL.
            ds.setDeviceEndpoint(metadataSources.get(0).getStreamingUris().get(0).getUri().toString());
        }
        return ds;
    }

    /**
     * Same pattern as the metadata case with the AUDIO type: the endpoint is filled only for
     * GENERIC devices that report at least one stream.
     */
    private static DataSourceDbObject createAudioDataSource(DeviceDbObject device, InetAddress ipAddress,
            DeviceInformation deviceInfo, AudioInputDevice audioDevice) {
        final DataSourceDbObject ds = DataSourceDbObject.builder().device(device)
                .id(DataSourceSerentiyMapper.dataSourceId(audioDevice.getId(), DataSourceTypeEnum.AUDIO)).ip(ipAddress)
                .type(DataSource.Type.AUDIO).name(audioDevice.getFriendlyName()).build();

        ImmutableList<AudioDataSource> audioDataSources = audioDevice.getDataSources();
        if (deviceInfo.getDeviceType() == DeviceTypeEnum.GENERIC && !audioDataSources.isEmpty()) {
            // There is only one data source for Generic audio device. Store the URL.
            ds.setDeviceEndpoint(audioDataSources.get(0).getStreamingUris().get(0).getUri().toString());
        }
        return ds;
    }

    /**
     * PTZ is true only when the camera lists the SET_PAN_TILT_VELOCITY capability; the endpoint is
     * stored only for GENERIC devices that report at least one video stream.
     */
    private static DataSourceDbObject createVideoDataSource(DeviceDbObject device, InetAddress ipAddress,
            DeviceInformation deviceInfo, boolean isPanoramic, CameraDevice cameraDevice) {
        final DataSourceDbObject ds = DataSourceDbObject.builder().device(device)
                .id(DataSourceSerentiyMapper.dataSourceId(cameraDevice.getId(), DataSourceTypeEnum.VIDEO)).ip(ipAddress)
                .type(DataSource.Type.VIDEO).name(cameraDevice.getFriendlyName())
                .ptz(cameraDevice.getCapabilities().contains(Capabilities.SET_PAN_TILT_VELOCITY))
                .panoramic(isPanoramic).build();

        ImmutableList<? extends VideoDataSource> videoDataSources = cameraDevice.getVideoDataSources();
        if (deviceInfo.getDeviceType() == DeviceTypeEnum.GENERIC && !videoDataSources.isEmpty()) {
            // There is only one data source for generic device. Store the URL.
            ds.setDeviceEndpoint(videoDataSources.get(0).getStreamingUris().get(0).getUri().toString());
        }
        return ds;
    }

    /**
     * Turns each driver alarm input into a record; driver states other than ACTIVE and INACTIVE
     * become UNKNOWN, and a null state would throw NullPointerException from the switch.
     */
    public static Set<AlarmInputDbObject> getAlarmInputs(DeviceDriver driver, DeviceDbObject newDevice) {
        // get all alarm input objects from the device driver
        ImmutableList<AlarmInput> alarmList = driver.getAlarmInputs();
        Set<AlarmInputDbObject> alarmInputsSet = new HashSet<>();
        AlarmInput.State alarmState;
        com.meldavik.vms.pelcotools.grpc.AlarmInput.State state;

        // for each object in alarm object list create a AlarmInputDbObject
        // store in alarm input set
        for (AlarmInput alarm : alarmList) {
            alarmState = alarm.getState();
            switch (alarmState) {
                case ACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.AlarmInput.State.ACTIVE;
                    break;
                case INACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.AlarmInput.State.INACTIVE;
                    break;
                default:
                    state = com.meldavik.vms.pelcotools.grpc.AlarmInput.State.UNKNOWN;
                    break;
            }
            // The name starts out equal to the id; getAlarmMergeFields compares a stored name with
            // its id.
            AlarmInputDbObject alarmInputDbObject = new AlarmInputDbObject.Builder().id(alarm.getId()).name(alarm.getId())
                    .state(state).device(newDevice).build();
            alarmInputsSet.add(alarmInputDbObject);
        }
        return alarmInputsSet;
    }

    /**
     * Same conversion as getAlarmInputs for relay outputs: the id doubles as the name, and
     * unlisted states map to UNKNOWN.
     */
    public static Set<RelayOutputDbObject> getRelayOutputs(DeviceDriver driver, DeviceDbObject newDevice) {
        ImmutableList<RelayOutput> relayList = driver.getRelayOutputs();
        Set<RelayOutputDbObject> relayOutputsSet = new HashSet<>();
        RelayOutput.State alarmState;
        com.meldavik.vms.pelcotools.grpc.RelayOutput.State state;
        for (RelayOutput relay : relayList) {
            alarmState = relay.getState();
            switch (alarmState) {
                case ACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.RelayOutput.State.ACTIVE;
                    break;
                case INACTIVE:
                    state = com.meldavik.vms.pelcotools.grpc.RelayOutput.State.INACTIVE;
                    break;
                default:
                    state = com.meldavik.vms.pelcotools.grpc.RelayOutput.State.UNKNOWN;
                    break;
            }
            RelayOutputDbObject relayOutputDbObject = new RelayOutputDbObject.Builder().id(relay.getId()).name(relay.getId())
                    .state(state).device(newDevice).build();
            relayOutputsSet.add(relayOutputDbObject);
        }
        return relayOutputsSet;
    }

    /**
     * True only for non-null info with a non-empty id and a device type; for example, a driver
     * that still reports an empty id makes updateDeviceBuilder return the record untouched.
     */
    public boolean isFullyInitializedDeviceInfo(DeviceInformation info) {
        if (info == null) {
            return false;
        }
        return !Strings.isNullOrEmpty(info.getId()) && info.getDeviceType() != null;
    }

    /**
     * Updates the passed record in place and returns that same instance, whether or not anything
     * changed.
     */
    public DeviceDbObject updateDeviceBuilder(DeviceDbObject device, DeviceDriver driver, InetAddress ipAddress) {
        DeviceInformation info = driver.getDeviceInformation();
        if (isFullyInitializedDeviceInfo(info)) {
            // The driver's type is mapped by constant name, so a name missing from the serenity
            // enum makes valueOf throw IllegalArgumentException.
            Device.Type deviceType = DeviceSerenityMapper
                    .getGRPCDeviceType(com.meldavik.vms.serenity.types.DeviceTypeEnum.valueOf(info.getDeviceType().name()));
            // Get new data sources
            Set<DataSourceDbObject> newDataSources = getDataSources(driver, device, ipAddress);
            // Get new alarm inputs
            Set<AlarmInputDbObject> newAlarmInputs = getAlarmInputs(driver, device);
            // Get new relay outputs
            Set<RelayOutputDbObject> newRelayOutputs = getRelayOutputs(driver, device);

            // Credentials and driver data are refreshed only for an online, authenticated driver,
            // so a failed login keeps the stored user and password; the password is stored
            // encrypted, and absent credentials write null.
            if (driver.isOnline() && driver.isAuthenticated()) {
                device.setDriverId(driver.getDriverId())
                .setDriverData(driver.getOpaqueInitializationData().orElse(null))
                .setUsername(driver.getCredentials().map(Credentials::getUser).orElse(null))
                .setPassword(driver.getCredentials().map(Credentials::getPassword)
                                   .map(CryptoService.INSTANCE::getEncryptedPassword).orElse(null));
            }
            // These fields are overwritten on every refresh; state is set to ONLINE without
            // checking isOnline, and a missing webapp URL is written as null.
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
            .setDdid(info.getId());

            // Records with a site id keep their current name; others take the name the device
            // reports.
            if (!device.getSiteId().isPresent()) {
                device.setName(info.getDeviceName());
            }

            // A driver without a port leaves any stored port in place.
            driver.getPort().ifPresent(device::setPort);

            // Each merge pairs existing and new items by the given id field; the lambda picks, per
            // matched item, which fields are copied across.
            dataStoreMgr.merge(device.getDataSources(), newDataSources, DataSourceDbObject.Field.DATA_SOURCE_ID,
                    (one, two) -> one.merge(two, getDataSourceMergeFields(one, device)));

            dataStoreMgr.merge(device.getAlarmInputs(), newAlarmInputs, AlarmInputDbObject.Field.ALARM_INPUT_ID,
                    (one, two) -> one.merge(two, getAlarmMergeFields(one, device)));

            dataStoreMgr.merge(device.getRelayOutputs(), newRelayOutputs, RelayOutputDbObject.Field.RELAY_OUTPUT_ID,
                    (one, two) -> one.merge(two, getRelayMergeFields(one, device)));
        }

        return device;
    }

    /**
     * For a site-linked device, every field except capturing, live, enabled, recorded, recording,
     * name and number may be updated, so those seven keep their stored values; local devices
     * accept all fields.
     */
    private Set<DataSourceDbObject.Field> getDataSourceMergeFields(DataSourceDbObject one, DeviceDbObject device) {
        if (device.getSiteId().isPresent()) {
            // If discovered device then disregard any adjustments. The server is the source of truth and the changes
            // have been received and will not be sent to the server.
            return CollectionUtils.enumSetExcluding(DataSourceDbObject.Field.CAPTURING, DataSourceDbObject.Field.LIVE,
                    DataSourceDbObject.Field.ENABLED, DataSourceDbObject.Field.RECORDED,
                    DataSourceDbObject.Field.RECORDING, DataSourceDbObject.Field.NAME, DataSourceDbObject.Field.NUMBER);
        }
        return EnumSet.allOf(DataSourceDbObject.Field.class);
    }

    private Set<RelayOutputDbObject.Field> getRelayMergeFields(RelayOutputDbObject relayOutputDbObject,
            DeviceDbObject device) {
        // Only relay state is refreshed on a match, so a stored relay name is never replaced.
        return EnumSet.of(RelayOutputDbObject.Field.STATE);
    }

    /**
     * State is always refreshed; name is refreshed only while the stored name, or empty if absent,
     * equals the id. Example: alarm id "in1" stored as "in1" takes the new name, stored as "Door"
     * keeps "Door".
     */
    private Set<AlarmInputDbObject.Field> getAlarmMergeFields(AlarmInputDbObject alarm, DeviceDbObject device) {
        EnumSet<AlarmInputDbObject.Field> ret = EnumSet.of(AlarmInputDbObject.Field.STATE);
        if (alarm.getName().orElse("").equals(alarm.getId())) {
            ret.add(AlarmInputDbObject.Field.NAME);
        }
        return ret;
    }

    /**
     * An IP host matches only on IP. A hostname host matches rows whose hostname equals it
     * ignoring case, or rows with no hostname whose IP equals the host's resolved address or
     * unknown value.
     */
    public static Operation<DeviceDbObject> createDbQueryForHost(Host host) {
        Operation<DeviceDbObject> queryForHost = DeviceDbObject.Field.IP.isEqualTo(host.toAddressOrUnknown());
        if (host.isHostName()) {
            // isHostName was checked first, so the Optional here is expected to hold a value.
            String hostname = host.toHostname(false).get().toString();
            queryForHost = Query.or(
                    DeviceDbObject.Field.HOSTNAME.isEqualIgnoringCase(hostname),
                    // if the hostname is set, require it to match. otherwise, just check the IP
                    // (less reliable).
                    Query.and(DeviceDbObject.Field.HOSTNAME.doesNotExist(), queryForHost)
            );
        }
        return queryForHost;
    }

}
