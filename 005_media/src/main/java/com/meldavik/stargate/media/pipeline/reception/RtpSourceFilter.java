package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the RTP packets of one stream on a port others may send to as well: when the server named
 * an SSRC (hexadecimal, from the Transport header) only packets of that SSRC pass, and when the
 * SDP gave a payload type only packets of that type pass. What is not named is not checked.
 */
public class RtpSourceFilter extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(RtpSourceFilter.class);
    private static final int BASE_16 = 16;

    private final Optional<Long> ssrc;
    private final Optional<Integer> payloadType;

    public RtpSourceFilter(Optional<String> ssrc, Optional<Integer> payloadType) {
        this.ssrc = ssrc.map(s -> Long.parseLong(s.trim(), BASE_16));
        this.payloadType = payloadType;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        RtpPacket packet;
        try {
            // Decoded from a slice so the reader index stays where the next stage expects it.
            packet = RtpPacket.decode(buf.getBufferForRead().slice());
        } catch (IllegalArgumentException e) {
            LOG.debug("Dropping a packet that is not RTP: {}", e.getMessage());
            return false;
        }
        if (ssrc.isPresent() && packet.ssrc() != ssrc.get()) {
            LOG.trace("Dropping a packet of ssrc {}", Long.toHexString(packet.ssrc()));
            return false;
        }
        if (payloadType.isPresent() && packet.payloadType() != payloadType.get()) {
            LOG.trace("Dropping a packet of payload type {}", packet.payloadType());
            return false;
        }
        return pushBuffer(buf);
    }
}
