package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CameraConfig", propOrder = {"cameraType", "controlMode", "distinguishers"})
public class CameraConfig {
    @XmlElement(name = "CameraType")
    protected ConfigurableInt cameraType;
    @XmlElement(name = "ControlMode")
    protected ConfigurableInt controlMode;
    @XmlElement(name = "Distinguishers")
    protected Distinguishers distinguishers;

    public ConfigurableInt getCameraType() {
        return cameraType;
    }

    public void setCameraType(ConfigurableInt value) {
        this.cameraType = value;
    }

    public ConfigurableInt getControlMode() {
        return controlMode;
    }

    public void setControlMode(ConfigurableInt value) {
        this.controlMode = value;
    }

    public Distinguishers getDistinguishers() {
        return distinguishers;
    }

    public void setDistinguishers(Distinguishers value) {
        this.distinguishers = value;
    }
}
