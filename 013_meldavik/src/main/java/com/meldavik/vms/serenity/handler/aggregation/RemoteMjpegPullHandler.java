/*
 * Proxies MJPEG pull data sessions whose data source sits on a remote site, so that clients of
 * this site can use them through local URIs. post looks up the data source's first MJPEG pull
 * interface in the local data store. It sends the new session to that interface's unicast URI
 * through the remote client for the source's system, then rewrites the returned session so that
 * its links point back at this handler. Each rewritten link is built from the remote link, the
 * session id and hashes. Every follow-up call (get, patch, delete, data, refresh, live) checks
 * those hashes, then the caller's permission, and only then forwards to the remote link and
 * translates the reply. translateForProxying and addDataSessionLink build the URIs that
 * checkHashedValues later accepts, so the placeholder order and the hashed values must match on
 * both sides.
 */
package com.meldavik.vms.serenity.handler.aggregation;

import static com.meldavik.vms.domain.experts.DataInterfaceExpert.isMjpegPull;
import static com.meldavik.vms.serenity.SerenityRelationEnum.MELDAVIK_REL_ENDPOINT;
import static com.meldavik.vms.serenity.handler.aggregation.ProxyUtils.proxyUriBuilder;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.BadRequest;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkAuthorization;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkCondition;
import static com.meldavik.vms.serenity.validation.SerenityPreconditions.checkIsPresent;

import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.meldavik.vms.auth.AuthContext;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.filters.PatchReader;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.mjpegpull.MjpegPullCommon;
import com.meldavik.vms.serenity.handler.user.UsersHandler;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.serenity.types.NewMjpegDataSession;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.util.SerenityVersion;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.vxs.db.types.DataInterfaceInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Map.Entry;
import java.util.Optional;

import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST handler to manage data sessions from the remote site, but endpoint is on local site.
 */
@Component
@Path(RemoteMjpegPullHandler.BASE_PATH)
@Authorized(ResourceTypeEnum.DATA_SESSION)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class RemoteMjpegPullHandler implements RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteMjpegPullHandler.class);

    /**
     * The {version} placeholder is always filled from RequestContext.getVersion() when URIs are
     * built here, so proxied links keep the version of the request that produced them.
     */
    public static final String BASE_PATH = "/system/{version}/remote_mjpeg";

    public static final String CREATE_PATH = "/{data_source_id}";

    private static final String SYSTEM_ID_HASH = "system_id_hash";
    /**
     * Common prefix of every follow-up route. The system_id_hash segment carries a hash made by
     * addDataSessionLink, so a request that swaps in a different system id for the same session
     * fails checkHashedValues.
     */
    private static final String SELF_EDIT_DELETE_PATH = "/{system_id}/"
        + "{" + SYSTEM_ID_HASH + "}" + "/{data_source_id}/{data_session_id}";
    /**
     * LIVE_PATH, DATA_PATH and REFRESH_PATH are suffixes of the shared prefix. addDataSessionLink
     * tests path endings against DATA_PATH and REFRESH_PATH to choose what goes into the site
     * hash.
     */
    private static final String LIVE_PATH = SELF_EDIT_DELETE_PATH + "/live";
    private static final String DATA_PATH = SELF_EDIT_DELETE_PATH + "/data";
    private static final String REFRESH_PATH = SELF_EDIT_DELETE_PATH + "/refresh";

    private final Authorization auth;
    private final DataStore dataStore;
    private final RemoteClientProvider remoteClientProvider;

    @Inject
    public RemoteMjpegPullHandler(Authorization auth,
                                  DataStore dataStore,
                                  RemoteClientProvider remoteClientProvider,
                                  Cluster cluster) {
        this.auth = auth;
        this.dataStore = dataStore;
        this.remoteClientProvider = remoteClientProvider;
    }

    /**
     * Proxy Remote MJPEG Pull: Creates a new mjpeg pull datasession on the remote site
     */
    @POST
    @Path(CREATE_PATH)
    public Response post(@PathParam("data_source_id") String dataSourceId,
            NewMjpegDataSession newSession) {

        // Authorization is checked before the data store is read, so a caller without creation
        // rights learns nothing about whether the data source exists.
        checkAuthorization(MjpegPullCommon.isAuthorizedForSessionCreation(auth, newSession,
                dataSourceId));

        LOG.debug("Starting new MJPEG session for {} on remote site", dataSourceId);

        // Declared outside the try block so that the values outlive the read-only block and can be
        // used by the proxied call after the block has closed.
        URI remoteEndpoint;
        String remoteSystemId;
        // The data source's system is read inside the block, while it can still be loaded.
        try (Resource rx = dataStore.beginReadOnlyBlock()) {
            DataSourceInfo dataSourceInfo = checkIsPresent(
                    dataStore.getById(DataSourceInfo.class, dataSourceId), BadRequest);

            // If the source has several MJPEG pull interfaces, only the first one in list order is
            // used; if it has none, the next check fails with a bad request.
            Optional<DataInterfaceInfo> mjpegInterfaceOpt = dataSourceInfo.getDataInterfaces().stream()
                    .filter(di -> isMjpegPull(di)).findFirst();
            DataInterfaceInfo mjpegInterface = checkIsPresent(mjpegInterfaceOpt, BadRequest);

            // An interface with no unicast URI has no remote endpoint to post to, so the request
            // is rejected with BadRequestException (HTTP 400).
            remoteEndpoint = mjpegInterface.getUnicastUri().orElseThrow(BadRequestException::new);
            remoteSystemId = SystemIdProvider.getSystemId(dataSourceInfo);
        }

        // The lambda runs with a client for remoteSystemId, and the Response it returns becomes
        // this method's result.
        return remoteClientProvider.proxyRequest(remoteSystemId, client -> {
            // The body sent is a copy of the caller's session with this site's system id set, so
            // the remote site sees which system made the request; try-with-resources closes the
            // remote response on every path.
            try (SerenityResponse resp = client.requestUri(remoteEndpoint).post(
                    NewMjpegDataSession.builder(newSession)
                            .systemId(SystemIdProvider.getSystemId()).build())) {
                // Any answer other than 201 Created, including errors, is passed back through
                // translateResponse without link rewriting.
                if (resp.getResponseCode() != HttpURLConnection.HTTP_CREATED) {
                    return ProxyUtils.translateResponse(resp);
                }
                DataSession dataSession = resp.getResponseEntity(DataSession.class);
                dataSession = translateForProxying(dataSession, dataSourceId, remoteSystemId);
                // The Location header is the rewritten SELF link. If the remote session came back
                // without a SELF link, orElseThrow raises a RuntimeException instead of returning
                // a 201 with no location.
                return Response.created(
                        dataSession.getLinkUri(SerenityRelationEnum.SELF).orElseThrow(RuntimeException::new))
                        .entity(dataSession)
                        .build();
            }
        });
    }

    /**
     * Rebuilds a remote session for local clients. It starts from a copy with all links cleared
     * and re-adds only the relations handled in the switch, mapped to local URIs. It also replaces
     * the data interface and sets the system id to this site's, so neither points at the remote
     * site.
     */
    private DataSession translateForProxying(DataSession dataSession, String dataSourceId, String remoteSystemId) {
        DataSession.Builder builder = DataSession.builder(dataSession).clearLinks();
        SerenityVersion version = RequestContext.getVersion();
        String dataSessionId = dataSession.getId();
        // Relations not listed in the switch hit the default branch and are dropped from the
        // proxied session.
        for (Entry<SerenityRelationEnum, URI> link : dataSession.<SerenityRelationEnum>getLinks().entrySet()) {
            switch (link.getKey()) {
                case SELF:
                case EDIT:
                case MELDAVIK_REL_DELETE: {
                    addDataSessionLink(builder, link, BASE_PATH + SELF_EDIT_DELETE_PATH,
                            version, remoteSystemId, dataSourceId, dataSessionId);
                    break;
                }
                case MELDAVIK_REL_DATA: {
                    addDataSessionLink(builder, link, BASE_PATH + DATA_PATH,
                            version, remoteSystemId, dataSourceId, dataSessionId);
                    break;
                }
                case MELDAVIK_REL_LIVE: {
                    // The live link is added only when the current user may go live on this data
                    // source; otherwise the session is returned without it, and jumpToLive repeats
                    // the same check.
                    if(MjpegPullCommon.isAuthorizedForLive(auth, dataSourceId)) {
                        addDataSessionLink(builder, link, BASE_PATH + LIVE_PATH, version, remoteSystemId, dataSourceId, dataSessionId);
                    }
                    break;
                }
                case MELDAVIK_REL_REFRESH: {
                    addDataSessionLink(builder, link, BASE_PATH + REFRESH_PATH,
                            version, remoteSystemId, dataSourceId, dataSessionId);
                    break;
                }
                case MELDAVIK_REL_DATA_SOURCE:
                    // The data source link is replaced by this site's own URI for the same data
                    // source id, not the remote one.
                    builder.addLinks(link.getKey(), DataSourcesHandler.createUriForDataSourceById(dataSourceId));
                    break;
                case MELDAVIK_REL_USER:
                    // The user link is pointed at the user making the current request, taken from
                    // AuthContext.
                    builder.addLinks(link.getKey(), UsersHandler.createUriForSingleUser(AuthContext.getUserId()));
                    break;
                default: {
                    break;
                }
            }
        }

        // The nested data interface gets this site's system id, and its links are replaced by a
        // single endpoint link to this handler's create path. A client that follows it therefore
        // creates further sessions through the proxy too.
        DataInterface dataInterface = DataInterface.builder(dataSession.getDataInterface())
                .systemId(SystemIdProvider.getSystemId())
                .clearLinks()
                .addLinks(MELDAVIK_REL_ENDPOINT,
                        UriBuilder.fromPath(BASE_PATH + CREATE_PATH).build(version, dataSourceId))

                .build();

        return builder.systemId(SystemIdProvider.getSystemId())
                .dataInterface(dataInterface)
                .build();
    }

    /**
     * For example, for session s1 of data source ds1 on site siteA, a SELF link gets the path
     * /system/{version}/remote_mjpeg/siteA/{hash of "siteA/ds1" with s1}/ds1/s1, while a DATA link
     * hashes only "siteA".
     */
    private void addDataSessionLink(DataSession.Builder builder, Entry<SerenityRelationEnum, URI> link, String path,
            SerenityVersion version, String remoteSiteId, String dataSourceId, String dataSessionId) {
        // The build arguments must stay in the order of the placeholders: version, system_id,
        // system_id_hash, data_source_id, data_session_id. The hash ties the remote site id to
        // this session id, and checkHashedValues verifies it on the way back in. Links whose
        // handler reads the data source id also tie that id into the hash.
        String hashedSiteId = path.endsWith(DATA_PATH) || path.endsWith(REFRESH_PATH)
                ? remoteSiteId : remoteSiteId + "/" + dataSourceId;
        builder.addLinks(link.getKey(), proxyUriBuilder(path, dataSessionId, link.getValue())
            .build(version, remoteSiteId, ProxyUtils.hash(hashedSiteId, dataSessionId), dataSourceId,
                dataSessionId));
    }

    @GET
    @Path(SELF_EDIT_DELETE_PATH)
    public Response get(
        @PathParam("data_source_id") String dataSourceId,
        @PathParam("data_session_id") String dataSessionId,
        @PathParam("system_id") String remoteSiteId,
        @PathParam(SYSTEM_ID_HASH) String remoteSiteIdHash,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash) {

        // The _link value may arrive encoded; it is decoded before hashing so that it matches the
        // value hashed when the link was issued.
        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // Hashes are checked before the permission check and the remote call. The site value
        // "remoteSiteId/dataSourceId" matches what addDataSessionLink hashes for SELF links, so a
        // changed site or data source id is rejected with 400.
        checkHashedValues(dataSessionId, remoteSiteId + "/" + dataSourceId, remoteSiteIdHash, link, hash);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION, AuthContext.getUserId(), CrudOperationEnum.READ));

        return remoteClientProvider.proxyRequest(remoteSiteId, client -> {
            // The request goes to the decoded remote link exactly as issued, so no remote path is
            // rebuilt here.
            try (SerenityResponse resp = client.requestUri(link).get()) {
                if (resp.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return ProxyUtils.translateResponse(resp);
                }
                // A 200 body is rewritten by translateForProxying, just like the create response,
                // so links returned by a read also point at this handler.
                DataSession dataSession = resp.getResponseEntity(DataSession.class);
                dataSession = translateForProxying(dataSession, dataSourceId, remoteSiteId);
                return Response.ok(dataSession)
                        .build();
            }
        });
    }

    @PATCH
    @Consumes("application/vnd.meldavik.patch+json")
    @Path(SELF_EDIT_DELETE_PATH)
    public Response patch(
        @PathParam("data_source_id") String dataSourceId,
        @PathParam("data_session_id") String dataSessionId,
        @PathParam("system_id") String remoteSiteId,
        @PathParam(SYSTEM_ID_HASH) String remoteSiteIdHash,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash,
        @PatchReader.Validate(DataSession.FieldEnum.class) DataSession.Patch patch) {

        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // The site hash here also covers the data source id, because the EDIT link was issued
        // through the same SELF/EDIT/DELETE branch.
        checkHashedValues(dataSessionId, remoteSiteId + "/" + dataSourceId, remoteSiteIdHash, link, hash);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION, AuthContext.getUserId(), CrudOperationEnum.UPDATE));
        // Beyond generic UPDATE rights, the patch content is checked against live and playback
        // permissions for this data source before it is forwarded.
        checkAuthorization(MjpegPullCommon.isAuthorizedForPatchToLiveOrPlayback(auth, dataSourceId, patch));

        return remoteClientProvider.proxyRequest(remoteSiteId,
                client -> {
                    // The patch is forwarded as received, and the remote reply, whatever its
                    // status, is translated without rewriting its body.
                    try (SerenityResponse resp = client.requestUri(link).patch(patch)) {
                        return ProxyUtils.translateResponse(resp);
                    }
                });
    }

    @DELETE
    @Path(SELF_EDIT_DELETE_PATH)
    public Response delete(@PathParam("data_source_id") String dataSourceId,
        @PathParam("data_session_id") String dataSessionId,
        @PathParam("system_id") String remoteSiteId,
        @PathParam(SYSTEM_ID_HASH) String remoteSiteIdHash,
        @QueryParam("_link") String potentiallyEncodedLink,
        @QueryParam("_link_validator") String hash) {

        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // DELETE links come from the same SELF/EDIT/DELETE branch, so the site hash again covers
        // remoteSiteId/dataSourceId.
        checkHashedValues(dataSessionId, remoteSiteId + "/" + dataSourceId, remoteSiteIdHash, link, hash);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION, AuthContext.getUserId(), CrudOperationEnum.DELETE));

        return remoteClientProvider.proxyRequest(remoteSiteId,
                client -> {
                    try (SerenityResponse resp = client.requestUri(link).delete()) {
                        return ProxyUtils.translateResponse(resp);
                    }
                });
    }

    @GET
    @NoCompress
    @Produces("image/jpeg")
    @Path(DATA_PATH)
    public Response getData(@PathParam("data_session_id") String dataSessionId,
            @PathParam("system_id") String remoteSiteId,
            @PathParam(SYSTEM_ID_HASH) String remoteSiteIdHash,
            @QueryParam("_link") String potentiallyEncodedLink,
            @QueryParam("_link_validator") String hash) {

        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // This method does not read the data source id, so the site hash covers only remoteSiteId,
        // matching the DATA_PATH case in addDataSessionLink.
        checkHashedValues(dataSessionId, remoteSiteId, remoteSiteIdHash, link, hash);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION, AuthContext.getUserId(), CrudOperationEnum.READ));

        return remoteClientProvider.proxyRequest(remoteSiteId,
            client -> {
                // JPEG is requested explicitly, and the image bytes are passed through
                // translateResponse; @NoCompress on the method applies to this image response.
                try (SerenityResponse resp = client.requestUri(link).get(MediaType.JPEG)) {
                    return ProxyUtils.translateResponse(resp);
                }
            });
    }

    @POST
    @Path(REFRESH_PATH)
    public Response refresh(@PathParam("data_session_id") String dataSessionId,
            @PathParam("system_id") String remoteSiteId,
            @PathParam(SYSTEM_ID_HASH) String remoteSiteIdHash,
            @QueryParam("_link") String potentiallyEncodedLink,
            @QueryParam("_link_validator") String hash) {

        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // Like getData, the refresh route checks the site hash against remoteSiteId alone,
        // matching the REFRESH_PATH case in addDataSessionLink.
        checkHashedValues(dataSessionId, remoteSiteId, remoteSiteIdHash, link, hash);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION, AuthContext.getUserId(), CrudOperationEnum.UPDATE));

        return remoteClientProvider.proxyRequest(remoteSiteId,
                client -> {
                    try (SerenityResponse resp = client.requestUri(link).post()) {
                        return ProxyUtils.translateResponse(resp);
                    }
                });
    }

    @POST
    @Path(LIVE_PATH)
    public Response jumpToLive(
            @PathParam("data_source_id") String dataSourceId,
            @PathParam("data_session_id") String dataSessionId,
            @PathParam("system_id") String remoteSiteId,
            @PathParam(SYSTEM_ID_HASH) String remoteSiteIdHash,
            @QueryParam("_link") String potentiallyEncodedLink,
            @QueryParam("_link_validator") String hash) {

        String link = ProxyUtils.decodeIfNeeded(potentiallyEncodedLink);
        // Live needs UPDATE rights plus the live authorization for this data source, the same
        // check that decided whether the live link was issued at all.
        checkHashedValues(dataSessionId, remoteSiteId + "/" + dataSourceId, remoteSiteIdHash, link, hash);
        checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION, AuthContext.getUserId(), CrudOperationEnum.UPDATE));
        checkAuthorization(MjpegPullCommon.isAuthorizedForLive(auth, dataSourceId));

        return remoteClientProvider.proxyRequest(remoteSiteId,
                client -> {
                    try (SerenityResponse resp = client.requestUri(link).post()) {
                        return ProxyUtils.translateResponse(resp);
                    }
                });
    }

    /**
     * Both checks fail with 400. The first ties the forwarded remote link to the session id, so a
     * validator copied from session s1 does not pass for s2. The second ties the site value to the
     * same session id.
     */
    private void checkHashedValues(String dataSessionId, String remoteSiteId,
            String remoteSiteIdHash, String link, String hash) {
        checkCondition(ProxyUtils.checkHash(link, dataSessionId, hash), BadRequest, "Link invalid");
        checkCondition(ProxyUtils.checkHash(remoteSiteId, dataSessionId, remoteSiteIdHash), BadRequest,
                "Site invalid");
    }

    /**
     * Gives other handlers this handler's create URI for a data source, using the version of the
     * current request. translateForProxying builds the same URI for the endpoint link.
     */
    public static URI createUriForCreateDataSession(String dataSourceId) {
        return UriBuilder.fromPath(BASE_PATH + CREATE_PATH)
                .build(RequestContext.getVersion(), dataSourceId);
    }
}
