package com.meldavik.schemas.onvif.advancedanalytics._1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Whether a line counter counts crossings in one direction (one total) or in both directions
 * (a left and a right count).
 */
@XmlType(name = "LineCounterType")
@XmlEnum
public enum LineCounterType {

    @XmlEnumValue("UniDirectional")
    UNI_DIRECTIONAL,

    @XmlEnumValue("BiDirectional")
    BI_DIRECTIONAL
}
