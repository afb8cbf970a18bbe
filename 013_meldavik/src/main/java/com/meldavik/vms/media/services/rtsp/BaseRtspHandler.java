/*
 * Answers RTSP requests for media data sources. DESCRIBE builds an SDP from the source, with one
 * media line per track. SETUP wires a pipeline from the source track into an RtspTrack and
 * registers it on a session. GET_PARAMETER refreshes a session, PLAY hands off to the subclass,
 * and TEARDOWN removes the session. Subclasses supply URI parsing, source lookup, the session
 * store, naming and play, and can override the multicast hooks. Clients are expected to DESCRIBE,
 * SETUP each track under one session, then PLAY; PLAY and GET_PARAMETER require a Session header
 * for a session that getSession can still find.
 */
package com.meldavik.vms.media.services.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.transmission.QualityAssurance;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.AbstractRtspHandler;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.MediaDataSource;

import io.netty.channel.Channel;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Optional;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UriType is whatever parseUri produces; every handler re-parses the request URI rather than
 * keeping state between requests.
 */
public abstract class BaseRtspHandler<UriType extends RtspUri> extends AbstractRtspHandler implements SelectiveRtspHandler {
    /**
     * Every part before the remainder is optional, so group 2 holds whatever follows an optional
     * "fmtp: " prefix, leading digits and whitespace; for "fmtp: 96 profile-level-id=42" group 1
     * is "96" and group 2 is "profile-level-id=42".
     */
    private static final Pattern FMTP_PATTERN = Pattern.compile("^(?:fmtp: )?(\\d*)?\\s*(.*)$");
    /**
     * Sent as the Public header of the OPTIONS reply unless getSupportedOptions is overridden.
     */
    private static final String OPTIONS = "OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER";

    private static final Logger LOG = LoggerFactory.getLogger(BaseRtspHandler.class);

    /**
     * Looks up the source without a session, turns it into SDP and answers with the request URI as
     * Content-Base, mapping each failure to an RTSP status below.
     */
    public RtspResponse handleDescribe(RtspRequest request) throws Exception {
        final UriType uri = parseUri(request.uri());
        LOG.debug("Handling describe for {}", uri);
        try {
            // The address the client reached this server on; it becomes the SDP origin address and
            // decides between IP4 and IP6.
            final InetSocketAddress localAddress = request.getAttribute(ServerRequestAttrs
                    .LOCAL_ADDRESS, InetSocketAddress.class).get();

            // DESCRIBE happens before any SETUP, so there is no session to pass yet.
            final MediaDataSource mds = getSource(uri, Optional.<RtspSession>empty());
            final SessionDescription sdp = buildSdpFromDatasource(localAddress, uri, request.uri(), mds);
            return RtspResponse.builder()
                .contentBase(request.uri())
                .content(sdp)
                .build();
        } catch (DataSourceNotFoundException e) {
            LOG.warn("Failed to get device driver for {}", uri.getDataSourceId());
            throw new RtspServerException(RtspResponseStatuses.NOT_FOUND, e);
        } catch (SharedBandwidthPool.BandwidthLimitExceededException e) {
            throw new RtspServerException(RtspResponseStatuses.NOT_ENOUGH_BANDWIDTH);
        } catch (RtspServerException e) {
            // The handler's own answer (e.g. 404 for an unknown or disabled source) goes out as it is.
            throw e;
        } catch (SdpException | RuntimeException e) {
            throw new RtspServerException(RtspResponseStatuses.BAD_GATEWAY, e);
        } catch (UnknownHostException e) {
            throw new RtspServerException(RtspResponseStatuses.BAD_REQUEST, e);
        }
    }

    protected abstract UriType parseUri(URI uri);

    /**
     * Session-level part of the SDP: origin, name, info, an aggregate control URL and a connection
     * line, followed by one media description per track.
     */
    private SessionDescription buildSdpFromDatasource(InetSocketAddress localAddress, UriType uri, URI requestUri, MediaDataSource mds) throws Exception {
        Optional<MulticastInformation> multicastConnectionInformation = mds.getMulticastConnectionInformation();
        InetAddress addr = localAddress.getAddress();
        String ip = addr.getHostAddress();
        boolean isIpv6 = addr instanceof Inet6Address;
        SdpFactory factory = SdpFactory.getInstance();
        SessionDescription sdp = factory.createSessionDescription();
        // System.nanoTime() fills both the session id and the version, so each DESCRIBE yields a
        // new origin.
        sdp.setOrigin(factory.createOrigin("-", System.nanoTime(), System.nanoTime(), "IN", isIpv6 ? "IP6" : "IP4", ip));
        sdp.setSessionName(factory.createSessionName("Session streamed by Example Media RTSP server"));
        sdp.setInfo(factory.createInfo("A media session from a source device"));
        sdp.setAttribute("control", UriBuilder.fromUri(requestUri).path("control").build().toString());
        // If the source publishes no multicast information, the subclass has to build it; the
        // media descriptions below reuse the same object.
        if (isMulticast(uri)) {
            if (!multicastConnectionInformation.isPresent())
                multicastConnectionInformation = Optional.of(buildMulticastInformation(uri, mds));
            // The session-level connection is the host of multicast entry 0, the first track's
            // group.
            sdp.setConnection(factory.createConnection(multicastConnectionInformation.get().getPayloadAndConnectionInformation(0).getRight().getHost()));
        } else {
            // Unicast SDP carries the wildcard address, because the client's actual destination is
            // negotiated later in SETUP.
            sdp.setConnection(factory.createConnection("IN", isIpv6 ? "IP6" : "IP4", isIpv6 ? "::0" : "0.0.0.0" ));
        }
        sdp.setMediaDescriptions(buildMediaDescriptions(uri, mds, requestUri, multicastConnectionInformation, mds.getMediaType()));
        return sdp;
    }

    @SuppressWarnings("UnusedParameters")
    protected MulticastInformation buildMulticastInformation(UriType uri, MediaDataSource mds) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds one description per track, numbered 1 to getTrackCount(); zero tracks give an empty
     * vector.
     */
    protected Vector<MediaDescription> buildMediaDescriptions(UriType liveUri, MediaDataSource mds, URI requestUri, Optional<MulticastInformation> multicastConnectionInformation, MediaType mediaType) throws SdpException {
        boolean isMulticast = isMulticast(liveUri);
        MediaDescription newDesc;
        Vector<MediaDescription> descriptions = new Vector<>();
        // Only video, audio and application top-level types produce descriptions; any other type
        // returns an empty vector, so the SDP has no media lines.
        switch (mediaType.type().toLowerCase()) {
            case "video":
                for(int i = 1; i <= mds.getTrackCount(); i++) {
                    String payloadType = "96";
                    newDesc = createMediaDescBase("video", i, isMulticast, payloadType, multicastConnectionInformation);
                    // createMediaDescBase already puts the multicast payload type on the m= line;
                    // this copy keeps rtpmap and fmtp consistent with it, reading the same entry
                    // i-1.
                    if (isMulticast)
                        payloadType = multicastConnectionInformation.get().getPayloadAndConnectionInformation(i-1).getLeft().toString();

                    // For subtype "h264", clock rate 90000 and unicast this gives "96 h264/90000".
                    newDesc.setAttribute("rtpmap", String.format("%s %s/%d", payloadType, mediaType.subtype(), mds.getClockRate()));
                    newDesc.setAttribute("control", UriBuilder.fromUri(requestUri).path("track").replaceQueryParam("trackNumber", i).build().toString());
                    // The fmtp line is written only when the source has a non-empty value for this
                    // track; its payload number is replaced with the one chosen here.
                    if (!Strings.isNullOrEmpty(mds.getTrackFmtp(i).orElse(null))) {
                        final Matcher matcher = FMTP_PATTERN.matcher(mds.getTrackFmtp(i).get());
                        matcher.find();
                        // With payload type 96 and source value "fmtp: 97 packetization-mode=1"
                        // the attribute becomes "96 packetization-mode=1".
                        newDesc.setAttribute("fmtp", String.format("%s %s", payloadType, matcher.group(2)));
                    }
                    descriptions.add(newDesc);
                }
                break;
            case "audio":
                for (int i = 1; i <= mds.getTrackCount(); i++) {
                    String payloadType = "96";
                    String rtpmap;
                    newDesc = createMediaDescBase("audio", i, isMulticast, payloadType, multicastConnectionInformation);
                    // For audio the track's fmtp value is used directly as the rtpmap line, so it
                    // must be present; an empty Optional throws NoSuchElementException here.
                    rtpmap = mds.getTrackFmtp(i).get();

                    if (isMulticast) {
                        // Audio reads multicast entry i-1 for the payload type, the same entry
                        // createMediaDescBase reads for the m= line.
                        payloadType = multicastConnectionInformation.get().getPayloadAndConnectionInformation(i-1).getLeft().toString();
                        final Matcher matcher = FMTP_PATTERN.matcher(rtpmap);
                        matcher.find();
                        // Rewrites the leading payload number, e.g. "97 mpeg4-generic/16000" with
                        // multicast payload 98 becomes "98 mpeg4-generic/16000".
                        rtpmap = String.format("%s %s", payloadType, matcher.group(2));
                    }

                    newDesc.setAttribute("rtpmap", rtpmap);
                    newDesc.setAttribute("control", UriBuilder.fromUri(requestUri).path("track").replaceQueryParam("trackNumber", i).build().toString());
                    descriptions.add(newDesc);
                }
                break;
            case "application":
                for (int i = 1; i <= mds.getTrackCount(); i++) {
                    // Application tracks default to payload type 99 and carry no fmtp line.
                    String payloadType = "99";
                    newDesc = createMediaDescBase(mediaType.type(), i, isMulticast, payloadType, multicastConnectionInformation);
                    if (isMulticast)
                        payloadType = multicastConnectionInformation.get().getPayloadAndConnectionInformation(i-1).getLeft().toString();

                    newDesc.setAttribute("rtpmap", String.format("%s %s/%d", payloadType, mediaType.subtype(), mds.getClockRate()));
                    newDesc.setAttribute("control", UriBuilder.fromUri(requestUri).path("track").replaceQueryParam("trackNumber", i).build().toString());
                    descriptions.addElement(newDesc);
                }
                break;
            default:
                break;
        }
        return descriptions;
    }

    /**
     * Builds the m= line: unicast gets port 0 and the given payload type, while multicast takes
     * address, port and payload type from entry trackNumber-1.
     */
    protected MediaDescription createMediaDescBase(String mediaType, int trackNumber, boolean isMulticast, String payloadType, Optional<MulticastInformation> multicastConnectionInformation) throws SdpException {
        SdpFactory factory = SdpFactory.getInstance();
        // Port 0 stays in the SDP for unicast, since the client supplies its ports in SETUP.
        int port = 0;
        Optional<Connection> connectionOpt = Optional.empty();

        if (isMulticast) {
            Preconditions.checkState(multicastConnectionInformation.isPresent(), "This is a program error");

            // Track numbers start at 1 while multicast entries start at 0, so track 1 reads entry
            // 0.
            final Pair<Byte, HostAndPort> conn = multicastConnectionInformation.get().getPayloadAndConnectionInformation(trackNumber-1);
            connectionOpt = Optional.of(factory.createConnection(conn.getRight().getHost()));
            port = conn.getRight().getPort();
            payloadType = conn.getLeft().toString();
        }

        // Each description declares exactly one port and a single payload format over RTP/AVP.
        final MediaDescription newDesc = factory.createMediaDescription(mediaType, port, 1, "RTP/AVP", new String[] {
            payloadType
        });

        if (connectionOpt.isPresent())
            newDesc.setConnection(connectionOpt.get());

        return newDesc;
    }

    @Override
    public RtspResponse handleGetParameter(RtspRequest request) {
        com.meldavik.stargate.media.rtsp.server.Preconditions.checkBadRequest(request.getSession().isPresent(), "Session header not found");

        String sessionId = request.getSession().get().id();

        RtspSession session = com.meldavik.stargate.media.rtsp.server.Preconditions.checkSession(getSession(sessionId));

        session.refresh();

        return RtspResponse.builder().build();
    }

    @SuppressWarnings("SameReturnValue")
    protected String getSupportedOptions() {
        return OPTIONS;
    }

    @Override
    public RtspResponse handleOptions(RtspRequest request) {
        return RtspResponse.builder()
            .setPublic(getSupportedOptions())
            .build();
    }

    @Override
    public RtspResponse handlePlay(RtspRequest request) throws Exception {
        com.meldavik.stargate.media.rtsp.server.Preconditions.checkBadRequest(request.getSession().isPresent(), "Session header not found");
        String sessionId = request.getSession().get().id();
        RtspSession session = com.meldavik.stargate.media.rtsp.server.Preconditions.checkSession(getSession(sessionId));
        return play(session, parseUri(request.uri()), request);
    }

    @SuppressWarnings("UnusedParameters")
    protected abstract RtspResponse play(RtspSession session, UriType uri, RtspRequest request) throws Exception;

    protected abstract Optional<RtspSession> getSession(String sessionId);

    protected abstract RtspSession createSession(UriType uri, InetSocketAddress remoteAddr);

    @SuppressWarnings("UnusedParameters")
    protected boolean isMulticast(UriType uri) {
        return false;
    }

    @SuppressWarnings({"UnusedParameters", "unused"})
    protected RtspResponse handleMulticastSetup(RtspRequest request, UriType uri, TransportParameters tp) throws Exception {
        return RtspResponse.builder(RtspResponseStatuses.UNSUPPORTED_TRANSPORT).build();
    }

    @Override
    public RtspResponse handleSetup(RtspRequest request) throws Exception {
        com.meldavik.stargate.media.rtsp.server.Preconditions.checkBadRequest(request.getTransport().isPresent(), "Transport header must be present during SETUP");
        final UriType uri = parseUri(request.uri());
        LOG.debug("Handling setup for {}", uri);
        final TransportParameters tp = TransportParameters.parse(request.getTransport().get());

        // Multicast setup skips all the channel, address and pipeline work below.
        if (isMulticast(uri))
            return handleMulticastSetup(request, uri, tp);

        final Channel ch = request.getAttribute(ServerRequestAttrs.CHANNEL, Channel.class).get();
        final InetSocketAddress remoteAddr = request.getAttribute(ServerRequestAttrs.REMOTE_ADDRESS, InetSocketAddress.class).get();
        final InetSocketAddress localAddr = request.getAttribute(ServerRequestAttrs.LOCAL_ADDRESS, InetSocketAddress.class).get();

        final RtspSession session;

        // A Session header joins this track to that existing session (unknown ids are rejected);
        // without one a new session is created for this client.
        if (request.getSession().isPresent()) {
            final Optional<RtspSession> sessionOpt = getSession(request.getSession().get().id());
            com.meldavik.stargate.media.rtsp.server.Preconditions.checkSession(sessionOpt);
            session = sessionOpt.get();
        } else {
            session = createSession(uri, remoteAddr);
        }

        try {
            // Unlike DESCRIBE, the source is looked up with the session, which lets the subclass
            // tie it to that session.
            final MediaDataSource source = getSource(uri, Optional.of(session));
            beforeSetup(source, uri, session);
            final Source dataSession = source.getTrackSource(uri.getTrackNumber(), false);
            final RtspTrack track = RtspTrack.setup(uri.getDataSourceId(), tp, ch, remoteAddr, localAddr);
            // The pipeline runs from the source's track data through optional transforms into the
            // track's RTP sink; the sink must be added last, after adjustPipelineIfNeeded.
            final Pipeline.Builder upstream = Pipeline.builder()
                .source(dataSession, buildSessionName(uri));
            adjustPipelineIfNeeded(upstream, source, uri, tp);
            upstream.sink(track.getRtpSink());
            track.setUpstream(upstream.build());
            // The session takes ownership of the track and source, keyed by the track number from
            // the URI.
            session.addTrack(uri.getTrackNumber(), track, source);
            // The reply repeats the track's transport parameters with the source's SSRC for this
            // track added.
            final TransportParameters outTp = TransportParameters.builder(track.getTransportParameters())
                .ssrc(source.getSsrc(uri.getTrackNumber())).build();
            return RtspResponse.builder().transport(outTp).session(session.getSessionId()).build();
        } catch (RuntimeException e) {
            Throwables.throwIfInstanceOf(e, RtspServerException.class);
            LOG.debug("Exception attempting to establish stream", e);
            return RtspResponse.builder(RtspResponseStatuses.BAD_GATEWAY).build();
        }
    }

    @SuppressWarnings("UnusedParameters")
    protected void adjustPipelineIfNeeded(Pipeline.Builder upstream, MediaDataSource source, UriType uri, TransportParameters tp) {
        if (tp.getTransportType() == TransportTypeEnum.RTSP_INTERLEAVED)
            upstream.transform(QualityAssurance.create(source.getMediaType(), source.getClockRate()));
    }

    protected abstract String buildSessionName(UriType uri);

    @SuppressWarnings("UnusedParameters")
    protected void beforeSetup(MediaDataSource source, UriType uri, RtspSession session) {}

    protected abstract MediaDataSource getSource(UriType uri, Optional<RtspSession> session) throws DataSourceNotFoundException;

    protected abstract void removeSession(String sessionId, UriType uri);

    @Override
    public RtspResponse handleTeardown(RtspRequest request) {
        com.meldavik.stargate.media.rtsp.server.Preconditions.checkBadRequest(request.getSession().isPresent(), "Session header not found");
        final UriType uri = parseUri(request.uri());
        removeSession(request.getSession().get().id(), uri);
        return RtspResponse.builder().build();
    }

    @Override
    public Exception filterThrownException(RtspRequest requestContext, Exception ex) {
        if (ex instanceof DataSourceNotFoundException)
            return new RtspServerException(RtspResponseStatuses.NOT_FOUND);
        return ex;
    }
}
