package com.meldavik.vms.auth.api;

/**
 * Authentication reduced to who the credentials belong to, for callers that need no user record.
 */
public interface SimpleAuthentication {

    /**
     * @return the principal the credentials authenticate
     * @throws AuthenticationException if they do not authenticate a user
     */
    SerenityPrincipal simpleAuthentication(SerenityCredentials credentials) throws AuthenticationException;
}
