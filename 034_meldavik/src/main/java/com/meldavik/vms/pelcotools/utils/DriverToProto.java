/*
 * Converts a driver description into the gRPC Driver message, taking its fields from the
 * description's ID, name, version and supported devices.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.camera.driver.api.DriverDescription;
import com.meldavik.vms.pelcotools.grpc.Driver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverToProto {
  private static final Logger LOG = LoggerFactory.getLogger(DriverToProto.class);

  private DriverToProto() {
    LOG.debug("Used");
  }

  /**
   * The vendor comes from any one supported device (findAny), so a driver listing several vendors
   * reports one of them, and a driver with no supported devices reports "Unknown". The integer
   * version is sent as a decimal string.
   */
  public static Driver toProto(final DriverDescription driverDescription) {
    return Driver.newBuilder()
            .setType(driverDescription.getDriverId().toString())
            .setName(driverDescription.getName())
            .setVendor(driverDescription.getSupportedDevices()
                    .stream()
                    .map(d -> d.getVendor())
                    .findAny()
                    .orElse("Unknown"))
            .setVersion(Integer.toString(driverDescription.getDriverVersion()))
        .build();
  }
}
