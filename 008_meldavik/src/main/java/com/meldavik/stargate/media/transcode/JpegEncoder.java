package com.meldavik.stargate.media.transcode;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.AtomicDouble;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.util.ImageUtils;

import io.netty.buffer.ByteBuf;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Encodes BGR24 pictures (as {@link Scaler} gives them) as JPEG images. The quality is a
 * percentage from 1.0 to 100.0.
 */
public class JpegEncoder extends AbstractTransform {
    private static final double ONE_HUNDRED = 100.0;

    private final AtomicDouble quality = new AtomicDouble(ONE_HUNDRED);

    public void setQuality(double quality) {
        if (Double.compare(quality, 1.0) < 0 || Double.compare(quality, ONE_HUNDRED) > 0) {
            throw new IllegalArgumentException("JPEG quality value must be in the range [1.0, 100.0]");
        }
        this.quality.set(quality);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return pushBuffer(encode(buf, Collections.emptyList()));
    }

    /**
     * The JPEG image of the picture, with the metadata of the picture and each comment in a COM
     * segment.
     */
    public WrappedBuffer encode(WrappedBuffer picture, List<String> comments) {
        StreamInformation info = picture.getStreamInformation()
                .orElseThrow(() -> new IllegalArgumentException("A raw picture needs its stream information"));
        AVPixelFormat format = info.getProperty(AVPixelFormat.class, AVPixelFormat.class).or(AVPixelFormat.AV_PIX_FMT_BGR24);
        if (format != AVPixelFormat.AV_PIX_FMT_BGR24) {
            throw new IllegalArgumentException("Only BGR24 pictures can be encoded, not " + format);
        }
        Pair<Integer, Integer> resolution = info.getResolution();
        BufferedImage image = new BufferedImage(resolution.getLeft(), resolution.getRight(), BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        ByteBuf in = picture.getBufferForRead();
        in.getBytes(in.readerIndex(), pixels, 0, Math.min(pixels.length, in.readableBytes()));
        try {
            WrappedBuffer jpeg = ImageUtils.encodeBufferedImageAsJpeg(image, (float) (quality.get() / ONE_HUNDRED), comments);
            jpeg.copyMetadata(picture);
            jpeg.setStreamInformation(StreamInformation.builder().resolution(resolution).build());
            return jpeg;
        } catch (IOException e) {
            throw Throwables.propagate(e);
        }
    }
}
