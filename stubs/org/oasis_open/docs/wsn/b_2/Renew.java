// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.oasis_open.docs.wsn.b_2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"terminationTime", "any"})
@XmlRootElement(name = "Renew")
public class Renew {

    @XmlElement(name = "TerminationTime")
    protected String terminationTime;

    @XmlAnyElement(lax = true)
    protected List<Object> any;

    public void setTerminationTime(String value) {
        this.terminationTime = value;
    }

    public List<Object> getAny() {
        if (any == null) {
            any = new ArrayList<>();
        }
        return this.any;
    }

}
