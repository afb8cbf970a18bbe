package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntRange", propOrder = {"minValue", "maxValue", "_default"})
public class IntRange {
    @XmlElement(name = "MinValue")
    protected Integer minValue;
    @XmlElement(name = "MaxValue")
    protected Integer maxValue;
    @XmlElement(name = "Default")
    protected Integer _default;

    public Integer getMinValue() {
        return minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public Integer getDefault() {
        return _default;
    }
}
