package com.meldavik.schemas.service.pelcoconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"modelName"})
@XmlRootElement(name = "Restart")
public class Restart {
    @XmlElement(name = "ModelName")
    protected String modelName;

    public void setModelName(String value) {
        this.modelName = value;
    }
}
