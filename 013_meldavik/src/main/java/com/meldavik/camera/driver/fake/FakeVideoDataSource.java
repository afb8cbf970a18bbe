/*
 * Adapts a media pipeline Source into a VideoDataSource for the fake driver. The constructor
 * attaches an inner sink and starts the source. Each buffer the sink receives is forwarded as one
 * VideoFrame per track to whichever VideoReceiver is currently set, and frames arriving while no
 * receiver is set are dropped. RTP, multicast and streaming URIs are reported as unsupported or
 * empty. The lifecycle methods other than close() do nothing, and close() stops the underlying
 * source.
 */
package com.meldavik.camera.driver.fake;

import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeVideoDataSource implements VideoDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(FakeVideoDataSource.class);

    private String id;
    private String fmtp;

    /**
     * Starts empty, so buffers that arrive right after construction are dropped until
     * setVideoReceiver supplies a receiver.
     */
    private Optional<VideoReceiver> videoReceiver = Optional.empty();
    private int trackCount;
    private VideoEncoderConfiguration encoderConfig;
    private Source source;

    class VideoFrameSink implements Sink {
        /**
         * Always returns true, whether frames were forwarded, dropped for lack of a receiver, or a
         * receiver threw. A RuntimeException from downstream is logged and swallowed, so one bad
         * delivery does not propagate back into the pipeline source.
         */
        @Override
        public boolean writeBuffer(WrappedBuffer frameBuffer) {
            synchronized (videoReceiver) {
                try {
                    if (videoReceiver.isPresent()) {
                        VideoReceiver receiver = videoReceiver.get();
                        // Tracks are numbered 1 through trackCount. Each copy gets its own
                        // view of the frame's bytes, so reading one does not move the others. A
                        // trackCount of 0 or less sends nothing.
                        for (int i = 1; i <= trackCount; i++) {
                            // Each frame carries the buffer's own time reference, falling back to
                            // the current time when the buffer has none. As a result, the tracks
                            // built from one buffer are sure to share a timestamp only when the
                            // reference is present.
                            receiver.newDataFrame(VideoFrame.builder()
                                    .data(frameBuffer.getBufferForRead().nioBuffer())
                                    .dateTime(frameBuffer.getTimeReferenceOpt().orElseGet(DateTime::now))
                                    .track(i)
                                    .build());
                        }
                    }
                }
                catch (RuntimeException ex) {
                    LOG.warn("Caught ex from downstream:", ex);
                }
                return true;
            }
        }

        @Override
        public void stop() {

        }
    }

    /**
     * trackCount is assigned and the sink linked before src.start(), because the sink reads
     * trackCount as soon as buffers flow. id, fmtp and encoderConfig are set afterwards, since the
     * sink does not use them.
     */
    public FakeVideoDataSource(
            String id,
            Source src,
            VideoFormat videoFormat,
            String fmtp,
            int trackCount,
            int bitrate
    ) {
        this.source = src;
        LOG.info("Creating new fake video data source for {}", id);

        this.trackCount = trackCount;
        src.setLinkOut(new VideoFrameSink());
        src.start();

        this.id = id;
        this.fmtp = fmtp;
        // Frame rate and resolution are fixed at 30 fps and 1920x1080 whatever the source
        // delivers; only bitrate and format come from the caller.
        this.encoderConfig = VideoEncoderConfiguration.builder()
                .withBitsPerSecond(bitrate)
                .withFormat(videoFormat)
                .withFramesPerSecond(30.0f)
                .withResolution(1920, 1080)
                .build();

    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig;
    }

    @Override
    public synchronized void setVideoReceiver(VideoReceiver receiver) {
        videoReceiver = Optional.ofNullable(receiver);
    }

    @Override
    public synchronized Optional<VideoReceiver> getVideoReceiver() {
        return videoReceiver;
    }

    @Override
    public synchronized void clearVideoReceiver() {
        videoReceiver = Optional.empty();
    }

    @Override
    public boolean isRTPSupported() {
        return false;
    }

    @Override
    public void setRTPReceiver(RTPReceiver receiver) {
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        return Optional.empty();
    }

    @Override
    public void clearRTPReceiver() {
    }

    /**
     * Ignores trackNumber and returns the same fmtp for every track, or an empty Optional when
     * fmtp is null.
     */
    @Override
    public Optional<String> getSourceParameters(int trackNumber) {
        return Optional.ofNullable(fmtp);
    }

    @Override
    public int getNumberOfTracks() {
        return trackCount;
    }

    @Override
    public Optional<MulticastInformation> getMulticastConnectionInformation() {
        return Optional.empty();
    }

    @Override
    public void requestSynchronizationPoint() {

    }

    @Override
    public void initialize() {

    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * Package-private. It is the only method that stops the pipeline source started in the
     * constructor, since the public stop() does nothing.
     */
    void close() {
        this.source.stop();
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
