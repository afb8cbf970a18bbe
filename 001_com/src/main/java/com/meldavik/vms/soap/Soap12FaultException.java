package com.meldavik.vms.soap;

import java.util.Optional;

import org.w3._2003._05.soap_envelope.Fault;
import org.w3._2003._05.soap_envelope.Reasontext;

/**
 * A SOAP 1.2 fault answered by the server.
 */
public class Soap12FaultException extends SoapFaultException {

  private static final long serialVersionUID = 1L;

  private final transient Fault fault;

  /**
   * The message is the first reason text of the fault, if it has one.
   */
  public Soap12FaultException(Fault fault) {
    super(Optional.ofNullable(fault.getReason()).flatMap(reason -> reason.getText().stream().findFirst())
        .map(Reasontext::getValue).orElse("SOAP 1.2 fault"));
    this.fault = fault;
  }

  public Fault getFault() {
    return fault;
  }
}
