/*
 * Serves the exports REST resource, enabled under the vxs-export-estimates feature check. A GET
 * returns an Exports document whose estimate link appears only when the caller may create estimate
 * export requests. A POST to that link checks permissions, hands the requested clips to
 * ExportEstimator and returns its size estimate. The link builder and the POST route share PATH
 * and ESTIMATE_PATH, so changing either constant moves both together.
 */
package com.meldavik.vms.vxs.application;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.ConditionUtil;
import com.meldavik.vms.recorder.api.ExportEstimator;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemLink;
import com.meldavik.vms.serenity.types.EstimateExportRequest;
import com.meldavik.vms.serenity.types.ExportEstimate;
import com.meldavik.vms.serenity.types.Exports;
import com.meldavik.vms.serenity.types.NewExportClip;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;

import java.net.URI;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(
        method = "hasFeature",
        target = ConditionUtil.class,
        args = "vxs-export-estimates")
@Authorized(ResourceTypeEnum.EXPORT)
@Path(ExportsHandler.PATH)
@SystemLink(value = SerenityRelationEnum.MELDAVIK_REL_EXPORTS, modes = ProductInformation.ProductType.VXS)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class ExportsHandler implements RestSingleton {
    public static final String PATH = "/system/{version}/exports";
    private static final Logger LOG = LoggerFactory.getLogger(ExportsHandler.class);

    private static final String ESTIMATE_PATH = "/estimate";

    private Authorization auth;
    private ExportEstimator exportEstimator;

    @Inject
    public ExportsHandler(Authorization auth, ExportEstimator exportEstimator) {
        this.auth = auth;
        this.exportEstimator = exportEstimator;
    }

    /**
     * Expands the template with the request's version, e.g. version v2 gives
     * /system/v2/exports/estimate, so the link matches the route of postExportEstimateRequest.
     */
    private URI buildEstimateExportLink() {
        return UriBuilder.fromPath(PATH)
                .path(ESTIMATE_PATH)
                .build(RequestContext.getVersion());
    }

    @GET
    public SerenityResource getExports() {

        Exports.Builder builder = Exports.builder();

        // Offer the link only to callers who would pass the first permission check in the POST
        // handler.
        if (auth.isPermissible(ResourceTypeEnum.ESTIMATE_EXPORT_REQUEST, CrudOperationEnum.CREATE)) {
            builder.addLinks(Exports.Rel.ESTIMATE, buildEstimateExportLink());
        }

        return builder.build();
    }

    @POST
    @Path(ESTIMATE_PATH)
    public Response postExportEstimateRequest(EstimateExportRequest estimateRequest) {
        LOG.debug("MELDAVIK: Post export estimate request");

        // Both the create right on the request and the read right on the resulting estimate are
        // checked before the body's clips are looked at.
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.ESTIMATE_EXPORT_REQUEST, CrudOperationEnum.CREATE));
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.EXPORT_ESTIMATE, CrudOperationEnum.READ));

        // A request with no clip list is treated the same as one with an empty list.
        ImmutableList<NewExportClip> newExportClips = estimateRequest.getExportClips().orElse(ImmutableList.of());

        ExportEstimate.Builder estimateBuilder = ExportEstimate.builder();

        // With nothing to estimate, an empty estimate goes back without calling the estimator or
        // checking any data source.
        if (newExportClips.isEmpty()) {
            return Response.ok(estimateBuilder.build())
                    .build();
        }

        // Every clip's data source is checked before any estimation starts, so a single clip the
        // caller may not export decides the whole request.
        for (NewExportClip newExportClip : newExportClips) {
            SerenityPreconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.EXPORT_CLIP,
                    newExportClip.getDataSourceId(), CrudOperationEnum.CREATE));
        }

        ArrayListMultimap<DataStorageInfo, NewExportClip> mapping = ArrayListMultimap.create();
        // All clips are grouped under a single null storage key; ArrayListMultimap accepts null
        // keys and keeps the clips in request order.
        mapping.putAll(null, newExportClips);
        ExportEstimate estimate = exportEstimator.getSize(estimateRequest, mapping);
        LOG.debug("MELDAVIK: Got export estimate successfully");
        return Response.ok(estimate).build();
    }

}
