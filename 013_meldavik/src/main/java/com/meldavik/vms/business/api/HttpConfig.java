package com.meldavik.vms.business.api;

/**
 * The ports the HTTP server listens on, and whether it serves HTTPS beside HTTP.
 */
public interface HttpConfig {
    int getHttpPort();

    /**
     * Meaningful only when {@link #isHttpsEnabled()}.
     */
    int getHttpsPort();

    boolean isHttpsEnabled();
}
