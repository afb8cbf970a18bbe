/*
 * Derives driver IDs, display names and models for discovered cameras, and flags placeholder
 * devices. Name and model lookups both go through getScopeFromDiscoveryResponse, which reads a
 * matching scope URI from the first ONVIF discovery response. Any missing piece there raises
 * IllegalArgumentException, which the public callers turn into a fallback: a protocol-based
 * default name, or a null model. inferDriverID picks a driver from a device's stored driver type,
 * model prefix or vendor, and its results are keys of the static protocol map that getDefaultName
 * reads.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.camera.driver.api.DiscoveredDevice.DiscoveryProtocolType;
import com.meldavik.vms.discovery.onvif.ONVIFDiscoveredDeviceInfo;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.grpc.Device.Type;
import com.meldavik.vms.serenity.types.Device;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

public class DiscoveryDriverInformation {
  public static final UUID MELDAVIK_DRIVERID = UUID.fromString("2e8756de-2301-46bf-b65e-bdab5c01a895");
  public static final UUID ONVIF_DRIVERID = UUID.fromString("4fbf5137-ebc9-439d-a2c0-f5915887a57d");
  public static final UUID DRAGONFLY_DRIVERID = UUID.fromString("5717cd00-9127-42da-8c7e-aa09b0eee4b1");

  /**
   * Maps each known driver ID to the discovery protocol it uses. getDefaultName reads it only when
   * the responses do not agree on a single protocol; a driver that has no entry here gets the bare
   * suffix as its name.
   */
  private static final Map<UUID, DiscoveryProtocolType> protocolUsed = new HashMap<>();

  /**
   * isFakeDevice treats an ID with this suffix as a placeholder device, but only when the device
   * also has no DDID and type UNKNOWN.
   */
  private static final String FAKE_DEVICE_ID_APPENDER = ":00";

  static {
    protocolUsed.put(ONVIF_DRIVERID, DiscoveryProtocolType.ONVIF_WS_DISCOVERY);
    protocolUsed.put(MELDAVIK_DRIVERID, DiscoveryProtocolType.SSDP);
    protocolUsed.put(DRAGONFLY_DRIVERID, DiscoveryProtocolType.SSDP);
  }

  private DiscoveryDriverInformation() {

  }

  /**
   * Only the first ONVIF response in the list is examined, so the method throws even when a later
   * ONVIF response would match. It returns the text after the last slash of the scope path: a path
   * "/name/Lobby" with scopeValue "/name/" yields "Lobby", and a path ending in a slash yields an
   * empty string.
   */
  private static String getScopeFromDiscoveryResponse(List<DiscoveredDevice> responsesForIp, String scopeValue) {
    ONVIFDiscoveredDeviceInfo onvifDiscoveredDeviceInfo = responsesForIp.stream()
        .filter(r -> r instanceof ONVIFDiscoveredDeviceInfo)
        .findFirst()
        .map(ONVIFDiscoveredDeviceInfo.class::cast)
        .orElseThrow(() -> new IllegalArgumentException("Discovery response is not Onvif"));

    // Take the last path segment of the first scope whose path starts with scopeValue
    List<URI> scopes = onvifDiscoveredDeviceInfo.getScopes()
        .orElseThrow(() -> new IllegalArgumentException("Onvif discovery response does not contain scopes"));
    URI uri = scopes.stream().filter(s -> s.getPath() != null && s.getPath().startsWith(scopeValue))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("Onvif discovery response does not have the name URI"));
    String path = uri.getPath();
    return path.substring(path.lastIndexOf('/') + 1);
  }

  /**
   * Builds "<PROTOCOL>_<suffix>". When the responses report exactly one distinct protocol, that
   * protocol is used, so two SSDP responses give "SSDP_UnknownDevice". With zero or several
   * distinct protocols, the driver's entry in protocolUsed is used instead, and a driver with no
   * entry returns just the suffix.
   */
  private static String getDefaultName(UUID driverId, List<DiscoveredDevice> responsesForIp, boolean unauthenticated) {
    List<DiscoveryProtocolType> distinctDiscoveryProtocols = responsesForIp.stream()
        .map(DiscoveredDevice::getDiscoveryProtocol)
        .distinct()
        .collect(Collectors.toList());
    String suffix = unauthenticated ? "UnauthenticatedDevice" :"UnknownDevice";
    if (distinctDiscoveryProtocols.size() == 1) {
      return new StringBuilder(distinctDiscoveryProtocols.get(0).toString()).append("_")
          .append(suffix)
          .toString();
    }
    else {
      DiscoveryProtocolType discoveryProtocol = protocolUsed.get(driverId);
      if (discoveryProtocol != null) {
        return new StringBuilder(discoveryProtocol.toString()).append("_" + suffix).toString();
      }
      else {
        return suffix;
      }
    }
  }

  /**
   * A stored driver type wins, and it must be a valid UUID string or UUID.fromString throws
   * IllegalArgumentException. Otherwise a model starting with "IMM" selects Dragonfly, and a
   * present vendor other than "meldavik" (compared case-insensitively) selects ONVIF. Anything
   * else, including a device with no vendor, defaults to the Meldavik driver.
   */
  public static UUID inferDriverID(Device device) {
    UUID vxDriverUsed = device.getDriverType().map(UUID::fromString).orElse(null);
    if (vxDriverUsed != null) {
      return vxDriverUsed;
    }

    if (device.getModel().isPresent() && device.getModel().get().startsWith("IMM")) { //Dragonfly trick
      return DRAGONFLY_DRIVERID;
    }
    else if (device.getVendor().isPresent() && !device.getVendor().get().equalsIgnoreCase("meldavik")) {
      return ONVIF_DRIVERID;
    }

    return MELDAVIK_DRIVERID;
  }

  public static String getDeviceNameFromDiscoveredDevice(UUID driverId, List<DiscoveredDevice> responsesForIp,
      boolean unauthenticated) {
    try {
      // An empty list skips the scope lookup and goes straight to the default name.
      if (responsesForIp.isEmpty()) {
        return getDefaultName(driverId, responsesForIp, unauthenticated);
      }
      // Use the scopes from the first ONVIF response
      return getScopeFromDiscoveryResponse(responsesForIp, "/name/");
    }
    catch (IllegalArgumentException e) {
      // A missing ONVIF response, a missing scopes list or a missing "/name/" scope all end here,
      // so this method returns a name from getDefaultName instead of throwing.
      return getDefaultName(driverId, responsesForIp, unauthenticated);
    }
  }

  /**
   * Returns the last segment of the "/hardware/" scope path. It returns null when there is no
   * ONVIF response or when the first one lacks that scope.
   */
  public static String getDeviceModelFromDiscoveredDevice(UUID driverId, List<DiscoveredDevice> responsesForIp) {
    try {
      return getScopeFromDiscoveryResponse(responsesForIp, "/hardware/");
    }
    catch(IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * All three conditions must hold, so a device whose ID ends in ":00" but has a DDID or a known
   * type is not treated as fake.
   */
  public static boolean isFakeDevice(DeviceDbObject device) {
    return device.getId().endsWith(FAKE_DEVICE_ID_APPENDER)
        && !device.getDdid().isPresent()
        && device.getType() == Type.UNKNOWN;
  }
}
