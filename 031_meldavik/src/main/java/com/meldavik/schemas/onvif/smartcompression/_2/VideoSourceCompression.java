package com.meldavik.schemas.onvif.smartcompression._2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The smart compression level of one video source.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoSourceCompression", propOrder = {"level"})
public class VideoSourceCompression {

    @XmlElement(name = "Level", required = true)
    protected SmartCompressionLevel level;
    @XmlAttribute(name = "token", required = true)
    protected String token;

    public SmartCompressionLevel getLevel() {
        return level;
    }

    public String getToken() {
        return token;
    }
}
