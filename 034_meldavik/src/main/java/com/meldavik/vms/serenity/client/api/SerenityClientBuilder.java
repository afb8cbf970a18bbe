package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.util.network.NetworkUtil;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

/**
 * An interface for the Serenity Client Builder.
 */
public interface SerenityClientBuilder {

    /**
     * Set user credentials for the client
     *
     * @param username the specified user name for the provided domain
     * @param password the specified password
     * @param domain   the specified domain
     * @return a SerenityClientBuilder for modifications
     */
    SerenityClientBuilder credentials(String username, String password, String domain);

    /**
     * Set authentication token for the client
     *
     * @param authToken the specified token value
     * @return a SerenityClientBuilder for modifications
     */
    SerenityClientBuilder authToken(String authToken);

    /**
     * Set the token a remote system issued to this one
     */
    SerenityClientBuilder serenityToken(String serenityToken);

    /**
     * Sets the alternative user to be passed down for commands.
     *
     * @param alternativeUser the alternative user, optionally with a priority
     * @return a SerenityClientBuilder for modifications
     */
    SerenityClientBuilder as(String alternativeUser);

    /**
     * Sets the alternative user and priority to be passed down for commands.
     *
     * @param alternativeUser the alternative user
     * @param priority the priority for the alternative user
     * @return a SerenityClientBuilder for modifications
     */
    default SerenityClientBuilder as(String alternativeUser, int priority) {
        // Folds the priority into the single-string form, e.g. ("ops", 3) gives "ops; priority=3".
        return as(String.format("%s; priority=%d", alternativeUser, priority));
    }

    /**
     * Sets the connect and read timeouts for the client
     *
     * @param connectTimeoutValue the connect timeout value
     * @param readTimeoutValue    the read timeout value
     * @param timeUnit            the unit of measurement for the timeouts
     * @return a SerenityClientBuilder for modifications
     */
    SerenityClientBuilder timeout(int connectTimeoutValue, int readTimeoutValue, TimeUnit timeUnit);

    /**
     * Sets the target URI for the client
     *
     * @param uri the specified target URI
     * @return a SerenityClientBuilder for modifications
     */
    SerenityClientBuilder target(URI uri);

    default SerenityClientBuilder target(String host, int port, boolean https) {
        // The host goes through NetworkUtil.getUriSafeHost because a raw host, such as an IPv6
        // literal, may not form a valid authority; URI.create throws IllegalArgumentException if
        // the result is still invalid.
        return target(URI.create(String.format(
                "%s://%s:%d", (https ? "https" : "http"), NetworkUtil.getUriSafeHost(host), port)));
    }

    /**
     * Sets the Serenity Version to use. Full version including major and
     * minor version numbers: (i.e. 4.0).
     *
     * @param version 4.0 or later
     * @return a SerenityClientBuilder for modifications
     */
    SerenityClientBuilder version(String version);

    /**
     * The media type is passed through as given, with no check in this interface.
     */
    SerenityClientBuilder accept(String mediaType);

    /**
     * Sets the User-Agent that clients built from now on send.
     */
    void userAgent(String userAgent);

    SerenityClient build();

    /**
     * Builds a client that sends its requests through the given JAX-RS client.
     */
    SerenityClient build(Client jaxRsClient);

    SerenityWebSocketClient buildWebSocketClient(URI uri, SerenityWebSocketClient.MessageListener messageListener);
}
