package com.meldavik.vms.authentication;

import java.net.URI;
import java.util.Optional;

/**
 * The attributes of a Digest Authorization header, split up, together with the request's method,
 * URI and realm and the agent / run-as details read from the URI's query.
 */
class ParsedDigestCredentials {

    private final URI uri;
    private final String method;
    private final String realm;
    private final String username;
    private final String domain;
    private final String user;
    private final String agent;
    private final String runAsUser;
    private final Integer runAsPriority;
    private final String nonce;
    private final String nonceCount;
    private final String cnonce;
    private final String qop;
    private final String response;

    ParsedDigestCredentials(URI uri, String method, String realm, String username, String domain, String user,
                            String agent, String runAsUser, Integer runAsPriority, String nonce, String nonceCount,
                            String cnonce, String qop, String response) {
        this.uri = uri;
        this.method = method;
        this.realm = realm;
        this.username = username;
        this.domain = domain;
        this.user = user;
        this.agent = agent;
        this.runAsUser = runAsUser;
        this.runAsPriority = runAsPriority;
        this.nonce = nonce;
        this.nonceCount = nonceCount;
        this.cnonce = cnonce;
        this.qop = qop;
        this.response = response;
    }

    URI getUri() {
        return uri;
    }

    String getMethod() {
        return method;
    }

    String getRealm() {
        return realm;
    }

    /**
     * @return the username attribute as sent, user@domain or user
     */
    String getUsername() {
        return username;
    }

    String getDomain() {
        return domain;
    }

    String getUser() {
        return user;
    }

    Optional<String> getAgent() {
        return Optional.ofNullable(agent);
    }

    Optional<String> getRunAsUser() {
        return Optional.ofNullable(runAsUser);
    }

    Optional<Integer> getRunAsPriority() {
        return Optional.ofNullable(runAsPriority);
    }

    String getNonce() {
        return nonce;
    }

    Optional<String> getNonceCount() {
        return Optional.ofNullable(nonceCount);
    }

    Optional<String> getCnonce() {
        return Optional.ofNullable(cnonce);
    }

    Optional<String> getQop() {
        return Optional.ofNullable(qop);
    }

    String getResponse() {
        return response;
    }
}
