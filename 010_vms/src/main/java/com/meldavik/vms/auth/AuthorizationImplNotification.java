package com.meldavik.vms.auth;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

/**
 * Published to the cluster when cached permissions change, so every member drops its cached copy:
 * all of them, or those of one domain/user.
 */
class AuthorizationImplNotification {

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
    AuthorizationImplNotification(@JsonProperty("type") Type type, @JsonProperty("domain") String domain,
            @JsonProperty("user") String user) {
        this.type = type;
        this.domain = domain;
        this.user = user;
    }

    static AuthorizationImplNotification createInvalidateCacheNotification() {
        return new AuthorizationImplNotification(Type.INVALIDATE_CACHE, null, null);
    }

    static AuthorizationImplNotification createInvalidateCacheEntryNotification(String domain, String user) {
        return new AuthorizationImplNotification(Type.INVALIDATE_CACHE_ENTRY, domain, user);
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
