package com.meldavik.vms.media.services.wss;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelOutboundHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.websocket.api.Session;

/**
 * A Netty channel over one WebSocket session: what arrives on the session is written in with
 * {@code writeInbound}, and the handlers send what goes out to the session (see
 * {@link SendToWebSocketSession}). Closing the channel closes the session.
 * <p>
 * The outbound-only handlers are put at the head of the pipeline, in the order given, and the
 * others after them, in the order given: whatever an inbound handler writes, with its context or
 * with the channel, passes every outbound handler. So (decoder, request handler, sender, encoder)
 * decodes what arrives, hands it to the request handler, and encodes and sends its answers.
 */
public class WebSocketChannel extends EmbeddedChannel {

    private final Session session;

    public WebSocketChannel(WebSocketChanneld id, Session session, ChannelHandler... handlers) {
        super(id, outboundFirst(handlers));
        this.session = session;
    }

    private static ChannelHandler[] outboundFirst(ChannelHandler... handlers) {
        List<ChannelHandler> ordered = new ArrayList<>();
        List<ChannelHandler> others = new ArrayList<>();
        for (ChannelHandler handler : handlers) {
            if (handler instanceof ChannelOutboundHandler && !(handler instanceof ChannelInboundHandler)) {
                ordered.add(handler);
            } else {
                others.add(handler);
            }
        }
        ordered.addAll(others);
        return ordered.toArray(new ChannelHandler[0]);
    }

    public Session getSession() {
        return session;
    }

    /**
     * The WebSocket's own addresses, which the RTSP server hands its handlers as the request's
     * local and remote address (none while the channel is still being built).
     */
    @Override
    protected SocketAddress localAddress0() {
        return session == null ? null : session.getLocalAddress();
    }

    @Override
    protected SocketAddress remoteAddress0() {
        return session == null ? null : session.getRemoteAddress();
    }

    @Override
    protected void doClose() throws Exception {
        super.doClose();
        if (session.isOpen()) {
            session.close();
        }
    }
}
