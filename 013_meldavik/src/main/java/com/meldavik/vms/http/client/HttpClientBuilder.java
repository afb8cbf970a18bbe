package com.meldavik.vms.http.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.jaxrs.xml.JacksonXMLProvider;
import com.google.common.base.Preconditions;
import com.meldavik.vms.http.api.JsonJacksonProvider;
import com.meldavik.vms.util.crypto.CustomTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentLengthStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.DefaultHttpResponseParserFactory;
import org.apache.http.impl.conn.ManagedHttpClientConnectionFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.entity.LaxContentLengthStrategy;
import org.apache.http.impl.entity.StrictContentLengthStrategy;
import org.apache.http.impl.io.DefaultHttpRequestWriterFactory;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.JerseyClientBuilder;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.message.GZipEncoder;

/**
 * A builder that builds w little jersey client wrapper.
 *
 * This provides a simple one stop shop for building a client with the variety
 * of various options we as developers need.
 * The clients by default will be non-pooling connections w/o consideration for
 * request entity buffering (mainly used for file transfer)
 */
public class HttpClientBuilder {

    static {
        // Runs once, when this class is first loaded and before any builder exists.
        MeldavikUriBuilder.init();
    }

    private static final LaxContentLengthStrategy LAX_CONTENT_WITH_IMPLICIT_ZERO = new LaxContentLengthStrategy(0);
    private static final HostnameVerifier ALL_ACCEPTING_HOSTNAME_VERIFIER = getAllAcceptingHostNameVerifier();
    private static final TrustManager[] ALL_TRUSTING_TRUST_MANAGER = getAllTrustingTrustManager();
    /**
     * Must stay below ALL_TRUSTING_TRUST_MANAGER. Static fields initialize in textual order and
     * getSslContext reads that field, so declared earlier it would see null. SSLContext.init with
     * null trust managers falls back to the platform defaults.
     */
    private static final SSLContext SSL_CONTEXT = getSslContext("TLSv1.2");
    /**
     * Shared across all clients: up to 3 retries, including requests whose body was already sent.
     */
    private static final HttpRequestRetryHandler RETRY_ALL_REQUEST_RETRY_HANDLER = new DefaultHttpRequestRetryHandler(3, true);

    private JsonJacksonProvider provider = new JsonJacksonProvider();
    /**
     * Timeouts default to 5000 ms each.
     */
    private ClientConfig config = new ClientConfig()
            .connectorProvider(new ApacheConnectorProvider())
            .register(provider)
            .register(MultiPartFeature.class)
            .register(GZipEncoder.class)
            .property(ClientProperties.CONNECT_TIMEOUT, 5000)
            .property(ClientProperties.READ_TIMEOUT, 5000);
    /**
     * Stays null until withSslSupport. It is only read when builder() creates the pool itself.
     */
    private Registry<ConnectionSocketFactory> registry;
    private boolean threadSafe;

    /**
     * Pool limits only apply to a pool built by builder(), not to one passed to connectionManager.
     */
    private int connectionsPerHost = 5;
    private int connectionsTotal = 5;
    private long connectionIdleTimeoutMillis = TimeUnit.MINUTES.toMillis(1);

    private ContentLengthStrategy responseContentLengthStrategy = LaxContentLengthStrategy.INSTANCE;

    /**
     * unit.toMillis returns a long that is narrowed to int. Anything above Integer.MAX_VALUE ms
     * (about 24.8 days) wraps to a wrong value.
     */
    public HttpClientBuilder connectTimeout(int time, TimeUnit unit) {
        config.property(ClientProperties.CONNECT_TIMEOUT, (int) unit.toMillis(time));
        return this;
    }

    public HttpClientBuilder readTimeout(int time, TimeUnit unit) {
        config.property(ClientProperties.READ_TIMEOUT, (int) unit.toMillis(time));
        return this;
    }

    /**
     * Register other Providers
     */
    public HttpClientBuilder register(Class<?> providerClass) {
        config.register(providerClass);
        return this;
    }

    /**
     * Register a Jackson Module with the json provider
     */
    public HttpClientBuilder withModule(com.fasterxml.jackson.databind.Module module) {
        provider.getContext(null).registerModule(module);
        return this;
    }

    /**
     * Register a connection manager with the client This will register the
     * connection manager with the reaper using the configured idle timeout.
     * Setting this will not automatically enable thread safe support,
     * that will need to be co-set This will override the default for the builer
     * which is a non-managed connection manager that will limit threads to only
     * one per client (alive for request duration)
     *
     */
    public HttpClientBuilder connectionManager(HttpClientConnectionManager connectionManager) {
        // Registers with the idle timeout current at this call. A later connectionIdleTimeout
        // re-registers the manager with the new value.
        ConnectionReaper.register(connectionManager, connectionIdleTimeoutMillis);
        config.property(ApacheClientProperties.CONNECTION_MANAGER, connectionManager);
        return this;
    }

    /**
     * If a connection manager gets set before this call default event loop will
     * restart with the idle timeout.
     *
     */
    public HttpClientBuilder connectionIdleTimeout(int time, TimeUnit unit) {
        this.connectionIdleTimeoutMillis = unit.toMillis(time);
        // Finds whichever manager is in config, whether passed in explicitly or built by an
        // earlier builder() call.
        Object cm = config.getProperty(ApacheClientProperties.CONNECTION_MANAGER);
        if (cm instanceof HttpClientConnectionManager) {
            ConnectionReaper.register((HttpClientConnectionManager) cm, connectionIdleTimeoutMillis);
        }
        return this;
    }

    /**
     * Set this client to buffer all request entities This will allow the client
     * to properly support redirects on post requests and authenticated post
     * requests
     */
    public HttpClientBuilder withRequestEntityBuffering() {
        // Same effect as withBufferedRequestEntityProcessing, but without the check against
        // credentials already being set.
        config.property(ClientProperties.REQUEST_ENTITY_PROCESSING,
                RequestEntityProcessing.BUFFERED);
        return this;
    }

    /**
     * This will enable trust all ssl support Sadly it will set the registry to
     * a fixed state and it can't be changed after calling this method the
     * Resulting registry will have support for http and https schemes.
     */
    public HttpClientBuilder withSslSupport() {
        SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(SSL_CONTEXT, ALL_ACCEPTING_HOSTNAME_VERIFIER);
        // Replaces any registry built earlier. It has no effect once a connection manager is
        // already in config.
        registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", factory)
                .build();
        return this;
    }

    /**
     * Set the builder to hand out thread safe connections that pool for
     * efficiency This should only be used if you are actually using the jersey
     * client from multiple threads This will only work for one host per
     * builder, if you want multi host support use the connectionManager method
     * How many connections it hands out is configurable using the
     * connectionPoolLimits method defaults to 5
     */
    public HttpClientBuilder threadSafe() {
        threadSafe = true;
        // Thread safety always brings the SSL registry with it, so registry is non-null whenever
        // threadSafe is set.
        return withSslSupport();
    }

    /**
     * Assume zero if there is no Content-Length or Transfer-encoding: Chunked
     * header in a response
     */
    public HttpClientBuilder assumeMissingContentLengthMeansNoContent() {
        this.responseContentLengthStrategy = LAX_CONTENT_WITH_IMPLICIT_ZERO;
        return this;
    }

    /**
     * Sets the connection pool limits, this limit takes into account all hosts,
     * if you are connecting to more than 1 host make sure this is set high
     * enough
     *
     * @param perHost number of connections alloted per host
     * @param total number of connections allowed in the pool
     */
    public HttpClientBuilder connectionPoolLimits(int perHost, int total) {
        // Not validated here. The values reach the pool manager's setters only when builder()
        // creates the pool, so call this before builder().
        this.connectionsPerHost = perHost;
        this.connectionsTotal = total;
        return this;
    }

    public Client build() {
        Client client = builder().build();
        return client;
    }

    /**
     * This will provide a jersey client builder with the built config
     */
    public ClientBuilder builder() {
        // The pool is created at most once. After the first call the property is set, so later
        // builder() calls reuse that pool and ignore limit changes made since.
        if ((threadSafe || registry != null)
                && config.getProperty(ApacheClientProperties.CONNECTION_MANAGER) == null) {
            // Responses use the configurable content-length strategy, while outgoing requests
            // always use the strict one.
            ManagedHttpClientConnectionFactory factory = new ManagedHttpClientConnectionFactory(
                    DefaultHttpRequestWriterFactory.INSTANCE,
                    DefaultHttpResponseParserFactory.INSTANCE,
                    responseContentLengthStrategy,
                    StrictContentLengthStrategy.INSTANCE);
            // With no registry, the manager uses its own default socket factory registry for http
            // and https.
            PoolingHttpClientConnectionManager cm = registry == null ? new PoolingHttpClientConnectionManager(factory)
                    : new PoolingHttpClientConnectionManager(registry, factory);
            cm.setDefaultMaxPerRoute(connectionsPerHost);
            cm.setMaxTotal(connectionsTotal);
            // Goes through connectionManager so the pool is also registered with the reaper and
            // stored in config.
            connectionManager(cm);
        }
        return JerseyClientBuilder.newBuilder().withConfig(config);
    }

    /**
     * Register support for accepting and sending XML. This configures use of a
     * Jackson Xml Mapper with the jersey Client to support serializing/
     * deserializing java beans to XML
     *
     * @param module The Jackson Module that sets up xml de/serialization
     */
    public HttpClientBuilder withXmlSupport(JacksonXmlModule module) {
        JacksonXMLProvider jacksonXmlProvider = new JacksonXMLProvider();
        // A null module fails with NullPointerException before anything is registered.
        XmlMapper mapper = new XmlMapper(Objects.requireNonNull(module));
        mapper.registerModule(new GuavaModule());
        mapper.registerModule(new Jdk8Module());
        // Leaves out nulls, empty strings and empty collections when writing XML.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        jacksonXmlProvider.setMapper(mapper);
        config.register(jacksonXmlProvider);
        return this;
    }

    /**
     * Set the chunked entity processing. In this mode it will stream the
     * message see
     * {@link RequestEntityProcessing#CHUNKED}
     *
     * @precondition Entity processing must be set before authentication
     * information
     * @return The http client builder
     */
    public HttpClientBuilder withChunkedRequestEntityProcessing() {
        // Fails with IllegalStateException once any credentials provider is present in config.
        // This call must therefore come first.
        Object obj = config.getProperty(ApacheClientProperties.CREDENTIALS_PROVIDER);
        Preconditions.checkState(obj == null, "Entity processing must set before setting authentication info");

        config.property(ClientProperties.REQUEST_ENTITY_PROCESSING,
                RequestEntityProcessing.CHUNKED);
        return this;
    }

    /**
     * Set the buffered entity processing. In this mode it will buffer the
     * message see
     * {@link RequestEntityProcessing#BUFFERED}
     *
     * @precondition Entity processing must be set before authentication
     * information
     * @return The http client builder
     */
    public HttpClientBuilder withBufferedRequestEntityProcessing() {
        Object obj = config.getProperty(ApacheClientProperties.CREDENTIALS_PROVIDER);
        Preconditions.checkState(obj == null, "Entity processing must set before setting authentication info");
        config.property(ClientProperties.REQUEST_ENTITY_PROCESSING,
                RequestEntityProcessing.BUFFERED);
        return this;
    }

    /**
     * Set the builder to not support cookies.
     *
     * @return The http client builder
     */
    public HttpClientBuilder withCookiesDisabled() {
        config.property(ApacheClientProperties.DISABLE_COOKIES, true);
        return this;
    }

    /**
     * Disable pre-emptive authentication This is beneficial when dealing with
     * broken http auth implementations that don't send a 401 response if there
     * is no auth header present In these cases jersey just doesn't send anything
     * and then will send a second request if/when we try again.
     *
     * @return The http client builder
     */
    public HttpClientBuilder withPreemptiveAuthenticationDisabled() {
        this.config.property(ApacheClientProperties.PREEMPTIVE_BASIC_AUTHENTICATION, false);
        return this;
    }

    public HttpClientBuilder withHttpAuthentication() {
        // Built without default credentials, so each request has to supply its own through the
        // feature's request properties.
        config.register(HttpAuthenticationFeature.universalBuilder().build());
        return this;
    }

    /**
     * Will use a retry handler that has the pre determined retry handler with
     * 3 request retries and will retry requests that have already been sent
     *
     * @return The http client builder
     */
    public HttpClientBuilder withRetryAllRequestRetryHandler() {
        config.property(ApacheClientProperties.RETRY_HANDLER, RETRY_ALL_REQUEST_RETRY_HANDLER);
        return this;
    }

    private static SSLContext getSslContext(String protocol) {
        try {
            SSLContext context = SSLContext.getInstance(protocol.toString());
            context.init(null, ALL_TRUSTING_TRUST_MANAGER, new SecureRandom());
            return context;
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            // Runs during static initialization, so a failure here surfaces as
            // ExceptionInInitializerError and leaves this class unusable.
            throw new RuntimeException(e);
        }
    }

    private static HostnameVerifier getAllAcceptingHostNameVerifier() {
        return (s1, s2) -> true;
    }

    private static TrustManager[] getAllTrustingTrustManager() {
        return new TrustManager[]{new CustomTrustManager()};
    }
}
