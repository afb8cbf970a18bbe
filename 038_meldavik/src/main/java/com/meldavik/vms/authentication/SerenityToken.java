package com.meldavik.vms.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * What a serenity token holds, as JSON (then base64): the plain token of an organization or of one
 * of its connections, and which organization and connection it belongs to.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class SerenityToken {

    @JsonProperty("token")
    private final String token;
    @JsonProperty("organization_id")
    private final String organizationId;
    @JsonProperty("connection_id")
    private final String connectionId;

    @JsonCreator
    SerenityToken(@JsonProperty("token") String token, @JsonProperty("organization_id") String organizationId,
                  @JsonProperty("connection_id") String connectionId) {
        this.token = token;
        this.organizationId = organizationId;
        this.connectionId = connectionId;
    }

    @JsonIgnore
    String getToken() {
        return token;
    }

    @JsonIgnore
    Optional<String> getOrganizationId() {
        return Optional.ofNullable(organizationId);
    }

    @JsonIgnore
    Optional<String> getConnectionId() {
        return Optional.ofNullable(connectionId);
    }
}
