package com.meldavik.vms.serenity.client.api;

import com.meldavik.vms.serenity.types.SerenityError;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import java.io.IOException;
import java.util.Optional;

/**
 * A serenity request answered with an unexpected status; holds the status and the response body,
 * which for serenity errors is a SerenityError.
 */
public class SerenityClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int responseCode;
    private final String responseData;

    public SerenityClientException(int responseCode, String responseData) {
        super(String.format("Serenity request failed with status %d: %s", responseCode, responseData));
        this.responseCode = responseCode;
        this.responseData = responseData;
    }

    /**
     * From the status and body of a response that was not the one expected.
     */
    public static SerenityClientException create(SerenityResponse response) {
        return new SerenityClientException(response.getResponseCode(), response.getResponseData());
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    /**
     * The serenity error the body holds; empty when the body is no serenity error.
     */
    public Optional<SerenityError> getError() {
        if (responseData == null || responseData.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(ObjectMapperFactory.createDefaultMapper().readValue(responseData, SerenityError.class));
        } catch (IOException | RuntimeException ex) {
            return Optional.empty();
        }
    }
}
