/*
 * Implements the public client API on top of one SerenityClient. Each verb method builds a new
 * request for the current requestUri, sends it and wraps the result. The request target is shared
 * mutable state: requestUri sets it, and every later call reuses it until it changes, with null
 * meaning the endpoint itself. Every response passes through wrapResponse, which keeps the
 * client's auth token in step with the auth_token cookie, so a reply that sets the cookie switches
 * later requests to cookie authentication.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.net.URI;
import java.util.Date;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerenityClientImpl implements com.meldavik.vms.serenity.client.api.SerenityClient {
    
    private static final Logger LOG = LoggerFactory.getLogger(SerenityClientImpl.class);
    
    private URI requestUri;
    private com.meldavik.vms.serenity.client.jaxrs2.SerenityClient client;
    private MediaType defaultAccept;
    
    public SerenityClientImpl(
        final com.meldavik.vms.serenity.client.jaxrs2.SerenityClient serenityClient,
        final String version,
        final String accept) {

        this.client = serenityClient;
        // A version parameter already in the accept type is kept; otherwise the builder's version
        // is added, for example "application/vnd.meldavik.resource+json; version=4.3".
        this.defaultAccept = MediaType.parse(accept);
        if (!this.defaultAccept.parameters().containsKey("version")) {
            this.defaultAccept = this.defaultAccept.withParameter("version", version);
        }
    }
    
    @Override
    public SerenityResponse get() {
        // Only the default accept type is sent.
        return wrapResponse(client.createRequest(requestUri, defaultAccept).get());
    }
    
    @Override
    public SerenityResponse patch(SerenityPatch patch) {
        // The patch body always carries a fixed patch media type, while the Accept header stays
        // the default.
        return wrapResponse(client.createRequest(requestUri, defaultAccept)
            .method("PATCH", Entity.entity(patch, "application/vnd.meldavik.patch+json")));
    }
    
    @Override
    public SerenityResponse put(SerenityResource updateResource) {
        return wrapResponse(client.createRequest(requestUri, defaultAccept)
            .put(Entity.entity(updateResource, "application/vnd.meldavik.resource+json")));
    }
    
    @Override
    public SerenityResponse post(SerenityResource postData) {
        return wrapResponse(client.createRequest(requestUri, defaultAccept)
            .post(Entity.entity(postData, "application/vnd.meldavik.resource+json")));
    }
    
    @Override
    public SerenityResponse delete() {
        return wrapResponse(client.createRequest(requestUri, defaultAccept).delete());
    }
    
    /**
     * Mutates and returns this instance so calls such as requestUri(u).get() chain; the URI stays
     * set for all later calls.
     */
    @Override
    public com.meldavik.vms.serenity.client.api.SerenityClient requestUri(URI newRequestUri) {
        requestUri = newRequestUri;
        return this;
    }
    
    private SerenityResponse wrapResponse(Response response) {
        if (response.getCookies().containsKey("auth_token")) {
            NewCookie newCookie = response.getCookies().get("auth_token");
            // A cookie whose expiry is now or in the past clears the token, and one with no expiry
            // or a future expiry replaces it; an expiry one minute ago therefore leads to
            // setAuthToken(null).
            if (newCookie.getExpiry() != null && !newCookie.getExpiry().after(new Date())) {
                LOG.debug("Auth token expired");
                client.setAuthToken(null);
            } else {
                client.setAuthToken(newCookie.getValue());
            }
        }
        return new SerenityResponseImpl(response);
    }
    
    @Override
    public String getAuthToken() {
        return client.getAuthToken();
    }
    
    @Override
    public void close() {
        client.close();
    }

    @Override
    public SerenityResponse get(MediaType... mediaTypes) {
        // Sends only the given types instead of defaultAccept; if none are given, createRequest
        // adds no Accept header.
        return wrapResponse(client.createRequest(requestUri, mediaTypes).get());
    }

    @Override
    public SerenityResponse put(Object updateResource, MediaType contentType) {
        // The caller chooses the body's media type, while the Accept header stays the default.
        return wrapResponse(client.createRequest(requestUri, defaultAccept)
            .put(Entity.entity(updateResource, contentType.toString())));
    }

    @Override
    public SerenityResponse post(Object postData, MediaType contentType) {
        return wrapResponse(client.createRequest(requestUri, defaultAccept)
            .post(Entity.entity(postData, contentType.toString())));
    }
    
}
