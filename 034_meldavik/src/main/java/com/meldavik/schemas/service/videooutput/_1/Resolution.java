package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Resolution", propOrder = {"width", "height"})
public class Resolution {
    @XmlElement(name = "Width")
    protected Long width;
    @XmlElement(name = "Height")
    protected Long height;

    public Long getWidth() {
        return width;
    }

    public Long getHeight() {
        return height;
    }
}
