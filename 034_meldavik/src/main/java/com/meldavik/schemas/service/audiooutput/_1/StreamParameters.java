package com.meldavik.schemas.service.audiooutput._1;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StreamParameters", propOrder = {"audioQuality", "streamSession"})
public class StreamParameters {
    @XmlElement(name = "AudioQuality")
    protected AudioQuality audioQuality;
    @XmlElement(name = "StreamSession")
    protected StreamSession streamSession;

    public AudioQuality getAudioQuality() {
        return audioQuality;
    }

    public StreamSession getStreamSession() {
        return streamSession;
    }

    public void setStreamSession(StreamSession value) {
        this.streamSession = value;
    }
}
