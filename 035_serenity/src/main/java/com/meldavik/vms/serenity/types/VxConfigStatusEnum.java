/*
 * Configuration states that Jackson writes as the lowercase strings returned by toString.
 * fromString turns text back into a constant through EnumUtil.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

public enum VxConfigStatusEnum {
  CONFIGURED("configured"),

  CONFIGURING("configuring"),

  FAILED("failed"),

  UNCONFIGURED("unconfigured"),

  /**
   * Its text is not one of the lowercase status strings used above.
   */
  __INVALID("An unknown value");

  private final String value;

  private VxConfigStatusEnum(String value) {
    this.value = value;
  }

  @JsonValue
  @Override
  public String toString() {
    return value;
  }

  public static Optional<VxConfigStatusEnum> fromString(String stringValue) {
    return EnumUtil.toEnum(VxConfigStatusEnum.values(), stringValue);
  }

}
