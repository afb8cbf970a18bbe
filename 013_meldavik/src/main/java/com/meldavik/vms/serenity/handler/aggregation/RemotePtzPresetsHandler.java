/*
 * Proxies PTZ preset requests for a data source that lives on a remote system. Each endpoint first
 * decodes the caller's remote link and checks it against the `_link_validator` hash for the data
 * source id. It then checks local permission, resolves the remote system id from the cached data
 * source info, and forwards the call through the remote client provider. Read responses are
 * rebuilt so that each known remote link relation becomes a local proxy URI under this handler's
 * path, which routes later calls back to one of these endpoints. Trigger calls also pass a
 * priority derived from the caller's PTZ controller update permission.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_DIGITAL_PRESET;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ADD_PRESET;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_DELETE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_REPOSITION;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_TRIGGER;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_TRIGGER_PRESET;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.handler.aggregation.ProxyUtils.checkHash;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.NEW_DIGITAL_PTZ_PRESET;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.NEW_PTZ_PRESET;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_CONTROLLER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PRESET;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PRESETS;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkNotNull;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.CrudOperation;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.translator.LinkFilterer;
import com.meldavik.vms.serenity.translator.TranslatorBase;
import com.meldavik.vms.serenity.types.PtzPreset;
import com.meldavik.vms.serenity.types.PtzPresets;
import com.meldavik.vms.serenity.types.ResourceInteger;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.Map;
import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path("/system/{version}/remote_ptz/{data_source_id}/presets")
@Authorized(ResourceTypeEnum.PTZ_PRESET)
@Produces("application/vnd.meldavik.resource+json")
public class RemotePtzPresetsHandler implements RestSingleton {

    static final String PATH = "/system/{version}/remote_ptz/{data_source_id}/presets";
    private static final String SINGLE = "single";
    private static final String REPOSITION = "reposition";
    private static final String ADD_PRESET = "add_preset";
    private static final String TRIGGER_BY_INDEX = "trigger_by_index";
    private static final Logger LOG = LoggerFactory.getLogger(RemotePtzPresetsHandler.class);

    // Remote link relations and the local sub-path that proxies each of them
    private static final Map<SerenityRelationEnum, String> relToPathMap = ImmutableMap
        .<SerenityRelationEnum, String>builder()
        .put(MELDAVIK_REL_ADD_DIGITAL_PRESET, ADD_PRESET)
        .put(MELDAVIK_REL_ADD_PRESET, ADD_PRESET)
        .put(MELDAVIK_REL_TRIGGER_PRESET, TRIGGER_BY_INDEX)
        .put(MELDAVIK_REL_DELETE, SINGLE)
        .put(MELDAVIK_REL_TRIGGER, SINGLE)
        .put(SELF, SINGLE)
        .put(MELDAVIK_REL_REPOSITION, REPOSITION)
        .build();

    /**
     * Shared by every endpoint for the permission checks and, in the trigger calls, for the
     * request priority.
     */
    private Authorization auth;
    private RemoteClientProvider remoteClientProvider;
    private LinkFilterer linkFilterer;
    /**
     * Cache obtained from RemoteDataSourcesHandler, so this handler resolves the same data
     * sources. An id missing from it ends any request with NotFound.
     */
    private DataCacheById<DataSourceInfo> dataSourceCache;

    @Inject
    public RemotePtzPresetsHandler(
        final RemoteDataSourcesHandler remoteDataSourcesHandler,
        final Authorization auth,
        final RemoteClientProvider remoteClientProvider) {

        // Taken once at construction, so later lookups go through the other handler's cache object
        // rather than a copy.
        this.dataSourceCache = remoteDataSourcesHandler.getDataSourceCache();
        this.auth = auth;
        this.remoteClientProvider = remoteClientProvider;
        // MELDAVIK_REL_TRIGGER is filtered as READ, so a user who can read presets also sees the
        // trigger link. This matches the READ check in triggerRemotePtzPreset.
        this.linkFilterer = new LinkFilterer(PTZ_PRESET, auth);
        linkFilterer.override(MELDAVIK_REL_TRIGGER, CrudOperationEnum.READ);
    }

    /**
     * Only this endpoint forwards the caller's query parameters, and it checks READ on the
     * PTZ_PRESETS collection type rather than on a single preset.
     */
    @GET
    public Object getRemotePtzPresets(
        @PathParam("data_source_id") String dataSourceId,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash,
        @Context UriInfo uriInfo) {

        // The validator is checked against the decoded form, so decoding has to happen first.
        final String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // A link whose validator does not match it and this data source id ends with BadRequest
        // before any permission check or cache lookup.
        checkCondition(checkHash(link, dataSourceId, hash), BadRequest,
            "Link invalid");

        checkAuthorization(
            auth.isPermissible(PTZ_PRESETS, dataSourceId, CrudOperationEnum.READ));

        final DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        final String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);

        // Only generic parameters from the incoming request are appended to the remote link,
        // selected by ProxyUtils.OnlyGenericParameters.
        final URI linkWithQP = ProxyUtils.addQueryParametersToLink(link, uriInfo,
            ProxyUtils.OnlyGenericParameters.class);
        // The lambda runs with a client for the remote system, and whatever it returns becomes
        // this endpoint's response.
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            LOG.debug("Getting PtzPresets for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

            // try-with-resources closes the remote response once the resource has been read or
            // translated.
            try(final SerenityResponse resp = client.requestUri(linkWithQP).get()) {

                // Non-success responses are passed back through translateResponse instead of being
                // parsed as PtzPresets.
                if (!ProxyUtils.isSuccessful(resp)) {
                    return ProxyUtils.translateResponse(resp);
                }

                final PtzPresets ptzPresets = resp.getResource(PtzPresets.class);
                // A fresh collection is built, so only the rewritten links and the rewritten
                // presets reach the caller. Relations missing from relToPathMap are dropped.
                final PtzPresets.Builder translated = PtzPresets.builder()
                    .addLinks(translatePtzLinks(dataSourceId, ptzPresets.getLinks()));

                ptzPresets.getPtzPresets().stream()
                    .map(preset -> translatePtzPreset(dataSourceId, preset))
                    .forEach(translated::addPtzPresets);

                return translated.build();
            }
        });
    }

    /**
     * Fetches one preset. The decoded link is used as-is, without adding query parameters.
     */
    @GET
    @Path(SINGLE)
    public Object getRemotePtzPreset(
        @PathParam("data_source_id") String dataSourceId,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash) {

        final String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        checkCondition(checkHash(link, dataSourceId, hash), BadRequest,
            "Link invalid");

        checkAuthorization(
            auth.isPermissible(PTZ_PRESET, dataSourceId, CrudOperationEnum.READ));

        final DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        final String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.debug("Getting PtzPreset for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            // The response is closed when the block ends, after the preset has been translated.
            try (final SerenityResponse resp = client.requestUri(link).get()) {

                if (!ProxyUtils.isSuccessful(resp)) {
                    return ProxyUtils.translateResponse(resp);
                }

                final PtzPreset ptzPreset = resp.getResource(PtzPreset.class);
                return translatePtzPreset(dataSourceId, ptzPreset);
            }
        });
    }

    /**
     * Moving a camera to a preset needs only READ on PTZ_PRESET, which matches the READ override
     * for the trigger link in the constructor.
     */
    @POST
    @Path(SINGLE)
    @CrudOperation(CrudOperationEnum.READ)
    public Object triggerRemotePtzPreset(
        @PathParam("data_source_id") String dataSourceId,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash) {

        final String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        checkCondition(checkHash(link, dataSourceId, hash), BadRequest,
            "Link invalid");

        checkAuthorization(
            auth.isPermissible(PTZ_PRESET, dataSourceId, CrudOperationEnum.READ));

        final DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        final String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.info("Triggering PtzPreset for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        // The priority comes from the caller's UPDATE permission on the PTZ controller and is
        // passed to the proxyRequest overload that takes a priority.
        final int priority = auth.getPriority(PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE);
        return remoteClientProvider.proxyRequest(remoteSystemId, priority, client -> {
            // The POST carries no meaningful body. The remote result is translated but not
            // link-rewritten.
            try (final SerenityResponse resp = client.requestUri(link).post(SerenityClient.IGNORED_RESOURCE)) {
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Requires DELETE permission on the preset. The remote status is passed back through
     * translateResponse.
     */
    @DELETE
    @Path(SINGLE)
    public Object deleteRemotePtzPreset(
        @PathParam("data_source_id") String dataSourceId,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash) {

        final String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        checkCondition(checkHash(link, dataSourceId, hash), BadRequest,
            "Link invalid");

        checkAuthorization(
            auth.isPermissible(PTZ_PRESET, dataSourceId, CrudOperationEnum.DELETE));

        final DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        final String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.info("Deleting PtzPreset for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (final SerenityResponse resp = client.requestUri(link).delete()) {
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Requires UPDATE permission. Like triggerRemotePtzPreset, it posts IGNORED_RESOURCE to the
     * validated link.
     */
    @POST
    @Path(REPOSITION)
    @Consumes("application/vnd.meldavik.resource+json")
    public Object repositionRemotePtzPreset(
        @PathParam("data_source_id") String dataSourceId,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash) {

        final String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        checkCondition(checkHash(link, dataSourceId, hash), BadRequest,
            "Link invalid");

        checkAuthorization(
            auth.isPermissible(PTZ_PRESET, dataSourceId, CrudOperationEnum.UPDATE));

        final DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        final String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.info("Repositioning PtzPreset for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (final SerenityResponse resp = client.requestUri(link).post(SerenityClient.IGNORED_RESOURCE)) {
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Triggers a preset selected by the posted index. As with the single trigger, it needs READ
     * and sends a PTZ controller priority.
     */
    @POST
    @Path(TRIGGER_BY_INDEX)
    @CrudOperation(CrudOperationEnum.READ)
    @Consumes("application/vnd.meldavik.resource+json")
    public Object triggerRemotePtzPresetByIndex(
        @PathParam("data_source_id") String dataSourceId,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash, ResourceInteger index) {

        final String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        checkCondition(checkHash(link, dataSourceId, hash), BadRequest,
            "Link invalid");

        checkAuthorization(
            auth.isPermissible(PTZ_PRESET, dataSourceId, CrudOperationEnum.READ));

        // Checked after authorization, so an unauthorized caller fails before a missing body is
        // reported as BadRequest.
        checkNotNull(index, BadRequest, "Must provide Resource.Integer");

        final DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        final String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.info("Triggering PtzPreset for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        final int priority = auth.getPriority(PTZ_CONTROLLER, dataSourceId, CrudOperationEnum.UPDATE);
        return remoteClientProvider.proxyRequest(remoteSystemId, priority, client -> {
            // The index resource from the request body is forwarded unchanged as the POST body.
            try (final SerenityResponse resp = client.requestUri(link).post(index)) {
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Creates a preset on the remote system. Both the digital and the plain add-preset relations
     * are mapped to this one sub-path.
     */
    @POST
    @Path(ADD_PRESET)
    @Consumes("application/vnd.meldavik.resource+json")
    public Object addRemotePtzPreset(
        @PathParam("data_source_id") String dataSourceId,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash,
        SerenityResource newPreset) {

        final String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        checkCondition(checkHash(link, dataSourceId, hash), BadRequest,
            "Link invalid");

        // The body checks run before authorization. A null body or any resource type other than
        // the two new-preset types ends with BadRequest.
        checkNotNull(newPreset, BadRequest, "Must provide new PtzPreset");
        checkCondition(newPreset.getResourceType() == NEW_DIGITAL_PTZ_PRESET
                || newPreset.getResourceType() == NEW_PTZ_PRESET,
            BadRequest, "Invalid resource for request");

        checkAuthorization(
            auth.isPermissible(PTZ_PRESET, dataSourceId, CrudOperationEnum.CREATE));

        final DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        final String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.info("Adding PtzPreset for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            try (final SerenityResponse resp = client.requestUri(link).post(newPreset)) {
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Copies the preset and clears its links before adding the translated ones, so no original
     * remote URI stays on the returned preset.
     */
    private PtzPreset translatePtzPreset(final String dataSourceId, final PtzPreset preset) {

        return PtzPreset.builder(preset)
            .clearLinks()
            .addLinks(translatePtzLinks(dataSourceId, preset.getLinks()))
            .build();
    }

    /**
     * Rewrites each relation that is both in relToPathMap and in the remote links into a local
     * URI. For example, with version v and data source 42, a remote SELF link becomes
     * /system/v/remote_ptz/42/presets/single, built by ProxyUtils from the remote link. The link
     * builder comes from linkFilterer, so links are subject to its per-relation permission
     * filtering.
     */
    private Map<SerenityRelationEnum, URI> translatePtzLinks(
        final String dataSourceId, final ImmutableMap<SerenityRelationEnum, URI> links) {

        // The data source id is passed both as the ids and as the optional argument expected by
        // the filterer's builder.
        final TranslatorBase.LinkBuilder builder = linkFilterer.newBuilder(dataSourceId, dataSourceId,
            Optional.ofNullable(dataSourceId));
        relToPathMap.forEach((rel, path) -> {
            // Relations absent from the remote response are skipped, so a preset the remote system
            // does not allow deleting gets no local delete link.
            URI link = links.get(rel);
            if (link != null) {
                builder.addOwnLink(rel, ProxyUtils.proxyUriBuilder(PATH, dataSourceId, link)
                    .path(path)
                    .build(RequestContext.getVersion(), dataSourceId));
            }
        });
        return builder.build();
    }
}
