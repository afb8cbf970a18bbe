package com.meldavik.schemas.onvif.advancedanalytics._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A line counter's count: the counted value, and the correction applied to it since it was last
 * reset (absent when none).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectLineCountType", propOrder = {"value"})
public class ObjectLineCountType {

    @XmlValue
    protected int value;

    @XmlAttribute(name = "Correction")
    protected Integer correction;

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public Integer getCorrection() {
        return correction;
    }

    public void setCorrection(Integer correction) {
        this.correction = correction;
    }
}
