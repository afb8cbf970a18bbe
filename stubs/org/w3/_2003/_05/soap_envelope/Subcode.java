// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "subcode", propOrder = {"value", "subcode"})
public class Subcode {

    @XmlElement(name = "Value")
    protected QName value;

    @XmlElement(name = "Subcode")
    protected Subcode subcode;

    public QName getValue() {
        return value;
    }

    public Subcode getSubcode() {
        return subcode;
    }

}
