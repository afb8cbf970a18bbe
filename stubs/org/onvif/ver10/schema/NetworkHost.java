// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NetworkHost", propOrder = {"type", "iPv4Address", "iPv6Address", "dnSname"})
public class NetworkHost {

    @XmlElement(name = "Type")
    protected NetworkHostType type;

    @XmlElement(name = "IPv4Address")
    protected String iPv4Address;

    @XmlElement(name = "IPv6Address")
    protected String iPv6Address;

    @XmlElement(name = "DNSname")
    protected String dnSname;

    public NetworkHostType getType() {
        return type;
    }

    public void setType(NetworkHostType value) {
        this.type = value;
    }

    public String getIPv4Address() {
        return iPv4Address;
    }

    public void setIPv4Address(String value) {
        this.iPv4Address = value;
    }

    public String getIPv6Address() {
        return iPv6Address;
    }

    public void setIPv6Address(String value) {
        this.iPv6Address = value;
    }

    public String getDnSname() {
        return dnSname;
    }

    public void setDnSname(String value) {
        this.dnSname = value;
    }

}
