package com.meldavik.schemas.onvif.smartcompression._2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SmartCompressionLevel")
@XmlEnum
public enum SmartCompressionLevel {

    @XmlEnumValue("Off")
    OFF("Off"),
    @XmlEnumValue("Low")
    LOW("Low"),
    @XmlEnumValue("Medium")
    MEDIUM("Medium"),
    @XmlEnumValue("High")
    HIGH("High");

    private final String value;

    SmartCompressionLevel(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static SmartCompressionLevel fromValue(String v) {
        for (SmartCompressionLevel c : values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }
}
