/*
 * Maps each device type to the short string used on the wire, which often differs from the
 * constant name: CORE_SERVER is written as "core". fromString resolves a string back through
 * EnumUtil, and toString gives the JSON value.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum DeviceTypeEnum {
   ACCESORY_SERVER("acc"),
   ALL_IN_ONE("all_in_one"),
   CAMERA("camera"),
   CORE_SERVER("core"),
   CMG("core_mg"),
   DECODER("decoder"),
   ENCODER("encoder"),
   MANAGER("manager"),
   MG_SERVER("mg"),
   MONITOR("monitor"),
   RECORDER("recorder"),
   UDI("udi"),
   UI("ui"),
   /**
    * Unlike the other two enums here, there is no __INVALID constant.
    */
   UNKNOWN("unknown"),
   VCD("vcd"),
   EXTERNAL("external"),
   RECORDER_MEMBER("recorder-member");

   private final String deviceType;

   private DeviceTypeEnum(String deviceType) {
      this.deviceType = deviceType;
   }

   /**
    * Searches all constants and returns an Optional.
    */
   public static Optional<DeviceTypeEnum> fromString(String stringValue) {
      return EnumUtil.toEnum(values(), stringValue);
   }

   @JsonValue
   public String toString() {
      return this.deviceType;
   }
}
