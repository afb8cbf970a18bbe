package com.meldavik.vms.media.services.wss;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Sends the bytes written out of a channel to a WebSocket session as binary frames; other messages
 * pass on unchanged.
 */
public class SendToWebSocketSession extends ChannelOutboundHandlerAdapter {

    private final Session session;

    public SendToWebSocketSession(Session session) {
        this.session = session;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof ByteBuf) {
            ByteBuf buf = (ByteBuf) msg;
            try {
                session.getRemote().sendBytes(buf.nioBuffer());
                promise.setSuccess();
            } catch (Exception e) {
                promise.setFailure(e);
            } finally {
                ReferenceCountUtil.release(buf);
            }
        } else {
            super.write(ctx, msg, promise);
        }
    }
}
