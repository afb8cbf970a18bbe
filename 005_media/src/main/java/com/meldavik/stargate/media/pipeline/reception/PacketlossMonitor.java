package com.meldavik.stargate.media.pipeline.reception;

import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.RtpPacket;
import com.meldavik.stargate.media.rtp.SequenceNumber;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes RTP packets on unchanged while counting the ones missing from the sequence numbers. The
 * loss proportion covers about the target time: counts older than two target times are dropped,
 * the last full period and the current one are reported together.
 */
public class PacketlossMonitor extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(PacketlossMonitor.class);
    private static final Duration DEFAULT_TARGET_TIME = Duration.standardMinutes(1);
    private static final int SEQUENCE_MODULUS = 0x10000;
    /**
     * A jump this far ahead or behind is taken for a restarted stream rather than for lost or
     * late packets.
     */
    private static final int MAX_GAP = 3000;

    private final long targetMillis;

    private long periodStart = System.currentTimeMillis();
    private long expected;
    private long received;
    private long previousExpected;
    private long previousReceived;
    private int lastSequence = -1;

    public PacketlossMonitor() {
        this(DEFAULT_TARGET_TIME);
    }

    public PacketlossMonitor(Duration targetTime) {
        this.targetMillis = targetTime.getMillis();
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        try {
            int sequence = RtpPacket.decode(buf.getBufferForRead().slice()).sequenceNumber();
            count(sequence);
        } catch (IllegalArgumentException e) {
            LOG.trace("Not counting a packet that is not RTP: {}", e.getMessage());
        }
        return pushBuffer(buf);
    }

    private synchronized void count(int sequence) {
        rollPeriodIfDue();
        if (lastSequence < 0) {
            expected++;
        } else if (SequenceNumber.compare(sequence, lastSequence) > 0) {
            int step = Math.floorMod(sequence - lastSequence, SEQUENCE_MODULUS);
            expected += step > MAX_GAP ? 1 : step;
        } else if (Math.floorMod(lastSequence - sequence, SEQUENCE_MODULUS) > MAX_GAP) {
            expected++;
        } else {
            // A late or repeated packet was already counted as lost when the gap was seen; it
            // makes up for one of those.
            received++;
            return;
        }
        received++;
        lastSequence = sequence;
    }

    private void rollPeriodIfDue() {
        long now = System.currentTimeMillis();
        if (now - periodStart >= targetMillis) {
            previousExpected = expected;
            previousReceived = received;
            expected = 0;
            received = 0;
            periodStart = now;
        }
    }

    /**
     * @return the share of the expected packets that never arrived, from 0 to 1
     */
    public synchronized double getPacketLossProportion() {
        rollPeriodIfDue();
        long allExpected = expected + previousExpected;
        if (allExpected == 0) {
            return 0.0;
        }
        long lost = allExpected - (received + previousReceived);
        return Math.max(0, lost) / (double) allExpected;
    }

    /**
     * Forgets the counts, e.g. once a loss has been reported.
     */
    public synchronized void clear() {
        expected = 0;
        received = 0;
        previousExpected = 0;
        previousReceived = 0;
        periodStart = System.currentTimeMillis();
    }
}
