package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"relayID"})
@XmlRootElement(name = "GetConfiguration")
public class GetConfiguration {
    @XmlElement(name = "RelayID")
    protected Integer relayID;

    public void setRelayID(Integer value) {
        this.relayID = value;
    }
}
