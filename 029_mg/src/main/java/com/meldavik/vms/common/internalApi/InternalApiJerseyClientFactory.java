package com.meldavik.vms.common.internalApi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

/**
 * Builds the Jersey client and the JSON mapper for the Core internal API, whose types carry
 * explicit Jackson annotations.
 */
public final class InternalApiJerseyClientFactory {

    private InternalApiJerseyClientFactory() {
    }

    public static ObjectMapper createDefaultMapper() {
        return ObjectMapperFactory.createDefaultMapper();
    }

    /**
     * A client that reads and writes internal API types as JSON with the default mapper.
     */
    public static Client createClient(int connectTimeoutMillis, int readTimeoutMillis) {
        ClientConfig config = new DefaultClientConfig();
        config.getSingletons().add(new JacksonJsonProvider(createDefaultMapper()));
        Client client = Client.create(config);
        client.setConnectTimeout(connectTimeoutMillis);
        client.setReadTimeout(readTimeoutMillis);
        return client;
    }
}
