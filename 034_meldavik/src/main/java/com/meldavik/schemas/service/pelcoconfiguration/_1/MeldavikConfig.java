package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MeldavikConfig", propOrder = {"ntpAddress"})
public class MeldavikConfig {
    @XmlElement(name = "NtpAddress")
    protected String ntpAddress;

    public String getNtpAddress() {
        return ntpAddress;
    }
}
