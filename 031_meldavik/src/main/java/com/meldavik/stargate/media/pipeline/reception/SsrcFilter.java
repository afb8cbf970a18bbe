package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes RTP packets whose SSRC matches the first packet seen, or the expected SSRC once that
 * appears; the expected one then replaces the bound SSRC.
 */
public class SsrcFilter extends AbstractTransform {
    private static final int BASE_16 = 16;

    private static final Logger LOG = LoggerFactory.getLogger(SsrcFilter.class);

    private final long expectedSsrc;
    private long filterSsrc;
    private boolean first = true;

    public SsrcFilter(Optional<String> expectedSsrc) {
        Preconditions.checkNotNull(expectedSsrc);
        // parse the expected ssrc
        this.expectedSsrc = expectedSsrc.map(src -> Long.parseLong(src, BASE_16)).orElse(Long.MAX_VALUE);
        LOG.debug("Starting ssrc filter with id: {}", this.expectedSsrc);
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        // the ssrc is the 4 bytes at offset 8 of the RTP header
        if (buf.getBufferForRead().readableBytes() >= 12) {
            // Read as unsigned so values above 0x7FFFFFFF compare equal to the parsed hex value
            // instead of going negative.
            long ssrc = buf.getBufferForRead().slice().getUnsignedInt(8);
            // Binding happens only once; packets shorter than 12 bytes never bind.
            if (first) {
                // first packet bind to identifier
                filterSsrc = ssrc;
                first = false;
                LOG.debug("Bound to {}", ssrc);
            }
            if (ssrc == filterSsrc) {
                // match from the initial packet, so pass it along
                return pushBuffer(buf);
            } else if (ssrc == expectedSsrc) {
                // match the one we were explicitly looking for, so forward it
                filterSsrc = expectedSsrc;
                return pushBuffer(buf);
            } else {
                // otherwise, just skip
                LOG.debug("Got a packet of a different ssrc: {} vs {}", ssrc, filterSsrc);
            }
        }
            
        // Short packets and non-matching SSRCs both end up here and are not pushed on.
        return false;
    }

}
