/*
 * Serves device requests over gRPC: multicast discovery, adding devices by host, device, relay,
 * alarm-input and access-point updates, settings reads and writes, file transfer, snapshots,
 * analytic rules, and data-source edits pushed to a remote site. Each request method reports back
 * through its StreamObserver, with onNext followed by onCompleted on success, or a single onError.
 * The constructor stores the injected managers, and start() must run before any request because it
 * reads the configured timeouts, pool size and model lists and builds the update and analytics
 * handlers that most methods delegate to. The only state shared across requests is the
 * discoveryProgressing flag, which allows one multicast discovery at a time.
 */
package com.meldavik.vms.pelcotools.discovery;

import static io.grpc.Status.ABORTED;
import static io.grpc.Status.INTERNAL;
import static io.grpc.Status.INVALID_ARGUMENT;
import static io.grpc.Status.NOT_FOUND;
import static io.grpc.Status.PERMISSION_DENIED;
import static io.grpc.Status.UNAUTHENTICATED;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.exception.DeviceNotSupportedException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.discovery.api.DeviceDiscoveryPlugin;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.api.ChangeEventListener;
import com.meldavik.vms.pelcotools.api.DataStoreManager;
import com.meldavik.vms.pelcotools.api.DeviceRequestManager;
import com.meldavik.vms.pelcotools.api.SiteRequestManager;
import com.meldavik.vms.pelcotools.api.UserAuthenticationManager;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceState;
import com.meldavik.vms.pelcotools.db.types.SiteDbObject;
import com.meldavik.vms.pelcotools.devicemanagement.DriverControlbox;
import com.meldavik.vms.pelcotools.grpc.AddDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.AddDeviceResponse;
import com.meldavik.vms.pelcotools.grpc.AddFileRequest;
import com.meldavik.vms.pelcotools.grpc.AddFileResponse;
import com.meldavik.vms.pelcotools.grpc.AddGenericDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigRequest;
import com.meldavik.vms.pelcotools.grpc.AnalyticRulesConfigResponse;
import com.meldavik.vms.pelcotools.grpc.ConfigSetting;
import com.meldavik.vms.pelcotools.grpc.Device;
import com.meldavik.vms.pelcotools.grpc.DiscoverRequest;
import com.meldavik.vms.pelcotools.grpc.Driver;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesRequest;
import com.meldavik.vms.pelcotools.grpc.GetAnalyticRulesResponse;
import com.meldavik.vms.pelcotools.grpc.GetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.GetFileResponse;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotRequest;
import com.meldavik.vms.pelcotools.grpc.GetSnapshotResponse;
import com.meldavik.vms.pelcotools.grpc.SearchProtocol;
import com.meldavik.vms.pelcotools.grpc.SetConfigRequest;
import com.meldavik.vms.pelcotools.grpc.SetConfigResponse;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.TriggerRelayOutputResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAccessPointResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateAlarmInputResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateDataSourceRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateDataSourceResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateDeviceResponse;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputRequest;
import com.meldavik.vms.pelcotools.grpc.UpdateRelayOutputResponse;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.settings.AnalyticsConfigurationHandler;
import com.meldavik.vms.pelcotools.settings.ConfigSettingsResultHandler;
import com.meldavik.vms.pelcotools.settings.SettingsProcessor;
import com.meldavik.vms.pelcotools.utils.DeviceToProto;
import com.meldavik.vms.pelcotools.utils.DriverToProto;
import com.meldavik.vms.pelcotools.vxSite.SerenityClientRequestProcessor;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.DataSource;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.osgi.ConfigUtil;

import io.grpc.stub.StreamObserver;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class DeviceRequestService implements DeviceRequestManager {

    // Maps discovery plugin names to the search protocol they implement
    private static final Map<String, SearchProtocol.Type> protocolMap = new HashMap<>();

    static {
        // Keys must equal a plugin's getName() exactly. A plugin whose name is missing here maps
        // to null, so a request's protocol list never contains it and discoverRequest never
        // selects it.
        protocolMap.put("UPnP/SSDP Device Discovery Plugin", SearchProtocol.Type.SSDP);
        protocolMap.put("ONVIF Device Discovery Plugin", SearchProtocol.Type.WSDISCOVERY);
    }

    private static final Logger LOG = LoggerFactory.getLogger(DeviceRequestService.class);

    /**
     * The whole set is used for single-host adds in addDeviceRequest, while discoverRequest uses
     * only the members whose protocol was requested and which support multicast.
     */
    private Set<DeviceDiscoveryPlugin> plugins;

    private final DataStoreManager datastoreMgr;

    private final DriverManager deviceManager;

    private final UserAuthenticationManager userAuthenticationManager;

    private final ChangeEventListener cacheEventListener;

    /**
     * Set to true for the length of one discoverRequest. A second call that arrives meanwhile
     * fails compareAndSet and is rejected with ABORTED instead of queuing.
     */
    private final AtomicBoolean discoveryProgressing = new AtomicBoolean();

    /**
     * This default is replaced in start() with the configured value. It is the pool size handed to
     * each DeviceDiscoveryProcessor.
     */
    private int discoveryThreadPoolSize = 25;

    /**
     * Zero until start() copies the configured timeout. It is passed to every
     * DeviceDiscoveryProcessor this class creates.
     */
    private int discoveryTimeoutMs;

    /**
     * This value and the settings fields below it are not read here. They are forwarded unchanged
     * to each SettingsProcessor.
     */
    private String rebootModelList;

    private String timeSettingsModelList;

    private String blockMulticastAddressChanges;

    private int streamSettingRequestTimeOutMs;

    private int backupSettingConnectTimeOutMs;

    private int backupSettingReadTimeOutMs;

    private final SiteRequestManager siteRequestManager;

    /**
     * Null until start() runs. The update, relay, alarm, access-point and settings paths all go
     * through it.
     */
    private UpdateDeviceHandler updateDeviceHandler;

    /**
     * Built in start(). It serves both the get and the save analytic-rules calls.
     */
    private AnalyticsConfigurationHandler analyticsConfigurationHandler;

    private Set<DeviceDriverFactory> driverFactories;

    private final DriverControlbox driverControlbox;

    private final SerenityClientBuilder clientBuilder;

    private ToolboxRecorderManager recorderManager;

    private DataStore dataStore;

    /**
     * Only stores the injected collaborators. The handlers that need them are built in start(),
     * after the configuration has been read.
     */
    @Inject
    public DeviceRequestService(SerenityClientBuilder clientBuilder,
                                Set<DeviceDiscoveryPlugin> plugins,
                                Set<DeviceDriverFactory> driverFactories,
                                DriverManager deviceManager,
                                DriverControlbox driverControlbox,
                                UserAuthenticationManager userAuthenticationManager,
                                DataStoreManager dataStoreMgr,
                                DataStore dataStore,
                                ChangeEventListener cacheEventListener,
                                SiteRequestManager siteRequestManager,
                                ToolboxRecorderManager recorderManager) {
        this.clientBuilder = clientBuilder;
        this.plugins = plugins;
        this.deviceManager = deviceManager;
        this.driverControlbox = driverControlbox;
        this.userAuthenticationManager = userAuthenticationManager;
        datastoreMgr = dataStoreMgr;
        this.dataStore = dataStore;
        this.cacheEventListener = cacheEventListener;
        this.siteRequestManager = siteRequestManager;
        this.driverFactories = driverFactories;
        this.recorderManager = recorderManager;
    }

    /**
     * Reads the configuration stored under this class's name, falling back to the builder's
     * defaults when none is present. It then copies each value into a field and creates the two
     * handlers.
     */
    @Activate
    public void start() {
        DeviceRequestServiceConfig config = ConfigUtil.readConfig(getClass().getName(),
                DeviceRequestServiceConfig.class,
                DeviceRequestServiceConfig.builder().build());
        discoveryThreadPoolSize = config.getDiscoverThreadPoolSize();
        rebootModelList = config.getRebootModelList();
        timeSettingsModelList = config.getTimeSettingsModelList();
        blockMulticastAddressChanges = config.getBlockMulticastAddressChanges();
        streamSettingRequestTimeOutMs = config.getStreamSettingRequestTimeOutMs();
        discoveryTimeoutMs = config.getDiscoveryTimeoutMs();
        backupSettingConnectTimeOutMs = config.getBackupSettingConnectTimeOutMs();
        backupSettingReadTimeOutMs = config.getBackupSettingReadTimeOutMs();
        // The handler is created once and shared by all later requests. It is also passed into
        // every SettingsProcessor, so the settings paths depend on start() having run.
        updateDeviceHandler =  new UpdateDeviceHandler(deviceManager, dataStore, datastoreMgr, siteRequestManager, recorderManager);
        analyticsConfigurationHandler = new AnalyticsConfigurationHandler(datastoreMgr, deviceManager);
    }

    @Override
    public void discoverRequest(DiscoverRequest discoverRequest, final StreamObserver<Device> responseObserver) {
        LOG.debug("Initialising the discovery Request");
        // Only the caller that flips the flag from false to true runs a discovery. Every
        // concurrent caller goes to the else branch.
        if (discoveryProgressing.compareAndSet(false, true)) {
            // With no protocols requested, nothing is searched and the observer is completed
            // at once; the flag is still released below.
            if (discoverRequest.getProtocolCount() > 0) {
                List<SearchProtocol.Type> requestedProtocols = discoverRequest.getProtocolList();

                // A plugin is kept only if its mapped protocol was requested and it supports
                // multicast discovery. For example, a request listing only SSDP keeps the
                // UPnP/SSDP plugin, if it reports multicast support, and drops the ONVIF one.
                List<DeviceDiscoveryPlugin> discoveryProtocols =
                        plugins.stream().filter(p -> requestedProtocols.contains(protocolMap.get(p.getName())))
                                .filter(DeviceDiscoveryPlugin::supportsMulticastDiscovery)
                                .collect(Collectors.toList());
                // Bridges discovery callbacks to the gRPC stream. Each newly added device is
                // converted to its proto form and sent as one streamed Device message.
                DiscoveryResultsHandler handler = new DiscoveryResultsHandler() {
                    @Override
                    public void onNewDeviceAdded(DeviceDbObject device) {
                        // Discovery runs on a pool of up to discoveryThreadPoolSize threads, and a
                        // gRPC StreamObserver is not safe for concurrent onNext calls. Locking on
                        // the observer serialises the sends.
                        synchronized (responseObserver) {
                            responseObserver.onNext(DeviceToProto.toProto(device));
                        }
                    }

                    @Override
                    public void onComplete() {
                        responseObserver.onCompleted();
                    }

                };

                // The processor receives the filtered plugin list plus the configured pool size
                // and timeout. It reports results only through the handler above.
                DeviceDiscoveryProcessor deviceDiscoveryHandler = new DeviceDiscoveryProcessor(discoveryProtocols,
                        datastoreMgr,
                        driverControlbox,
                        discoveryThreadPoolSize,
                        discoveryTimeoutMs,
                        handler);
                try {
                    // The flag is cleared below once this call returns or throws an Exception.
                    deviceDiscoveryHandler.runMulticastDiscovery();
                } catch (Exception e) {
                    // Any Exception is reported as INTERNAL with a fixed interruption message,
                    // whatever the actual cause was.
                    LOG.warn("Caught exception:", e);
                    responseObserver.onError(
                            INTERNAL.withDescription("Caught exception: thread interrupted.")
                                    .asException());
                }
            } else {
                responseObserver.onCompleted();
            }
            discoveryProgressing.set(false);
        } else {
            responseObserver.onError(
                    ABORTED.withDescription("The current discovery operation must complete before starting a new one.")
                            .asException());
        }
    }

    /**
     * Validates the host, refuses a host already held by an online local device, and otherwise
     * adds the device through addGenericDevice. It sends one response with the added and duplicate
     * flags.
     */
    @Override
    public void addGenericDeviceRequest(AddGenericDeviceRequest request,
                                        final StreamObserver<AddDeviceResponse> responseObserver) {
        Host host;
        try {
            host = new Host(request.getHost());
            // The returned address is discarded. The call exists so that an unresolvable or
            // malformed host raises a RuntimeException here and is rejected as INVALID_ARGUMENT.
            host.toAddress();

        } catch (RuntimeException e) {
            responseObserver.onError(
                    INVALID_ARGUMENT.withDescription("Invalid host provided")
                            .asException());
            return;
        }

        // A host counts as taken only if some device at it is local, not flagged ID_INCONSISTENT,
        // and ONLINE. An offline or ID-inconsistent device at the same host does not block the
        // add.
        Optional<DeviceDbObject> deviceAtHostOpt = datastoreMgr.getDeviceWithHost(host).stream()
                .filter(dev -> dev.isLocal() && !dev.getStatus().contains(Device.Status.ID_INCONSISTENT))
                .filter(dev -> dev.getState() == DeviceState.ONLINE)
                .findAny();
        if (deviceAtHostOpt.isPresent()) {
            responseObserver.onNext(AddDeviceResponse.newBuilder()
                    .setAdded(false)
                    .setDuplicate(true)
                    .build());
            responseObserver.onCompleted();
            return;
        }

        Optional<DeviceDbObject> newDevice = addGenericDevice(host, request, responseObserver);
        // In the exception cases addGenericDevice has already sent onError, so this method must
        // not send a second terminal call.
        if (!newDevice.isPresent()) {
            return;
        }

        responseObserver.onNext(AddDeviceResponse.newBuilder()
                .setAdded(true)
                .setDuplicate(false)
                .build());

        responseObserver.onCompleted();
    }

    @Override
    public void addDeviceRequest(AddDeviceRequest addDeviceRequest,
                                 final StreamObserver<AddDeviceResponse> responseObserver) {
        // Follows the same host validation and duplicate check as addGenericDeviceRequest. It then
        // tries a named driver first and falls back to probing the host with every discovery
        // plugin.
        Host host;
        try {
            host = new Host(addDeviceRequest.getHost());
            host.toAddress();

        } catch (RuntimeException e) {
            LOG.warn("Failed to resolve host {}", addDeviceRequest.getHost());
            responseObserver.onError(
                    INVALID_ARGUMENT.withDescription("Invalid host provided")
                            .asException());
            return;
        }

        // The same duplicate rule as the generic add: only an online, local device that is not
        // ID-inconsistent counts.
        Optional<DeviceDbObject> deviceAtHostOpt = datastoreMgr.getDeviceWithHost(host).stream()
                .filter(dev -> dev.isLocal() && !dev.getStatus().contains(Device.Status.ID_INCONSISTENT))
                .filter(dev -> dev.getState() == DeviceState.ONLINE)
                .findAny();
        if (deviceAtHostOpt.isPresent()) {
            responseObserver.onNext(AddDeviceResponse.newBuilder()
                    .setAdded(false)
                    .setDuplicate(true)
                    .build());
            responseObserver.onCompleted();
            return;
        }

        // Empty strings from the proto become absent values, so an unset username or password is
        // never passed on as "".
        Optional<String> username = Optional.ofNullable(Strings.emptyToNull(addDeviceRequest.getUsername()));
        Optional<String> password = Optional.ofNullable(Strings.emptyToNull(addDeviceRequest.getPassword()));
        // A non-empty driver type must parse as a UUID. A malformed value makes UUID.fromString
        // throw IllegalArgumentException, which is not caught in this method.
        Optional<UUID> driver = Optional.ofNullable(Strings.emptyToNull(addDeviceRequest.getDriverType()))
                .map(UUID::fromString);
        // hasPort separates an unset port from an explicit value, so a port of 0 sent by the
        // client is still passed on.
        Optional<Integer> optPort = addDeviceRequest.hasPort()
                ? Optional.of(addDeviceRequest.getPort().getValue())
                : Optional.empty();
        // When the chosen driver finds no devices, control falls through to plugin discovery
        // instead of reporting failure.
        if (driver.isPresent()) {
            boolean added = !driverControlbox
                    .discoverDeviceViaDriver(host, optPort, driver.get(), username, password)
                    .isEmpty();
            if (added) {
                responseObserver.onNext(AddDeviceResponse.newBuilder()
                        .setAdded(true)
                        .setDuplicate(false)
                        .build());
                responseObserver.onCompleted();
                return;
            }
        }

        // Turns the plugin probe's callbacks into responses. Each added device sends an added=true
        // message, and onComplete sends added=false only if no device was reported, then closes
        // the stream.
        DiscoveryResultsHandler resultsHandler = new DiscoveryResultsHandler() {
            private boolean responseSet = false;

            @Override
            public void onNewDeviceAdded(DeviceDbObject device) {
                responseObserver.onNext(AddDeviceResponse.newBuilder()
                        .setAdded(true)
                        .setDuplicate(false)
                        .build());
                responseSet = true;
            }

            @Override
            public void onComplete() {
                if (!responseSet) {
                    responseObserver.onNext(AddDeviceResponse.newBuilder()
                            .setAdded(false)
                            .setDuplicate(false)
                            .build());
                }
                responseObserver.onCompleted();
            }
        };
        // Unlike discoverRequest, this passes the full plugin set without the multicast filter. It
        // does not take the discoveryProgressing flag, so it can run alongside a multicast
        // discovery.
        DeviceDiscoveryProcessor addDeviceHandler =
                new DeviceDiscoveryProcessor(plugins,
                                             datastoreMgr,
                                             driverControlbox,
                                             discoveryThreadPoolSize,
                                             discoveryTimeoutMs,
                                             resultsHandler);
        addDeviceHandler.runDiscoverDeviceAtHost(host, optPort, username, password);
    }

    /**
     * The handler receives the observer and produces the whole response, including any errors.
     */
    @Override
    public void getSnapShotRequest(GetSnapshotRequest request, final StreamObserver<GetSnapshotResponse> responseObserver) {
        SnapShotURIHandler getSnapShotURIHandler = new SnapShotURIHandler(datastoreMgr, deviceManager, request, responseObserver);
        getSnapShotURIHandler.getSnapShotImage();
    }

    /**
     * Checks the update result in a fixed order. A failed update that carried a driver type is
     * reported as a failed driver switch. A failed authentication with both username and password
     * is reported next. A successful update follows, and anything else is ABORTED. For example, a
     * request with credentials but no driver type, whose result is neither updated nor
     * authenticated, hits the second branch.
     */
    @Override
    public void updateDeviceRequest(UpdateDeviceRequest request, StreamObserver<UpdateDeviceResponse> responseObserver) {
        UpdateDeviceHandler.UpdateResult result = updateDeviceHandler.updateDevice(request);
        if (!result.isUpdated() && request.hasDriverType()) {
            responseObserver.onError(PERMISSION_DENIED.withDescription("Unable to switch the driver")
                                             .asException());
        } else if (!result.isAuthenticated() && (request.hasUsername() && request.hasPassword())) {
            responseObserver.onError(PERMISSION_DENIED.withDescription("Unauthenticated the update device")
                                             .asException());
        } else if (result.isUpdated()) {
            if (request.hasUsername() && result.isAuthenticated()) {
                // The local device set is reloaded only when new credentials were supplied and
                // accepted.
                driverControlbox.loadLocal();
            }
            responseObserver.onNext(UpdateDeviceResponse.getDefaultInstance());
            responseObserver.onCompleted();
        } else {
            responseObserver.onError(ABORTED.withDescription("Failed to update the device").asException());
        }
    }

    @Override
    public void getSettingsRequest(GetConfigRequest request, StreamObserver<ConfigSetting> responseObserver) {
        // A new processor is built per request from the configured lists and timeouts. Its
        // callbacks stream each setting, close the stream, or fail it with ABORTED carrying the
        // processor's message.
        SettingsProcessor settingsHandler = new SettingsProcessor(cacheEventListener,
                                                                  deviceManager,
                                                                  datastoreMgr,
                                                                  siteRequestManager,
                                                                  updateDeviceHandler,
                                                                  rebootModelList,
                                                                  timeSettingsModelList,
                                                                  blockMulticastAddressChanges,
                                                                  streamSettingRequestTimeOutMs,
                                                                  backupSettingConnectTimeOutMs,
                                                                  backupSettingReadTimeOutMs,
                                                                  new ConfigSettingsResultHandler() {
            @Override
            public void onNewConfigReceived(ConfigSetting configSetting) {
                responseObserver.onNext(configSetting);
            }

            @Override
            public void onCompleted() {
                responseObserver.onCompleted();
            }

            @Override
            public void onError(String errorString) {
                responseObserver.onError(ABORTED.withDescription(errorString).asException());
            }

            // A read request produces no set-responses, so this callback is empty.
            @Override
            public void onResponseReceived(SetConfigResponse response) {
            }
        });
        settingsHandler.getConfiguration(request);
    }

    /**
     * Client-streaming write. The processor returns the observer that receives the client's
     * SetConfigRequest messages, and each result is streamed back as a SetConfigResponse.
     */
    @Override
    public StreamObserver<SetConfigRequest> setSettingsRequest(StreamObserver<SetConfigResponse> responseObserver) {
        SettingsProcessor settingsHandler = new SettingsProcessor(cacheEventListener,
                                                                  deviceManager,
                                                                  datastoreMgr,
                                                                  siteRequestManager,
                                                                  updateDeviceHandler,
                                                                  rebootModelList,
                                                                  timeSettingsModelList,
                                                                  blockMulticastAddressChanges,
                                                                  streamSettingRequestTimeOutMs,
                                                                  backupSettingConnectTimeOutMs,
                                                                  backupSettingReadTimeOutMs,
                                                                  new ConfigSettingsResultHandler() {
            // Guards the terminal calls. Once onCompleted or onError has been sent, a later
            // completion or error from the processor is dropped, because a gRPC stream accepts
            // only one terminal call.
            private boolean isCompleted = false;

            @Override
            public void onNewConfigReceived(ConfigSetting configSetting) {
            }

            @Override
            public void onCompleted() {
                if (!isCompleted) {
                    responseObserver.onCompleted();
                    isCompleted = true;
                }
            }

            @Override
            public void onError(String errorString) {
                if (!isCompleted) {
                    responseObserver.onError(ABORTED.withDescription(errorString)
                            .asException());
                    isCompleted = true;
                }
            }

            @Override
            public void onResponseReceived(SetConfigResponse response) {
                responseObserver.onNext(response);
            }
        });

        // The response observer is passed to the processor as well as being wrapped by the
        // callbacks above.
        return settingsHandler.setConfiguration(responseObserver);
    }

    @Override
    public StreamObserver<AddFileRequest> addFileRequest(StreamObserver<AddFileResponse> responseObserver) {
        // Returns the handler's request observer, which receives the streamed file chunks. The
        // handler is given the authentication manager along with the response observer.
        return new AddFileRequestHandler(datastoreMgr, userAuthenticationManager, responseObserver).addFile();
    }

    @Override
    public void getFileRequest(String fileId, StreamObserver<GetFileResponse> responseObserver) {
        // The handler looks up the file by id and writes the whole response to the observer.
        new GetFileRequestHandler(datastoreMgr, responseObserver, fileId).handleRequest();
    }

    /**
     * Walks from data source to device, to the device's site id, to the site. It then sends a
     * patch of the requested fields to that site. Any missing link or a failed remote call logs a
     * warning and falls through to one ABORTED error at the end, and only a successful patch
     * returns early.
     */
    @Override
    public void updateDataSource(UpdateDataSourceRequest request, StreamObserver<UpdateDataSourceResponse> responseObserver) {
        String dataSourceId = request.getId();
        Optional<DataSourceDbObject> dataSourceObject = datastoreMgr.getDataSource(dataSourceId);
        if (dataSourceObject.isPresent()) {
            DataSourceDbObject dataSource = dataSourceObject.get();
            DeviceDbObject deviceDbObject = dataSource.getDevice();
            if (deviceDbObject != null) {
                Optional<Long> siteId = deviceDbObject.getSiteId();
                if (siteId.isPresent()) {
                    // The site id is stored as a Long but looked up by its string form.
                    Optional<SiteDbObject> siteDbObject = datastoreMgr.getSite(String.valueOf(siteId.get()));
                    if (siteDbObject.isPresent()) {
                        DataSource.Patch.Builder patch = DataSource.Patch.builder();
                        DataSourceDbObject.Builder dataSourceBuilder = DataSourceDbObject.builder(dataSource);
                        // Only fields present in the request go into the patch. For example, a
                        // request carrying just enabled=false yields a patch that changes only the
                        // enabled flag and leaves name and number alone.
                        if (request.hasName()) {
                            String name = request.getName().getValue();
                            patch.name(name);
                            dataSourceBuilder.name(name);
                        }
                        if (request.hasNumber()) {
                            Integer number = request.getNumber().getValue();
                            patch.number(number);
                            dataSourceBuilder.number(number);
                        }
                        if (request.hasEnabled()) {
                            Boolean enabled = request.getEnabled().getValue();
                            patch.enabled(enabled);
                            dataSourceBuilder.enabled(enabled);
                        }
                        // Success here is the only path that completes the stream normally. Every
                        // other branch reaches the shared onError below.
                        if (updateVXDataSource(siteDbObject.get(),
                                               dataSourceId,
                                               patch.build())) {

                            responseObserver.onNext(UpdateDataSourceResponse.getDefaultInstance());
                            responseObserver.onCompleted();
                            return;
                        } else {
                            LOG.warn("UpdateDataSourceRequest failed, serenity call failed:{}", dataSourceId);
                        }
                    } else {
                        LOG.warn("UpdateDataSourceRequest failed, unable to find device for given data source:{}", dataSourceId);
                    }
                } else {
                    LOG.warn("Device not added to any site :{}", dataSourceId);
                }
            } else {
                LOG.warn("UpdateDataSourceRequest failed, unable to find the device for datasource:{}", dataSourceId);
            }
        } else {
            LOG.warn("UpdateDataSourceRequest failed, unable to find the datasource for datasource id:{}", dataSourceId);
        }
        responseObserver.onError(ABORTED.withDescription("Update Datasource failed").asException());
    }

    /**
     * Builds a client processor for the site and sends the patch. It returns true only when the
     * processor initialised and the response code is exactly 204. An absent response, any other
     * code such as 200, or an uninitialised processor gives false.
     */
    private boolean updateVXDataSource(SiteDbObject siteDbobject, String dataSourceId, SerenityPatch patch) {
        SerenityClientRequestProcessor serenityRequestProcessor = new SerenityClientRequestProcessor(clientBuilder, siteDbobject);
        if (serenityRequestProcessor.isInitialized()) {
            Optional<SerenityResponse> serenityResponse = serenityRequestProcessor.updateSerenityDataSource(dataSourceId, patch);
            return serenityResponse.isPresent() && serenityResponse.get().getResponseCode() == 204;
        }
        return false;
    }

    /**
     * Delegates to the shared update handler, which needs start() to have run.
     */
    @Override
    public void applyDeviceCredentialsToSite(String id) {
        updateDeviceHandler.applyDeviceCredentialsToSite(id);
    }

    /**
     * Collects the driver descriptions from every factory as protos. The distinct() call removes
     * duplicates only within one factory's list, so the same driver offered by two factories
     * appears twice, in the set's iteration order.
     */
    @Override
    public List<Driver> getDeviceDrivers() {
        List<Driver> driver = new ArrayList<>();
        for (DeviceDriverFactory deviceDriverFactory : driverFactories) {
            deviceDriverFactory.getProvidedDriverDescriptions()
                    .stream()
                    .map(DriverToProto::toProto)
                    .distinct()
                    .forEach(driver::add);
        }
        return driver;
    }

    /**
     * A failed relay trigger is logged, and the handler's message becomes the ABORTED description.
     * Success sends the empty default response.
     */
    @Override
    public void triggerRelayOutput(TriggerRelayOutputRequest request,
                                   StreamObserver<TriggerRelayOutputResponse> responseObserver) {
        UpdateDeviceHandler.UpdateResult result = updateDeviceHandler.triggerRelay(request);
        if (!result.isUpdated()) {
            LOG.warn("Failed to trigger relay {}: {}", request.getId(), result.getMessage());
            responseObserver.onError(ABORTED.withDescription(result.getMessage())
                                             .asException());
        } else {
            responseObserver.onNext(TriggerRelayOutputResponse.getDefaultInstance());
            responseObserver.onCompleted();
        }
    }

    /**
     * Follows the same pattern as triggerRelayOutput. The handler's result decides between an
     * ABORTED error with its message and an empty success response.
     */
    @Override
    public void updateRelayOutput(UpdateRelayOutputRequest request,
                                  StreamObserver<UpdateRelayOutputResponse> responseObserver) {
        UpdateDeviceHandler.UpdateResult result = updateDeviceHandler.updateRelayOutput(request);
        if (!result.isUpdated()) {
            LOG.warn("Failed to update relay {}: {}", request.getId(), result.getMessage());
            responseObserver.onError(ABORTED.withDescription(result.getMessage())
                                             .asException());
        } else {
            responseObserver.onNext(UpdateRelayOutputResponse.getDefaultInstance());
            responseObserver.onCompleted();
        }
    }

    /**
     * A failed alarm-input update is logged and reported as ABORTED with the handler's message.
     * Otherwise the empty default response is sent.
     */
    @Override
    public void updateAlarmInput(UpdateAlarmInputRequest request,
                                  StreamObserver<UpdateAlarmInputResponse> responseObserver) {
        UpdateDeviceHandler.UpdateResult result = updateDeviceHandler.updateAlarmInput(request);
        if (!result.isUpdated()) {
            LOG.warn("Failed to update alarm {}: {}", request.getId(), result.getMessage());
            responseObserver.onError(ABORTED.withDescription(result.getMessage())
                                             .asException());
        } else {
            responseObserver.onNext(UpdateAlarmInputResponse.getDefaultInstance());
            responseObserver.onCompleted();
        }
    }

    /**
     * Adds a device through the control box and maps failures to gRPC statuses: an authorisation
     * failure becomes UNAUTHENTICATED, an unsupported device becomes NOT_FOUND, and any other
     * exception becomes INTERNAL. On any failure it has already sent onError and returns empty.
     */
    private Optional<DeviceDbObject> addGenericDevice(Host host,
                                                      AddGenericDeviceRequest request,
                                                      StreamObserver<AddDeviceResponse>
                                                              responseObserver) {
        try {
            Optional<String> username = Optional.ofNullable(Strings.emptyToNull(request.getUsername()));
            Optional<String> password = Optional.ofNullable(Strings.emptyToNull(request.getPassword()));
            // A null result from the control box becomes an empty Optional.
            return Optional.ofNullable(
                    driverControlbox.addGenericDevice(request.getName(),
                                                                  host,
                                                                  request.getUriList().stream()
                                                                          .filter(uri -> !Strings.isNullOrEmpty(uri))
                                                                          .map(URI::create)
                                                                          .collect(Collectors.toSet()),
                                                                  username,
                                                                  password));
        } catch (UnAuthorizedException e) {
            responseObserver.onError(UNAUTHENTICATED.asException());
            return Optional.empty();
        } catch (DeviceNotSupportedException e) {
            responseObserver.onError(NOT_FOUND.withCause(e).asException());
            return Optional.empty();
        } catch (Exception e) {
            responseObserver.onError(INTERNAL.withCause(e).asException());
            return Optional.empty();
        }
    }

    /**
     * Follows the same pattern as the relay updates. The result message becomes the ABORTED
     * description on failure, and success sends an empty response.
     */
    @Override
    public void updateAccessPoint(UpdateAccessPointRequest request, StreamObserver<UpdateAccessPointResponse> responseObserver) {
        UpdateDeviceHandler.UpdateResult result = updateDeviceHandler.updateAccessPoint(request);
        if (!result.isUpdated()) {
            LOG.warn("Failed to update access point {}: {}", request.getId(), result.getMessage());
            responseObserver.onError(ABORTED.withDescription(result.getMessage())
                                             .asException());
        } else {
            responseObserver.onNext(UpdateAccessPointResponse.getDefaultInstance());
            responseObserver.onCompleted();
        }
    }

    /**
     * The analytics handler writes the whole response, including any error, to the observer.
     */
    @Override
    public void getAnalyticRules(GetAnalyticRulesRequest request, StreamObserver<GetAnalyticRulesResponse> responseObserver) {
        analyticsConfigurationHandler.getAnalyticRules(request, responseObserver);
    }

    /**
     * Saving is delegated in the same way, with the observer passed through unchanged.
     */
    @Override
    public void saveAnalyticRules(AnalyticRulesConfigRequest request, StreamObserver<AnalyticRulesConfigResponse> responseObserver) {
        analyticsConfigurationHandler.saveAnalyticRules(request, responseObserver);
    }
}
