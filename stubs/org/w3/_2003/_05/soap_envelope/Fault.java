// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.w3._2003._05.soap_envelope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Fault", propOrder = {"code", "reason", "detail"})
@XmlRootElement(name = "Fault")
public class Fault {

    @XmlElement(name = "Code")
    protected Faultcode code;

    @XmlElement(name = "Reason")
    protected Faultreason reason;

    @XmlElement(name = "Detail")
    protected Detail detail;

    public Faultcode getCode() {
        return code;
    }

    public void setCode(Faultcode value) {
        this.code = value;
    }

    public Faultreason getReason() {
        return reason;
    }

    public void setReason(Faultreason value) {
        this.reason = value;
    }

    public Detail getDetail() {
        return detail;
    }

    public void setDetail(Detail value) {
        this.detail = value;
    }

}
