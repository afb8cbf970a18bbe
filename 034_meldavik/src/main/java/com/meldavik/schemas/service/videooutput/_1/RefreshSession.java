package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sessionId", "refreshInterval"})
@XmlRootElement(name = "RefreshSession")
public class RefreshSession {
    @XmlElement(name = "SessionId")
    protected String sessionId;
    @XmlElement(name = "RefreshInterval")
    protected Integer refreshInterval;

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public void setRefreshInterval(Integer value) {
        this.refreshInterval = value;
    }
}
