package com.meldavik.schemas.service.relayarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"size"})
@XmlRootElement(name = "GetArraySizeResponse")
public class GetArraySizeResponse {
    @XmlElement(name = "Size")
    protected int size;

    public int getSize() {
        return size;
    }
}
