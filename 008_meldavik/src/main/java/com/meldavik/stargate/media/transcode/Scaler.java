package com.meldavik.stargate.media.transcode;

import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Scales raw pictures (as {@link VideoDecoder} gives them) to an output size and pixel format
 * through the native AVKit scaler. A width of 0 keeps the input width; a height of 0 follows the
 * output width at the input's aspect ratio. The native scaler is set up again whenever the input
 * size or format, or the wanted output, changes.
 */
public class Scaler extends AbstractTransform {

    private int outputWidth;
    private int outputHeight;
    private AVPixelFormat outputFormat;

    private com.meldavik.javkit.Scaler scaler;
    private int inputWidth;
    private int inputHeight;
    private AVPixelFormat inputFormat;
    private int scaledWidth;
    private int scaledHeight;

    public Scaler(int width, int height, AVPixelFormat format) {
        setOutputResolutionAndFormat(width, height, format);
    }

    /**
     * The height that keeps the aspect ratio of a source of the given size at the given width,
     * rounded to an even number of lines (4:2:0 formats halve the chroma lines).
     */
    public static int getScaledHeight(int width, int sourceWidth, int sourceHeight) {
        int height = (int) Math.round((double) width * sourceHeight / sourceWidth);
        return Math.max(2, (height + 1) & ~1);
    }

    public synchronized void setOutputResolutionAndFormat(int width, int height, AVPixelFormat format) {
        this.outputWidth = width;
        this.outputHeight = height;
        this.outputFormat = format;
        // Set up afresh on the next picture.
        inputFormat = null;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        return pushBuffer(scale(buf));
    }

    /**
     * The picture scaled to the output size and format, with the metadata of the input.
     */
    public synchronized WrappedBuffer scale(WrappedBuffer buf) {
        StreamInformation info = buf.getStreamInformation()
                .orElseThrow(() -> new IllegalArgumentException("A raw picture needs its stream information"));
        Pair<Integer, Integer> resolution = info.getResolution();
        AVPixelFormat format = info.getProperty(AVPixelFormat.class, AVPixelFormat.class)
                .or(AVPixelFormat.AV_PIX_FMT_YUV420P);
        configure(resolution.getLeft(), resolution.getRight(), format);

        ByteBuf in = buf.getBufferForRead();
        byte[] input = new byte[in.readableBytes()];
        in.getBytes(in.readerIndex(), input);
        byte[] output = new byte[(int) scaler.GetOutputSize()];
        scaler.Scale(input, output);

        WrappedBuffer out = WrappedBuffer.wrap(output);
        out.copyMetadata(buf);
        out.setStreamInformation(StreamInformation.builder()
                .resolution(scaledWidth, scaledHeight)
                .property(AVPixelFormat.class, outputFormat)
                .build());
        return out;
    }

    private void configure(int width, int height, AVPixelFormat format) {
        if (scaler != null && width == inputWidth && height == inputHeight && format == inputFormat) {
            return;
        }
        if (scaler == null) {
            scaler = new com.meldavik.javkit.Scaler();
        }
        inputWidth = width;
        inputHeight = height;
        inputFormat = format;
        scaledWidth = outputWidth > 0 ? outputWidth : width;
        scaledHeight = outputHeight > 0 ? outputHeight : getScaledHeight(scaledWidth, width, height);
        scaler.SetInputWidth(width);
        scaler.SetInputHeight(height);
        scaler.SetInputPixelFormat(format);
        scaler.SetOutputWidth(scaledWidth);
        scaler.SetOutputHeight(scaledHeight);
        scaler.SetOutputPixelFormat(outputFormat);
    }

    @Override
    public synchronized void stop() {
        super.stop();
        if (scaler != null) {
            scaler.delete();
            scaler = null;
        }
        inputFormat = null;
    }
}
