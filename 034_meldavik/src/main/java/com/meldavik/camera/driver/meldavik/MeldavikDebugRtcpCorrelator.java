package com.meldavik.camera.driver.meldavik;

import com.meldavik.camera.driver.rtsp.LiveRtpClock;
import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The RTCP timestamp correlator of Meldavik RTSP sources; it also logs, at trace level, each RTP timestamp with the
 * time it was given, to follow camera clock drift.
 */
public class MeldavikDebugRtcpCorrelator extends RtcpTimestampCorrelator {
    private static final Logger LOG = LoggerFactory.getLogger(MeldavikDebugRtcpCorrelator.class);

    @Override
    protected DateTime correlate(LiveRtpClock clock, long rtpTimestamp, TrackTransform track) {
        DateTime time = super.correlate(clock, rtpTimestamp, track);
        if (LOG.isTraceEnabled()) {
            LOG.trace("RTP timestamp {} (clock rate {}) -> {}", rtpTimestamp, clock.getClockRate(), time);
        }
        return time;
    }
}
