/*
 * Jetty WebSocket endpoint that hands each text message to an EventsMessageManager and runs a task
 * supplied by its creator whenever the connection closes. Connect and error events are only
 * logged.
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

@WebSocket
public class EventsListenerSocket {

  private static final Logger LOG = LoggerFactory.getLogger(EventsListenerSocket.class);

  private EventsMessageManager eventsMessageHandler;
  /**
   * Runs on every close callback.
   */
  private Runnable onCloseTask;

  public EventsListenerSocket(EventsMessageManager eventsMessageHandler, Runnable onCloseTask) {
    this.eventsMessageHandler = eventsMessageHandler;
    this.onCloseTask = onCloseTask;
  }

  @OnWebSocketClose
  public void onClose(int statusCode, String reason) {
    LOG.info("Connection closed: {} - {}", statusCode, reason);
    onCloseTask.run();
  }

  @OnWebSocketConnect
  public void onConnect(Session session) {
    LOG.info("Got connect: {}", session);
  }

  @OnWebSocketMessage
  public void onMessage(String message) {
    LOG.info("Got a new Message {}", message);
    try {
      // Exceptions from the handler are logged and not passed back to Jetty.
      eventsMessageHandler.handleMessage(message);
    } catch (Exception ex) {
      LOG.warn("Exception Occured while processing the message {}", ex);
    }
  }

  @OnWebSocketError
  public void onError(Throwable cause) {
    // Only the error message is logged; onCloseTask runs only from onClose.
    LOG.warn("Error " + cause.getMessage());
  }

}
