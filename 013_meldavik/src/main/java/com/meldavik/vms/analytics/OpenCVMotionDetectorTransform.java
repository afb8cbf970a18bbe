/*
 * Runs a MOG2 background subtractor over raw frame bytes and emits a foreground mask buffer for
 * each frame instead of the image. A frame counts as motion only when its number of foreground
 * pixels falls in a fixed range; otherwise its mask is flagged TRASH, which
 * EventGeneratorTransform reads as no motion. Sensitivity maps to the subtractor's variance
 * threshold, and a lock keeps setSensitivity from changing it while a frame is processed. start
 * must run before the first frame, and stop releases the shared mask.
 */
package com.meldavik.vms.analytics;

import com.google.common.base.Preconditions;
import com.google.common.collect.Range;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.framestore.recording.FrameAction;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.video.BackgroundSubtractorMOG2;
import org.opencv.video.Video;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenCVMotionDetectorTransform extends AbstractTransform {

    private static final Logger LOG = LoggerFactory.getLogger(OpenCVMotionDetectorTransform.class);

    private BackgroundSubtractorMOG2 motionDetector;
    private Mat foreground;
    /**
     * Frames whose foreground pixel count falls outside 8 to 7000 inclusive are flagged as no
     * motion, at either end: 5 pixels and 7001 pixels are both quiet.
     */
    private Range<Integer> acceptableMotionRange = Range.closed(8, 7000);
    private double threshold;
    private AdvancedLock lock = new AdvancedLock();

    public OpenCVMotionDetectorTransform(int motionSensitivity) {
        this.threshold = thresholdFromSensitivity(motionSensitivity);
        // Fails fast if the native library did not load.
        Preconditions.checkState(OpenCvLoader.isLoaded(), "OpenCV not available");
    }

    /**
     * Must run before writeBuffer, which uses the subtractor and foreground mat created here.
     */
    public void start() {
        LOG.debug("Starting Motion detection");
        // History of 8 frames, the current threshold, and shadow detection off, so the mask holds
        // only 0 and 255.
        this.motionDetector = Video
                .createBackgroundSubtractorMOG2(8, threshold, false);
        this.foreground = new Mat();
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {

        Pair<Integer, Integer> resolution = buf.getStreamInformation().get().getResolution();
        final MatOfByte raw = new MatOfByte(buf.getBufferForRead().array());
        // Keeps the channel count and sets the rows to the frame height.
        final Mat img = raw.
                reshape(0, resolution.getRight());

        WrappedBuffer motion;

        try (Resource locked = lock.tryLock(1, TimeUnit.SECONDS)) {

            // The subtractor updates its background model with each frame and writes the
            // foreground mask.
            this.motionDetector.apply(img, foreground);
            //TODO we can definately do something better here.
            Mat output = foreground;
            byte[] arr = new byte[(int) output.total()];
            output.get(0, 0, arr);
            // The mask, one byte per pixel, goes downstream in place of the image and carries the
            // input's metadata.
            motion = WrappedBuffer.wrap(arr);
            motion.copyMetadata(buf);

            int countNonZero = Core.countNonZero(output);

            if (!this.acceptableMotionRange.contains(countNonZero)) {
                LOG.trace("No motion [{}] in frame {}", countNonZero,
                        buf.getTimeReferenceOpt().get());
                // Frames are never dropped here; the TRASH flag is how downstream stages tell
                // quiet frames apart.
                motion.setFlag(FrameAction.TRASH);
            } else {
                LOG.debug("Motion [{}] in frame {}", countNonZero,
                        buf.getTimeReferenceOpt().get());
            }

        } finally {
            // Released on every path, while the foreground mat is reused across frames.
            img.release();
            raw.release();
        }

        return pushBuffer(motion);
    }

    @Override
    public void stop() {
        // The foreground mat is released only if start created it.
        Suppressor.start().doSuppressed(lock::destroy)
                .conditionallyDoSuppressed(this.foreground != null, () -> this.foreground.release())
                .finish();
    }

    static double thresholdFromSensitivity(int motionSensitivity) {
        // Higher sensitivity gives a lower variance threshold, so smaller changes count as
        // foreground: 5 gives 6000, 50 gives 200, 80 gives 110, 90 gives 11 and 100 gives 1.
        // Values from 110 up fall to the default, 10000 divided by the sensitivity.
        switch (motionSensitivity / 10) {
            case 0:
                return 11000 - (motionSensitivity * 1000);
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                return 10000.0 / motionSensitivity;
            case 8:
                return (91 - motionSensitivity) * 10;
            case 9:
            case 10:
                return 101 - motionSensitivity;
            default:
                return 10000.0 / motionSensitivity;
        }
    }

    /**
     * Sets the detector sensitivity [1-100)
     *
     * @param motionSensitivity
     */
    public void setSensitivity(int motionSensitivity) {
        // Before start only the field changes, and start then uses it; a running subtractor is
        // updated in place. A RuntimeException is logged, not thrown.
        try (Resource locked = lock.tryLock(5, TimeUnit.SECONDS)) {
            this.threshold = thresholdFromSensitivity(motionSensitivity);
            LOG.debug("New threshold {}", threshold);
            if (this.motionDetector != null) {
                motionDetector.setVarThreshold(threshold);
            }
        } catch (RuntimeException ex) {
            LOG.info("Failed to set sensitivity", ex);
        }
    }
}
