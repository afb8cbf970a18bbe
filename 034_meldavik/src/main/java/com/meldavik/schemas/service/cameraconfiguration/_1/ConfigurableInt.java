package com.meldavik.schemas.service.cameraconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurableInt", propOrder = {"value", "configurable"})
public class ConfigurableInt {
    @XmlElement(name = "Value")
    protected Integer value;
    @XmlElement(name = "Configurable")
    protected Integer configurable;

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public void setConfigurable(Integer value) {
        this.configurable = value;
    }
}
