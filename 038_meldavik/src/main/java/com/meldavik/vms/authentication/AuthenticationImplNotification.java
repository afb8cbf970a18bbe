package com.meldavik.vms.authentication;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Published to the cluster when a user record changes, so every member drops its cached copy of
 * that user (or of all users).
 */
class AuthenticationImplNotification {

    enum Type {
        INVALIDATE_CACHE,
        INVALIDATE_CACHE_ENTRY
    }

    @JsonProperty("type")
    private final Type type;

    @JsonProperty("domain")
    private final String domain;

    @JsonProperty("user")
    private final String user;

    @JsonCreator
    AuthenticationImplNotification(@JsonProperty("type") Type type, @JsonProperty("domain") String domain,
            @JsonProperty("user") String user) {
        this.type = type;
        this.domain = domain;
        this.user = user;
    }

    static AuthenticationImplNotification createInvalidateCacheNotification() {
        return new AuthenticationImplNotification(Type.INVALIDATE_CACHE, null, null);
    }

    static AuthenticationImplNotification createInvalidateCacheEntryNotification(String domain, String user) {
        return new AuthenticationImplNotification(Type.INVALIDATE_CACHE_ENTRY, domain, user);
    }

    Type getType() {
        return type;
    }

    Optional<String> getDomain() {
        return Optional.ofNullable(domain);
    }

    Optional<String> getUser() {
        return Optional.ofNullable(user);
    }
}
