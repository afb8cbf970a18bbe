/*
 * Maps each device state to the string it has on the wire; toString supplies the JSON value, and
 * fromString looks a string up among all constants through EnumUtil.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum DeviceStateEnum {
   ONLINE("online"),
   OFFLINE("offline"),
   /**
    * Its wire text is a descriptive phrase, not a state code.
    */
   __INVALID("An unknown value");

   private final String deviceState;

   private DeviceStateEnum(String deviceState) {
      this.deviceState = deviceState;
   }

   @JsonValue
   public String toString() {
      return this.deviceState;
   }

   /**
    * Searches every constant, __INVALID included; the result type is Optional.
    */
   public static Optional<DeviceStateEnum> fromString(String stringValue) {
      return EnumUtil.toEnum(values(), stringValue);
   }
}
