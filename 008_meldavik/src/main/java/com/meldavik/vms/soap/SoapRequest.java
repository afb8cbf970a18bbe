package com.meldavik.vms.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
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
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.client.authentication.ResponseAuthenticationException;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * Wrapper around a JAXB-generated web service request object. Handles the construction of {@link JAXBContext JAXBContexts}
 * and ensures that they include all necessary classes.
 */
public abstract class SoapRequest {
    private static final String CONTENT_ID_HEADER_NAME = "Content-ID";

    private static class NsListener extends Unmarshaller.Listener {

        private XMLStreamReader xsr;
        private Map<Object, NamespaceContext> nsMap;

        public NsListener(XMLStreamReader xsr, Map<Object, NamespaceContext> nsMap) {
            this.xsr = xsr;
            this.nsMap = nsMap;
        }

        @Override
        public void beforeUnmarshal(Object target, Object parent) {
            Map<String, String> prefixToUriMap = new HashMap<>();

            // The parent's context was stored when the parent itself was unmarshalled, so prefixes
            // inherited from ancestors carry down; declarations on the current element are put
            // afterwards and override an inherited prefix of the same name.
            SimpleNamespaceContext parentNamespaceContext = (SimpleNamespaceContext) nsMap.get(parent);
            if (parentNamespaceContext != null) {
                prefixToUriMap.putAll(parentNamespaceContext.getPrefixToUriMap());
            }

            // The reader is positioned on the start element of target, so these are only the
            // namespace declarations made on that element.
            for (int ii = 0; ii < xsr.getNamespaceCount(); ii++) {
                prefixToUriMap.put(xsr.getNamespacePrefix(ii), xsr.getNamespaceURI(ii));
            }

            SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext(prefixToUriMap);
            nsMap.put(target, namespaceContext);
        }

    }

    private static final Set<Set<Class<?>>> classesBeingResolved = new HashSet<>();
    private static final Object classesToJaxbContextLock = new Object();
    private static Map<Set<Class<?>>, JAXBContext> classesToJaxbContext = new HashMap<>();

    /**
     * Classes included in the JAXBContext used for both the request and the response.
     */
    protected Set<Class<?>> classes = new HashSet<>();

    /**
     * Username used for HTTP authentication.
     */
    protected String username;

    /**
     * Password used for HTTP authentication.
     */
    protected String password;

    /**
     * HTTP headers that should be added to the SOAP request.
     */
    protected final Map<String, String> httpHeaders = new HashMap<>();

    protected final List<ResponseFilterProvider> responseFilterProviders = new ArrayList<>();

    /**
     * Marshals the request body.
     *
     * @param marshaller
     *            The marshaller to use for marshalling this object.
     * @param outputStream
     *            The output stream to which the SOAP body should be written.
     *
     * @throws JAXBException
     *             If an error occurs while marshalling the object.
     */
    protected abstract void marshalRequest(Marshaller marshaller, OutputStream outputStream) throws JAXBException;

    /**
     * Unmarshals the response body.
     *
     * @param unmarshaller
     *            The unmarshaller to use for unmarshalling this object.
     * @param xsr
     *            The reader from which the response SOAP body should be read.
     * @param responseClass
     *            The class to which the unmarshalled response object should be cast.
     * @return The unmarshalled response object
     *
     * @throws JAXBException
     *             If an error occurs while unmarshalling the object.
     */
    protected abstract <T> T unmarshalResponse(Unmarshaller unmarshaller, XMLStreamReader xsr, Class<T> responseClass) throws JAXBException;

    /**
     * @return the media type of the request entity.
     */
    protected abstract MediaType getMediaType();

    /**
     * Convert a SoapRequest instance to a stream.
     *
     * @param outputStream The OutputStream to write to.
     */
    public void toStream(OutputStream outputStream) {

        try {
            JAXBContext jaxbContext = getJAXBContext(classes);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // JAXB_FRAGMENT suppresses the XML declaration so the output can be embedded in an
            // envelope.
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            marshalRequest(marshaller, outputStream);
        } catch (JAXBException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Convert an InputStream to a response object.
     *
     * @param responseClass The response class
     * @param inputStream The InputStream to read from.
     * @return The response object
     */
    public <T> T parseResponseStream(Class<T> responseClass, InputStream inputStream) {

        // Ensure we can unmarshal the response with the same JAXBContext we used to marshal the request.
        if (!classes.contains(responseClass)) {
            // A new set is assigned instead of adding in place, so a set that may already be a key
            // in the cached context map is not mutated.
            Set<Class<?>> updatedClasses = new HashSet<>(classes);
            updatedClasses.add(responseClass);
            classes = updatedClasses;
        }

        try {
            JAXBContext jaxbContext = getJAXBContext(classes);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
            XMLInputFactory xif = XMLInputFactory.newInstance();
            // disable external entities
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader xsr = xif.createXMLStreamReader(inputStream);

            // Unmarshal the response stream
            return unmarshalResponse(unmarshaller, xsr, responseClass);

        } catch (JAXBException | XMLStreamException ex) {
            throw new RuntimeException(ex);
        }

    }

    private static JAXBContext getJAXBContext(Set<Class<?>> classes) throws JAXBException {
        // Contexts are cached per exact class set and reads take no lock: the map is replaced
        // wholesale under classesToJaxbContextLock (copy-on-write), so a reader sees either the
        // old or the new complete map. Only one thread builds a given set; others wait on
        // classesBeingResolved and then loop to read the cache again.
        while (true) {
            JAXBContext result = classesToJaxbContext.get(classes);
            if (result != null) {
                return result;
            }

            synchronized (classesBeingResolved) {
                // add returns false when another thread has already claimed this set, so this
                // thread waits instead of building a duplicate context.
                if (!classesBeingResolved.add(classes)) {
                    // Another thread is creating this context; wait for it and look it up again.
                    while (classesBeingResolved.contains(classes)) {
                        try {
                            // An interrupt is swallowed and the wait resumes, so the interrupt
                            // flag of the caller is lost here.
                            classesBeingResolved.wait();
                        } catch (InterruptedException ex) {
                            // continue
                        }
                    }
                    // The loop restarts rather than returning, because the builder may have failed
                    // and left nothing in the cache; in that case this thread claims the set and
                    // tries itself.
                    continue;
                }

            }

            try {
                result = JAXBContext.newInstance(classes.toArray(new Class[0]));
                synchronized (classesToJaxbContextLock) {
                    Map<Set<Class<?>>, JAXBContext> updatedClassesToJaxbContext = new HashMap<>(classesToJaxbContext);
                    // The key is a copy, so later changes to the caller's mutable set cannot alter
                    // a key already stored in the hash map.
                    updatedClassesToJaxbContext.put(new HashSet<>(classes), result);
                    classesToJaxbContext = updatedClassesToJaxbContext;
                }
                return result;
            } finally {
                // Runs on success and failure alike, so waiters are always released even when
                // newInstance throws.
                synchronized (classesBeingResolved) {
                    classesBeingResolved.remove(classes);
                    classesBeingResolved.notifyAll();
                }
            }
        }
    }

    /**
     * Indicates whether username/password HTTP authentication should be used.
     *
     * May be overridden by subclasses if necessary.
     */
    protected boolean useHttpAuthentication() {
        // Both values must be set; a username with a null password sends no credentials.
        return username != null && password != null;
    }

    public <T> T execute(Class<T> responseClass, Client client, URI uri) {
        return invoker(responseClass, client, uri).invoke();
    }

    public <T> T execute(Class<T> responseClass, Client client, URI uri, Integer connectTimeoutMillis,
            Integer readTimeoutMillis) {
        return invoker(responseClass, client, uri).withTimeoutMillis(connectTimeoutMillis, readTimeoutMillis).invoke();
    }

    /**
     * @param responseClass The response class, may be null.
     * @param client The Jersey SOAP client to use to issue the request.
     * @param uri The URI the SOAP request should be sent to.
     * @return An Invoker instance initialized with the provided arguments.
     */
    public <T> Invoker<T> invoker(Class<T> responseClass, Client client, URI uri) {
        return  new Invoker<>(responseClass, client, uri);
    }

    public class Invoker<T> {
        private final Class<T> responseClass;
        private final Client client;
        private final URI uri;
        private Integer connectTimeoutMillis;
        private Integer readTimeoutMillis;
        private Map<Object, NamespaceContext> nsMap;
        private List<SoapAttachment> responseAttachments;

        public Invoker(Class<T> responseClass, Client client, URI uri) {
            this.responseClass = responseClass;
            this.client = client;
            this.uri = uri;
        }

        /**
         * @param connectTimeoutMillis The value to use for the connectTimeoutMillis property, may be null.
         * @param readTimeoutMillis The value to use for the readTimeoutMillis property, may be null.
         * @return this
         */
        public Invoker<T> withTimeoutMillis(Integer connectTimeoutMillis, Integer readTimeoutMillis) {
            this.connectTimeoutMillis = connectTimeoutMillis;
            this.readTimeoutMillis = readTimeoutMillis;
            return this;
        }

        /**
         * Sets the map that is filled with the namespace context of each unmarshalled object.
         *
         * @param nsMap A map of xml node (Objects) to their namespace context. This will automatically get updated when unmarshalling. May be null
         * if no namespace parsing is desired.
         * @return this
         */
        public Invoker<T> withNamespaceMap(Map<Object, NamespaceContext> nsMap) {
            this.nsMap = nsMap;
            return this;
        }

        /**
         * Initialize the SOAP MTOM/XOP response attachments list to be populated with SOAP attachments from the response.
         *
         * @param responseAttachments The SOAP attachments list.
         * @return this
         */
        public Invoker<T> withResponseAttachments(List<SoapAttachment> responseAttachments) {
            this.responseAttachments = responseAttachments;
            return this;
        }

        /**
         * @return The SOAP response, converted to its corresponding response class.
         */
        public T invoke() {
            if (responseClass != null && !classes.contains(responseClass)) {
                // As in parseResponseStream, a new set is assigned instead of adding in place, so a
                // set another call is using is not mutated; a null responseClass adds nothing and
                // the context covers only the request classes.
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
                try (ByteArrayOutputStream requestStream = new ByteArrayOutputStream()) {
                    marshalRequest(marshaller, requestStream);
                    // The body is fully marshalled before the connection is made, so a marshalling
                    // error never leaves a half-sent request.
                    requestEntity = Entity.entity(requestStream.toByteArray(), getMediaType());
                }
                // Only absolute http and https URIs are sent; anything else, or a string URL
                // cannot parse, fails here before any network call.
                if( !validateURI(uri.toString()) ) {
                    throw new RuntimeException();
                }

                Invocation.Builder invocationBuilder = client.target(uri).request();
                // Buffered processing sends a Content-Length rather than chunked encoding, and
                // lets the entity be resent when HTTP authentication needs a second round trip.
                invocationBuilder = invocationBuilder.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.BUFFERED);
                if (connectTimeoutMillis != null) {
                    invocationBuilder.property("jersey.config.client.connectTimeout", connectTimeoutMillis);
                }
                if (readTimeoutMillis != null) {
                    invocationBuilder.property("jersey.config.client.readTimeout", readTimeoutMillis);
                }

                // Credentials are set as per-request properties, so they apply only when the
                // client has HTTP authentication registered.
                if (useHttpAuthentication()) {
                    invocationBuilder.property("jersey.config.client.http.auth.username", username);
                    invocationBuilder.property("jersey.config.client.http.auth.password", password);
                }
                for (Map.Entry<String, String> httpHeader : httpHeaders.entrySet()) {
                    invocationBuilder.header(httpHeader.getKey(), httpHeader.getValue());
                }
                response = invocationBuilder.post(requestEntity);

                if (response.getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
                    /*
                     * Buffer the entity before reporting the authentication failure.
                     */
                    response.bufferEntity();
                    throw new SoapUnauthorizedException();
                }

                InputStream responseStream;
                if (responseAttachments == null) {
                    responseStream = response.readEntity(InputStream.class);
                } else {
                    responseStream = null;
                    MultiPart multiPart = response.readEntity(MultiPart.class);
                    // The xop+xml part holds the SOAP envelope; if several appear, the last one
                    // wins. Every other part becomes an attachment, keyed by its Content-ID
                    // header, which is null when that header is absent.
                    for (BodyPart bodyPart : multiPart.getBodyParts()) {
                        if(bodyPart.getMediaType().getType().equals("application")
                                && bodyPart.getMediaType().getSubtype().equals("xop+xml")) {
                            responseStream = bodyPart.getEntityAs(InputStream.class);
                        } else {
                            SoapAttachment attachment = new SoapAttachment();
                            attachment.setMediatype(bodyPart.getMediaType());
                            attachment.setContentId(bodyPart.getHeaders().getFirst(CONTENT_ID_HEADER_NAME));
                            attachment.setContent(bodyPart.getEntityAs(byte[].class));
                            responseAttachments.add(attachment);
                        }
                    }

                    if (responseStream == null) {
                        throw new RuntimeException("SOAP envelope missing in multipart response");
                    }
                }

                // Filters wrap in list order, so the last provider's filter is outermost and sees
                // the bytes last-applied first when read.
                for (ResponseFilterProvider responseFilterProvider : responseFilterProviders) {
                    responseStream = responseFilterProvider.createFilter(responseStream);
                }

                Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                XMLInputFactory xif = XMLInputFactory.newInstance();
                // disable external entities
                xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                // External DTDs are disabled on the factory before the reader is created; setting
                // it afterwards would not affect this reader.
                XMLStreamReader xsr = xif.createXMLStreamReader(responseStream);

                // The listener reads namespace declarations from the same reader the unmarshaller
                // consumes, so both must share xsr.
                if (nsMap != null) {
                    unmarshaller.setListener(new NsListener(xsr, nsMap));
                }
                return unmarshalResponse(unmarshaller, xsr, responseClass);
            } catch (ResponseAuthenticationException ex) {
                throw new SoapUnauthorizedException();
            } catch (JAXBException | IOException | XMLStreamException ex) {
                // A parse failure on a 4xx or 5xx reply is reported as a response error carrying
                // the response, since the body is then most likely not the expected SOAP payload.
                if (response != null && response.getStatus() >= Response.Status.BAD_REQUEST.getStatusCode()) {
                    throw new SoapResponseException(response);
                }
                throw new RuntimeException(ex);
            } finally {
                // Closing also releases the connection; the stream handed to unmarshalResponse is
                // fully consumed before this runs.
                if (response != null) {
                    response.close();
                }
            }
        }
    }

    private static Boolean validateURI(String uri)
    {
        URL url;
        try {
            url = new URL(uri);
        } catch(Exception e) {
            return false;
        }
        return "http".equals(url.getProtocol()) || "https".equals(url.getProtocol());
    }

}
