/*
 * Keeps one live device driver per reported device id, plus a timestamp for each IP address that
 * recently went through driver creation. Injected driver factories are kept sorted.
 * createDeviceDriver picks a factory either by an explicit driver type or by probing support, then
 * builds and initializes the driver and registers it, closing any driver it replaces. An
 * authorization failure only records the IP's timestamp, and getNonExpiredDriverIps reports the
 * IPs still inside the configured window so callers can skip recently attempted addresses. A
 * console command prints the managed ids.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.DriverNotFoundException;
import com.meldavik.camera.driver.api.exception.DriverException;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.onvif.soap.OnvifUtil;
import com.meldavik.vms.pelcotools.api.DeviceManager;
import com.meldavik.vms.soap.Soap12FaultException;
import com.meldavik.vms.soap.SoapUnauthorizedException;
import com.google.inject.Inject;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.inject.Deactivate;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.osgi.CommandHandlerUtil;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.felix.service.command.Descriptor;
import org.osgi.service.metatype.annotations.AttributeDefinition;
import org.osgi.service.metatype.annotations.ObjectClassDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device manager implementation. 
 * Encapsulates device drivers and provides interface for discovery.
 * Makes sure that only one device driver per device id exists.
 */
@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class DeviceManagerProvider implements DeviceManager {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceManagerProvider.class);
    /**
     * Re-sorted by setDeviceDriverFactory on every addition and streamed in createDeviceDriver to
     * choose a factory.
     */
    private List<DeviceDriverFactory> driverFactories = new ArrayList<DeviceDriverFactory>();
    /**
     * The key is the id the driver itself reports through getDeviceInformation, not the caller's
     * id. A new driver for an existing id replaces and closes the old one.
     */
    private Map<String, DeviceDriver> managedDevices = new ConcurrentHashMap<String, DeviceDriver>();
    /**
     * Epoch millis at which each IP last went through driver creation, whether it succeeded or
     * failed authorization. Entries are overwritten but never removed here, and expiry is judged
     * only when getNonExpiredDriverIps reads them.
     */
    private Map<InetAddress, Long> managedIps = new ConcurrentHashMap<>();
    /**
     * Handle for the console command registration, closed in stop.
     */
    private Resource ldHandler;

    /**
     * Window in milliseconds. This 900000 default holds only until start overwrites it from
     * configuration.
     */
    private long timeDriverEligibleForDiscovery = TimeUnit.MINUTES.toMillis(15);

    @ObjectClassDefinition
    public static @interface Config {
        // 15 minutes
        @AttributeDefinition(required = false) long timeDriverEligibleForDiscovery() default 15;
    }

    @Activate
    protected void start() {
        // Registers this object as a console command handler. The returned handle must be closed
        // in stop.
        ldHandler = CommandHandlerUtil.registerHandler(this, "pt", "ld");
        // The config value (the Config attribute, read from this class's configuration) is in
        // minutes and is converted to milliseconds, the unit compared against timestamps in
        // getNonExpiredDriverIps.
        Map<?, ?> config = ConfigUtil.readConfig(getClass().getName(), Map.class, Collections.emptyMap());
        Object minutes = config.get("timeDriverEligibleForDiscovery");
        // A missing key falls back to 15 minutes. A present value must be a Number, or the cast
        // throws out of start. Example: 30 gives 1800000 ms.
        timeDriverEligibleForDiscovery = TimeUnit.MINUTES.toMillis(minutes == null ? 15 : ((Number) minutes).longValue());
    }

    @Deactivate
    protected void stop() {
        ldHandler.close();
    }

    @Inject
    protected void setDeviceDriverFactories(Set<DeviceDriverFactory> factories) {
        // Each factory goes through the single-factory setter, so the list is re-sorted after
        // every addition.
        factories.forEach(this::setDeviceDriverFactory);
    }

    protected void setDeviceDriverFactory(DeviceDriverFactory driverFactory) {
        driverFactories.add(driverFactory);
        // Factories whose simple class name contains the fixed marker string sort first. Ties
        // within either group fall back to the fully qualified class name, so the order does not
        // depend on injection order. Example: unmarked com.b.Foo and com.a.Bar order as com.a.Bar,
        // com.b.Foo, and a marked factory precedes both.
        driverFactories.sort(new Comparator<DeviceDriverFactory>() {
            @Override
            public int compare(DeviceDriverFactory f1, DeviceDriverFactory f2) {
                boolean isMeldavikF1 = f1.getClass().getSimpleName().contains("Meldavik");
                boolean isMeldavikF2 = f2.getClass().getSimpleName().contains("Meldavik");
                if (isMeldavikF1 && !isMeldavikF2) {
                    return -1;
                }
                if (isMeldavikF2 && !isMeldavikF1) {
                    return 1;
                }
                return f1.getClass().getName().compareTo(f2.getClass().getName());
            }
        });
    }

    protected void unsetDeviceDriverFactory(DeviceDriverFactory driverFactory) {
        // Removal relies on the factory's equals. An unknown factory leaves the list unchanged.
        driverFactories.remove(driverFactory);
    }


    @Override
    public Optional<DeviceDriver> getManagedDriver(String deviceId) {
        // A null id is answered with empty before the lookup, since ConcurrentHashMap.get throws
        // on a null key.
        if (deviceId == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(managedDevices.get(deviceId));
    }

    @Override
    public Optional<DeviceDriver> createDeviceDriver(String deviceId, UUID driverId, InetAddress address,
            Optional<Credentials> credentials) {
        // An existing managed driver for the id is returned as is, without checking its address,
        // driver type or credentials.
        Optional<DeviceDriver> deviceDriver = getManagedDriver(deviceId);
        if (!deviceDriver.isPresent()) {
            deviceDriver = createDeviceDriver(driverId, address, credentials);
            // A freshly built driver whose reported id differs from the requested one is not
            // handed out, so the caller gets empty. A driver with no device information is
            // accepted.
            if (deviceDriver.isPresent() && deviceDriver.get().getDeviceInformation() != null
            		&& !deviceDriver.get().getDeviceInformation().getId().equals(deviceId)) {
                return Optional.empty();
            }
        }
        return deviceDriver;
    }

    @Descriptor("Lists the devices managed by Meldavik Tools")
    public void ld() {
        // Prints each managed device id on its own line to standard output.
        managedDevices.keySet().stream().forEach(deviceID -> System.out.println(deviceID));
    }

    @Override
    public Optional<DeviceDriver> createDeviceDriver(UUID driverId, InetAddress ipAddress,
            Optional<Credentials> credentials) {

        Optional<DeviceDriver> deviceDriver = Optional.empty();
        try {
            Optional<DeviceDriverFactory> factory;
            // The driver id, when given, names the driver type the factory must create.
            DriverInitializationData initializationData = DriverInitializationData.builder()
                    .host(new Host(ipAddress))
                    .credentials(credentials.orElse(null))
                    .driverType(driverId)
                    .build();
            // An explicit driver type selects a factory through canCreateDriver. Without one, each
            // factory is probed with the host and credentials, and only a SUPPORTED answer
            // qualifies. If no factory matches, the result stays empty and nothing is recorded.
            if (driverId != null) {
                factory = driverFactories.stream().filter(f -> f.canCreateDriver(driverId)).findAny();
            } else {
                factory = driverFactories.stream()
                        .filter(f -> f.supportsDevice(initializationData) == DeviceDriverFactory.DeviceSupportEnum.SUPPORTED)
                        .findAny();
            }
            if (factory.isPresent()) {
                deviceDriver = Optional.of(factory.get().getDeviceDriver(initializationData));
                // init runs before registration, so a driver whose init throws is never placed in
                // managedDevices.
                deviceDriver.get().init();
                addManagedDriver(deviceDriver.get(), ipAddress);
                LOG.info("Created driver for {}", ipAddress.getHostAddress());
            }
        } catch (UnAuthorizedException | SoapUnauthorizedException ex) {
            // An authorization failure only timestamps the IP. If the failure came from init, the
            // already-built driver stays in the result and is returned unregistered, and callers
            // can test it with isAuthenticated.
            LOG.info("UnAuthorizedException occured while creating driver for {} {}", ipAddress, ex);
            addManagedIp(ipAddress);
        } catch (DriverNotFoundException | DriverException | Soap12FaultException ex) {
            // A SOAP 1.2 fault that OnvifUtil classifies as unauthorized is handled like the
            // authorization exceptions above. Other faults and driver errors reset the result to
            // empty without timestamping the IP.
            if ((ex instanceof Soap12FaultException) && OnvifUtil.isUnauthorizedFault((Soap12FaultException) ex)) {
                LOG.info("UnAuthorizedException occured while creating driver for {} {}", ipAddress, ex);
                addManagedIp(ipAddress);
            } else {
                LOG.info("Exception occurred while creating driver", ex);
                deviceDriver = Optional.empty();
            }
        }
        return deviceDriver;
    }

    @Override
    public void removeDriver(String deviceId) {
        // Only drops the map entry. The driver is not closed here, and the IP timestamp stays.
        managedDevices.remove(deviceId);
    }

    @Override
    public List<InetAddress> getNonExpiredDriverIps() {
        List<InetAddress> nonExpiredDriverIps = new ArrayList<>();
        long currentTime = System.currentTimeMillis();
        managedIps.entrySet().forEach(es -> {
            // Only a difference strictly greater than the window counts as expired. Example: with
            // a window of 900000 and a timestamp of 1000000, the IP is still listed at 1900000
            // (difference equals the window) and dropped at 1900001.
            boolean expired = ((currentTime - es.getValue()) > this.timeDriverEligibleForDiscovery);
            if (!expired) {
                nonExpiredDriverIps.add(es.getKey());
            }
        });
        return nonExpiredDriverIps;
    }

    // Replaces and closes any driver already managed for the same device id
    private void addManagedDriver(DeviceDriver driver, InetAddress ipAddress) {
        // The key comes from the driver's own device information, which must therefore be non-null
        // after init.
        String deviceId = driver.getDeviceInformation().getId();
        // put returns the previous driver for this id, which is closed so that only one driver per
        // id stays open.
        Optional.ofNullable(managedDevices.put(deviceId, driver)).ifPresent(DeviceDriver::close);
        managedIps.put(ipAddress, System.currentTimeMillis());
    }

    private void addManagedIp(InetAddress ipAddress) {
        managedIps.put(ipAddress, System.currentTimeMillis());
    }
}
