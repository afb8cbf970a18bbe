/*
 * Serves the REST resource describing the local device, plus an action that silences its
 * controller alarms. getDevice reads this device's record from the datastore when the datastore is
 * available. Otherwise it builds a description from product information, the configured network
 * address and the software version captured in activate. silenceDevice reuses getDevice, so the
 * UPDATE permission check runs against the same device description a GET would return, and only
 * then calls the hardware support.
 */
package com.meldavik.vms.serenity.handler.devices;

import com.google.common.collect.ImmutableMap;
import com.google.common.net.InetAddresses;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.hardware.api.HardwareSupport;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.handler.config.ConfigHandler;
import com.meldavik.vms.serenity.handler.config.DataStoragesHandler;
import com.meldavik.vms.serenity.translator.DeviceTranslator;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.serenity.types.DeviceStateEnum;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Ip;
import com.meldavik.vms.util.osgi.VersionUtil;
import com.meldavik.vms.vxs.db.types.DeviceInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path(LocalDeviceHandler.PATH)
@Authorized(ResourceTypeEnum.DEVICE)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_DEVICE, hideWhenDatastoreOffline = false, since = SerenityVersion.V4_5)
public class LocalDeviceHandler implements RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(LocalDeviceHandler.class);
    
    /**
     * Name given to the fallback description, since without the datastore no stored name can be
     * read.
     */
    private static final String DEFAULT_DEVICE_NAME = "VideoXpert Storage Device";

    private DataStore          datastore;
    private DeviceTranslator   deviceTranslator;
    private HardwareSupport    hardwareMonitor;
    private Authorization      auth;
    private String             version;
    private InetAddress        localIp;
    private InterfaceConfig    interfaceConfig;
    private ProductInformation productInformation;
    /**
     * The {version} template variable is filled from the request context whenever a URI is built
     * from this path.
     */
    public static final String PATH = "/system/{version}/local";
    private static final String SILENCE = "silence";

    @Inject
    public LocalDeviceHandler(DataStore datastore, DeviceTranslator deviceTranslator,
                              HardwareSupport hardwareMonitor, Authorization auth,
                              ProductInformation productInformation,
                              InterfaceConfig interfaceConfig) {

        this.datastore = datastore;
        this.deviceTranslator = deviceTranslator;
        this.hardwareMonitor = hardwareMonitor;
        this.auth = auth;
        this.productInformation = productInformation;
        this.interfaceConfig = interfaceConfig;
    }
    
    /**
     * Yields this handler's path with the request's version filled in and silence appended; the
     * fallback device description uses it as its silence link.
     */
    public static URI createUriForSilence() {
        return UriBuilder
                .fromUri(PATH)
                .path(SILENCE)
                .build(RequestContext.getVersion());
    }

    /**
     * version and localIp are set only here, so the fallback description built by
     * getThisStorageDevice depends on activate having run first.
     */
    @Activate
    public void activate() {
        version = VersionUtil.getVersion();
        // Guava's forString accepts only IP literals and does no DNS lookup, so a configured host
        // name makes this method throw IllegalArgumentException.
        localIp = InetAddresses.forString(interfaceConfig.getConfiguredOrDefaultAddress());
    }

    // Describes this device from local product information when the datastore is unavailable
    private Device getThisStorageDevice() {

        String id = productInformation.getDeviceId();
        // Each link points at another per-device resource keyed by the product's device id, so
        // clients can still navigate while the datastore is down.
        ImmutableMap<SerenityRelationEnum, URI> deviceLinks =  ImmutableMap.<SerenityRelationEnum, URI>builder()
                .put(SerenityRelationEnum.SELF, DevicesHandler.createUriForSingleDevice(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_CONFIGURATION, ConfigHandler.createUriForConfig(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_DIAGNOSTIC, DiagnosticHandler.createUriForDiagnostic(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_DATA_STORAGE, DataStoragesHandler.createUriForSingleDataStorage(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_LOGS, LogsHandler.createUriForLogs(id))
                .put(SerenityRelationEnum.MELDAVIK_REL_SILENCE, createUriForSilence()).build();
        
        DeviceTypeEnum type;
        
        // Product types not listed below map to UNKNOWN instead of failing.
        switch ( productInformation.getProductType() ) {
            case VXPRO:
                type = DeviceTypeEnum.ALL_IN_ONE;
                break;
            case VXCORE:
                type = DeviceTypeEnum.CORE_SERVER;
                break;
            case VXS:
                type = DeviceTypeEnum.RECORDER;
                break;
            default:
                type = DeviceTypeEnum.UNKNOWN;
                break;
        }

        // The fallback always reports the device as commissioned and ONLINE with the fixed default
        // name, regardless of any stored state.
        Device thisStorageDevice = Device.builder().commissioned(true)
                .id(id).systemId(SystemIdProvider.getSystemId())
                .ip(new Ip(localIp))
                .name(DEFAULT_DEVICE_NAME)
                .state(DeviceStateEnum.ONLINE).type(type)
                .version(version).addLinks(deviceLinks).build();
        
        return thisStorageDevice;

    }

    @GET
    @Produces("application/vnd.meldavik.resource+json")
    public Device getDevice(@Context UriInfo requestCtx) {
        
        if (datastore.isAvailable()) {
            // Try-with-resources closes the read-only block, including when translation fails or
            // the precondition throws.
            try (Resource rx = datastore.beginReadOnlyBlock()) {
                
                DeviceInfo recorderDeviceInfo = datastore.getById(DeviceInfo.class, productInformation.getDeviceId()).get();
                // An empty translation result is reported as NotFound rather than falling back to
                // the local description.
                return SerenityPreconditions.checkIsPresent(deviceTranslator.translate(recorderDeviceInfo),
                        SerenityPreconditions.NotFound);
                
            }
        }

        // Reached only when the datastore reports itself unavailable.
        LOG.debug("Database down!");
        return getThisStorageDevice();
    }

    @POST
    @Path(SILENCE)
    public Response silenceDevice(@Context UriInfo requestCtx) {
        // Fetching the device first gives the authorization check a concrete device and id to
        // decide on.
        Device dev = getDevice(requestCtx);
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DEVICE, dev, dev.getId(),
                CrudOperationEnum.UPDATE));
        
        try {
            LOG.info("Silencing Controller Alarms");
            hardwareMonitor.silenceAlarms();
        } catch (IOException e) {
            // A failed silence call becomes OPERATION_FAILED; on success the response is 204 No
            // Content.
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED);
        }

        return Response.noContent().build();
    }

}
