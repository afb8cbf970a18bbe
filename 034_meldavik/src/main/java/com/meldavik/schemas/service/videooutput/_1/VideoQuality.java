package com.meldavik.schemas.service.videooutput._1;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoQuality", propOrder = {"format", "bitrate", "framerate", "customResWidth", "customResHeight", "gop"})
public class VideoQuality {
    @XmlElement(name = "Format")
    protected String format;
    @XmlElement(name = "Bitrate")
    protected Integer bitrate;
    @XmlElement(name = "Framerate")
    protected BigDecimal framerate;
    @XmlElement(name = "CustomResWidth")
    protected Long customResWidth;
    @XmlElement(name = "CustomResHeight")
    protected Long customResHeight;
    @XmlElement(name = "Gop")
    protected Integer gop;

    public String getFormat() {
        return format;
    }

    public void setFormat(String value) {
        this.format = value;
    }

    public Integer getBitrate() {
        return bitrate;
    }

    public void setBitrate(Integer value) {
        this.bitrate = value;
    }

    public BigDecimal getFramerate() {
        return framerate;
    }

    public void setFramerate(BigDecimal value) {
        this.framerate = value;
    }

    public Long getCustomResWidth() {
        return customResWidth;
    }

    public void setCustomResWidth(Long value) {
        this.customResWidth = value;
    }

    public Long getCustomResHeight() {
        return customResHeight;
    }

    public void setCustomResHeight(Long value) {
        this.customResHeight = value;
    }

    public void setGop(Integer value) {
        this.gop = value;
    }
}
