package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkNotNull;

import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.util.RtspControlUri;

/**
 * Live subsession whose RTP and RTCP come from replicators, so each caller gets its own source off
 * a shared stream.
 */
public class LiveMediaSubsession implements MediaSubsession {

    private final Replicator rtpReplicator;

    private final Replicator rtcpReplicator;

    private final RtspResponse setupResponse;

    private final RtspControlUri controlUri;

    /**
     * Creates a new subsession.
     *
     * @param rtpReplicator {@link Replicator} representing fan out of live media stream.
     * @param rtcpReplicator {@link Replicator} representing fan out of live media stream.
     * @param setupResponse {@link RtspResponse} corresponding to a SETUP request for the subsession.
     * @param controlUri {@link RtspControlUri} of the subsession.
     */
    public LiveMediaSubsession(final Replicator rtpReplicator, final Replicator rtcpReplicator,
            final RtspResponse setupResponse, final RtspControlUri controlUri) {
        this.rtpReplicator = checkNotNull(rtpReplicator);
        this.rtcpReplicator = checkNotNull(rtcpReplicator);
        this.setupResponse = checkNotNull(setupResponse);
        this.controlUri = checkNotNull(controlUri);
    }

    /**
     * Returns a copy so callers cannot change the stored setup response.
     */
    @Override
    public RtspResponse getSetupResponse() {
        // copy to avoid updates from messing this up.
        return RtspUtils.copyResponse(setupResponse);
    }

    @Override
    public Source createRtpSource() {
        return rtpReplicator.createSource();
    }

    @Override
    public Source createRtcpSource() {
        return rtcpReplicator.createSource();
    }

    /**
     * Changes the stored response; later getSetupResponse copies carry this session.
     */
    @Override
    public void setSession(final Session session) {
        setupResponse.setSession(session.toString());
    }

    @Override
    public RtspControlUri getControlUri() {
        return controlUri;
    }
}
