package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GET /ISAPI/Streaming/channels (StreamingChannelList).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamingChannels {
    @JacksonXmlProperty(localName = "StreamingChannel")
    private List<StreamingChannel> channels = new ArrayList<>();

    public List<StreamingChannel> getChannels() {
        return channels == null ? new ArrayList<>() : channels;
    }
}
