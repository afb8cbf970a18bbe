package com.meldavik.vms.serenity.client.api;

import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;

/**
 * One request URI of a serenity client: the requests that can be made on it.
 */
public interface SerenityTarget {

    /**
     * Asks for the client's default serenity media type.
     */
    SerenityResponse get();

    SerenityResponse get(MediaType... mediaTypes);

    /**
     * Throws a SerenityClientException if the get does not return 200.
     *
     * @param tClass Result class to deserialize response data as.
     * @param <T> Result class that extends SerenityResource
     * @return response data deserialized as tClass
     */
    default <T extends SerenityResource> T get(Class<T> tClass) {
        try (SerenityResponse response = get()) {
            if (response.getResponseCode() != 200) {
                throw SerenityClientException.create(response);
            }
            return response.getResource(tClass);
        }
    }

    /**
     * As get(Class), accepting the given media types instead of the client's default.
     */
    default <T extends SerenityResource> T get(Class<T> tClass, MediaType... mediaTypes) {
        try (SerenityResponse response = get(mediaTypes)) {
            if (response.getResponseCode() != 200) {
                throw SerenityClientException.create(response);
            }
            return response.getResource(tClass);
        }
    }

    SerenityResponse patch(SerenityPatch patch);

    SerenityResponse put(SerenityResource resource);

    SerenityResponse put(Object o, MediaType type);

    SerenityResponse post(SerenityResource postable);

    SerenityResponse post();

    SerenityResponse post(Object o, MediaType type);

    SerenityResponse delete();
}
