package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sessionId"})
@XmlRootElement(name = "Disconnect")
public class Disconnect {
    @XmlElement(name = "SessionId")
    protected String sessionId;

    public void setSessionId(String value) {
        this.sessionId = value;
    }
}
