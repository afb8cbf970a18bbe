/*
 * Serves the HTTP, HTTPS and RTSP ports and the reverse DNS lookup switch from name/value property
 * rows in the data store, and restarts the service runtime when ports change. start must run
 * first: it seeds or repairs the three port rows in one transaction, seeds the lookup flag, and
 * then builds the property cache that every getter reads. Each port getter falls back to a
 * product-specific default when the cache has no row. Port setters check the range, try binding
 * the port and compare it against the other two ports before writing, then mark the HTTP or RTSP
 * side dirty so applyPendingUpdates can soft-restart.
 */
package com.meldavik.vms.server.common;

import com.google.inject.Inject;
import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.PortConfigurationException;
import com.meldavik.vms.business.api.ProductInformation;
import com.meldavik.vms.business.api.RtspConfig;
import com.meldavik.vms.business.api.ServersManager;
import com.meldavik.vms.cluster.api.Cluster;
import com.meldavik.vms.db.api.DataCache;
import com.meldavik.vms.db.api.DataCacheById;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreConstraintViolationException;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.http.HttpConfigImpl;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.serviceruntime.ServiceRuntime;
import com.meldavik.vms.util.osgi.ConfigUtil;
import com.meldavik.vms.util.platform.SystemUtils;
import com.meldavik.vms.vxs.db.types.PropertyInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Left out in the Toolbox (marked by its gRPC configuration, the toolbox GrpcConfig), whose
 * database holds no property table; there HttpConfigImpl reads the ports from its configuration.
 */
@Component(overrides = HttpConfigImpl.class)
@Condition(target = ConfigUtil.class, method = "configExists", args = "com.meldavik.vms.pelcotools.handlers.RPCHandler",
        passingValue = false)
public class LoadConfigurationFromDb implements ServersManager, HttpConfig, RtspConfig {

    private static final Logger LOG = LoggerFactory.getLogger(LoadConfigurationFromDb.class);

    /**
     * Upper bound of a TCP port number, used both when repairing stored values and when validating
     * requested ones.
     */
    private static final int MAX_PORT = 65535;

    private ProductInformation product;
    private DataStore dataStore;
    /**
     * Set once a port of the matching kind has been written; HTTPS changes also set httpDirty.
     * Read only by applyPendingUpdates.
     */
    private boolean httpDirty = false;
    private boolean rtspDirty = false;
    private DataCache<String, PropertyInfo> propertyCache;
    private Cluster cluster;

    @Inject
    public LoadConfigurationFromDb(ProductInformation product, DataStore dataStore, Cluster cluster) {
        this.product = product;
        this.dataStore = dataStore;
        this.cluster = cluster;
    }

    @Activate
    public synchronized void start() throws InterruptedException, IOException {

        // The port rows are read and, where missing or invalid, written inside a single
        // transaction, so all three are committed together.
        try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {

            initializeProperty("http_port", getDefaultHttpPort());
            initializeProperty("https_port", getDefaultHttpsPort());
            initializeProperty("rtsp_port", getDefaultRtspPort());

            tx.commit();
        }

        // The lookup flag is seeded outside that transaction and only when its row is absent; an
        // existing value is never overwritten.
        initializeProperty("reverse_dns_lookup", false);

        // Created last, so it sees the rows just seeded; getters called before this point find the
        // cache still null.
        propertyCache = new DataCacheById<>(dataStore, cluster, "PropertyCache", PropertyInfo.class,
                PropertyInfo.Field.NAME, 8);
    }

    @Override
    public synchronized int getHttpPort() {
        // A missing row yields the product default, e.g. 9091 for most products; a stored value
        // that is not a number makes Integer.valueOf throw NumberFormatException.
        return propertyCache.get("http_port").map(PropertyInfo::getValue).map(Integer::valueOf)
                .orElse(getDefaultHttpPort());
    }

    @Override
    public synchronized int getHttpsPort() {
        return propertyCache.get("https_port").map(PropertyInfo::getValue).map(Integer::valueOf)
                .orElse(getDefaultHttpsPort());
    }

    @Override
    public synchronized int getRtspPort() {
        return propertyCache.get("rtsp_port").map(PropertyInfo::getValue).map(Integer::valueOf)
                .orElse(getDefaultRtspPort());
    }

    @Override
    public synchronized void updateHttpPort(int port) throws PortConfigurationException {
        // Setting the current value is a no-op: nothing is written, the bind test is skipped (it
        // could fail on a port the server itself is listening on) and the dirty flag is left
        // unchanged.
        if (getHttpPort() == port)
            return;

        // The supplier compares against the other two configured ports, so HTTP cannot be moved
        // onto the current HTTPS port even if nothing is bound there yet.
        updatePort(port, () -> {
            return getHttpsPort() == port //
                    || getRtspPort() == port;
        }, "http_port");
        httpDirty = true;
    }

    @Override
    public synchronized void updateHttpsPort(int port) throws PortConfigurationException {
        if (getHttpsPort() == port)
            return;

        updatePort(port, () -> {
            return getHttpPort() == port //
                    || getRtspPort() == port;
        }, "https_port");
        // HTTPS marks the HTTP flag; applyPendingUpdates treats either flag the same way.
        httpDirty = true;
    }

    @Override
    public synchronized void updateRtspPort(int port) throws PortConfigurationException {
        if (getRtspPort() == port)
            return;

        updatePort(port, () -> {
            return getHttpPort() == port //
                    || getHttpsPort() == port;
        }, "rtsp_port");
        rtspDirty = true;
    }

    @Override
    public synchronized void updatePorts(Optional<Integer> httpPort, Optional<Integer> httpsPort,
            Optional<Integer> rtspPort) throws PortConfigurationException {

        // Requested ports are applied in the order HTTP, HTTPS, RTSP inside one transaction. If
        // any update throws, the remaining ones are not attempted and the commit is skipped, while
        // dirty flags set by earlier updates stay set.
        try (DbTransaction trans = dataStore.beginReadWriteTransaction()) {
            if (httpPort.isPresent())
                updateHttpPort(httpPort.get());

            if (httpsPort.isPresent())
                updateHttpsPort(httpsPort.get());

            if (rtspPort.isPresent())
                updateRtspPort(rtspPort.get());

            trans.commit();
        }
    }

    @Override
    public synchronized void applyPendingUpdates() {
        // A single soft restart covers any number of pending port changes.
        if (httpDirty || rtspDirty) {
            ServiceRuntime.softRestart();
        }
    }

    @Override
    public synchronized void restartServers() {
        LOG.info("Recieved request to restart servers");
        ServiceRuntime.softRestart();
    }

    private void updatePort(int port, Supplier<Boolean> inUseSupplier, String field)
            throws PortConfigurationException {

        // The field name also serves as the key for the exception's port type, so callers must
        // pass one of the three port property names.
        PortConfigurationException.PortType type = PortConfigurationException.PortType.fromString(field);

        // Checks run in order: range, live bind test, then the other configured ports. For
        // example, port 0 or 70000 is rejected before any socket is opened.
        if (!isPortInRange(port)) {
            throw PortConfigurationException.outOfRange(type);
        }
        if (isPortInUse(port) || inUseSupplier.get()) {
            throw PortConfigurationException.inUse(type);
        }

        // Any failure of the write, not only data-store ones, is logged and turned into a
        // persist-failed error for the caller.
        try {
            dataStore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(field),
                    PropertyInfo.Field.VALUE.set(String.valueOf(port)));
        } catch (Exception e) {
            LOG.error("Failed to update '{}', reason: {}", field, e.getMessage());
            throw PortConfigurationException.persistFailed(type);
        }

    }

    private int getDefaultHttpsPort() {
        int port = 443;
        switch (product.getProductType()) {
        case VXANALYTICS:
            port = 6443;
            break;
        case VXS:
            port = 9443;
            break;
        default:
            break;
        }
        // Ports below 1000 are shifted up by 9000 off Windows: the generic 443 becomes 9443, while
        // 6443 and 9443 stay as they are.
        return (!SystemUtils.IS_WINDOWS && port < 1000) ? (port + 9000) : port;
    }

    private int getDefaultHttpPort() {
        int port = 9091;
        switch (product.getProductType()) {
        case VXANALYTICS:
            port = 9097;
            break;
        case VXCORE:
            // Only VXCORE on Windows gets port 80; elsewhere it keeps 9091.
            port = SystemUtils.IS_WINDOWS ? 80 : port;
            break;
        default:
            break;
        }
        return port;
    }

    private int getDefaultRtspPort() {
        int port = 5544;
        switch (product.getProductType()) {
        case VXANALYTICS:
            port = 5547;
            break;
        default:
            break;
        }
        return port;
    }

    /**
     * Returns the value in effect after seeding. A missing row is inserted with the default; a row
     * that does not parse becomes -1 so that the range check below resets it.
     */
    private int initializeProperty(String name, int defaultValue) {
        int configuredValue;

        Optional<PropertyInfo> propertyOpt = dataStore.readOne(PropertyInfo.class,
                PropertyInfo.Field.NAME.isEqualTo(name));
        if (propertyOpt.isPresent()) {
            try {
                configuredValue = Integer.parseInt(propertyOpt.get().getValue());
            } catch (NumberFormatException e) {
                LOG.trace("Caught exception reading {}. Setting to {}", name, defaultValue);
                configuredValue = -1;
            }
        } else {
            configuredValue = defaultValue;
            dataStore.insert(PropertyInfo.builder().id(name).value(String.valueOf(defaultValue)).build());
        }

        // Covers unparsable, zero, negative and above-65535 values; e.g. a stored "70000" is
        // replaced by the default both in the store and in the return value.
        if (configuredValue <= 0 || configuredValue > MAX_PORT) {
            LOG.debug("Invalid port value. Setting {} to {}", name, defaultValue);

            configuredValue = defaultValue;
            dataStore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo(name),
                    PropertyInfo.Field.VALUE.set(defaultValue));
        }

        return configuredValue;
    }
    
    /**
     * Inserts the row with the default only when none exists; a constraint violation on insert, as
     * when the row appears between the read and the insert, is ignored and the existing row is
     * kept.
     */
    private void initializeProperty(String name, boolean defaultValue) {
        Optional<PropertyInfo> propertyOpt = dataStore.readOne(PropertyInfo.class,
                PropertyInfo.Field.NAME.isEqualTo(name));
        if(!propertyOpt.isPresent()) {
            try {
                dataStore.insert(PropertyInfo.builder().id(name).value(Boolean.toString(defaultValue)).build());
            } catch(DataStoreConstraintViolationException e) {
            }
        }
    }

    private boolean isPortInRange(int port) {
        return port >= 1 && port <= MAX_PORT;
    }

    private boolean isPortInUse(int port) {
        LOG.trace("Testing port: {}", port);
        // Binds a fresh socket on the wildcard address; any exception, including lacking
        // permission for a low port, is reported as in use. Reuse-address lets a port still held
        // by closed connections pass.
        try (ServerSocket test = new ServerSocket();) {
            test.setReuseAddress(true);
            test.bind(new InetSocketAddress(port));
            return false;
        } catch (Exception e) {
            LOG.trace("Unable to use port {}. Some exception occurred during testing: {}", port, e);
            return true;
        }
    }

    @Override
    public boolean isHttpsEnabled() {
        return true;
    }

    @Override
    public boolean isReverseDnsLookupEnabled() {
        // Only the text "true", in any letter case, enables lookups; any other stored text or a
        // missing row reads as false.
        return propertyCache.get("reverse_dns_lookup").map(PropertyInfo::getValue).map(Boolean::valueOf)
                .orElse(Boolean.FALSE);
    }

    @Override
    public void setReverseDnsLookupEnabled(boolean reverseDnsLookup) {
        // Updates the existing row only, so it relies on start having seeded it.
        dataStore.update(PropertyInfo.class, PropertyInfo.Field.NAME.isEqualTo("reverse_dns_lookup"),
                PropertyInfo.Field.VALUE.set(Boolean.toString(reverseDnsLookup)));
    }
}
