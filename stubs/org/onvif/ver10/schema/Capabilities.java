// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capabilities", propOrder = {"analytics", "device", "events", "imaging", "media", "ptz", "extension"})
public class Capabilities {

    @XmlElement(name = "Analytics")
    protected AnalyticsCapabilities analytics;

    @XmlElement(name = "Device")
    protected DeviceCapabilities device;

    @XmlElement(name = "Events")
    protected EventCapabilities events;

    @XmlElement(name = "Imaging")
    protected ImagingCapabilities imaging;

    @XmlElement(name = "Media")
    protected MediaCapabilities media;

    @XmlElement(name = "PTZ")
    protected PTZCapabilities ptz;

    @XmlElement(name = "Extension")
    protected CapabilitiesExtension extension;

    public AnalyticsCapabilities getAnalytics() {
        return analytics;
    }

    public DeviceCapabilities getDevice() {
        return device;
    }

    public EventCapabilities getEvents() {
        return events;
    }

    public ImagingCapabilities getImaging() {
        return imaging;
    }

    public MediaCapabilities getMedia() {
        return media;
    }

    public PTZCapabilities getPTZ() {
        return ptz;
    }

    public CapabilitiesExtension getExtension() {
        return extension;
    }

}
