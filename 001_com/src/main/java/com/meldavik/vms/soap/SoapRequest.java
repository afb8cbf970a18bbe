package com.meldavik.vms.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.client.authentication.ResponseAuthenticationException;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Abstract superclass for SOAP XML requests.
 *
 */
public abstract class SoapRequest {

  /**
   * Header read from each non-envelope body part to fill the attachment's content id.
   */
  private static final String CONTENT_ID_HEADER_NAME = "Content-ID";

  // map of JAXBContexts
  private static Map<Set<Class<?>>, JAXBContext> classesToJaxbContext = new HashMap<>();

  // class sets whose JAXBContexts are currently being created
  private static Set<Set<Class<?>>> classesBeingResolved = new HashSet<>();

  /**
   * Grows as response classes are added; the whole set is the cache key, so every new class means
   * a new JAXBContext.
   */
  protected Set<Class<?>> classes = new HashSet<>();
  protected String username;
  protected String password;
  protected boolean useWSAuthentication;
  protected long wsAuthenticationTimeOffsetMillis;
  protected final Map<String, String> httpHeaders = new HashMap<>();

  protected abstract void marshalRequest(Marshaller marshaller, OutputStream os)
      throws JAXBException, NoSuchAlgorithmException;

  protected abstract <T> T unmarshalResponse(
      Unmarshaller unmarshaller, XMLStreamReader xsr, Class<T> responseClass)
      throws JAXBException;

  protected abstract MediaType getMediaType();

  /**
   * Serializes this SOAP request to the given output stream.
   */
  public void toStream(OutputStream outputStream) {
    try {
      // Same class set as execute uses, so the cached context is shared between both paths.
      JAXBContext jaxbContext = getJAXBContext(classes);
      Marshaller marshaller = jaxbContext.createMarshaller();
      // Fragment mode stops the marshaller writing its own XML declaration, leaving the envelope
      // to marshalRequest.
      marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
      marshalRequest(marshaller, outputStream);
    } catch (JAXBException | NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    }
  }


  /**
   * Deserializes the given stream to the given Java class.
   */
  public <T> T parseResponseStream(Class<T> responseClass, InputStream inputStream) {
    if (!classes.contains(responseClass)) {
      Set<Class<?>> updatedClasses = new HashSet<>(classes);
      updatedClasses.add(responseClass);
      // reference assignment is atomic; in the worst case we might lose 1 or a few classes
      // but shouldn't break anything
      classes = updatedClasses;
    }
    try {
      JAXBContext jaxbContext = getJAXBContext(classes);
      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      XMLInputFactory xif = XMLInputFactory.newInstance();
      // DTDs are turned off so the response cannot declare entities or pull in external
      // definitions.
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader xsr = xif.createXMLStreamReader(inputStream);
      return unmarshalResponse(unmarshaller, xsr, responseClass);
    } catch (JAXBException | XMLStreamException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Executes this SOAP Request using the given client and uri.
   */
  public <T> T execute(Class<T> responseClass, Client client, URI uri) {
    return execute(responseClass, client, uri, null, null, null);
  }

  /**
   * Executes this SOAP Request using the given client and uri.
   *
   * @param connectTimeoutMillis  Allocated time for the connection request.
   *                              0 for no time allotment. null for default.
   * @param readTimeoutMillis     Allocated time for a request reading to the server.
   *                              0 for no time allotment. null for default.
   */
  public <T> T execute(Class<T> responseClass, Client client, URI uri,
                       Integer connectTimeoutMillis, Integer readTimeoutMillis) {
    return execute(
        responseClass, client, uri, connectTimeoutMillis, readTimeoutMillis, null);
  }

  /**
   * Executes this SOAP Request using the given client and uri. A list of SoapAttachment objects
   * to store the response attachments.
   */
  public <T> T execute(Class<T> responseClass, Client client, URI uri,
                               List<SoapAttachment> responseAttachments) {

    return execute(
        responseClass, client, uri, null, null, responseAttachments);
  }

  /**
   * Executes this SOAP Request using the given client and uri. The client and read timeouts,
   * in milliseconds, can be set optionally - null is treated as not setting the timeout.
   * If null is given for responseAttachments, then multiparts messages are not accepted.
   */
  public <T> T execute(Class<T> responseClass, Client client, URI uri,
                               Integer connectTimeoutMillis, Integer readTimeoutMillis,
                               List<SoapAttachment> responseAttachments) {

    // Swaps in a copy, as parseResponseStream does, so a set already used as a cache key is not
    // mutated.
    if (!classes.contains(responseClass)) {
      Set<Class<?>> updatedClasses = new HashSet<>(classes);
      updatedClasses.add(responseClass);
      classes = updatedClasses;
    }

    Response response = null;

    try {
      JAXBContext jaxbContext = getJAXBContext(classes);
      Marshaller marshaller = jaxbContext.createMarshaller();
      marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

      Entity<byte[]> requestEntity;
      // The request is marshalled fully into memory first so a marshalling failure happens before
      // any network call.
      try (ByteArrayOutputStream requestStream = new ByteArrayOutputStream()) {
        marshalRequest(marshaller, requestStream);
        requestEntity = Entity.entity(requestStream.toByteArray(), getMediaType());
      }
      Invocation.Builder invocationBuilder = client.target(uri).request();
      // Buffered processing sends a Content-Length header rather than chunked encoding.
      invocationBuilder = invocationBuilder.property(
          ClientProperties.REQUEST_ENTITY_PROCESSING, RequestEntityProcessing.BUFFERED);

      if (connectTimeoutMillis != null) {
        invocationBuilder.property(ClientProperties.CONNECT_TIMEOUT, connectTimeoutMillis);
      }
      if (readTimeoutMillis != null) {
        invocationBuilder.property(ClientProperties.READ_TIMEOUT, readTimeoutMillis);
      }

      // With WS authentication the credentials travel inside the envelope, so HTTP auth properties
      // are set only otherwise.
      if (username != null && !useWSAuthentication) {
        invocationBuilder.property("jersey.config.client.http.auth.username", username);
        invocationBuilder.property("jersey.config.client.http.auth.password", password);
      }
      for (Map.Entry<String, String> httpHeader : httpHeaders.entrySet()) {
        invocationBuilder.header(httpHeader.getKey(), httpHeader.getValue());
      }
      response = invocationBuilder.post(requestEntity);
      // Buffering lets the entity still be read after the error handling below inspects the
      // status.
      response.bufferEntity(); // Ensure entity is available even though response went through a stream

      // A 401 is mapped before any parsing, so callers see SoapUnauthorizedException rather than a
      // parse error.
      if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
        throw new SoapUnauthorizedException();
      }

      InputStream responseStream;
      if (responseAttachments == null) {
        responseStream = response.readEntity(InputStream.class);
      } else {
        responseStream = null;
        MultiPart multiPart = response.readEntity(MultiPart.class);
        // If several parts are xop+xml, the last one becomes the envelope.
        for (BodyPart bodyPart : multiPart.getBodyParts()) {

          // the xop+xml attachment is the soap envelope
          if (bodyPart.getMediaType().getType().equals("application") &&
              bodyPart.getMediaType().getSubtype().equals("xop+xml")) {
            responseStream = bodyPart.getEntityAs(InputStream.class);
          } else {
            // treat anything other than xop+xml as an attachment
            SoapAttachment attachment = new SoapAttachment();
            attachment.setMediatype(bodyPart.getMediaType());
            attachment.setContentId(bodyPart.getHeaders().getFirst(CONTENT_ID_HEADER_NAME));
            attachment.setContent(bodyPart.getEntityAs(byte[].class));
            responseAttachments.add(attachment);
          }
        }

        // if we didn't find the xop+xml body part there is no xml to parse
        if (responseStream == null) {
          throw new RuntimeException("SOAP envelope missing in multipart response");
        }
      }

      Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
      XMLInputFactory xif = XMLInputFactory.newInstance();
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      XMLStreamReader xsr = xif.createXMLStreamReader(responseStream);
      return unmarshalResponse(unmarshaller, xsr, responseClass);
    } catch (ResponseAuthenticationException ex) {
      // Happens for invalid username / password
      throw new SoapUnauthorizedException();
    } catch (JAXBException | IOException | NoSuchAlgorithmException | XMLStreamException ex) {
      // A parse failure on an error status is reported as the server's response; otherwise the
      // cause is wrapped.
      if (response != null && response.getStatus() >= 400) {
        throw new SoapResponseException(response);
      }

      throw new RuntimeException(ex);
    } finally {
      // Closing here also covers the early throws; SoapResponseException keeps a reference to this
      // closed response.
      if (response != null) {
        response.close();
      }
    }
  }

  /**
   * Double-checked lookup: lock-free read of the map first, then one thread per class set builds
   * the context while others wait.
   */
  private static JAXBContext getJAXBContext(Set<Class<?>> classes) throws JAXBException {
    while (true) {
      JAXBContext result = classesToJaxbContext.get(classes);
      if (result != null) {
        return result;
      }
      synchronized (classesBeingResolved) {
        // add returns false when another thread is already building this set; this thread then
        // waits and retries the lookup.
        if (!classesBeingResolved.add(classes)) {
          while (true) {
            if (!classesBeingResolved.contains(classes)) {
              // someone finished with newcontext
              break;
            }
            try {
              // Interrupts are swallowed and the loop waits again until the set leaves
              // classesBeingResolved.
              classesBeingResolved.wait();
            } catch (InterruptedException ex) {
              // ignore
            }
          }
          // Retries from the map read; if the other thread failed, this thread tries to build the
          // context itself.
          continue;
        }
      }
      try {
        // Built outside any lock, so slow context creation for one set does not block other sets.
        result = JAXBContext.newInstance(classes.toArray(new Class<?>[]{}));
        synchronized (classesToJaxbContext) {
          // create a new map that is a modified copy of the original to avoid synchronizing on read
          Map<Set<Class<?>>, JAXBContext> updatedClassesToJaxbContext =
              new HashMap<>(classesToJaxbContext);
          updatedClassesToJaxbContext.put(classes, result);
          classesToJaxbContext = updatedClassesToJaxbContext;
        }
        return result;
      } finally {
        // Runs on failure too, so waiters are always woken and never wait on a set that nobody is
        // building.
        synchronized (classesBeingResolved) {
          classesBeingResolved.remove(classes);
          classesBeingResolved.notifyAll();
        }
      }
    }
  }

}
