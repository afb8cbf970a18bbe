/*
 * Turns the builder's settings into JAX-RS request builders for one endpoint. createRequest
 * resolves a link against the endpoint and attaches either the session cookie or the header
 * credentials, plus timeouts, buffering and User-Agent. SerenityTargetImpl calls it for each HTTP
 * method and passes every response back through wrapResponse. wrapResponse reads the auth_token
 * cookie into authToken and authTokenExpiry, the mutable state that later requests read, so one
 * response carrying the cookie lets following requests reuse that session instead of sending
 * credentials again.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityResponse;
import com.meldavik.vms.serenity.client.api.SerenityTarget;

import java.net.URI;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.RequestEntityProcessing;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerenityClientImpl implements SerenityClient {
	private static final Logger LOG = LoggerFactory.getLogger(SerenityClientImpl.class);
	private final Client jaxRsClient;
	private final URI endpoint;
	private Optional<Integer> connectTimeout;
	private Optional<Integer> readTimeout;
	private Optional<TimeUnit> timeoutUnit;
	private final Optional<Boolean> bufferingEntities;
	/**
	 * Reassigned by setVersion; targets made earlier keep the value they were given.
	 */
	private MediaType defaultAccept;
	private final String agent;
	private final Optional<String> username;
	private final Optional<String> password;
	private final Optional<String> domain;
	private final Optional<String> runAsUser;
	private Optional<String> authToken;
	private final Optional<String> serenityToken;
	/**
	 * Empty when the token has no known expiry, in which case createRequest never drops it on its
	 * own.
	 */
	private Optional<DateTime> authTokenExpiry = Optional.empty();
	private SerenityClientBuilder parentBuilder;
	private String userAgent;

	public SerenityClientImpl(SerenityClientBuilder parentBuilder,
	                          Client jaxRsClient, URI endpoint, String version, String accept, String userAgent, 
	                          String agent, Optional<String> encodedUser, Optional<String> encodedPassword, 
	                          Optional<String> encodedDomain,
	                          Optional<String> encodedRunAsUser, Optional<String> encodedAuthToken, 
	                          Optional<String> encodedSerenityToken,
	                          Optional<Integer> connectTimeout, Optional<Integer> readTimeout,
	                          Optional<TimeUnit> timeoutUnit, Optional<Boolean> bufferingEntities) {
		this.parentBuilder = parentBuilder;
		this.jaxRsClient = Preconditions.checkNotNull(jaxRsClient);
		this.endpoint = Preconditions.checkNotNull(endpoint);
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.timeoutUnit = timeoutUnit;
		this.bufferingEntities = bufferingEntities;
		this.userAgent = userAgent;
		// For example, the default resource type with version 5.5 gains a version=5.5 parameter,
		// while an accept string that already has a version parameter keeps its own.
		this.defaultAccept = MediaType.parse(accept);
		if (!defaultAccept.parameters().containsKey("version") && version != null) {
			this.defaultAccept = defaultAccept.withParameter("version", version);
		}
		this.agent = agent;
		this.username = encodedUser;
		this.password = encodedPassword;
		this.domain = encodedDomain;
		this.authToken = encodedAuthToken;
		this.serenityToken = encodedSerenityToken;
		this.runAsUser = encodedRunAsUser;
	}
	
	@Override
	public SerenityTarget requestUri(URI newRequestUri) {
		return new SerenityTargetImpl(newRequestUri, this, defaultAccept);
	}
	
	/**
	 * Only a response carrying an auth_token cookie changes state. A max-age above zero stores the
	 * token, expiring that many seconds from now. Zero or below, including the -1 that NewCookie
	 * reports when no max-age was sent, clears the token, so the next request falls back to header
	 * credentials.
	 */
	SerenityResponse wrapResponse(Response response) {

		if (response.getCookies().containsKey("auth_token")){
			final NewCookie newCookie = response.getCookies().get("auth_token");
			final int maxAge = newCookie.getMaxAge();
			
			if(maxAge >0) {
				setAuthToken(newCookie.getValue(), Optional.of(DateTime.now().plusSeconds(maxAge)));
			} else {
				LOG.debug("Auth token expired");
				setAuthToken(null, Optional.empty());
			}
		}
		return new SerenityResponseImpl(response);
	}
	
	@Override
	public void setVersion(String newVersion) {
		defaultAccept = defaultAccept.withParameter("version", newVersion);
	}
	
	/**
	 * Example: max-age 3600 received at 12:00:00 gives an expiry of 12:59:55. A null token with an
	 * empty expiry clears both fields.
	 */
	void setAuthToken(String encodedAuthToken, Optional<DateTime> expiry) {
		this.authToken = Optional.ofNullable(encodedAuthToken);
		// Treat the token as expiring five seconds before the server says it does
		authTokenExpiry = expiry.map(dt -> dt.minusSeconds(5));
	}
	
	/**
	 * Returns the empty string when no token is held.
	 */
	@Override
	public String getAuthToken() {
		return this.authToken.orElse("");
	}
	
	/**
	 * A null link makes the request target the endpoint itself, with no Accept header since no
	 * types are given.
	 */
	@Override
	public Invocation.Builder createRequest() {
		return createRequest((URI) null);
	}
	
	@Override
	public Invocation.Builder createRequest(String link) {
		// URI.create throws IllegalArgumentException for a malformed link.
		return createRequest(URI.create(link));
	}
	
	@Override
	public Invocation.Builder createRequest(URI link, MediaType... types) {
		URI targetUrl = endpoint;
		if (link != null) {
			targetUrl = endpoint.resolve(link);
		}
		LOG.debug("Creating request targeting {}", targetUrl);
		WebTarget target = jaxRsClient.target(targetUrl);
		Invocation.Builder builder = target.request();
		LOG.debug("Accepting {}", Arrays.toString(types));
		Arrays.stream(types).forEach(mt -> builder.accept(mt.toString()));
		// An expired token is dropped before the credentials are chosen, so this request goes out
		// with headers instead of a stale cookie.
		if (authTokenExpiry.isPresent() &&  authTokenExpiry.get().isBeforeNow()) {
			authToken = Optional.empty();
			authTokenExpiry = Optional.empty();
		}
		// With a cookie, none of the credential, run-as or agent headers are sent. Without one,
		// username and password go out only as a pair, with domain optional.
		if (authToken.isPresent()) {
			LOG.debug("Setting auth_token cookie");
			builder.cookie("auth_token", authToken.get());
		} else {
			// A token from the remote system stands in for username and password.
			if (serenityToken.isPresent()) {
				builder.header("X-Serenity-Token", serenityToken.get());
			} else if (username.isPresent() && password.isPresent()) {
				builder.header("X-Serenity-User", username.get());
				builder.header("X-Serenity-Password", password.get());
				if (domain.isPresent()) {
					builder.header("X-Serenity-Domain", domain.get());
				}
			}

			if (runAsUser.isPresent()) {
				builder.header("X-Serenity-As", runAsUser.get());
			}

			builder.header("X-Serenity-Agent", agent);
		}

		builder.header("Accept-Encoding", "gzip");

		// Both timeouts need the unit and are converted to milliseconds for Jersey; 30 seconds
		// becomes 30000.
		if (connectTimeout.isPresent() && timeoutUnit.isPresent()) {
			builder.property("jersey.config.client.connectTimeout",
					(int) timeoutUnit.get().toMillis(connectTimeout.get()));
		}

		if (readTimeout.isPresent() && timeoutUnit.isPresent()) {
			builder.property("jersey.config.client.readTimeout",
					(int) timeoutUnit.get().toMillis(readTimeout.get()));
		}

		// Buffered processing makes Jersey build the whole body first and send its length, instead
		// of streaming it in chunks.
		if (bufferingEntities.isPresent() && bufferingEntities.get()) {
			builder.property("jersey.config.client.request.entity.processing",
					RequestEntityProcessing.BUFFERED);
		}

		if (userAgent != null) {
			builder.header("User-Agent", userAgent);
		}

		return builder;
	}
	
	/**
	 * Hands back the builder that made this client, not a copy. Its fluent setters return new
	 * builders, but userAgent() changes it in place.
	 */
	@Override
	public SerenityClientBuilder copyBuilder() {
		return parentBuilder;
	}
	
	/**
	 * Affects only requests created after the call.
	 */
	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
