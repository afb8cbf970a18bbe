package com.meldavik.schemas.onvif.media._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The video encoder configurations that share one encoder (one stream of the camera).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "VideoEncoderGroup", propOrder = {"videoEncoderReference"})
public class VideoEncoderGroup {

    @XmlElement(name = "VideoEncoderReference")
    protected List<VideoEncoderReference> videoEncoderReference;

    public List<VideoEncoderReference> getVideoEncoderReference() {
        if (videoEncoderReference == null) {
            videoEncoderReference = new ArrayList<>();
        }
        return videoEncoderReference;
    }
}
