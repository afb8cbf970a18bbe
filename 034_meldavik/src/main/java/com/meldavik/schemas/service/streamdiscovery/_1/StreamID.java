package com.meldavik.schemas.service.streamdiscovery._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamID", propOrder = {"type", "id"})
public class StreamID {
    @XmlElement(name = "Type")
    protected String type;
    @XmlElement(name = "Id")
    protected int id;

    public String getType() {
        return type;
    }

    public int getId() {
        return id;
    }
}
