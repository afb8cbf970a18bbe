/*
 * Builds configured Serenity REST clients and WebSocket clients over a shared JAX-RS Client. Most
 * setters copy the current SerenityClientConfig through with() and return a new builder, so one
 * builder can be the base for several variants. build() turns the collected settings into
 * constructor arguments for SerenityClientImpl, filling in a default request URI and
 * base64-encoded credentials. buildWebSocketClient turns a relative URI into an absolute ws/wss
 * URI using the same endpoint or host settings.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.meldavik.vms.serenity.client.api.SerenityClient;
import com.meldavik.vms.serenity.client.api.SerenityClientBuilder;
import com.meldavik.vms.serenity.client.api.SerenityWebSocketClient;
import com.meldavik.vms.serenity.types.SerenityResource;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.StringUtils;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SerenityClient builder implementation. See {@link SerenityClient} and {@link SerenityClientImpl}.
 *
 */
public class ClientBuilderImpl implements SerenityClientBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(ClientBuilderImpl.class);
    /**
     * Base64 form of a fixed agent string, computed once when the class loads and passed to every
     * client that build creates.
     */
    private static final String AGENT = base64Encode("Vx Internal Client");

    private SerenityClientConfig config;
    private String version = "5.9";
    private String defaultAccept = "application/vnd.meldavik.resource+json";
    private String userAgent = null;
    private Client sharedClient;

    public ClientBuilderImpl(Client client) {
        sharedClient = client;
        // Entity buffering is on by default; a copy made by with() keeps it unless the passed
        // function changes it.
        config = SerenityClientConfig.builder().bufferingEntities(true).build();
    }

    private ClientBuilderImpl(Client client,
                              SerenityClientConfig config,
                              String version,
                              String defaultAccept,
                              String userAgent) {
        this.config = config;
        this.version = version;
        this.defaultAccept = defaultAccept;
        this.sharedClient = client;
        this.userAgent = userAgent;
    }

    /**
     * Copies the current config into a fresh config builder, applies the change and builds the
     * result into a new instance, so this instance's config stays as it was.
     */
    private ClientBuilderImpl with(Function<SerenityClientConfig.Builder, SerenityClientConfig.Builder> consumer) {
        return new ClientBuilderImpl(sharedClient,
                                     consumer.apply(SerenityClientConfig.builder(config)).build(),
                                     version,
                                     defaultAccept,
                                     userAgent);
    }

    @Override
    public SerenityClientBuilder credentials(String user, String password, String domain) {
        return with(builder -> builder.username(user).password(password).domain(domain));
    }

    public SerenityClientBuilder authToken(String authToken) {
        return with(builder -> builder.authToken(authToken));
    }

    @Override
    public SerenityClientBuilder serenityToken(String serenityToken) {
        return with(builder -> builder.serenityToken(serenityToken));
    }

    public SerenityClientBuilder as(String alternativeUser) {
        return with(builder -> builder.runAsUser(alternativeUser));
    }

    @Override
    public SerenityClientBuilder timeout(int connectTimeout, int readTimeout, TimeUnit timeUnit) {
       return with(builder -> builder.connectTimeout(connectTimeout)
                                     .readTimeout(readTimeout).timeoutUnit(timeUnit));
    }

    public SerenityClientBuilder target(URI path) {
        return with(builder -> builder.endpoint(path));
    }

    public SerenityClientBuilder version(String version) {
        // version and accept skip with() because these values live outside the config, but they
        // still return a new builder.
        return new ClientBuilderImpl(sharedClient, config, version, defaultAccept, userAgent);
    }

    public SerenityClientBuilder accept(String acceptType) {
        return new ClientBuilderImpl(sharedClient, config, version, acceptType, userAgent);
    }

    /**
     * Unlike the other setters, this one sets the field on this instance and returns the same
     * instance, so builders copied from it earlier keep their old agent.
     */
    public ClientBuilderImpl userAgent(String agent) {
        this.userAgent = agent;
        return this;
    }

    @Override
    public SerenityClient build() {
        // Throws NullPointerException when the builder was made with a null shared client;
        // build(Client) has no such check.
        return build(Preconditions.checkNotNull(sharedClient));
    }

    public SerenityClient build(Client jaxRsClient) {
        // The builder passes itself to the client, and each timeout and buffering value is wrapped
        // in an Optional, so a value missing from the config arrives as empty.
        return new SerenityClientImpl(this,
                                      jaxRsClient,
                                      getRequestUri(),
                                      version,
                                      defaultAccept,
                                      userAgent,
                                      AGENT,
                                      getEncodedUser(),
                                      getEncodedPassword(),
                                      getEncodedDomain(),
                                      getEncodedRunAsUser(),
                                      getEncodedSerenityToken(),
                                      getEncodedAuthToken(),
                                      Optional.ofNullable(config.getConnectTimeout()),
                                      Optional.ofNullable(config.getReadTimeout()),
                                      Optional.ofNullable(config.getTimeoutUnit()),
                                      Optional.ofNullable(config.isBufferingEntities())
        );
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

    private Optional<String> getEncodedUser() {
        // OptionalUtil.or gets the already-encoded username first and the base64 of the plain
        // username second; the password, domain, run-as user and Serenity token getters below
        // follow the same pattern.
        return OptionalUtil.or(config.getEncodedUsername(),
                               config.getUsername().map(ClientBuilderImpl::base64Encode));
    }

    private Optional<String> getEncodedPassword() {
        return OptionalUtil.or(config.getEncodedPassword(),
                               config.getPassword().map(ClientBuilderImpl::base64Encode));
    }

    private Optional<String> getEncodedDomain() {
        return OptionalUtil.or(config.getEncodedDomain(),
                               config.getDomain().map(ClientBuilderImpl::base64Encode));
    }

    private Optional<String> getEncodedRunAsUser() {
        return OptionalUtil.or(config.getEncodedRunAsUser(),
                               config.getRunAsUser().map(ClientBuilderImpl::base64Encode));
    }

    private Optional<String> getEncodedAuthToken() {
        // Unlike the other getters, the plain auth token is passed through without base64
        // encoding.
        return OptionalUtil.or(config.getEncodedAuthToken(), config.getAuthToken());
    }

    private Optional<String> getEncodedSerenityToken() {
        return OptionalUtil.or(config.getEncodedSerenityToken(),
                               config.getSerenityToken().map(ClientBuilderImpl::base64Encode));
    }

    public <T extends SerenityResource> SerenityWebSocketClient buildWebSocketClient(URI uri, SerenityWebSocketClient.MessageListener<T> listener, Class<T> clazz) {
        // Absolute URIs are used as given; only relative ones get a scheme, host and port.
        if (!uri.isAbsolute()) {
            if (config.getEndpoint().isPresent()) {
                URI endpoint = config.getEndpoint().get();

                uri = UriBuilder.fromUri(uri)
                    .scheme(endpoint.getScheme().equals("http") ? "ws" : "wss")
                    .host(endpoint.getHost())
                    .port(endpoint.getPort())
                    .build();
            } else {
                uri = UriBuilder.fromUri(uri)
                    .scheme("wss")
                    .host(config.getHost().orElse("127.0.0.1"))
                    .port(config.getPort().orElse(443))
                    .build();
            }
        }
        LOG.debug("Building WebSocket client connected to URI {}", uri);

        return new SerenityWebSocketClientImpl(uri, listener, clazz);
    }
}
