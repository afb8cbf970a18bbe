package com.meldavik.vms.framestore.playback;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.vms.util.exceptional.Suppressor;

import java.util.Stack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Orders frames for the clients.
 * <p/>
 * Outside of all-frame rewind mode, frames are passed through in the order they arrive.
 * <p/>
 * In all-frame rewind mode, frames are buffered until the I-frame of their GOP arrives. The I-frame then gets the
 * DISCONTINUITY bit and is sent first, followed by the buffered frames in reverse arrival order. If the I-frame
 * carries the END bit, that bit is moved to the frame sent last for the GOP.
 */
public class FrameOrderTransform extends AbstractTransform {

  private final static Logger LOG = LoggerFactory.getLogger(FrameOrderTransform.class);

  private boolean allFrameRewindEnabled = false;

  private final Stack<WrappedBuffer> frameStack = new Stack<>();


  public FrameOrderTransform(boolean allFrameRewind) {
    super();
    LOG.debug("Setting up FrameOrderTransform");
    allFrameRewindEnabled = allFrameRewind;
  }

  @Override
  public boolean writeBuffer(WrappedBuffer buf) {
    if (allFrameRewindEnabled) {
      // Write out each GOP in order - I, P, P, P, P
      if (buf.getIsCleanPoint().orElse(false) &&
          buf.hasFlag(OnvifPlaybackRtpHeader.FrameFlags.END) && frameStack.size() > 0) {
        LOG.trace("Set E-bit for GOP's last P-frame, and reset E-bit on this I-frame");
        buf.removeFlag(OnvifPlaybackRtpHeader.FrameFlags.END); // reset E-bit on this I-frame
        frameStack.get(0).setFlag(OnvifPlaybackRtpHeader.FrameFlags.END); // add E-bit on 1st P-frame in current GOP
      }

      // Buffer the frame until its GOP's I-frame arrives
      frameStack.push(buf);

      // Send one I-frame and the complete set of P-frames from that I-frame
      // and then move on to the next one.
      if (buf.getIsCleanPoint().orElse(false)) {
        LOG.trace("I-frame at {}, so set D-bit and push GOP", buf.getTimeReferenceOpt());
        // DISCONTINUITY is set after the push but before sending, so the I-frame goes out with the
        // bit.
        buf.setFlag(OnvifPlaybackRtpHeader.FrameFlags.DISCONTINUITY);

        // The stack releases the I-frame first, then the other frames in reverse arrival order
        while (!frameStack.empty()) {
          // Both branches send the same frames. The trace branch only pops into a local so it can
          // log first; getTimeReferenceOpt().get() assumes each frame carries a time.
          if (LOG.isTraceEnabled()) {
            WrappedBuffer frame = frameStack.pop();
            LOG.trace("{} with time [{}] has D-bit [{}], E-bit [{}]",
                frame.getIsCleanPoint().orElse(false) ? "I-frame" : "P-frame",
                frame.getTimeReferenceOpt().get(),
                frame.hasFlag(OnvifPlaybackRtpHeader.FrameFlags.DISCONTINUITY),
                frame.hasFlag(OnvifPlaybackRtpHeader.FrameFlags.END));
            this.pushBuffer(frame);
          } else {
            this.pushBuffer(frameStack.pop());
          }
        }
        Preconditions.checkArgument(frameStack.isEmpty()); // Sanity check
      }
      // Buffered frames still report success, because nothing has been sent for them yet.
      return true;
    } else {
      // Pass frames through in their original order
      return this.pushBuffer(buf);
    }

  }

  /**
   * Switching out of rewind mode does not release frames still on the stack; a later flush or stop
   * discards them.
   */
  public void setPlaybackMode(boolean allFrameRewind) {
    LOG.debug("Setting to {} playback mode", allFrameRewind ? "all frame rewind" : "forward/I-frame");
    this.allFrameRewindEnabled = allFrameRewind;
  }

  @Override
  public void setFlushing(boolean flushing) {
    // Buffered frames are dropped, not sent, before the flushing state changes.
    flush();
    super.setFlushing(flushing);
  }

  private void flush() {
    frameStack.clear();

  }

  @Override
  public void stop() {
    // The stack is cleared even if super.stop() throws, and a failure in either call does not stop
    // the other from running.
    Suppressor.start()
        .doSuppressed(this::flush)
        .doSuppressed(() -> super.stop())
        .finish();

  }

}
