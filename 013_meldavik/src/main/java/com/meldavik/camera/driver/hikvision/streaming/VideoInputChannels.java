package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GET /ISAPI/System/Video/inputs/channels (VideoInputChannelList).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInputChannels {
    @JacksonXmlProperty(localName = "VideoInputChannel")
    private List<VideoInputChannel> channels = new ArrayList<>();

    public List<VideoInputChannel> getChannels() {
        return channels == null ? new ArrayList<>() : channels;
    }
}
