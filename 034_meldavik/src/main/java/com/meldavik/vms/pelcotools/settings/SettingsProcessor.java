/*
 * Serves reading and writing device configuration settings for a host id. The host id may name a
 * device, data source, alarm input, relay output or access point. getConfiguration resolves the
 * host to its owning device and host type, builds one handler per setting category allowed for
 * that type, and streams every setting to the shared resultHandler. setConfiguration returns a
 * stream observer that buffers incoming SetConfigRequests by host. When the client completes the
 * stream, it validates multicast changes across all hosts, applies each host's requests on a
 * thread pool grouped by category, republishes refreshed stream and camera settings as change
 * events, and deletes uploaded restore files.
 */
package com.meldavik.vms.pelcotools.settings;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.meldavik.camera.driver.api.DeviceSetting;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.pelcotools.api.ChangeEventListener;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.db.types.AccessPointDbObject;
import com.meldavik.vms.pelcotools.db.types.AlarmInputDbObject;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.discovery.UpdateDeviceHandler;
import com.meldavik.vms.pelcotools.grpc.Change;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.GetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigError;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.threading.RunnableWithCatch;

import io.grpc.stub.StreamObserver;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsProcessor.class);

    /**
     * Setting categories that getConfiguration queries for each host type. DRIVER_DEVICE uses
     * enumSetExcluding with the camera, stream and access point categories, which belong to data
     * sources and access points. UNKNOWN maps to an empty set, so such a host gets no handlers and
     * only an onCompleted call. Writes in sendConfigSettingsToHost do not consult this map.
     */
    private static final Map<ConfigSettingHandler.HostType, Set<SettingEnum>> validSettingTypesForHost =
            ImmutableMap.<ConfigSettingHandler.HostType, Set<SettingEnum>>builder()
                    .put(ConfigSettingHandler.HostType.DRIVER_DEVICE,
                            CollectionUtils.enumSetExcluding(SettingEnum.CAMERA_SETTING, SettingEnum.STREAM_SETTING, SettingEnum.ACCESS_POINT_SETTING))

                    .put(ConfigSettingHandler.HostType.DATA_SOURCE,
                            EnumSet.of(SettingEnum.CAMERA_SETTING, SettingEnum.STREAM_SETTING))

                    .put(ConfigSettingHandler.HostType.ACCESS_POINT, EnumSet.of(SettingEnum.ACCESS_POINT_SETTING))
                    .put(ConfigSettingHandler.HostType.ALARM, EnumSet.of(SettingEnum.ALARM_SETTING))
                    .put(ConfigSettingHandler.HostType.RELAY, EnumSet.of(SettingEnum.RELAY_SETTING))
                    .put(ConfigSettingHandler.HostType.ACCESS_CONTROLLER, EnumSet.of(SettingEnum.ACCESS_POINT_SETTING, SettingEnum.ALARM_SETTING))
                    .put(ConfigSettingHandler.HostType.UNKNOWN, Collections.emptySet())
                    .build();


    private DriverManager deviceManager;
    private DataStoreManager dataStore;
    private ConfigSettingsResultHandler resultHandler;
    private ChangeEventListener cacheEventListener;
    /**
     * The model lists, the multicast flag and the millisecond timeouts are stored as given and
     * only passed through to the handlers built in getHandler.
     */
    private String rebootModelList;
    private String timeSettingsModelList;
    private String blockMulticastAddressChanges;
    private int streamSettingRequestTimeOutMs;
    private int backupSettingConnectTimeOutMs;
    private int backupSettingReadTimeOutMs;
    private SiteRequestManager siteRequestManager;
    private UpdateDeviceHandler updateDeviceHandler;

    public SettingsProcessor(ChangeEventListener cacheEventListener,
                             DriverManager deviceManager,
                             DataStoreManager dataStore,
                             SiteRequestManager siteRequestManager,
                             UpdateDeviceHandler updateDeviceHandler,
                             String rebootModelList,
                             String timeSettingsModelList,
                             String blockMulticastAddressChanges,
                             int streamSettingRequestTimeOutMs,
                             int backupSettingConnectTimeOutMs,
                             int backupSettingReadTimeOutMs,
                             ConfigSettingsResultHandler resultHandler ) {
        this.deviceManager = deviceManager;
        this.dataStore = dataStore;
        this.siteRequestManager = siteRequestManager;
        this.updateDeviceHandler = updateDeviceHandler;
        this.resultHandler = resultHandler;
        this.cacheEventListener = cacheEventListener;
        this.rebootModelList = rebootModelList;
        this.timeSettingsModelList = timeSettingsModelList;
        this.blockMulticastAddressChanges = blockMulticastAddressChanges;
        this.streamSettingRequestTimeOutMs = streamSettingRequestTimeOutMs;
        this.backupSettingConnectTimeOutMs = backupSettingConnectTimeOutMs;
        this.backupSettingReadTimeOutMs = backupSettingReadTimeOutMs;

    }

    /**
     * getHostInfo runs outside the try, so an unknown host id escapes as IllegalStateException
     * instead of reaching resultHandler.onError. An offline host completes with no settings and no
     * error. Handlers are built in the natural enum order of the sorted categories, so results
     * arrive grouped in that order.
     */
    public void getConfiguration(GetConfigRequest request) {
        String hostId = request.getHostId();

        ConfigSettingHandler.HostInfo hostInfo = getHostInfo(hostId);

        if (!hostInfo.isOnline) {
            resultHandler.onCompleted();
            return;
        }

        List<ConfigSettingHandler> configSettingHandlers = new ArrayList<>();
        validSettingTypesForHost.get(hostInfo.type).stream()
                .sorted()
                .forEach(type -> configSettingHandlers.add(getHandler(hostInfo, type)));

        long startTime = System.currentTimeMillis();

        try {
            LOG.info("Getting configuration for host {} type {} using {} handlers", hostId, hostInfo.type, configSettingHandlers.size());
            // Each handler fetches its settings in turn, and the first exception stops the rest. A
            // driver that is not loaded and an unsupported operation get their own messages. Any
            // other failure, including a null handler from getHandler, becomes the generic error.
            configSettingHandlers.forEach(cs -> cs.getConfigSettings().forEach(c -> resultHandler.onNewConfigReceived(c)));
            resultHandler.onCompleted();

            long endTime = System.currentTimeMillis();
            LOG.debug("Getting configuration ended for host : {} at {} msec", hostId, (endTime - startTime));

        } catch (DeviceNotSupportedException ex) {
            LOG.debug("Driver not available yet for {}", hostId);
            resultHandler.onError("Driver not available yet");
        } catch (UnsupportedOperationException ex) {
            resultHandler.onError("Getting settings is unsupported for this host");
        } catch (Exception ex) {
            LOG.warn("Unable to get setting configuration {} ", hostId, ex);
            resultHandler.onError("Unable to get setting configuration");
        }
    }

    /**
     * Nothing is applied while requests stream in; all work happens in the returned observer's
     * onCompleted.
     */
    public StreamObserver<SetConfigRequest> setConfiguration(StreamObserver<SetConfigResponse> responseObserver) {
        return new SetConfigRequestStreamObserver(cacheEventListener, responseObserver);

    }

    /**
     * Lookup order is device, then data source, alarm input, relay output and access point, and
     * the first match wins. For the non-device kinds, hostDevice becomes the owning device, so
     * online state always comes from that device.
     */
    private ConfigSettingHandler.HostInfo getHostInfo(String hostId) {

        ConfigSettingHandler.HostInfo hostInfo = new ConfigSettingHandler.HostInfo();
        hostInfo.hostID = hostId;

        DeviceDbObject deviceDBObject = dataStore.getDevice(hostId).orElse(null);

        if (deviceDBObject == null) {
            Optional<DataSourceDbObject> dataSourceDBObject = dataStore.getDataSource(hostId);

            if (dataSourceDBObject.isPresent()) {
                deviceDBObject = dataSourceDBObject.get().getDevice();
                hostInfo.type = ConfigSettingHandler.HostType.DATA_SOURCE;

            } else {

                Optional<AlarmInputDbObject> alarmInputDBObject = dataStore.getAlarmInput(hostId);
                if (alarmInputDBObject.isPresent()) {
                    deviceDBObject = alarmInputDBObject.get().getDevice();
                    hostInfo.type = ConfigSettingHandler.HostType.ALARM;

                } else {

                    Optional<RelayOutputDbObject> relayOutputDBObject = dataStore.getRelayOutput(hostId);
                    if (relayOutputDBObject.isPresent()) {
                        deviceDBObject = relayOutputDBObject.get().getDevice();
                        hostInfo.type = ConfigSettingHandler.HostType.RELAY;

                    } else {

                        Optional<AccessPointDbObject> accessPointDbObject = dataStore.getAccessPoint(hostId);
                        if (accessPointDbObject.isPresent()) {
                            deviceDBObject = accessPointDbObject.get().getDevice();
                            hostInfo.type = ConfigSettingHandler.HostType.ACCESS_POINT;
                        }
                    }
                }
            }
        } else {
            hostInfo.type = getTypeFromDeviceType(deviceDBObject);
        }

        // Guava appends the unused hostId argument in brackets to the message, because the
        // template has no placeholder.
        Preconditions.checkState(deviceDBObject != null, "No such host", hostId);

        hostInfo.hostDevice = deviceDBObject;
        hostInfo.isOnline = deviceDBObject.getState().isAvailable();

        return hostInfo;
    }

    /**
     * Encoders, cameras and generic devices share the DRIVER_DEVICE category set. Every other
     * device type except access controllers becomes UNKNOWN and gets no settings.
     */
    private ConfigSettingHandler.HostType getTypeFromDeviceType(DeviceDbObject deviceDBObject) {
        switch (deviceDBObject.getType()) {
            case ACCESS_CONTROLLER:
                return ConfigSettingHandler.HostType.ACCESS_CONTROLLER;
            case ENCODER:
            case CAMERA:
            case GENERIC:
                return ConfigSettingHandler.HostType.DRIVER_DEVICE;
            default:
                return ConfigSettingHandler.HostType.UNKNOWN;
        }
    }


    /**
     * Validation covers the whole stream, not single hosts. One bad multicast value, or a
     * multicast pair sent to more than one host, rejects every host in the batch and applies
     * nothing.
     */
    private void processConfigSettings(Map<String, List<SetConfigRequest>> configRequestsMap) {
        if (isInvalidMulticastInfo(configRequestsMap)) {
            configRequestsMap.forEach((hostID,configRequests) -> {
                resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                        .setHostId(hostID)
                        .setError(SetConfigError.newBuilder()
                                .setDescription("Invalid multicast IP or multicast port")
                                .setStatus(SetConfigError.Status.INVALID_ARGUMENT)
                                .build())
                        .build());
            });
            return;
        }
        if (isBulkMulticastChangeRequested(configRequestsMap)) {
            configRequestsMap.forEach((hostID,configRequests) -> {
                resultHandler.onResponseReceived(SetConfigResponse.newBuilder()
                        .setHostId(hostID)
                        .setError(SetConfigError.newBuilder()
                                .setDescription("Invalid operation, bulk multicast setting change requested")
                                .setStatus(SetConfigError.Status.INVALID_ARGUMENT)
                                .build())
                        .build());
            });
            return;
        }

        // The cached pool can run one task per host at the same time. shutdown plus
        // awaitTermination blocks the caller until every host task ends or five minutes pass.
        ExecutorService confRequestThreadPool = Executors.newCachedThreadPool();
        configRequestsMap.forEach((hostId, configRequests) ->
                confRequestThreadPool.execute((RunnableWithCatch) () -> sendConfigSettingsToHost(hostId, configRequests))
        );
        confRequestThreadPool.shutdown();
        try {
            confRequestThreadPool.awaitTermination(5, TimeUnit.MINUTES);
        }catch (InterruptedException e) {
            LOG.warn("Thread was interrupted while waiting for termination:",e);
        }
    }

    /**
     * getHostInfo throws for an unknown host, which ends this host's task before anything is
     * applied.
     */
    private void sendConfigSettingsToHost(String hostId, List<SetConfigRequest> configRequests) {
        ConfigSettingHandler.HostInfo hostInfo = getHostInfo(hostId);

        Map<SettingEnum, List<SetConfigRequest>> settingCategoryMap = new ConcurrentHashMap<>();
        // For example, an id "X|Y" is grouped under the SettingEnum whose value equals "X",
        // ignoring case. Requests with an unrecognised first section are logged and dropped. split
        // returns an empty array only for ids made solely of '|' characters, and those are skipped
        // silently.
        configRequests.forEach(c -> {
            // The setting category is the first '|'-separated section of the id
            String[] values = c.getId().split("\\|");
            if (values.length != 0) {
                Optional<SettingEnum> settingEnumValue = getSettingEnum(values[0]);
                if (settingEnumValue.isPresent()) {
                    SettingEnum enumValue = settingEnumValue.get();
                    if (settingCategoryMap.containsKey(enumValue)) {
                        settingCategoryMap.get(enumValue).add(c);
                    } else {
                        List<SetConfigRequest> configSettings = new ArrayList<>();
                        configSettings.add(c);
                        settingCategoryMap.put(enumValue, configSettings);
                    }
                } else {
                    LOG.warn("Invalid setting received : {}", c);
                }
            }
        });

        settingCategoryMap.forEach((settingCategory, configSettings) -> {
            // The category is not checked against validSettingTypesForHost, so a handler can be
            // built for a category the host type does not accept. If getHandler returns null, the
            // NullPointerException is caught below and reported like a failed apply.
            ConfigSettingHandler handler = getHandler(hostInfo, settingCategory);
            boolean applied = false;

            try {
                // applied is assigned inside the condition so the catch block can tell the
                // difference. A failure before or during the set is reported as an error. A
                // failure after a successful set, while fetching or publishing, is only logged.
                if (!(applied = handler.setConfigSettings(configSettings))) {
                    resultHandler.onError("Failed to apply settings for " + settingCategory);
                } else {
                    // Only fetch and publish updated settings after stream or camera settings are changed.
                    if (settingCategory == SettingEnum.STREAM_SETTING || settingCategory == SettingEnum.CAMERA_SETTING) {
                        // Only stream and camera changes are read back after the write, and each
                        // refreshed setting is pushed to change listeners.
                        List<ConfigSetting> updated = handler.getConfigSettings();
                        updated.forEach(setting -> {
                            cacheEventListener.publish(() -> toChangeProto(setting));
                        });
                    }
                }
            } catch (Exception ex) {
                    LOG.warn("Failed to apply or fetch settings for {}", settingCategory, ex);
                    if (!applied) {
                        resultHandler.onError("Failed to apply settings for " + settingCategory);
                    }
            }

        });
    }

    /**
     * A new handler is built on every call, carrying the shared dataStore, deviceManager and
     * resultHandler. Handlers report progress through resultHandler as well as returning values. A
     * category with no case here returns null, and callers turn that into a caught exception.
     */
    private ConfigSettingHandler getHandler(ConfigSettingHandler.HostInfo hostInfo, SettingEnum settingCategory) {
        switch (settingCategory) {
            case STREAM_SETTING:
                return new StreamSettingsHandler(hostInfo, dataStore, deviceManager, resultHandler,
                        blockMulticastAddressChanges, streamSettingRequestTimeOutMs);
            case USER_SETTING:
                return new UserSettingsHandler(hostInfo, dataStore, deviceManager, resultHandler, updateDeviceHandler);
            case SOFTWARE_SETTING:
                return new SoftwareSettingsHandler(hostInfo, dataStore, deviceManager, resultHandler);
            case MAINTENANCE_SETTING:
                return new MaintenanceSettingHandler(hostInfo, dataStore, deviceManager, resultHandler);
            case TIME_SETTING:
                return new TimeSettingsHandler(hostInfo, dataStore, deviceManager, resultHandler, timeSettingsModelList);
            case BACKUP_SETTING:
                return new BackupRestoreSettingHandler(hostInfo, dataStore, deviceManager, resultHandler,
                        rebootModelList, backupSettingConnectTimeOutMs, backupSettingReadTimeOutMs);
            case ALARM_SETTING:
                return new AlarmSettingsHandler(hostInfo, dataStore, deviceManager, updateDeviceHandler, resultHandler);
            case RELAY_SETTING:
                return new RelaySettingsHandler(hostInfo, dataStore, deviceManager, updateDeviceHandler, resultHandler, siteRequestManager);
            case CAMERA_SETTING:
                return new CameraSettingsHandler(hostInfo, dataStore, deviceManager, resultHandler,
                        streamSettingRequestTimeOutMs);
            case ACCESS_POINT_SETTING:
                return new AccessPointSettingsHandler(hostInfo, dataStore, deviceManager, updateDeviceHandler, resultHandler);
            default:
                LOG.warn("Unknown Setting category received : {}", settingCategory);
                return null;
        }
    }

    /**
     * Buffers one client's set requests, keyed by host id, until the stream completes. The map is
     * concurrent, but the per-host lists are plain ArrayLists.
     */
    protected class SetConfigRequestStreamObserver implements StreamObserver<SetConfigRequest> {

        Map<String, List<SetConfigRequest>> configRequestsMap;
        StreamObserver<SetConfigResponse> setConfigResponseObserver;
        ChangeEventListener cacheEventListenerManager;

        public SetConfigRequestStreamObserver(ChangeEventListener cacheEventListenerManager, StreamObserver<SetConfigResponse> setConfigResponseObserver) {
            this.setConfigResponseObserver = setConfigResponseObserver;
            this.cacheEventListenerManager = cacheEventListenerManager;
            this.configRequestsMap = new ConcurrentHashMap<>();
        }

        @Override
        public void onCompleted() {
            // Per-host outcomes and errors go to the shared resultHandler. This response stream
            // only receives completion, and that happens after processConfigSettings has returned.
            processConfigSettings(configRequestsMap);
            setConfigResponseObserver.onCompleted();
            configRequestsMap.forEach((k,v) -> {
                // For each host, the first request found whose id starts with the backup category
                // value carries a file-store name in its string value. That file is removed once
                // processing and completion are done, whether the restore succeeded or not.
                Optional<SetConfigRequest> restoreRequest = v.stream().filter(p -> p.getId()
                        .startsWith(SettingEnum.BACKUP_SETTING.getValue()))
                        .findAny();
                if (restoreRequest.isPresent()) {
                    dataStore.removeFileFromFileStore(restoreRequest.get().getNewValueString());
                }
            });
        }

        @Override
        public void onError(Throwable error) {
            // Buffered requests are dropped unprocessed. The error is forwarded, and any restore
            // files named in the buffer stay in the file store.
            setConfigResponseObserver.onError(error);
        }

        @Override
        public void onNext(SetConfigRequest setConfigRequest) {
            // containsKey, get and put are separate steps. Requests for a host reaching onNext
            // from two threads at once could each create a fresh list.
            String hostID = setConfigRequest.getHostId();
            if (configRequestsMap.containsKey(hostID)) {
                configRequestsMap.get(hostID).add(setConfigRequest);
            } else {
                List<SetConfigRequest> configRequests = new ArrayList<>();
                configRequests.add(setConfigRequest);
                configRequestsMap.put(hostID, configRequests);
            }
        }
    }

    /**
     * Matches the id prefix against each SettingEnum value, ignoring case. If values were
     * duplicated, findAny could pick either one.
     */
    private Optional<SettingEnum> getSettingEnum(String settingString) {
        return Arrays.asList(SettingEnum.values()).stream()
                .filter(p -> p.getValue().equalsIgnoreCase(settingString))
                .findAny();
    }

    /**
     * Counts hosts whose requests include exactly two ids naming a multicast port or IP, and more
     * than one such host counts as bulk. For example, hosts A and B each sending a port and an IP
     * gives a count of 2, so the batch is rejected. If A sends a port and an IP but B sends only a
     * port, the count is 1 and the batch is allowed. A host with three matching ids is not
     * counted.
     */
    private boolean isBulkMulticastChangeRequested(Map<String, List<SetConfigRequest>> configRequestsMap) {
        int multicastSettingRequestCount = configRequestsMap.entrySet().stream()
                .filter(p -> {
                    if (p.getValue().stream().filter(q -> (q.getId().contains(DeviceSetting.SettingType.MULTICAST_PORT.toString()) ||
                            q.getId().contains(DeviceSetting.SettingType.MULTICAST_IP.toString()))).collect(Collectors.toList()).size() == 2) {
                        return true;
                    }
                    return false ;
                }).collect(Collectors.toList()).size();

        return multicastSettingRequestCount > 1;
    }

    private boolean isInvalidMulticastInfo(Map<String, List<SetConfigRequest>> configRequestsMap) {
        List<SetConfigRequest> flatRequestList =  configRequestsMap.values().stream().flatMap(Collection::stream)
                .collect(Collectors.toList());
        Optional<SetConfigRequest> invalidMulticastChangeRequest = flatRequestList.stream()
                .filter(p -> {
                    // The port check comes first, so an id that names both types is checked only
                    // as a port. Ids naming neither never make the batch invalid.
                    if (p.getId().contains(DeviceSetting.SettingType.MULTICAST_PORT.toString()))
                        return !isValidMulticastPort(p.getNewValueInt32());
                    if (p.getId().contains(DeviceSetting.SettingType.MULTICAST_IP.toString()))
                        return !isValidMulticastIP(p.getNewValueString());
                    return false;
                }).findAny();

        return invalidMulticastChangeRequest.isPresent() ? true : false;
    }

    private boolean isValidMulticastPort(int multicastPort) {
        // Only evenness is checked here. For example, 5000 passes and 5001 fails, with no range
        // check.
        return multicastPort % 2 == 0;
    }

    private boolean isValidMulticastIP(String ipString){
        try{
            return InetAddress.getByName(ipString).isMulticastAddress();
        } catch(Exception e){
            return false;
        }
    }

    /**
     * The message id is the setting's host id, so listeners can tell which host the Update event
     * refers to.
     */
    private Change toChangeProto(ConfigSetting configSetting) {
        return  Change.newBuilder()
                .setMsgId(configSetting.getHostId())
                .setConfig(configSetting)
                .setType(Change.Type.Update)
                .build();
    }

}
