package com.meldavik.vms.common.internalApi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.sun.jersey.client.urlconnection.URLConnectionClientHandler;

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
     * A client that reads and writes internal API types as JSON with the default mapper. The JDK's
     * HttpURLConnection refuses PATCH (the device updates), so Jersey sets the method through its
     * workaround, which needs java.net opened to it (--add-opens java.base/java.net=ALL-UNNAMED).
     */
    public static Client createClient(int connectTimeoutMillis, int readTimeoutMillis) {
        ClientConfig config = new DefaultClientConfig();
        config.getSingletons().add(new JacksonJsonProvider(createDefaultMapper()));
        config.getProperties().put(URLConnectionClientHandler.PROPERTY_HTTP_URL_CONNECTION_SET_METHOD_WORKAROUND, true);
        Client client = Client.create(config);
        client.setConnectTimeout(connectTimeoutMillis);
        client.setReadTimeout(readTimeoutMillis);
        return client;
    }
}
