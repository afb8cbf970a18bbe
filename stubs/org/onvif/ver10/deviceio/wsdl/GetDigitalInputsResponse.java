// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.deviceio.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.DigitalInput;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"digitalInputs"})
@XmlRootElement(name = "GetDigitalInputsResponse")
public class GetDigitalInputsResponse {

    @XmlElement(name = "DigitalInputs")
    protected List<DigitalInput> digitalInputs;

    public List<DigitalInput> getDigitalInputs() {
        if (digitalInputs == null) {
            digitalInputs = new ArrayList<>();
        }
        return digitalInputs;
    }

}
