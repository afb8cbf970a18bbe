/*
 * Collects connection settings for a REST client and turns them into a SerenityClientImpl or a
 * websocket client. Most fluent setters return a new builder through the private constructor, so a
 * builder held by several callers isn't changed by them. Credential and timeout settings go
 * through with(), which rebuilds the SerenityClientConfig, while version, accept type and
 * serenityToken are plain fields copied across. userAgent is the one setter that changes this
 * instance in place. build() reads the config and base64-encodes user, password, domain, run-as
 * user and serenityToken before handing everything to the client.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.StringUtils;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientBuilderImpl implements SerenityClientBuilder {
	private static final Logger LOG = LoggerFactory.getLogger(ClientBuilderImpl.class);
	/**
	 * Encoded once at class load and sent as the agent header by every client this class builds.
	 */
	private static final String AGENT = base64Encode("Vx Internal Client");
	private SerenityClientConfig config;
	private String version = "5.5";
	private String defaultAccept = "application/vnd.meldavik.resource+json";
	private String userAgent = null;
	private String serenityToken = null;
	private Client sharedClient;
	
	/**
	 * Starting point for a chain, with no credentials and entity buffering switched on; version
	 * 5.5 and the resource JSON type are the field defaults.
	 */
	public ClientBuilderImpl(Client client) {
		this.sharedClient = client;
		this.config = SerenityClientConfig.builder().bufferingEntities(true).build();
	}
	
	private ClientBuilderImpl(Client client,
	                          SerenityClientConfig config, String version,
	                          String defaultAccept, String userAgent, String serenityToken) {
		this.config = config;
		this.serenityToken = serenityToken;
		this.version = version;
		this.defaultAccept = defaultAccept;
		this.sharedClient = client;
		this.userAgent = userAgent;
	}
	
	/**
	 * Copies the current config into a fresh SerenityClientConfig.Builder, lets the function set
	 * fields on it, and returns a new builder with that config and every other field carried over.
	 */
	private ClientBuilderImpl with(Function<SerenityClientConfig.Builder, SerenityClientConfig.Builder> consumer) {
		return new ClientBuilderImpl(this.sharedClient,
									 consumer.apply(SerenityClientConfig.builder(config)).build(),
		                             version, defaultAccept, userAgent, serenityToken);
	}
	
	@Override
	public SerenityClientBuilder credentials(String user, String password, String domain) {
		return with(builder ->
			builder
				.username(user)
				.password(password)
				.domain(domain));
	}
	
	@Override
	public SerenityClientBuilder authToken(String authToken) {
		return with(builder -> builder.authToken(authToken));
	}
	
	/**
	 * A token issued by a remote system for this one; like the other credentials it is sent
	 * base64-encoded.
	 */
	@Override
	public SerenityClientBuilder serenityToken(String serenityToken) {
		return new ClientBuilderImpl(this.sharedClient, config, version, defaultAccept, userAgent, serenityToken);
	}

	@Override
	public SerenityClientBuilder as(String alternativeUser) {
		return with(builder -> builder.runAsUser(alternativeUser));
	}
	
	@Override
	public SerenityClientBuilder timeout(int connectTimeout, int readTimeout, TimeUnit timeUnit) {
		return with(builder ->
			builder
				.connectTimeout(connectTimeout)
				.readTimeout(readTimeout)
				.timeoutUnit(timeUnit));
	}
	
	@Override
	public SerenityClientBuilder target(URI path) {
		return with(builder -> builder.endpoint(path));
	}
	
	@Override
	public SerenityClientBuilder version(String version) {
		return new ClientBuilderImpl(this.sharedClient,
		                             config, version, defaultAccept, userAgent, serenityToken);
	}
	
	@Override
	public SerenityClientBuilder accept(String acceptType) {
		return new ClientBuilderImpl(this.sharedClient,
		                             config, version, acceptType, userAgent, serenityToken);
	}
	
	/**
	 * Unlike the other setters, this returns nothing and changes this instance, so later builds
	 * from any holder of this same object carry the new value.
	 */
	@Override
	public void userAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	
	/**
	 * Fails with NullPointerException when the builder was made without a shared client;
	 * build(Client) works without one.
	 */
	@Override
	public SerenityClient build() {
		return build(Preconditions.checkNotNull(sharedClient));
	}
	
	/**
	 * Passes this builder as the parent, so the client's copyBuilder() hands it back. Null
	 * timeouts or a null buffering flag in the config become empty Optionals, which the client
	 * then skips.
	 */
	@Override
	public SerenityClient build(Client jaxRsClient) {
		return new SerenityClientImpl(this, jaxRsClient, getRequestUri(), version, defaultAccept, userAgent, AGENT,
		                              getEncodedUser(), getEncodedPassword(), getEncodedDomain(),
		                              getEncodedRunAsUser(), getEncodedAuthToken(),
		                              Optional.ofNullable(serenityToken).map(ClientBuilderImpl::base64Encode),
		                              Optional.ofNullable(config.getConnectTimeout()),
		                              Optional.ofNullable(config.getReadTimeout()), Optional.ofNullable(config.getTimeoutUnit()),
		                              Optional.ofNullable(config.isBufferingEntities()));
	}

	private static String base64Encode(String string) {
		return StringUtils.base64Encode(string);
	}
	
	private URI getRequestUri() {
		return config.getEndpoint()
		             .orElse(URI.create(String.format("http://%s:%s",
		                                              config.getHost().orElse("localhost"),
		                                              config.getPort().orElse(80))));
	}
	
	/**
	 * A value given already encoded wins over one encoded here from the plain field; the same
	 * holds for password, domain and run-as user below.
	 */
	private Optional<String> getEncodedUser() {
		return OptionalUtil.or(config.getEncodedUsername(), config.getUsername().map(ClientBuilderImpl::base64Encode));
	}
		
	
	private Optional<String> getEncodedPassword() {
		return OptionalUtil.or(config.getEncodedPassword(), config.getPassword().map(ClientBuilderImpl::base64Encode));
	}
	
	private Optional<String> getEncodedDomain() {
		return OptionalUtil.or(config.getEncodedDomain(), config.getDomain().map(ClientBuilderImpl::base64Encode));
	}
	
	private Optional<String> getEncodedRunAsUser() {
		return OptionalUtil.or(config.getEncodedRunAsUser(), config.getRunAsUser().map(ClientBuilderImpl::base64Encode));
	}
	
	/**
	 * Unlike the other credentials, a plain auth token is passed on as given, without base64
	 * encoding.
	 */
	private Optional<String> getEncodedAuthToken() {
        return OptionalUtil.or(config.getEncodedAuthToken(), config.getAuthToken());
    }

	@Override
	public SerenityWebSocketClient buildWebSocketClient(URI uri, SerenityWebSocketClient.MessageListener listener) {

		// Relative URIs are resolved against the configured endpoint, or host/port over wss
		if (!uri.isAbsolute()) {
			if(config.getEndpoint().isPresent()){
				URI endpoint = config.getEndpoint().get();
				uri = UriBuilder.fromUri(uri).scheme(endpoint.getScheme().equals("http") ? "ws" : "wss").
						host(endpoint.getHost()).port(endpoint.getPort()).build();
			}else {
				uri = UriBuilder.fromUri(uri)
						.scheme("wss")
						.host(config.getHost().orElse("127.0.0.1"))
		                .port(config.getPort().orElse(443))
		                .build();
				
			}
		}

		LOG.debug("Building WebSocket client connected to URI {}", uri);

		return new SerenityWebSocketClientImpl(uri, listener);
	}
}
