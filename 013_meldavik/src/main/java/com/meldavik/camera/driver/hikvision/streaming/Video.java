package com.meldavik.camera.driver.hikvision.streaming;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.Optional;

/**
 * The Video part of an ISAPI streaming channel. Bit rates are in kbps; maxFrameRate is given in
 * hundredths of a frame per second (2500 = 25 fps).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Video {
    @JacksonXmlProperty(localName = "videoInputChannelID")
    private int videoInputChannelId;
    @JacksonXmlProperty(localName = "videoCodecType")
    private VideoCodecType codec;
    @JacksonXmlProperty(localName = "videoResolutionWidth")
    private int resolutionWidth;
    @JacksonXmlProperty(localName = "videoResolutionHeight")
    private int resolutionHeight;
    @JacksonXmlProperty(localName = "videoQualityControlType")
    private VideoQualityControlType bitrateType;
    @JacksonXmlProperty(localName = "constantBitRate")
    private Integer constantBitrate;
    @JacksonXmlProperty(localName = "vbrUpperCap")
    private Integer vbrUpperCapability;
    @JacksonXmlProperty(localName = "maxFrameRate")
    private int maxFrameRate;

    public int getVideoInputChannelId() {
        return videoInputChannelId;
    }

    public VideoCodecType getCodec() {
        return codec;
    }

    public int getResolutionWidth() {
        return resolutionWidth;
    }

    public int getResolutionHeight() {
        return resolutionHeight;
    }

    public Optional<VideoQualityControlType> getBitrateType() {
        return Optional.ofNullable(bitrateType);
    }

    public Optional<Integer> getConstantBitrate() {
        return Optional.ofNullable(constantBitrate);
    }

    public Optional<Integer> getVbrUpperCapability() {
        return Optional.ofNullable(vbrUpperCapability);
    }

    /**
     * In frames per second.
     */
    public float getMaxFramerate() {
        return maxFrameRate / 100f;
    }
}
