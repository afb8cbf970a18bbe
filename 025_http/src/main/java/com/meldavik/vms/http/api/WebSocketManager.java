package com.meldavik.vms.http.api;

/**
 * Main restlet path that is used for web sockets
 *
 */
public interface WebSocketManager
{
   /**
    * Fixed path for web socket connections, with a leading slash.
    */
   public static final String WEB_SOCKET_PATH = "/websocket";

   /**
    * Sets the event handler for websockets.
    * @param handler the event handler for web sockets.
    */
   public void setHandler(Object handler);
}
