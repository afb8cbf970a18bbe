package com.meldavik.vms.serenity.client.api;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.types.SerenityResource;

public interface SerenityResponse extends AutoCloseable {

    int getResponseCode();

    String getResponseData();

    <T extends SerenityResource> T getResource(Class<T> returnType);

    <T> T getResponseEntity(Class<T> returnType);

    ImmutableMap<String, String> getResponseHeaders();

    String getResponseHeader(String header);

    /**
     * Keeps the response body in memory, so that it may be read more than once.
     */
    void bufferEntity();

    /**
     * Returns whatever the "Location" header lookup gives, so absence handling follows
     * getResponseHeader.
     */
    default String getLocation() {
        return getResponseHeader("Location");
    }

    @Override
    void close();
}
