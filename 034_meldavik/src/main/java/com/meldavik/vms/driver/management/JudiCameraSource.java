/*
 * Wraps a driver DataSource as a media pipeline source, turning its audio, video or metadata
 * output into RTP buffers handed downstream through pushBuffer. The constructor initializes the
 * source. start picks a receiver by source type and then starts the source. A source that supports
 * RTP gets a pass-through receiver that rewrites payload type and SSRC in place. Otherwise
 * packetizers frame raw data into RTP and forward it through InnerSink. All receivers share this
 * instance's random ssrc and its clockRate, which the RTP and audio receivers may overwrite. stop
 * clears whichever receiver start set and then stops the source.
 */
package com.meldavik.vms.driver.management;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.MetadataReceiver;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.GenericPacketizer;
import com.meldavik.stargate.media.packetizer.MediaPacketizer;
import com.meldavik.stargate.media.packetizer.PlaybackRtpClock;
import com.meldavik.stargate.media.pipeline.AbstractSource;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPayloadType;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JudiCameraSource extends AbstractSource {

    private static final Logger LOG = LoggerFactory.getLogger(JudiCameraSource.class);

    /**
     * A 90 kHz clock drives the video and metadata packetizers; clockRate starts at this value
     * until a receiver replaces it.
     */
    private static final int DEFAULT_CLOCK_RATE = 90000;

    /**
     * Passes already-formed RTP packets through, patching only the payload type and SSRC so every
     * packet carries this source's identity.
     */
    private class InnerRtpReceiver implements RTPReceiver {

        private final byte payloadType;

        InnerRtpReceiver(byte payloadType) {
            this.payloadType = payloadType;
            LOG.debug("Starting rtp recv with ssrc {}", Integer.toHexString(JudiCameraSource.this.ssrc));
        }

        @Override
        public void newRTPPacket(WrappedBuffer buf) {
            //  Set 2nd byte with mark bit | payload type
            ByteBuf rtpBuf = buf.getBufferForWrite();

            // The buffer is modified in place and then pushed as the same object.
            overwriteFields(rtpBuf);
            pushBuffer(buf);
        }

        void overwriteFields(ByteBuf buf) {
            // Absolute writes via writerIndex are bracketed by mark and reset so the buffer's real
            // writer index is unchanged. Byte 1 of an RTP header holds the marker bit (0x80) and
            // the 7-bit payload type. The marker is kept and the type replaced: byte 0x1A with
            // type 96 (0x60) becomes 0x60, and byte 0x9A becomes 0xE0. Bytes 8 to 11 hold the
            // SSRC. Moving the writer index to 1 requires the reader index to be at most 1.
            buf.markWriterIndex();
            buf.writerIndex(1);

            int markFlag = buf.getByte(1) & 0x80;
            buf.writeByte(payloadType | markFlag);

            //  Fixup ssrc
            buf.writerIndex(8);
            buf.writeInt(ssrc);

            buf.resetWriterIndex();
        }

        @Override
        public void setClockRate(int clkRate) {
            // The driver's reported RTP clock rate replaces the shared clockRate, so getClockRate
            // reflects it.
            JudiCameraSource.this.clockRate = clkRate;
        }
    }

    /**
     * Tracks are numbered 1 to trackCount, each with its own packetizer. All of them share one
     * clock, the instance ssrc and the DYNAMIC payload type.
     */
    private class InnerVideoReceiver implements VideoReceiver {

        private Map<Integer, Sink> packtizers = new HashMap<>();

        InnerVideoReceiver(int trackCount) {
            PlaybackRtpClock clock = new PlaybackRtpClock(DEFAULT_CLOCK_RATE);
            clock.resetClockInfo(1.0);
            // The media type is read when start builds the receiver, so for video it follows the
            // encoder configuration at that moment.
            MediaType mediaType = getMediaType();

            for (int i = 1; i <= trackCount; i++) {
                GenericPacketizer pktizer = MediaPacketizer.getPacketizerFor(mediaType);
                pktizer.setClock(clock);
                pktizer.setSsrc(JudiCameraSource.this.ssrc);
                pktizer.setPayloadType(RtpPayloadType.DYNAMIC);
                pktizer.setLinkOut(new InnerSink());

                packtizers.put(i, pktizer);
            }
        }

        @Override
        public void newDataFrame(WrappedBuffer buf) {
            int track = buf.getChannel();

            // A frame whose channel is outside 1 to trackCount fails with IllegalStateException
            // before reaching any packetizer.
            Preconditions.checkState(packtizers.containsKey(track));

            packtizers.get(track).writeBuffer(buf);
        }
    }

    private class InnerAudioReceiver implements AudioReceiver {

        private GenericPacketizer pktizer;

        /**
         * The audio clock runs at the source's sample rate (an 8000 Hz source gives an 8000 Hz
         * clock). That rate is also written into clockRate for getClockRate.
         */
        InnerAudioReceiver() {
            pktizer = MediaPacketizer.getPacketizerFor(getMediaType());
            pktizer.setSsrc(JudiCameraSource.this.ssrc);
            JudiCameraSource.this.clockRate = ((AudioDataSource) source).getSampleRate();
            LOG.debug("Receiving audio with clockrate {}", JudiCameraSource.this.clockRate);
            pktizer.setClock(new PlaybackRtpClock(JudiCameraSource.this.clockRate));
            pktizer.setLinkOut(new InnerSink());
        }

        @Override
        public void newDataFrame(AudioData frame) {
            WrappedBuffer buf = frame.getData();
            // Audio is single-track, so every frame is put on channel 1 and marked as a clean
            // point before packetizing.
            buf.setChannel((byte) 0x01);
            buf.setIsCleanPoint(Boolean.TRUE);

            pktizer.writeBuffer(buf);
        }
    }

    private class InnerMetadataReciever implements MetadataReceiver {

        /**
         * Keyed by channel 1 to trackCount, like the video receiver, but no payload type is set on
         * these packetizers.
         */
        private Map<Integer, Sink> packtizers = new HashMap<>();

        public InnerMetadataReciever(int trackCount) {
            PlaybackRtpClock clock = new PlaybackRtpClock(DEFAULT_CLOCK_RATE);
            clock.resetClockInfo(1.0);
            MediaType mediaType = getMediaType();

            for (int i = 1; i <= trackCount; i++) {
                GenericPacketizer pktizer = MediaPacketizer.getPacketizerFor(mediaType);
                pktizer.setClock(clock);
                pktizer.setSsrc(JudiCameraSource.this.ssrc);
                pktizer.setLinkOut(new InnerSink());

                packtizers.put(i, pktizer);
            }
        }

        @Override
        public void newFrame(WrappedBuffer buf) {
            buf.setIsCleanPoint(Boolean.TRUE);

            // Each metadata frame is a clean point. Its channel must be one of the keys built in
            // the constructor.
            packtizers.get((int) buf.getChannel()).writeBuffer(buf);
        }
    }

    /**
     * Forwards packetizer output to this source's pushBuffer; the return value of pushBuffer is
     * passed back to the packetizer.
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

    /**
     * A random 32-bit SSRC is chosen once per instance; getSsrc reports it as hex, for example
     * 0x1A2B becomes "1a2b".
     */
    private int ssrc = ThreadLocalRandom.current().nextInt();

    private DataSource source;
    private int clockRate = DEFAULT_CLOCK_RATE;

    /**
     * If initialize throws, the source is stopped before the exception is rethrown, so a failed
     * construction still stops the source.
     */
    public JudiCameraSource(DataSource source) {
        this.source = source;

        try {
            source.initialize();
        } catch (RuntimeException ex) {
            source.stop();
            throw ex;
        }
    }

    /**
     * The receiver is attached before source.start. RTP pass-through uses payload type 96 for
     * video and 99 for metadata. An unexpected source type only logs a warning, and the source is
     * still started.
     */
    public void start() {
        LOG.debug("Starting camera source for {} ({})", source.getId(), source.getType());
        switch(source.getType()) {
            case AUDIO: {
                AudioDataSource ads = (AudioDataSource) source;
                ads.setAudioReceiver(new InnerAudioReceiver());
                break;
            }
            case VIDEO: {
                VideoDataSource vds = (VideoDataSource) source;

                if (vds.isRTPSupported()) {
                    LOG.debug("Setting rtp receiver");
                    vds.setRTPReceiver(new InnerRtpReceiver((byte) 96));
                } else {
                    LOG.debug("Setting frame receiver");
                    vds.setVideoReceiver(new InnerVideoReceiver(vds.getNumberOfTracks()));
                }
                break;
            }
            case METADATA: {
                MetadataDataSource mds = (MetadataDataSource) source;

                if (mds.isRTPSupported()) {
                    LOG.debug("Setting rtp receiver for meta-data stream");
                    mds.setRTPReceiver(new InnerRtpReceiver((byte) 99));
                } else {
                    LOG.debug("Setting meta-data receiver");
                    mds.setMetadataReceiver(new InnerMetadataReciever(mds.getNumberOfTracks()));
                }
                break;
            }
            default:
                LOG.warn("Got an unexpected data source type");
        }

        source.start();
    }

    /**
     * Branches on isRTPSupported again so it clears the same kind of receiver that start attached.
     */
    public void stop() {
        switch(source.getType()) {
            case AUDIO: {
                AudioDataSource ads = (AudioDataSource) source;
                ads.clearAudioReceiver();
                break;
            }
            case VIDEO: {
                VideoDataSource vds = (VideoDataSource) source;

                if (vds.isRTPSupported()) {
                    vds.clearRTPReceiver();
                } else {
                    vds.clearVideoReceiver();
                }
                break;
            }
            case METADATA: {
                MetadataDataSource mds = (MetadataDataSource) source;

                if (mds.isRTPSupported()) {
                    mds.clearRTPReceiver();
                } else {
                    mds.clearMetadataReceiver();
                }
                break;
            }
            default:
                break;
        }

        source.stop();
    }

    /**
     * Audio and any other type report a single track.
     */
    public int getNumberOfTracks() {
        switch(source.getType()) {
            case VIDEO:
                return ((VideoDataSource) source).getNumberOfTracks();
            case METADATA:
                return ((MetadataDataSource) source).getNumberOfTracks();
            case AUDIO:
                return 1;
            default:
                return 1;
        }
    }

    public MediaType getMediaType() {
        switch(source.getType()) {
            case AUDIO: {
                AudioDataSource ads = (AudioDataSource) source;

                // G726 sample sizes 2 to 5 select the 16 to 40 kbit variants, so size 4 gives
                // G726_32; any other size throws. Unlisted audio formats fall back to
                // ANY_AUDIO_TYPE.
                switch(ads.getAudioFormat()) {
                    case AAC:
                        return MediaTypes.AAC;
                    case PCMU:
                        return MediaTypes.PCMU;
                    case PCMA:
                        return MediaTypes.PCMA;
                    case G726:
                        switch(ads.getSampleSize()) {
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
                    case L16:
                        return MediaTypes.L16;
                    case L8:
                        return MediaTypes.L8;
                    default:
                        return MediaType.ANY_AUDIO_TYPE;
                }
            }
            case VIDEO:
                switch(((VideoDataSource) source).getVideoEncoderConfiguration().getFormat()) {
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
            case METADATA: {
                MetadataDataSource mds = (MetadataDataSource) source;

                return mds.getMediaType();
            }
            // Only audio, video and metadata sources have a media type; anything else throws here
            // and also from the receiver constructors that call this.
            default:
                throw new RuntimeException("Failed to get media type for data source");
        }
    }

    /**
     * Builds the rtpmap from payload type 96, the media subtype, the sample rate and the channel
     * count. The count is left empty for mono, so a two-channel source passes "2".
     */
    private String createAudioRtpMap(AudioDataSource ads) {
        return new SdpRtpMap((byte) 96, getMediaType().subtype(),
                             ads.getSampleRate(),
                             ads.getNumberOfChannels() == 1 ? "" : Integer.toString(ads.getNumberOfChannels())).toString();
    }

    /**
     * Audio ignores trackNumber and returns its rtpmap, video asks the source for that track's
     * parameters, and metadata returns empty.
     */
    public Optional<String> getTrackFmtp(int trackNumber) {
        switch(source.getType()) {
            case AUDIO:
                return Optional.of(createAudioRtpMap((AudioDataSource) source));
            case VIDEO:
                return ((VideoDataSource) source).getSourceParameters(trackNumber);
            default:
                return Optional.empty();
        }
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Only video sources can be asked for a sync point; other types do nothing.
     */
    public void requestSyncPoint() {
        switch(source.getType()) {
            case VIDEO:
                ((VideoDataSource) source).requestSynchronizationPoint();
                break;
            default:
                return;
        }
    }

    public String getSsrc() {
        return Integer.toHexString(ssrc);
    }

    /**
     * Uses instanceof rather than getType, so it follows the object's class, not its reported
     * type.
     */
    public Optional<Resolution> getResolution() {
        if (source instanceof VideoDataSource) {
            return Optional.of(((VideoDataSource) source).getVideoEncoderConfiguration().getResolution());
        } else {
            return Optional.empty();
        }
    }

    public Optional<Double> getFrameRate() {
        if (source instanceof VideoDataSource) {
            return Optional.of((double) ((VideoDataSource) source).getVideoEncoderConfiguration().getFramerate());
        } else {
            return Optional.empty();
        }
    }
}
