package com.meldavik.vms.discovery.ssdp.responder.api;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Mapping of a device description of the root device of an UPnP device.<br>
 * This is the class that will be marshalled to and from XML.
 */
@XmlRootElement(name = "root", namespace = "urn:schemas-upnp-org:device-1-0")
public class DdfRootDevice {

    /**
     * Defaults to version 1.0 so every marshalled root carries a specVersion without callers
     * setting it.
     */
    @XmlElement(name = "specVersion", namespace = "urn:schemas-upnp-org:device-1-0")
    private SpecVersion specVersion = new SpecVersion();

    @XmlElement(name = "device", namespace = "urn:schemas-upnp-org:device-1-0")
    private DdfDevice device;

    /**
     * Public no-arg constructor is needed by JAXB for unmarshalling; device stays null until set.
     */
    public DdfRootDevice() {
    }

    public DdfRootDevice(DdfDevice device) {
        this.device = device;
    }

    public DdfDevice getDevice() {
        return device;
    }

    /**
     * Mapping of a device description version of the root device of an UPnP device.
     */
    public static class SpecVersion {

        /**
         * Values from parsed XML replace these defaults; only a missing element keeps 1 or 0.
         */
        @XmlElement(name = "major", namespace = "urn:schemas-upnp-org:device-1-0")
        private int major = 1;

        @XmlElement(name = "minor", namespace = "urn:schemas-upnp-org:device-1-0")
        private int minor = 0;

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }
    }
}
