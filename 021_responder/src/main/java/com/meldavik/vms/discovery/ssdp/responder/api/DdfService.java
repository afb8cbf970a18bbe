/*
 * Describes one UPnP service entry, with its type, id and three URL fields, bound by JAXB to
 * elements in the device-1-0 namespace. The nested Builder fills one instance field by field, and
 * the getters read those fields back. Each getter returns null when its field was neither set nor
 * present in the parsed XML.
 */
package com.meldavik.vms.discovery.ssdp.responder.api;

import javax.xml.bind.annotation.XmlElement;

public class DdfService {

    @XmlElement(name = "serviceType", namespace = "urn:schemas-upnp-org:device-1-0")
    private String serviceType;

    @XmlElement(name = "serviceId", namespace = "urn:schemas-upnp-org:device-1-0")
    private String serviceId;

    /**
     * The Java field scpdUrl maps to the SCPDURL element, and getSCPDURL() reads it back.
     */
    @XmlElement(name = "SCPDURL", namespace = "urn:schemas-upnp-org:device-1-0")
    private String scpdUrl;

    @XmlElement(name = "controlURL", namespace = "urn:schemas-upnp-org:device-1-0")
    private String controlURL;

    @XmlElement(name = "eventSubURL", namespace = "urn:schemas-upnp-org:device-1-0")
    private String eventSubURL;

    /**
     * JAXB can still call this private no-arg constructor reflectively when unmarshalling, while
     * other code must go through builder().
     */
    private DdfService() {
    }

    public static class Builder {
        /**
         * All setters share this package-private instance, and build() returns it each time, so
         * setter calls made after build() change services already handed out.
         */
        DdfService service;

        public Builder() {
            this.service = new DdfService();
        }

        /**
         * The controlUrl parameter is stored in the controlURL field, which is written as the
         * controlURL element.
         */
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
