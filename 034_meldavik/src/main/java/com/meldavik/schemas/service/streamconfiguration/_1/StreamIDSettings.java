package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamIDSettings", propOrder = {"stream", "settings"})
public class StreamIDSettings {
    @XmlElement(name = "Stream")
    protected StreamID stream;
    @XmlElement(name = "Settings")
    protected StreamSettings settings;

    public void setStream(StreamID value) {
        this.stream = value;
    }

    public StreamSettings getSettings() {
        return settings;
    }

    public void setSettings(StreamSettings value) {
        this.settings = value;
    }
}
