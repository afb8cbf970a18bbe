package com.meldavik.vms.http;

import com.meldavik.vms.http.api.WebSocketManager;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket servlet that gives every connection to one handler: an object with Jetty's
 * WebSocket annotations, which tells its sessions apart itself. The handler is set while its owner
 * runs and cleared when it stops; without one, upgrade requests are refused with 503.
 */
public class JudiWebSocketServlet extends WebSocketServlet implements WebSocketManager {

    private static final Logger LOG = LoggerFactory.getLogger(JudiWebSocketServlet.class);

    private volatile Object handler;

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.setCreator(this::createWebSocket);
    }

    private Object createWebSocket(ServletUpgradeRequest request, ServletUpgradeResponse response) {
        Object current = handler;
        if (current == null) {
            try {
                response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "No WebSocket handler");
            } catch (IOException ex) {
                LOG.debug("Failed to refuse WebSocket upgrade of {}", request.getRequestURI(), ex);
            }
        }
        return current;
    }

    @Override
    public void setHandler(Object handler) {
        this.handler = handler;
    }
}
