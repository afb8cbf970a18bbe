package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RelayConfig", propOrder = {"mode"})
public class RelayConfig {
    @XmlElement(name = "Mode")
    protected Integer mode;

    public void setMode(Integer value) {
        this.mode = value;
    }
}
