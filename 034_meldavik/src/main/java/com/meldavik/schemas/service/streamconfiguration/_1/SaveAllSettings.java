package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"streamType", "streamSettingsList"})
@XmlRootElement(name = "SaveAllSettings")
public class SaveAllSettings {
    @XmlElement(name = "StreamType")
    protected String streamType;
    @XmlElement(name = "StreamSettingsList")
    protected StreamIDSettingsList streamSettingsList;

    public void setStreamType(String value) {
        this.streamType = value;
    }

    public StreamIDSettingsList getStreamSettingsList() {
        return streamSettingsList;
    }

    public void setStreamSettingsList(StreamIDSettingsList value) {
        this.streamSettingsList = value;
    }
}
