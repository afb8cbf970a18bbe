package com.meldavik.schemas.onvif.advancedanalytics._1;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The kind of object an analytic zone or event is about.
 */
@XmlType(name = "ObjectType")
@XmlEnum
public enum ObjectType {
    @XmlEnumValue("Person")
    PERSON,
    @XmlEnumValue("Vehicle")
    VEHICLE,
    @XmlEnumValue("Unknown")
    UNKNOWN
}
