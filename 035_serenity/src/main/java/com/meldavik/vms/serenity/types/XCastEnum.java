package com.meldavik.vms.serenity.types;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Preconditions;

/**
 * Enumerates casting types, either {@code multicast} or {@code unicast}.
 */
public enum XCastEnum {
  /**
   * Indicates that the resource should be sent among all interested recipients.
   */
  MULTICAST("multicast"),
  /**
   * Indicates that the resource should be sent to one recipient.
   */
  UNICAST("unicast");

  private final String name;

  XCastEnum(String name) {
    this.name = name;
  }

  /**
   * Will be an all lowercase instance of this Enum's name.
   */
  @JsonValue
  @Override
  public String toString() {
    return name;
  }

  /**
   * Parses the input string and returns an XCastEnum. IllegalArgumentException is thrown
   * if there is no corresponding XCastEnum value.
   *
   * @param xcast An arbitrary case instance of the name of an instance
   * of this enum.
   *
   * @return The corresponding XCastEnum value
   *
   * @throws IllegalArgumentException If the input String does not match any of the names
   * of the enum values.
   * @throws NullPointerException If the input String is null
   */
  public static XCastEnum fromString(String xcast) {
    // Null fails before the loop; any other unknown text falls through to the
    // IllegalArgumentException below.
    Preconditions.checkNotNull(xcast);
    for (XCastEnum xCastEnum : XCastEnum.values()) {
      // Compares against the lowercase value, ignoring case, so "UNICAST" and "Unicast" both give
      // UNICAST.
      if (xcast.equalsIgnoreCase(xCastEnum.name)) {
        return xCastEnum;
      }
    }
    throw new IllegalArgumentException(xcast + " is not a valid XCastEnum");
  }
}
