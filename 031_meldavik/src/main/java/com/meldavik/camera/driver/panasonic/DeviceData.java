package com.meldavik.camera.driver.panasonic;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.DeviceTypeEnum;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.util.Parameters;
import com.meldavik.vms.util.network.Host;

import java.util.function.Function;

/**
 * What the driver learned about one camera: its host, kind, audio inputs, RTSP port, the device
 * information the camera reported (getinfo) and how to get the resolutions a video format offers.
 */
public class DeviceData {

    private final Host host;
    private final int audioInputs;
    private final DeviceTypeEnum deviceType;
    private final Parameters parameters;
    private final int rtspPort;
    private final Function<VideoFormat, ImmutableList<Resolution>> supportedResFunction;

    private DeviceData(Builder builder) {
        this.host = builder.host;
        this.audioInputs = builder.audioInputs;
        this.deviceType = builder.deviceType;
        this.parameters = builder.parameters;
        this.rtspPort = builder.rtspPort;
        this.supportedResFunction = builder.supportedResFunction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Host getHost() {
        return host;
    }

    public int getAudioInputs() {
        return audioInputs;
    }

    public DeviceTypeEnum getDeviceType() {
        return deviceType;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public int getRtspPort() {
        return rtspPort;
    }

    public ImmutableList<Resolution> getSupportedResolutions(VideoFormat format) {
        return supportedResFunction.apply(format);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("host", host).add("deviceType", deviceType)
                .add("audioInputs", audioInputs).add("rtspPort", rtspPort).toString();
    }

    public static class Builder {
        private Host host;
        private int audioInputs;
        private DeviceTypeEnum deviceType;
        private Parameters parameters;
        private int rtspPort;
        private Function<VideoFormat, ImmutableList<Resolution>> supportedResFunction;

        public Builder withHost(Host host) {
            this.host = host;
            return this;
        }

        public Builder withAudioInputs(int audioInputs) {
            this.audioInputs = audioInputs;
            return this;
        }

        public Builder withDeviceType(DeviceTypeEnum deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        public Builder withParameters(Parameters parameters) {
            this.parameters = parameters;
            return this;
        }

        public Builder withRtspPort(int rtspPort) {
            this.rtspPort = rtspPort;
            return this;
        }

        public Builder withSupportedResFunction(Function<VideoFormat, ImmutableList<Resolution>> supportedResFunction) {
            this.supportedResFunction = supportedResFunction;
            return this;
        }

        public DeviceData build() {
            return new DeviceData(this);
        }
    }
}
