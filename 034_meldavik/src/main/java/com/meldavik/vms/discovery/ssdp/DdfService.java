/*
 * Maps a UPnP service element, one entry of a device's serviceList, to its type, id and three URL
 * strings through JAXB field annotations, and offers a builder for assembling one in code. Getters
 * return the stored strings, which are null for any element absent from the document or not set.
 */
package com.meldavik.vms.discovery.ssdp;

import javax.xml.bind.annotation.XmlElement;

/**
 * UPnP {@code service} type as defined in the UPnP Device Architecture specification (UDA).
 *
 * <p>
 * XML documents conforming to the UDA specification must be jaxb-annotated to be processed by this class.
 */
public class DdfService {

    @XmlElement(name = "serviceType", namespace = "urn:schemas-upnp-org:device-1-0")
    private String serviceType;

    @XmlElement(name = "serviceId", namespace = "urn:schemas-upnp-org:device-1-0")
    private String serviceId;

    @XmlElement(name = "SCPDURL", namespace = "urn:schemas-upnp-org:device-1-0")
    private String scpdUrl;

    @XmlElement(name = "controlURL", namespace = "urn:schemas-upnp-org:device-1-0")
    private String controlURL;

    @XmlElement(name = "eventSubURL", namespace = "urn:schemas-upnp-org:device-1-0")
    private String eventSubURL;

    /**
     * Private, so code outside this class reaches it only through builder(), while JAXB can still
     * instantiate through it.
     */
    private DdfService() {}

    public static class Builder {

        /**
         * The builder mutates this one instance and build() returns it, so later setter calls
         * alter a service already built. There is no builder method for SCPDURL, so getSCPDURL()
         * returns null on built services.
         */
        DdfService service = new DdfService();

        public Builder controlUrl(String controlUrl) {
            service.controlURL = controlUrl;
            return this;
        }
        public Builder serviceId(String serviceId) {
            service.serviceId = serviceId;
            return this;
        }
        public Builder serviceType(String serviceType) {
            service.serviceType = serviceType;
            return this;
        }
        public Builder eventSubUrl(String eventSubUrl) {
            service.eventSubURL = eventSubUrl;
            return this;
        }
        public DdfService build() {
            return service;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getSCPDURL() {
        return scpdUrl;
    }

    public String getControlURL() {
        return controlURL;
    }

    public String getEventSubURL() {
        return eventSubURL;
    }

}
