/*
 * Lists the storage kinds, each paired with its lowercase wire string. toString() returns that
 * string, Jackson uses it as the JSON value, and fromString() maps text back to a constant through
 * EnumUtil, returning an Optional.
 */
package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.meldavik.vms.util.serialization.EnumUtil;

import java.util.Optional;

@SuppressWarnings("all")
public enum DataStorageTypeEnum {
  DS("ds"),
  EDGE("edge"),
  NSM("nsm"),
  VXS("vxs"),
  /**
   * Unlike the other constants, this one carries a descriptive phrase instead of a short lowercase
   * code.
   */
  __INVALID("An unknown value");
  
  private final String dataStorageType;
  
  private DataStorageTypeEnum(final String dataSourceType) {
    this.dataStorageType = dataSourceType;
  }
  
  @JsonValue
  @Override
  public String toString() {
    return this.dataStorageType;
  }
  
  public static Optional<DataStorageTypeEnum> fromString(final String stringValue) {
    return EnumUtil.toEnum(DataStorageTypeEnum.values(), stringValue);
  }
}
