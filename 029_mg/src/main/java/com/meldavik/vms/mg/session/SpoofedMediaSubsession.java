/*
 * Holds one SETUP response and control URI for a stream whose RTP and RTCP data are fanned out by
 * replicators. Each create call asks the matching replicator through createSource instead of
 * returning one stored source. setSession rewrites the stored SETUP response, and getSetupResponse
 * returns the copyResponse result built from it, so later responses show the session set last.
 */
package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkNotNull;

import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.util.RtspControlUri;

public class SpoofedMediaSubsession implements MediaSubsession
{
	private final Replicator rtpReplicator;
	private final Replicator rtcpReplicator;
	private final RtspResponse setupResponse;
	private final RtspControlUri controlUri;

	public SpoofedMediaSubsession(Replicator rtpReplicator, Replicator rtcpReplicator, RtspResponse setupResponse, RtspControlUri controlUri)
	{
		this.rtpReplicator = checkNotNull(rtpReplicator);
		this.rtcpReplicator = checkNotNull(rtcpReplicator);
		this.setupResponse = checkNotNull(setupResponse);
		this.controlUri = checkNotNull(controlUri);
	}

	@Override
	public RtspResponse getSetupResponse()
	{
		return RtspUtils.copyResponse(setupResponse);
	}

	@Override
	public Source createRtpSource()
	{
		return rtpReplicator.createSource();
	}

	@Override
	public Source createRtcpSource()
	{
		return rtcpReplicator.createSource();
	}

	@Override
	public void setSession(Session session)
	{
		// Uses the Session's string form as the header value.
		setupResponse.setSession(session.toString());
	}

	@Override
	public RtspControlUri getControlUri()
	{
		return controlUri;
	}
}
