/*
 * Wraps an integer interface number as an encoding identifier, and its equality, hash and ordering
 * depend on that number alone. Number 0 prints as the primary label and 1 as the secondary label.
 * Any other number prints as its decimal text, e.g. 2 gives "2".
 */
package com.meldavik.vms.serenity.handler.datasources;

import java.util.Objects;

public class DataEncodingId implements Comparable<DataEncodingId> {

  public static final DataEncodingId PRIMARY = new DataEncodingId(0);
  public static final DataEncodingId SECONDARY = new DataEncodingId(1);

  private static final String SECONDARY_ENCODING_ID = "secondary";
  private static final String PRIMARY_ENCODING_ID = "primary";

  private int number;

  public DataEncodingId(int dataInterfaceNumber) {

    this.number = dataInterfaceNumber;
  }

  public boolean isPrimary() {

    return number == 0;
  }

  public boolean isSecondary() {

    return number == 1;
  }

  @Override
  public String toString() {

    if (isPrimary()) {
      return  PRIMARY_ENCODING_ID;
    }
    else if (isSecondary()){
      return SECONDARY_ENCODING_ID;
    }
    // Reached for every number other than 0 and 1, so such identifiers print as plain digits
    // instead of a named label.
    return Integer.toString(number);
  }

  @Override
  public int hashCode() {

    return Objects.hash(number);
  }

  @Override
  public boolean equals(Object other) {

    if (other instanceof DataEncodingId) {
      return number == ((DataEncodingId) other).number;
    }
    return false;
  }

  @Override
  public int compareTo(DataEncodingId other) {

    return number - other.number;
  }

}
