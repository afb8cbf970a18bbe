package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamType"})
@XmlRootElement(name = "GetAllCurrentConfiguration")
public class GetAllCurrentConfiguration {
    @XmlElement(name = "StreamType")
    protected String streamType;

    public void setStreamType(String value) {
        this.streamType = value;
    }
}
