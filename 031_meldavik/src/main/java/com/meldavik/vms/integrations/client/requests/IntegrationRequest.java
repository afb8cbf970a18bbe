package com.meldavik.vms.integrations.client.requests;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A request to an integrated system (such as an access-control system), sent as one JSON object
 * that names the request and carries its command. The system answers with one JSON object whose
 * "Response" member holds "Success", "Message" and the request's results.
 */
public abstract class IntegrationRequest {

    @JsonProperty("Request")
    private final String request;

    @JsonProperty("Command")
    private final Command command;

    protected IntegrationRequest(String request, Command command) {
        this.request = request;
        this.command = command;
    }

    public String getRequest() {
        return request;
    }

    public Command getCommand() {
        return command;
    }
}
