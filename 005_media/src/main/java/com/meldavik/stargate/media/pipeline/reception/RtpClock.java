package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import java.util.function.Consumer;

/**
 * Tells a depacketizer the time of the frames it builds. For the first RTP packet of a frame (the
 * decoded packet and the buffer it came in) it gives the action that stamps the finished frame,
 * e.g. {@code (packet, buf) -> frame -> frame.setTimeReference(...)}.
 */
@FunctionalInterface
public interface RtpClock {

    Consumer<WrappedBuffer> stamper(RtpPacket packet, WrappedBuffer buf);

    /**
     * Gives the frame the time reference of the buffer its first packet came in, when it has one.
     */
    RtpClock BUFFER_TIME = (packet, buf) -> frame -> buf.getTimeReferenceOpt().ifPresent(frame::setTimeReference);
}
