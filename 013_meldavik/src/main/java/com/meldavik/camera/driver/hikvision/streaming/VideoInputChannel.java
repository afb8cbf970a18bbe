package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * One video input (sensor) of an ISAPI device.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VideoInputChannel {
    @JacksonXmlProperty(localName = "id")
    private int id;

    public int getId() {
        return id;
    }
}
