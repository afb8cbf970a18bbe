package com.meldavik.schemas.onvif.smartcompression._2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The dynamic GOP setting of one video encoder configuration (named by its token).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DynamicGOP", propOrder = {"enabled", "minGOP", "maxGOP"})
public class DynamicGOP {

    @XmlElement(name = "Enabled")
    protected boolean enabled;
    @XmlElement(name = "MinGOP")
    protected Integer minGOP;
    @XmlElement(name = "MaxGOP")
    protected Integer maxGOP;
    @XmlAttribute(name = "token", required = true)
    protected String token;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public Integer getMinGOP() {
        return minGOP;
    }

    public Integer getMaxGOP() {
        return maxGOP;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String value) {
        this.token = value;
    }
}
