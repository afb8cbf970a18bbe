package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayStates"})
@XmlRootElement(name = "GetRelayStatesResponse")
public class GetRelayStatesResponse {
    @XmlElement(name = "RelayStates")
    protected String relayStates;

    public String getRelayStates() {
        return relayStates;
    }
}
