package com.meldavik.schemas.service.streamcontrol._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sessionId", "speed", "maxBytes", "actionVersion", "asyncId"})
@XmlRootElement(name = "Play")
public class Play {
    @XmlElement(name = "SessionId")
    protected String sessionId;
    @XmlElement(name = "Speed")
    protected Float speed;
    @XmlElement(name = "MaxBytes")
    protected Integer maxBytes;
    @XmlElement(name = "ActionVersion")
    protected String actionVersion;
    @XmlElement(name = "AsyncId")
    protected Integer asyncId;

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public void setSpeed(Float value) {
        this.speed = value;
    }

    public void setMaxBytes(Integer value) {
        this.maxBytes = value;
    }

    public void setActionVersion(String value) {
        this.actionVersion = value;
    }

    public void setAsyncId(Integer value) {
        this.asyncId = value;
    }
}
