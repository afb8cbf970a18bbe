/*
 * Replays recorded ONVIF audio for a device by building on the shared replay control, which owns
 * the RTSP session, the range header and the time filter. Callers set a forward-only play range,
 * and the track's RTP packets pass through a depacketizer that groups frames by RTP timestamp. The
 * sink then hands each frame, with its time converted from camera to recorder time, to whichever
 * audio receiver is currently registered. The receiver field is shared between the registration
 * methods and the sink and is guarded by the inherited receiver lock. Format, sample rate and
 * sample size are derived from the device's audio attributes.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.PlaybackRtpClock;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.DiagnosticContext;

import io.netty.buffer.ByteBuf;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.onvif.ver10.schema.AudioAttributes;

/**
 * Implementation of Onvif Replay audio class
 */
class OnvifProfileGAudioReplayControl extends OnvifProfileGReplayControl implements AudioDataSource, ReplayControl {

    /**
     * The audio encoding config for this channel
     */
    private final AudioAttributes audioEncoderConfiguration;

    /**
     * The mime type that is returned when this channel is requested
     */
    private final MediaType audioMimeType;

    /**
     * The current receiver of audio data
     */
    private Optional<AudioReceiver> rtpReceiver = Optional.empty();

    /**
     * Constructor
     *
     * @param uri         uri for basic replay uri
     * @param credentials optional credentials for device
     * @param initialTime initial time that we will setup for start of replay
     * @param encoderConfig encoding configuration
     * @param audioMimeType type of audio
     * @param deviceTimeDifference clock offset to camera
     * @param supportsRtspInterleaved true if device supports RTSP interleaved RTP
     */
    public OnvifProfileGAudioReplayControl(URI uri, Optional<Credentials> credentials, DateTime initialTime,
                                           AudioAttributes encoderConfig, MediaType audioMimeType,
                                           AtomicInteger deviceTimeDifference, boolean supportsRtspInterleaved) {
        super(uri, credentials, deviceTimeDifference, supportsRtspInterleaved);
        this.audioEncoderConfiguration = encoderConfig;
        this.audioMimeType = audioMimeType;
        init(initialTime);
    }

    @Override
    public void setPlayRange(DateTime rangeStart, Optional<DateTime> rangeEnd) {
        if (rangeEnd.isPresent()) {
            Optional<DateTime> rangeEndForCamera = Optional.of(recorderToCameraTime(rangeEnd.get()));
            this.rangeHeader = Range.fromParts(recorderToCameraTime(rangeStart),
                rangeEndForCamera.get().plusSeconds(1));
            timeFilter.setStartAndEndTimes(Optional.empty(), rangeEndForCamera);
        } else {
            this.rangeHeader = Range.fromStartTime(recorderToCameraTime(rangeStart));
            timeFilter.setStartAndEndTimes(Optional.empty(), Optional.empty());
        }
        sentRange = false;
    }

    @Override
    public void setPlayDirection(PlayDirection direction) {
        // Any direction other than forward throws IllegalArgumentException.
        Preconditions.checkArgument(direction == PlayDirection.FORWARD, "Cannot replay audio in reverse");
    }

    @Override
    public void setIFrameInterval(int intervalMilliSeconds) {
        // Only zero or negative intervals are accepted; a positive interval throws
        // IllegalArgumentException.
        Preconditions.checkArgument(intervalMilliSeconds <= 0, "Cannot replay audio with interval");
    }

    @Override
    public AudioFormat getAudioFormat() {
        // The null check must come before the switch, because switching on a null string throws
        // NullPointerException.
        if (audioEncoderConfiguration.getEncoding() == null) {
            return AudioFormat.PCMU;
        }

        switch (audioEncoderConfiguration.getEncoding()) {
            case "G711", "audio/G711-0":
                return AudioFormat.PCMU;
            case "G726", "audio/G726-16":
                return AudioFormat.G726;
            case "AAC", "audio/vnd.dolby.heaac.1", "audio/vnd.dolby.heaac.2":
                return AudioFormat.AAC;
            // Any unrecognised encoding name falls back to PCMU, the same as a missing one.
            default:
                return AudioFormat.PCMU;
        }
    }

    @Override
    public int getSampleRate() {
        return audioEncoderConfiguration.getSamplerate();
    }

    @Override
    public int getSampleSize() {
        // Integer division of bitrate by sample rate, for example 64000 / 8000 gives 8; when the
        // bitrate is absent the result defaults to 8.
        return Optional.ofNullable(audioEncoderConfiguration.getBitrate())
            .map(bitrate -> bitrate / audioEncoderConfiguration.getSamplerate()).orElse(8);
    }

    @Override
    public int getNumberOfChannels() {
        // Always reports mono regardless of the device configuration.
        return 1;
    }

    @Override
    public void setAudioReceiver(AudioReceiver audioReceiver) {
        // The receiver is swapped under the same lock the sink holds while delivering a frame, so
        // a frame is never delivered halfway through a swap; the lock is released when the try
        // block closes the resource.
        try (Resource unused = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.of(audioReceiver);
        }
    }

    @Override
    public Optional<AudioReceiver> getAudioReceiver() {
        return rtpReceiver;
    }

    @Override
    public void clearAudioReceiver() {
        try (Resource unused = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.empty();
        }
    }

    @Override
    public DiagnosticContext getDiagnosticContext() {
        return new DiagnosticContext("onvif.edge.audio", getId()).put("uri", rtspUri);
    }

    @Override
    protected MediaType getMediaType() {
        return audioMimeType;
    }

    @Override
    protected Sink createSink() {
        return new RTPSink();
    }

    @Override
    protected Transform createTransform(RtspControlUri trackUri) {
        // Frames are delimited by changes in RTP timestamp, and the playback clock supplies the
        // time reference that the sink later reads from each buffer.
        return MediaDepacketizer.builder(trackUri.getMediaType())
            .withFrameStartDetector(MediaDepacketizer.timestampDemarcator())
            .withClock(new PlaybackRtpClock())
            .build();
    }

    /**
     * Sink method for RTP packets. Send these out to the RTP receiver
     */
    protected final class RTPSink implements Sink {

        @Override
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            // With no receiver registered the frame is dropped, yet true is still returned, so the
            // pipeline keeps running without a listener.
            try (Resource unused = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
                if (rtpReceiver.isPresent()) {
                    AudioReceiver receiver = rtpReceiver.get();
                    ByteBuf internalBuffer = rtpBuffer.getBufferForRead();
                    AudioData audioData = new AudioData()
                        .setData(internalBuffer.nioBuffer())
                        .setDateTime(cameraToRecorderTime(rtpBuffer.getTimeReferenceOpt().get()));

                    receiver.newDataFrame(audioData);
                }
            }

            return true;
        }

        @Override
        public void stop() {
            // Nothing
        }
    }
}
