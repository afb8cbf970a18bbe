/*
 * Exposes the local storage device over REST: a GET that returns its description and a POST that
 * silences controller alarms on the hardware. When the datastore service is tracked, the device is
 * read from the datastore's local recorder row and passed through the device translator. Otherwise
 * a fallback Device is built from configuration, hardware information and an id held in a query
 * cache. The cache, version string and local IP are created in activate, so request handling
 * depends on activation having run, and deactivate closes the four trackers. The silence command
 * calls getDevice to obtain the device it authorizes against.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.InetAddresses;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.DatastoreQueryCache;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.config.ConfigHandler;
import com.meldavik.vms.serenity.handler.config.DataStoragesHandler;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.Ip;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.util.osgi.ServiceTracker;
import com.meldavik.vms.util.osgi.VersionUtil;
import com.meldavik.vms.vxs.api.config.JudiConfiguration;
import com.meldavik.vms.vxs.api.config.OperatingMode;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.RecorderDeviceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for managing the local Storage Device. The device is read from
 * the (VxS) database when it is available. If the database is not available,
 * the cached Device Identifier is used to satisfy Requests.
 */
@Path(LocalDeviceHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE)
@SystemLink(SerenityRelationEnum.MELDAVIK_REL_DEVICE)
@Component(immediate = true)
public class LocalDeviceHandler implements RestSingleton {

    /**
     * Root path of the resource; the silence command lives one segment below it.
     */
    public static final String PATH = "/system/local";
    private static final String SILENCE = "silence";

    private static final Logger LOG = LoggerFactory.getLogger(LocalDeviceHandler.class);

    /**
     * Name reported only by the fallback device built when no datastore is tracked.
     */
    private static final String DEFAULT_DEVICE_NAME = "VideoXpert Storage Device";

    /**
     * Tracked rather than injected, so the handler can still answer GET requests with the fallback
     * device while the database is unavailable.
     */
    private ServiceTracker<DataStore> datastoreRef = new ServiceTracker<>(DataStore.class, this);
    private ServiceTracker<DeviceTranslator> deviceTranslator = new ServiceTracker<>(DeviceTranslator.class, this);
    private ServiceTracker<HardwareSupport> hardwareMonitor = new ServiceTracker<>(HardwareSupport.class, this);
    private ServiceTracker<Authorization> authorizationRef = new ServiceTracker<>(Authorization.class, this);

    /**
     * Created in activate and read by both request paths; it is null until activation completes.
     */
    private DatastoreQueryCache<String> storageDeviceIdCache;
    private String version;
    private InetAddress localIp;
    private JudiConfiguration judiConfig;

    /**
     * Produces /system/local/silence, the target of the silence link placed on the fallback
     * device.
     */
    public static URI createUriForSilence() {
        return UriBuilder
                .fromUri(PATH)
                .path(SILENCE)
                .build();
    }

    // Declarative Services
    @Reference
    public void setJudiConfig(JudiConfiguration config) {
        this.judiConfig = config;
    }

    @Activate
    protected void activate(BundleContext ctx) throws SocketException, UnknownHostException {
        // Prefers the version found through the bundle context and falls back to
        // VersionUtil.getVersion when none is found there.
        version = VersionUtil.getVersionFromBundleContext(ctx).orElseGet(VersionUtil::getVersion);
        // Guava's InetAddresses.forString accepts only a literal IP address and throws
        // IllegalArgumentException for anything else. judiConfig is a mandatory static reference,
        // so Declarative Services has bound it before activate runs.
        localIp = InetAddresses.forString(judiConfig.getConfiguredOrDefaultAddress());

        // The query returns the id of the RecorderDeviceInfo row flagged LOCAL, or null when no
        // such row exists. A freshly generated random UUID string and a one-day period are passed
        // to the cache along with the tracker.
        storageDeviceIdCache =
                new DatastoreQueryCache<String>(
                        datastoreRef,
                        d -> d.readOne(RecorderDeviceInfo.class, RecorderDeviceInfo.Field.LOCAL.isEqualTo(Boolean.TRUE)).map(DeviceInfo::getId).orElse(null),
                        UUID.randomUUID().toString(),
                        1L, TimeUnit.DAYS);

        // preload the local device id
        storageDeviceIdCache.get();
    }

    /**
     * Close any service trackers held by this component
     */
    @Deactivate
    public void deactivate() {
        // Each tracker is closed here, so none of them is used after deactivation.
        hardwareMonitor.close();
        authorizationRef.close();
        datastoreRef.close();
        deviceTranslator.close();
    }

    /**
     * Gather pertinent information from hardware level, and based on the stored
     * device identifier, generate a Storage Device
     *
     * @return Storage Device for the local system
     */
    private Device getThisStorageDevice() {
        // Read before building the device so that meldavikHardware can be derived from whichever
        // hardware service is present at the moment.
        Optional<HardwareSupport> hwMon = hardwareMonitor.get();

        // The cached id is the key for every link below, so all link paths refer to the same
        // device id.
        String id = storageDeviceIdCache.get();
        ImmutableMap<SerenityRelationEnum, URI> deviceLinks = ImmutableMap.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.SELF, DevicesHandler.createUriForSingleDevice(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION, ConfigHandler.createUriForConfig(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC, DiagnosticHandler.createUriForDiagnostic(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE, DataStoragesHandler.createUriForSingleDataStorage(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_LOGS, LogsHandler.createUriForLogs(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_SILENCE, createUriForSilence())
                .build();

        // Only the VXPRO operating mode makes the device an all-in-one; every other mode reports a
        // recorder.
        DeviceTypeEnum type = judiConfig.getOperatingMode() == OperatingMode.VXPRO
                ? DeviceTypeEnum.ALL_IN_ONE
                : DeviceTypeEnum.RECORDER;

        // This fallback device always reports commissioned, ONLINE and the default name.
        // meldavikHardware is false when no HardwareSupport is tracked.
        Device thisStorageDevice = Device.builder()
                .commissioned(true)
                .id(id)
                .systemId(SystemIdProvider.getSystemId())
                .ip(new Ip(localIp))
                .name(DEFAULT_DEVICE_NAME)
                .state(DeviceStateEnum.ONLINE)
                .type(type)
                .meldavikHardware(hwMon.isPresent()
                        ? hwMon.get().isMeldavikHardware()
                        : false)
                .version(version)
                .addLinks(deviceLinks).build();

        return thisStorageDevice;
    }

    /**
     * @return Completed Device for this Storage Device
     */
    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Device getDevice(@Context final UriInfo requestCtx) {
        // The datastore path is taken whenever a DataStore is tracked; the fallback device is used
        // only when none is.
        Optional<DataStore> dataStoreOpt = datastoreRef.get();
        if (dataStoreOpt.isPresent()) {
            // The cache value is discarded here; the call only touches the cache before the direct
            // read. The following readOne result is unwrapped with get() without a presence check,
            // so a datastore with no local recorder row fails the request instead of falling back.
            storageDeviceIdCache.get();
            // with the database online there should be one and only one local device
            RecorderDeviceInfo recorderDeviceInfo =
                    dataStoreOpt.get().readOne(
                            RecorderDeviceInfo.class,
                            RecorderDeviceInfo.Field.LOCAL.isEqualTo(true)).get();

            // If no DeviceTranslator is tracked, or the translation yields nothing, the
            // precondition is given the NotFound error rather than returning the fallback device.
            return Preconditions.checkIsPresent(
                    deviceTranslator.get().flatMap(dt ->
                                    dt.translate(requestCtx, recorderDeviceInfo)
                    ), Preconditions.NotFound);
        } else {
            // Logged at debug level only, since the fallback below still answers the request.
            LOG.debug("Database down!");
        }

        // Reached only when no DataStore is tracked.
        return getThisStorageDevice();
    }

    /**
     * This call initiates a command to silence the controller alarms.
     *
     * If successful, a response code of 204 No Content is returned.
     * If the host system is unable to comply with the request to silence the
     * device, an error response with the code OPERATION_FAILED is returned.
     */
    @POST
    @Path(SILENCE)
    public Response silenceDevice(@Context final UriInfo requestCtx) {

        // The hardware check comes first, so a system without HardwareSupport is rejected with
        // ServiceUnavailable before any device lookup or authorization.
        HardwareSupport hw = Preconditions.checkIsPresent(this.hardwareMonitor.get(),
                Preconditions.ServiceUnavailable);

        // getDevice may itself fail with its own errors, which then abort the silence command
        // before authorization.
        Device dev = this.getDevice(requestCtx);

        // The authorization check is done against the local device.
        this.authorizationRef.doIfPresent(auth ->
                Preconditions.checkAuthorization(auth.isPermissible(
                        ResourceTypeEnum.DEVICE,
                        dev,
                        dev.getId(),
                        CrudOperationEnum.UPDATE)));

        try {
            LOG.info("Silencing Controller Alarms");
            // An IOException from the hardware becomes an OPERATION_FAILED error response instead
            // of propagating.
            hw.silenceAlarms();
        } catch (IOException e) {
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED);
        }

        // A successful silence returns 204 No Content with no body.
        return Response.noContent().build();
    }
}
