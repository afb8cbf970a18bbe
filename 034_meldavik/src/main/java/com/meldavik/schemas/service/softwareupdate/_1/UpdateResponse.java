package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"updating"})
@XmlRootElement(name = "UpdateResponse")
public class UpdateResponse {
    @XmlElement(name = "Updating")
    protected int updating;

    public int getUpdating() {
        return updating;
    }
}
