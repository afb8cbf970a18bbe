// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CapabilitiesExtension", propOrder = {"deviceIO", "search", "replay"})
public class CapabilitiesExtension {

    @XmlElement(name = "DeviceIO")
    protected DeviceIOCapabilities deviceIO;

    @XmlElement(name = "Search")
    protected SearchCapabilities search;

    @XmlElement(name = "Replay")
    protected ReplayCapabilities replay;

    public DeviceIOCapabilities getDeviceIO() {
        return deviceIO;
    }

    public SearchCapabilities getSearch() {
        return search;
    }

    public ReplayCapabilities getReplay() {
        return replay;
    }

}
