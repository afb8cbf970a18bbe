package com.meldavik.vms.soap;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.miberel.schemas.soap.envelope.Fault;

/**
 * A SOAP 1.1 request: the body object in an envelope, with the action in the SOAPAction HTTP
 * header. A fault in the response is thrown as a {@link Soap11FaultException}.
 */
public class Soap11Request extends SoapRequest {

  /**
   * The namespace of the SOAP 1.1 envelope, as its bound classes declare it.
   */
  static final String ENVELOPE_NS = Fault.class.getPackage().getAnnotation(XmlSchema.class).namespace();
  private static final String SOAP_ACTION_HEADER = "SOAPAction";

  private final Object body;

  private Soap11Request(Object body) {
    this.body = body;
    classes.add(body.getClass());
    classes.add(Fault.class);
  }

  public static Soap11Request createRequest(Object body) {
    return new Soap11Request(body);
  }

  public Soap11Request setSOAPAction(String soapAction) {
    httpHeaders.put(SOAP_ACTION_HEADER, soapAction);
    return this;
  }

  public Soap11Request setHttpAuthentication(String username, String password) {
    this.username = username;
    this.password = password;
    return this;
  }

  @Override
  protected MediaType getMediaType() {
    return MediaType.TEXT_XML_TYPE.withCharset(StandardCharsets.UTF_8.name());
  }

  @Override
  protected void marshalRequest(Marshaller marshaller, OutputStream outputStream) throws JAXBException {
    try {
      XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
      xsw.writeStartDocument("UTF-8", "1.0");
      xsw.writeStartElement("s", "Envelope", ENVELOPE_NS);
      xsw.writeNamespace("s", ENVELOPE_NS);
      xsw.writeStartElement("s", "Body", ENVELOPE_NS);
      marshaller.marshal(body, xsw);
      xsw.writeEndElement();
      xsw.writeEndElement();
      xsw.writeEndDocument();
      xsw.flush();
    } catch (XMLStreamException ex) {
      throw new JAXBException(ex);
    }
  }

  /**
   * Reads the first element of the envelope body: a fault is thrown, anything else is read as the
   * response class (nothing when that is null or the body is empty).
   */
  @Override
  protected <T> T unmarshalResponse(Unmarshaller unmarshaller, XMLStreamReader xsr, Class<T> responseClass)
      throws JAXBException {
    try {
      if (!SoapEnvelopeReader.toBodyContent(xsr, ENVELOPE_NS)) {
        return null;
      }
      if (ENVELOPE_NS.equals(xsr.getNamespaceURI()) && "Fault".equals(xsr.getLocalName())) {
        throw new Soap11FaultException(unmarshaller.unmarshal(xsr, Fault.class).getValue());
      }
      return responseClass == null ? null : unmarshaller.unmarshal(xsr, responseClass).getValue();
    } catch (XMLStreamException ex) {
      throw new JAXBException(ex);
    }
  }
}
