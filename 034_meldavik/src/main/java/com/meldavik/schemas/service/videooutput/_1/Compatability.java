package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Compatability", propOrder = {"resolution"})
public class Compatability {
    @XmlElement(name = "Resolution")
    protected Resolution resolution;

    public Resolution getResolution() {
        return resolution;
    }
}
