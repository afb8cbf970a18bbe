/*
 * Adapts a JAX-RS Response to the SerenityResponse interface, delegating every call to the wrapped
 * response.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.types.SerenityResource;

import javax.ws.rs.core.Response;

public class SerenityResponseImpl implements SerenityResponse {
    
    private Response response;
    
    public SerenityResponseImpl(Response response) {
        this.response = response;
    }
    
    @Override
    public int getResponseCode() {
        return response.getStatus();
    }
    
    @Override
    public String getResponseData() {
        // JAX-RS consumes the entity stream when it is read, so a non-buffered response normally
        // allows only one successful read across all the read methods.
        return response.readEntity(String.class);
    }
    
    @Override
    public <T extends SerenityResource> T getResource(Class<T> resourceType) {
        return (T) response.readEntity(resourceType);
    }
    
    @Override
    public ImmutableMap<String, String> getResponseHeaders() {
        ImmutableMap.Builder<String, String> map = ImmutableMap.builder();
        // Keeps only the first value of each header, whereas getResponseHeader returns all values
        // joined by commas.
        response.getHeaders().forEach((k, v) -> map.put(k, v.get(0).toString()));
        return map.build();
    }
    
    @Override
    public String getResponseHeader(String headerName) {
        return response.getHeaderString(headerName);
    }
    
    @Override
    public void close() {
        response.close();
    }

    @Override
    public <T> T getResponseEntity(Class<T> entityType) {
        return response.readEntity(entityType);
    }
}
