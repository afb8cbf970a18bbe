/*
 * Maps each device status to its lower-case wire string; toString serves as the JSON value, and
 * fromString resolves a string back to a constant through EnumUtil.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum DeviceStatusEnum {
   INITIALIZING("initializing"),
   UNAUTHENTICATED("unauthenticated"),
   AUTH_EXPIRED("auth_expired"),
   FAILED_TO_INITIALIZE("failed_to_initialize"),
   ID_INCONSISTENT("id_inconsistent"),
   NSM_MANAGER("nsm_manager"),
   NSM_MEMBER("nsm_member"),
   USER_REQUIRED("user_required"),
   /**
    * The only constant whose text is a phrase rather than a status code.
    */
   __INVALID("An unknown value");

   private final String deviceStatus;

   private DeviceStatusEnum(String deviceStatus) {
      this.deviceStatus = deviceStatus;
   }

   @JsonValue
   public String toString() {
      return this.deviceStatus;
   }

   /**
    * The lookup covers every constant, __INVALID included, and returns an Optional rather than
    * throwing.
    */
   public static Optional<DeviceStatusEnum> fromString(String stringValue) {
      return EnumUtil.toEnum(values(), stringValue);
   }
}
