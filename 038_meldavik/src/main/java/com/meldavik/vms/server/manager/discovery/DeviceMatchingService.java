package com.meldavik.vms.server.manager.discovery;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.serenity.types.DeviceTypeEnum;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.DeviceInfo;
import com.meldavik.vms.vxs.db.types.DeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the stored device that a discovered one is, so that discovery updates it instead of adding it twice: by the
 * driver's device id, then among the devices at the same address by MAC address or serial number, then by MAC
 * address or serial number anywhere.
 */
@Component
public class DeviceMatchingService {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceMatchingService.class);

    /**
     * A device added from a discovery answer alone, before any driver knew it, has an id ending in this.
     */
    private static final String FAKE_DEVICE_ID_APPENDER = ":00";

    private final DataStore dataStore;

    @Inject
    public DeviceMatchingService(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * The stored device with this one's id, or else the one at its address (or with its serial or MAC address) that
     * it matches.
     */
    public Optional<DeviceInfo> findMatchingDevice(DeviceInfo device) {
        Optional<DeviceInfo> devById = dataStore.getById(DeviceInfo.class, device.getId());
        if (devById.isPresent()) {
            return devById;
        }
        return findMatchingDevice(toDeviceInformation(device), device.getHost());
    }

    /**
     * The stored device, other than the given partly known one, that the driver's information identifies.
     */
    public Optional<DeviceInfo> findMatchingDevice(DeviceInformation deviceInfo, DeviceInfo partialDevice) {
        return findMatchingDevice(deviceInfo, partialDevice.getHost(), partialDevice.getId());
    }

    /**
     * Looks up by the driver's device id first, then among the devices at the host, then by serial or MAC address
     * anywhere; candidates must finally pass deviceMatches.
     */
    public Optional<DeviceInfo> findMatchingDevice(DeviceInformation deviceInfo, Host host) {
        return findMatchingDevice(deviceInfo, host, null);
    }

    private Optional<DeviceInfo> findMatchingDevice(DeviceInformation deviceInfo, Host host, String excludedId) {
        List<DeviceInfo> matchingDevices = new ArrayList<>();
        try (Resource rx = dataStore.beginReadOnlyPreferredBlock()) {
            if (isValid(deviceInfo.getId())) {
                Optional<DeviceInfo> matchFromId = dataStore.readOne(DeviceInfo.class,
                        DeviceInfo.Field.DDID.isEqualTo(deviceInfo.getId()));
                if (matchFromId.isPresent() && !matchFromId.get().getId().equals(excludedId)) {
                    return matchFromId;
                }
            }

            List<DeviceInfo> devs = dataStore.readAll(DeviceInfo.class, DeviceUtil.buildHostQuery(host)).stream()
                    .filter(dev -> !isFakeDevice(dev) && !dev.getId().equals(excludedId))
                    .collect(Collectors.toList());
            for (DeviceInfo dev : devs) {
                if (isValid(dev.getMacAddress().orElse(null)) && isValid(deviceInfo.getMacAddress())
                        && checkMacMatches(deviceInfo, dev)) {
                    matchingDevices.add(dev);
                } else if (isValid(dev.getSerial().orElse(null)) && isValid(deviceInfo.getSerialNumber())
                        && checkSerialMatches(deviceInfo, dev)) {
                    matchingDevices.add(dev);
                } else if (dev.getId().equals(deviceInfo.getId())) {
                    matchingDevices.add(dev);
                }
            }

            // Only when nothing at the host matched is the whole system searched.
            if (matchingDevices.isEmpty()) {
                if (isValid(deviceInfo.getSerialNumber())) {
                    matchingDevices.addAll(dataStore.readAll(DeviceInfo.class,
                            DeviceInfo.Field.SERIAL.isEqualIgnoringCase(deviceInfo.getSerialNumber())));
                }
                if (isValid(deviceInfo.getMacAddress())) {
                    matchingDevices.addAll(dataStore.readAll(DeviceInfo.class,
                            DeviceInfo.Field.MAC_ADDRESS.isEqualIgnoringCase(deviceInfo.getMacAddress())));
                }
            }
        }
        for (DeviceInfo dev : matchingDevices) {
            if (!dev.getId().equals(excludedId) && deviceMatches(deviceInfo, dev)) {
                LOG.debug("The new device {} appears to match an existing device {}", deviceInfo.getDeviceName(), dev.getId());
                return Optional.of(dev);
            }
        }
        return Optional.empty();
    }

    /**
     * A device id match wins even over a vendor conflict; otherwise differing known vendors rule out a match, and a
     * serial match is overruled when both sides have a MAC address and the MAC addresses differ.
     */
    public boolean deviceMatches(DeviceInformation deviceInfo, DeviceInfo dev) {
        if (isFakeDevice(dev)) {
            return false;
        }
        if (isValid(deviceInfo.getId()) && deviceInfo.getId().equals(dev.getDriverDeviceId().orElse(null))) {
            return true;
        }
        if (isValid(dev.getVendor()) && isValid(deviceInfo.getVendor()) && !deviceInfo.getVendor().equalsIgnoreCase(dev.getVendor())) {
            return false;
        }
        if (isValid(dev.getMacAddress().orElse(null)) && checkMacMatches(deviceInfo, dev)) {
            return true;
        }
        if (isValid(dev.getSerial().orElse(null)) && checkSerialMatches(deviceInfo, dev)) {
            if (isValid(deviceInfo.getMacAddress()) && isValid(dev.getMacAddress().orElse(null))) {
                return checkMacMatches(deviceInfo, dev);
            }
            return true;
        }
        return false;
    }

    /**
     * The identity of a stored device, as a driver would report it.
     */
    static DeviceInformation toDeviceInformation(DeviceInfo device) {
        return DeviceInformation.builder()
                .withVendor(device.getVendor() == null ? "" : device.getVendor())
                .withSerialNumber(device.getSerial().orElse(""))
                .withMacAddress(device.getMacAddress().orElse(""))
                .withId(device.getDriverDeviceId().orElseGet(device::getId))
                .build();
    }

    private static boolean isFakeDevice(DeviceInfo device) {
        return device.getId().endsWith(FAKE_DEVICE_ID_APPENDER)
                && !device.getDriverDeviceId().isPresent()
                && device.getType() == DeviceTypeEnum.UNKNOWN;
    }

    /**
     * Empty, "unknown" (any case) and the MAC address 02:00:00:00:00:00 count as absent values.
     */
    private static boolean isValid(String serialOrMac) {
        return serialOrMac != null && !serialOrMac.isEmpty() && !serialOrMac.equalsIgnoreCase("unknown")
                && !serialOrMac.equalsIgnoreCase("02:00:00:00:00:00");
    }

    private static boolean checkMacMatches(DeviceInformation deviceInfo, DeviceInfo dev) {
        return normalizeMacAddress(dev.getMacAddress().get()).equalsIgnoreCase(normalizeMacAddress(deviceInfo.getMacAddress()));
    }

    private static boolean checkSerialMatches(DeviceInformation deviceInfo, DeviceInfo dev) {
        return dev.getSerial().get().equalsIgnoreCase(deviceInfo.getSerialNumber());
    }

    /**
     * Strips separators, so "00:1A-2B" and "001a2b" compare equal.
     */
    private static String normalizeMacAddress(String macAddress) {
        return macAddress.replaceAll("\\W", "");
    }
}
