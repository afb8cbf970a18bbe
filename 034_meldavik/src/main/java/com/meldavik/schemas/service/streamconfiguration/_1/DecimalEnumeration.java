package com.meldavik.schemas.service.streamconfiguration._1;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DecimalEnumeration", propOrder = {"value"})
public class DecimalEnumeration {
    @XmlElement(name = "Value")
    protected List<BigDecimal> value;

    public List<BigDecimal> getValue() {
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }
}
