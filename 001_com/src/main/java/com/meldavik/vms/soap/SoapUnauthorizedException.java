package com.meldavik.vms.soap;

/**
 * Thrown when the server refuses a SOAP request at the HTTP level (status 401, or failed HTTP
 * authentication).
 */
public class SoapUnauthorizedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public SoapUnauthorizedException() {
    super("Unauthorized");
  }
}
