/*
 * Draws detected motion in red over video frames. A small internal pipeline scales each incoming
 * frame to gray, runs it through an OpenCV motion detector and keeps the last mask its sink
 * received. overlay feeds frames in and blends that mask onto the scaled copy. The static
 * overlayMotionOntoImage builds an image whose only non-zero channel is the resized mask, adds it
 * to the frame, and is also used by MotionOverlayTransform.
 */
package com.meldavik.vms.analytics;

import com.google.common.collect.ImmutableList;
import com.meldavik.javkit.AVPixelFormat;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.FunctionalSink;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.transcode.Scaler;
import com.meldavik.stargate.media.transcode.transcoders.Overlay;

import io.netty.buffer.ByteBuf;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that can provide an overlay for a given image based on the last detected motion event.
 * <p>
 * Instance methods are synchronized.
 * </p>
 *
 */
class MotionOverlay implements Overlay {

    private static final Logger LOG = LoggerFactory.getLogger(MotionOverlay.class);

    /**
     * Latest detector output delivered by the pipeline sink; it stays null until a frame has gone
     * through.
     */
    private WrappedBuffer motion;

    //TODO use real input
    private Scaler input = new Scaler(104, 100, AVPixelFormat.AV_PIX_FMT_GRAY8);

    private Pipeline pipeline;

    private boolean stopped;

    /**
     * Sensitivity 40 gives a variance threshold of 10000 / 40 = 250.
     */
    private OpenCVMotionDetectorTransform detector = new OpenCVMotionDetectorTransform(40);

    public MotionOverlay() {

        //Construct pipeline
        this.pipeline = Pipeline.builder()
            .source(input)
            .transform(detector)
            .sink((FunctionalSink) wb -> motion = wb).build();

        // Started in the constructor, so the overlay works once built; stop ends the pipeline.
        pipeline.start();
    }

    @Override
    public synchronized WrappedBuffer overlay(WrappedBuffer original, WrappedBuffer scaled) {
        // Feeds the full frame to detection, then draws the newest mask available onto the scaled
        // frame; that mask may come from an earlier frame.
        input.writeBuffer(original);
        return motion == null ? scaled : overlayMotionOntoImage(scaled, motion);
    }

    @Override
    public synchronized void stop() {
        pipeline.stop();
        stopped = true;
    }

    synchronized boolean isStopped() {
        return stopped;
    }

    /**
     * Sets the sensitivity of the detector
     *
     * @param motionSensitivity ranging from 0-100
     */
    synchronized void setSensitivity(int motionSensitivity) {

        LOG.debug("Setting sensitivity {}", motionSensitivity);

        // Once stopped, the detector is left untouched.
        if (!stopped) {
            detector.setSensitivity(motionSensitivity);
        }
    }

    private static Mat buildOverlay(WrappedBuffer buf, Size imgMatSize,
                                    AVPixelFormat avPixelFormat) {

        //We build an overlay only showing motion at a diff intensity
        Mat red = new Mat();
        // The mask holds one byte per pixel at the motion resolution and is reshaped to that
        // height before resizing.
        Mat motionBytes = MatUtils.matFromBuf(buf.getBufferForRead());
        Mat motionMask = motionBytes
            .reshape(0, buf.getStreamInformation().get().getResolution().getRight());
        //Resize from motion size to image size. We encode motion in red
        Imgproc.resize(motionMask, red, imgMatSize);
        // One mat of zeros bcause we only want to see red motion
        Mat blue = Mat.zeros(imgMatSize, 0);

        Mat green = Mat.zeros(imgMatSize, 0);

        Mat overlay, alpha = null;

        overlay = new Mat();
        List<Mat> channels;
        // Channel order follows the byte layout of the target format, so red lands in the right
        // place; alpha stays zero for ABGR.
        switch (avPixelFormat) {
            case AV_PIX_FMT_ABGR:
                alpha = Mat.zeros(imgMatSize, 0);
                channels = ImmutableList.of(alpha, blue, green, red);
                break;
            case AV_PIX_FMT_BGR24:
                channels = ImmutableList.of(blue, green, red);
                break;
            default:
                throw new RuntimeException("Unsupported pixel format: " + avPixelFormat);
        }
        // The temporaries are released after merging; the caller owns the overlay and releases it.
        Core.merge(channels, overlay);

        red.release();
        blue.release();
        green.release();
        motionMask.release();
        motionBytes.release();

        if (alpha != null) {
            alpha.release();
        }

        return overlay;
    }

    static WrappedBuffer overlayMotionOntoImage(WrappedBuffer buf, WrappedBuffer motion) {
        StreamInformation streamInformation = buf.getStreamInformation().get();
        Pair<Integer, Integer> resolution
            = streamInformation.getResolution();
        AVPixelFormat pixelFormat = streamInformation.getProperty(AVPixelFormat.class,
            AVPixelFormat.class).get();
        // Any format other than ABGR is treated as three-channel; buildOverlay then rejects
        // anything other than BGR24.
        int channels = pixelFormat == AVPixelFormat.AV_PIX_FMT_ABGR ? 4 : 3;

        try {

            Mat imgBytes = MatUtils.matFromBuf(buf.getBufferForRead());
            // Rows come from the resolution's right value, the height, and the channel count
            // restores the pixel layout.
            Mat imgMat = imgBytes
                .reshape(channels, resolution.getRight());
            Mat overlay = buildOverlay(motion, imgMat.size(), pixelFormat);

            // Blends in place as imgMat = 0.6 * overlay + imgMat, saturating at 255: a red value
            // of 100 under a full mask of 255 becomes 253, and pixels under mask 0 are unchanged.
            Core.addWeighted(overlay, 0.6, imgMat, 1.0, 0.0, imgMat);

            ByteBuf matToBuf = MatUtils.matToBuf(imgMat);

            WrappedBuffer out = WrappedBuffer.wrap(matToBuf);
            // Carries over the source frame's metadata, such as its time and stream information.
            out.copyMetadata(buf);

            imgMat.release();
            imgBytes.release();
            overlay.release();
            return out;

        } finally {
            // Logged even when overlaying throws.
            LOG.debug("Finished with image {} ({})", buf.getTimeReferenceOpt().get(), resolution);
        }
    }

}
