/*
 * Serves MJPEG pull streaming over REST. A POST creates a transcoding session and registers it
 * with the session manager, and later calls find it by the random id carried in the returned
 * links. Each per-session call except the JPEG fetch first checks the caller's permission on the
 * stored DataSession, and each call except delete refreshes the session before acting. Clients
 * poll the data path for one JPEG at a time and get back a frame, an end-of-stream error or an
 * edge-of-stream error. Deactivation kills every registered session of both transcoding types.
 */
package com.meldavik.vms.vxpro.mjpeg;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.auth.api.Authorized;
import com.meldavik.vms.http.api.NoCompress;
import com.meldavik.vms.http.api.PATCH;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
import com.meldavik.vms.serenity.handler.events.EventReporting;
import com.meldavik.vms.serenity.handler.mjpegpull.MjpegPullCommon;
import com.meldavik.vms.serenity.types.DataInterface;
import com.meldavik.vms.serenity.types.DataSession;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.serenity.types.NewMjpegDataSession;
import com.meldavik.vms.serenity.types.ResourceTypeEnum;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.serenity.validation.ErrorResponse;
import com.meldavik.vms.serenity.validation.SerenityPreconditions;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.vxs.db.types.UserInfo;

import io.netty.buffer.ByteBufInputStream;

import java.net.URI;
import java.util.UUID;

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

@Component
@Path("/system/{version}/mjpeg/{device_id}/{data_source_id}")
@Authorized(ResourceTypeEnum.DATA_SESSION)
@Produces("application/vnd.meldavik.resource+json")
@Consumes("application/vnd.meldavik.resource+json")
public class MjpegPullStatefulHandler implements RestSingleton {

    private static final Logger LOG = LoggerFactory.getLogger(MjpegPullStatefulHandler.class);

    private SessionManager sessionManager;
    private EventReporting eventReporting;
    private ResourceManager resourceManager;
    private Authorization auth;
    private TranscodingMjpegSessionFactory sessionFactory;

    @Inject
    public MjpegPullStatefulHandler(SessionManager sessionManager, EventReporting eventReporting,
            ResourceManager resourceManager, Authorization auth,
            TranscodingMjpegSessionFactory sessionFactory) {
        this.sessionManager = sessionManager;
        this.eventReporting = eventReporting;
        this.resourceManager = resourceManager;
        this.auth = auth;
        this.sessionFactory = sessionFactory;
    }

    /**
     * Runs when the component is deactivated and kills every registered session of both types, so
     * no transcoding pipeline outlives the handler.
     */
    @Deactivate
    public void stop() {
        sessionManager.killSessionOfType(TranscodingMjpegSession.class);
        sessionManager.killSessionOfType(TranscoderSession.class);
    }

    @POST
    public Response post(
            @Context UriInfo uri,
            @PathParam("device_id") String deviceId,
            @PathParam("data_source_id") String dataSourceId,
            NewMjpegDataSession newSession
    ) {
        // Authorization is checked before the load check, so an unauthorized caller gets an
        // authorization failure whatever the CPU load is.
        SerenityPreconditions.checkAuthorization(
                MjpegPullCommon.isAuthorizedForSessionCreation(auth, newSession, dataSourceId));

        // A load of 80 still passes, while 81 or more reports a denied stream view and returns
        // INSUFFICIENT_RESOURCES without creating any session.
        if (resourceManager.getLoad(LoadType.CPU).intValue() > 80) {
            eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_DENIED,
                    EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
            return ErrorResponse.buildErrorResponse(SerenityCode.INSUFFICIENT_RESOURCES);
        }

        // The endpoint link in the DataInterface is the URL of this POST request itself.
        URI endpoint = uri.getRequestUri();

        // The random id goes into both links and the DataSession, and every later call looks the
        // session up by it.
        String sessionId = UUID.randomUUID().toString();
        URI sessionLink = buildSessionUri(sessionId, deviceId, dataSourceId);
        URI sessionDataLink = buildSessionDataUri(sessionId, deviceId, dataSourceId);

        DataInterface dataInterface = DataInterface.builder()
                .protocol(StreamProtocolEnum.MJPEG_PULL)
                .addLinks(DataInterface.Rel.ENDPOINT, endpoint)
                .multicast(false)
                .build();

        // Live permission is evaluated once here and stored in the DataSession, not re-checked on
        // each poll.
        boolean authorizedForLive = MjpegPullCommon.isAuthorizedForLive(auth, dataSourceId);

        DataSession ds = MjpegPullCommon.createDataSession(
                dataSourceId,
                newSession,
                dataInterface,
                sessionId,
                authorizedForLive,
                sessionLink,
                sessionDataLink);

        // The last argument is the inverse of the full-frame-rate flag: when the flag is absent or
        // false the factory receives true, and only an explicit true passes false.
        TranscodingMjpegSession session = sessionFactory.createSession(
                deviceId,
                dataSourceId,
                newSession.getSystemId(),
                newSession.getTime(),
                newSession.getOverlays().orElseGet(ImmutableList::of),
                ds,
                !newSession.isFullFrameRate().orElse(false)
        );

        // From here the session can be reached through the /{id} and /data/{id} calls.
        sessionManager.addSession(session);

        // The first patch sets normal speed and the requested start time, or null when the request
        // gave no time.
        session.patch(DataSession.Patch.builder()
                .speed(1.0D)
                .time(newSession.getTime().orElse(null))
                .build());
        MjpegPullCommon.streamViewStarted(eventReporting, dataSourceId, newSession);
        // Answers 201 Created with the session link as its location and the DataSession as its
        // body.
        return Response.created(sessionLink)
                .entity(session.getSession())
                .type("application/vnd.meldavik.resource+json")
                .build();
    }

    @GET
    @NoCompress
    @Produces("image/jpeg")
    @Path("/data/{id}")
    public Response getData(@PathParam("id") String id) {
        // A missing session raises a plain JAX-RS NotFoundException here, not the
        // SerenityPreconditions not-found check the other calls use.
        TranscodingMjpegSession session = sessionManager.getSession(id, TranscodingMjpegSession.class)
                .orElseThrow(NotFoundException::new);

        session.refresh();

        // Holding the session's monitor keeps the readiness check and getJpeg under one lock; this
        // excludes only other code that also locks this session object.
        synchronized (session) {
            if (session.isReady()) {
                WrappedBuffer buf = session.getJpeg();
                // A buffer without a time reference is stamped with the current time.
                DateTime timeStamp = buf.getTimeReferenceOpt().orElseGet(DateTime::now);

                LOG.debug("Returning jpeg {} from {}", timeStamp, id);

                // The body streams the buffer's readable bytes, and the frame time goes into the
                // X-Resource-Timestamp header.
                return Response.ok(new ByteBufInputStream(buf.getBufferForRead()), "image/jpeg")
                        .header("X-Resource-Timestamp", timeStamp)
                        .build();
            } else if (session.isEndOfStream()) {
                LOG.info("Returning end of stream for {}", id);
                return ErrorResponse.buildErrorResponse(SerenityCode.END_OF_STREAM);
            } else {
                // This is reached when the session is neither ready nor at end of stream.
                return ErrorResponse.buildErrorResponse(SerenityCode.EDGE_OF_STREAM);
            }
        }
    }

    /**
     * Keeps a session alive on request; it needs only READ permission and returns no body.
     */
    @POST
    @Path("/{id}")
    public void refresh(@PathParam("id") String id) {
        TranscodingMjpegSession mjpegSession = SerenityPreconditions.checkIsPresent(
                sessionManager.getSession(id, TranscodingMjpegSession.class), SerenityPreconditions.NotFound);
        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                        mjpegSession.getSession(),
                        mjpegSession.getSessionId(),
                        mjpegSession.getOwner().map(UserInfo::getId),
                        CrudOperationEnum.READ));

        mjpegSession.refresh();
    }

    /**
     * This is a POST on the data path, unlike the GET that fetches a frame; READ permission is
     * enough, and the session is refreshed before jumping to live.
     */
    @POST
    @Path("/data/{id}")
    public void jumpToLive(@PathParam("id") String id) {
        TranscodingMjpegSession mjpegSession = SerenityPreconditions.checkIsPresent(
                sessionManager.getSession(id, TranscodingMjpegSession.class), SerenityPreconditions.NotFound);

        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.DATA_SESSION,
                        mjpegSession.getSession(),
                        mjpegSession.getSessionId(),
                        mjpegSession.getOwner().map(UserInfo::getId),
                        CrudOperationEnum.READ));

        mjpegSession.refresh();
        mjpegSession.jumpToLive();
    }

    /**
     * Returns the stored DataSession after a READ check and a refresh.
     */
    @GET
    @Path("/{id}")
    public DataSession get(@PathParam("id") String id) {

        TranscodingMjpegSession mjpegSession = SerenityPreconditions.checkIsPresent(
                sessionManager.getSession(id, TranscodingMjpegSession.class), SerenityPreconditions.NotFound);

        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.DATA_SESSION, mjpegSession.getSession(),
                        mjpegSession.getSessionId(),
                        mjpegSession.getOwner().map(UserInfo::getId),
                        CrudOperationEnum.READ));

        mjpegSession.refresh();

        return mjpegSession.getSession();
    }

    /**
     * Needs DELETE permission; the session is removed from the manager by id, and the stop event
     * uses the data source id of the object still held here.
     */
    @DELETE
    @Path("/{id}")
    public void delete(@PathParam("id") String id) {
        TranscodingMjpegSession mjpegSession = SerenityPreconditions.checkIsPresent(
                sessionManager.getSession(id, TranscodingMjpegSession.class), SerenityPreconditions.NotFound);

        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.DATA_SESSION, mjpegSession.getSession(),
                        mjpegSession.getSessionId(), mjpegSession.getOwner().map(UserInfo::getId),
                        CrudOperationEnum.DELETE));

        LOG.info("Deleting session {}", mjpegSession.getSession());
        sessionManager.removeSession(id);
        MjpegPullCommon.streamViewStopped(eventReporting, mjpegSession.getDataSourceId());
    }

    /**
     * Needs UPDATE permission; like getData, it answers a missing session with a plain
     * NotFoundException.
     */
    @PATCH
    @Path("/{id}")
    @Consumes("application/vnd.meldavik.patch+json")
    public void patch(@PathParam("id") String id, DataSession.Patch patch) {

        TranscodingMjpegSession mjpegSession = sessionManager.getSession(id, TranscodingMjpegSession.class)
                .orElseThrow(NotFoundException::new);

        SerenityPreconditions.checkAuthorization(
                auth.isPermissible(ResourceTypeEnum.DATA_SESSION, mjpegSession.getSession(),
                        mjpegSession.getSessionId(), mjpegSession.getOwner().map(UserInfo::getId),
                        CrudOperationEnum.UPDATE));

        LOG.debug("Patching session {} {}", id, patch);

        // The session is refreshed before the patch is applied.
        mjpegSession.refresh();
        mjpegSession.patch(patch);
    }

    /**
     * Template values fill version, device_id, data_source_id and id in that order, so session
     * "abc" on device "d1" and source "s1" yields /system/<version>/mjpeg/d1/s1/data/abc.
     */
    public static URI buildSessionDataUri(String sessionId, String deviceId, String dataSourceId) {
        return UriBuilder.fromPath("/system/{version}/mjpeg/{device_id}/{data_source_id}")
                .path("/data/{id}")
                .build(RequestContext.getVersion(), deviceId, dataSourceId, sessionId);
    }

    /**
     * Fills the same template without the data segment, so the example ids give
     * /system/<version>/mjpeg/d1/s1/abc.
     */
    public static URI buildSessionUri(String sessionId, String deviceId, String dataSourceId) {
        return UriBuilder.fromPath("/system/{version}/mjpeg/{device_id}/{data_source_id}")
                .path("/{id}")
                .build(RequestContext.getVersion(), deviceId, dataSourceId, sessionId);
    }
}
