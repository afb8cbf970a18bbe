package com.meldavik.schemas.onvif.smartcompression._2;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"videoSourceCompression", "dynamicGOP"})
@XmlRootElement(name = "SetSmartCompression")
public class SetSmartCompression {

    @XmlElement(name = "VideoSourceCompression")
    protected List<VideoSourceCompression> videoSourceCompression;
    @XmlElement(name = "DynamicGOP")
    protected List<DynamicGOP> dynamicGOP;

    public List<VideoSourceCompression> getVideoSourceCompression() {
        if (videoSourceCompression == null) {
            videoSourceCompression = new ArrayList<>();
        }
        return videoSourceCompression;
    }

    public List<DynamicGOP> getDynamicGOP() {
        if (dynamicGOP == null) {
            dynamicGOP = new ArrayList<>();
        }
        return dynamicGOP;
    }
}
