package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"cameraConfig"})
@XmlRootElement(name = "SetConfiguration")
public class SetConfiguration {
    @XmlElement(name = "CameraConfig")
    protected CameraConfig cameraConfig;

    public void setCameraConfig(CameraConfig value) {
        this.cameraConfig = value;
    }
}
