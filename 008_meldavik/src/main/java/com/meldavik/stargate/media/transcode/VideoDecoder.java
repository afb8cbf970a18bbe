package com.meldavik.stargate.media.transcode;

import com.google.common.net.MediaType;
import com.meldavik.javkit.AVCodecID;
import com.meldavik.javkit.AVKit;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.javkit.CodecOptions;
import com.meldavik.javkit.MediaDecoder;
import com.meldavik.javkit.NullableAVCodecID;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtsp.RtspUtils;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes whole compressed frames (as the depacketizer hands them out) to raw pictures through the
 * native AVKit decoder. Each decoded picture is pushed on as a buffer of raw bytes whose stream
 * information carries the resolution and, under the key {@code AVPixelFormat.class}, the pixel
 * format; the metadata of the compressed frame is kept. The last picture stays available through
 * {@link #getLatestDecodedBuffer()}.
 */
public class VideoDecoder extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(VideoDecoder.class);

    private final MediaType mediaType;
    private MediaDecoder decoder;
    private volatile WrappedBuffer latestDecoded;

    /**
     * @param mediaType the compressed type of the frames written in (H.264, MPEG-4, MJPEG)
     * @param fmtp the SDP format parameters of the track; the parameter sets they hold are given to
     *        the decoder as its extra data
     */
    public VideoDecoder(MediaType mediaType, Optional<String> fmtp) {
        this.mediaType = mediaType;
        CodecOptions options = mediaType.is(MediaTypes.H264) ? AVKit.GetFastH264DecoderOptions() : new CodecOptions();
        options.setCodecID(new NullableAVCodecID(codecIdFor(mediaType)));
        Optional<byte[]> extraData = fmtp.flatMap(f -> RtspUtils.getExtradataBytesFromFmtp(mediaType, f).toJavaUtil());
        this.decoder = extraData.isPresent() ? new MediaDecoder(options, extraData.get()) : new MediaDecoder(options);
        options.delete();
    }

    static AVCodecID codecIdFor(MediaType mediaType) {
        if (mediaType.is(MediaTypes.H264)) {
            return AVCodecID.AV_CODEC_ID_H264;
        } else if (mediaType.is(MediaTypes.MPEG4)) {
            return AVCodecID.AV_CODEC_ID_MPEG4;
        } else if (mediaType.is(MediaTypes.MJPEG) || mediaType.is(MediaType.JPEG)) {
            return AVCodecID.AV_CODEC_ID_MJPEG;
        }
        throw new IllegalArgumentException("No decoder for " + mediaType);
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * Decodes the frame; answers whether a picture came out of it (a decoder may need more than one
     * frame before the first picture).
     */
    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        WrappedBuffer decoded = decode(buf);
        if (decoded == null) {
            return false;
        }
        latestDecoded = decoded;
        pushBuffer(WrappedBuffer.wrap(decoded));
        return true;
    }

    /**
     * The picture decoded from the frame, or null when the decoder gave none.
     */
    protected synchronized WrappedBuffer decode(WrappedBuffer buf) {
        if (decoder == null) {
            return null;
        }
        ByteBuf in = buf.getBufferForRead();
        byte[] frame = new byte[in.readableBytes()];
        in.getBytes(in.readerIndex(), frame);
        decoder.Decode(frame, frame.length);
        long size = decoder.GetOutputSize();
        if (size <= 0) {
            LOG.trace("No picture yet after {}", buf);
            return null;
        }
        byte[] picture = new byte[(int) size];
        decoder.CopyOutput(picture);
        WrappedBuffer out = WrappedBuffer.wrap(picture);
        out.copyMetadata(buf);
        out.setStreamInformation(StreamInformation.builder()
                .resolution(decoder.GetWidth(), decoder.GetHeight())
                .property(AVPixelFormat.class, decoder.GetPixelFormat())
                .build());
        return out;
    }

    /**
     * The last picture decoded, or null before the first.
     */
    public WrappedBuffer getLatestDecodedBuffer() {
        return latestDecoded;
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (decoder != null) {
            decoder.delete();
            decoder = null;
        }
        latestDecoded = null;
    }
}
