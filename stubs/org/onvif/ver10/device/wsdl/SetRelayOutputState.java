// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.device.wsdl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.RelayLogicalState;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayOutputToken", "logicalState"})
@XmlRootElement(name = "SetRelayOutputState")
public class SetRelayOutputState {

    @XmlElement(name = "RelayOutputToken")
    protected String relayOutputToken;

    @XmlElement(name = "LogicalState")
    protected RelayLogicalState logicalState;

    public String getRelayOutputToken() {
        return relayOutputToken;
    }

    public void setRelayOutputToken(String value) {
        this.relayOutputToken = value;
    }

    public RelayLogicalState getLogicalState() {
        return logicalState;
    }

    public void setLogicalState(RelayLogicalState value) {
        this.logicalState = value;
    }

}
