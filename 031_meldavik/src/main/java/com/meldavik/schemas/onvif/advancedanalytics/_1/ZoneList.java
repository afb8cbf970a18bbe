package com.meldavik.schemas.onvif.advancedanalytics._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The detection zones carried in the Zones element of an ObjectInZone analytics rule.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ZoneList", propOrder = {"detectionZone"})
@XmlRootElement(name = "ZoneList")
public class ZoneList {

    @XmlElement(name = "DetectionZone")
    protected List<DetectionZone> detectionZone;

    public List<DetectionZone> getDetectionZone() {
        if (detectionZone == null) {
            detectionZone = new ArrayList<>();
        }
        return detectionZone;
    }
}
