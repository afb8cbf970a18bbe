package com.meldavik.schemas.onvif.ptz._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"profileToken"})
@XmlRootElement(name = "GetOptions")
public class GetOptions {
    @XmlElement(name = "ProfileToken")
    protected String profileToken;

    public void setProfileToken(String value) {
        this.profileToken = value;
    }
}
