/*
 * Wraps the result of one SETUP sent to a remote server as a media subsession. The RTP and RTCP
 * sources given at construction are returned as they are on every create call, so all callers
 * share the same two sources. setSession rewrites the stored SETUP response, and getSetupResponse
 * hands out the copyResponse result built from it.
 */
package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkNotNull;

import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.util.RtspControlUri;

public class PlaybackMediaSubsession implements MediaSubsession
{
	private final Source rtpAdapter;
	private final Source rtcpAdapter;
	private final RtspResponse setupResponse;
	private final RtspControlUri controlUri;

	public PlaybackMediaSubsession(Source rtpAdapter, Source rtcpAdapter, RtspResponse setupResponse, RtspControlUri controlUri)
	{
		this.rtpAdapter = checkNotNull(rtpAdapter);
		this.rtcpAdapter = checkNotNull(rtcpAdapter);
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
		return rtpAdapter;
	}

	@Override
	public Source createRtcpSource()
	{
		return rtcpAdapter;
	}

	@Override
	public void setSession(Session session)
	{
		// Writes into the stored response, so every later getSetupResponse call carries this
		// session.
		setupResponse.setSession(session.toString());
	}

	@Override
	public RtspControlUri getControlUri()
	{
		return controlUri;
	}
}
