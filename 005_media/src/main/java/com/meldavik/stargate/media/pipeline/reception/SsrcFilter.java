/*
 * Forwards only the RTP packets whose SSRC equals the id given at construction; every other packet
 * is logged at debug level and reported as not pushed.
 */
package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SsrcFilter extends AbstractTransform {

    private static final int BASE_16 = 16;
    private static final Logger LOG = LoggerFactory.getLogger(SsrcFilter.class);
    private final long ssrc;

    public SsrcFilter(final String ssrc) {
        Preconditions.checkNotNull(ssrc);
        LOG.info("Starting ssrc filter with id: {}", ssrc);
        // The id is parsed as base 16, so "1a2b" becomes 6699; a string that isn't valid hex
        // throws NumberFormatException.
        this.ssrc = Long.parseLong(ssrc, BASE_16);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        RtpPacket packet = RtpPacket.decode(buf.getBufferForRead());
        // Decoding reads from the same buffer, so the reader index is reset to let the next stage
        // read the packet from its start.
        buf.getBufferForRead().resetReaderIndex();
        if (packet.ssrc() == ssrc) {
            return pushBuffer(buf);
        } else {
            LOG.debug("Got a packet of a different ssrc: {} vs {}", packet.ssrc(), ssrc);
            return false;
        }
    }
}
