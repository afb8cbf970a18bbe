package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"cameraConfig"})
@XmlRootElement(name = "GetConfigurationResponse")
public class GetConfigurationResponse {
    @XmlElement(name = "CameraConfig")
    protected CameraConfig cameraConfig;

    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }
}
