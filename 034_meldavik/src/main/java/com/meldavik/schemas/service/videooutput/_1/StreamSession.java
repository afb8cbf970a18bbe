package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSession", propOrder = {"sessionId", "transportURL", "refreshInterval", "iFrameOnly"})
public class StreamSession {
    @XmlElement(name = "SessionId")
    protected String sessionId;
    @XmlElement(name = "TransportURL")
    protected String transportURL;
    @XmlElement(name = "RefreshInterval")
    protected Long refreshInterval;
    @XmlElement(name = "IFrameOnly")
    protected Integer iFrameOnly;

    public String getSessionId() {
        return sessionId;
    }

    public String getTransportURL() {
        return transportURL;
    }

    public void setTransportURL(String value) {
        this.transportURL = value;
    }

    public Long getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(Long value) {
        this.refreshInterval = value;
    }

    public void setIFrameOnly(Integer value) {
        this.iFrameOnly = value;
    }
}
