/*
 * Serves REST create, read, update and delete for analytic behaviors nested under an analytic
 * config, plus a line-counter reset. Each handler loads the stored record and checks the caller's
 * permission for the operation. Create, patch and delete then push the change to the camera
 * through the helper before writing the database in a read-write transaction. A caught camera
 * failure on create or patch returns an OPERATION_FAILED response, so the database keeps its old
 * state. Static builders fill the PATH template with the request version and the resource ids.
 */
package com.meldavik.vms.serenity.handler.analytics;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.types.AnalyticBehavior;
import com.meldavik.vms.serenity.types.NewAnalyticBehavior;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.AnalyticBehaviorInfo;
import com.meldavik.vms.vxs.db.types.AnalyticConfigInfo;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST Resource for Analytic Behavior CRUD
 */
@Component
@Path(AnalyticBehaviorHandler.PATH)
@Authorized(ResourceTypeEnum.ANALYTIC_BEHAVIOR)
@Consumes("application/vnd.meldavik.resource+json")
@Produces("application/vnd.meldavik.resource+json")
public class AnalyticBehaviorHandler implements RestSingleton {

    /**
     * The template has three variables (version, data source id, config id); UriBuilder.build
     * fills them in order of appearance, and an appended "/{analytic_behavior_id}" segment takes
     * the fourth value.
     */
    public static final String PATH = "/system/{version}/analytic_configs/{data_source_id}/{analytic_config_id}/analytic_behavior";
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticBehaviorHandler.class);
    private final AnalyticBehaviorTranslator translator;
    private final DataStore datastore;
    private final Authorization auth;
    /**
     * Carries behavior changes to the camera; every mutating handler calls it before touching the
     * database.
     */
    private final CameraAnalyticConfigHelper cameraAnalyticConfigHelper;

    /**
     * Dependencies arrive through the injection framework and are only stored, so the handler
     * holds no per-request state.
     */
    @Inject
    public AnalyticBehaviorHandler(Authorization auth, DataStore datastore, AnalyticBehaviorTranslator translator, CameraAnalyticConfigHelper cameraAnalyticConfigHelper) {
        this.translator = translator;
        this.datastore = datastore;
        this.auth = auth;
        this.cameraAnalyticConfigHelper = cameraAnalyticConfigHelper;
    }

    /**
     * Gets a single analytic behavior
     *
     * @param id Id
     * @return AnalyticBehavior instance
     */
    @GET
    @Path("/{analytic_behavior_id}")
    @Produces("application/vnd.meldavik.resource+json")
    public AnalyticBehavior get(@PathParam("analytic_behavior_id") String id) {

        // The record is loaded before the permission check because isPermissible takes the loaded
        // record; a missing id fails with NotFound.
        AnalyticBehaviorInfo info = SerenityPreconditions.checkIsPresent(
                datastore.getById(AnalyticBehaviorInfo.class, id),
                SerenityPreconditions.NotFound);

        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR, info, id, CrudOperationEnum.READ));
        return translator.translate(info);
    }

    /**
     * Update an analytic behavior
     *
     * @param id    Id of the behavior
     * @param patch Patch to update the behavior
     */
    @PATCH
    @Path("/{analytic_behavior_id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public Response patch(@PathParam("analytic_behavior_id") String id, AnalyticBehavior.Patch patch) {
        SerenityPreconditions.checkNotNull(patch, SerenityPreconditions.BadRequest, "Must provide a patch");
        // Validation runs before any datastore access, so a malformed patch is rejected without a
        // lookup.
        patch.validate();

        LOG.debug("Patching: {}", patch);

        AnalyticBehaviorInfo behavior = SerenityPreconditions.checkIsPresent(
                datastore.getById(AnalyticBehaviorInfo.class, id), SerenityPreconditions.NotFound);
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR, behavior, id, CrudOperationEnum.UPDATE));
        try {
            // The patch is applied to the loaded instance first so the camera update below sees
            // the new values; nothing is saved yet.
            translator.patch(patch, behavior);
            // Any exception from the patch or the camera update lands in the catch, which returns
            // OPERATION_FAILED and skips the database write.
            cameraAnalyticConfigHelper.updateCameraAnalyticConfig(behavior.getAnalyticConfig(), behavior);
        } catch (Exception e) {
            LOG.error("Failed to modify the behavior " + behavior.getName() + " in camera. Error: ", e);
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED, "Failed to patch analytic behavior " + behavior.getName() + " in camera");
        }

        // The record is fetched again inside the transaction and the same patch is reapplied, so
        // the write goes through an instance loaded under that transaction. If the record has
        // vanished by then, this yields NotFound although the camera was already updated.
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            behavior = SerenityPreconditions.checkIsPresent(
                    datastore.getById(AnalyticBehaviorInfo.class, id), SerenityPreconditions.NotFound);
            /* apply the patch to the stored behavior */
            translator.patch(patch, behavior);
            tx.commitAndClose();
        }
        // A successful patch answers 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Create a new analytic behavior
     *
     * @param newBehavior New behavior details
     * @return Response with the location of the new analytic behavior
     */
    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Response post(@PathParam("analytic_config_id") String analyticConfigId, NewAnalyticBehavior newBehavior) {

        SerenityPreconditions.checkNotNull(newBehavior, SerenityPreconditions.BadRequest, "Must provide a new resource");
        newBehavior.validate();

        LOG.debug("Received request to create: {}", newBehavior);
        // Create has no record to check against, so only the resource type and operation are
        // passed. This runs before the config lookup, so an unauthorized caller is refused even
        // when the config id does not exist.
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR, CrudOperationEnum.CREATE));

        AnalyticConfigInfo config = SerenityPreconditions.checkIsPresent(
                datastore.getById(AnalyticConfigInfo.class, analyticConfigId),
                SerenityPreconditions.NotFound);

        // The translator builds the behavior attached to the loaded config. The camera is updated
        // before the insert, so a camera failure leaves nothing stored.
        AnalyticBehaviorInfo behavior = translator.translate(newBehavior, config);
        try {
            cameraAnalyticConfigHelper.updateCameraAnalyticConfig(behavior.getAnalyticConfig(), behavior);
        } catch (Exception e) {
            LOG.error("Failed to add the behavior " + behavior.getName() + " to camera. Error: ", e);
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED, "Failed to add new analytic behavior " + behavior.getName() +
                    " in camera");
        }

        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            datastore.insert(behavior);
            tx.commitAndClose();
            // The Location header combines the config's data source id, the config id from the
            // path and the new behavior's id.
            return Response.created(createSelfUri(config.getAnalyticDataSource().getId(), analyticConfigId, behavior.getId())).build();
        }
    }

    /**
     * Delete a behavior from an analytic config
     *
     * @param id Behavior id
     */
    @DELETE
    @Path("/{analytic_behavior_id}")
    public void delete(@PathParam("analytic_behavior_id") String id) {
        // A null id is reported as NotFound rather than BadRequest.
        SerenityPreconditions.checkNotNull(id, SerenityPreconditions.NotFound, "ID must be provided");
        AnalyticBehaviorInfo behavior = SerenityPreconditions.checkIsPresent(
                datastore.getById(AnalyticBehaviorInfo.class, id),
                SerenityPreconditions.NotFound);
        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR, behavior, id, CrudOperationEnum.DELETE));
        LOG.info("Deleting AnalyticBehavior with id [{}].", id);
        // Unlike create and patch, there is no catch here: an exception from the helper propagates
        // out of the method and the database removal is skipped.
        cameraAnalyticConfigHelper.deleteBehavior(behavior.getAnalyticConfig(), behavior);
        try (DbTransaction tx = datastore.beginReadWriteTransaction()) {
            datastore.remove(behavior);
            tx.commitAndClose();
        }
    }

    /**
     * Reset the counter for a line counter behavior
     *
     * @param behaviorId id of the line counter behavior to reset
     */
    @POST
    @Path("/{analytic_behavior_id}")
    public Response resetLineCounter(@PathParam("analytic_behavior_id") String behaviorId) {
        // POST on a single behavior's path, distinct from create, which is POST on the collection
        // path. It takes no body and only touches the camera; no database write follows.
        LOG.info("Attempting to reset counter {}", behaviorId);

        AnalyticBehaviorInfo info = SerenityPreconditions.checkIsPresent(
                datastore.getById(AnalyticBehaviorInfo.class, behaviorId),
                SerenityPreconditions.NotFound);

        SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.ANALYTIC_BEHAVIOR, info, behaviorId, CrudOperationEnum.UPDATE));
        try {
            cameraAnalyticConfigHelper.resetLineCounter(info.getAnalyticConfig(), info.getId());
        } catch (Exception e) {
            // The error text names the behavior by its name when present, otherwise by its id. For
            // example, an unnamed behavior with id "b1" yields "Failed to reset line counter b1".
            String lineCountName = "";
            if (info.getName().isPresent()) {
                lineCountName = info.getName().get();
            } else {
                lineCountName = info.getId();
            }
            LOG.error("Failed to reset the line counter " + lineCountName + "Error: {}", e);
            return ErrorResponse.buildErrorResponse(SerenityCode.OPERATION_FAILED, "Failed to reset line counter " + lineCountName);
        }
        // A successful reset answers 204 with no body.
        return Response.noContent().build();
    }

    /**
     * With version "v1", data source "d", config "c" and behavior "b", this yields
     * /system/v1/analytic_configs/d/c/analytic_behavior/b.
     */
    private URI createSelfUri(String dataSourceId, String configId, String behaviorId) {
        return UriBuilder.fromPath(PATH)
                .path("/{analytic_behavior_id}")
                .build(RequestContext.getVersion(), dataSourceId, configId, behaviorId);
    }

    /**
     * Produces the same URI as createSelfUri but reads the data source and config ids from the
     * behavior's own config chain; it is static, so it needs no handler instance.
     */
    public static URI createUriForSingleBehavior(AnalyticBehaviorInfo obj) {
        return UriBuilder.fromPath(PATH)
                .path("/{analytic_behavior_id}")
                .build(RequestContext.getVersion(), obj.getAnalyticConfig().getAnalyticDataSource().getId(), obj.getAnalyticConfig().getId(), obj.getId());
    }

    /**
     * Builds the collection URI without the behavior segment, so exactly three values fill the
     * three template variables.
     */
    public static URI createUriForCreateBehavior(String dataSourceId, String analyticConfigId) {
        return UriBuilder.fromPath(PATH)
                .build(RequestContext.getVersion(), dataSourceId, analyticConfigId);
    }
}
