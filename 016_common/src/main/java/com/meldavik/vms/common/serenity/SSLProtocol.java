/*
 * Maps each constant to its protocol name string and looks constants up by that string.
 */
package com.meldavik.vms.common.serenity;

import com.google.common.base.Optional;

/**
 * Enumeration for supported SSL protocols
 */
public enum SSLProtocol {

  SSL("SSL"),
  TLS("TLS"),
  TLSv1("TLSv1"),
  TLSv1_1("TLSv1.1"),
  TLSv_1_2("TLSv1.2"),;

  private final String protocol;

  SSLProtocol(String protocol) {
    this.protocol = protocol;
  }

  @Override
  public String toString() {
    return protocol;
  }

  /**
   * Matches the name string without regard to case, so "tlsv1.2" finds TLSv_1_2, but the constant
   * name "TLSv_1_2" finds nothing. A null input returns absent.
   */
  public static Optional<SSLProtocol> getValue(String protocolString) {
    for (SSLProtocol value : values()) {
      if (value.protocol.equalsIgnoreCase(protocolString)) {
        return Optional.of(value);
      }
    }
    return Optional.absent();
  }
}
