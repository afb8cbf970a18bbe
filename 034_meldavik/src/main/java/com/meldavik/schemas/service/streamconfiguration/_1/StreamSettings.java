package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSettings", propOrder = {"setting"})
public class StreamSettings {
    @XmlElement(name = "Setting")
    protected List<Setting> setting;

    public List<Setting> getSetting() {
        if (setting == null) {
            setting = new ArrayList<>();
        }
        return setting;
    }
}
