package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.io.Closeable;
import java.net.URI;

/**
 * A {@link SerenityClient} is a client used to call Serenity services.
 */
public interface SerenityClient extends Closeable {
    /**
     * Shared constant resource whose value is the literal "ignored"; it is built once when the
     * interface is initialized.
     */
    SerenityResource IGNORED_RESOURCE = ResourceString.builder().value("ignored").build();

    /**
     * Returns the base {@link URI} of this {@link SerenityClient}.
     * @return the base {@link URI} of this {@link SerenityClient}.
     */
    default URI getEndpoint() {
        // Default gives no base URI, so callers must handle null unless an implementation
        // overrides this.
        return null;
    }

    /**
     * Returns a {@link SerenityTarget} that targets the {@link #getEndpoint() base} + the specified {@code requestUri}.
     * @param newRequestUri the request endpoint path.
     * @return a {@link SerenityTarget} that targets the {@link #getEndpoint() base} + the specified {@code requestUri}.
     */
    SerenityTarget requestUri(URI newRequestUri);

    /**
     * URI.create throws IllegalArgumentException for a string that is not a valid URI, before any
     * request is made.
     */
    default SerenityTarget requestUri(String newRequestUri) {
        return requestUri(URI.create(newRequestUri));
    }

    /**
     * Returns the auth token used to authenticate with Serenity, or {@code null} if no such token exists.
     * @return the auth token used to authenticate with Serenity, or {@code null} if no such token exists.
     */
    String getAuthToken();

    /**
     * Returns the Serenity token used to authenticate with Serenity, or {@code null} if no such token exists.
     * @return the Serenity token used to authenticate with Serenity, or {@code null} if no such token exists.
     */
    String getSerenityToken();

    /**
     * Sets the default version for this endpoint. Please note that this version does not affect the full URI specified in {@link #requestUri}
     * @param version
     */
    void setVersion(String version);

    /**
     * for modification such as at/as, do not reauth, etc
     * @return
     */
    SerenityClientBuilder copyBuilder();

    /**
     * Closes this client, relinquishing any under-lying resources.
     */
    @Override
    @Deprecated
    default void close() {}
}
