package com.meldavik.camera.driver.api;

import java.util.Optional;

/**
 * An audio stream, delivered frame by frame to an AudioReceiver.
 */
public interface AudioDataSource extends DataSource {

    @Override
    default DataSourceType getType() {
        return DataSourceType.AUDIO;
    }

    AudioFormat getAudioFormat();

    int getSampleRate();

    /**
     * Bits per sample; 0 for compressed formats that have none.
     */
    int getSampleSize();

    int getNumberOfChannels();

    void setAudioReceiver(AudioReceiver audioReceiver);

    Optional<AudioReceiver> getAudioReceiver();

    void clearAudioReceiver();
}
