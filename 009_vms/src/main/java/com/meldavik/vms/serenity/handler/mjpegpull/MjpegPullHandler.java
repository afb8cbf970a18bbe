/*
 * Exposes MJPEG pull streaming sessions over REST. A POST naming a device and a data source checks
 * authorization and CPU load, builds a DataSession description, registers a StandardMjpegSession
 * with the shared SessionManager under a random UUID, and reports a view-started event. The client
 * then repeatedly GETs the data URI for single JPEG frames, and uses the session URI to read,
 * refresh, patch or delete the session; a POST to the data URI jumps to live. Authorization is
 * optional, and when it is absent every permission check here is skipped. start must run before
 * post, because post reads the CPU threshold from the config that start creates; stop kills every
 * MJPEG and transcoder session.
 */
package com.meldavik.vms.serenity.handler.mjpegpull;

import com.google.inject.Inject;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.auth.api.NoAuthorizationRequired;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.RecordedMediaProvider;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.ErrorResponse;
import com.meldavik.vms.serenity.handler.common.Preconditions;
import com.meldavik.vms.serenity.handler.common.SystemIdProvider;
import com.meldavik.vms.serenity.handler.datasources.DataSourcesHandler;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.LimitFloat;
import com.meldavik.vms.serenity.types.LimitInteger;
import com.meldavik.vms.serenity.types.LimitString;
import com.meldavik.vms.serenity.types.NewMjpegDataSession;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.UserInfo;

import io.netty.buffer.ByteBufInputStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.inject.Named;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(MjpegPullHandler.PATH)
@Authorized(ResourceTypeEnum.DATA_SESSION)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
@Component
public class MjpegPullHandler implements RestSingleton {
    static final String PATH = "/system/mjpeg";
    private static final Logger LOG = LoggerFactory.getLogger(MjpegPullHandler.class);
    /**
     * Expands to the device id and then the data source id. createDataInterfaceForDatasource
     * builds the same shape, so the endpoint it advertises is the URI that post answers.
     */
    private static final String POST_PATH = "/{device_id}/{data_source_id}";
    private static final String SESSION_PATH = "/{id}";
    /**
     * GET on this path returns one frame, and POST on it jumps the session to live.
     */
    private static final String DATA_PATH = "/data/{id}";

    private MediaDataManager dataManager;
    private SessionManager sessionManager;
    private RecordedMediaProvider recordedMediaProvider;
    /**
     * Stays empty unless an Authorization is bound. In that case post grants both live and
     * playback rights, and the per-session checks are skipped.
     */
    private Optional<Authorization> authRef = Optional.empty();
    private EventReporting eventReporting;
    private ResourceManager resourceManager;
    /**
     * Null until start runs.
     */
    private Config config;

    @Inject
    public void bindDataManager(MediaDataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Inject
    public void bindAuthorization(Optional<Authorization> auth) {
        this.authRef = auth;
    }

    @Inject
    public void bindRecordingsProvider(@Named("recorder") RecordedMediaProvider recordedMediaProvider) {
        this.recordedMediaProvider = recordedMediaProvider;
    }

    @Inject
    public void bindSessionManager(SessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Inject
    public void bindEventReporting(EventReporting eventReporting) {
        this.eventReporting = eventReporting;
    }

    @Inject
    public void bindResourceManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * For example, session id "abc" gives /system/mjpeg/data/abc here, and /system/mjpeg/abc from
     * buildSessionUri.
     */
    public static URI buildSessionDataUri(String sessionId) {
        return UriBuilder.fromPath(PATH)
                .path(DATA_PATH)
                .build(sessionId);
    }

    public static URI buildSessionUri(String sessionId) {
        return UriBuilder.fromPath(PATH)
                .path(SESSION_PATH)
                .build(sessionId);
    }

    @Activate
    public void start() {
        // The program supplies no configuration, so the defaults of Config apply.
        this.config = new Config() { };
    }

    @Deactivate
    public void stop() {
        sessionManager.killSessionOfType(MjpegSession.class);
        sessionManager.killSessionOfType(TranscoderSession.class);
    }

    @POST
    @Path(POST_PATH)
    public Response post(@Context UriInfo uri,
                         @PathParam("device_id") String deviceId,
                         @PathParam("data_source_id") String dataSourceId,
                         NewMjpegDataSession newSession) {
        // Both flags start true, so a session created without an authorization service may use
        // live and playback.
        boolean authorizedForLive = true;
        boolean authorizedForPlayback = true;
        Optional<Authorization> authOpt = authRef;
        if (authOpt.isPresent()) {
            Authorization auth = authOpt.get();
            Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                    CrudOperationEnum.CREATE));
            // we need one of these but may have only one of them
            authorizedForLive = auth.isPermissible(ResourceTypeEnum.MEDIA_LIVE, dataSourceId, CrudOperationEnum.READ);
            authorizedForPlayback = auth.isPermissible(ResourceTypeEnum.MEDIA_PLAYBACK, dataSourceId,
                    CrudOperationEnum.READ);
            // The caller needs at least one of the two rights. Both flags are passed on to the
            // session, which receives only what was granted.
            Preconditions.checkAuthorization(authorizedForLive || authorizedForPlayback);
        }
        // Runs after the authorization checks, so a caller without permission gets an
        // authorization error before the load is considered. With the default threshold of 80, a
        // load of 81 rejects the request and reports a denied-view event, while a load of exactly
        // 80 is allowed.
        if (resourceManager.getLoad(LoadType.CPU).intValue() > config.maxCpuUsagePercent()) {
            eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_DENIED,
                    EventPropertyKey.DATA_SOURCE_ID,
                    dataSourceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.INSUFFICIENT_RESOURCES);
        }
        Optional<UserInfo> userOpt = authRef.flatMap(Authorization::getContextUser);
        URI endpoint = uri.getRequestUri();
        // The random UUID is the session key in the SessionManager and the last segment of both
        // the session link and the data link.
        String sessionId = UUID.randomUUID().toString();
        URI sessionLink = buildSessionUri(sessionId);
        URI sessionDataLink = buildSessionDataUri(sessionId);
        // The data interface endpoint is the request URI of this POST itself. The limits describe
        // fields a client may send: resolutions 100 to 4096, speed -128 to 128 with default 1, and
        // quality 1 to 100 with default 1. Self, edit, refresh and delete links point to the
        // session URI, while live and data links point to the frame URI.
        DataSession ds = DataSession.builder()
                .id(sessionId)
                .systemId(SystemIdProvider.getSystemId())
                .dataInterface(DataInterface.builder()
                        .endpoint(endpoint.toString())
                        .protocol(StreamProtocolEnum.MJPEG_PULL)
                        .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, endpoint)
                        .multicast(false)
                        .build())
                .xResolution(newSession.getXResolution().orElse(null))
                .yResolution(newSession.getYResolution().orElse(null))
                .quality(newSession.getQuality().orElse(null))
                .addLimits("time",
                        LimitString.builder().fieldName("time").build())
                .addLimits("x_resolution", LimitInteger.builder()
                        .min(100)
                        .max(4096)
                        .fieldName("x_resolution").build())
                .addLimits("y_resolution", LimitInteger.builder()
                        .min(100)
                        .max(4096)
                        .fieldName("y_resolution").build())
                .addLimits("speed",
                        LimitFloat.builder().min(-128d).max(128d).defaultValue(1d).fieldName("speed").build())
                .addLimits("quality", LimitInteger.builder().min(1).max(100).defaultValue(1).fieldName("quality")
                        .build())
                .addLinks(SerenityRelationEnum.SELF, sessionLink)
                .addLinks(SerenityRelationEnum.EDIT, sessionLink)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_REFRESH, sessionLink)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DELETE, sessionLink)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_LIVE, sessionDataLink)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA, sessionDataLink)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE,
                        DataSourcesHandler.createUriForDataSourceById(dataSourceId))
                .build();
        // The session receives the context user as owner, the run-as user, both permission flags
        // and the shared services it needs to fetch live or recorded media.
        MjpegSession session = new StandardMjpegSession(deviceId,
                dataSourceId,
                newSession.getTime(),
                ds,
                userOpt,
                authRef.flatMap(Authorization::getRunAsUser),
                authorizedForLive,
                authorizedForPlayback,
                dataManager,
                recordedMediaProvider,
                sessionManager,
                eventReporting);
        // The session is registered before the response is returned, so the links in the response
        // resolve as soon as the client receives them.
        sessionManager.addSession(session);
        Map<EventPropertyKey, Object> props = new HashMap<>();
        // TIME goes into the event only when the request asked for a start time.
        newSession.getTime().ifPresent(dt -> props.put(EventPropertyKey.TIME, dt));
        props.put(EventPropertyKey.DATA_SOURCE_ID, dataSourceId);

        eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STARTED, props);
        // Answers 201 Created, with the session link as the Location and the DataSession as the
        // body.
        return Response.created(sessionLink)
                .entity(session.getSession())
                .type("application/vnd.meldavik.resource+json")
                .build();
    }

    /**
     * This endpoint performs no authorization check and finds the session by its id alone.
     */
    @GET
    @NoCompress
    @Produces("image/jpeg")
    @Path(DATA_PATH)
    @NoAuthorizationRequired
    public Response getData(@PathParam("id") String id) {
        MjpegSession session = sessionManager.getSession(id, MjpegSession.class).orElseThrow(NotFoundException::new);
        // Each frame fetch refreshes the session, as the other session requests do.
        session.refresh();
        // The ready check and the frame read run under the session's monitor, so they are not
        // interleaved with other code that locks the same session object.
        synchronized (session) {
            if (session.isReady()) {
                WrappedBuffer buf = session.getJpeg();
                LOG.debug("Returning jpeg {} from {}", buf.getTimeReferenceOpt().orElse(null), id);
                // The timestamp header uses the frame's time reference and falls back to the
                // current time when the frame has none.
                return Response.ok(new ByteBufInputStream(buf.getBufferForRead()), "image/jpeg")
                        .header("X-Resource-Timestamp", buf.getTimeReferenceOpt().orElseGet(DateTime::now))
                        .build();
            } else if (session.isEndOfStream()) {
                LOG.info("Returning end of stream for {}", id);
                return ErrorResponse.buildErrorResponse(SerenityCode.END_OF_STREAM);
            }
        }
        // Reached when the session is neither ready nor at end of stream, meaning no frame is
        // available yet.
        return ErrorResponse.buildErrorResponse(SerenityCode.EDGE_OF_STREAM);
    }

    @POST
    @Path(SESSION_PATH)
    public void refresh(@PathParam("id") String id) {
        MjpegSession mjpegSession = Preconditions.checkIsPresent(sessionManager.getSession(id, MjpegSession.class),
                Preconditions.NotFound);
        // This per-session check passes the session and its owner's id, so the decision can depend
        // on who created the session. The session is first confirmed to exist, so an unknown id
        // yields not-found before any permission check.
        authRef.ifPresent(auth -> Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                mjpegSession.getSession(),
                mjpegSession.getSessionId(),
                mjpegSession.getOwner().map(UserInfo::getId),
                CrudOperationEnum.READ)));
        mjpegSession.refresh();
    }

    @POST
    @Path(DATA_PATH)
    public void jumpToLive(@PathParam("id") String id) {
        MjpegSession mjpegSession = Preconditions.checkIsPresent(sessionManager.getSession(id, MjpegSession.class),
                Preconditions.NotFound);
        authRef.ifPresent(auth -> Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                mjpegSession.getSession(),
                mjpegSession.getSessionId(),
                mjpegSession.getOwner().map(UserInfo::getId),
                CrudOperationEnum.READ)));
        // The session is refreshed before it jumps to live, as on every session request.
        mjpegSession.refresh();
        mjpegSession.jumpToLive();
    }

    @GET
    @Path(SESSION_PATH)
    public DataSession get(@PathParam("id") String id) {
        MjpegSession mjpegSession = Preconditions.checkIsPresent(sessionManager.getSession(id, MjpegSession.class),
                Preconditions.NotFound);
        authRef.ifPresent(auth -> Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                mjpegSession.getSession(),
                mjpegSession.getSessionId(),
                mjpegSession.getOwner().map(UserInfo::getId),
                CrudOperationEnum.READ)));
        mjpegSession.refresh();
        return mjpegSession.getSession();
    }

    @DELETE
    @Path(SESSION_PATH)
    public void delete(@PathParam("id") String id) {
        MjpegSession mjpegSession = Preconditions.checkIsPresent(sessionManager.getSession(id, MjpegSession.class),
                Preconditions.NotFound);
        authRef.ifPresent(auth -> Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                mjpegSession.getSession(),
                mjpegSession.getSessionId(),
                mjpegSession.getOwner().map(UserInfo::getId),
                CrudOperationEnum.DELETE)));
        LOG.info("Deleting session {}", mjpegSession.getSession());
        // The session is removed before the stopped event is reported. The data source id is read
        // from the local reference, which remains usable after removal.
        sessionManager.removeSession(id);
        eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STOPPED,
                EventPropertyKey.DATA_SOURCE_ID,
                mjpegSession.getDataSourceId());
    }

    @PATCH
    @Path(SESSION_PATH)
    @Consumes("application/vnd.meldavik.patch+json")
    public void patch(@PathParam("id") String id, DataSession.Patch patch) {
        // Uses orElseThrow with NotFoundException instead of checkIsPresent. Either way an unknown
        // id is reported as not found.
        MjpegSession mjpegSession =
                sessionManager.getSession(id, MjpegSession.class).orElseThrow(NotFoundException::new);
        authRef.ifPresent(auth -> Preconditions.checkAuthorization(auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                mjpegSession.getSession(),
                mjpegSession.getSessionId(),
                mjpegSession.getOwner().map(UserInfo::getId),
                CrudOperationEnum.UPDATE)));
        LOG.debug("Patching session {} {}", id, patch);
        // The session is refreshed and then the patch is applied. UPDATE rights, checked above,
        // are needed only here and on no other session request.
        mjpegSession.refresh();
        mjpegSession.patch(patch);
    }

    /**
     * Helper method to construct the DataInterface.
     *
     * @return the resulting DataInterface instance
     */
    public static DataInterface createDataInterfaceForDatasource(DataSourceInfo dataSource) {
        // The data source's parent id fills the device segment, so the result has the form
        // /system/mjpeg/{deviceId}/{dataSourceId}.
        URI endpoint = UriBuilder.fromPath(MjpegPullHandler.PATH)
                .path(POST_PATH)
                .build(dataSource.getParent().getId(), dataSource.getId());
        return DataInterface.builder()
                .endpoint(endpoint.toString())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, endpoint)
                .protocol(StreamProtocolEnum.MJPEG_PULL)
                .multicast(false)
                .build();
    }

    /**
     * Only a default method is declared, and start uses an empty anonymous implementation, so the
     * CPU threshold is always 80 percent.
     */
    interface Config {
        default int maxCpuUsagePercent() {
            return 80;
        }
    }
}
