/*
 * Holds one JAX-RS Client and the Base64-encoded identity for a Serenity server, and stamps that
 * identity onto each outgoing request. The constructors resolve the endpoint and credentials once,
 * from explicit arguments or from a SerenityClientConfig, and then create the HTTP client.
 * createRequest builds a new Invocation.Builder from that state on every call. The auth token is
 * the only field changed after construction: while it is present, requests carry it as a cookie
 * instead of the credential headers.
 */
package com.meldavik.vms.serenity.client.jaxrs2;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.vms.http.client.HttpClientBuilder;
import com.meldavik.vms.util.OptionalUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.xml.bind.DatatypeConverter;

import org.glassfish.jersey.client.RequestEntityProcessing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerenityClient implements AutoCloseable {

    /**
     * Sent as the agent header on every request that has no auth token.
     */
    private static final String AGENT = base64Encode("Vx Internal Client");

    private static final Logger LOG = LoggerFactory.getLogger(SerenityClient.class);

    private Client client;
    private URI endpoint;
    private Optional<String> username;
    private Optional<String> password;
    private Optional<String> domain;
    private Optional<String> runAsUser;
    private Optional<String> authToken;

    public SerenityClient(URI endpoint) {
        this(endpoint, Optional.empty(), Optional.empty(), Optional.empty());
    }

    /**
     * Raw values are encoded here, whereas the four-argument constructor expects values that are
     * already encoded.
     */
    public SerenityClient(URI endpoint, String username, String password) {
        this(endpoint, Optional.of(base64Encode(username)), Optional.of(base64Encode(password)), Optional.empty());
    }

    public SerenityClient(
        final URI endpoint,
        final Optional<String> encodedUser,
        final Optional<String> encodedPassword,
        final Optional<String> encodedDomain) {
        this.endpoint = Preconditions.checkNotNull(endpoint);
        this.username = encodedUser;
        this.password = encodedPassword;
        this.domain = encodedDomain;
        this.authToken = Optional.empty();
        this.runAsUser = Optional.empty();
        // The explicit-argument constructors use fixed 5-second timeouts and no entity buffering,
        // unlike the config constructor.
        this.client = this.createClient(5, 5, TimeUnit.SECONDS, false);
    }

    public SerenityClient(SerenityClientConfig config) {
        URI alternative = URI.create(String.format(
            "http://%s:%s",
            config.getHost().orElse("localhost"),
            config.getPort().orElse(80)));

        this.endpoint = config.getEndpoint().orElse(alternative);

        // For each identity field, the pre-encoded config value is passed to OptionalUtil.or
        // together with the raw value after Base64 encoding.
        this.username = OptionalUtil.or(
            config.getEncodedUsername(),
            config.getUsername().map(SerenityClient::base64Encode));

        this.password = OptionalUtil.or(
            config.getEncodedPassword(),
            config.getPassword().map(SerenityClient::base64Encode));

        this.domain = OptionalUtil.or(
            config.getEncodedDomain(),
            config.getDomain().map(SerenityClient::base64Encode));

        this.runAsUser = OptionalUtil.or(
            config.getEncodedRunAsUser(),
            config.getRunAsUser().map(SerenityClient::base64Encode));

        // Neither token form is Base64-encoded here; the value is sent as the cookie exactly as
        // given.
        this.authToken = OptionalUtil.or(
            config.getEncodedAuthToken(),
            config.getAuthToken());

        this.client = this.createClient(
            config.getConnectTimeout(),
            config.getReadTimeout(),
            config.getTimeoutUnit(),
            config.isBufferingEntities());
    }

    /**
     * Encodes the string's UTF-8 bytes as standard Base64; a null argument throws
     * NullPointerException.
     */
    public static String base64Encode(String string) {
        Preconditions.checkNotNull(string);
        return DatatypeConverter.printBase64Binary(string.getBytes(StandardCharsets.UTF_8));
    }

    private Client createClient(
        final Integer connectTimeout,
        final Integer readTimeout,
        final TimeUnit timeUnit,
        boolean bufferingEntities) {

        ClientBuilder clientBuilder = new HttpClientBuilder()
            .connectTimeout(connectTimeout, timeUnit)
            .readTimeout(readTimeout, timeUnit)
            .withSslSupport()
            .builder();

        if (bufferingEntities) {
            // Buffered processing makes Jersey serialize the whole request entity first, so it
            // goes out with a Content-Length rather than chunked.
            clientBuilder.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.BUFFERED);
        }

        return clientBuilder.build();
    }

    /**
     * Package-private so SerenityClientImpl can store or clear the token taken from a response
     * cookie; null makes it absent, so later requests fall back to credential headers.
     */
    void setAuthToken(String encodedAuthToken) {
        this.authToken = Optional.ofNullable(encodedAuthToken);
    }

    /**
     * Returns an empty string rather than null when no token is held.
     */
    public String getAuthToken() {
        return authToken.orElse("");
    }

    public Invocation.Builder createRequest() {
        return createRequest((URI)null);
    }

    /**
     * A malformed link makes URI.create throw IllegalArgumentException.
     */
    public Invocation.Builder createRequest(String link) {
        return createRequest(URI.create(link));
    }

    public Invocation.Builder createRequest(URI link, MediaType... types) {
        URI targetUrl = endpoint;
        if (link != null) {
            targetUrl = endpoint.resolve(link);
        }
        WebTarget target = client.target(targetUrl);
        Invocation.Builder builder = target.request();
        LOG.debug("Accepting {}", Arrays.toString(types));
        Arrays.stream(types).forEach(mt -> builder.accept(mt.toString()));

        // A present token suppresses the user, password, domain, run-as and agent headers.
        if (authToken.isPresent()) {
            LOG.debug("Setting auth_token cookie");
            builder.cookie("auth_token", authToken.get());
        } else {
            // User and password are sent only as a pair, and the domain header only together with
            // them.
            if (username.isPresent() && password.isPresent()) {
                builder.header("X-Serenity-User", username.get());
                builder.header("X-Serenity-Password", password.get());
                if (domain.isPresent()) {
                    builder.header("X-Serenity-Domain", domain.get());
                }
            }
            if (runAsUser.isPresent()) {
                builder.header("X-Serenity-As", runAsUser.get());
            }
            builder.header("X-Serenity-Agent", AGENT);
        }

        builder.header("Accept-Encoding", "gzip");

        return builder;
    }

    @Override
    public void close() {
        client.close();
    }
}
