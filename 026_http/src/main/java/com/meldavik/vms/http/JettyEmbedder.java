/*
 * Runs an embedded Jetty server. On activation it reads the keystore settings, starts a server
 * with one servlet context at "/", and adds an HTTP connector plus an HTTPS connector when
 * enabled, taking ports and host from the two injected config services. Activation fails only if
 * neither connector starts. addServlet and addStaticContent register handlers in that same context
 * afterwards. The keystore loaded or created for HTTPS is held in keyStore and shared by the
 * synchronized certificate methods, which use the "signed" entry when present and "selfsigned"
 * otherwise. Both bind methods must run before start.
 */
package com.meldavik.vms.http;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.http.api.HttpContentHost;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.util.SleepUtil;
import com.meldavik.vms.util.crypto.CertificateAndKey;
import com.meldavik.vms.util.crypto.PublicKeyInfrastructureUtil;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.threading.ThreadClassLoaderBlock;

import java.io.File;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.servlet.Servlet;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Created with the program, so the server comes up as soon as both config services are injected.
 */
@Component(service = HttpContentHost.class)
public class JettyEmbedder implements HttpContentHost {

    private final static Logger LOG = LoggerFactory.getLogger(JettyEmbedder.class);

    /**
     * getAlias prefers this alias over SELF_SIGNED_ALIAS whenever the keystore contains it.
     */
    private static final String SIGNED_ALIAS = "signed";
    private static final String SELF_SIGNED_ALIAS = "selfsigned";

    private HttpConfig httpConfig;
    private InterfaceConfig interfaceConfig;

    private Server server;
    private ServletContextHandler servletRouter;
    /**
     * Stays empty until setupSsl runs, and so remains empty when HTTPS is disabled. The
     * certificate methods either check this or fall back when it is empty.
     */
    private Optional<KeyStore> keyStore = Optional.empty();
    /**
     * Set in start and read by setupSsl and the certificate methods for the keystore path and
     * password.
     */
    private Config config;

    static {
        // Runs once at class load, before any connector exists. These are JVM-wide security and
        // system properties, so they affect every TLS server socket in the process, not just this
        // one.
        String dhParam = "{ 00d331b3d6632d7b2651b757318d0e4ab400e88197d99812dfbdee6701a1700961241e83086295ad84480ba0a29cf9a56311af39a7e7d3e15be2473456ee5de0dbc094f780b4a017223845e5d5bc5dcaf7604c909f14c3e91e20274846d7b01c975f131647cae986acb6528357ac2881e1129405257766fa98f8156627463f09b5ba43b21a9ee7e2a4f76c3ed3a15722eee29ba427bdfcff7d342eed54832297f91c9296fc8aa001300af7631b8d5df1ac80cc23735d81b4a1e32833c1e9ba866eadcb177cd641e4732eea3315d743757598fc3935ebc16ee9e7b9d4d0b7d06f1fb98253cb724e9d3d66a465eb4ef79b6be4986134b96e819121e4f6a0b6f50a9b, 2 }";
        Security.setProperty("jdk.tls.server.defaultDHEParameters", dhParam);
        System.setProperty("jdk.tls.ephemeralDHKeySize","2048"); // Default key size
    }

    /*==========================================================================================================
     * Injection
     *==========================================================================================================*/
    @Inject
    public void bindHttpConfig(HttpConfig httpConfig) {
        this.httpConfig = httpConfig;
    }

    @Inject
    public void bindInterfaceConfig(InterfaceConfig interfaceConfig) {
        this.interfaceConfig = interfaceConfig;
    }

    /**
     * Read from the configuration named after this class. Both attributes are optional. The
     * keystore path is relative to the working directory unless an absolute path is configured.
     */
    static class Config {
        /**
         * Jackson sets only the properties it finds, so these initializer values remain whenever
         * the configuration omits one.
         */
        @JsonProperty
        private String keyStoreFile = "keystore.jks";

        @JsonProperty
        private String keyStorePassword = "password";

        String keyStoreFile() {
            return keyStoreFile;
        }

        String keyStorePassword() {
            return keyStorePassword;
        }
    }

    @Activate
    public void start() throws Exception {
        try (ThreadClassLoaderBlock ignored = ThreadClassLoaderBlock.begin(getClass())) {
            try (Transaction<RuntimeException> tx = Transaction.begin()) {
                // A fresh Config, holding the initializer values, is passed as the default.
                this.config = ConfigUtil.readConfig(JettyEmbedder.class.getName(), Config.class, new Config());

                this.server = new Server();
                this.servletRouter = new ServletContextHandler();
                // Limits form content to 200 * 1024 = 204800 bytes per request.
                servletRouter.setMaxFormContentSize(200 * 1024);
                servletRouter.setContextPath("/");
                // Uses the working directory as resource base, the same directory that relative
                // keystore and static-content paths resolve against.
                servletRouter.setResourceBase(System.getProperty("user.dir"));
                server.setHandler(servletRouter);
                // The server starts before any connector is added. Connectors are started one at a
                // time in startAndAddConnector, so a port that cannot bind drops only that
                // connector.
                server.start();
                tx.registerRollbackAction(server::stop);

                // HTTP Configuration
                org.eclipse.jetty.server.HttpConfiguration httpCfg = new org.eclipse.jetty.server.HttpConfiguration();
                // The secure scheme and port go into the shared httpCfg, which setupSsl copies, so
                // both connectors carry the HTTPS port as their secure port.
                if (httpConfig.isHttpsEnabled()) {
                    httpCfg.setSecureScheme("https");
                    httpCfg.setSecurePort(httpConfig.getHttpsPort());
                }
                httpCfg.setSendDateHeader(true);
                httpCfg.setSendServerVersion(false);
                httpCfg.setSendXPoweredBy(false);
                // 60000 ms is 60 s, the same idle timeout set on both connectors.
                httpCfg.setIdleTimeout(60000);
                httpCfg.setOutputBufferSize(30000);
                httpCfg.setRequestHeaderSize(20000);
                httpCfg.setResponseHeaderSize(20000);
                httpCfg.setPersistentConnectionsEnabled(true);

                // HTTP Connector
                // HTTP Connection Factory
                HttpConnectionFactory httpFactory = new HttpConnectionFactory(httpCfg);
                httpFactory.setInputBufferSize(30000);
                ServerConnector http = new ServerConnector(server, httpFactory);
                tx.registerRollbackAction(http::close);
                http.setIdleTimeout(60000);

                // Bind to the configured local address, if any
                interfaceConfig.getConfiguredLocalAddress().ifPresent(http::setHost);

                http.setPort(httpConfig.getHttpPort());
                http.setReuseAddress(true);
                // A start failure is logged and returns false instead of throwing, so HTTPS is
                // still attempted.
                boolean success = startAndAddConnector(http);

                if (httpConfig.isHttpsEnabled()) {
                    ServerConnector https = setupSsl(httpCfg);
                    tx.registerRollbackAction(https::close);
                    // On booleans |= evaluates its right side every time. success is true if
                    // either connector started; for example, a taken HTTP port with HTTPS up still
                    // completes activation.
                    success |= startAndAddConnector(https);
                }

                if (!success) {
                    LOG.error("Failed to start either of HTTP or HTTPS");
                    // try to give logs time to print
                    SleepUtil.sleepForSeconds(10);
                    throw new IllegalStateException();
                }

                // Reached only when at least one connector started.
                tx.end();
            }
        }
    }

    @SuppressWarnings("OverlyLongMethod")
    private synchronized ServerConnector setupSsl(org.eclipse.jetty.server.HttpConfiguration httpCfg) throws Exception {
        // Loads or creates the keystore before the SSL factory is configured. A null from a failed
        // generation leaves keyStore empty, and getAlias then yields "selfsigned".
        keyStore = Optional.ofNullable(generateKeyStoreIfNecessary(config.keyStoreFile(), config.keyStorePassword()));

        // SSL Context Factory for HTTPS
        SslContextFactory sslContextFactory = new SslContextFactory(true);
        // The factory reads the keystore from this file path, not from the in-memory keyStore, so
        // the file written just above must already exist.
        sslContextFactory.setKeyStorePath(config.keyStoreFile());
        sslContextFactory.setKeyStorePassword(config.keyStorePassword());
        // The alias is chosen once, here, from the keystore as it stands at setup.
        sslContextFactory.setCertAlias(getAlias());
        // Only TLSv1.2 is offered, and on the next line every cipher suite whose name matches the
        // RC4 pattern is excluded.
        sslContextFactory.setIncludeProtocols("TLSv1.2");
        sslContextFactory.addExcludeCipherSuites(".*RC4.*");

        // HTTPS Configuration
        org.eclipse.jetty.server.HttpConfiguration httpsCfg = new org.eclipse.jetty.server.HttpConfiguration(httpCfg);
        httpsCfg.addCustomizer(new SecureRequestCustomizer());

        // HTTPS Connection Factory
        HttpConnectionFactory httpsFactory = new HttpConnectionFactory(httpsCfg);
        httpsFactory.setInputBufferSize(30000);
        SslConnectionFactory sslConnectionFactory = new SslConnectionFactory(
                sslContextFactory,
                HttpVersion.HTTP_1_1.asString()
        );

        // HTTPS Connector
        ServerConnector https = new ServerConnector(server, sslConnectionFactory, httpsFactory);
        https.setIdleTimeout(60000);
        https.setPort(httpConfig.getHttpsPort());
        interfaceConfig.getConfiguredLocalAddress().ifPresent(https::setHost);
        https.setReuseAddress(true);
        return https;
    }

    private String getAlias() {
        try {
            // keyStore.get() throws NoSuchElementException when keyStore is empty, and the catch
            // turns that into "selfsigned" as well.
            return keyStore.get().containsAlias(SIGNED_ALIAS) ? SIGNED_ALIAS : SELF_SIGNED_ALIAS;
        } catch (Exception e) {
            LOG.warn("Failed to read alias from keystore", e);
            return SELF_SIGNED_ALIAS;
        }
    }

    /**
     * The connector is added before it is started and removed if starting fails, so the server
     * keeps only connectors that came up.
     */
    private boolean startAndAddConnector(Connector connector) {
        server.addConnector(connector);
        try {
            connector.start();
            return true;
        } catch (Exception ex) {
            LOG.warn("Failed to start connector:", ex);
            server.removeConnector(connector);
            return false;
        }
    }

    /**
     * Reuses the file only if it exists, loads with the password and holds either alias.
     * Otherwise, for a missing file, wrong password or unknown aliases, it writes a fresh keystore
     * with a newly generated certificate under "selfsigned" to the same path. Any exception is
     * logged and null is returned.
     */
    private synchronized KeyStore generateKeyStoreIfNecessary(String filePath, String password) {
        try {
            File keyStoreFile = new File(filePath);
            if (keyStoreFile.exists() && (PublicKeyInfrastructureUtil.canLoadKeyStore(keyStoreFile, password))) {
                KeyStore currentKeyStore = PublicKeyInfrastructureUtil.loadKeyStore(keyStoreFile, password);
                if (currentKeyStore.containsAlias(SELF_SIGNED_ALIAS) || currentKeyStore.containsAlias(SIGNED_ALIAS)){
                    LOG.info("KeyStore already exists, no need to create new one");
                    return currentKeyStore;
                }
            }

            KeyStore newKeyStore = PublicKeyInfrastructureUtil.newEmptyKeyStore();
            CertificateAndKey certAndKey = PublicKeyInfrastructureUtil.generateCert("vx-servers", "Example Video Server", "Example Vendor");
            PublicKeyInfrastructureUtil.addCertificateAndKey(newKeyStore, certAndKey, SELF_SIGNED_ALIAS, password);

            PublicKeyInfrastructureUtil.writeKeyStore(keyStoreFile, newKeyStore, password, true);
            return newKeyStore;
        } catch (Exception e) {
            LOG.error("Failed to create keystore file.  HTTPS will not work", e);
        }
        return null;
    }

    @Deactivate
    public void stop() throws Exception {
        // join blocks until the server's threads have finished after stop.
        server.stop();
        server.join();
    }

    @Override
    public void addServlet(String path, Servlet servlet) {
        // Each servlet gets async support and is mapped at path inside the "/" context.
        try (ThreadClassLoaderBlock ignored = ThreadClassLoaderBlock.begin(getClass())) {
            LOG.info("Adding servlet at {}", path);
            final ServletHolder holder = new ServletHolder(servlet);
            holder.setAsyncSupported(true);
            servletRouter.addServlet(holder, path);
        }
    }

    public void addStaticContent(String path, String relativeUrl){
        try (ThreadClassLoaderBlock ignored = ThreadClassLoaderBlock.begin(getClass())) {
            // Rejects ".." anywhere and a leading "/". On the next lines the directory is resolved
            // against the working directory; for example, "web/static" becomes "<working
            // dir>/web/static".
            Preconditions.checkArgument(!relativeUrl.contains(".."), "Parent path is not allowed!");
            Preconditions.checkArgument(!relativeUrl.startsWith("/"), "Absolute path not allowed!");

            ServletHolder servlet = new ServletHolder(DefaultServlet.class);

            servlet.setInitParameter("resourceBase", Paths.get(relativeUrl).toAbsolutePath().toString());
            servlet.setInitParameter("dirAllowed", "false");
            servlet.setInitParameter("pathInfoOnly", "true");
            servletRouter.addServlet(servlet, path);
        }
    }

    public synchronized void replaceCertificate(CertificateAndKey certAndKey) {
        // Requires that setupSsl produced a keystore. The entry is stored under "signed" and the
        // file is rewritten, so getAlias picks it from then on.
        Preconditions.checkState(keyStore.isPresent());
        PublicKeyInfrastructureUtil.addCertificateAndKey(keyStore.get(), certAndKey, SIGNED_ALIAS, config.keyStorePassword());
        File file = new File(config.keyStoreFile());
        PublicKeyInfrastructureUtil.writeKeyStore(file, keyStore.get(), config.keyStorePassword(), true);
    }

    public synchronized CertificateAndKey getCertificate() {
        Preconditions.checkState(keyStore.isPresent());
        try {
            // Both getAlias calls read the same keystore under this method's lock, so chain and
            // key come from one alias.
            Certificate[] chain = keyStore.get().getCertificateChain(getAlias());
            Key key = keyStore.get().getKey(getAlias(), config.keyStorePassword().toCharArray());
            return new CertificateAndKey(chain, key);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized boolean resetToSelfSignedCert() {
        try {
            // Returns false when there is no keystore or no "signed" entry. Otherwise it deletes
            // that entry and rewrites the file, so getAlias falls back to "selfsigned".
            if (!keyStore.isPresent() || !keyStore.get().containsAlias(SIGNED_ALIAS)) {
                return false;
            }
            keyStore.get().deleteEntry(SIGNED_ALIAS);
            File file = new File(config.keyStoreFile());
            PublicKeyInfrastructureUtil.writeKeyStore(file, keyStore.get(), config.keyStorePassword(), true);
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public synchronized DateTime getCertificateExpiration() {
        if (!keyStore.isPresent()) {
            // Without a keystore (HTTPS disabled or generation failed) it returns the latest
            // representable instant, so no expiry appears to approach.
            return new DateTime(Long.MAX_VALUE);
        }
        try {
            X509Certificate certificate = (X509Certificate) keyStore.get().getCertificate(getAlias());
            return new DateTime(certificate.getNotAfter());
        } catch (KeyStoreException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean containsUserCertificate() {
        // True only when the keystore holds "signed". Without a keystore, getAlias's catch returns
        // "selfsigned", so the result is false.
        return getAlias().equals(SIGNED_ALIAS);
    }
}
