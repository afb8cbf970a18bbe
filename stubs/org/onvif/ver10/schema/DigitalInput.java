// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DigitalInput", propOrder = {})
public class DigitalInput {

    @XmlAttribute(name = "token")
    protected String token;

    @XmlAttribute(name = "IdleState")
    protected DigitalIdleState idleState;

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

    public DigitalIdleState getIdleState() {
        return idleState;
    }

    public void setIdleState(DigitalIdleState value) {
        this.idleState = value;
    }

}
