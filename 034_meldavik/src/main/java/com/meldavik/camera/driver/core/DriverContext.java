package com.meldavik.camera.driver.core;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.eventbus.EventBus;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.serialization.SerializationUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-device state shared by a driver: host, port, credentials, free-form properties, online state
 * with change notification, and opaque driver data.
 */
public class DriverContext {

    private static final Logger LOG = LoggerFactory.getLogger(DriverContext.class);
    private EventBus eventBus;

    private Host host;
    // Optional port to use when connecting to the device; empty when no port was specified
    private Optional<Integer> port;
    private DriverEnvironment driverEnv;

    private Map<String, Object> properties;
    private Optional<Credentials> credentials;
    /**
     * Empty until the first updateOnlineState call, so the first reported state posts no event.
     */
    private volatile Optional<Boolean> online;

    private volatile DeviceInformation deviceInfo;
    private DiagnosticContext diagnosticContext;

    private DeviceData deviceData = new DeviceData();

    public DriverContext(Host host, Optional<Integer> port, Optional<Credentials> creds) {
        this(host, port, creds, null, null);
    }

    public DriverContext(Host host, Optional<Integer> port, Optional<Credentials> creds, DeviceInformation deviceInfo) {
        this(host, port, creds, deviceInfo, null);
    }

    public DriverContext(Host host, Optional<Integer> port, Optional<Credentials> creds,
            DeviceInformation deviceInfo, DriverEnvironment env) {
        this.port = Objects.requireNonNull(port);
        this.host = host;
        this.driverEnv = env;
        this.deviceInfo = deviceInfo;
        this.credentials = Objects.requireNonNull(creds);
        // ConcurrentHashMap does not accept null keys or values, so setProperty with a null throws
        // NullPointerException.
        this.properties = new ConcurrentHashMap<>();
        this.deviceInfo = deviceInfo;
        this.online = Optional.empty();
        this.eventBus = new EventBus(String.format("%s-device-state-eventbus",host.toString()));
        this.diagnosticContext = new DiagnosticContext("device.driver", host.toString());
    }

    public void setDriverEnvironment(DriverEnvironment env) {
        this.driverEnv = Objects.requireNonNull(env);
    }

    public DriverEnvironment getDriverEnvironment() {
        return this.driverEnv;
    }

    /**
     * Set property in this context
     *
     * @param key property key
     * @param value the value of the property associated with the key
     */
    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }

    /**
     * Get property with given key from the context. This call throws a
     * NoSuchElementException if the key doesn't exist.
     *
     * @param key property key
     * @return property with the given key
     */
    public Object getProperty(String key) {
        // With no null values in the map, containsKey followed by get returns the stored value.
        if (!this.properties.containsKey(key)) {
            throw new NoSuchElementException(String.format("Property with key %s does not exist", key));
        }
        return this.properties.get(key);
    }

    /**
     * Retrieves property associated with the key in the context. If it doesn't exist Optional.empty() is returned.
     *
     * @param key property key
     * @return Optional object associated with the key
     */
    public Optional<Object> tryGetProperty(String key) {
        return Optional.ofNullable(this.properties.get(key));
    }

    /**
     * Get property with given key from the context. This call throws a
     * NoSuchElementException if the key doesn't exist.
     *
     * @param key property key
     * @return property with the given key, but cast to type T
     */
    @SuppressWarnings("unchecked")
    public <T> T getPropertyAs(String key) {
        // The cast is unchecked; a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) getProperty(key);
    }

    /**
     * Retrieves property associated with the key in the context. If it doesn't exist Optional.empty() is returned.
     *
     * @param key property key
     * @return Optional object associated with the key
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<T> tryGetPropertyAs(String key) {
        return Optional.ofNullable((T) this.properties.get(key));
    }

    /**
     * Getter method for the host
     *
     * @return the device host
     */
    public Host getHost() {
        return this.host;
    }

    void setHost(Host host) {
        // validates the argument and replaces the context's host
        this.host = Objects.requireNonNull(host);
    }


    /**
     * Getter method for the port
     *
     * @return Optional containing the device port
     */
    public Optional<Integer> getPort() {
        return this.port;
    }

    /**
     * Set port
     *
     * @param port port
     */
    public void setPort(Integer port) {
        this.port = Optional.ofNullable(port);
    }

    /**
     * Retrieves the device credentials
     *
     * @return device credentials
     */
    public Optional<Credentials> getCredentials() {
        return this.credentials;
    }

    /**
     * Sets the device credentials
     *
     * @param creds device credentials
     */
    void setCredentials(Credentials creds) {
        this.credentials = Optional.ofNullable(creds);
    }

    /**
     * @return Returns true if the device is online false otherwise
     */
    public boolean isDeviceOnline() {
        // An unknown state (no update yet) counts as offline.
        return online.orElse(false);

    }

    /**
     * Local IP on the interface that is suited for communicating with the remote address
     *
     * @param clientIp Remote IP to get interface local IP for
     * @return The Local IP for an interface suited for communicating with the remote address
     */
    public InetAddress getLocalIpAddress(InetAddress clientIp) {
        // Loopback is returned when the interface lookup or address selection throws.
        InetAddress ip = Inet4Address.getLoopbackAddress();
        try {
            Set<InterfaceAddress> ifaceAddrs = NetworkUtil.INTERFACE_SUPPLIER.get();
            ip = NetworkUtil.pickBestLocalAddressToCommunicateWith(clientIp, ifaceAddrs);
        }
        catch (Exception e) {
            LOG.error("Unable to retrieve listening address, defaulting to 127.0.0.1");
        }
        return ip;
    }

    /**
     * @return returns cached deviceInfo object, this method may return null if underlying driver didn't provide it
     */
    public DeviceInformation getDeviceInfo() {
        return this.deviceInfo;
    }

    /**
     * Registers listener that will be triggered whenever the device goes from offline to online and vice versa.
     * Note that this method doesn't take online state into account. It will always trigger on a change.
     *
     * @param listener event listener
     */
    public void registerForOnlineStateChange(Object listener) {
        this.eventBus.register(Objects.requireNonNull(listener, "Can't register null listener"));
    }


    /**
     * Un-registers listener that will be triggered whenever the device goes from offline to online and vice versa.
     *
     * @param listener event listener
     */
    public void unregisterForOnlineStateChange(Object listener) {
        this.eventBus.unregister(Objects.requireNonNull(listener, "Can't un-register null listener"));
    }


    /**
     * Allows updating DeviceInformation dynamically
     *
     * @param info new DeviceInformation object, may not be null
     */
    public void setDeviceInfo(DeviceInformation info) {
        this.deviceInfo = Objects.requireNonNull(info);
    }

    /**
     * Updates in memory online state for this device
     *
     * @param online online state.
     */
    @VisibleForTesting
    public synchronized void updateOnlineState(boolean online) {
        // Synchronized so the compare, the replace and the post happen as one step; two concurrent
        // updates cannot both see the old value and post twice.
        if (!this.online.isPresent()) {
            // first known state, nothing to notify
            this.online = Optional.of(online);
        }
        // check if we need to do anything
        else if (this.online.get() != online) {
            OnlineStateChangeEvent event = new OnlineStateChangeEvent(this.online.get(), online);
            this.online = Optional.of(online);
            // notify state change listeners
            this.eventBus.post(event);
        }
        // The diagnostic state is written on every call, even when nothing changed.
        diagnosticContext.put("state", online ? "online":"offline");
    }


    public DiagnosticContext getDiagnosticContext() {
        return this.diagnosticContext;
    }

    /**
     * Driver data kept as an opaque map that is serialized for storage and converted to typed
     * objects when read.
     */
    public class DeviceData {

        private Map<String, Object> opaque = new HashMap<>();

        public synchronized <T> Optional<T> get(String key, Class<T> dataClass) {
            try {
                Optional<T> ret = Optional.ofNullable(opaque.get(key)).map(obj -> SerializationUtils.convert(dataClass,
                        obj));
                // The converted value replaces the raw entry, so later reads convert an object
                // that is already typed.
                ret.ifPresent(deserialized -> opaque.put(key, deserialized));
                return ret;
            }
            catch (Exception ex) {
                // A conversion failure is logged and reported as empty; the raw entry stays in
                // place.
                LOG.warn("Device {} has invalid driver data", host, ex);
            }
            return Optional.empty();
        }

        public synchronized void set(String key, Object dataObject) {
            opaque.put(key, dataObject);
        }

        Optional<String> getOpaque() {
            // Empty map gives Optional.empty rather than a serialized empty map.
            return opaque.isEmpty() ? Optional.empty() : Optional.of(SerializationUtils.serialize(opaque));
        }

        @SuppressWarnings("unchecked")
        void initialize(String opaque) {
            try {
                // Copied into a HashMap so set and put work on a mutable map; on failure the
                // existing map is kept.
                this.opaque = new HashMap<>(SerializationUtils.deserialize(Map.class, opaque));
            }
            catch (Exception ex) {
                LOG.warn("Failed to initialize device {} driver data", host, ex);
            }
        }
    }

    public DeviceData getDeviceData() {
        return deviceData;
    }

    public static DriverContext fromInitData(DriverInitializationData initializationData) {
        // The driver environment is left null here and has to be set later through
        // setDriverEnvironment.
        DriverContext ctx = new DriverContext(initializationData.getHost(), initializationData.getPort(),
                initializationData.getCredentials(), initializationData.getDeviceInfo().orElse(null));
        // Opaque data is loaded after construction, replacing the empty DeviceData map.
        initializationData.getOpaqueDriverData().ifPresent(ctx.getDeviceData()::initialize);
        return ctx;
    }
}
