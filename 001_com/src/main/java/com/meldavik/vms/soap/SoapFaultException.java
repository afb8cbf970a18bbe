package com.meldavik.vms.soap;

/**
 * Thrown when the server answers a SOAP request with a SOAP fault; the subclasses carry the
 * fault of their SOAP version.
 */
public abstract class SoapFaultException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  protected SoapFaultException(String message) {
    super(message);
  }
}
