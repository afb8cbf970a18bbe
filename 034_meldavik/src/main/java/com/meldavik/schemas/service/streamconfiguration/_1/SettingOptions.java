package com.meldavik.schemas.service.streamconfiguration._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SettingOptions", propOrder = {"name", "intRange", "stringEnumeration", "decimalEnumeration", "resolutionEnumeration"})
public class SettingOptions {
    @XmlElement(name = "Name")
    protected String name;
    @XmlElement(name = "IntRange")
    protected IntRange intRange;
    @XmlElement(name = "StringEnumeration")
    protected StringEnumeration stringEnumeration;
    @XmlElement(name = "DecimalEnumeration")
    protected DecimalEnumeration decimalEnumeration;
    @XmlElement(name = "ResolutionEnumeration")
    protected ResolutionEnumeration resolutionEnumeration;

    public String getName() {
        return name;
    }

    public IntRange getIntRange() {
        return intRange;
    }

    public StringEnumeration getStringEnumeration() {
        return stringEnumeration;
    }

    public DecimalEnumeration getDecimalEnumeration() {
        return decimalEnumeration;
    }

    public ResolutionEnumeration getResolutionEnumeration() {
        return resolutionEnumeration;
    }
}
