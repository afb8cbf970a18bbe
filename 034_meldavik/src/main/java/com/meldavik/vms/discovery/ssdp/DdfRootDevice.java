package com.meldavik.vms.discovery.ssdp;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * UPnP {@code root} device as defined in the UPnP Device Architecture specification (UDA).
 *
 * <p>
 * XML documents conforming to the UDA specification must be jaxb-annotated to be processed by this class.
 */
@XmlRootElement(name = "root", namespace = "urn:schemas-upnp-org:device-1-0")
public class DdfRootDevice {

    /**
     * Defaults to major 1, minor 0 so a root built in code still writes a specVersion element.
     */
    @XmlElement(name = "specVersion", namespace = "urn:schemas-upnp-org:device-1-0")
    private SpecVersion specVersion = new SpecVersion();

    @XmlElement(name = "device", namespace = "urn:schemas-upnp-org:device-1-0")
    private DdfDevice device;

    /**
     * Public no-arg constructor is needed by JAXB to unmarshal a root element.
     */
    public DdfRootDevice() { }

    public DdfRootDevice(DdfDevice device) {
        this.device = device;
    }

    public DdfDevice getDevice() {
        return device;
    }

    /**
     * The specification version information.
     */
    public static class SpecVersion {

        /**
         * Defaults stand unless the parsed document supplies its own major and minor values.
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
