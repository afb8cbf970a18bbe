package com.meldavik.stargate.media.rtsp.server;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the RTSP requests of one connection: marks each request with the channel and the
 * addresses ({@link ServerRequestAttrs}), works out the response on the response pool (handlers
 * may block on cameras and recorders, which must not stall the event loop), and writes it back
 * with the request's CSeq. Exceptions become responses: an {@link RtspServerException} gives its
 * status, anything else 500 Internal Server Error.
 */
public class RtspServerHandler extends SimpleChannelInboundHandler<RtspRequest> {
    private static final Logger LOG = LoggerFactory.getLogger(RtspServerHandler.class);
    private static final String RTSP_SCHEME = "rtsp";

    private final IRtspRequestHandler handler;
    private final ExecutorService responseCalculatorPool;

    public RtspServerHandler(IRtspRequestHandler handler, ExecutorService responseCalculatorPool) {
        this.handler = handler;
        this.responseCalculatorPool = responseCalculatorPool;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RtspRequest request) throws URISyntaxException {
        if (request.decoderResult().isFailure()) {
            LOG.debug("Undecodable request from {}", ctx.channel().remoteAddress(), request.decoderResult().cause());
            write(ctx, request, RtspResponse.builder(RtspResponseStatuses.BAD_REQUEST).build());
            return;
        }
        request.setAttribute(ServerRequestAttrs.CHANNEL, ctx.channel());
        request.setAttribute(ServerRequestAttrs.REMOTE_ADDRESS, ctx.channel().remoteAddress());
        request.setAttribute(ServerRequestAttrs.LOCAL_ADDRESS, ctx.channel().localAddress());
        // A URI without scheme and host ("/live?...") is taken as addressed to the host and port
        // the client connected to, so handlers can read every URI the same way.
        if (!request.uri().isAbsolute() && ctx.channel().localAddress() instanceof InetSocketAddress
                && request.uri().getPath() != null && request.uri().getPath().startsWith("/")) {
            InetSocketAddress local = (InetSocketAddress) ctx.channel().localAddress();
            request.setUri(new URI(RTSP_SCHEME, null, local.getHostString(), local.getPort(),
                    request.uri().getPath(), request.uri().getQuery(), null));
        }
        try {
            responseCalculatorPool.execute(() -> write(ctx, request, respond(request)));
        } catch (RejectedExecutionException e) {
            write(ctx, request, RtspResponse.builder(RtspResponseStatuses.SERVICE_UNAVAILABLE).build());
        }
    }

    /**
     * The handler's answer to the request, or the response an exception stands for.
     */
    RtspResponse respond(RtspRequest request) {
        LOG.debug("{} {}", request.method(), request.uri());
        try {
            Optional<RtspResponse> early = handler.beforeHandle(request);
            if (early.isPresent()) {
                return early.get();
            }
            return dispatch(request);
        } catch (Exception e) {
            Exception filtered = handler.filterThrownException(request, e);
            if (filtered instanceof RtspServerException) {
                HttpResponseStatus status = ((RtspServerException) filtered).getStatus();
                LOG.debug("{} {} answered {}: {}", request.method(), request.uri(), status, filtered.getMessage());
                return RtspResponse.builder(status).build();
            }
            LOG.warn("Failed to handle {} {}", request.method(), request.uri(), filtered);
            return RtspResponse.builder(RtspResponseStatuses.INTERNAL_SERVER_ERROR).build();
        }
    }

    private RtspResponse dispatch(RtspRequest request) throws Exception {
        HttpMethod method = request.method();
        if (RtspMethods.OPTIONS.equals(method)) {
            return handler.handleOptions(request);
        } else if (RtspMethods.DESCRIBE.equals(method)) {
            return handler.handleDescribe(request);
        } else if (RtspMethods.ANNOUNCE.equals(method)) {
            return handler.handleAnnounce(request);
        } else if (RtspMethods.SETUP.equals(method)) {
            return handler.handleSetup(request);
        } else if (RtspMethods.PLAY.equals(method)) {
            return handler.handlePlay(request);
        } else if (RtspMethods.PAUSE.equals(method)) {
            return handler.handlePause(request);
        } else if (RtspMethods.TEARDOWN.equals(method)) {
            return handler.handleTeardown(request);
        } else if (RtspMethods.GET_PARAMETER.equals(method)) {
            return handler.handleGetParameter(request);
        } else if (RtspMethods.SET_PARAMETER.equals(method)) {
            return handler.handleSetParameter(request);
        } else if (RtspMethods.REDIRECT.equals(method)) {
            return handler.handleRedirect(request);
        } else if (RtspMethods.RECORD.equals(method)) {
            return handler.handleRecord(request);
        }
        throw new MethodNotValidException("Unknown method " + method);
    }

    private void write(ChannelHandlerContext ctx, RtspRequest request, RtspResponse response) {
        FullHttpResponse out = new DefaultFullHttpResponse(response.version(), response.status(),
                Unpooled.copiedBuffer(response.getContent()));
        out.headers().set(response.headers());
        request.getCSeq().ifPresent(cseq -> out.headers().set(RtspHeaderNames.CSEQ, cseq));
        if (out.content().isReadable()) {
            out.headers().set(RtspHeaderNames.CONTENT_LENGTH, out.content().readableBytes());
        }
        LOG.trace("Response to {} {}: {}", request.method(), request.uri(), response);
        ctx.writeAndFlush(out).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOG.debug("Closing RTSP connection from {}", ctx.channel().remoteAddress(), cause);
        ctx.close();
    }
}
