package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"result"})
@XmlRootElement(name = "GetAllCurrentConfigurationResponse")
public class GetAllCurrentConfigurationResponse {
    @XmlElement(name = "Result")
    protected ConfigurationInfo result;

    public ConfigurationInfo getResult() {
        return result;
    }
}
