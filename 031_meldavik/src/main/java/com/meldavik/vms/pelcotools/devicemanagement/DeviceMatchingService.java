/*
 * Decides whether an incoming device matches a DeviceDbObject already stored in the DataStore. It
 * tries stricter lookups first and looser ones after. findMatchingDeviceForSite and
 * findMatchingDevice(DeviceDbObject) each try ids first, then hand off to
 * findMatchingDevice(DeviceInformation, Optional<Host>). That method gathers candidates by ddid,
 * by host, or by serial and MAC. It then accepts the first candidate that passes deviceMatches.
 * The only state is the injected DataStore.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.domain.experts.DeviceModelExpert;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.network.Ip;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceMatchingService {

    private static final Logger LOG = LoggerFactory.getLogger(DeviceMatchingService.class);

    private DataStore dataStore;

    @Inject
    public DeviceMatchingService(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    /**
     * This method searches for a matching DeviceDbObject based on the serenity Device ID, the site device ID and the device endpoints. If
     * the device has no endpoints it is compared against devices with the same ddid or hostname/ip, and the match must have the same ddid.
     *
     * @param serenityDevice
     *            the device to match
     * @param siteId
     *            the site which the device belongs to
     * @return The matching DeviceDbObject or Optional.EMPTY
     */
    public Optional<DeviceDbObject> findMatchingDeviceForSite(Device serenityDevice, Long siteId) {

        // Search by ID, then serenity device ID, then endpoint, and finally by host.

        Optional<DeviceDbObject> devById = dataStore.getById(DeviceDbObject.class, serenityDevice.getId());

        // The primary id wins over every other criterion, so a stored device with this id is
        // returned without checking serial, MAC or host.
        if (devById.isPresent()) {
            return devById;
        }

        // The second lookup compares the Device's own id against the stored site device id.
        devById = dataStore.readOne(DeviceDbObject.class, DeviceDbObject.Field.SITE_DEVICE_ID.isEqualTo(serenityDevice.getId()));
        if (devById.isPresent()) {
            return devById;
        }

        // When endpoints are present, the endpoint query result is returned as is, even if empty,
        // and the host and ddid fallback below is never tried.
        if (serenityDevice.getEndpoints().isPresent()) {

            Set<String> uriStrings = serenityDevice.getEndpoints().get().stream().map(URI::toString).collect(Collectors.toSet());

            // semiJoin matches a device when any of its data sources has an endpoint in the set.
            // Endpoints are compared as URI strings, so the text must match exactly.
            return dataStore.readOne(DeviceDbObject.class,
                    DeviceDbObject.Field.DATA_SOURCES.semiJoin(DataSourceDbObject.Field.DEVICE_ENDPOINT.isIn(uriStrings)));

        }

        // Broken devices have to be excluded here because they would match with hostnames and ddid

        if (DeviceModelExpert.isBrokenEnc5516(serenityDevice.getDdid().orElse(serenityDevice.getId()))) {
            // A device whose ddid (or id, when ddid is absent) is flagged by isBrokenEnc5516 gets
            // no host-based match. For every other device, the result below is kept only when its
            // ddid Optional equals the device's, so a device without a ddid matches only a stored
            // device that also has none.
            return Optional.empty();
        }

        // Otherwise look for a matching host and ddid

        return findMatchingDevice(translate(serenityDevice), getHostFromDevice(serenityDevice)).filter(
                dev -> dev.getDdid().equals(serenityDevice.getDdid()));
    }


    /**
     * Tries the id, then serial or MAC through the DeviceInformation overload, then any stored
     * device on the same host with the same type.
     */
    public Optional<DeviceDbObject> findMatchingDevice(DeviceDbObject device) {
        Optional<DeviceDbObject> devById = dataStore.getById(DeviceDbObject.class, device.getId());

        if (devById.isPresent()) {
            return devById;
        }

        // The identity lookup runs only if serial or MAC is usable. The ddid is used as the lookup
        // id when present, otherwise the database id.
        if (isValid(device.getSerial().orElse(null)) || isValid(device.getMacAddress().orElse(null))) {
            DeviceInformation devInfo = DeviceInformation.builder().withVendor(device.getVendor().orElse(""))
                    .withSerialNumber(device.getSerial().orElse("")).withMacAddress(device.getMacAddress().orElse(""))
                    .withId(device.getDdid().orElseGet(device::getId)).build();

            final Optional<DeviceDbObject> deviceOpt = findMatchingDevice(devInfo, getHostFromDeviceDbObject(device));
            if (deviceOpt.isPresent()) {
                return deviceOpt;
            }
        }

        // The hostname takes priority over the IP. With neither one, there is nothing left to
        // match on.
        Host host = device.getHostname().map(Hostname::toHost).orElse(device.getIp().map(ip -> new Host(ip)).orElse(null));
        if (host == null) {
            return Optional.empty();
        }

        // Restricting the host query to the same type keeps a different kind of device at the same
        // address from matching.
        return dataStore.readOne(DeviceDbObject.class,
                Query.and(DeviceOperator.createDbQueryForHost(host), DeviceDbObject.Field.TYPE.isEqualTo(device.getType())));
    }


    /**
     * Returns at once on an exact ddid match. Otherwise it collects candidates from the host, or
     * from a global serial and MAC search when the host gives none. It then returns the first
     * candidate that deviceMatches accepts, or empty if none does.
     */
    public Optional<DeviceDbObject> findMatchingDevice(DeviceInformation deviceInfo, Optional<Host> host) {
        List<DeviceDbObject> matchingDevices = new ArrayList<>();

        // The try-with-resources closes the read block on every exit, including the early return
        // of an exact ddid match.
        try (Resource rx = dataStore.beginReadOnlyPreferredBlock()) {

            final Optional<DeviceDbObject> matchFromId = isValid(deviceInfo.getId())
                    ? dataStore.readOne(DeviceDbObject.class, DeviceDbObject.Field.DDID.isEqualTo(deviceInfo.getId())) : Optional.empty();

            if (matchFromId.isPresent()) {
                return matchFromId;
            } else if (host.isPresent()) {
                // Fake devices are dropped before comparison, so they are never candidates and
                // never get a status added.
                List<DeviceDbObject> devs = dataStore.readAll(DeviceDbObject.class, DeviceOperator.createDbQueryForHost(host.get())).stream()
                        .filter(dev -> !DiscoveryDriverInformation.isFakeDevice(dev)).collect(Collectors.toList());
                for (DeviceDbObject dev : devs) {
                    // A host candidate is kept on a MAC or serial match, tested only when both
                    // sides are valid, or when its id equals deviceInfo's id. A candidate that
                    // passes none of these gets ID_INCONSISTENT added to the object that was read.
                    if (isValid(dev.getMacAddress().orElse("")) && isValid(deviceInfo.getMacAddress()) && checkMacMatches(deviceInfo, dev)) {
                        matchingDevices.add(dev);
                    } else if (isValid(dev.getSerial().orElse("")) && isValid(deviceInfo.getSerialNumber()) && checkSerialMatches(deviceInfo, dev)) {
                        matchingDevices.add(dev);
                    } else if (dev.getId().equals(deviceInfo.getId())) {
                        matchingDevices.add(dev);
                    } else {
                        // Same host but nothing identifies it as this device
                        dev.addStatus(com.meldavik.vms.pelcotools.grpc.Device.Status.ID_INCONSISTENT);
                    }
                }
            }

            // The global search runs only when no host candidate was kept. Serial hits come before
            // MAC hits, and a device found by both appears twice.
            if (matchingDevices.isEmpty()) {
                if (isValid(deviceInfo.getSerialNumber())) {
                    matchingDevices.addAll(dataStore.readAll(DeviceDbObject.class, DeviceDbObject.Field.SERIAL.isEqualIgnoringCase(
                            deviceInfo.getSerialNumber())));
                }
                if (isValid(deviceInfo.getMacAddress())) {
                    matchingDevices.addAll(
                            dataStore.readAll(DeviceDbObject.class,
                                    DeviceDbObject.Field.MAC_ADDRESS.isEqualIgnoringCase(deviceInfo.getMacAddress())));
                }
            }
        }

        // Every candidate, including one kept only by id, must still pass deviceMatches. The first
        // to pass in list order is returned.
        for (DeviceDbObject dev : matchingDevices) {
            if (deviceMatches(deviceInfo, dev)) {
                LOG.debug("The new device {} appears to match an existing device {}", deviceInfo.getDeviceName(), dev.getHostname());
                return Optional.of(dev);
            }
        }
        return Optional.empty();
    }

    /**
     * Rules are applied in order: fake device, ddid, broken ENC5516, vendor, MAC, then serial. For
     * example, a vendor mismatch rejects the device even when the MACs are equal.
     */
    public boolean deviceMatches(DeviceInformation deviceInfo, DeviceDbObject dev) {
        if (DiscoveryDriverInformation.isFakeDevice(dev)) {
            return false;
        }

        if (isValid(deviceInfo.getId()) && deviceInfo.getId().equals(dev.getDdid().orElse(null))) {
            return true;
        }

        // A stored device flagged by isBrokenEnc5516 matches any deviceInfo that has a valid id
        // and whose device name isEnc5516 accepts.
        if (DeviceModelExpert.isBrokenEnc5516(dev.getDdid().orElse("")) && isValid(deviceInfo.getId()) && DeviceModelExpert.isEnc5516(deviceInfo.getDeviceName())) {
            return true;
        }

        // Vendors are compared, ignoring case, only when both sides are valid. A mismatch rules
        // the device out before MAC or serial are looked at.
        if (isValid(dev.getVendor().orElse(null)) && isValid(deviceInfo.getVendor())) {
            if (!deviceInfo.getVendor().equalsIgnoreCase(dev.getVendor().orElse(null))) {
                return false;
            }
        }

        if (isValid(dev.getMacAddress().orElse(null))) {
            if (checkMacMatches(deviceInfo, dev)) {
                return true;
            }
        }

        if (isValid(dev.getSerial().orElse(null))) {
            if (checkSerialMatches(deviceInfo, dev)) {
                // A serial match is overruled by the MACs when both are valid. Serials "ABC" and
                // "abc" with MACs that differ give false.
                if (isValid(deviceInfo.getMacAddress()) && isValid(dev.getMacAddress().orElse(null))) {
                    return checkMacMatches(deviceInfo, dev);
                } else {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Rejects null, empty, "unknown" in any case, and that one placeholder MAC string. It is used
     * for ids and vendors as well as serials and MACs.
     */
    private boolean isValid(String serialOrMac) {
        return serialOrMac != null && !serialOrMac.isEmpty() && !serialOrMac.equalsIgnoreCase("unknown")
                && !serialOrMac.equalsIgnoreCase("02:00:00:00:00:00");
    }

    private boolean checkMacMatches(DeviceInformation deviceInfo, DeviceDbObject dev) {
        // The caller must make sure the stored MAC is present, since get() is called on it.
        // Removing non-word characters makes "00:1A:2B:3C:4D:5E" equal "001a2b3c4d5e".
        return normalizeMacAddress(dev.getMacAddress().get()).equalsIgnoreCase(normalizeMacAddress(deviceInfo.getMacAddress()));
    }

    private boolean checkSerialMatches(DeviceInformation deviceInfo, DeviceDbObject dev) {
        // The caller must make sure the stored serial is present. The comparison ignores case.
        return dev.getSerial().get().equalsIgnoreCase(deviceInfo.getSerialNumber());
    }

    private String normalizeMacAddress(String macAddress) {
        return macAddress.replaceAll("\\W", "");
    }

    private DeviceInformation translate(Device serenityDevice) {
        // No MAC is set here, so a Device is matched on ddid or id, serial and vendor only.
        return new DeviceInformation.Builder().withId(serenityDevice.getDdid().orElse(serenityDevice.getId()))
                .withSerialNumber(serenityDevice.getSerial().orElse("")).withModelNumber(serenityDevice.getModel().orElse(""))
                .withVendor(serenityDevice.getVendor().orElse("")).build();
    }

    private static Optional<Host> getHostFromDevice(Device dev) {
        // The hostname is preferred, with the IP used as a fallback. The result is empty when the
        // device has neither.
        Host host = dev.getHostname().map(Hostname::toHost).orElse(dev.getIp().map(Ip::toHost).orElse(null));
        return Optional.ofNullable(host);
    }

    private static Optional<Host> getHostFromDeviceDbObject(DeviceDbObject dev) {
        // Same rule as getHostFromDevice, but the host is built directly from the stored IP.
        Host host = dev.getHostname().map(Hostname::toHost).orElse(dev.getIp().map(ip -> new Host(ip)).orElse(null));
        return Optional.ofNullable(host);
    }

}
