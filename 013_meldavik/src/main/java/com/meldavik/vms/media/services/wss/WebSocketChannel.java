package com.meldavik.vms.media.services.wss;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;

import org.eclipse.jetty.websocket.api.Session;

/**
 * A Netty channel over one WebSocket session: what arrives on the session is written in with
 * {@code writeInbound}, and the handlers send what goes out to the session (see
 * {@link SendToWebSocketSession}). Closing the channel closes the session.
 */
public class WebSocketChannel extends EmbeddedChannel {

    private final Session session;

    public WebSocketChannel(WebSocketChanneld id, Session session, ChannelHandler... handlers) {
        super(id, handlers);
        this.session = session;
    }

    public Session getSession() {
        return session;
    }

    @Override
    protected void doClose() throws Exception {
        super.doClose();
        if (session.isOpen()) {
            session.close();
        }
    }
}
