package com.meldavik.camera.driver.meldavik;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.AudioInputDevice;

import java.util.Optional;

/**
 * The audio input of a Meldavik camera: the camera's audio data sources, with the id the camera's AudioOutput service
 * had in older versions (device UDN and service id).
 */
public class MeldavikAudioInputDevice extends AudioInputDevice {
    private final String legacyDataSourceId;

    private MeldavikAudioInputDevice(Builder builder) {
        super(builder);
        this.legacyDataSourceId = builder.legacyDataSourceId;
    }

    @Override
    public Optional<String> getMeldavikLegacyId() {
        return Optional.ofNullable(legacyDataSourceId);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends AudioInputDevice.BaseBuilder<Builder> {
        private String legacyDataSourceId;

        public Builder withLegacyDataSourceId(String legacyDataSourceId) {
            this.legacyDataSourceId = legacyDataSourceId;
            return this;
        }

        public MeldavikAudioInputDevice build() {
            Preconditions.checkState(id != null, "Id must be set");
            return new MeldavikAudioInputDevice(this);
        }
    }
}
