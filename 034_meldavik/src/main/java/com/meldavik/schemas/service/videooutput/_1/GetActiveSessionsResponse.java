package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"activeSessions", "maxSessions"})
@XmlRootElement(name = "GetActiveSessionsResponse")
public class GetActiveSessionsResponse {
    @XmlElement(name = "ActiveSessions")
    protected Integer activeSessions;
    @XmlElement(name = "MaxSessions")
    protected Integer maxSessions;

    public Integer getActiveSessions() {
        return activeSessions;
    }

    public Integer getMaxSessions() {
        return maxSessions;
    }
}
