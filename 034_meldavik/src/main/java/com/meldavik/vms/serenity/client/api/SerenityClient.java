package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.io.Closeable;
import java.net.URI;

/**
 * An interface for the Serenity Client.
 */
public interface SerenityClient extends Closeable {

    SerenityResource IGNORED_RESOURCE = ResourceString.builder().value("ignored").build();

    SerenityTarget requestUri(URI newRequestUri);

    /**
     * Resolved with URI.create, so a malformed string throws IllegalArgumentException before any
     * request is made.
     */
    default SerenityTarget requestUri(String newRequestUri) {
        return requestUri(URI.create(newRequestUri));
    }

    String getAuthToken();

    void setVersion(String version);

    SerenityClientBuilder copyBuilder();

    /** {@inheritDoc} */
    @Override
    @Deprecated
    default void close() {
    }
}
