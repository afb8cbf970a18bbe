/*
 * Wraps a WebSocketClient that decodes incoming messages as Events and forwards them to the
 * caller's listener. Every open instance sits in one static list. A daemon thread started at class
 * load sends a single space to each connected instance every 30 seconds, the first after 30, to
 * keep idle connections open. close() takes an instance out of that list and stops its events from
 * reaching the listener.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.meldavik.vms.http.websocket.WebSocketClient;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClientException;
import com.meldavik.vms.serenity.types.Events;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class SerenityWebSocketClientImpl implements SerenityWebSocketClient {
	private static final int KEEPALIVE_INTERVAL_SECS = 30;

	/**
	 * A copy-on-write list lets the keep-alive loop iterate while constructors and close() add and
	 * remove entries.
	 */
	private static final List<WebSocketClient<Events>> clients = new CopyOnWriteArrayList<>();

	static {
		Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r);
			// A daemon thread, so the scheduler never keeps the JVM running on its own.
			t.setDaemon(true);
			return t;
		}).scheduleAtFixedRate(SerenityWebSocketClientImpl::sendKeepAlive,
		                       KEEPALIVE_INTERVAL_SECS,
		                       KEEPALIVE_INTERVAL_SECS,
		                       TimeUnit.SECONDS);
	}

	private final WebSocketClient<Events> client;
	private AtomicBoolean closed = new AtomicBoolean(false);

    SerenityWebSocketClientImpl(URI uri, SerenityWebSocketClient.MessageListener listener) {
		try {
			this.client = new WebSocketClient<Events>(uri, new WebSocketClient.MessageListener<Events>() {
				@Override
				public void onMessage(Events events) {
					// Messages arriving after close() are dropped; errors and disconnects are
					// still forwarded.
					if (!closed.get()) {
						listener.onEvents(events);
					}
				}

				@Override
				public void onError(Throwable t) {
					listener.onError(t);
				}

				@Override
				public void onDisconnect() {
					listener.onDisconnect();
				}
			}, Events.class);

			clients.add(client);
			// Only listeners that are EventsListener hear onConnected, called right after setup
			// succeeds.
			if (listener instanceof SerenityWebSocketClient.EventsListener) {
				((SerenityWebSocketClient.EventsListener) listener).onConnected();
			}
		} catch (Exception ex) {
			// Any failure here, including one thrown from the listener's onConnected, surfaces as
			// SerenityWebSocketClientException.
			throw new SerenityWebSocketClientException("Could not create websocket connection", ex);
		}
	}

    @Override
	public void close() {
		// The flag is set first, so messages racing with the shutdown are not delivered.
		closed.set(true);
		clients.remove(client);
		client.close();
	}

	private static void sendKeepAlive() {
		for (WebSocketClient<Events> client : clients) {
			if (client.getConnectionState() == WebSocketClient.WebSocketConnectionState.CONNECTED) {
				try {
					// A failure on one client leaves the loop going for the rest.
					client.sendMessageAsync(" ");
				} catch (Exception ignore) {
					// Keep-alive send failures are ignored.
				}
			}
		}
	}

	@Override
	public void awaitPing() throws InterruptedException {
		client.awaitPing();
	}
}
