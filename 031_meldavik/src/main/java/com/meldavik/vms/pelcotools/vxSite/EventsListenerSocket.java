/*
 * Receives text frames from a Jetty websocket and passes each one to an events message manager,
 * logging any exception instead of letting it escape. Connect and error callbacks only log. Close
 * logs the status and then runs the task given at construction, so the owner can react to a lost
 * connection.
 */
package com.meldavik.vms.pelcotools.vxSite;

import com.meldavik.vms.pelcotools.api.EventsMessageManager;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener for websocket connection which forwards incoming messages to the events message handler.
 */
@WebSocket
public class EventsListenerSocket {
    private static final Logger LOG = LoggerFactory.getLogger(EventsListenerSocket.class);

    private EventsMessageManager eventsMessageHandler;
    private Runnable onCloseTask;

    public EventsListenerSocket(EventsMessageManager eventsMessageHandler, Runnable onCloseTask) {
        this.eventsMessageHandler = eventsMessageHandler;
        this.onCloseTask = onCloseTask;
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        LOG.info("Connection closed: {} - {}", statusCode, reason);
        // Runs on every close, whatever the status code or reason, so the task sees normal and
        // abnormal shutdowns alike.
        onCloseTask.run();
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        LOG.info("Got connect: {}", session);
    }

    @OnWebSocketMessage
    public void onMessage(String message) {
        // A failure while handling one message is only logged here and does not propagate out of
        // the callback.
        try {
            eventsMessageHandler.handleMessage(message);
        } catch (Exception ex) {
            LOG.warn("Exception Occured while processing the message {}", ex);
        }
    }

    @OnWebSocketError
    public void onError(Throwable cause) {
        // Only the cause's message is logged, not its stack trace.
        LOG.warn("Error " + cause.getMessage());
    }
}
