// Stand-in for the generated ONVIF/WS-* JAXB classes (wsimport/xjc output of the ONVIF WSDL/XSD
// files), which no registry serves: only the members the project calls, bound to the names
// and namespace of the standard schema. See README.md, stubs/.

package org.onvif.ver10.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import javax.xml.datatype.Duration;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayOutputSettings", propOrder = {"mode", "delayTime", "idleState"})
public class RelayOutputSettings {

    @XmlElement(name = "Mode")
    protected RelayMode mode;

    @XmlElement(name = "DelayTime")
    protected Duration delayTime;

    @XmlElement(name = "IdleState")
    protected RelayIdleState idleState;

    public RelayMode getMode() {
        return mode;
    }

    public void setMode(RelayMode value) {
        this.mode = value;
    }

    public Duration getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(Duration value) {
        this.delayTime = value;
    }

    public RelayIdleState getIdleState() {
        return idleState;
    }

    public void setIdleState(RelayIdleState value) {
        this.idleState = value;
    }

}
