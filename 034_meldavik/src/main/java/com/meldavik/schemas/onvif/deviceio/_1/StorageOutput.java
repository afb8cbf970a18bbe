package com.meldavik.schemas.onvif.deviceio._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One storage of the camera (an SD card) and the state it is in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StorageOutput", propOrder = {"status"})
public class StorageOutput {

    @XmlElement(name = "Status")
    protected StorageStatus status;

    @XmlAttribute(name = "token")
    protected String token;

    public StorageStatus getStatus() {
        return status;
    }

    public void setStatus(StorageStatus value) {
        this.status = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }

}
