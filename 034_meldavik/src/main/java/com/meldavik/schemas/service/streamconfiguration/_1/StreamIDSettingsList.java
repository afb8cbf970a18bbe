package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamIDSettingsList", propOrder = {"streamIDSettings"})
public class StreamIDSettingsList {
    @XmlElement(name = "StreamIDSettings")
    protected List<StreamIDSettings> streamIDSettings;

    public List<StreamIDSettings> getStreamIDSettings() {
        if (streamIDSettings == null) {
            streamIDSettings = new ArrayList<>();
        }
        return streamIDSettings;
    }
}
