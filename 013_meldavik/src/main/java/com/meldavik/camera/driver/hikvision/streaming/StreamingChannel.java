package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * One ISAPI streaming channel (e.g. 101 = input 1, main stream; 102 = input 1, sub stream).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamingChannel {
    @JacksonXmlProperty(localName = "id")
    private int id;
    @JacksonXmlProperty(localName = "Video")
    private Video video;

    public int getId() {
        return id;
    }

    public Optional<Video> getVideo() {
        return Optional.ofNullable(video);
    }
}
