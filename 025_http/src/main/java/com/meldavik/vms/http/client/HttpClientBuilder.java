/*
 * Builds preconfigured Jersey REST clients that run over the Apache HTTP connector, with JSON,
 * multipart and GZip support registered up front and five-second connect and read timeouts. Fluent
 * setters write into one shared ClientConfig or into builder fields. builder() turns those fields
 * into a pooling connection manager, and build() adds HTTP authentication on top of that. Options
 * that set the same config property overwrite one another, so the last call wins. The static SSL
 * context and hostname verifier are shared by every instance.
 */
package com.meldavik.vms.http.client;

import static com.google.common.base.Preconditions.checkState;
import static java.util.Objects.requireNonNull;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.jaxrs.xml.JacksonXMLProvider;
import com.meldavik.vms.http.api.JsonJacksonProvider;
import com.meldavik.vms.util.crypto.CustomTrustManager;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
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
 * Opiniated jersey rest client builder.
 */
public class HttpClientBuilder
{
	private static final HostnameVerifier ALL_ACCEPTING_HOSTNAME_VERIFIER = getAllAcceptingHostNameVerifier();
   /**
    * This must stay declared before SSL_CONTEXT: static fields initialise in order, and
    * getSslContext reads this array, so reordering would hand it null.
    */
   private static final TrustManager[] ALL_TRUSTING_TRUST_MANAGER = getAllTrustingTrustManager();
   private static final SSLContext SSL_CONTEXT = getSslContext("TLSv1.2");
   /**
    * Allows three retries, and the true flag also retries requests whose body was already sent.
    */
   private static final HttpRequestRetryHandler RETRY_ALL_REQUEST_RETRY_HANDLER = new DefaultHttpRequestRetryHandler(3, true);
      
   /**
    * Kept as a field so withModule can reach the same provider instance that is registered in
    * config.
    */
   private JsonJacksonProvider provider = new JsonJacksonProvider();
   private ClientConfig config = new ClientConfig()
         .connectorProvider(new ApacheConnectorProvider())
         .register(provider)
         .register(MultiPartFeature.class)
         .register(GZipEncoder.class)
         .property(ClientProperties.CONNECT_TIMEOUT, 5000)
         .property(ClientProperties.READ_TIMEOUT, 5000);

   private Registry<ConnectionSocketFactory> registry;
   private boolean threadSafe;
   /**
    * Both pool limits apply only when builder() creates its own pooling manager;
    * connectionPoolLimits(10, 50) gives 10 per route and 50 in total.
    */
   private int connectionsPerHost = 5;
   private int connectionsTotal = 5;
   private boolean httpAuthentication = false;
   
   public HttpClientBuilder connectTimeout(int time, TimeUnit unit)
   {
      // The millisecond count is cast to int, so connectTimeout(2, SECONDS) stores 2000; spans
      // beyond Integer.MAX_VALUE ms wrap on the cast.
      config.property(ClientProperties.CONNECT_TIMEOUT, (int)unit.toMillis(time));
      return this;
   }
   
   public HttpClientBuilder readTimeout(int time, TimeUnit unit)
   {
      config.property(ClientProperties.READ_TIMEOUT, (int)unit.toMillis(time));
      return this;
   }
   
   public HttpClientBuilder withModule(Module module)
   {
      // The module is registered on the object returned by the provider's getContext(null), so it
      // affects JSON handling for clients built afterwards from this builder.
      provider.getContext(null).registerModule(module);
      return this;
   }
   
   public HttpClientBuilder connectionManager(HttpClientConnectionManager connectionManager)
   {
      config.property(ApacheClientProperties.CONNECTION_MANAGER, connectionManager);
      return this;
   }
   
   public HttpClientBuilder withRequestEntityBuffering()
   {
	   // Sets the same value as withBufferedRequestEntityProcessing, but skips that method's
	   // credentials-provider check.
	   config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
	   return this;
   }
   
   public HttpClientBuilder withSslSupport()
   {
      // Pairs the shared TLSv1.2 context with a verifier that returns true for every hostname and
      // session.
      SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(SSL_CONTEXT, ALL_ACCEPTING_HOSTNAME_VERIFIER);
      registry = RegistryBuilder.<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .register("https", factory)
            .build();
      return this;
   }
   
   public HttpClientBuilder threadSafe()
   {
      threadSafe = true;
      // Also installs the http/https registry, so the pool that builder() creates can open both
      // schemes.
      return withSslSupport();
   }

   public HttpClientBuilder connectionPoolLimits(int perHost, int total)
   {
      connectionsPerHost = perHost;
      connectionsTotal = total;
      return this;
   }
   
   public Client build()
   {
	   Client client = builder().build();
	   
	   if(httpAuthentication)
	   {
		   // Registered on the built Client, not on config, so a ClientBuilder obtained from
		   // builder() does not include this feature.
		   client.register(HttpAuthenticationFeature.universalBuilder().build());
	   }
	   
      return client;
   }

   public ClientBuilder builder()
   {
      //if we want thread safe client or using a custom registry, set up the pooling connection manager
      if((threadSafe || registry != null) && config.getProperty(ApacheClientProperties.CONNECTION_MANAGER) == null) 
      {
         // Without a custom registry, the pool uses Apache's default socket factories.
         PoolingHttpClientConnectionManager cm = registry == null ?
               new PoolingHttpClientConnectionManager() : new PoolingHttpClientConnectionManager(registry);
         cm.setDefaultMaxPerRoute(connectionsPerHost);
         cm.setMaxTotal(connectionsTotal);
         connectionManager(cm);
      }

      return JerseyClientBuilder.newBuilder().withConfig(config);
   }
   
   public HttpClientBuilder withXmlSupport(JacksonXmlModule module)
   {
      JacksonXMLProvider jacksonXmlProvider = new JacksonXMLProvider();

      // requireNonNull makes a null module fail here with a NullPointerException before anything
      // is registered.
      XmlMapper mapper = new XmlMapper(requireNonNull(module));
      mapper.registerModule(new GuavaModule());
      mapper.registerModule(new Jdk8Module());
      // NON_EMPTY leaves null and empty values out of the serialised XML.
      mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
      jacksonXmlProvider.setMapper(mapper);

      config.register(jacksonXmlProvider);
      return this;
   }

	public HttpClientBuilder withChunkedRequestEntityProcessing() 
	{
		Object obj = config.getProperty(ApacheClientProperties.CREDENTIALS_PROVIDER);
		// Throws IllegalStateException if a credentials provider is already on the config, so this
		// must be called before authentication is configured.
		checkState(obj == null, "Entity processing must set before setting authentication info");
		config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.CHUNKED);
		return this;
	}

	public HttpClientBuilder withBufferedRequestEntityProcessing() 
	{
		Object obj = config.getProperty(ApacheClientProperties.CREDENTIALS_PROVIDER);
		checkState(obj == null, "Entity processing must set before setting authentication info");
		config.property(ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);
		return this;
	}
	
	public HttpClientBuilder withCookiesDisabled()
	{
		config.property(ApacheClientProperties.DISABLE_COOKIES, true);
		return this;
	}
	
	public HttpClientBuilder withPreemptiveAuthenticationDisabled()
	{
		config.property(ApacheClientProperties.PREEMPTIVE_BASIC_AUTHENTICATION, false);
		return this;
	}

	public HttpClientBuilder withHttpAuthentication()
	{
		httpAuthentication = true;
		return this;
	}
   
	public HttpClientBuilder withRetryAllRequestRetryHandler()
	{
		config.property(ApacheClientProperties.RETRY_HANDLER, RETRY_ALL_REQUEST_RETRY_HANDLER);
		return this;
	}
	
   private static SSLContext getSslContext(String protocol)
   {
      SSLContext context;
      try
      {
         context = SSLContext.getInstance(protocol.toString());
         // Passing null key managers means this context presents no client certificate of its own.
         context.init(null, ALL_TRUSTING_TRUST_MANAGER, new SecureRandom());
      }
      catch (KeyManagementException | NoSuchAlgorithmException e)
      {
         // Because this runs during static initialisation, the failure surfaces as
         // ExceptionInInitializerError when the class loads.
         throw new RuntimeException(e);
      }
      return context;
   }

	private static HostnameVerifier getAllAcceptingHostNameVerifier()
	{
		return (hostname, session) -> true;
	}

   private static TrustManager[] getAllTrustingTrustManager()
   {
         return new TrustManager[] { new CustomTrustManager() };
   }
}
