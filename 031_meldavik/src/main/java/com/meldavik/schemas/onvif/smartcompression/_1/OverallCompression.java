package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OverallCompression", propOrder = {"enabled", "level"})
public class OverallCompression {

    @XmlElement(name = "Enabled")
    protected boolean enabled;
    @XmlElement(name = "Level")
    protected Integer level;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer value) {
        this.level = value;
    }
}
