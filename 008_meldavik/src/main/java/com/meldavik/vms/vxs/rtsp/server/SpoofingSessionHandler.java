/*
 * Answers RTSP requests whose path starts with "/stream" without opening any media connection
 * itself. OPTIONS, DESCRIBE, SETUP and TEARDOWN go to RtspSpoofingHelper, while PLAY gets a 302
 * whose Location tells the client where to fetch the media: "/live" for live requests, or a
 * per-data-source playback control path carrying start time and scale. Both redirect targets pass
 * last through makeWebsocketRedirectIfNeeded. The handler keeps no state between requests.
 */
package com.meldavik.vms.vxs.rtsp.server;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.stargate.media.rtsp.server.RtspSpoofingHelper;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.inject.Component;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session handler that does not attempt to start connections, but instead just
 * tells the client how to connect.
 */
@Component
public class SpoofingSessionHandler implements SelectiveRtspHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SpoofingSessionHandler.class);

    /**
     * Empty because the handler holds no connections or other resources to release.
     */
    public void shutdown() {
    }

    @Override
    public RtspResponse handleOptions(RtspRequest req) {
        return RtspSpoofingHelper.handleOptions(req);
    }

    @Override
    public RtspResponse handleDescribe(RtspRequest req) {
        // Only a literal "multicast=true" in the raw query selects multicast; other spellings or
        // values fall back to unicast. A request with no query string is treated as unicast.
        String query = req.uri().getQuery();
        return RtspSpoofingHelper.handleDescribe(req, query != null && query.contains("multicast=true"));
    }

    @Override
    public RtspResponse handleSetup(RtspRequest req) {
        return RtspSpoofingHelper.handleSetup(req);
    }

    @Override
    public RtspResponse handlePlay(RtspRequest req) throws InterruptedException, URISyntaxException, TimeoutException {

        URI uri = req.uri();

        // Each query parameter is reduced to its first value, so "a=1&a=2" reads as "1"; the map
        // is a view over the decoder's result.
        Map<String, String> params = Maps.transformValues(new QueryStringDecoder(uri).parameters(),
                values -> values.get(0));

        if (req.isPlaybackRequest()) {
            return buildPlaybackRedirect(req, params);
        }

        URI redirectUri = UriBuilder.fromUri(uri).replacePath("/live").build();
        redirectUri = makeWebsocketRedirectIfNeeded(params, redirectUri);

        return RtspResponse.builder(RtspResponseStatuses.MOVED_TEMPORARILY).location(redirectUri).build();
    }

    private static URI makeWebsocketRedirectIfNeeded(Map<String, String> params, URI redirectUri) {

        // When DataInterfaceExpert.isWss accepts the target, its path moves into the ws_real_path
        // query parameter and the path becomes "/stream", e.g. /live?x=1 becomes
        // /stream?x=1&ws_real_path=/live.
        if (DataInterfaceExpert.isWss(redirectUri)) {
            redirectUri = UriBuilder.fromUri(redirectUri).replacePath("/stream")
                    .replaceQueryParam("ws_real_path", redirectUri.getPath()).build();
        }

        return redirectUri;
    }

    public static RtspResponse buildPlaybackRedirect(RtspRequest request, Map<String, String> params)
            throws URISyntaxException {

        URI uri = request.uri();

        String dataSourceId = params.get("data_source_id");

        // A missing and an empty data_source_id are both rejected before any URI is built.
        if (Strings.isNullOrEmpty(dataSourceId)) {
            throw new BadRequestException("A source datasource ID was not provided.");
        }

        // Only a clock-type Range supplies the start; with no Range header or any other range
        // type, playback starts at the server's current time.
        DateTime start = request.getRangeAsInst().filter(r -> r.getRangeType() == Range.RangeType.CLOCK)
                .map(Range::startTimeAsDateTime).orElseGet(DateTime::now);

        double scale = request.getScale().orElse(1.0);

        LOG.debug("Playback stream from dataSourceId '{}' for playback time '{}'", dataSourceId, start);

        // build fills {dsid} with the data source ID and the new parameters are appended after the
        // request's own query, e.g. ID "abc", start millis 5000 and scale 2.0 give
        // /control/abc/playback?...&time=5000&scale=2.0.
        URI playbackUri = UriBuilder.fromUri(uri).replacePath("/control/{dsid}/playback")
                .queryParam("time", start.getMillis()).queryParam("scale", scale).build(dataSourceId);

        playbackUri = makeWebsocketRedirectIfNeeded(params, playbackUri);

        return RtspResponse.builder(RtspResponseStatuses.MOVED_TEMPORARILY).location(playbackUri).build();
    }

    @Override
    public RtspResponse handleTeardown(RtspRequest req) {
        return RtspSpoofingHelper.handleGeneric(req);
    }

    @Override
    public boolean handles(RtspRequest req) {
        // Selection is by path prefix alone, so "/streams" also matches while "/live" does not.
        return req.uri().getPath().startsWith("/stream");
    }
}
