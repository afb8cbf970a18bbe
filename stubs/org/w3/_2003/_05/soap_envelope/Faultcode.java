// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Read when a device answers with a fault: the code and its subcodes (such as ter:NotAuthorized or
 * ter:ActionNotSupported) tell the kind of fault.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "faultcode", propOrder = {"value", "subcode"})
public class Faultcode {

    @XmlElement(name = "Value")
    protected QName value;

    @XmlElement(name = "Subcode")
    protected Subcode subcode;

    public QName getValue() {
        return value;
    }

    public void setValue(QName value) {
        this.value = value;
    }

    public Subcode getSubcode() {
        return subcode;
    }

}
