/*
 * Describes one media stream set up within an RTSP session: its SETUP response and control URI,
 * sources for its RTP and RTCP data, and its session binding.
 */
package com.meldavik.vms.mg.session;

import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.util.RtspControlUri;

public interface MediaSubsession {

    RtspResponse getSetupResponse();

    Source createRtpSource();

    Source createRtcpSource();

    void setSession(Session session);

    RtspControlUri getControlUri();
}
