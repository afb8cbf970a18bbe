package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of GET /ISAPI/PTZCtrl/channels (PTZChannelList); empty for a device without PTZ.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZChannels {
    @JacksonXmlProperty(localName = "PTZChannel")
    private List<PTZChannel> channels = new ArrayList<>();

    public List<PTZChannel> getChannels() {
        return channels == null ? new ArrayList<>() : channels;
    }
}
