/*
 * Wraps a Jetty websocket client that connects to one URI, decodes each non-blank text message
 * from JSON into T and hands it to a MessageListener. The inner WebSocketConnection receives
 * Jetty's callbacks, records state, error and a ping flag, and wakes waiters through its own
 * monitor. The constructor starts the Jetty client and blocks up to one minute for the connection,
 * closing everything and rethrowing if that fails. awaitPing blocks until a blank message arrives
 * or the connection closes or errors; close shuts the session and then stops and destroys the
 * Jetty client.
 */
package com.meldavik.vms.http.websocket;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketClient<T> implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(WebSocketClient.class);
    /**
     * One mapper is shared by every instance and is used only to read incoming messages into
     * clazz.
     */
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    private org.eclipse.jetty.websocket.client.WebSocketClient client;
    private WebSocketConnection connection;
    private MessageListener<T> messageListener;
    private Class<T> clazz;

    public interface MessageListener<T> {

        void onMessage(T message);

        void onError(Throwable error);

        void onDisconnect();
    }

    public static enum WebSocketConnectionState {
        CONNECTING,
        CONNECTED,
        CLOSED,
        ERROR
    }

    @WebSocket
    public class WebSocketConnection implements Resource {

        /**
         * Written from Jetty callback threads and read by getState, getConnectionState and
         * awaitPing.
         */
        protected WebSocketConnectionState state = WebSocketConnectionState.CONNECTING;
        protected Throwable error = null;
        /**
         * Never reset, so once one ping has arrived every later awaitPing returns at once.
         */
        protected boolean gotPing = false;
        private Session session;

        @OnWebSocketClose
        public void onClose(int statusCode, String reason) {
            LOG.debug("Connection closed: {} - {}", statusCode, reason);
            // notifyAll wakes threads in awaitPing so they see CLOSED and return instead of
            // waiting forever.
            synchronized (this) {
                state = WebSocketConnectionState.CLOSED;
                notifyAll();
            }
            messageListener.onDisconnect();
        }

        @OnWebSocketConnect
        public void onConnect(Session session) {
            this.session = session;
            LOG.debug("Got connect: {}", session.getRemoteAddress());
            state = WebSocketConnectionState.CONNECTED;
        }

        @OnWebSocketMessage
        public void onMessage(String message) {
            LOG.trace("Got a new Message {}", message);
            message = message.trim();
            // A message of only whitespace, such as "  ", trims to empty and is handled as a ping
            // rather than parsed.
            if (!message.isEmpty()) {
                try {
                    messageListener.onMessage(mapper.readValue(message, clazz));
                } catch (IOException e) {
                    // A mapping failure is passed to the listener's onError, but the connection
                    // state is left as it is.
                    LOG.warn("Could not map websocket message {}", message, e);
                    messageListener.onError(e);
                }
            } else {
                // a blank message counts as a ping
                synchronized (this) {
                    gotPing = true;
                    notifyAll();
                }
            }
        }

        @OnWebSocketError
        public void onError(Throwable cause) {
            // Storing the cause and notifying under the monitor lets a waiter in awaitPing wake
            // and then read the error through getError.
            synchronized (this) {
                state = WebSocketConnectionState.ERROR;
                error = cause;
                notifyAll();
            }
            messageListener.onError(cause);
        }

        @Override
        public void close() {
            if (session != null) {
                session.close();
            }
        }

        public WebSocketConnectionState getState() {
            return state;
        }

        public Optional<Throwable> getError() {
            return Optional.ofNullable(error);
        }

        private synchronized void awaitPing() throws InterruptedException {
            // The condition is rechecked after each wake because the same notifyAll serves pings,
            // closes and errors alike.
            while (!gotPing && state != WebSocketConnectionState.CLOSED
                    && state != WebSocketConnectionState.ERROR) {
                wait();
            }
        }
    }

    public WebSocketClient(URI uri, MessageListener<T> messageListener, Class<T> clazz) throws Exception {
        this.messageListener = messageListener;
        this.clazz = clazz;
        LOG.debug("Connecting web socket to {}", uri);
        this.connection = new WebSocketConnection();
        this.client = new org.eclipse.jetty.websocket.client.WebSocketClient(new SslContextFactory(true));

        try {
            client.start();
            // If the connect does not complete within one minute, get throws a TimeoutException,
            // which the catch below handles like any other failure.
            client.connect(connection, uri).get(1, TimeUnit.MINUTES);
        } catch (Exception e) {
            // Releases the already-started client before the exception propagates to the caller.
            close();
            throw e;
        }
    }

    /**
     * @return current connection state of this client
     */
    public WebSocketConnectionState getConnectionState() {
        return connection.state;
    }

    /**
     * Sends a message asynchronously.
     *
     * @param string can be any string but needs to be deserializable in the
     *               target stream service end.
     * @return a future that completes once the message has been sent
     */
    public Future<Void> sendMessageAsync(String string) {
        // session is set only in onConnect, which has run by the time the constructor's connect
        // future has completed.
        return connection.session.getRemote().sendStringByFuture(string);
    }

    @Override
    public void close() {
        // Closes the session first, then stops and destroys the Jetty client, each step passed to
        // the Suppressor rather than called directly.
        Suppressor.start()
                .doSuppressed(connection::close)
                .doSuppressed(client::stop)
                .doSuppressed(client::destroy)
                .finish();
    }

    public void awaitPing() throws InterruptedException {
        connection.awaitPing();
    }
}
