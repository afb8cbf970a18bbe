/*
 * Rewrites the URI of each RTSP request that arrives over a WebSocket before normal RTSP server
 * handling sees it. channelRead0 replaces the request's URI with the result of preprocessUri and
 * then delegates to the parent handler. For a wss URI, an rtsp_uri query parameter takes priority:
 * its value is decoded if needed and given the incoming request's scheme, host and port. Without
 * it, a ws_real_path parameter replaces only the path. Any other URI passes through unchanged,
 * with a warning.
 */
package com.meldavik.vms.media.services.wss;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.server.IRtspRequestHandler;
import com.meldavik.stargate.media.rtsp.server.RtspServerHandler;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.network.UriEmbedUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketRtspServerHandler extends RtspServerHandler {

    /**
     * Query parameter whose first value becomes the new path; it is only consulted when no
     * rtsp_uri parameter is present.
     */
    public static final String WS_REAL_PATH = "ws_real_path";
    private static final Logger LOG = LoggerFactory.getLogger(WebSocketRtspServerHandler.class);

    public WebSocketRtspServerHandler(IRtspRequestHandler handler, ExecutorService responseCalculatorPool) {
        super(handler, responseCalculatorPool);
        LOG.debug("Creating WSS RTSP request handler");
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RtspRequest request) throws URISyntaxException {
        URI processRtspUri = preprocessUri(request);
        // The URI is set on the request itself, so the parent handler and the request handler it
        // wraps both see the rewritten target.
        request.setUri(processRtspUri);
        LOG.debug("Serving WSS streaming request on {}", processRtspUri);
        super.channelRead0(ctx, request);
    }

    private URI preprocessUri(RtspRequest request) throws URISyntaxException {
        URI requestUri = request.uri();
        if (DataInterfaceExpert.isWss(requestUri)) {
            Map<String, List<String>> parameters = new QueryStringDecoder(requestUri).parameters();
            Optional<String> rtspParam = CollectionUtils.firstFrom(parameters.get("rtsp_uri"));
            Optional<String> pathReplacement = CollectionUtils.firstFrom(parameters.get(WS_REAL_PATH));
            if (rtspParam.isPresent()) {
                return UriBuilder.fromUri(UriEmbedUtil.decodeUriIfNeeded(rtspParam.get())).scheme(requestUri.getScheme()).host(requestUri.getHost()).port(requestUri.getPort()).build();
            } else if (pathReplacement.isPresent()) {
                return UriBuilder.fromUri(requestUri).replacePath(pathReplacement.get()).build();
            }
        } else {
            LOG.warn("Received URL with unexpected scheme {}", requestUri.getScheme());
        }
        return requestUri;
    }
}
