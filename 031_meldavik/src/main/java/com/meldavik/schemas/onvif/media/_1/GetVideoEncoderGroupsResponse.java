package com.meldavik.schemas.onvif.media._1;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"videoEncoderGroup"})
@XmlRootElement(name = "GetVideoEncoderGroupsResponse")
public class GetVideoEncoderGroupsResponse {

    @XmlElement(name = "VideoEncoderGroup")
    protected List<VideoEncoderGroup> videoEncoderGroup;

    public List<VideoEncoderGroup> getVideoEncoderGroup() {
        if (videoEncoderGroup == null) {
            videoEncoderGroup = new ArrayList<>();
        }
        return videoEncoderGroup;
    }
}
