/*
 * Merges incoming raw frames into one image per time window and emits that image downstream. Each
 * frame's bytes are reshaped into an OpenCV matrix and OR-ed into a shared accumulator. When the
 * one-second timer expires, flush() copies the accumulator out as a new buffer, stamps it with the
 * metadata of the latest frame, pushes it and zeroes the accumulator. start() resets the timer,
 * and stop() and setFlushing() force a final flush.
 */
package com.meldavik.vms.analytics;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.framestore.recording.FrameAction;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateTo1fpsTransform extends AbstractTransform {
  private static final Logger LOG = LoggerFactory.getLogger(AggregateTo1fpsTransform.class);
  private Mat aggregator;
  /**
   * Created already expired; start() resets it so that the first window is counted from start.
   */
  private Timer flushTimer = Timer.createExpired(1, TimeUnit.SECONDS);
  private boolean initialized = false;
  private boolean hasData = false;
  /**
   * Only carries metadata copied from the most recent data frame, which flush() then copies onto
   * the emitted buffer.
   */
  private WrappedBuffer metadata = WrappedBuffer.allocateBuffer(1);

  public AggregateTo1fpsTransform() {
    Preconditions.checkState(OpenCvLoader.isLoaded(), "OpenCV not available");
  }

  public void start() {
    flushTimer.reset();
  }

  public boolean writeBuffer(WrappedBuffer buf) {
    // Trash-flagged buffers add no pixels. With nothing accumulated they keep restarting the
    // window; otherwise they still allow a due flush, so output keeps its pace while frames are
    // being discarded.
    if (buf.hasFlag(FrameAction.TRASH)) {
      if (!hasData) {
        // Reset flush timer
        flushTimer.reset();
      } else if (flushTimer.resetIfExpired()) {
        flush();
      }
      return false;
    }
    metadata.copyMetadata(buf);
    Pair<Integer, Integer> resolution =
        buf.getStreamInformation().get().getResolution();
    MatOfByte bytes = new MatOfByte(buf.getBufferForRead().array());
    // The byte column is reshaped to rows equal to the right value of the resolution pair, keeping
    // the channel count. For example, 307,200 bytes with 480 rows gives a 480 by 640 matrix.
    Mat mat = bytes.reshape(0, resolution.getRight());
    // The aggregator is rebuilt whenever the shape changes, which drops any data
    // aggregated at the old size.
    if (!initialized || !aggregator.size().equals(mat.size())) {
      if (aggregator != null) {
        aggregator.release();
      }
      aggregator = Mat.zeros(mat.size(), mat.type());
      initialized = true;
    }
    // OR keeps every pixel that was set in any frame of the window.
    Core.bitwise_or(mat, aggregator, aggregator);
    // Both matrices hold native memory, so they are released as soon as they have been merged.
    mat.release();
    bytes.release();
    hasData = true;
    if (flushTimer.resetIfExpired()) {
      flush();
    }
    return true;
  }

  @Override
  public void stop() {
    // Flush runs before the accumulator is released because it reads from it. Each step is
    // suppressed so that a failure does not skip the later ones.
    Suppressor.start()
        .doSuppressed(this::flush)
        .conditionallyDoSuppressed(aggregator != null, () -> aggregator.release())
        .doSuppressed(() -> super.stop())
        .finish();
  }
  
  @Override
  public void setFlushing(boolean flushing) {
    flush();
    super.setFlushing(flushing);
  }

  private void flush() {
    if (hasData) {
      // The accumulator has the single-channel byte type of MatOfByte, so its element count equals
      // its byte count.
      byte[] indexBytes = new byte[(int) aggregator.total()];
      aggregator.get(0, 0, indexBytes);
      WrappedBuffer indexBuf = WrappedBuffer.wrap(indexBytes);
      indexBuf.copyMetadata(metadata);
      LOG.debug("Creating index, pushing buffered data");
      pushBuffer(indexBuf);
      // Zeroing in place keeps the allocation for the next window.
      aggregator.setTo(new Scalar(0));
      hasData = false;
    }
  }
}
