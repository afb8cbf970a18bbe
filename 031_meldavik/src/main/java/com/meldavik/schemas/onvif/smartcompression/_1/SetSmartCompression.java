package com.meldavik.schemas.onvif.smartcompression._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"overall", "dynamicGOP"})
@XmlRootElement(name = "SetSmartCompression")
public class SetSmartCompression {

    @XmlElement(name = "Overall", required = true)
    protected OverallCompression overall;
    @XmlElement(name = "DynamicGOP")
    protected List<DynamicGOP> dynamicGOP;

    public OverallCompression getOverall() {
        return overall;
    }

    public void setOverall(OverallCompression value) {
        this.overall = value;
    }

    public List<DynamicGOP> getDynamicGOP() {
        if (dynamicGOP == null) {
            dynamicGOP = new ArrayList<>();
        }
        return dynamicGOP;
    }
}
