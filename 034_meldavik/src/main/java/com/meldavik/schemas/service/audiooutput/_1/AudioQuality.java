package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AudioQuality", propOrder = {"format", "samplerate", "samplesize"})
public class AudioQuality {
    @XmlElement(name = "Format")
    protected String format;
    @XmlElement(name = "Samplerate")
    protected Integer samplerate;
    @XmlElement(name = "Samplesize")
    protected Integer samplesize;

    public String getFormat() {
        return format;
    }

    public Integer getSamplerate() {
        return samplerate;
    }

    public Integer getSamplesize() {
        return samplesize;
    }
}
