package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamQuery"})
@XmlRootElement(name = "Query")
public class Query {
    @XmlElement(name = "StreamQuery")
    protected StreamQuery streamQuery;

    public void setStreamQuery(StreamQuery value) {
        this.streamQuery = value;
    }
}
