// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkInterface", propOrder = {"enabled", "info"})
public class NetworkInterface {

    @XmlElement(name = "Enabled")
    protected boolean enabled;

    @XmlElement(name = "Info")
    protected NetworkInterfaceInfo info;

    public boolean isEnabled() {
        return enabled;
    }

    public NetworkInterfaceInfo getInfo() {
        return info;
    }

}
