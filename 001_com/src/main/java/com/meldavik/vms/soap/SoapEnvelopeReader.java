package com.meldavik.vms.soap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Moves a reader over a SOAP envelope to the content of its body.
 */
final class SoapEnvelopeReader {

  private SoapEnvelopeReader() {
  }

  /**
   * Leaves the reader on the first element inside the Body of the given envelope namespace;
   * false when the body is empty or missing.
   */
  static boolean toBodyContent(XMLStreamReader xsr, String envelopeNamespace) throws XMLStreamException {
    while (xsr.hasNext()) {
      if (xsr.next() == XMLStreamConstants.START_ELEMENT && "Body".equals(xsr.getLocalName())
          && envelopeNamespace.equals(xsr.getNamespaceURI())) {
        return xsr.nextTag() == XMLStreamConstants.START_ELEMENT;
      }
    }
    return false;
  }
}
