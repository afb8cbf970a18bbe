/*
 * Proxies PTZ pattern requests for a data source that lives on a remote site. Every endpoint
 * follows the same sequence: decode the caller's link, check it against the link validator hash
 * for that data source, check permission, and look up the data source in the cache to find its
 * remote system id. It then forwards the request through RemoteClientProvider. Read responses have
 * their halt, self and trigger links rewritten onto this handler's own paths, so follow-up calls
 * come back through the same proxy; POST responses are passed through
 * ProxyUtils.translateResponse.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import static com.meldavik.vms.serenity.CrudOperationEnum.READ;
import static com.meldavik.vms.serenity.CrudOperationEnum.UPDATE;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_HALT;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_TRIGGER;
import static com.meldavik.vms.serenity.SerenityRelationEnum.SELF;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_CONTROLLER;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PATTERN;
import static com.meldavik.vms.serenity.types.ResourceTypeEnum.PTZ_PATTERNS;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.NotFound;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;

import com.google.inject.Inject;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.handler.aggregation.ProxyUtils.OnlyGenericParameters;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.types.PtzPattern;
import com.meldavik.vms.serenity.types.PtzPatterns;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;

import javax.ws.rs.Consumes;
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
@Path(RemotePtzPatternsHandler.PATH)
@Authorized(ResourceTypeEnum.PTZ_CONTROLLER)
@Produces("application/vnd.meldavik.resource+json")
public class RemotePtzPatternsHandler implements RestSingleton {
    /**
     * The template has two placeholders, {version} and {data_source_id}, which every build call
     * fills positionally with RequestContext.getVersion() and the data source id. The list GET and
     * the halt POST are served here, while the single-pattern GET and the trigger POST are served
     * under PATH/single.
     */
    static final String PATH = "/system/{version}/remote_ptz/{data_source_id}/patterns";
    private static final String SINGLE = "single";

    private static final Logger LOG = LoggerFactory.getLogger(RemotePtzPatternsHandler.class);
    private Authorization auth;
    private RemoteClientProvider remoteClientProvider;
    /**
     * Taken once from RemoteDataSourcesHandler in the constructor, so both handlers read the same
     * cache.
     */
    private DataCacheById<DataSourceInfo> dataSourceCache;

    @Inject
    public RemotePtzPatternsHandler(RemoteDataSourcesHandler remoteDataSourcesHandler, Authorization auth, RemoteClientProvider remoteClientProvider) {
        this.dataSourceCache = remoteDataSourcesHandler.getDataSourceCache();
        this.auth = auth;
        this.remoteClientProvider = remoteClientProvider;
    }

    @GET
    public Object getRemotePtzPatterns(@PathParam("data_source_id") String dataSourceId,
                                       @QueryParam("_link") String potentiallyEncodedLink,
                                       @QueryParam("_link_validator") String hash,
                                       @Context UriInfo uriInfo) {
        // The link is decoded before the hash check because the validator is compared against the
        // decoded link.
        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // Order of checks: a bad link fails with BadRequest first, then permission, then a data
        // source missing from the cache fails with NotFound, all before any remote call is made.
        SerenityPreconditions.checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
                BadRequest, "Link invalid");
        checkAuthorization(auth.isPermissible(PTZ_PATTERNS, dataSourceId, READ));

        DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);

        LOG.debug("Getting PtzPatterns for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        // Generic query parameters from the incoming request are carried onto the remote link; the
        // single-pattern GET forwards the link unchanged.
        URI linkWithQP = ProxyUtils.addQueryParametersToLink(link, uriInfo, OnlyGenericParameters.class);
        return remoteClientProvider.proxyRequest(remoteSystemId, cl -> {
            // Try-with-resources closes the remote response on every path, including the early
            // return for a failed status.
            try (SerenityResponse resp = cl.requestUri(linkWithQP).get()) {
                if (!ProxyUtils.isSuccessful(resp)) {
                    return ProxyUtils.translateResponse(resp);
                }
                PtzPatterns ptzPatterns = resp.getResource(PtzPatterns.class);

                PtzPatterns.Builder translated = PtzPatterns.builder();

                // The halt link is added only when the remote resource supplies one. It is rebuilt
                // on PATH itself, so following it with a POST reaches haltRemotePtzPatterns.
                ptzPatterns.getLinkUri(MELDAVIK_REL_HALT).ifPresent(haltUri -> {
                    URI trHalt = ProxyUtils.proxyUriBuilder(PATH, dataSourceId, haltUri)
                            .build(RequestContext.getVersion(), dataSourceId);
                    translated.addLinks(MELDAVIK_REL_HALT, trHalt);
                });

                // Each pattern is rewritten by translatePtzPattern and appended in the remote
                // order; an empty list gives an empty collection that still carries the halt link
                // if one was present.
                ptzPatterns.getPtzPatterns().stream()
                        .map(pattern -> translatePtzPattern(dataSourceId, pattern))
                        .forEach(translated::addPtzPatterns);

                return translated.build();
            }
        });
    }

    /**
     * Fetches one remote pattern through the validated link and returns it with its self and
     * trigger links rewritten onto PATH/single; unlike the list GET, no query parameters are added
     * to the link.
     */
    @GET
    @Path(SINGLE)
    public Object getRemotePtzPattern(@PathParam("data_source_id") String dataSourceId,
                                      @QueryParam("_link") String potentiallyEncodedLink,
                                      @QueryParam("_link_validator") String hash) {
        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);

        SerenityPreconditions.checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
                BadRequest, "Link invalid");
        checkAuthorization(auth.isPermissible(PTZ_PATTERN, dataSourceId, READ));

        DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.debug("Getting PtzPattern for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        return remoteClientProvider.proxyRequest(remoteSystemId, cl -> {
            try (SerenityResponse resp = cl.requestUri(link).get()) {
                if (!ProxyUtils.isSuccessful(resp)) {
                    return ProxyUtils.translateResponse(resp);
                }
                PtzPattern ptzPattern = resp.getResource(PtzPattern.class);
                return translatePtzPattern(dataSourceId, ptzPattern);
            }
        });
    }

    /**
     * Triggers one remote pattern. It is the target of the trigger links that translatePtzPattern
     * builds under PATH/single.
     */
    @POST
    @Path(SINGLE)
    @Consumes("application/vnd.meldavik.resource+json")
    public Object triggerRemotePtzPattern(@PathParam("data_source_id") String dataSourceId,
                                          @QueryParam("_link") String potentiallyEncodedLink,
                                          @QueryParam("_link_validator") String hash) {
        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);

        SerenityPreconditions.checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
                BadRequest, "Link invalid");
        // Triggering is authorized as an UPDATE on the PTZ controller, not as an operation on the
        // pattern resource.
        checkAuthorization(auth.isPermissible(PTZ_CONTROLLER, dataSourceId, UPDATE));

        DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.info("Triggering PtzPattern for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        // The caller's priority for controller updates is passed with the proxied request, which
        // the read endpoints do not do.
        int priority = auth.getPriority(PTZ_CONTROLLER, dataSourceId, UPDATE);
        return remoteClientProvider.proxyRequest(remoteSystemId, priority, cl -> {
            // The POST sends SerenityClient.IGNORED_RESOURCE as its body, and the remote response
            // is translated whatever its status.
            try (SerenityResponse resp = cl.requestUri(link).post(SerenityClient.IGNORED_RESOURCE)) {
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Halts patterns on the remote site. It uses the same checks and priority as the trigger
     * endpoint, but is mapped on PATH, where the rewritten halt link points.
     */
    @POST
    @Consumes("application/vnd.meldavik.resource+json")
    public Object haltRemotePtzPatterns(@PathParam("data_source_id") String dataSourceId,
                                        @QueryParam("_link") String potentiallyEncodedLink,
                                        @QueryParam("_link_validator") String hash) {
        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);

        SerenityPreconditions.checkCondition(ProxyUtils.checkHash(link, dataSourceId, hash),
                BadRequest, "Link invalid");
        checkAuthorization(auth.isPermissible(PTZ_CONTROLLER, dataSourceId, UPDATE));

        DataSourceInfo dataSourceInfo = checkIsPresent(dataSourceCache.get(dataSourceId), NotFound);
        String remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        LOG.info("Halting PtzPatterns for DataSource {} on remote site {}", dataSourceId, remoteSystemId);

        int priority = auth.getPriority(PTZ_CONTROLLER, dataSourceId, UPDATE);
        return remoteClientProvider.proxyRequest(remoteSystemId, priority, cl -> {
            try (SerenityResponse resp = cl.requestUri(link).post(SerenityClient.IGNORED_RESOURCE)) {
                return ProxyUtils.translateResponse(resp);
            }
        });
    }

    /**
     * Both the SELF and the trigger link must be present on the remote pattern; Optional.get
     * throws NoSuchElementException if either is missing, and that fails the whole list response.
     * Each link is rebuilt under PATH/single from the remote URI. clearLinks drops every other
     * remote link, so only these two proxied links are returned.
     */
    private PtzPattern translatePtzPattern(String dataSourceId, PtzPattern pattern) {
        URI selfUri = pattern.getLinkUri(SELF).get();
        URI trSelf = ProxyUtils.proxyUriBuilder(PATH, dataSourceId, selfUri)
                .path(SINGLE)
                .build(RequestContext.getVersion(), dataSourceId);

        URI triggerUri = pattern.getLinkUri(MELDAVIK_REL_TRIGGER).get();
        URI trTrigger = ProxyUtils.proxyUriBuilder(PATH, dataSourceId, triggerUri)
                .path(SINGLE)
                .build(RequestContext.getVersion(), dataSourceId);

        return PtzPattern.builder(pattern)
                .clearLinks()
                .addLinks(SELF, trSelf)
                .addLinks(MELDAVIK_REL_TRIGGER, trTrigger)
                .build();
    }
}
