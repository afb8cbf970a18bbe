// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.oasis_open.docs.wsrf.r_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResourceUnknownFaultType", propOrder = {"timestamp"})
@XmlRootElement(name = "ResourceUnknownFault")
public class ResourceUnknownFaultType {

    @XmlElement(name = "Timestamp", namespace = "http://docs.oasis-open.org/wsrf/bf-2")
    protected XMLGregorianCalendar timestamp;

    public void setTimestamp(XMLGregorianCalendar value) {
        this.timestamp = value;
    }

}
