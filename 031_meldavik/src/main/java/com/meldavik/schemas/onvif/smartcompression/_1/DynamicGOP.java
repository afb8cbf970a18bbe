package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicGOP", propOrder = {"application", "enabled", "maxGOP"})
public class DynamicGOP {

    @XmlElement(name = "Application", required = true)
    protected ApplicationReference application;
    @XmlElement(name = "Enabled")
    protected boolean enabled;
    @XmlElement(name = "MaxGOP")
    protected Integer maxGOP;

    public ApplicationReference getApplication() {
        return application;
    }

    public void setApplication(ApplicationReference value) {
        this.application = value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public Integer getMaxGOP() {
        return maxGOP;
    }

    public void setMaxGOP(Integer value) {
        this.maxGOP = value;
    }
}
