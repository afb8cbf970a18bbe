package com.meldavik.vms.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * What an auth token cookie holds, as JSON (then base64): who it was issued to, the optional agent
 * and run-as details, and the user token it was derived from. A token stays valid while that user
 * token is the user's current or previous one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
class AuthToken {

    @JsonProperty("domain")
    private final String domain;
    @JsonProperty("user")
    private final String user;
    @JsonProperty("agent")
    private final String agent;
    @JsonProperty("run_as_user")
    private final String runAsUser;
    @JsonProperty("run_as_priority")
    private final Integer runAsPriority;
    @JsonProperty("user_token")
    private final String userToken;

    @JsonCreator
    AuthToken(@JsonProperty("domain") String domain, @JsonProperty("user") String user,
              @JsonProperty("agent") String agent, @JsonProperty("run_as_user") String runAsUser,
              @JsonProperty("run_as_priority") Integer runAsPriority, @JsonProperty("user_token") String userToken) {
        this.domain = domain;
        this.user = user;
        this.agent = agent;
        this.runAsUser = runAsUser;
        this.runAsPriority = runAsPriority;
        this.userToken = userToken;
    }

    @JsonIgnore
    String getDomain() {
        return domain;
    }

    @JsonIgnore
    String getUser() {
        return user;
    }

    @JsonIgnore
    Optional<String> getAgent() {
        return Optional.ofNullable(agent);
    }

    @JsonIgnore
    Optional<String> getRunAsUser() {
        return Optional.ofNullable(runAsUser);
    }

    @JsonIgnore
    Optional<Integer> getRunAsPriority() {
        return Optional.ofNullable(runAsPriority);
    }

    @JsonIgnore
    String getUserToken() {
        return userToken;
    }
}
