/*
 * Static helpers for DeviceInfo: change detection and event building, status-set checks, driver
 * initialization data, host lookup queries and hostname-to-IP refresh.
 * buildDeviceModifiedEventIfNeeded calls buildModChanges, which snapshots the device through
 * buildDeviceProperties and keeps entries missing from the caller's original map. It then calls
 * buildModOriginal to pair each changed key with its old value. The original map is matched by key
 * and equal value, so it only lines up when it uses the keys state, status, version, ip and
 * hostname.
 */
package com.meldavik.vms.vxs.db.types;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.vms.driver.management.api.DriverManager;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.serenity.types.DeviceStatusEnum;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.util.network.Host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceUtil {

  private static final Logger LOG = LoggerFactory.getLogger(DeviceUtil.class);

  /**
   * Fixed driver type that buildDriverInitData uses for every ANALYTIC_SERVER device, whatever
   * driver the device names.
   */
  private static final UUID MEDIA_DRIVER_TYPE =
      UUID.fromString("beb414cf-a886-41cf-9d9d-f9fb3eac7779");

  private DeviceUtil() {
    // hidden ctor
  }

  /**
   * Inspects the supplied device object against the original metadata, determines if a
   * DEVICE_MODIFIED event is needed, and if so, builds that event.
   */
  public static Optional<SerenityEvent> buildDeviceModifiedEventIfNeeded(
      DeviceInfo device,
      Map<String, Object> original) {

    Map<String, Object> modChanges = buildModChanges(device, original);

    if (!modChanges.isEmpty()) {
      // ImmutableMap.copyOf rejects null values, so any changed property must be non-null here. In
      // modOriginal, keys absent from original are null and are filtered out first.
      Map<String, Object> modOriginal = buildModOriginal(modChanges, original);

      SerenityEvent.Builder builder = SerenityEvent.builder()
          .situation(InternalSituationTypeEnum.ADMIN_DEVICE_MODIFIED)
          .addProperties(EventPropertyKey.DEVICE_ID, device.getId())
          .addProperties(EventPropertyKey.MOD_CHANGES, ImmutableMap.copyOf(modChanges))
          .addProperties(EventPropertyKey.MOD_ORIGINAL,
              ImmutableMap.copyOf(Maps.filterValues(modOriginal, Objects::nonNull)));

      // The IP is always attached, while hostname and name are added only when present.
      builder.addProperties(EventPropertyKey.DEVICE_IP, device.getIp());

      device.getHostname()
          .ifPresent(hostname -> builder
              .addProperties(EventPropertyKey.DEVICE_HOSTNAME, hostname));

      device.getName()
          .ifPresent(name -> builder.addProperties(EventPropertyKey.DEVICE_NAME, name));

      LOG.debug("device_modified event needed for {}", device.getHost());
      return Optional.of(builder.build());
    } else {
      LOG.trace("No device_modified event needed for {}", device.getHost());
      return Optional.empty();
    }
  }

  public static Map<String, Object> buildModOriginal(
      Map<String, Object> modChanges,
      Map<String, Object> original) {

    // A live view over the changed keys whose values are looked up in original on each read; keys
    // absent from original read as null.
    Map<String, Object> modOriginal = Maps.asMap(modChanges.keySet(), original::get);

    return modOriginal;
  }

  public static Map<String, Object> buildModChanges(
      DeviceInfo device,
      Map<String, Object> original) {

    Map<String, Object> updated = buildDeviceProperties(device);

    // An entry counts as unchanged only when original holds the same key with an equal value; the
    // result is a live filtered view over the local map.
    Map<String, Object> modChanges = Maps.filterEntries(
        updated,
        entry -> !original.entrySet().contains(entry));

    return modChanges;
  }

  public static Map<String, Object> buildDeviceProperties(DeviceInfo device) {
    Map<String, Object> updated = new HashMap<>();
    updated.put("state", device.getState());
    // Copies status into a list so later addStatus or removeStatus calls do not alter the
    // snapshot; list equality also compares element order.
    updated.put("status", ImmutableList.copyOf(device.getStatus()));
    updated.put("version", device.getVersion());
    updated.put("ip", device.getIp());
    // The hostname key is written only when present, so clearing a hostname produces no change
    // entry.
    device.getHostname().ifPresent(hostname -> updated.put("hostname", hostname));
    return updated;
  }

  public static void addStatusIfMissing(DeviceInfo device, DeviceStatusEnum status) {
    // Checks first so that a status already in the set is not added a second time.
    if (!hasStatus(device, status)) {
      device.addStatus(status);
    }
  }

  public static boolean hasStatus(DeviceInfo device, DeviceStatusEnum status) {
    return device.getStatus().contains(status);
  }

  public static boolean isAuthenticated(DeviceInfo device) {
    // A device counts as authenticated whenever UNAUTHENTICATED is absent, including when its
    // status set is empty.
    return !hasStatus(device, DeviceStatusEnum.UNAUTHENTICATED);
  }

  public static void removeStatusIfPresent(DeviceInfo device, DeviceStatusEnum status) {
    if (hasStatus(device, status)) {
      device.removeStatus(status);
    }
  }

  public static DriverInitializationData buildDriverInitData(DeviceInfo device) {
    // Missing values fall back: the friendly name becomes "Device - " plus the host, and serial
    // and driver device id become empty strings.
    DeviceInformation info = DeviceInformation.builder()
        .withFriendlyName(device.getName()
            .orElse(String.format("Device - %s", device.getHost())))
        .withDeviceType(DeviceTypeEnum.GENERIC)
        .withModelNumber(device.getModel())
        .withFirmwareVersion(device.getVersion())
        .withSerialNumber(device.getSerial().orElse(""))
        .withVendor(device.getVendor())
        .withId(device.getDriverDeviceId().orElse(""))
        .build();

    // Credentials are built only when a username exists; the stored password is decrypted, or left
    // empty when absent; otherwise creds is null.
    Credentials creds = device.getUsername()
        .isPresent()
        ? new Credentials(
        device.getUsername().get(),
        device.getPassword().map(CryptoUtil::decryptString).orElse(""))
        : null;

    // The placeholder driver id is treated the same as having no driver.
    UUID driverTypeOrNull = device.getDriver()
        .filter(dt -> !DriverManager.PLACEHOLDER_DRIVER_ID.equals(dt))
        .orElse(null);

    if (device.getType() == com.meldavik.vms.serenity.types.DeviceTypeEnum.ANALYTIC_SERVER) {
      driverTypeOrNull = MEDIA_DRIVER_TYPE;
    }

    DriverInitializationData initData = DriverInitializationData.builder()
        .host(device.getHost())
        .credentials(creds)
        .driverType(driverTypeOrNull)
        .port(device.getPort().orElse(null))
        .endpoints(device.getEndpoints())
        .deviceInfo(info)
        .opaqueDriverData(device.getDriverData().orElse(null))
        .build();
    return initData;
  }


  public static Query<DeviceInfo> buildHostQuery(Host host) {

    // IP hosts match on the IP field and other hosts on the hostname field;
    // toHostname(false).get() throws if no hostname can be produced.
    return Query.and(
        host.isIp()
            ? DeviceInfo.Field.IP.isEqualTo(host.toIp())
            : DeviceInfo.Field.HOSTNAME.isEqualTo(host.toHostname(false).get()));
  }

  public static void updateIpToMatchHostnameIfNeeded(DeviceInfo dev) {
    try {
      // An empty hostname or a failed lookup throws before setIp, so the error is logged and the
      // previous IP stays in place.
      dev.setIp(dev.getHostname().get().toHost().toIp());
    } catch (Exception ex) {
      LOG.error(
          "Failed to resolve device hostname {} to an IP -- previous IP {}",
          dev.getHostname().orElse(null),
          dev.getIp());
    }
  }
}
