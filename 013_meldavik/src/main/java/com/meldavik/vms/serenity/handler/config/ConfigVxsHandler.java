package com.meldavik.vms.serenity.handler.config;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recordermanager.api.RecorderManager;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.ConfigVxStorage;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.SerenityResourceRef;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;

import java.net.URI;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the /system/{version}/config/vxs endpoint
 * <p>
 * This handler supports getting a device's config, modifying its attributes and setting its failover group
 */
@Component
@Path(ConfigVxsHandler.PATH)
@Authorized(ResourceTypeEnum.CONFIG_VX_STORAGE)
@Condition(
    target = ConditionUtil.class,
    method = "hasAtLeastOneFeature",
    args = {"recorder", "cluster"}
)
public class ConfigVxsHandler implements RestSingleton {

    /** The path which this object will handle */
    public static final String PATH = "/system/{version}/config/vxs";

    /** The path template of a device's config */
    public static final String DEVICE_PATH = "/system/{version}/config/{device_id}";

    private static final String VXS_PATH = "/{device_id}/vxsconfig";

    private static final String FAILOVER_GROUP_PATH = "/{device_id}/vxsconfig/failover_group";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigVxsHandler.class);

    private EventReporting reporter;

    private ProductInformation productInfo;

    private RecorderManager recorderManager;

    /**
     * The ConfigVxsHandler constructor.
     *
     * @param recorderManager the recorder manager
     * @param reporter the event reporter
     * @param productInfo the product information
     */
    @Inject
    public ConfigVxsHandler(
        RecorderManager recorderManager,
        EventReporting reporter,
        ProductInformation productInfo
    ) {
        this.recorderManager = recorderManager;
        this.reporter = reporter;
        this.productInfo = productInfo;
    }

    /**
     * Build a URI to the vxs config of the given device.
     *
     * @param id the device id
     * @return the uri
     */
    static URI createUriForVxsConfig(String id) {
        return UriBuilder.fromPath(PATH)
            .path(VXS_PATH)
            .build(RequestContext.getVersion(), id);
    }

    /**
     * Build a URI to the failover group endpoint of the given device
     *
     * @param id the device id
     * @return the uri
     */
    private URI createUriToSetFailoverGroup(String id) {
        return UriBuilder.fromPath(PATH)
           .path(FAILOVER_GROUP_PATH)
           .build(RequestContext.getVersion(), id);
    }

    /**
     * Handle a get request to a device's vxs config
     * <p>
     * Example call:
     * <pre>
     *     GET /system/{version}/config/vxs/{device_id}/vxsconfig
     * </pre>
     * <p>
     * Calls {@link RecorderManager#getVxsConfig(String)} to get the object, then builds
     * the 200 response with the ConfigVxStorage object and its links in the body.
     *
     * @param id the device id
     * @return the constructed response
     * @throws DataStoreException data store exception
     */
    @GET
    @Path(VXS_PATH)
    @Produces("application/vnd.meldavik.resource+json")
    public Object getConfigVxStorage(@PathParam("device_id") String id) throws DataStoreException {

        ConfigVxStorage remoteVxsConfig;
        try {
            // Any failure reading the remote config is turned into an error response, not thrown,
            // so the caller always gets a response object.
            remoteVxsConfig = recorderManager.getVxsConfig(id);
        } catch (Exception ex) {
            return processException("get config", ex);
        }

        // The remote object's own links are removed and rebuilt, because they point at the remote
        // device rather than this server.
        ConfigVxStorage.Builder builder = ConfigVxStorage.builder(remoteVxsConfig)
            .systemId(SystemIdProvider.getSystemId())
            .clearLinks()
            .addLinks(SerenityRelationEnum.SELF, createUriForVxsConfig(id));

        // Rebuild and file-recovery links are offered only for this server's own device.
        if (id.equals(productInfo.getDeviceId())) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_REBUILD_DB, DbOpsHandler.buildRebuildLink())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_FILE_RECOVERY, DbOpsHandler.buildRecoveryLink());
        }

        // The failover-group link is shown only when failover is explicitly enabled; a missing
        // value counts as disabled.
        if (remoteVxsConfig.isFailoverEnabled().orElse(false)) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_SET_FAILOVER_GROUP, createUriToSetFailoverGroup(id));
        }

        // Edit link only on a core or for the local device
        boolean isCore = productInfo.getProductType() == ProductInformation.ProductType.VXCORE;
        if (isCore || id.equals(productInfo.getDeviceId())) {
            builder.addLinks(SerenityRelationEnum.EDIT, createUriForVxsConfig(id));
        }

        // On a non-core product the volume links use the storage's system id; if that id is
        // absent, an empty string goes into the URI.
        String dataStorageId = remoteVxsConfig.getSystemId().orElse("");
        // A core reaches volumes through the proxy handlers, keyed by device id, while other
        // products address volumes directly.
        URI volumesUri = isCore ? VolumesProxyHandler.createUriForVolumes(id) :
                                  VolumesHandler.createUriForVolumes(dataStorageId);
        URI volumeGroupsUri = isCore ? VolumeGroupsProxyHandler.createUriForVolumeGroups(id) :
                                       VolumeGroupsHandler.createUriForVolumeGroups(dataStorageId);
        builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_VOLUMES, volumesUri)
            .addLinks(SerenityRelationEnum.MELDAVIK_REL_VOLUME_GROUPS, volumeGroupsUri);

        return builder.build();
    }

    /**
     * Handle a patch request to a device's vxs config
     * <p>
     * Example patch:
     * <pre>
     *     PATCH /system/{version}/config/vxs/{device_id}/vxsconfig
     *     [
     *         { op: replace, path: '/isFailoverEnabled', value: false }
     *     ]
     * </pre>
     * <p>
     * Calls {@link RecorderManager#patchVxsConfig(String, ConfigVxStorage.Patch)} with the patch,
     * then reports the reconfiguration. If everything is successful, returns 204.
     *
     * @param id the device id
     * @param patch The patch object
     * @return the constructed response
     * @throws DataStoreException data store exception
     */
    @PATCH
    @Path(VXS_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public Response modifyConfigVxStorage(
        @PathParam("device_id") String id,
        @PatchReader.Validate(ConfigVxStorage.FieldEnum.class) ConfigVxStorage.Patch patch
    ) throws DataStoreException {
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        patch.validate();

        try {
            recorderManager.patchVxsConfig(id, patch);
        } catch (Exception ex) {
            return processException("patch config", ex);
        }
        // The reconfiguration is reported only after the patch succeeds; a failed patch returns
        // early and reports nothing.
        reporter.report(InternalSituationTypeEnum.ADMIN_VXS_RECONFIGURED, id);
        return Response.noContent().build();
    }

    // Each failure is mapped to an HTTP response: a client error keeps its own response, a bad
    // argument becomes invalid-value with the message, a bad state becomes operation-failed, and
    // anything else becomes storage-unavailable.
    private Response processException(String action, Exception ex) {
        LOG.warn("Failed during {} of remote VxS", action, ex);
        if (ex instanceof ClientErrorException) {
            return ((ClientErrorException) ex).getResponse();
        } else if (ex instanceof IllegalArgumentException) {
            return ErrorResponse.buildErrorResponse(SerenityCode.INVALID_VALUE, ex.getMessage());
        } else if (ex instanceof IllegalStateException) {
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED);
        } else {
            return ErrorResponse.buildErrorResponse(SerenityCode.STORAGE_UNAVAILABLE);
        }
    }

    /**
     * Set the failover group of a device.
     *
     * @param deviceId the device id
     * @param ref the resource reference.
     * @return 204 on success, otherwise an error response
     */
    @PUT
    @Path(FAILOVER_GROUP_PATH)
    @Consumes("application/vnd.meldavik.resource+json")
    public Response setFailoverGroup(
        @PathParam("device_id") String deviceId,
        SerenityResourceRef ref
    ) {
        try {
            // A missing body or reference throws inside the try, so it is reported as
            // storage-unavailable rather than as a bad request.
            recorderManager.setFailoverGroup(deviceId, ref.getValue().getResourceRefId());
        } catch (Exception ex) {
            return processException("set failover group", ex);
        }
        return Response.noContent().build();
    }
}
