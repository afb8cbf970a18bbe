package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.meldavik.vms.common.datamodel.serenity.DeviceTypeEnum;
import com.meldavik.vms.common.internalApi.InternalApiJerseyClientFactory;
import com.meldavik.vms.common.internalApi.datamodel.InternalMediaPermissionsV1;
import com.meldavik.vms.common.internalApi.datamodel.InternalNewEventV1;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway of a device (such as a media gateway) to the Core internal API (CIA): registers the
 * device, keeps the list of Core hosts up to date in its config file, and hands out the request
 * delegates.
 */
public class CoreGateway {

    private static final Logger LOG = LoggerFactory.getLogger(CoreGateway.class);

    private static final long HOST_LIST_POLL_MINUTES = 5;

    private final HostListManager hostListManager;
    private final CiaClient ciaClient;
    private final DevicesDelegate devicesDelegate;
    private final DataSourcesDelegate dataSourcesDelegate;
    private final ClipsDelegate clipsDelegate;
    private final MediaPermissionDelegate mediaPermissionDelegate;
    private final DeviceTypeEnum deviceType;
    private final HostListUpdatePoller hostListUpdatePoller;
    private volatile DeviceRegistrar deviceRegistrar;

    /**
     * @param configPath the CoreGateway config file; its internalApiHost entry lists the Core hosts,
     *                   comma separated
     */
    public CoreGateway(Path configPath, String scheme, int port, DeviceTypeEnum deviceType,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        this.deviceType = checkNotNull(deviceType);
        this.hostListManager = new HostListManager(readHosts(configPath), configPath);
        this.ciaClient = new CiaClient(InternalApiJerseyClientFactory.createClient(connectTimeoutMillis, readTimeoutMillis),
                InternalApiJerseyClientFactory.createDefaultMapper(), hostListManager, scheme, port);
        this.devicesDelegate = new DevicesDelegate(ciaClient);
        this.dataSourcesDelegate = new DataSourcesDelegate(ciaClient);
        this.clipsDelegate = new ClipsDelegate(ciaClient);
        this.mediaPermissionDelegate = new MediaPermissionDelegate(ciaClient, connectTimeoutMillis, readTimeoutMillis);
        this.hostListUpdatePoller = new HostListUpdatePoller(this, hostListManager,
                HOST_LIST_POLL_MINUTES, HOST_LIST_POLL_MINUTES, TimeUnit.MINUTES);
    }

    private static List<String> readHosts(Path configPath) throws IOException {
        Properties config = new Properties();
        try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
            config.load(reader);
        }
        return Splitter.on(',').trimResults().omitEmptyStrings()
                .splitToList(config.getProperty(HostListManager.HOST_CONFIG_KEY, ""));
    }

    /**
     * Registers this device with Core (or finds its registration) and starts polling Core for its
     * host list.
     */
    public void start() {
        DeviceRegistrar registrar = new DeviceRegistrar(devicesDelegate, deviceType);
        registrar.updateDeviceVersionIfNeeded();
        deviceRegistrar = registrar;
        hostListUpdatePoller.startAsync();
    }

    public void stop() {
        hostListUpdatePoller.stopAsync();
    }

    /**
     * Absent until the device is registered.
     */
    public Optional<DeviceRegistrar> getDeviceRegistrar() {
        return Optional.fromNullable(deviceRegistrar);
    }

    public Optional<String> getLocalDeviceId() {
        DeviceRegistrar registrar = deviceRegistrar;
        return registrar == null ? Optional.<String>absent() : Optional.of(registrar.getDeviceId());
    }

    public DevicesDelegate getDevicesDelegate() {
        return devicesDelegate;
    }

    public DataSourcesDelegate getDataSourcesDelegate() {
        return dataSourcesDelegate;
    }

    public ClipsDelegate getClipsDelegate() {
        return clipsDelegate;
    }

    public Optional<InternalMediaPermissionsV1> getMediaPermissions(String userAtDomain, String dataSourceId) {
        return mediaPermissionDelegate.getMediaPermissions(userAtDomain, dataSourceId);
    }

    /**
     * Replaces the Core hosts (comma separated) and writes them to the config file.
     */
    public void setHosts(String hosts) {
        hostListManager.resetHosts(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(hosts));
    }

    public void postNewEvent(InternalNewEventV1 newEvent) {
        ClientResponse response = ciaClient.post("/internal/events/v1", newEvent);
        try {
            if (response.getStatus() != ClientResponse.Status.CREATED.getStatusCode()) {
                throw new CiaClientException(String.format("Failed to post event. Error code from CORE was [%d].",
                        response.getStatus()));
            }
            LOG.trace("Posted event {}", newEvent);
        } finally {
            response.close();
        }
    }
}
