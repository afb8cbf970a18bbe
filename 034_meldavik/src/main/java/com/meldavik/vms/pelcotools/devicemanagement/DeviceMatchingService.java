/*
 * Decides whether an incoming device is already stored as a DeviceDbObject by querying the
 * DataStore. Each public lookup tries the stored id first, then falls back to endpoint URIs, then
 * serial number or MAC address, then host and type. The central
 * findMatchingDevice(DeviceInformation, Host) gathers candidates inside a read-only-preferred
 * block: first by DDID, then devices at the host, then across the whole store by serial or MAC. It
 * returns the first candidate that deviceMatches accepts. Its @Condition ties creation to
 * ConfigUtil.configExists for the GrpcConfig name.
 */
package com.meldavik.vms.pelcotools.devicemanagement;

import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.inject.Condition;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.db.types.DeviceDbObject;
import com.meldavik.vms.pelcotools.handlers.GrpcConfig;
import com.meldavik.vms.pelcotools.utils.DeviceOperator;
import com.meldavik.vms.pelcotools.utils.DiscoveryDriverInformation;
import com.meldavik.vms.serenity.types.Device;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.network.Hostname;
import com.meldavik.vms.util.osgi.ConfigUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Condition(target = ConfigUtil.class, method = "configExists", args = GrpcConfig.CONFIG_NAME)
public class DeviceMatchingService {

  private static final Logger LOG = LoggerFactory.getLogger(DeviceMatchingService.class);

  private DataStore dataStore;

  @Inject
  public DeviceMatchingService(DataStore dataStore) {
    this.dataStore = dataStore;
  }

  /**
   * When the device lists endpoints, the endpoint query alone decides the result, even when that
   * result is empty, and host matching is skipped. A host-based result is kept only when its ddid
   * equals the input device's ddid.
   */
  public Optional<DeviceDbObject> findMatchingDeviceForSite(Device serenityDevice, Long siteId) {
    Optional<DeviceDbObject> devById = dataStore.getById(DeviceDbObject.class, serenityDevice.getId());
    if (devById.isPresent()) {
      return devById;
    }

    if (serenityDevice.getEndpoints().isPresent()) {
      // Endpoints are compared as URI strings. The semiJoin selects devices that have a data
      // source whose DEVICE_ENDPOINT is in this set.
      Set<String> uriStrings = serenityDevice.getEndpoints().get().stream()
        .map(URI::toString)
        .collect(Collectors.toSet());

      return dataStore.readOne(DeviceDbObject.class,
        DeviceDbObject.Field.DATA_SOURCES.semiJoin(
          DataSourceDbObject.Field.DEVICE_ENDPOINT.isIn(uriStrings)));
    }

    // translate sets the id, serial, model and vendor, but no MAC address.
    Optional<DeviceDbObject> matchingDevice = findMatchingDevice(translate(serenityDevice),
      getHostFromDevice(serenityDevice));
    return matchingDevice
      .filter(dev -> dev.getDdid().equals(serenityDevice.getDdid()));
  }

  /**
   * The serial/MAC search runs only when at least one of them is valid. The DeviceInformation id
   * is the ddid or, when that is absent, the stored id.
   */
  public Optional<DeviceDbObject> findMatchingDevice(DeviceDbObject device) {
    Optional<DeviceDbObject> devById = dataStore.getById(DeviceDbObject.class, device.getId());
    if (devById.isPresent()) {
      return devById;
    }

    if (isValid(device.getSerial().orElse(null)) || isValid(device.getMacAddress().orElse(null))) {

      DeviceInformation devInfo = DeviceInformation.builder()
        .withVendor(device.getVendor().orElse(""))
        .withSerialNumber(device.getSerial().orElse(""))
        .withMacAddress(device.getMacAddress().orElse(""))
        .withId(device.getDdid().orElseGet(device::getId))
        .build();

      Optional<DeviceDbObject> deviceOpt = findMatchingDevice(devInfo,
        getHostFromDeviceDbObject(device));
      if (deviceOpt.isPresent()) {
        return deviceOpt;
      }
    }

    // This is also reached directly when serial and MAC are both invalid, for example a serial of
    // "unknown" and no MAC. The hostname is preferred over the IP.
    Host host = device.getHostname().map(Hostname::toHost)
      .orElse(new Host(device.getIp()));

    return dataStore.readOne(DeviceDbObject.class,
      Query.and(
        DeviceOperator.createDbQueryForHost(host),
        DeviceDbObject.Field.TYPE.isEqualTo(device.getType())));
  }

  /**
   * A DDID hit returns at once without passing through deviceMatches. Otherwise each candidate is
   * tested after the block closes, and the first one accepted wins, so candidates from the host
   * are tried before those found across the whole store.
   */
  public Optional<DeviceDbObject> findMatchingDevice(DeviceInformation deviceInfo, Host host) {
    List<DeviceDbObject> matchingDevices = new ArrayList<>();

    try (Resource rx = dataStore.beginReadOnlyPreferredBlock()) {

      // An empty or "unknown" id skips the DDID query and goes on to the host scan.
      Optional<DeviceDbObject> matchFromId = isValid(deviceInfo.getId()) ? dataStore
        .readOne(DeviceDbObject.class, DeviceDbObject.Field.DDID.isEqualTo(deviceInfo.getId()))
        : Optional.empty();
      if (matchFromId.isPresent()) {
        return matchFromId;
      }

      List<DeviceDbObject> devs = dataStore.readAll(DeviceDbObject.class,
          DeviceOperator.createDbQueryForHost(host))
          .stream()
          .filter(dev -> !DiscoveryDriverInformation.isFakeDevice(dev))
          .collect(Collectors.toList());

      // The continue statements add each host device at most once, trying MAC first, then serial,
      // then id. The id test compares the stored id with the info id, which may be a ddid.
      for (DeviceDbObject dev : devs) {
        if (isValid(dev.getMacAddress().orElse("")) && isValid(deviceInfo.getMacAddress())
            && checkMacMatches(deviceInfo, dev)) {
          matchingDevices.add(dev);
          continue;
        }
        if (isValid(dev.getSerial().orElse("")) && isValid(deviceInfo.getSerialNumber())
            && checkSerialMatches(deviceInfo, dev)) {
          matchingDevices.add(dev);
          continue;
        }
        if (dev.getId().equals(deviceInfo.getId())) {
          matchingDevices.add(dev);
          continue;
        }
        // A device at this host matches neither by MAC address, serial number nor ID.
        dev.addStatus(com.meldavik.vms.pelcotools.grpc.Device.Status.ID_INCONSISTENT);
      }

      // The store-wide search runs only when no host device matched. Both serial and MAC results
      // are appended, so a device can appear twice, and that does no harm because the first
      // accepted candidate returns.
      if (matchingDevices.isEmpty()) {
        if (isValid(deviceInfo.getSerialNumber())) {
          matchingDevices.addAll(dataStore.readAll(DeviceDbObject.class,
            DeviceDbObject.Field.SERIAL.isEqualIgnoringCase(deviceInfo.getSerialNumber())));
        }
        if (isValid(deviceInfo.getMacAddress())) {
          matchingDevices.addAll(dataStore.readAll(DeviceDbObject.class,
            DeviceDbObject.Field.MAC_ADDRESS.isEqualIgnoringCase(deviceInfo.getMacAddress())));
        }
      }
    }
    for (DeviceDbObject dev : matchingDevices) {
      if (deviceMatches(deviceInfo, dev)) {
        LOG.debug("The new device {} appears to match an existing device {}",
          deviceInfo.getDeviceName(), dev.getHostname());
        return Optional.of(dev);
      }
    }

    return Optional.empty();
  }

  /**
   * Checks run in this order. A fake device returns false. A valid id equal to the ddid returns
   * true. Two valid vendors that differ, ignoring case, return false. A valid stored MAC that
   * matches returns true. A matching serial returns true unless both MACs are valid, and by then
   * they must differ. For example, serial "ABC123" against "abc123" with MACs 00:11:22:33:44:55
   * against 00:11:22:33:44:66 gives false.
   */
  public boolean deviceMatches(DeviceInformation deviceInfo, DeviceDbObject dev) {
    if (DiscoveryDriverInformation.isFakeDevice(dev)) {
      return false;
    }

    if (isValid(deviceInfo.getId()) && deviceInfo.getId().equals(dev.getDdid().orElse(null))) {
      return true;
    }

    if (isValid(dev.getVendor().orElse(null)) && isValid(deviceInfo.getVendor()) && !deviceInfo
        .getVendor().equalsIgnoreCase(dev.getVendor().orElse(null))) {
      return false;
    }

    if (isValid(dev.getMacAddress().orElse(null)) && checkMacMatches(deviceInfo, dev)) {
      return true;
    }

    if (isValid(dev.getSerial().orElse(null)) && checkSerialMatches(deviceInfo, dev)) {
      if (isValid(deviceInfo.getMacAddress()) && isValid(dev.getMacAddress().orElse(null))) {
        return checkMacMatches(deviceInfo, dev);
      } else {
        return true;
      }
    }

    return false;
  }

  /**
   * Also used for ids and vendors. The literal comparison means 02-00-00-00-00-00 with dashes
   * still counts as valid.
   */
  private boolean isValid(String serialOrMac) {
    return serialOrMac != null && !serialOrMac.isEmpty() && !serialOrMac.equalsIgnoreCase("unknown")
        && !serialOrMac.equalsIgnoreCase("02:00:00:00:00:00");
  }

  /**
   * get() relies on each caller first checking that the stored MAC is valid.
   */
  private boolean checkMacMatches(DeviceInformation deviceInfo, DeviceDbObject dev) {
    return normalizeMacAddress(dev.getMacAddress().get())
      .equalsIgnoreCase(normalizeMacAddress(deviceInfo.getMacAddress()));
  }

  /**
   * get() relies on each caller first checking that the stored serial is valid.
   */
  private boolean checkSerialMatches(DeviceInformation deviceInfo, DeviceDbObject dev) {
    return dev.getSerial().get().equalsIgnoreCase(deviceInfo.getSerialNumber());
  }

  /**
   * \W strips every non-word character except underscore, so "00:1A-2b.33:44:55" becomes
   * "001A2b334455". The caller's equalsIgnoreCase then ignores the letter case.
   */
  private String normalizeMacAddress(String macAddress) {
    return macAddress.replaceAll("\\W", "");
  }

  /**
   * The id falls back to the Serenity id when there is no ddid, the same pattern
   * findMatchingDevice(DeviceDbObject) uses.
   */
  private DeviceInformation translate(Device serenityDevice) {
    return new DeviceInformation.Builder()
      .withId(serenityDevice.getDdid().orElse(serenityDevice.getId()))
      .withSerialNumber(serenityDevice.getSerial().orElse(""))
      .withModelNumber(serenityDevice.getModel().orElse(""))
      .withVendor(serenityDevice.getVendor().orElse(""))
      .build();
  }

  private static Host getHostFromDevice(Device dev) {
    return dev.getHostname().map(Hostname::toHost).orElse(dev.getIp().toHost());
  }

  private static Host getHostFromDeviceDbObject(DeviceDbObject dev) {
    return dev.getHostname().map(Hostname::toHost).orElse(new Host(dev.getIp()));
  }
}
