/*
 * Derives a display name, model and driver id for a device from the discovery responses gathered
 * for one IP, and flags placeholder device records. Name and model lookups first try the SSDP
 * response's root device description and then fall back to the last path segment of a matching
 * ONVIF scope URI. When neither is found, the name falls back to a default built from the
 * protocols seen or the protocol mapped to the driver id. All members are static, and the only
 * shared state is the protocol map filled once in the static initializer.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.discovery.api.SSDPDiscoveredDeviceInfo;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.serenity.types.Device;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class DiscoveryDriverInformation {
    public static final UUID MELDAVIK_DRIVERID = UUID.fromString("2e8756de-2301-46bf-b65e-bdab5c01a895");
    public static final UUID ONVIF_DRIVERID = UUID.fromString("4fbf5137-ebc9-439d-a2c0-f5915887a57d");
    public static final UUID DRAGONFLY_DRIVERID = UUID.fromString("5717cd00-9127-42da-8c7e-aa09b0eee4b1");

    /**
     * Read only by getDefaultName, to choose the protocol prefix when the responses show zero or
     * several distinct protocols.
     */
    private static final Map<UUID, DiscoveredDevice.DiscoveryProtocolType> protocolUsed = new HashMap<>();
    static {
        protocolUsed.put(ONVIF_DRIVERID, DiscoveredDevice.DiscoveryProtocolType.ONVIF_WS_DISCOVERY);
        protocolUsed.put(MELDAVIK_DRIVERID, DiscoveredDevice.DiscoveryProtocolType.SSDP);
        protocolUsed.put(DRAGONFLY_DRIVERID, DiscoveredDevice.DiscoveryProtocolType.SSDP);
    }

    /**
     * Id suffix that isFakeDevice requires; for example, id "abc:00" matches.
     */
    private static final String FAKE_DEVICE_ID_APPENDER = ":00";

    private DiscoveryDriverInformation() {
        // Forbidden constructor
    }

    public static <T extends DiscoveredDevice> Optional<T> getDiscoveryInfoByType(
            List<DiscoveredDevice> devices, Class<T> type) {
        // Keeps the first element whose runtime class is type or a subtype, so list order decides
        // which response wins; an empty list or no match gives an empty Optional.
        return devices
                .stream()
                .filter(d -> type.isAssignableFrom(d.getClass()))
                .map(d -> (T) type.cast(d))
                .findFirst();
    }

    private static Optional<String> getScopeFromDiscoveryResponse(
            List<DiscoveredDevice> responsesForIp,
            String scopeValue) {
        Optional<ONVIFDiscoveredDeviceInfo> onvifDiscoveredDeviceInfo = getDiscoveryInfoByType(responsesForIp,
                ONVIFDiscoveredDeviceInfo.class);
        // A missing ONVIF response and a missing scope list both become an empty list, so the
        // stream below finds nothing.
        java.util.List<URI> scopes = onvifDiscoveredDeviceInfo.flatMap(o -> o.getScopes())
                .orElse(Collections.emptyList());
        return scopes.stream()
                .filter(s -> s.getPath() != null && s.getPath().startsWith(scopeValue))
                .findFirst()
                .map(uri -> {
                    String path = uri.getPath();
                    // Takes the last path segment, so "/name/Lobby" gives "Lobby"; a path ending
                    // in '/' yields an empty string.
                    return path.substring(path.lastIndexOf('/') + 1);
                });

    }

    private static String getDefaultName(UUID driverId, List<DiscoveredDevice> responsesForIp,
            boolean unauthenticated) {
        List<DiscoveredDevice.DiscoveryProtocolType> distinctDiscoveryProtocols = responsesForIp.stream()
                .map(DiscoveredDevice::getDiscoveryProtocol).distinct().collect(Collectors.toList());
        String suffix = unauthenticated ? "UnauthenticatedDevice" : "UnknownDevice";
        // With exactly one protocol, the result is that protocol's toString, then "_", then the
        // suffix.
        if (distinctDiscoveryProtocols.size() == 1) {
            return new StringBuilder(distinctDiscoveryProtocols.get(0).toString()).append("_")
                    .append(suffix).toString();
        } else {
            // Zero protocols (an empty list) or several land here; a driver id absent from the map
            // gives the bare suffix.
            DiscoveredDevice.DiscoveryProtocolType discoveryProtocol = protocolUsed.get(driverId);
            if (discoveryProtocol != null) {
                return new StringBuilder(discoveryProtocol.toString()).append("_").append(suffix).toString();
            } else {
                return suffix;
            }
        }
    }

    /**
     * Order matters: an explicit driver type wins, then an "IMM" model prefix, then any vendor
     * other than meldavik (case-insensitive) means ONVIF. No vendor at all yields the Meldavik driver.
     */
    public static UUID inferDriverID(Device device) {
        // If we have a driver type from the device use that
        UUID vxDriverUsed = device.getDriverType().map(UUID::fromString).orElse(null);

        // An explicit driver type wins; a driver type that is not a valid UUID makes
        // UUID.fromString throw IllegalArgumentException.
        if (vxDriverUsed != null) {
            return vxDriverUsed;
        }

        if (device.getModel().isPresent() && device.getModel().get().startsWith("IMM")) {
            return DRAGONFLY_DRIVERID;
        }

        // A vendor of "MELDAVIK" in any case falls through to the Meldavik driver.
        if (device.getVendor().isPresent() && !device.getVendor().get().equalsIgnoreCase("meldavik")) {
            return ONVIF_DRIVERID;
        }

        return MELDAVIK_DRIVERID;
    }

    public static String getDeviceNameFromDiscoveredDevice(UUID driverId, List<DiscoveredDevice> responsesForIp,
            boolean unauthenticated) {
        // With no responses, getDefaultName sees no protocols and relies on the driver id map.
        if (responsesForIp.isEmpty()) {
            return getDefaultName(driverId, responsesForIp, unauthenticated);
        }
        Optional<SSDPDiscoveredDeviceInfo> ssdpResponse = getDiscoveryInfoByType(responsesForIp,
                SSDPDiscoveredDeviceInfo.class);
        // A blank friendly name counts as absent, so the ONVIF scope fallback still runs.
        Optional<String> ssdpName = ssdpResponse.flatMap(SSDPDiscoveredDeviceInfo::getDdfRootDevice)
                .map(ddf -> ddf.getDevice().getFriendlyName())
                .filter(s -> !s.isBlank());
        if (ssdpName.isPresent()) {
            return ssdpName.get();
        }

        Optional<String> scopeName = getScopeFromDiscoveryResponse(responsesForIp, "/name/");
        if (scopeName.isPresent()) {
            return scopeName.get();
        }
        return getDefaultName(driverId, responsesForIp, unauthenticated);
    }

    /**
     * Returns null, not a default, when neither SSDP nor an ONVIF "/hardware/" scope supplies a
     * model; an empty list ends up there.
     */
    public static String getDeviceModelFromDiscoveredDevice(List<DiscoveredDevice> responsesForIp) {
        Optional<SSDPDiscoveredDeviceInfo> ssdpResponse = getDiscoveryInfoByType(responsesForIp,
                SSDPDiscoveredDeviceInfo.class);
        Optional<String> ssdpName = ssdpResponse.flatMap(SSDPDiscoveredDeviceInfo::getDdfRootDevice)
                .flatMap(ddf -> ddf.getDevice().getModelNumber())
                .filter(s -> !s.isBlank());
        if (ssdpName.isPresent()) {
            return ssdpName.get();
        }
        return getScopeFromDiscoveryResponse(responsesForIp, "/hardware/").orElse(null);
    }

    /**
     * A record is a placeholder only when all three checks hold: the id suffix, no ddid and type
     * UNKNOWN.
     */
    public static boolean isFakeDevice(DeviceDbObject device) {
        // A device without a ddid, of unknown type, whose id ends with FAKE_DEVICE_ID_APPENDER is a placeholder.
       return device.getId().endsWith(FAKE_DEVICE_ID_APPENDER)
       && !device.getDdid().isPresent()
       && device.getType() == com.meldavik.vms.pelcotools.grpc.Device.Type.UNKNOWN;
    }
}
