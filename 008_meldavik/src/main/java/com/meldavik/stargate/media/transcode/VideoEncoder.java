package com.meldavik.stargate.media.transcode;

import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.javkit.AVKit;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.javkit.CodecOptions;
import com.meldavik.javkit.JPEGEncoder;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes raw pictures (as {@link Scaler} gives them, in {@link #getInputPixelFormat()}) to a
 * compressed stream of {@link #getMediaType()} through an encoder of the native AVKit library, at
 * most at the requested frame rate and bit rate. The encoders the library offers are found with
 * {@link #probeEncoderSupport()}.
 */
public class VideoEncoder extends AbstractTransform implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(VideoEncoder.class);
    private static final double BITS_PER_MEGABIT = 1_000_000.0;
    private static final int OUTPUT_MARGIN = 1024;

    /**
     * An encoder the native library offers: its name, the type it produces, the pixel format it
     * takes and how many encoding sessions it carries at once.
     */
    public static final class EncoderInfo {
        private final String name;
        private final MediaType mediaType;
        private final AVPixelFormat inputPixelFormat;
        private final int maximumSupportedSessions;

        public EncoderInfo(String name, MediaType mediaType, AVPixelFormat inputPixelFormat, int maximumSupportedSessions) {
            this.name = name;
            this.mediaType = mediaType;
            this.inputPixelFormat = inputPixelFormat;
            this.maximumSupportedSessions = maximumSupportedSessions;
        }

        public String getName() {
            return name;
        }

        public MediaType getMediaType() {
            return mediaType;
        }

        public AVPixelFormat getInputPixelFormat() {
            return inputPixelFormat;
        }

        public int getMaximumSupportedSessions() {
            return maximumSupportedSessions;
        }

        @Override
        public String toString() {
            return name + " (" + mediaType + ", max " + maximumSupportedSessions + ")";
        }
    }

    private final EncoderInfo encoderInfo;
    private final double frameRate;
    private final int bitRate;

    private JPEGEncoder encoder;
    private int width;
    private int height;
    private long lastOutputMillis = Long.MIN_VALUE;
    private boolean closed;

    public VideoEncoder(EncoderInfo encoderInfo, double frameRate, double mbps) {
        this.encoderInfo = encoderInfo;
        this.frameRate = frameRate;
        this.bitRate = (int) Math.round(mbps * BITS_PER_MEGABIT);
    }

    /**
     * The encoders of the native library. The library's software JPEG encoder carries one session
     * per processor; none is offered when the library cannot be loaded.
     */
    public static List<EncoderInfo> probeEncoderSupport() {
        try {
            // Reading a native default loads the library.
            AVKit.getDEFAULT_JPEG_BIT_RATE();
            return ImmutableList.of(new EncoderInfo("avkit-jpeg", MediaTypes.MJPEG, AVPixelFormat.AV_PIX_FMT_YUV420P,
                    Runtime.getRuntime().availableProcessors()));
        } catch (LinkageError e) {
            LOG.warn("Native AVKit library not available, no encoders: {}", e.toString());
            return ImmutableList.of();
        }
    }

    public MediaType getMediaType() {
        return encoderInfo.getMediaType();
    }

    public AVPixelFormat getInputPixelFormat() {
        return encoderInfo.getInputPixelFormat();
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        WrappedBuffer encoded = encode(buf);
        return encoded != null && pushBuffer(encoded);
    }

    private synchronized WrappedBuffer encode(WrappedBuffer buf) {
        if (closed) {
            return null;
        }
        long now = buf.getTimeReferenceOpt().map(t -> t.getMillis()).orElse(System.currentTimeMillis());
        if (frameRate > 0 && lastOutputMillis != Long.MIN_VALUE && now >= lastOutputMillis
                && now - lastOutputMillis < 1000.0 / frameRate) {
            // Above the requested frame rate.
            return null;
        }
        StreamInformation info = buf.getStreamInformation()
                .orElseThrow(() -> new IllegalArgumentException("A raw picture needs its stream information"));
        Pair<Integer, Integer> resolution = info.getResolution();
        if (encoder == null || resolution.getLeft() != width || resolution.getRight() != height) {
            openEncoder(resolution.getLeft(), resolution.getRight());
        }
        ByteBuf in = buf.getBufferForRead();
        byte[] input = new byte[in.readableBytes()];
        in.getBytes(in.readerIndex(), input);
        byte[] output = new byte[input.length + OUTPUT_MARGIN];
        long size = encoder.EncodeYUV420P(input, output);
        if (size <= 0) {
            return null;
        }
        lastOutputMillis = now;
        WrappedBuffer out = WrappedBuffer.allocateBuffer((int) size);
        out.getBufferForWrite().writeBytes(output, 0, (int) size);
        out.copyMetadata(buf);
        out.setIsCleanPoint(true);
        out.setStreamInformation(StreamInformation.builder().resolution(resolution).frameRate(frameRate).build());
        return out;
    }

    private void openEncoder(int newWidth, int newHeight) {
        releaseEncoder();
        CodecOptions options = AVKit.GetJPEGOptions(newWidth, newHeight,
                bitRate > 0 ? bitRate : AVKit.getDEFAULT_JPEG_BIT_RATE(), AVKit.getDEFAULT_JPEG_QMIN(), AVKit.getDEFAULT_JPEG_QMAX());
        encoder = new JPEGEncoder(options);
        options.delete();
        width = newWidth;
        height = newHeight;
        LOG.debug("Opened {} at {}x{}, {} fps, {} bit/s", encoderInfo.getName(), width, height, frameRate, bitRate);
    }

    /**
     * Forgets what the encoder holds from the pictures before (after a jump in the stream), so the
     * next picture is encoded whatever its time.
     */
    public synchronized void flushBufferedData() {
        lastOutputMillis = Long.MIN_VALUE;
    }

    private void releaseEncoder() {
        if (encoder != null) {
            encoder.delete();
            encoder = null;
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        releaseEncoder();
    }

    @Override
    public void stop() {
        super.stop();
        close();
    }
}
