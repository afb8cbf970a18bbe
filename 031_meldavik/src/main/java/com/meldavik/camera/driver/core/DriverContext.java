/*
 * Holds the per-device state shared by a camera driver: address, port, credentials, device
 * information, environment, a string-keyed property map, and an online flag. Online-state changes
 * go through updateOnlineState, which posts an OnlineStateChangeEvent on a per-device EventBus to
 * listeners added with registerForOnlineStateChange. The flag's current value is also mirrored
 * into a DiagnosticContext. The inner DeviceData keeps opaque driver values that serialize to one
 * string. fromInitData rebuilds a context from initialization data and restores that string into
 * DeviceData.
 */
package com.meldavik.camera.driver.core;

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

public class DriverContext {

    private static final Logger LOG = LoggerFactory.getLogger(DriverContext.class);

    private EventBus eventBus;
    private Host host;
    private Optional<Integer> port;
    private DriverEnvironment driverEnv;
    private Map<String, Object> properties;
    private Optional<Credentials> credentials;
    /**
     * Empty until the first updateOnlineState call, and isDeviceOnline reports false while it is
     * empty.
     */
    private volatile Optional<Boolean> online;
    private volatile DeviceInformation deviceInfo;
    private DiagnosticContext diagnosticContext;

    /**
     * An inner, non-static instance, so it can use the outer host in its log messages.
     */
    private DeviceData deviceData = new DeviceData();

    public DriverContext(Host host, Optional<Integer> port, Optional<Credentials> creds) {
        // Leaves both device information and driver environment null.
        this(host, port, creds, null, null);
    }

    public DriverContext(Host host, Optional<Integer> port, Optional<Credentials> creds, DeviceInformation deviceInfo) {
        this(host, port, creds, deviceInfo, null);
    }

    public DriverContext(Host host, Optional<Integer> port, Optional<Credentials> creds, DeviceInformation deviceInfo,
            DriverEnvironment env) {
        // Port and credentials must be Optionals, possibly empty, but not null. A null host fails
        // further down, when host.toString() is called to name the event bus.
        this.port = Objects.requireNonNull(port);
        this.host = host;
        this.driverEnv = env;
        this.deviceInfo = deviceInfo;
        this.credentials = Objects.requireNonNull(creds);
        // A ConcurrentHashMap rejects null keys and values, so setProperty with a null value
        // throws NullPointerException instead of storing it.
        this.properties = new ConcurrentHashMap<>();
        this.deviceInfo = deviceInfo;
        this.online = Optional.empty();
        // Each context gets its own bus, named after the host's string form, so listeners hear
        // only this device's changes.
        this.eventBus = new EventBus(String.format("%s-device-state-eventbus", host.toString()));
        this.diagnosticContext = new DiagnosticContext("device.driver", host.toString());
    }

    protected void setDriverEnvironment(DriverEnvironment env) {
        this.driverEnv = Objects.requireNonNull(env);
    }

    public DriverEnvironment getDriverEnvironment() {
        return this.driverEnv;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        // Unlike tryGetProperty, a missing key is an error here rather than an empty result.
        if (!properties.containsKey(key)) {
            throw new NoSuchElementException(String.format("Property with key %s does not exist", key));
        }

        return properties.get(key);
    }
    
    public Optional<Object> tryGetProperty(String key) {
    	return Optional.ofNullable(properties.get(key));
    }

    public <T> T getPropertyAs(String key) {
        // The cast is unchecked, so a wrong type surfaces as ClassCastException where the caller
        // uses the result, not inside this method.
        return (T) getProperty(key);
    }
    
    public <T> Optional<T> tryGetPropertyAs(String key) {
    	return Optional.ofNullable((T) properties.get(key));
    }

    public Host getHost() {
        return this.host;
    }

    void setHost(Host host) {
        this.host = Objects.requireNonNull(host);
    }

    public Optional<Integer> getPort() {
        return this.port;
    }

    public void setPort(Integer port) {
        // Passing null clears the port to an empty Optional.
        this.port = Optional.ofNullable(port);
    }

    public Optional<Credentials> getCredentials() {
        return this.credentials;
    }

    void setCredentials(Credentials creds) {
        this.credentials = Optional.ofNullable(creds);
    }

    public boolean isDeviceOnline() {
        return this.online.orElse(false);
    }

    public InetAddress getLocalIpAddress(final InetAddress clientIp) {
        // The loopback address is the fallback when listing interfaces or choosing among them
        // throws.
        InetAddress ip = Inet4Address.getLoopbackAddress();
        try {
            Set<InterfaceAddress> ifaceAddrs = NetworkUtil.INTERFACE_SUPPLIER.get();
            ip = NetworkUtil.pickBestLocalAddressToCommunicateWith(clientIp, ifaceAddrs);
        } catch (Exception e) {
            LOG.error("Unable to retrieve listening address, defaulting to 127.0.0.1");
        }
        return ip;
    }

    public DeviceInformation getDeviceInfo() {
        return this.deviceInfo;
    }

    public void registerForOnlineStateChange(Object listener) {
        // The listener's EventBus subscriber methods receive OnlineStateChangeEvent objects posted
        // by updateOnlineState.
        eventBus.register(Objects.requireNonNull(listener, "Can't register null listener"));
    }

    public void unregisterForOnlineStateChange(Object listener) {
        eventBus.unregister(Objects.requireNonNull(listener, "Can't un-register null listener"));
    }

    public void setDeviceInfo(DeviceInformation info) {
        this.deviceInfo = Objects.requireNonNull(info);
    }

    /**
     * Synchronized so the compare, update and post happen as one step. With empty→true the value
     * is set and nothing is posted; true→false posts event(true, false); false→false posts
     * nothing. The diagnostic "state" is written on every call.
     */
    protected synchronized void updateOnlineState(boolean online) {
        if (!this.online.isPresent()) {
            this.online = Optional.of(online);
        } else if (this.online.get() != online) {
            OnlineStateChangeEvent event = new OnlineStateChangeEvent(this.online.get(), online);
            this.online = Optional.of(online);
            eventBus.post(event);
        }

        diagnosticContext.put("state", online ? "online" : "offline");
    }

    public DiagnosticContext getDiagnosticContext() {
        return diagnosticContext;
    }

    // @formatter:off
    public class DeviceData {
        /**
         * Only get and set synchronize on the DeviceData instance.
         */
        private Map<String, Object> opaque = new HashMap<>();

        public synchronized <T> Optional<T> get(String key, Class<T> dataClass) {
            try {
                // Converts the stored object to the requested class. A missing key and a failed
                // conversion both yield empty, the latter with a warning.
                return Optional.ofNullable(opaque.get(key))
                        .map(obj -> SerializationUtils.convert(dataClass, obj));
            } catch(Exception ex) {
                LOG.warn("Device {} has invalid driver data", host, ex);
                return Optional.empty();
            }
        }

        public synchronized void set(String key, Object dataObject) {
            opaque.put(key, dataObject);
        }

        Optional<String> getOpaque() {
            // An empty map yields empty, so nothing is serialized for a device that has no driver
            // data.
            return opaque.isEmpty() ? Optional.empty() : Optional.of(SerializationUtils.serialize(opaque));
        }

        void initialize(String opaque) {
            try {
                // Replaces the whole map. If deserialization fails, the previous contents stay in
                // place.
                this.opaque = new HashMap<>(SerializationUtils.deserialize(Map.class, opaque));
            } catch(Exception ex) {
                LOG.warn("Failed to initialize device {} driver data", host, ex);
            }
        }

    }
    // @formatter:on

    public DeviceData getDeviceData() {
        return deviceData;
    }

    public static DriverContext fromInitData(DriverInitializationData initializationData) {
        // Absent device information becomes null, and the driver environment is left unset.
        DriverContext ctx = new DriverContext(initializationData.getHost(),
                                              initializationData.getPort(),
                                              initializationData.getCredentials(),
                                              initializationData.getDeviceInfo().orElse(null));

        // DeviceData is restored only when serialized driver data is present; otherwise it starts
        // empty.
        initializationData.getOpaqueDriverData().ifPresent(ctx.getDeviceData()::initialize);
        return ctx;
    }

}
