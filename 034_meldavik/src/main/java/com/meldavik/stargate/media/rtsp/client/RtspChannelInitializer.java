/*
 * Builds the pipeline of each RTSP client channel: RTSP decoding and encoding, a handler that
 * refuses server-initiated requests, the caller's response handler and an optional
 * interleaved-data adapter. Each SimpleChannelInboundHandler in the chain consumes only its own
 * message type and passes the rest on. As a result, inbound requests stop at
 * InnerRtspRequestHandler, while other messages continue to the response handler and the adapter.
 */
package com.meldavik.stargate.media.rtsp.client;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.netty.RtspResponseDecoder;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspHeaders;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.util.Optional;

public class RtspChannelInitializer extends ChannelInitializer<Channel> {
    /**
     * A null adapter passed to the constructor becomes empty, and the adapter is then simply left
     * out of the pipeline.
     */
    private final Optional<RtspInterleavedPipelineAdapter> interleavedHandler;

    private final ChannelHandler responseHandler;

    public RtspChannelInitializer(ChannelHandler responseHandler, RtspInterleavedPipelineAdapter interleavedHandler) {
        this.interleavedHandler = Optional.ofNullable(interleavedHandler);
        this.responseHandler = responseHandler;
    }

    @Override
    public void initChannel(Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        // An outbound response handler is added before anything else
        if (responseHandler instanceof ChannelOutboundHandler) {
            // Placed nearest the head, so on the outbound path it sees messages after RtspEncoder
            // has encoded them.
            pipeline.addLast(responseHandler);
        }

        pipeline.addLast(new RtspResponseDecoder());
        pipeline.addLast(new RtspEncoder());

        pipeline.addLast(new InnerRtspRequestHandler());

        if (responseHandler instanceof ChannelInboundHandler) {
            // Added after the request handler, so inbound it sees only what
            // InnerRtspRequestHandler passes on.
            pipeline.addLast(responseHandler);
        }

        if (interleavedHandler.isPresent()) {
            // Added last, so it receives the messages the handlers before it leave unconsumed.
            pipeline.addLast(interleavedHandler.get());
        }
    }

    /**
     * Handles RTSP requests (which we do not support acting as a client) by sending back a METHOD_NOT_ALLOWED
     * response.
     */
    private static class InnerRtspRequestHandler
            extends SimpleChannelInboundHandler<RtspRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx,
                                    RtspRequest request) throws Exception {
            // Answers with RTSP/1.0 405 and echoes the request's CSeq when present, so the server
            // can match the refusal; without a CSeq, the reply has none.
            FullHttpResponse response = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.METHOD_NOT_ALLOWED);

            Optional<String> cseqOpt = request.getCSeq();
            if (cseqOpt.isPresent()) {
                response.headers().set(RtspHeaders.Names.CSEQ, cseqOpt.get());
            }

            // Written through the channel rather than the context, so it traverses the whole
            // outbound pipeline, including the encoder.
            ctx.channel().writeAndFlush(response);
        }
    }
}
