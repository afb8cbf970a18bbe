/*
 * Adapts a camera driver DataSource into a media pipeline source whose output is RTP buffers
 * passed to pushBuffer. The constructor initializes the source, stopping it again if that throws.
 * start attaches one receiver chosen by source type. RTP-capable video and metadata get
 * InnerRtpReceiver, which rewrites payload type and SSRC in place. Frame-based video gets one
 * packetizer per track, and audio gets one packetizer clocked at the sample rate; packetizers
 * reach pushBuffer through InnerSink. stop clears the matching receiver and stops the source. The
 * instance's SSRC and clockRate are shared state read by the receivers and the getters that
 * describe the stream.
 */
package com.meldavik.vms.driver.management;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoFrame;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.GenericPacketizer;
import com.meldavik.stargate.media.packetizer.MediaPacketizer;
import com.meldavik.stargate.media.packetizer.PlaybackRtpClock;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
TODO: Handle time discontinuities
 */
public class JudiCameraSource extends AbstractSource {
    private static final Logger LOG = LoggerFactory.getLogger(JudiCameraSource.class);
    private static final int DEFAULT_CLOCK_RATE = 90000;
    /**
     * Random per instance and used by every receiver, so all packets from this source carry one
     * SSRC.
     */
    private int ssrc = ThreadLocalRandom.current().nextInt();
    private DataSource source;
    /**
     * Starts at 90000 and is replaced by the sample rate when the audio receiver is built in
     * start, so for audio getClockRate reports 90000 until start runs.
     */
    private int clockRate = DEFAULT_CLOCK_RATE;

    /*
    Interface for raw rtp data; rewrites the payload type and ssrc of each packet header.
     */

    private class InnerRtpReceiver implements RTPReceiver {
        private final int payloadType;

        InnerRtpReceiver(int payloadType) {
            this.payloadType = payloadType;
            LOG.debug("Starting rtp recv with ssrc {}", Integer.toHexString(ssrc));
        }

        public void newRTPPacket(RTPPacket packet) {
            // Netty's wrappedBuffer shares the packet's array without copying, so the header
            // rewrite below changes the driver's bytes in place.
            ByteBuf rtpBuf = Unpooled.wrappedBuffer(packet.getData());
            overwriteFields(rtpBuf);

            WrappedBuffer buf = WrappedBuffer.wrap(rtpBuf);

            buf.setTimeReference(packet.getDateTime());
            // byteValue keeps only the low 8 bits of the track number.
            buf.setChannel(packet.getTrackNumber().byteValue());
            pushBuffer(buf);
        }

        void overwriteFields(ByteBuf buf) {
            // Saving and restoring the writer index lets the header be patched at fixed offsets
            // without changing the readable length; the buffer must hold at least a 12-byte RTP
            // header.
            buf.markWriterIndex();
            buf.writerIndex(1);

            //preserve marker bit
            int markFlag = buf.getByte(1) & 0x80;
            // Sets this source's payload type while keeping the marker bit; for example 0x80 | 0x60
            // (96) gives 0xE0.
            buf.writeByte(payloadType | markFlag);

            // Bytes 8 to 11 of the RTP header hold the SSRC.
            buf.writerIndex(8);
            buf.writeInt(ssrc);
            buf.resetWriterIndex();
        }

        public void setClockRate(int clkRate) {
            clockRate = clkRate;
        }
    }



    private class InnerVideoReceiver implements VideoReceiver {
        /**
         * One packetizer per track, keyed from 1 to trackCount to match the track numbers frames
         * carry.
         */
        private Map<Integer, Sink> packtizers = new HashMap<>();

        InnerVideoReceiver(int trackCount) {
            // A single 90 kHz clock is shared by all track packetizers, so every track is stamped
            // against the same clock.
            PlaybackRtpClock clock = new PlaybackRtpClock(DEFAULT_CLOCK_RATE);
            clock.resetClockInfo(1.0);

            MediaType mediaType = getMediaType();
            for (int i = 1; i <= trackCount; i++) {
                GenericPacketizer pktizer = MediaPacketizer.getPacketizerFor(mediaType);
                pktizer.setClock(clock);
                pktizer.setSsrc(ssrc);
                pktizer.setLinkOut(new InnerSink());

                packtizers.put(i, pktizer);
            }
        }

        public void newDataFrame(VideoFrame frame) {
            WrappedBuffer buf = WrappedBuffer.wrap(Unpooled.wrappedBuffer(frame.getData()));

            buf.setTimeReference(frame.getDateTime());
            buf.setChannel((byte)frame.getTrack());
            // A frame whose track is 0 or above the track count fails here with
            // IllegalStateException instead of causing a null dereference.
            Preconditions.checkState(packtizers.containsKey(frame.getTrack()));
            packtizers.get(frame.getTrack()).writeBuffer(buf);
        }
    }

    private class InnerAudioReceiver implements AudioReceiver {
        private GenericPacketizer pktizer;

        InnerAudioReceiver() {
            pktizer = MediaPacketizer.getPacketizerFor(getMediaType());
            pktizer.setSsrc(ssrc);

            // Writes the outer clockRate, so an 8000 Hz source makes getClockRate return 8000 and
            // the RTP clock tick at that rate.
            clockRate = ((AudioDataSource)source).getSampleRate();
            LOG.debug("Receiving audio with clockrate {}", clockRate);
            pktizer.setClock(new PlaybackRtpClock(clockRate));

            pktizer.setLinkOut(new InnerSink());
        }

        public void newDataFrame(AudioData frame) {
            WrappedBuffer buf = WrappedBuffer.wrap(Unpooled.wrappedBuffer(frame.getData()));

            buf.setTimeReference(frame.getDateTime());
            // Audio always goes out on channel 1, and every frame is marked as a clean point.
            buf.setChannel((byte)1);
            buf.setIsCleanPoint(Boolean.TRUE);
            pktizer.writeBuffer(buf);
        }
    }

    /**
     * Forwards packetizer output into this source's pushBuffer; it has nothing of its own to stop.
     */
    private class InnerSink implements Sink {
        @Override
        public void stop() {

        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            return pushBuffer(buf);
        }
    }

    public JudiCameraSource(DataSource source) {
        this.source = source;

        // If initialization throws a RuntimeException, the source is stopped before the exception
        // is rethrown, so the caller never holds a half-initialized source.
        try {
            source.initialize();
        }
        catch (RuntimeException ex) {
            source.stop();
            throw ex;
        }
    }

    @Override
    public void start() {
        LOG.debug("Starting camera source for {} ({})", source.getId(), source.getType());
        // The receiver is attached before source.start, so the first data the source delivers
        // already has a handler.
        switch (source.getType()) {
            case AUDIO:
                AudioDataSource ads = (AudioDataSource)source;
                ads.setAudioReceiver(new InnerAudioReceiver());
                break;
            case VIDEO:
                VideoDataSource vds = (VideoDataSource)source;
                if (vds.isRTPSupported()) {
                    LOG.debug("Setting rtp receiver");
                    // 96 is the dynamic payload type written into every video RTP packet header.
                    vds.setRTPReceiver(new InnerRtpReceiver(96));
                }
                else {
                    LOG.debug("Setting frame receiver");
                    vds.setVideoReceiver(new InnerVideoReceiver(vds.getNumberOfTracks()));
                }

                break;
            case METADATA:
                // Metadata sources deliver RTP; 99 is the payload type the RTSP server describes
                // application tracks with.
                ((MetadataDataSource)source).setRTPReceiver(new InnerRtpReceiver(99));
                break;
            default:
                // An unknown type gets no receiver, but the source is still started below.
                LOG.warn("Got an unexpected data source type");
                break;
        }

        source.start();
    }

    @Override
    public void stop() {
        // Mirrors start's choice, checking isRTPSupported again, so the same kind of receiver that
        // was set is cleared before the source stops.
        switch (source.getType()) {
            case AUDIO:
                AudioDataSource ads = (AudioDataSource)source;
                ads.clearAudioReceiver();
                break;
            case VIDEO:
                VideoDataSource vds = (VideoDataSource)source;
                if (vds.isRTPSupported()) {
                    vds.clearRTPReceiver();
                }
                else {
                    vds.clearVideoReceiver();
                }

                break;
            case METADATA:
                ((MetadataDataSource)source).clearRTPReceiver();
                break;
            default:
                break;
        }
        source.stop();
    }

    public int getNumberOfTracks() {
        // Audio and every non-video type report a single track.
        switch (source.getType()) {
            case AUDIO:
                return 1;
            case VIDEO:
                return ((VideoDataSource)source).getNumberOfTracks();
            default:
                return 1;
        }
    }

    public MediaType getMediaType() {
        switch (source.getType()) {
            case AUDIO:
                AudioDataSource ads = (AudioDataSource)source;

                switch (ads.getAudioFormat()) {
                    case AAC:
                        return MediaTypes.AAC;
                    case PCMU:
                        return MediaTypes.PCMU;
                    case G726:
                        // Sample sizes 2 to 5 select the G726 16, 24, 32 and 40 types; any other
                        // size throws.
                        switch (ads.getSampleSize()) {
                            case 2:
                                return MediaTypes.G726_16;
                            case 3:
                                return MediaTypes.G726_24;
                            case 4:
                                return MediaTypes.G726_32;
                            case 5:
                                return MediaTypes.G726_40;
                            default:
                                throw new RuntimeException("Unknown sample size for g726");
                        }
                    case PCMA:
                        return MediaTypes.PCMA;
                    case L16:
                        return MediaTypes.L16;
                    default:
                        // Unlisted audio formats fall back to the generic audio type rather than
                        // throwing.
                        return MediaType.ANY_AUDIO_TYPE;
                }
            case VIDEO:
                switch (((VideoDataSource) source).getVideoEncoderConfiguration().getFormat()) {
                    case H264:
                        return MediaTypes.H264;
                    case H265:
                        return MediaTypes.H265;
                    case MJPEG:
                        return MediaTypes.MJPEG;
                    case MPEG4:
                        return MediaTypes.MPEG4;
                    default:
                        return MediaType.ANY_VIDEO_TYPE;
                }
            case METADATA:
                return ((MetadataDataSource)source).getMediaType();
            default:
                throw new RuntimeException("Failed to get media type for data source");
        }
    }

    /**
     * Builds an rtpmap line with payload type 96, the media subtype and the sample rate; the
     * channel count is added only when it is not 1, so a stereo source passes "2" and a mono
     * source passes an empty string.
     */
    private String createAudioRtpMap(AudioDataSource ads) {
        return new SdpRtpMap((byte)96,
                getMediaType().subtype(), ads.getSampleRate(),
                ads.getNumberOfChannels() == 1 ? "" : Integer.toString(ads.getNumberOfChannels()))
                .toString();
    }

    /**
     * Get the media source format parameters.
     *
     * @return Optional string with track fmtp value set.
     */
    public Optional<String> getTrackFmtp(int trackNumber) {
        // For audio the rtpmap string is returned and trackNumber is ignored; video delegates to
        // the source per track, and other types yield empty.
        switch (source.getType()) {
            case AUDIO:
                return Optional.of(createAudioRtpMap((AudioDataSource)source));
            case VIDEO:
                return ((VideoDataSource)source).getSourceParameters(trackNumber);
            default:
                return Optional.empty();
        }
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Only video sources can be asked for a sync point; for other types this does nothing.
     */
    public void requestSyncPoint() {
        switch (source.getType()) {
            case VIDEO:
                VideoDataSource vds = (VideoDataSource)source;
                vds.requestSynchronizationPoint();
                break;
        }
    }

    public String getSsrc() {
        // Unpadded lowercase hex: 255 gives "ff" and a negative value such as -1 gives "ffffffff".
        return Integer.toHexString(ssrc);
    }

    /**
     * Get the resolution of the stream.
     *
     * This is only valid for video streams.
     *
     * @return An optional containing the resolution if applicable
     */
    public Optional<Resolution> getResolution() {
        // Decided by the source's class rather than by getType, as the other methods do.
        if (source instanceof VideoDataSource) {
            return Optional.of(((VideoDataSource)source).getVideoEncoderConfiguration().getResolution());
        }
        else { return Optional.empty(); }
    }

    /**
     * Get the frame rate of the stream.
     *
     * This is only valid for video streams.
     *
     * @return An optional containing the frame rate if applicable.
     */
    public Optional<Double> getFrameRate() {
        if (source instanceof VideoDataSource) {
            // The encoder's frame rate is widened to double.
            return Optional.of((double)((VideoDataSource)source).getVideoEncoderConfiguration().getFramerate());
        }
        else { return Optional.empty(); }
    }
}
