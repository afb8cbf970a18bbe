package com.meldavik.vms.soap;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stax.StAXResult;

import org.w3._2003._05.soap_envelope.Fault;
import org.w3c.dom.Element;

/**
 * A SOAP 1.2 request: the body object in an envelope whose header carries, when set, the
 * WS-Addressing Action and To, extra header elements and a WS-Security UsernameToken with a
 * password digest. A fault in the response is thrown as a {@link Soap12FaultException}.
 */
public class Soap12Request extends SoapRequest {

  static final String ENVELOPE_NS = "http://www.w3.org/2003/05/soap-envelope";
  private static final String ADDRESSING_NS = "http://www.w3.org/2005/08/addressing";
  private static final String WSSE_NS =
      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  private static final String WSU_NS =
      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  private static final String PASSWORD_DIGEST_TYPE =
      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest";
  private static final String BASE64_ENCODING_TYPE =
      "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary";
  private static final SecureRandom RANDOM = new SecureRandom();

  private final Object body;
  private String soapAction;
  private String wsAddressingAction;
  private String wsAddressingTo;
  private final List<Element> headers = new ArrayList<>();
  /**
   * Our clock minus the device's in seconds (as OnvifHandshakeHelper measures it), for the Created
   * time of the UsernameToken; null when WS-Security is off.
   */
  private Integer wsAuthenticationTimeOffsetSeconds;

  private Soap12Request(Object body) {
    this.body = body;
    classes.add(body.getClass());
    classes.add(Fault.class);
  }

  public static Soap12Request createRequest(Object body) {
    return new Soap12Request(body);
  }

  /**
   * Sent as the action parameter of the content type, as SOAP 1.2 has it.
   */
  public Soap12Request setSOAPAction(String soapAction) {
    this.soapAction = soapAction;
    return this;
  }

  public Soap12Request setWSAddressingAction(String action) {
    this.wsAddressingAction = action;
    return this;
  }

  public Soap12Request setWSAddressingTo(String to) {
    this.wsAddressingTo = to;
    return this;
  }

  /**
   * Adds elements to the envelope header as they are, such as the reference parameters of an
   * endpoint reference.
   */
  public Soap12Request addHeaders(List<Element> elements) {
    headers.addAll(elements);
    return this;
  }

  /**
   * Adds a class the JAXB context must know, such as the detail of an expected fault.
   */
  public Soap12Request addClass(Class<?> clazz) {
    classes.add(clazz);
    return this;
  }

  public Soap12Request addClasses(Collection<Class<?>> clazzes) {
    classes.addAll(clazzes);
    return this;
  }

  public Soap12Request addResponseFilterProvider(ResponseFilterProvider provider) {
    responseFilterProviders.add(provider);
    return this;
  }

  /**
   * The credentials go out as HTTP authentication, or, once WS authentication is set, in the
   * WS-Security header instead.
   */
  public Soap12Request setCredentials(String username, String password) {
    this.username = username;
    this.password = password;
    return this;
  }

  /**
   * Turns WS-Security authentication on, with the device's clock offset in seconds, or off with
   * null.
   */
  public Soap12Request setWSAuthentication(Integer deviceTimeOffsetSeconds) {
    this.wsAuthenticationTimeOffsetSeconds = deviceTimeOffsetSeconds;
    return this;
  }

  public <T> T execute(Class<T> responseClass, Client client, URI uri, Integer connectTimeoutMillis,
      Integer readTimeoutMillis, List<SoapAttachment> responseAttachments, Map<Object, NamespaceContext> nsMap) {
    return invoker(responseClass, client, uri)
        .withTimeoutMillis(connectTimeoutMillis, readTimeoutMillis)
        .withResponseAttachments(responseAttachments)
        .withNamespaceMap(nsMap)
        .invoke();
  }

  @Override
  protected boolean useHttpAuthentication() {
    return super.useHttpAuthentication() && wsAuthenticationTimeOffsetSeconds == null;
  }

  @Override
  protected MediaType getMediaType() {
    MediaType type = new MediaType("application", "soap+xml", StandardCharsets.UTF_8.name());
    if (soapAction == null) {
      return type;
    }
    return new MediaType(type.getType(), type.getSubtype(),
        Map.of(MediaType.CHARSET_PARAMETER, StandardCharsets.UTF_8.name(), "action", soapAction));
  }

  @Override
  protected void marshalRequest(Marshaller marshaller, OutputStream outputStream) throws JAXBException {
    try {
      XMLStreamWriter xsw = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
      xsw.writeStartDocument("UTF-8", "1.0");
      xsw.writeStartElement("s", "Envelope", ENVELOPE_NS);
      xsw.writeNamespace("s", ENVELOPE_NS);
      xsw.writeStartElement("s", "Header", ENVELOPE_NS);
      if (useWSSecurity()) {
        writeSecurityHeader(xsw);
      }
      if (wsAddressingAction != null) {
        writeAddressingHeader(xsw, "Action", wsAddressingAction);
      }
      if (wsAddressingTo != null) {
        writeAddressingHeader(xsw, "To", wsAddressingTo);
      }
      for (Element header : headers) {
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(header), new StAXResult(xsw));
      }
      xsw.writeEndElement();
      xsw.writeStartElement("s", "Body", ENVELOPE_NS);
      marshaller.marshal(body, xsw);
      xsw.writeEndElement();
      xsw.writeEndElement();
      xsw.writeEndDocument();
      xsw.flush();
    } catch (XMLStreamException | TransformerException | NoSuchAlgorithmException ex) {
      throw new JAXBException(ex);
    }
  }

  private boolean useWSSecurity() {
    return wsAuthenticationTimeOffsetSeconds != null && username != null && password != null;
  }

  private static void writeAddressingHeader(XMLStreamWriter xsw, String name, String value)
      throws XMLStreamException {
    xsw.writeStartElement("wsa", name, ADDRESSING_NS);
    xsw.writeNamespace("wsa", ADDRESSING_NS);
    xsw.writeCharacters(value);
    xsw.writeEndElement();
  }

  /**
   * A UsernameToken whose password is Base64(SHA-1(nonce + created + password)), created in the
   * device's time.
   */
  private void writeSecurityHeader(XMLStreamWriter xsw) throws XMLStreamException, NoSuchAlgorithmException {
    byte[] nonce = new byte[16];
    RANDOM.nextBytes(nonce);
    String created = Instant.now().minusSeconds(wsAuthenticationTimeOffsetSeconds)
        .truncatedTo(ChronoUnit.SECONDS).toString();
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    sha1.update(nonce);
    sha1.update(created.getBytes(StandardCharsets.UTF_8));
    sha1.update(password.getBytes(StandardCharsets.UTF_8));
    String digest = Base64.getEncoder().encodeToString(sha1.digest());

    xsw.writeStartElement("wsse", "Security", WSSE_NS);
    xsw.writeNamespace("wsse", WSSE_NS);
    xsw.writeNamespace("wsu", WSU_NS);
    xsw.writeAttribute("s", ENVELOPE_NS, "mustUnderstand", "true");
    xsw.writeStartElement("wsse", "UsernameToken", WSSE_NS);
    xsw.writeStartElement("wsse", "Username", WSSE_NS);
    xsw.writeCharacters(username);
    xsw.writeEndElement();
    xsw.writeStartElement("wsse", "Password", WSSE_NS);
    xsw.writeAttribute("Type", PASSWORD_DIGEST_TYPE);
    xsw.writeCharacters(digest);
    xsw.writeEndElement();
    xsw.writeStartElement("wsse", "Nonce", WSSE_NS);
    xsw.writeAttribute("EncodingType", BASE64_ENCODING_TYPE);
    xsw.writeCharacters(Base64.getEncoder().encodeToString(nonce));
    xsw.writeEndElement();
    xsw.writeStartElement("wsu", "Created", WSU_NS);
    xsw.writeCharacters(created);
    xsw.writeEndElement();
    xsw.writeEndElement();
    xsw.writeEndElement();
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
        throw new Soap12FaultException(unmarshaller.unmarshal(xsr, Fault.class).getValue());
      }
      return responseClass == null ? null : unmarshaller.unmarshal(xsr, responseClass).getValue();
    } catch (XMLStreamException ex) {
      throw new JAXBException(ex);
    }
  }
}
