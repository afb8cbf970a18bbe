/*
 * Declares the fluent builder for Serenity clients. Every setting method returns a builder, so
 * calls can be chained before build or buildWebSocketClient produces the client. The default
 * methods only reshape their arguments and then delegate to an abstract overload, so an
 * implementation handles a single form of each setting.
 */
package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.serenity.types.Events;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public interface SerenityClientBuilder {
    SerenityClientBuilder credentials(String username, String password, String domain);

    SerenityClientBuilder authToken(String authToken);

    SerenityClientBuilder serenityToken(String serenityToken);

    SerenityClientBuilder as(String alternativeUser);

    /**
     * The priority is folded into the user string itself, so as("user", 3) passes "user;
     * priority=3" to the one-argument form.
     */
    default SerenityClientBuilder as(String alternativeUser, int priority) {
        return as(String.format("%s; priority=%d", alternativeUser, priority));
    }
    
    SerenityClientBuilder timeout(int connectTimeout, int readTimeout, TimeUnit unit);

    SerenityClientBuilder target(URI endPointUri);

    default SerenityClientBuilder target(String host, int port, boolean ssl) {
        return target(URI.create(String.format("%s://%s:%d", ssl ? "https" : "http", NetworkUtil.getUriSafeHost(host), port)));
    }

    SerenityClientBuilder version(String version);

    SerenityClientBuilder accept(String responseMediaTypes);

    SerenityClient build();

    default SerenityWebSocketClient buildWebSocketClient(URI handshakeRequest, SerenityWebSocketClient.EventsListener listener) {
        // Fixes the event type to Events.class for callers that do not name one.
        return buildWebSocketClient(handshakeRequest, listener, Events.class);
    }

    <T extends SerenityResource> SerenityWebSocketClient buildWebSocketClient(URI handshakeRequest,
                                            SerenityWebSocketClient.MessageListener<T> listener, Class<T> eventTypeClass);


}
