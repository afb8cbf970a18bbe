/*
 * Implements an RTSP client that carries RTSP over a WebSocket. inititialize opens the connection
 * with base64 credential headers, waits up to a minute for the upgrade and up to a second for a
 * first frame, then checks the connection is still open. When the socket connects,
 * WebSocketConnection builds two channels on the same session. inbound feeds received frames
 * through InnerHandler and interleavedHandler, and the inherited channel sends written bytes as
 * binary frames through InnerOutboundHandler. gotPing, set by socket callbacks and awaited during
 * initialization, signals the handshake.
 */
package com.meldavik.vms.media.services.wss;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.rtsp.client.BaseRtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspChannelInitializer;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.vms.util.StringUtils;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WssRtspClient extends BaseRtspClient {

    private static final Logger LOG = LoggerFactory.getLogger(WssRtspClient.class);
    private WebSocketConnection connection;
    private WebSocketClient client;
    /**
     * Set by the first frame, a close or an error, and never reset to false.
     */
    private boolean gotPing = false;
    private WebSocketChannel inbound;

    public WssRtspClient(WebSocketClient client, URI uri, Credentials creds) {
        super(uri, creds);
        this.client = client;
    }

    public void inititialize() throws RtspClientException {
        // If any step throws before tx.end, the rollback action runs close, so a failed attempt
        // releases the session.
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            connection = new WebSocketConnection();
            tx.registerRollbackAction(this::close);
            ClientUpgradeRequest connectionRequest = new ClientUpgradeRequest();
            // Header names and base64 encoding match what the server's onConnect decodes.
            creds.ifPresent(credentials -> {
                connectionRequest.setHeader("X-Serenity-User", StringUtils.base64Encode(credentials.getUsername()));
                connectionRequest.setHeader("X-Serenity-Password", StringUtils.base64Encode(credentials.getPassword()));
            });
            // Waits at most one minute for the upgrade; a timeout surfaces as RtspClientException.
            client.connect(connection, targetUri, connectionRequest).get(1, TimeUnit.MINUTES);
            // awaitPing returns after one second even without a frame, so the state check below
            // rejects a dead connection; a close also sets gotPing, so it ends the wait at once
            // and then fails this check.
            connection.awaitPing();
            Preconditions.checkState(isConnected(), "Connection closed by remote host");
            LOG.debug("Successfully connected to RTSP server at '{}'", endpoint);
            tx.end();
        } catch (TimeoutException | IOException | InterruptedException | ExecutionException ex) {
            throw new RtspClientException(ex);
        }
    }

    private class InnerOutboundHandler extends ChannelOutboundHandlerAdapter {
        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (msg instanceof ByteBuf) {
                ByteBuf buf = (ByteBuf) msg;
                if (LOG.isDebugEnabled()) {
                    // Mark and reset restore the reader index after logging, so the full message
                    // is still sent.
                    buf.markReaderIndex();
                    String dataAsString = IOUtils.toString(new ByteBufInputStream(buf), StandardCharsets.UTF_8);
                    LOG.debug("Got outbound data: {}", dataAsString);
                    buf.resetReaderIndex();
                }
                try {
                    // The buffer is released even if sending throws; the promise is completed only
                    // when sendBytes returns normally.
                    connection.getRemote().sendBytes(buf.nioBuffer());
                } finally {
                    buf.release();
                }
                promise.setSuccess();
            } else {
                // Anything other than a ByteBuf passes down the pipeline unchanged.
                super.write(ctx, msg, promise);
            }
        }
    }

    @WebSocket
    public class WebSocketConnection extends WebSocketAdapter {

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            super.onWebSocketClose(statusCode, reason);
            // channel is the inherited outbound channel and is still null if the socket never
            // connected.
            if (channel != null) {
                channel.close();
            }
            LOG.debug("{} closed", targetUri);
            onRecvPing();
            // Pending callbacks fail with the status and reason, for example "Channel closed -
            // 1008 - Unauthorized" when the server rejects the credentials.
            wakeCallbacksWithoutResponse(new RuntimeException(String.format("Channel closed - %d - %s", statusCode, reason)));
        }

        public void onWebSocketError(Throwable cause) {
            onRecvPing();
            wakeCallbacksWithoutResponse(cause);
        }

        @Override
        public void onWebSocketConnect(Session sess) {
            super.onWebSocketConnect(sess);
            LOG.debug("{} connected", targetUri);
            // Only the inbound channel gets the interleaved handler; the outbound initializer
            // below passes null for it.
            RtspChannelInitializer initializer = new RtspChannelInitializer(new InnerHandler(), interleavedHandler);
            inbound = new WebSocketChannel(new WebSocketChanneld(endpoint.toString() + "Inbound"),
                    sess, initializer);
            initializer = new RtspChannelInitializer(new InnerOutboundHandler(), null);
            channel = new WebSocketChannel(new WebSocketChanneld(endpoint.toString() + "Outbound"), sess, initializer);
        }


        public void onWebSocketBinary(byte[] payload, int offset, int length) {
            // Frames starting with '$' carry interleaved binary data, so they are not logged as
            // text.
            if (LOG.isDebugEnabled() && payload[offset] != '$') {
                LOG.debug("Got data from {}: {}", endpoint, new String(payload, offset, length, StandardCharsets.UTF_8));
            }
            inbound.writeInbound(Unpooled.wrappedBuffer(payload, offset, length));
            if (!gotPing) {
                onRecvPing();
            }
        }

        public void onWebSocketText(String message) {
            LOG.debug("Got text message from {}: [{}]", endpoint, message);
            String trimmed = message.trim();
            // Whitespace-only text, such as the server's single-space keep-alive, only counts as a
            // ping; other text goes to the decoder untrimmed, as UTF-8 bytes.
            if (!trimmed.isEmpty()) {
                byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                onWebSocketBinary(bytes, 0, bytes.length);
            } else if (!gotPing) {
                onRecvPing();
            }
        }

        private synchronized void onRecvPing () {
            gotPing = true;
            this.notifyAll();
        }

        private synchronized void awaitPing() throws InterruptedException {
            // The loop waits again with timer.waitMillis() after early wakeups, until gotPing is
            // set or one second has passed.
            Timer timer = Timer.createStarted(1, TimeUnit.SECONDS);
            while (!gotPing && !timer.hasExpired()) {
                this.wait(timer.waitMillis());
            }
        }
    }

    @Override
    public void close() {
        // super.close runs first; then the connection's session is closed if one exists.
        Suppressor.start()
                .doSuppressed(super::close)
                .doSuppressed(() -> {
                    // Read once: a close from the server can clear the session at any moment.
                    final Session session = connection != null ? connection.getSession() : null;
                    if (session != null) {
                        session.close();
                    }
                })
                .finish();
        LOG.debug("Successfully disconnected RTSP client from '{}'", endpoint);
    }

    @Override
    public WssRtspClient clone() {
        // The clone shares the WebSocket client, URI and credentials but is not connected;
        // inititialize must be called on it.
        return new WssRtspClient(client, targetUri, creds.orElse(null));
    }
}
