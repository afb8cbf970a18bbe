/*
 * Connects a media pipeline Source to an AudioReceiver. initialize() attaches an inner Sink to the
 * source and starts it. Every buffer the source writes is then wrapped as AudioData, with its
 * optional time reference, and passed to whichever receiver is set at that moment. The receiver
 * can be set, replaced or cleared at any time; while none is set, buffers are dropped but still
 * acknowledged. Format, sample rate and channel count are fixed at construction, and close() stops
 * the source.
 */
package com.meldavik.camera.driver.fake;

import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeAudioDataSource implements AudioDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(FakeAudioDataSource.class);

    private String id;
    private Source source;
    private Optional<AudioReceiver> audioReceiver = Optional.empty();

    private int audioChannels;
    private int audioSampleRate;
    private AudioFormat audioFormat;

    /**
     * Installed on the source by initialize(); writeBuffer runs once for each buffer the source
     * emits.
     */
    class AudioDataSink implements Sink {
        public boolean writeBuffer(WrappedBuffer frameBuffer) {
            synchronized (audioReceiver) {
                try {
                    if (audioReceiver.isPresent()) {
                        AudioReceiver receiver = audioReceiver.get();
                        // Exposes the readable bytes as an NIO buffer; a missing time reference
                        // becomes a null DateTime.
                        receiver.newDataFrame(new AudioData().setData(frameBuffer.getBufferForRead().nioBuffer())
                                                             .setDateTime(frameBuffer.getTimeReferenceOpt().orElse(null)));
                    }
                } catch (RuntimeException ex) {
                    // A RuntimeException from the receiver is logged here and not rethrown, so it
                    // never reaches the source that called writeBuffer.
                    LOG.warn("Caught exception from downstream :{}", ex);
                }
            }

            // Returns true whether a receiver was present, absent or threw.
            return true;
        }

        public void stop() {

        }
    }

    /**
     * A null id, audioFormat or src throws NullPointerException; sample rate and channel count are
     * stored without checks.
     */
    public FakeAudioDataSource(String id, Source src, AudioFormat audioFormat, int audioSampleRate, int audioChannels) {
        LOG.info("Creating new fake audio data source for {}", id);
        this.id = Objects.requireNonNull(id);

        this.audioSampleRate = audioSampleRate;
        this.audioFormat = Objects.requireNonNull(audioFormat);
        this.audioChannels = audioChannels;

        this.source = Objects.requireNonNull(src);
    }

    public String getId() {
        return id;
    }

    @Override
    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    @Override
    public int getSampleRate() {
        return audioSampleRate;
    }

    @Override
    public int getSampleSize() {
        // Sample size is not tracked and is reported as 0.
        return 0;
    }

    @Override
    public int getNumberOfChannels() {
        return audioChannels;
    }

    @Override
    public void setAudioReceiver(AudioReceiver audioReceiver) {
        // Passing null leaves the receiver empty, which has the same effect as clearAudioReceiver.
        this.audioReceiver = Optional.ofNullable(audioReceiver);
    }

    @Override
    public Optional<AudioReceiver> getAudioReceiver() {
        return this.audioReceiver;
    }

    @Override
    public void clearAudioReceiver() {
        this.audioReceiver = Optional.empty();
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void initialize() {
        // The sink is linked before start() so the first buffer the source emits already has
        // somewhere to go.
        source.setLinkOut(new AudioDataSink());
        source.start();
    }

    @Override
    public void start() { }

    @Override
    public void stop() {

    }

    /**
     * Package-private because FakeDeviceDriver.close() calls it; the interface start() and stop()
     * methods do nothing.
     */
    void close() {
       source.stop();
    }


    @Override
    public boolean isSessionHealthy() {
        return true;
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        return Collections.emptyList();
    }

}
