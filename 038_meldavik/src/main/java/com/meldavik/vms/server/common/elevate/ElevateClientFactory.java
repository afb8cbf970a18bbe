/*
 * Builds a new ElevateClient from the connection config that is current at each get() call, so a
 * changed config applies to the next client; all clients share one JAX-RS client and use a 5 s
 * connect and 15 s read timeout.
 */
package com.meldavik.vms.server.common.elevate;

import com.google.inject.Inject;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.vxs.db.types.VxConnectionConfigInfo;

import javax.ws.rs.client.Client;

@Component
public class ElevateClientFactory {
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final CurrentVxConnectionConfig currentConfig;
    private final Client jaxRsClient;

    @Inject
    public ElevateClientFactory(CurrentVxConnectionConfig currentConfig) {
        // The default JAX-RS client is built with SSL support and with cookies disabled.
        this(currentConfig, new HttpClientBuilder().withSslSupport().withCookiesDisabled().build());
    }

    public ElevateClientFactory(CurrentVxConnectionConfig currentConfig, Client jaxRsClient) {
        this.currentConfig = currentConfig;
        this.jaxRsClient = jaxRsClient;
    }

    public ElevateClient get() {
        return get(currentConfig.getConfig());
    }

    private ElevateClient get(VxConnectionConfigInfo config) {
        return new ElevateClient(config, jaxRsClient, CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }
}
