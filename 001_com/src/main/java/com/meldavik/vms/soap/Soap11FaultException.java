package com.meldavik.vms.soap;

import org.miberel.schemas.soap.envelope.Fault;

/**
 * A SOAP 1.1 fault answered by the server; the message is its fault string.
 */
public class Soap11FaultException extends SoapFaultException {

  private static final long serialVersionUID = 1L;

  private final transient Fault fault;

  public Soap11FaultException(Fault fault) {
    super(fault.getFaultstring());
    this.fault = fault;
  }

  public Fault getFault() {
    return fault;
  }
}
