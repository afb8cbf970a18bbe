package com.meldavik.schemas.onvif.smartcompression._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.onvif.ver10.schema.IntRange;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OverallCompressionOptions", propOrder = {"level"})
public class OverallCompressionOptions {

    @XmlElement(name = "Level", required = true)
    protected IntRange level;

    public IntRange getLevel() {
        return level;
    }
}
