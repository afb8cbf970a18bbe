/*
 * Reads the HTTP, HTTPS and RTSP ports stored as named properties in the data store, and pushes
 * them into the OSGi configurations for the HTTP and RTSP servers. Activation first runs
 * getOrInitializeProperty on each port inside one read-write transaction, inserting or repairing
 * values before any configuration is written. The update methods check the range, bind-test the
 * port and check for clashes with the other two stored ports before persisting it. Persisted
 * changes reach the servers only through applyPendingUpdates or restartServers. Every public
 * method is synchronized on the instance, so port reads, checks and writes never interleave
 * between callers.
 */
package com.meldavik.vms.vxs.config;

import com.meldavik.vms.business.api.PortConfigurationException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.util.collections.CollectionUtils;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Optional;
import java.util.function.Supplier;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class LoadConfigurationFromDb implements ServersManager {
    private static final Logger LOG = LoggerFactory.getLogger(LoadConfigurationFromDb.class);

    private static final String HTTP_CONFIG_PROPERTY = "httpPort";
    private static final String HTTPS_CONFIG_PROPERTY = "httpsPort";
    private static final String RTSP_CONFIG_PROPERTY = "rtspPort";

    /**
     * Defaults used when a port is absent or invalid; the HTTPS default depends on the product
     * type and comes from getDefaultHttpsPort.
     */
    private static final int HTTP_PORT = 9091;
    private static final int RTSP_PORT = 5544;
    private static final int MAX_PORT = 65535;

    private ProductInformation product;
    private ConfigurationAdmin configAdmin;
    private DataStore dataStore;


    @Reference
    public void bindProductInformation(final ProductInformation product) {
        this.product = product;
    }

    @Reference
    public void bindConfigAdmin(final ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    @Reference
    public void bindDataStore(final DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * The HTTP pair is read before configureHttp and RTSP before configureRtsp, so each server is
     * configured with repaired values; the inserts and repairs are kept only if the transaction
     * commits.
     */
    @Activate
    public synchronized void start() throws InterruptedException, IOException {
        try (final DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            //Always write out the saved configs
            final int actualHttpPort = getOrInitializeProperty("http_port", HTTP_PORT);
            final int actualHttpsPort = getOrInitializeProperty("https_port", getDefaultHttpsPort());
            configureHttp(actualHttpPort, actualHttpsPort, false);
            final int actualRtspPort = getOrInitializeProperty("rtsp_port", RTSP_PORT);
            configureRtsp(actualRtspPort, false);

            tx.commit();
        }
    }

    //Inspect the saved config to determine what port the HTTP server should  be using
    public synchronized int getHttpPort() {
        return readProperty("http_port").orElse(HTTP_PORT);
    }

    //Inspect the saved config to determine what port the HTTPS server should be using
    public synchronized int getHttpsPort() {
        return readProperty("https_port").orElse(getDefaultHttpsPort());
    }

    //Inspect the saved config to determine what port the RTSP server should be using
    public synchronized int getRtspPort() {
        return readProperty("rtsp_port").orElse(RTSP_PORT);
    }

    /**
     * The early return means an unchanged port is never bind-tested or rewritten. The supplier
     * compares against the other two stored ports and is only evaluated after the bind test
     * passes.
     */
    @Override
    public synchronized void updateHttpPort(int port) throws PortConfigurationException {
        if (getHttpPort() == port) {
            return; // No-op;
        }
        final Supplier<Boolean> inUse = () -> {
            return (getHttpsPort() == port || getRtspPort() == port);
        };
        updatePort(port, inUse, "http_port");
    }

    /**
     * Same as updateHttpPort, but the clash check compares against the stored HTTP and RTSP ports.
     */
    @Override
    public synchronized void updateHttpsPort(int port) throws PortConfigurationException {
        //If we're not changing anything, don't bother.
        if (getHttpsPort() == port) {
            return; // No-op
        }
        final Supplier<Boolean> inUse = () -> {
            return (getHttpPort() == port || getRtspPort() == port);
        };
        updatePort(port, inUse, "https_port");
    }

    /**
     * Same as updateHttpPort, but the clash check compares against the stored HTTP and HTTPS
     * ports.
     */
    @Override
    public synchronized void updateRtspPort(int port) throws PortConfigurationException {
        //If we're not changing anything, don't bother.
        if (getRtspPort() == port) {
            return; // No-op
        }

        final Supplier<Boolean> inUse = () -> {
            return (getHttpPort() == port || getHttpsPort() == port);
        };

        updatePort(port, inUse, "rtsp_port");
    }

    /**
     * Each port is checked against the values already stored, including any port written earlier
     * in this call. For example, setting HTTP to 8080 and HTTPS to 8080 together fails on the
     * second update. An exception escapes before commit, so the earlier writes in this call are
     * not committed.
     */
    public synchronized void updatePorts(Optional<Integer> httpPort, Optional<Integer> httpsPort, Optional<Integer> rtspPort) throws PortConfigurationException {
        try (final DbTransaction trans = dataStore.beginReadWriteTransaction()) {
            if (httpPort.isPresent()) {
                updateHttpPort(httpPort.get());
            }
            if (httpsPort.isPresent()) {
                updateHttpsPort(httpsPort.get());
            }
            if (rtspPort.isPresent()) {
                updateRtspPort(rtspPort.get());
            }

            trans.commit();
        }
    }

    //Push the current state of the database
    @Override
    public synchronized void applyPendingUpdates() {
        configureHttp(getHttpPort(), getHttpsPort(), false);
        configureRtsp(getRtspPort(), false);
    }

    /**
     * Forcing makes each configuration be updated even when nothing changed, which hands the
     * servers their configuration again.
     */
    public synchronized void restartServers() {
        LOG.info("Recieved request to restart servers");
        restartHttpServer();
        restartRtspServer();
    }

    /**
     * The checks run cheapest first: range, then the live bind test, then the stored-port clash
     * check. A failed write is logged and rethrown as a persist failure of the port type derived
     * from the field name.
     */
    private void updatePort(int port, Supplier<Boolean> inUseSupplier, String field) throws PortConfigurationException {
        PortConfigurationException.PortType type = PortConfigurationException.PortType.fromString(field);
        if (!isPortInRange(port)) {
            throw PortConfigurationException.outOfRange(type);
        }
        if (isPortInUse(port) || inUseSupplier.get()) {
            throw PortConfigurationException.inUse(type);
        }
        try {
            dataStore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(field), PropertyInfo.Field.VALUE.set(String.valueOf(port)));
        } catch (final Exception e) {
            LOG.error("Failed to update '{}', reason: {}", field, e.getMessage());
            throw PortConfigurationException.persistFailed(type);
        }

    }

    private int getDefaultHttpsPort() {
        // For example, a VXPRO product defaults HTTPS to 443, and every other type to 9443.
        return product.getProductType() == ProductInformation.ProductType.VXPRO ? 443 : 9443;
    }

    /**
     * When no row exists, the default is inserted and returned. An unparsable value becomes -1 so
     * that the range check below rewrites it. For example, a stored "70000" exceeds MAX_PORT, so
     * the row is updated to the default and the default is returned. Zero or negative values are
     * reset the same way.
     */
    private int getOrInitializeProperty(String name, int defaultValue) {
        int configuredValue = defaultValue;
        Optional<PropertyInfo> propertyOpt = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(name));
        if (propertyOpt.isPresent()) {
            try {
                configuredValue = Integer.parseInt(propertyOpt.get().getValue());
            } catch (final NumberFormatException e) {
                //If we can't parse this, we'll leave it as -1 and set it to the default below.
                LOG.trace("Caught exception reading {}. Setting to {}", name, defaultValue);
                configuredValue = -1;
            }
        } else {
            //Insert a default if we don't already have one
            dataStore.insert(PropertyInfo.builder().name(name).value(String.valueOf(defaultValue)).build());
        }

        if (configuredValue <= 0 || configuredValue > MAX_PORT) {
            LOG.debug("Invalid port value. Setting {} to {}", name, defaultValue);
            dataStore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(name), PropertyInfo.Field.VALUE.set(defaultValue));
            configuredValue = defaultValue;
        }
        return configuredValue;
    }

    /**
     * An unparsable value is logged as a warning and then also falls through to the "not found"
     * debug line, returning empty.
     */
    private Optional<Integer> readProperty(String name) {
        Optional<PropertyInfo> propOpt = dataStore.readOne(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(name));
        if (propOpt.isPresent()) {
            try {
                int value = Integer.parseInt(propOpt.get().getValue());
                return Optional.of(value);
            } catch (final NumberFormatException e) {
                LOG.warn("Unable to convert {} into a number for {}", propOpt.get().getValue(), name);
            }
        }
        LOG.debug("No property found by that name {}", name);
        return Optional.empty();
    }

    private boolean isPortInRange(int port) {
        return (port >= 1 && port <= MAX_PORT);
    }

    /**
     * Binding to the wildcard address tells whether another socket holds the port. Any exception
     * counts as in use, including a permission failure. The socket is closed by
     * try-with-resources, so the port is freed straight away.
     */
    private boolean isPortInUse(int port) {
        LOG.trace("Testing port: {}", port);
        //Try to bind to the port to see if it is in use.
        try (ServerSocket test = new ServerSocket()) {
            // Reuse-address lets the bind succeed for a port whose earlier connections are still
            // in TIME_WAIT, so these are not reported as in use.
            test.setReuseAddress(true);
            test.bind(new InetSocketAddress(port));
            return false;
        } catch (final Exception e) {
            LOG.trace("Unable to use port {}. Some exception occurred during testing: {}", port, e);
            return true;
        }
    }

    private boolean restartHttpServer() {
        if (configureHttp(getHttpPort(), getHttpsPort(), true)) {
            LOG.info("Requested HTTP server restart");
            return true;
        }
        return false;
    }

    private boolean restartRtspServer() {
        if (configureRtsp(getRtspPort(), true)) {
            LOG.info("Requested RTSP server restart");
            return true;
        }
        return false;
    }

    /**
     * Existing properties are copied so that keys other than the two ports and enableHttps are
     * kept.
     */
    private synchronized boolean configureHttp(final int httpPort, final int httpsPort, boolean force) {
        try {
            AlwaysLogger.log("Configuring HTTP {} HTTPS {}", httpPort, httpsPort);
            Configuration httpConfig = configAdmin.getConfiguration("com.meldavik.vms.http", null);
            Dictionary<String, Object> originalProps = getConfigProps(httpConfig);
            final Dictionary<String, Object> httpProps = CollectionUtils.copy(originalProps);
            httpProps.put(HTTP_CONFIG_PROPERTY, httpPort);
            httpProps.put(HTTPS_CONFIG_PROPERTY, httpsPort);
            httpProps.put("enableHttps", true);
            // The properties are written through ConfigUtil on every call. ConfigurationAdmin is
            // updated only on a change or when forced, which avoids needlessly notifying the HTTP
            // server.
            ConfigUtil.writeConfig("com.meldavik.vms.http", httpProps);
            if (!CollectionUtils.dictEquals(httpProps, originalProps) || force) {
                httpConfig.update(httpProps);
            }
        } catch (final IOException e) {
            LOG.info("Unable to configure http server: {}", e);
            return false;
        }
        return true;
    }

    /**
     * Works like configureHttp but touches only the RTSP port key and does not call
     * ConfigUtil.writeConfig.
     */
    private synchronized boolean configureRtsp(final int rtspPort, boolean force) {
        try {
            Configuration rtspConfig = configAdmin.getConfiguration("com.meldavik.vms.rtsp", null);
            Dictionary<String, Object> originalProps = getConfigProps(rtspConfig);
            final Dictionary<String, Object> rtspProps = CollectionUtils.copy(originalProps);
            rtspProps.put(RTSP_CONFIG_PROPERTY, rtspPort);
            if (!CollectionUtils.dictEquals(rtspProps, originalProps) || force) {
                rtspConfig.update(rtspProps);
            }
            return true;
        } catch (final IOException e) {
            LOG.info("Unable to configure rtsp server: {}", e);
            return false;
        }
    }

    /**
     * A configuration that has never been updated has null properties; an empty table lets the
     * copy and compare steps treat it uniformly.
     */
    private static Dictionary<String, Object> getConfigProps(final Configuration conf) {
        final Dictionary<String, Object> props = conf.getProperties();
        if (props == null) {
            return new Hashtable<>();
        }
        return props;
    }
}
