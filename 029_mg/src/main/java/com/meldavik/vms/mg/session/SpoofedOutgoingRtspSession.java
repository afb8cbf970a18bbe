/*
 * Answers RTSP requests without ever contacting a media source. OPTIONS, DESCRIBE and SETUP get
 * fixed responses that are built once when the class loads. PLAY gets a 302 redirect to a URI that
 * the constructor works out once from the ownership authority. ANNOUNCE, PAUSE, SET_PARAMETER,
 * REDIRECT and RECORD throw MethodNotAllowedException. The content base is taken from the
 * request's source URI and serves as the base URI, the content base, the SETUP control URI and the
 * only URI this session claims to support.
 */
package com.meldavik.vms.mg.session;

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Throwables.propagate;
import static com.meldavik.stargate.media.rtsp.RtspUtils.copyResponse;
import static com.meldavik.stargate.media.rtsp.TransportTypeEnum.UDP_MULTICAST;
import static com.meldavik.vms.mg.rtsp.StargateRtspUri.PresentationTypeEnum.LIVE;
import static io.netty.handler.codec.rtsp.RtspResponseStatuses.MOVED_TEMPORARILY;
import static io.netty.handler.codec.rtsp.RtspResponseStatuses.OK;

import com.google.common.base.Optional;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.MethodNotAllowedException;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.stargate.media.util.RtspControlUri.ControlType;
import com.meldavik.vms.mg.redirection.OwnerLocations;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority.OwnershipStatusEnum;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority.Protocol;
import com.meldavik.vms.mg.rtsp.StargateRtspUri;

import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.net.URI;
import java.net.URISyntaxException;

import javax.sdp.SessionDescription;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OutgoingRtspSession that answers requests with canned ("spoofed") responses and
 * redirects PLAY requests to the gateway that owns the data source's session.
 */
public class SpoofedOutgoingRtspSession implements OutgoingRtspSession {

	private static final Logger LOG = LoggerFactory.getLogger(SpoofedOutgoingRtspSession.class);

	// The "spoofed" response for an options command
	private static final RtspResponse spoofedOptionsResponse = new RtspResponseBuilder(OK)
		.setPublic("OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, GET_PARAMETER" )
		.result();

	// The "spoofed" transport header
	private static final String transportHeader = "RTP/AVP;multicast;destination=239.168.0.42;port=4242-4243;ttl=10";

	// Same idea here as our spoofed options response, just a spoofed setup.
	private static final RtspResponse spoofedSetupResponse = new RtspResponseBuilder(OK)
		.addHeaderValue("Transport", transportHeader)
		.addHeaderValue("Session", "42")
		.result();

	// This holds the parsed spoofed DESCRIBE data. Parsed/genned in the static init block below.
	private static RtspResponse spoofedDescribeResponse;

	private static final long SESSION_TIMEOUT_SECONDS = 120;

	// The fake media type
	private static final MediaType FAKE_MEDIA_TYPE = MediaType.create("video", "h264");

	/**
	 * Fixed at construction and sent unchanged as the Location of every PLAY response.
	 */
	private final URI redirectUri;

	/**
	 * Source form of the request URI; supportsUri matches only this exact value.
	 */
	private final URI contentBase;


	// Builds the spoofed DESCRIBE response from a template SDP.
	static {
		// Any exception from building or parsing the SDP is logged and not rethrown, so class
		// loading continues and spoofedDescribeResponse keeps its default null.
		try {
			final String sdpStr = new StringBuilder()
				.append("v=0\r\n")
				.append("o=- 1756758 1 IN IP4 192.168.0.42\r\n")
				.append("s=Spoofed session by Media Gateway\r\n")
				.append("i=stream1m\r\n")
				.append("t=0 0\r\n")
				.append("a=type:broadcast\r\n")
				.append("a=range:npt=0-\r\n")
				.append("m=video 6780 RTP/AVP 96\r\n")
				.append("c=IN IP4 239.168.0.42/10\r\n")
				.append("a=rtpmap:96 H264/90000\r\n")
				.append("a=fmtp:96 packetization-mode=1;profile-level-id=640032;sprop-parameter-sets=J2QAMq2EBUViuKxUcQgKisVxWKjiECSFITk8nyfk/k/J8nm5s00IEkKQnJ5Pk/J/J+T5PNzZphcqAeAIn5YQAAA+gAACcQYAAA9CQAA9CRve60g=,KP4Briw=\r\n")
				.append("a=label:vendor.1.1.1\r\n")
				.append("a=extmap:1 http://vendor.example/042010/ext.htm#lowLatency\r\n")
				.append("a=control:*\r\n")
				.toString();
			// The NIST SDP parser turns the template text into a SessionDescription, which becomes
			// the body of every DESCRIBE response.
			SessionDescription sdp = new SDPAnnounceParser(sdpStr).parse();
			spoofedDescribeResponse = new RtspResponseBuilder(OK).content(sdp).result();
		}
		catch(Exception e) {
			LOG.error("Somehow our static spoofed sdp has thrown a parsing error!");
		}
	}


	public SpoofedOutgoingRtspSession(StargateRtspUri stargateUri, SessionAndStreamOwnershipAuthority sessionAuthority) {

		// Rebuilds the request URI with presentation type LIVE, so the redirect targets the live
		// presentation whatever type the client asked for.
		URI tempUri = new StargateRtspUri(stargateUri.toUri(), LIVE).toUri();

		Optional<String> dataSourceIdOpt = stargateUri.getDataSourceId();

		// Without a data source id there is nobody to look up, so the redirect keeps the LIVE
		// URI's own host and port.
		if(dataSourceIdOpt.isPresent()) {
			Pair<OwnershipStatusEnum, Optional<OwnerLocations>> ownerOpt =
				sessionAuthority.getSessionOwnerInformation(stargateUri.getDataSourceId().get());

			// Only OWNED_BY_OTHER sends the client elsewhere; every other status points it at this
			// gateway's own RTSP location.
			if(ownerOpt.getLeft() == OwnershipStatusEnum.OWNED_BY_OTHER) {
				HostAndPort nextLocation = ownerOpt.getRight().get().forScheme(Protocol.RTSP);
				redirectUri = UriBuilder
					.fromUri(tempUri)
					.host(nextLocation.getHost())
					.port(nextLocation.getPort())
					.build();
			}
			else {
				HostAndPort hostAndPort = sessionAuthority.getMyLocation().forScheme(Protocol.RTSP);
				redirectUri = UriBuilder
					.fromUri(tempUri)
					.host(hostAndPort.getHost())
					.port(hostAndPort.getPort())
					.build();
			}
		}
		else {
			redirectUri = tempUri;
		}

		// toSourceUri may throw a checked URISyntaxException; propagate wraps it in a
		// RuntimeException, so the constructor fails unchecked after the warning is logged.
		try {
			contentBase = stargateUri.toSourceUri();
		}
		catch(URISyntaxException e) {
			LOG.warn("Something is wrong here", e);
			throw propagate(e);
		}
	}

	@Override
	public RtspResponse options(RtspRequest request) throws RtspServerException {
		LOG.trace("Spoofing OPTIONS");
		// The shared static response goes through copyResponse rather than being returned
		// directly.
		return copyResponse(spoofedOptionsResponse);
	}

	@Override
	public RtspResponse describe(RtspRequest request) throws RtspServerException {
		LOG.trace("Spoofing DESCRIBE");
		return copyResponse(spoofedDescribeResponse);
	}

	@Override
	public RtspResponse announce(RtspRequest request) throws RtspServerException {
		throw new MethodNotAllowedException();
	}

	@Override
	public MediaSubsession setup(RtspRequest request) throws RtspServerException {
		LOG.trace("Spoofing SETUP");
		// The same Replicator instance is passed for both of the first two arguments. The control
		// URI is the content base with no track id, type TRACK and the placeholder video/h264
		// media type.
		Replicator repl = new Replicator();
		return new SpoofedMediaSubsession(
			repl,
			repl,
			copyResponse(spoofedSetupResponse),
			new RtspControlUri(
				contentBase,
				java.util.Optional.empty(),
				ControlType.TRACK,
				FAKE_MEDIA_TYPE
			)
		);
	}

	/**
	 * A 302 with Location set to redirectUri makes the client repeat its request against the
	 * chosen gateway, so this session never streams media itself.
	 */
	@Override public RtspResponse play(RtspRequest request) throws RtspServerException {
		LOG.trace("Spoofing PLAY");
		return new RtspResponseBuilder(MOVED_TEMPORARILY)
			.location(redirectUri)
			.result();
	}

	@Override
	public RtspResponse pause(RtspRequest request) throws RtspServerException {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse teardown(RtspRequest request) throws RtspServerException {
		LOG.trace("Spoofing TEARDOWN");
		// No state to release, so TEARDOWN just answers OK.
		return new RtspResponseBuilder(OK).result();
	}

	@Override
	public RtspResponse getParameter(RtspRequest request) throws RtspServerException {
		// Answers OK with an empty response without reading the request.
		return new RtspResponseBuilder(OK).result();
	}

	@Override
	public RtspResponse setParameter(RtspRequest request) throws RtspServerException {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse redirect(RtspRequest request) throws RtspServerException {
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse record(RtspRequest request) throws RtspServerException {
		throw new MethodNotAllowedException();
	}

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean isHealthy() {
		// Returns false unconditionally, whatever requests this session has handled.
		return false;
	}

	@Override
	public boolean isStale() {
		// Spoofed session proxies will never accumulate "bad responses"
		return false;
	}

	@Override
	public void shutdown() {
	}

	@Override
	public long getTimeoutSeconds() {
		// When we spoof, we don't really have a session, so we need to use some arbitrary value
		// that is longer than our session cleanup timeout.
		return SESSION_TIMEOUT_SECONDS;
	}

	@Override
	public double getStreamBitRate(URI streamUri) {
		// No media flows through this session, so it reports a bit rate of zero for any stream
		// URI.
		return 0.0;
	}

	@Override
	public URI getBaseUri() {
		return contentBase;
	}

	@Override
	public URI getContentBase() {
		return contentBase;
	}

	@Override
	public TransportTypeEnum getTransportType() {
		// Matches the multicast transport header returned by the spoofed SETUP.
		return UDP_MULTICAST;
	}

	@Override
	public void init() {
		// No need to do anything here
	}

	@Override
	public boolean supportsUri(URI uri) {
		// Uses exact URI equality, so a URI that differs from contentBase in any part, such as its
		// port or query, is not supported.
		return uri.equals(contentBase);
	}

	@Override
	public void renewActivePeriod() {
		// No need to recreate connections. We don't have any for spoofed session proxies.
	}

	@Override
	public boolean areMulticastPipesConnected() {
		return false; // No multicast pipes to connect
	}

	@Override
	public void connectMulticastPipesIfNeeded() {
		// Do nothing here...
	}

	@Override
	public void disconnectMulticastPipesIfNeeded() {
		// Do nothing here...
	}
}
