package com.meldavik.vms.server.manager.discovery;

import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DiscoveredDevice.DiscoveryProtocolType;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * What the discovery answers for one address tell about the device there before a driver has reached it: its name
 * and model from the ONVIF scopes, and the answer of a given protocol.
 */
final class DiscoveryDriverInformation {

    private DiscoveryDriverInformation() {
    }

    /**
     * The first answer of the given kind, e.g. the SSDP one.
     */
    static <T extends DiscoveredDevice> Optional<T> getDiscoveryInfoByType(List<DiscoveredDevice> responsesForIp, Class<T> type) {
        // Matching is by isInstance, so subclasses of type count too; the order of responsesForIp
        // decides which answer is first.
        return responsesForIp.stream().filter(type::isInstance).findFirst().map(type::cast);
    }

    /**
     * The ONVIF "/name/" scope, or a name made from the protocol that found the device (e.g. "SSDP_UnknownDevice",
     * "SSDP_UnauthenticatedDevice") when no ONVIF answer names it.
     */
    static String getDeviceNameFromDiscoveredDevice(List<DiscoveredDevice> responsesForIp, boolean unauthenticated) {
        try {
            // Any IllegalArgumentException from the lookup chain, whether no ONVIF answer, no
            // scopes or no name scope, falls back to the default name.
            return getScopeFromDiscoveryResponse(responsesForIp, "/name/");
        } catch (IllegalArgumentException e) {
            return getDefaultName(responsesForIp, unauthenticated);
        }
    }

    /**
     * The ONVIF "/hardware/" scope, or null when no ONVIF answer gives it.
     */
    static String getDeviceModelFromDiscoveredDevice(List<DiscoveredDevice> responsesForIp) {
        try {
            return getScopeFromDiscoveryResponse(responsesForIp, "/hardware/");
        } catch (IllegalArgumentException e) {
            // Callers get null rather than an exception and must handle a missing model.
            return null;
        }
    }

    /**
     * The last path segment of the first scope of the first ONVIF answer whose path starts with scopeValue; throws
     * IllegalArgumentException when there is none.
     */
    private static String getScopeFromDiscoveryResponse(List<DiscoveredDevice> responsesForIp, String scopeValue) {
        ONVIFDiscoveredDeviceInfo onvif = getDiscoveryInfoByType(responsesForIp, ONVIFDiscoveredDeviceInfo.class)
                .orElseThrow(() -> new IllegalArgumentException("Discovery response is not Onvif"));
        List<URI> scopes = onvif.getScopes()
                .orElseThrow(() -> new IllegalArgumentException("Onvif discovery response does not contain scopes"));
        // Scopes without a path, such as opaque URIs, are skipped rather than failing.
        URI uri = scopes.stream().filter(s -> s.getPath() != null && s.getPath().startsWith(scopeValue))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Onvif discovery response does not have the scope " + scopeValue));
        String path = uri.getPath();
        // The segment is taken from the decoded path; e.g. "/name/Cam1" gives "Cam1", and a path
        // ending in '/' gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String getDefaultName(List<DiscoveredDevice> responsesForIp, boolean unauthenticated) {
        // The protocol prefixes the name only when all answers share one protocol; mixed protocols
        // or an empty list give the bare suffix.
        List<DiscoveryProtocolType> protocols = responsesForIp.stream()
                .map(DiscoveredDevice::getDiscoveryProtocol)
                .distinct()
                .collect(Collectors.toList());
        String suffix = unauthenticated ? "UnauthenticatedDevice" : "UnknownDevice";
        return protocols.size() == 1 ? protocols.get(0) + "_" + suffix : suffix;
    }
}
