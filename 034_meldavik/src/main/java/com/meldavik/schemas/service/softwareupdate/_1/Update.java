package com.meldavik.schemas.service.softwareupdate._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"modelName", "manifestURL", "updateURL", "backoffInterval"})
@XmlRootElement(name = "Update")
public class Update {
    @XmlElement(name = "ModelName")
    protected String modelName;
    @XmlElement(name = "ManifestURL")
    protected String manifestURL;
    @XmlElement(name = "UpdateURL")
    protected String updateURL;
    @XmlElement(name = "BackoffInterval")
    protected Integer backoffInterval;

    public void setModelName(String value) {
        this.modelName = value;
    }

    public void setManifestURL(String value) {
        this.manifestURL = value;
    }

    public void setUpdateURL(String value) {
        this.updateURL = value;
    }

    public void setBackoffInterval(Integer value) {
        this.backoffInterval = value;
    }
}
