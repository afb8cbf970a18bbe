/*
 * Video replay over the shared RTSP session logic. Its constructor runs init at once, so tracks
 * are set up when the object is built. Each track pipeline parses the ONVIF playback RTP extension
 * to stamp packets with recorder time and a 1-based track number, and RTPSink then forwards them
 * to the registered RTPReceiver under rtpReceiverLock. setPlayRange, setPlayDirection and
 * setIFrameInterval only change base fields that the next resume reads. Only RTP delivery works;
 * the VideoReceiver methods throw.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.stargate.media.util.RtspControlUri.ControlType;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.DiagnosticContext;

import io.netty.buffer.ByteBuf;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnvifProfileGVideoReplayControl extends OnvifProfileGReplayControl implements VideoDataSource, ReplayControl {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileGVideoReplayControl.class);

    private final VideoEncoderConfiguration videoEncoderConfiguration;

    /**
     * Replaced only while holding rtpReceiverLock. While it is empty, the sink drops packets and
     * still reports success.
     */
    private Optional<RTPReceiver> rtpReceiver = Optional.empty();


    private class OnvifHeaderParser extends AbstractTransform {

        /**
         * Time from the last ONVIF header. Packets without a header inherit it, and those arriving
         * before the first header are rejected.
         */
        private DateTime frameTime = null;
        private final int track;

        public OnvifHeaderParser(int track) {
            this.track = track;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            // Decodes from a slice so the buffer passed on keeps its read position.
            RtpPacket packet = RtpPacket.decode(rtpBuffer.getBufferForRead().slice());
            // Only an extension with this profile value is decoded as an ONVIF playback header;
            // other packets reuse the previous frame time.
            if (packet.hasExtension() && packet.extensionHeaderData() == 0xABAC) {
                OnvifPlaybackRtpHeader onvifHdr = OnvifPlaybackRtpHeader.decode(packet.extensionData());
                frameTime = cameraToRecorderTime(onvifHdr.getTime());
                // Combined with |=, so once any track reports the end bit the flag stays set for
                // the session.
                endBitReceived |= onvifHdr.isEBitSet();
                LOG.debug("ONVIF header {} {}", onvifHdr.getTime(), endBitReceived);
            } else if (frameTime == null) {
                return false; // can't determine time until first ONVIF header received
            }
            LOG.debug("Recv packet {} {}", frameTime, packet.data().readableBytes());
            // Every packet pushed on carries a time reference, which RTPSink relies on when it
            // calls get().
            rtpBuffer.setTimeReference(frameTime);
            rtpBuffer.setChannel((byte) track);
            return pushBuffer(rtpBuffer);
        }
    }

    /**
     * This class takes wraps the existing {@link RTPReceiver} functionality
     * of the driver into a {@link com.meldavik.stargate.media.pipeline.Sink} and attaches
     * it to a pipeline.
     */
    @SuppressWarnings("PMD.EmptyMethodInAbstractClassShouldBeAbstract")
    protected final class RTPSink implements Sink {
        @Override
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            // Held while delivering so that a receiver being swapped or cleared never sees a
            // packet mid-change.
            try (Resource locked = rtpReceiverLock.tryLock(1, TimeUnit.SECONDS)) {
                if (rtpReceiver.isPresent()) {
                    RTPReceiver receiver = rtpReceiver.get();
                    ByteBuf buf = rtpBuffer.getBufferForRead();
                    RTPPacket frame = RTPPacket.builder()
                            .data(buf.nioBuffer())
                            .dateTime(rtpBuffer.getTimeReferenceOpt().get())
                            .trackNumber((int) rtpBuffer.getChannel())
                            .build();
                    receiver.newRTPPacket(frame);
                }
            }
            // Returns true even without a receiver so the pipeline keeps flowing.
            return true;
        }

        @SuppressWarnings("PMD.UselessOverridingMethod")
        @Override
        public void stop() {
            // overriding to show that it's intentional
        }
    }

    public OnvifProfileGVideoReplayControl(URI uri, Optional<Credentials> credentials, DateTime initialTime,
                    VideoEncoderConfiguration encoderConfig, AtomicInteger deviceTimeOffset,
                    boolean supportsRtspInterleaved) {
        super(uri, credentials, deviceTimeOffset, supportsRtspInterleaved);
        // Assigned before init because init calls getMediaType, which reads this field.
        this.videoEncoderConfiguration = encoderConfig;
        init(initialTime);
    }

    @Override
    public void setPlayRange(DateTime startTime, Optional<DateTime> endTimeOpt) {
        if (endTimeOpt.isPresent()) {
            DateTime cameraEndTime = recorderToCameraTime(endTimeOpt.get());
            rangeHeader = Range.fromParts(recorderToCameraTime(startTime),
                            cameraEndTime.plus(Math.max(intervalMilliSeconds, 1000)));
            // The filter gets the end time in recorder time, which is the clock the header parser
            // stamps on frames.
            timeFilter.setStartAndEndTimes(Optional.empty(), endTimeOpt);
        } else {
            rangeHeader = Range.fromStartTime(recorderToCameraTime(startTime));
            timeFilter.setStartAndEndTimes(Optional.empty(), Optional.empty());
        }
        // Makes the next resume send the new Range and Immediate headers.
        sentRange = false;
    }

    @Override
    public void setPlayDirection(PlayDirection direction) {
        scale = direction == PlayDirection.FORWARD ? 1.0d : -1.0d;
    }

    @Override
    public void setIFrameInterval(int intervalMilliSeconds) {
        // Takes effect only on the next PLAY, since resume builds the Frames header from this
        // value.
        this.intervalMilliSeconds = intervalMilliSeconds;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return videoEncoderConfiguration;
    }

    @Override
    public void setVideoReceiver(VideoReceiver receiver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<VideoReceiver> getVideoReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearVideoReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isRTPSupported() {
        return true;
    }

    @Override
    public void setRTPReceiver(RTPReceiver receiver) {
        // Waits up to 10 s for the lock, longer than the sink's 1 s wait while delivering packets.
        try (Resource locked = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.of(receiver);
        }
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        return rtpReceiver;
    }

    @Override
    public void clearRTPReceiver() {
        try (Resource locked = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.empty();
        }
    }

    @Override
    public Optional<String> getSourceParameters(int trackNumber) {
        // trackNumber is 1-based and picks the nth video track in controlUris order; for example,
        // 1 returns the fmtp of the first video track.
        return controlUris.values().stream()
                .filter(r -> r.getControlType() == ControlType.TRACK)
                .filter(r -> r.getMediaType().is(MediaType.ANY_VIDEO_TYPE))
                .collect(Collectors.toList()).get(trackNumber - 1).getFmtp();
    }

    @Override
    public int getNumberOfTracks() {
        // One pipeline per set-up track, so tracks that failed SETUP or did not match the media
        // type are not counted.
        return pipes.size();
    }

    @Override
    public DiagnosticContext getDiagnosticContext() {
        return new DiagnosticContext("onvif.edge.video", getId()).put("uri", rtspUri);
    }

    @Override
    protected MediaType getMediaType() {
        return videoEncoderConfiguration.getFormat().getMediaType();
    }

    @Override
    protected Sink createSink() {
        return new RTPSink();
    }

    @Override
    protected Transform createTransform(RtspControlUri trackUri) {
        // Called before the pipeline is added, so the first track gets 1, matching the 1-based
        // numbering used by getSourceParameters.
        return new OnvifHeaderParser(pipes.size() + 1);
    }
}
