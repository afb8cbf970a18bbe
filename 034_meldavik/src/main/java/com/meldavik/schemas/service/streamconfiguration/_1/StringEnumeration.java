package com.meldavik.schemas.service.streamconfiguration._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StringEnumeration", propOrder = {"value"})
public class StringEnumeration {
    @XmlElement(name = "Value")
    protected List<String> value;

    public List<String> getValue() {
        if (value == null) {
            value = new ArrayList<>();
        }
        return value;
    }
}
