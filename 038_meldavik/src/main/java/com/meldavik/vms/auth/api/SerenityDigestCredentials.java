package com.meldavik.vms.auth.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.net.URI;

/**
 * An HTTP Digest Authorization header together with what the digest is computed over: the
 * request's method and URI and the realm the server challenged with.
 */
public class SerenityDigestCredentials implements SerenityCredentials {

    private final String authorizationHeader;
    private final String method;
    private final URI uri;
    private final String realm;

    public SerenityDigestCredentials(String authorizationHeader, String method, URI uri, String realm) {
        this.authorizationHeader = Preconditions.checkNotNull(authorizationHeader, "authorizationHeader is required");
        this.method = Preconditions.checkNotNull(method, "method is required");
        this.uri = Preconditions.checkNotNull(uri, "uri is required");
        this.realm = Preconditions.checkNotNull(realm, "realm is required");
    }

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }

    public String getMethod() {
        return method;
    }

    public URI getUri() {
        return uri;
    }

    public String getRealm() {
        return realm;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("method", method)
                .add("uri", uri)
                .add("realm", realm)
                .toString();
    }
}
