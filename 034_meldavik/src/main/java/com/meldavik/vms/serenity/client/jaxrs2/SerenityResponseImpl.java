/*
 * Thin wrapper over a JAX-RS Response, which SerenityClientImpl.wrapResponse returns after reading
 * any auth_token cookie. The read methods consume the entity stream, so a second read needs
 * bufferEntity() first; close() releases the connection.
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
		return response.readEntity(String.class);
	}
	
	@Override
	public <T extends SerenityResource> T getResource(Class<T> resourceType) {
		return response.readEntity(resourceType);
	}
	
	/**
	 * Keeps only the first value of each header, as a string, whereas getResponseHeader returns
	 * every value of one header joined into a single string.
	 */
	@Override
	public ImmutableMap<String, String> getResponseHeaders() {
		final ImmutableMap.Builder<String, String> map = new ImmutableMap.Builder<>();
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
	
	@Override
	public void bufferEntity() {
		response.bufferEntity();
	}
}
