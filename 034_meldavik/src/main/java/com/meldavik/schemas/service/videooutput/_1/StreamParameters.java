package com.meldavik.schemas.service.videooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamParameters", propOrder = {"videoQuality", "compatability", "streamSession"})
public class StreamParameters {
    @XmlElement(name = "VideoQuality")
    protected VideoQuality videoQuality;
    @XmlElement(name = "Compatability")
    protected Compatability compatability;
    @XmlElement(name = "StreamSession")
    protected StreamSession streamSession;

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(VideoQuality value) {
        this.videoQuality = value;
    }

    public Compatability getCompatability() {
        return compatability;
    }

    public StreamSession getStreamSession() {
        return streamSession;
    }

    public void setStreamSession(StreamSession value) {
        this.streamSession = value;
    }
}
