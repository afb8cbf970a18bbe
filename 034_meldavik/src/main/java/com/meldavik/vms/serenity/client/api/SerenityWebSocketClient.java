package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.serenity.types.Events;

import java.io.Closeable;

public interface SerenityWebSocketClient extends Closeable {

    /**
     * Blocks until a ping arrives; interruption is passed on to the caller.
     */
    void awaitPing() throws InterruptedException;

    /**
     * Callbacks for received event batches, errors and disconnection.
     */
    interface MessageListener {
        void onEvents(Events events);

        void onError(Throwable t);

        void onDisconnect();
    }

    /**
     * A message listener that is also told once the socket has connected.
     */
    interface EventsListener extends MessageListener {
        default void onConnected() {
        }
    }
}
