package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"meldavikConfig"})
@XmlRootElement(name = "GetConfigurationResponse")
public class GetConfigurationResponse {
    @XmlElement(name = "MeldavikConfig")
    protected MeldavikConfig meldavikConfig;

    public MeldavikConfig getMeldavikConfig() {
        return meldavikConfig;
    }
}
