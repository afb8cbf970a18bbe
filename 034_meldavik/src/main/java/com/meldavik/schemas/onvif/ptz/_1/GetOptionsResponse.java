package com.meldavik.schemas.onvif.ptz._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"linearSpeedEnabled"})
@XmlRootElement(name = "GetOptionsResponse")
public class GetOptionsResponse {
    @XmlElement(name = "LinearSpeedEnabled")
    protected boolean linearSpeedEnabled;

    public boolean isLinearSpeedEnabled() {
        return linearSpeedEnabled;
    }
}
