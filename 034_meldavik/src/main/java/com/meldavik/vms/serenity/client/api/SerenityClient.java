package com.meldavik.vms.serenity.client.api;

import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.io.Closeable;
import java.net.URI;

import javax.ws.rs.client.Invocation;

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

    /**
     * A request on the client's endpoint, carrying the client's authentication, version and user
     * agent headers.
     */
    Invocation.Builder createRequest();

    /**
     * As createRequest(URI) for a link given as text.
     */
    Invocation.Builder createRequest(String link);

    /**
     * A request on the link resolved against the client's endpoint, accepting the given media
     * types.
     */
    Invocation.Builder createRequest(URI link, MediaType... types);

    void setUserAgent(String userAgent);

    /** {@inheritDoc} */
    @Override
    @Deprecated
    default void close() {
    }
}
