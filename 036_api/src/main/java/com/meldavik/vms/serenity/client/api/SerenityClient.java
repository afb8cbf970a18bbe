package com.meldavik.vms.serenity.client.api;

import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.types.ResourceString;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.net.URI;

/**
 * Fluent client for one request target; close() is narrowed to throw no checked exception, so
 * try-with-resources needs no catch.
 */
public interface SerenityClient extends AutoCloseable {

    /**
     * Shared placeholder resource whose only content is the string "ignored".
     */
    SerenityResource IGNORED_RESOURCE = ResourceString.builder().value("ignored").build();

    SerenityResponse get();

    SerenityResponse get(MediaType... headers);
    /**
     * Throws a SerenityClientException if the get does not return 200
     * @param tClass Result class to deserialize response data as.
     * @param <T> Result class that extends SerenityResource
     * @return response data deserialized as tClass
     */
    default <T extends SerenityResource> T get(Class<T> tClass){
        // Any code other than 200, including other 2xx codes, is treated as failure.
        SerenityResponse response = get();
        if(response.getResponseCode() != 200){
            throw new SerenityClientException(response.getResponseCode(), response.getResponseData());
        }
        // Only reached on 200; deserialization is left to the response.
        return response.getResource(tClass);
    }

    SerenityResponse patch(SerenityPatch patch);

    SerenityResponse put(SerenityResource resource);

    SerenityResponse put(Object o, MediaType type);

    SerenityResponse post(SerenityResource postable);

    SerenityResponse post(Object o, MediaType type);

    SerenityResponse delete();

    SerenityClient requestUri(URI requestUri);

    /**
     * URI.create throws IllegalArgumentException on a malformed string rather than a checked
     * exception.
     */
    default SerenityClient requestUri(String string) {
        return requestUri(URI.create(string));
    }
    
    String getAuthToken();
    
    @Override
    void close();

}
