/*
 * Fluent contract for configuring a SerenityClient: each setter returns the builder so calls
 * chain, and build() yields the client; the default overloads reduce to as(String) and
 * target(URI).
 */
package com.meldavik.vms.serenity.client.api;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public interface SerenityClientBuilder {
    SerenityClientBuilder credentials(String username, String password, String authType);

    SerenityClientBuilder authToken(String authToken);

    SerenityClientBuilder as(String alternativeUser);

    default SerenityClientBuilder as(String alternativeUser, int priority) {
        // Folds the priority into the user string, so as("ops", 2) passes "ops; priority=2".
        return as(String.format("%s; priority=%d", alternativeUser, priority));
    }

    SerenityClientBuilder timeout(int connectTimeout, int readTimeout, TimeUnit timeoutUnit);

    SerenityClientBuilder target(URI target);

    default SerenityClientBuilder target(String host, int port, boolean secure) {
        return target(URI.create(String.format("%s://%s:%d", secure ? "https" : "http", host, port)));
    }

    SerenityClientBuilder version(String version);

    SerenityClientBuilder accept(String accept);

    SerenityClient build();
}
