// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.w3._2005._08.addressing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EndpointReferenceType", propOrder = {"address", "referenceParameters"})
public class EndpointReferenceType {

    @XmlElement(name = "Address")
    protected AttributedURIType address;

    @XmlElement(name = "ReferenceParameters")
    protected ReferenceParametersType referenceParameters;

    public AttributedURIType getAddress() {
        return address;
    }

    public ReferenceParametersType getReferenceParameters() {
        return referenceParameters;
    }

}
