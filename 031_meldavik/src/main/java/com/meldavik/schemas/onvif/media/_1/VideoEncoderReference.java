package com.meldavik.schemas.onvif.media._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderReference")
public class VideoEncoderReference {

    @XmlAttribute(name = "Token", required = true)
    protected String token;
    @XmlAttribute(name = "Primary")
    protected Boolean primary;

    public String getToken() {
        return token;
    }

    /**
     * An absent Primary attribute counts as false.
     */
    public boolean isPrimary() {
        return primary != null && primary;
    }
}
