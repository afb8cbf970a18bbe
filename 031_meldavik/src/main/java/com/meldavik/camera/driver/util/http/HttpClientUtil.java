package com.meldavik.camera.driver.util.http;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.vms.http.client.HttpClientBuilder;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Invocation;

/**
 * Utility class to help with Jersey client.
 */
public class HttpClientUtil {
    
    /** Private constructor, utility class */
    private HttpClientUtil() {};
    
    /**
     * Values are milliseconds to match the TimeUnit.MILLISECONDS passed below, e.g. 5 * 1000 =
     * 5000 ms.
     */
    private static final int CONNECTION_TIMEOUT = 5 * 1000;     // 5 seconds
    private static final int READ_TIMEOUT = 20 * 1000;          // 20 seconds
    private static final int MAX_CONNECTIONS_PER_HOST = 5;      // Max 5 connections to a single host
    /**
     * With the total limit at Integer.MAX_VALUE, the per-host limit of 5 is the one reached in
     * practice.
     */
    private static final int MAX_CONNECTIONS_TOTAL = Integer.MAX_VALUE;

    /**
     * Returns a new HTTP client builder that preset drivers default values
     * @return new {@link HttpClientBuilder} instance
     */
    public static HttpClientBuilder newBuilder() {
        // Each call returns a new builder, so changes made by one caller do not reach another.
        return new HttpClientBuilder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .withBufferedRequestEntityProcessing()
                .connectionPoolLimits(MAX_CONNECTIONS_PER_HOST, MAX_CONNECTIONS_TOTAL)
                .threadSafe()
                .withRetryAllRequestRetryHandler();
    }
    
    /**
     * Adds authentication to the {@link javax.ws.rs.client.Invocation.Builder} with the credentials provided
     *
     * @param invocationBuilder Jersey client builder instance that requires authentication
     * @param credentials credentials
     */
    public static void addAuthentication(Invocation.Builder invocationBuilder, Optional<Credentials> credentials) {
        // An empty Optional leaves the request without these properties. The Optional itself must
        // not be null.
        if (credentials.isPresent()) {
            // These are the per-request property names of Jersey's HttpAuthenticationFeature. They
            // only take effect when that feature is registered on the client.
            invocationBuilder
                    .property("jersey.config.client.http.auth.username", credentials.get().getUser())
                    .property("jersey.config.client.http.auth.password", credentials.get().getPassword());
        }
    }
}
