package com.meldavik.camera.driver.fake;

import com.meldavik.camera.driver.api.AudioInputDevice;

/**
 * The microphone of a fake device, carrying the audio track of the fake driver's source.
 */
class FakeAudioInputDevice extends AudioInputDevice {

    FakeAudioInputDevice(Builder builder) {
        super(builder);
    }

    static Builder newBuilder() {
        return new Builder();
    }

    static class Builder extends AudioInputDevice.BaseBuilder<Builder> {
    }
}
