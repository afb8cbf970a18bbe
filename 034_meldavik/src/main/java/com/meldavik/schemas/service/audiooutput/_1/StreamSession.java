package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamSession", propOrder = {"sessionId", "transportURL", "refreshInterval"})
public class StreamSession {
    @XmlElement(name = "SessionId")
    protected String sessionId;
    @XmlElement(name = "TransportURL")
    protected String transportURL;
    @XmlElement(name = "RefreshInterval")
    protected Integer refreshInterval;

    public String getSessionId() {
        return sessionId;
    }

    public String getTransportURL() {
        return transportURL;
    }

    public void setTransportURL(String value) {
        this.transportURL = value;
    }

    public Integer getRefreshInterval() {
        return refreshInterval;
    }

    public void setRefreshInterval(Integer value) {
        this.refreshInterval = value;
    }
}
