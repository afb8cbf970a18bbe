/*
 * Parses WS-Addressing EndpointReference XML into a JAXB-bound object that exposes the address,
 * reference parameters, metadata, and any extra attributes or child elements. Each `from` overload
 * ends in one shared JAXBContext. The String and W3CEndpointReference forms pass through a StAX
 * reader with DTD and external-entity support turned off, while a Source goes to the unmarshaller
 * directly. Any parse failure is rethrown as WebServiceException, and the unmarshalled instance is
 * wrapped by the private copy constructor.
 */
package com.meldavik.camera.driver.util.ws;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.wsaddressing.W3CEndpointReference;

import org.w3c.dom.Element;

/**
 * WS-Addressing endpoint reference.
 */
@XmlRootElement(name = "EndpointReference", namespace = WsEndpointReference.NS)
public class WsEndpointReference {
    public static final String NS = "http://www.w3.org/2005/08/addressing";

    /**
     * Built once at class load; if creation fails, the WebServiceException escapes the static
     * initializer, so first use of the class fails with ExceptionInInitializerError.
     */
    private static final JAXBContext jaxbContext = getJaxbContext();

    @XmlElement(name = "Address", namespace = NS)
    private Address address;

    @XmlElement(name = "ReferenceParameters", namespace = NS)
    private Elements referenceParameters;

    @XmlElement(name = "Metadata", namespace = NS)
    private Elements metadata;

    /**
     * Receives attributes on the root element that no field maps, keyed by qualified name.
     */
    @XmlAnyAttribute
    private Map<QName, String> attributes = new HashMap<QName, String>();

    /**
     * Child elements other than Address, ReferenceParameters and Metadata are kept here as DOM
     * elements instead of being dropped.
     */
    @XmlAnyElement
    private List<Element> elements = new ArrayList<Element>();

    /**
     * JAXB needs this no-argument constructor to instantiate the class during unmarshalling.
     */
    protected WsEndpointReference() {
    }

    /**
     * Shallow copy: the maps, lists and nested objects are shared with the unmarshalled instance,
     * not cloned.
     */
    private WsEndpointReference(WsEndpointReference epr) {
        this.address = epr.address;
        this.metadata = epr.metadata;
        this.referenceParameters = epr.referenceParameters;
        this.attributes = epr.attributes;
        this.elements = epr.elements;
    }

    public static WsEndpointReference from(W3CEndpointReference ref) {
        // Uses the reference's string form as the XML input, so it goes through the same StAX path
        // as raw strings.
        return from(ref.toString());
    }

    public static WsEndpointReference from(String xml) {
        return from(new StringReader(xml));
    }

    public static WsEndpointReference from(Reader reader) {
        try {
            XMLStreamReader xmlReader = createSafeInputFactory().createXMLStreamReader(reader);
            // Unmarshalling reads from the StAX reader built just above, so the factory's DTD and
            // entity settings govern parsing.
            return new WsEndpointReference((WsEndpointReference)jaxbContext.createUnmarshaller().unmarshal(xmlReader));
        } catch (JAXBException | XMLStreamException e) {
            throw new WebServiceException("Unable to create WsEndpointReference from reader", e);
        }
    }

    public static WsEndpointReference from(Source src) {
        try {
            // This path skips the StAX factory, so parser behaviour depends on how the Source and
            // the unmarshaller handle it.
            return new WsEndpointReference((WsEndpointReference)jaxbContext.createUnmarshaller().unmarshal(src));
        } catch (JAXBException e) {
            throw new WebServiceException("Unable to create WsEndpointReference from source", e);
        }
    }

    public Address getAddress() {
        return address;
    }

    public Elements getReferenceParameters() {
        return referenceParameters;
    }

    public Elements getMetadata() {
        return metadata;
    }

    public Map<QName, String> getAttributes() {
        return attributes;
    }

    public List<Element> getElements() {
        return elements;
    }

    private static JAXBContext getJaxbContext() {
        try {
            return JAXBContext.newInstance(WsEndpointReference.class);
        } catch (JAXBException e) {
            throw new WebServiceException("Unable to create JAXBContext for WsEndpointReference", e);
        }
    }

    /** Input factory with DTDs and external entities disabled */
    private static XMLInputFactory createSafeInputFactory() {
        // A new factory per call, so the two properties below never leak into other users of
        // XMLInputFactory.
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    public static final class Address {
        /**
         * The element's text content becomes the URI; any attributes on Address go to the map
         * below.
         */
        @XmlValue
        String uri;

        @XmlAnyAttribute
        Map<QName, String> attributes = new HashMap<QName, String>();

        public String getUri() {
            return uri;
        }

        public Map<QName, String> getAttributes() {
            return attributes;
        }
    }

    /**
     * Shared by ReferenceParameters and Metadata, whose content is open-ended, so children stay as
     * raw DOM elements.
     */
    public static final class Elements {
        @XmlAnyElement
        List<Element> elements = new ArrayList<Element>();

        @XmlAnyAttribute
        Map<QName, String> attributes = new HashMap<QName, String>();

        public List<Element> getElements() {
            return elements;
        }

        public Map<QName, String> getAttributes() {
            return attributes;
        }
    }

}
