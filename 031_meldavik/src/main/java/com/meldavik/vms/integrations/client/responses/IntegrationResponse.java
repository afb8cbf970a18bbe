package com.meldavik.vms.integrations.client.responses;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "Response" member of an integrated system's answer: whether the request succeeded, and a
 * message about it.
 */
public class IntegrationResponse {

    @JsonProperty("Success")
    private boolean success;

    @JsonProperty("Message")
    private String message;

    public boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
