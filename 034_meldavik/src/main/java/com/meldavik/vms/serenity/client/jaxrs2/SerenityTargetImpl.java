/*
 * Binds a single resource URI to its SerenityClientImpl. Each HTTP method builds its request
 * through the client, so the client's cookie, credentials, timeouts and User-Agent apply. The
 * response goes back through the client, so an auth_token cookie updates the shared session before
 * the caller sees the result. The accept type is fixed when the target is made.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityTarget;
import com.meldavik.vms.serenity.types.SerenityPatch;
import com.meldavik.vms.serenity.types.SerenityResource;

import java.net.URI;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerenityTargetImpl implements SerenityTarget {
	private static final Logger LOG = LoggerFactory.getLogger(SerenityTargetImpl.class);
	private URI requestUri;
	private SerenityClientImpl parent;
	/**
	 * Copied from the client at creation; a later setVersion on the client leaves it unchanged.
	 */
	private MediaType defaultAccept;

	public SerenityTargetImpl(URI uri, SerenityClientImpl parent, MediaType defaultAccept) {
		this.requestUri = uri;
		this.parent = parent;
		this.defaultAccept = defaultAccept;
		LOG.debug("Targeting {}", uri);
	}
	
	private SerenityResponse wrapResponse(Response response) {
		return parent.wrapResponse(response);
	}
	
	@Override
	public SerenityResponse get() {
		return wrapResponse(createRequest(defaultAccept).get());
	}
	
	/**
	 * The given types replace the default accept type rather than adding to it; with no arguments,
	 * no Accept header is set.
	 */
	@Override
	public SerenityResponse get(MediaType... mediaTypes) {
		return wrapResponse(createRequest(mediaTypes).get());
	}
	
	private Invocation.Builder createRequest(MediaType... mediaTypes) {
		return parent.createRequest(requestUri, mediaTypes);
	}
	/**
	 * The content type applies only to the body; the response is still requested with the default
	 * accept type.
	 */
	@Override
	public SerenityResponse put(Object updateResource, MediaType contentType) {
		return wrapResponse(createRequest(defaultAccept).put(Entity.entity(updateResource, contentType.toString())));
	}
	
	@Override
	public SerenityResponse post(Object postData, MediaType contentType) {
		return wrapResponse(createRequest(defaultAccept).post(Entity.entity(postData, contentType.toString())));
	}
	
	/**
	 * The body is always sent with the patch media type, and the response is requested with the
	 * default accept type.
	 */
	@Override
	public SerenityResponse patch(SerenityPatch patch) {
		return wrapResponse(createRequest(defaultAccept).method("PATCH",
				Entity.entity(patch, "application/vnd.meldavik.patch+json")));
	}

	@Override
	public SerenityResponse put(SerenityResource updateResource) {
		return wrapResponse(createRequest(defaultAccept)
									.put(Entity.entity(updateResource, "application/vnd.meldavik.resource+json")));
	}
	
	@Override
	public SerenityResponse post(SerenityResource postData) {
		return wrapResponse(createRequest(defaultAccept)
		                            .post(Entity.entity(postData, "application/vnd.meldavik.resource+json")));
	}
	
	@Override
	public SerenityResponse post() {
		// A POST without a body, for links that act on their own.
		return wrapResponse(createRequest(defaultAccept).post(null));
	}

	@Override
	public SerenityResponse delete() {
		return wrapResponse(createRequest(defaultAccept).delete());
	}
}
