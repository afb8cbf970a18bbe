package com.meldavik.vms.serenity.handler.mjpegpull;

import com.meldavik.vms.auth.api.Authorization;
import com.meldavik.vms.serenity.CrudOperationEnum;
import com.meldavik.vms.serenity.SerenityRelationEnum;
import com.meldavik.vms.serenity.handler.common.RequestContext;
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
import com.meldavik.vms.serenity.types.StreamProtocolEnum;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.UriBuilder;

/**
 * What the MJPEG pull handlers (the stateful VxPro one and the remote proxy) share: the
 * permission checks, the data session they return, the stream view events, and the MJPEG data
 * interface a data source offers.
 */
public final class MjpegPullCommon {

    /** Stateless MJPEG pull, served by MjpegPullHandler. */
    private static final String STATELESS_PATH = "/system/mjpeg/{device_id}/{data_source_id}";
    /** Stateful MJPEG pull, served by the VxPro MjpegPullStatefulHandler. */
    private static final String STATEFUL_PATH = "/system/{version}/mjpeg/{device_id}/{data_source_id}";

    private MjpegPullCommon() {
    }

    /**
     * Creating a session needs DATA_SESSION CREATE and the media permission for what the session
     * starts with: playback when it names a time, live otherwise.
     */
    public static boolean isAuthorizedForSessionCreation(Authorization auth, NewMjpegDataSession newSession,
            String dataSourceId) {
        if (!auth.isPermissible(ResourceTypeEnum.DATA_SESSION, CrudOperationEnum.CREATE)) {
            return false;
        }
        return newSession.getTime().isPresent()
                ? isAuthorizedForPlayback(auth, dataSourceId)
                : isAuthorizedForLive(auth, dataSourceId);
    }

    public static boolean isAuthorizedForLive(Authorization auth, String dataSourceId) {
        return auth.isPermissible(ResourceTypeEnum.MEDIA_LIVE, dataSourceId, CrudOperationEnum.READ);
    }

    private static boolean isAuthorizedForPlayback(Authorization auth, String dataSourceId) {
        return auth.isPermissible(ResourceTypeEnum.MEDIA_PLAYBACK, dataSourceId, CrudOperationEnum.READ);
    }

    /**
     * A patch that sets the time moves the session to playback at that time, or to live when the
     * time is set empty; each needs its media permission. A patch leaving the time alone needs
     * neither.
     */
    public static boolean isAuthorizedForPatchToLiveOrPlayback(Authorization auth, String dataSourceId,
            DataSession.Patch patch) {
        if (!patch.isTimeSet()) {
            return true;
        }
        return patch.getTime().isPresent()
                ? isAuthorizedForPlayback(auth, dataSourceId)
                : isAuthorizedForLive(auth, dataSourceId);
    }

    /**
     * The data session returned for a new MJPEG pull session. The limits advertise accepted
     * ranges: resolution 100 to 4096, speed -128 to 128 with default 1, and quality 1 to 100 with
     * default 1. The live link is given only to callers allowed live access.
     */
    public static DataSession createDataSession(String dataSourceId, NewMjpegDataSession newSession,
            DataInterface dataInterface, String sessionId, boolean authorizedForLive, URI sessionLink,
            URI sessionDataLink) {
        DataSession.Builder builder = DataSession.builder()
                .id(sessionId)
                .systemId(SystemIdProvider.getSystemId())
                .dataInterface(dataInterface)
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
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA, sessionDataLink)
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_DATA_SOURCE,
                        DataSourcesHandler.createUriForDataSourceById(dataSourceId));
        if (authorizedForLive) {
            builder.addLinks(SerenityRelationEnum.MELDAVIK_REL_LIVE, sessionDataLink);
        }
        return builder.build();
    }

    public static void streamViewStarted(EventReporting eventReporting, String dataSourceId,
            NewMjpegDataSession newSession) {
        Map<EventPropertyKey, Object> props = new HashMap<>();
        newSession.getTime().ifPresent(dt -> props.put(EventPropertyKey.TIME, dt));
        props.put(EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
        eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STARTED, props);
    }

    public static void streamViewStopped(EventReporting eventReporting, String dataSourceId) {
        eventReporting.report(InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STOPPED,
                EventPropertyKey.DATA_SOURCE_ID, dataSourceId);
    }

    /**
     * The MJPEG pull data interface of a data source: on VxPro the stateful sessions under the
     * request's version, elsewhere the stateless MJPEG pull. Parent "d1" and source "s1" give
     * /system/mjpeg/d1/s1 (stateless).
     */
    public static DataInterface createDataInterfaceForDatasource(DataSourceInfo dataSource, boolean isVxPro) {
        URI endpoint = isVxPro
                ? UriBuilder.fromPath(STATEFUL_PATH).build(RequestContext.getVersion(),
                        dataSource.getParent().getId(), dataSource.getId())
                : UriBuilder.fromPath(STATELESS_PATH).build(dataSource.getParent().getId(), dataSource.getId());
        return DataInterface.builder()
                .endpoint(endpoint.toString())
                .addLinks(SerenityRelationEnum.MELDAVIK_REL_ENDPOINT, endpoint)
                .protocol(StreamProtocolEnum.MJPEG_PULL)
                .multicast(false)
                .build();
    }
}
