package com.meldavik.schemas.service.alarmarrayconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"alarmStates"})
@XmlRootElement(name = "GetAlarmStatesResponse")
public class GetAlarmStatesResponse {
    @XmlElement(name = "AlarmStates")
    protected String alarmStates;

    public String getAlarmStates() {
        return alarmStates;
    }
}
