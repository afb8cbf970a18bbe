package com.meldavik.vms.common.serenity;

/**
 * Enumeration of protocol scheme types
 */
public enum ProtocolSchemeType {

  HTTP("http"),
  HTTPS("https");

  private String scheme;

  ProtocolSchemeType(String scheme) {
    this.scheme = scheme;
  }

  /**
   * Based on a boolean protocol state (where true means secure/SSL), 
   * returns the appropriate scheme type.
   * 
   * @param sslEnabled True if https scheme is required
   * @return ProtocolSchemeType for given protocol
   */
  public static ProtocolSchemeType fromSslState(boolean sslEnabled) {
    ProtocolSchemeType schemeType;
    if (sslEnabled) {
      schemeType = HTTPS;
    } else {
      schemeType = HTTP;
    }
    return schemeType;
  }

  @Override
  public String toString() {
    return scheme;
  }
}
