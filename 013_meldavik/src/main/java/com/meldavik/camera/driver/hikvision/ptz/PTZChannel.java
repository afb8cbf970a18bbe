package com.meldavik.camera.driver.hikvision.ptz;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * One ISAPI PTZ channel and the video input it moves.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PTZChannel {
    @JacksonXmlProperty(localName = "id")
    private int id;
    @JacksonXmlProperty(localName = "enabled")
    private boolean enabled;
    @JacksonXmlProperty(localName = "videoInputID")
    private int videoInputId;
    @JacksonXmlProperty(localName = "panSupport")
    private Boolean panSupported;
    @JacksonXmlProperty(localName = "tiltSupport")
    private Boolean tiltSupported;
    @JacksonXmlProperty(localName = "zoomSupport")
    private Boolean zoomSupported;

    public int getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getVideoInputId() {
        return videoInputId;
    }

    public Optional<Boolean> getIsPanSupported() {
        return Optional.ofNullable(panSupported);
    }

    public Optional<Boolean> getIsTiltSupported() {
        return Optional.ofNullable(tiltSupported);
    }

    public Optional<Boolean> getIsZoomSupported() {
        return Optional.ofNullable(zoomSupported);
    }
}
