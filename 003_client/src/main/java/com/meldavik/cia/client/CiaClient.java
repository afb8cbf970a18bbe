package com.meldavik.cia.client;

import static com.google.common.base.Preconditions.checkNotNull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests to the Core internal API (CIA). Each request goes to the managed Core hosts in
 * list order; the first host that answers is moved to the head of the list, so later requests try
 * it first.
 */
class CiaClient {

    private static final Logger LOG = LoggerFactory.getLogger(CiaClient.class);

    private final Client client;
    private final ObjectMapper mapper;
    private final HostListManager hostListManager;
    private final String scheme;
    private final int port;

    CiaClient(Client client, ObjectMapper mapper, HostListManager hostListManager, String scheme, int port) {
        this.client = checkNotNull(client);
        this.mapper = checkNotNull(mapper);
        this.hostListManager = checkNotNull(hostListManager);
        this.scheme = checkNotNull(scheme);
        this.port = port;
    }

    /**
     * GETs and reads the answer as the given type; absent when the answer is not 200 OK.
     */
    <T> Optional<T> get(String path, Map<String, String> queryParams, TypeReference<T> type) {
        ClientResponse response = get(path, queryParams, Collections.<String, Object>emptyMap());
        try {
            if (response.getStatus() != ClientResponse.Status.OK.getStatusCode()) {
                LOG.debug("GET {} answered {}", path, response.getStatus());
                return Optional.absent();
            }
            return Optional.fromNullable(mapper.<T>readValue(response.getEntity(String.class), type));
        } catch (IOException | ClientHandlerException ex) {
            throw new CiaClientException("Could not read the answer to GET " + path, ex);
        } finally {
            response.close();
        }
    }

    /**
     * GETs with the given Jersey request properties (such as timeouts); the caller reads and closes
     * the response.
     */
    ClientResponse get(String path, Map<String, String> queryParams, Map<String, Object> requestProperties) {
        return send(path, resource -> {
            for (Map.Entry<String, String> param : queryParams.entrySet()) {
                resource = resource.queryParam(param.getKey(), param.getValue());
            }
            for (Map.Entry<String, Object> property : requestProperties.entrySet()) {
                resource.setProperty(property.getKey(), property.getValue());
            }
            return resource.accept(MediaType.APPLICATION_JSON_TYPE).get(ClientResponse.class);
        });
    }

    ClientResponse post(String path, Object entity) {
        return send(path, resource -> resource.type(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, entity));
    }

    ClientResponse patch(String path, Object entity) {
        return send(path, resource -> resource.type(MediaType.APPLICATION_JSON_TYPE)
                .accept(MediaType.APPLICATION_JSON_TYPE).method("PATCH", ClientResponse.class, entity));
    }

    private ClientResponse send(String path, Function<WebResource, ClientResponse> request) {
        ClientHandlerException lastFailure = null;
        for (String host : hostListManager.getHosts()) {
            WebResource resource = client.resource(UriBuilder.fromPath(path).scheme(scheme).host(host).port(port).build());
            try {
                ClientResponse response = request.apply(resource);
                if (!host.equals(hostListManager.getHosts().get(0))) {
                    hostListManager.promoteHostToHead(host);
                }
                return response;
            } catch (ClientHandlerException ex) {
                LOG.warn("Core host [{}] did not answer {}: {}", host, path, ex.getMessage());
                lastFailure = ex;
            }
        }
        throw new CiaClientException("No Core host could be reached for " + path, lastFailure);
    }
}
