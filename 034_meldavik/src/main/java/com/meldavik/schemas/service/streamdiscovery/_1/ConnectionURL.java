package com.meldavik.schemas.service.streamdiscovery._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionURL", propOrder = {"address", "transmission", "stream"})
public class ConnectionURL {
    @XmlElement(name = "Address")
    protected String address;
    @XmlElement(name = "Transmission")
    protected String transmission;
    @XmlElement(name = "Stream")
    protected List<StreamID> stream;

    public String getAddress() {
        return address;
    }

    public String getTransmission() {
        return transmission;
    }

    public List<StreamID> getStream() {
        if (stream == null) {
            stream = new ArrayList<>();
        }
        return stream;
    }
}
