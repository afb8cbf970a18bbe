package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayID", "mode", "relayConfig"})
@XmlRootElement(name = "TriggerRelay")
public class TriggerRelay {
    @XmlElement(name = "RelayID")
    protected Integer relayID;
    @XmlElement(name = "Mode")
    protected Integer mode;
    @XmlElement(name = "RelayConfig")
    protected RelayConfig relayConfig;

    public void setRelayID(Integer value) {
        this.relayID = value;
    }

    public void setMode(Integer value) {
        this.mode = value;
    }

    public void setRelayConfig(RelayConfig value) {
        this.relayConfig = value;
    }
}
