/*
 * Sends a JAXB-bound request as an HTTP POST through a JAX-RS client and turns the reply into an
 * object of a caller-given class. Subclasses supply three hooks: marshalling the request body,
 * reading the response from an XMLStreamReader, and the request media type. This class builds the
 * request, sets timeouts, credentials and headers, splits multipart XOP replies into an envelope
 * plus attachments, wraps the stream in response filters and maps failures to exceptions. JAXB
 * contexts are cached in one static map shared by all instances, keyed by the set of bound
 * classes. The response class is added to that set before the context is looked up, so the context
 * always knows it.
 */
package com.meldavik.vms.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.Unmarshaller.Listener;
import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.client.authentication.ResponseAuthenticationException;
import org.glassfish.jersey.media.multipart.BodyPart;
import org.glassfish.jersey.media.multipart.MultiPart;

public abstract class SoapRequest {
	private static final String CONTENT_ID_HEADER_NAME = "Content-ID";

	/**
	 * Class sets whose context some thread is building right now; other threads wanting an equal
	 * set wait on this object's monitor until the builder removes it.
	 */
	private static final Set<Set<Class<?>>> classesBeingResolved = new HashSet<>();
	private static final Object classesToJaxbContextLock = new Object();
	/**
	 * Each update builds a new map and swaps this field under classesToJaxbContextLock, so a
	 * reader at the lookup holds a map that is never changed afterwards.
	 */
	private static Map<Set<Class<?>>, JAXBContext> classesToJaxbContext = new HashMap<>();

	/**
	 * Used as the cache key by content (HashSet equality), so requests with equal class sets share
	 * one JAXBContext.
	 */
	protected Set<Class<?>> classes = new HashSet<>();

	protected String username, password;

	/**
	 * Each entry is sent as a header on every execute call.
	 */
	protected final Map<String, String> httpHeaders = new HashMap<>();

	/* filters applied in order to the response stream before it is unmarshalled */
   protected final List<ResponseFilterProvider> responseFilterProviders = new ArrayList<>();

	/**
	 * Records, for each unmarshalled object, the prefix-to-URI bindings in scope at its element:
	 * the parent's bindings plus those declared on the element itself.
	 */
	private static class NsListener extends Listener {

		private XMLStreamReader xsr;
		private Map<Object, NamespaceContext> nsMap;

		public NsListener(XMLStreamReader xsr, Map<Object, NamespaceContext> nsMap) {
			this.xsr = xsr;
			this.nsMap = nsMap;
		}

		@Override
		public void beforeUnmarshal(Object target, Object parent) {

			Map<String, String> prefixToUriMap = new HashMap< String, String>();
			// When nothing was stored for the parent, only the element's own declarations are
			// used.
			SimpleNamespaceContext parentNamespaceContext = (SimpleNamespaceContext)this.nsMap.get(parent);
			if (parentNamespaceContext != null) {
				prefixToUriMap.putAll(parentNamespaceContext.getPrefixToUriMap());
			}

			// Own declarations overwrite inherited ones; e.g. parent maps "a" to urn:x, element
			// redeclares "a" as urn:y, so this object and its children see urn:y.
			for (int ii = 0; ii < xsr.getNamespaceCount(); ++ii) {
				prefixToUriMap.put(xsr.getNamespacePrefix(ii), xsr.getNamespaceURI(ii));
			}

			SimpleNamespaceContext namespaceContext = new SimpleNamespaceContext(prefixToUriMap);
			this.nsMap.put(target, namespaceContext);
		}
	}

	/**
	 * The marshaller passed in is in fragment mode, so no XML declaration is written before the
	 * body.
	 */
	protected abstract void marshalRequest(Marshaller marshaller, OutputStream os) throws JAXBException;
	protected abstract <T> T unmarshalResponse(Unmarshaller unmarshaller, XMLStreamReader xsr, Class<T> responseClass) throws JAXBException;
	/**
	 * @return the media type for this request.
	 */
	protected abstract MediaType getMediaType();

	/**
	 * Marshals the request body to the given stream without any HTTP; JAXB failures come back
	 * unchecked.
	 */
	public void toStream(OutputStream os) {
    	try {
        	final JAXBContext jaxbContext = getJAXBContext(this.classes);
            final Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
            marshalRequest(marshaller, os);
    	} catch (JAXBException ex) {
    		throw new RuntimeException(ex);
    	}
	}

	/**
	 * Parses an already-received response; the set is replaced, not changed in place, so the
	 * cached key built from the old set stays valid.
	 */
	public <T> T parseResponseStream(Class<T> responseClass, InputStream is) {
 	  if(!this.classes.contains(responseClass)){
 	    final Set<Class<?>> updatedClasses = new HashSet<>(this.classes);
 	    updatedClasses.add(responseClass);
        this.classes = updatedClasses;
 	  }
        try {
        final JAXBContext jaxbContext = getJAXBContext(this.classes);
        final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
        final XMLInputFactory xif = XMLInputFactory.newInstance();
        /* avoids xxe */
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        final XMLStreamReader xsr = xif.createXMLStreamReader(is);
        return unmarshalResponse(unmarshaller, xsr, responseClass);
        } catch (JAXBException | XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
	}

    public <T> T execute(Class<T> responseClass, Client client, URI uri) {
        return execute(responseClass, client, uri, null, null, null, null);
    }

    public <T> T execute(Class<T> responseClass, Client client, URI uri, Integer connectTimeoutMillis,
            Integer readTimeoutMillis) {
        return execute(responseClass, client, uri, connectTimeoutMillis, readTimeoutMillis, null, null);
    }

    public <T> T execute(Class<T> responseClass, Client client, URI uri, Integer connectTimeoutMillis,
            Integer readTimeoutMillis, Map<Object, NamespaceContext> nsMap) {
        return execute(responseClass, client, uri, connectTimeoutMillis, readTimeoutMillis, null, nsMap);
    }

    /**
     * The int timeouts are boxed, so both timeouts are always set on this path.
     */
    public <T> T execute(Class<T> responseClass, Client client, URI uri,
            int connectTimeoutMillis, int readTimeOutMillis, List<SoapAttachment> responseAttachments) {
        return execute(responseClass, client, uri, connectTimeoutMillis, readTimeOutMillis, responseAttachments, null);
    }

    /**
     * No response class is given; the reply is still passed to unmarshalResponse, with a null
     * class.
     */
    public void execute(Client client, URI uri) {
        execute(null, client, uri, null, null, null, null);
    }

	public <T> T execute(Class<T> responseClass, Client client,
			URI uri, Integer connectTimeoutMillis,
			Integer readTimeoutMillis, List<SoapAttachment> responseAttachments,
			Map<Object, NamespaceContext> nsMap) {
		// Steps run in a fixed order: widen the class set, marshal, post, check status, split
		// multipart, apply filters, then unmarshal.
		if (responseClass != null && !this.classes.contains(responseClass)) {
            // As in parseResponseStream, the set is replaced rather than mutated, so a set another
            // call is using is not changed; the response class stays in this.classes for later calls.
            final Set<Class<?>> updatedClasses = new HashSet<>(this.classes);
            updatedClasses.add(responseClass);
            this.classes = updatedClasses;
        }
		Response response = null;
            try {
                final JAXBContext jaxbContext = getJAXBContext(this.classes);
                final Marshaller marshaller = jaxbContext.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FRAGMENT, true);
                final Entity<byte[]> requestEntity;
                // The body is marshalled fully into memory and posted as bytes; with BUFFERED
                // processing Jersey sends it with a Content-Length instead of chunking.
                try (final ByteArrayOutputStream requestStream = new ByteArrayOutputStream()) {
                    marshalRequest(marshaller, requestStream);
                    requestEntity = Entity.entity(requestStream.toByteArray(), getMediaType());
                }
                Invocation.Builder invocationBuilder = client.target(uri).request();

                invocationBuilder = invocationBuilder.property(ClientProperties.REQUEST_ENTITY_PROCESSING,
                        RequestEntityProcessing.BUFFERED);
                if (connectTimeoutMillis != null) {
                    invocationBuilder.property(ClientProperties.CONNECT_TIMEOUT,
                            connectTimeoutMillis);
                }
                if (readTimeoutMillis != null) {
                    invocationBuilder.property(ClientProperties.READ_TIMEOUT, readTimeoutMillis);
                }
                // Credentials go on as per-request properties read by HttpAuthenticationFeature;
                // they are sent only when both are set.
                if(useHttpAuthentication()) {
                    invocationBuilder.property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_USERNAME, username);
                    invocationBuilder.property(HttpAuthenticationFeature.HTTP_AUTHENTICATION_PASSWORD, password);
                }

                for(Entry<String, String> httpHeader : httpHeaders.entrySet()) {
                    invocationBuilder.header(httpHeader.getKey(), httpHeader.getValue());
                }

                response = invocationBuilder.post(requestEntity);
                InputStream is;
                // A 401 status is turned into SoapUnauthorizedException before any attempt to read
                // the body.
                if(response.getStatus() == Status.UNAUTHORIZED.getStatusCode()){
                    response.bufferEntity();
                    throw new SoapUnauthorizedException();
                }

                // Without an attachment list the whole body is taken as the XML envelope.
                if (responseAttachments == null) {
                	is = response.readEntity(InputStream.class);
                } else {
                	is = null;
                	final MultiPart multiPart =
                            response.readEntity(MultiPart.class);
                	for (final BodyPart bodyPart : multiPart.getBodyParts()) {
                		// The application/xop+xml part is the envelope (if several, the last one
                		// wins); every other part becomes a SoapAttachment with its media type,
                		// Content-ID header and bytes, appended in arrival order.
                		if (bodyPart.getMediaType().getType().equals("application") &&
                				bodyPart.getMediaType().getSubtype().equals("xop+xml")) {
                			is = bodyPart.getEntityAs(InputStream.class);
                		} else {
                			SoapAttachment attachment = new SoapAttachment();
                			attachment.setMediatype(bodyPart.getMediaType());
                			attachment.setContentId(bodyPart.getHeaders().getFirst(
                					CONTENT_ID_HEADER_NAME));
                			attachment.setContent(bodyPart.getEntityAs(byte[].class));
                			responseAttachments.add(attachment);
                		}
                	}
                	// A multipart reply without an XOP part has no envelope to parse.
                	if (is == null) {
                		throw new RuntimeException(
						"SOAP envelope missing in multipart response");
                	}
                }

                // Filters wrap in list order, so with filters [A, B] the stream becomes B(A(raw))
                // and the unmarshaller reads through B first.
                for (ResponseFilterProvider responseFilterProvider : this.responseFilterProviders) {
                    is = responseFilterProvider.createFilter(is);
                }

                final Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
                final XMLInputFactory xif = XMLInputFactory.newInstance();
                /* avoids xxe */

                xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);

                final XMLStreamReader xsr = xif.createXMLStreamReader(is);
                // The listener fills nsMap only when a caller passes one; entries are keyed by the
                // unmarshalled objects.
                if (nsMap != null) {
                    unmarshaller.setListener(new NsListener(xsr, nsMap));
                }
                return unmarshalResponse(unmarshaller, xsr, responseClass);
            } catch (ResponseAuthenticationException ex) {
            	// An authentication failure from Jersey's feature is reported the same way as a
            	// 401 status.
            	throw new SoapUnauthorizedException();
            } catch (JAXBException|IOException|XMLStreamException ex) {
            	// A parse or I/O failure on a 400-or-higher reply, such as an error body that does
            	// not match the response class, is reported with the response; other failures are
            	// wrapped. The finally block closes the response in all cases.
            	if (response != null && response.getStatus() >= Response.Status.BAD_REQUEST.getStatusCode()) {
            		throw new SoapResponseException(response);
            	}
                throw new RuntimeException(ex);
            } finally {
            	if(response != null) {
            		response.close();
            	}
            }
	}

	/**
	 * Yields the JAXBContext for the specified list of classes.
	 *
	 * @param classes
	 *            the list of classes for the context
	 * @return the corresponding JAXBContext (may come from cached objects)
	 */
	private static JAXBContext getJAXBContext(Set<Class<?>> classes)
			throws JAXBException {
		// Each pass reads the cache; on a miss this thread either becomes the builder for the set
		// or waits for the thread that is, then looks again.
		while (true) {
			JAXBContext result = classesToJaxbContext.get(classes);
			if (result != null) {
				return result;
			}

			/*
			 * the following block ensures that the classesToJaxbContext will be
			 * updated with the new context only once, even if getJAXBContext is
			 * called by multiple threads simultaneously
			 */
			synchronized (classesBeingResolved) {
				// add returns false when an equal set is already being built by another thread.
				if (!classesBeingResolved.add(classes)) {
					// someone else is updating this hashtable
					while (classesBeingResolved.contains(classes)) {
						// wait until the hashtable is successfully updated
						try {
							// wait releases the monitor; notifyAll in the finally below wakes all
							// waiters, and the loop rechecks because the wake may concern another
							// set.
							classesBeingResolved.wait();
						} catch (InterruptedException ex) {
							// ignore InterruptedException and wait again
						}
					}
					// Re-reads the cache; if the other builder failed, the entry is still absent
					// and this thread may build it itself.
					continue;
				}
			}

			try {
				// Built outside any lock, so contexts for different sets can be created at the
				// same time.
				result = JAXBContext
						.newInstance(classes.toArray(new Class<?>[0]));
				synchronized (classesToJaxbContextLock) {
					final Map<Set<Class<?>>, JAXBContext> updatedClassesToJaxbContext = new HashMap<>(
							classesToJaxbContext);
					// The key is copied so later changes to the caller's set (addClass adds to
					// this.classes in place) cannot alter a key already stored in the map.
					updatedClassesToJaxbContext.put(new HashSet<>(classes),
							result);
					classesToJaxbContext = updatedClassesToJaxbContext;
				}
				return result;
			} finally {
				// Runs even when newInstance throws, so waiters are always released and retry
				// rather than block forever.
				synchronized (classesBeingResolved) {
					classesBeingResolved.remove(classes);
					classesBeingResolved.notifyAll();
				}
			}
		}
	}

	/**
	 * Credentials are used only when both username and password are non-null.
	 */
	protected boolean useHttpAuthentication() {
	    return this.username != null && this.password != null;
	}
}
