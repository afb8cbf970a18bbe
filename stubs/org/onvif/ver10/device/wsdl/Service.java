// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Service", propOrder = {"namespace", "xAddr", "capabilities"})
public class Service {

    @XmlElement(name = "Namespace")
    protected String namespace;

    @XmlElement(name = "XAddr")
    protected String xAddr;

    @XmlElement(name = "Capabilities")
    protected Service.Capabilities capabilities;

    public String getNamespace() {
        return namespace;
    }

    public String getXAddr() {
        return xAddr;
    }

    public Service.Capabilities getCapabilities() {
        return capabilities;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"any"})
    public static class Capabilities {

        @XmlAnyElement(lax = true)
        protected Object any;

        public Object getAny() {
            return any;
        }

    }
}
