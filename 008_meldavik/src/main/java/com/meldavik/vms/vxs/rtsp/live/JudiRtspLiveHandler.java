/*
 * Serves RTSP requests whose path starts with /live and turns each parsed LiveRtspUri into a
 * unicast session, a shared multicast session or a transcoded stream. The base handler drives the
 * request flow and calls the overridden hooks here: getSource resolves the data source,
 * createSession and beforeSetup attach resources, adjustPipelineIfNeeded inserts the transcoding
 * chain, and play starts the media. Sessions take their slot from a resource pool that is built
 * only in start(), so start must run before any session is created. Multicast sessions are keyed
 * per data source and data interface and shared among viewers through per-client pseudo sessions.
 * Stream start, stop, timeout and denial are published as events unless the URI is marked as
 * sequencing.
 */
package com.meldavik.vms.vxs.rtsp.live;

import com.google.common.collect.Maps;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.MediaPacketizer;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.transmission.QualityAssurance;
import com.meldavik.stargate.media.pipeline.transmission.RtpPersistence;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.rtsp.server.SelectiveRtspHandler;
import com.meldavik.stargate.media.rtsp.server.SessionNotFoundException;
import com.meldavik.stargate.media.transcode.Scaler;
import com.meldavik.stargate.media.transcode.VideoDecoder;
import com.meldavik.stargate.media.transcode.VideoEncoder;
import com.meldavik.vms.business.api.DataInterfaceBitrateTruthstore;
import com.meldavik.vms.eventing.api.EventManager;
import com.meldavik.vms.eventing.api.EventTopicEnum;
import com.meldavik.vms.eventing.api.SerenityEvent;
import com.meldavik.vms.inject.Activate;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.internalapi.types.InternalDataSessionsV1;
import com.meldavik.vms.media.access.api.DataSourceNotFoundException;
import com.meldavik.vms.media.access.api.DataSourceNotReadyException;
import com.meldavik.vms.media.access.api.MediaDataManager;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.media.services.rtsp.BaseRtspHandler;
import com.meldavik.vms.media.services.rtsp.RtspSession;
import com.meldavik.vms.media.services.rtsp.RtspTrack;
import com.meldavik.vms.serenity.types.EventPropertyKey;
import com.meldavik.vms.serenity.types.InternalSituationTypeEnum;
import com.meldavik.vms.server.common.caches.DataSourceInfoCache;
import com.meldavik.vms.session.management.api.SessionManager;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.AutoScale;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.resources.LoadType;
import com.meldavik.vms.util.resources.ResourceManager;
import com.meldavik.vms.util.resources.ResourcePool;
import com.meldavik.vms.util.serialization.SerializationUtils;
import com.meldavik.vms.util.shell.Command;
import com.meldavik.vms.util.shell.CommandHandlerUtil;
import com.meldavik.vms.util.shell.OutputTable;
import com.meldavik.vms.util.shell.ShellPrintWriter;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.rtsp.server.EncoderPool;
import com.meldavik.vms.vxs.rtsp.server.MeldavikUserdataSaver;
import com.meldavik.vms.vxs.rtsp.server.SpoofingSessionHandler;

import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class JudiRtspLiveHandler extends BaseRtspHandler<LiveRtspUri> implements SelectiveRtspHandler {
    private static final Logger LOG = LoggerFactory.getLogger(JudiRtspLiveHandler.class);
    private SessionManager sessionManager;
    private MediaDataManager mediaDataManager;
    private ResourceManager resourceManager;
    /**
     * Stays null until start() builds it; createSession and getMulticastSession check slots out of
     * it.
     */
    private ResourcePool resourcePool;
	private EncoderPool encoderPool;
    /**
     * Taken once from the supplier at construction, so every session of this handler leases from
     * the same pool instance.
     */
    private SharedBandwidthPool sharedBandwidthPool;
	private DataInterfaceBitrateTruthstore bitrateTruthstore;
	private EventManager eventManager;
    private DataSourceInfoCache dataSourceCache;

    @Inject
    public JudiRtspLiveHandler(SessionManager sessionManager,
								MediaDataManager mediaDataManager,
								ResourceManager resourceManager,
								Supplier<SharedBandwidthPool> sharedBandwidthPool,
								DataInterfaceBitrateTruthstore bitrateTruthstore,
                                DataSourceInfoCache dataSourceCache,
								EncoderPool encoderPool,
								EventManager eventManager) {
        this.sessionManager = sessionManager;
        this.mediaDataManager = mediaDataManager;
        this.resourceManager = resourceManager;
        this.dataSourceCache = dataSourceCache;
        this.sharedBandwidthPool = sharedBandwidthPool.get();
		this.bitrateTruthstore = bitrateTruthstore;
		this.encoderPool = encoderPool;
		this.eventManager = eventManager;
    }

    @Activate
    public void start() {
        // Each checkout counts against a cap of 200 and a CPU load limit of 90. When either is
        // reached, the factory turns the pool's message into an RtspServerException with
        // NOT_ENOUGH_BANDWIDTH, and filterThrownException then reports the denial.
        resourcePool = resourceManager.poolBuilder(message -> new RtspServerException(RtspResponseStatuses.NOT_ENOUGH_BANDWIDTH, message))
                .limitByCount(200)
                .limitByLoad(LoadType.CPU, 90).build();

        // Registers this handler's @Command methods, such as lvs, with the shell.
        CommandHandlerUtil.registerHandlers(this);
    }

	@Override
	protected Vector<MediaDescription> buildMediaDescriptions(LiveRtspUri liveUri, MediaDataSource mds, URI requestUri,
			Optional<MulticastInformation> multicastConnectionInformation, MediaType mediaType) throws SdpException {
		// Only transcoded URIs get SDP built from the reserved encoder's output format. Every
		// other URI keeps the source's own description.
		if (liveUri.isTranscoded()) {
			return buildTranscodedMediaDescriptions(mds, requestUri);
		}
		return super.buildMediaDescriptions(liveUri, mds, requestUri, multicastConnectionInformation, mediaType);
	}

	private Vector<MediaDescription> buildTranscodedMediaDescriptions(MediaDataSource mds, URI requestUri) throws SdpException {
		Vector<MediaDescription> descriptions = new Vector<>();
		// A single reservation covers all tracks of the stream. Its id is written into each
		// track's control URL so that the later SETUP can claim the encoder in
		// adjustPipelineIfNeeded, and createSession attaches its return.
		EncoderPool.ReservedEncoder reservedEncoder = encoderPool.reserveEncoder(mds.getTrackCount());

		for (int i = 1; i <= mds.getTrackCount(); i++) {
			MediaType realMediaType = reservedEncoder.getEncoderInfo().getMediaType();
			// JPEG goes out as the packetizer sends it: payload type 26, encoding name JPEG (RFC 2435).
			boolean jpeg = realMediaType.is(MediaTypes.MJPEG);
			// Non-JPEG output uses dynamic payload type 96. With a clock rate of 90000, a JPEG
			// encoder yields the rtpmap "26 JPEG/90000", and any other encoder yields "96
			// <subtype>/90000".
			String payloadType = jpeg ? "26" : "96";
			MediaDescription newDesc = createMediaDescBase("video", i, false, payloadType, Optional.empty());
			newDesc.setAttribute("rtpmap", String.format("%s %s/%d", payloadType, jpeg ? "JPEG" : realMediaType.subtype(),
					mds.getClockRate()));
			// Appends /track to the request path and sets trackNumber and reservation_id. For
			// track 2, the SETUP URI then carries trackNumber=2 plus the reservation id, which
			// LiveRtspUri.parse reads back.
			newDesc.setAttribute("control",
					UriBuilder.fromUri(requestUri)
							.path("track")
							.replaceQueryParam("trackNumber", i)
							.replaceQueryParam("reservation_id", reservedEncoder.getId())
							.build().toString());
			descriptions.add(newDesc);
		}

		return descriptions;
	}

	@Override
    protected MulticastInformation buildMulticastInformation(LiveRtspUri uri, MediaDataSource source) {
        try {
            // The overridden signature declares no checked exceptions, so failures from creating
            // or looking up the multicast session are wrapped.
            return buildMulticastInformation(getMulticastSession(uri, Optional.of(source)), source);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Requires each track's transport to carry a destination and multicast ports; Optional.get
     * throws otherwise. Only the first port of each pair is published, and every track reuses the
     * source's single payload type.
     */
    private MulticastInformation buildMulticastInformation(JudiLiveSession multicastSession, MediaDataSource source) {
        MulticastInformation.Builder builder = MulticastInformation.builder();

        for (int i = 1; i <= multicastSession.getTrackCount(); i++) {
            TransportParameters tp = multicastSession.getTrack(i).getTransportParameters();
            builder.addPayloadAndConnection(source.getPayloadType(), HostAndPort.fromParts(tp.getDestination().get(), tp.getMulticastPorts().get().getLeft()));
        }

        return builder.build();
    }

    /**
     * Synchronized so that concurrent SETUPs for the same source and interface cannot each build a
     * multicast session. The id has the form "multicast:<sourceId>:<interfaceId>", for example
     * "multicast:cam7:2". Until tx.end(), any exception triggers the registered rollback, which
     * shuts down the half-built session.
     */
    private synchronized JudiLiveSession getMulticastSession(LiveRtspUri liveUri, Optional<MediaDataSource> sourceOpt) throws Exception {
        String sessionId = String.format("multicast:%s:%d", liveUri.getDataSourceId(), liveUri.getDataInterfaceId());
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            Optional<JudiLiveSession> clientSession = sessionManager.getSession(sessionId, JudiLiveSession.class);

            if (clientSession.isPresent()) {
                JudiLiveSession existingSession = clientSession.get();

                // A healthy shared session is refreshed and reused. An unhealthy one is dropped so
                // that a new one replaces it under the same id.
                if (existingSession.isHealthy()) {
                    existingSession.refresh();
                    return existingSession;
                } else {
                    sessionManager.removeSession(sessionId);
                }
            }

            MediaDataSource source = sourceOpt.orElse(null);
            if (!sourceOpt.isPresent()) {
                source = getSource(liveUri, Optional.empty());
            }

            // Waits at most 50 ms for a pool slot before the pool's exception propagates and the
            // transaction rolls back.
            Resource resource = resourcePool.tryCheckout(50, TimeUnit.MILLISECONDS);
            JudiLiveSession newSession = new JudiLiveSession(liveUri.getDataSourceId(), sessionId, resource);
            tx.registerRollbackAction(newSession::shutdown);

            Optional<MulticastInformation> multicastConnectionInformation = source.getMulticastConnectionInformation();

            for (int i = 1; i <= source.getTrackCount(); i++) {
                RtspTrack track;

                // When the source already sends multicast itself, tracks only point at its
                // announced address, which is looked up by zero-based index i - 1. Otherwise the
                // server relays each track through a pipeline from the source into the track's RTP
                // sink.
                if (multicastConnectionInformation.isPresent()) {
                    Pair<Byte, HostAndPort> payloadAndConnectionInfo = multicastConnectionInformation.get().getPayloadAndConnectionInformation(i - 1);
                    track = RtspTrack.setupMulticastNoOp(payloadAndConnectionInfo.getRight());
                } else {
                    track = RtspTrack.setupMulticast(liveUri.getRaw().getHost(), source.getSsrc(1));
                    Source dataSession = source.getTrackSource(i, false);
                    Pipeline upstream = Pipeline.builder().source(dataSession).sink(track.getRtpSink()).build();
                    track.setUpstream(upstream);
                }

                newSession.addTrack(i, track, source);
            }

            // Camera-side multicast holds the source's multicast session as a resource. A relayed
            // stream instead leases the full data-interface bitrate from the shared bandwidth pool
            // and starts playing at once, with no request, because no client PLAY drives a shared
            // stream.
            if (multicastConnectionInformation.isPresent()) {
                newSession.addResource(source.establishMulticastSession());
            } else {
                int bitRate = bitrateTruthstore.getBitRate(liveUri.getDataSourceId(), liveUri.getDataInterfaceId());
                Resource lease = sharedBandwidthPool.checkOut(bitRate);
                newSession.addResource(lease);

                newSession.play(null);
            }

            // The session is registered only after every track and resource is in place, and
            // tx.end() then commits so the rollback does not run.
            sessionManager.addSession(newSession);

            tx.end();

            return newSession;
        }
    }

    @Override
    protected void beforeSetup(MediaDataSource source, LiveRtspUri uri, RtspSession session) {
        if (session instanceof JudiLiveSession) {
            int bitrate = bitrateTruthstore.getBitRate(uri.getDataSourceId(), uri.getDataInterfaceId());
            ((JudiLiveSession)session).addResource(sharedBandwidthPool.checkOut(bitrate / source.getTrackCount()));
        }
    }

	@Override
	protected void adjustPipelineIfNeeded(Pipeline.Builder upstream, MediaDataSource source, LiveRtspUri uri,
			TransportParameters tp) {
		// Transcoding applies only when the SETUP URI carries the reservation id added to the
		// control URL. The chain depacketizes RTP into frames split by timestamp, then decodes,
		// scales to the requested width, re-encodes and repacketizes. The RTP and user-data
		// saver/restorer pairs share one instance each, so each restorer can act on what its saver
		// captured. The frame rate falls back to 30 when the source reports none.
		if (uri.isTranscoded() && uri.getReservationId().isPresent()) {
			LOG.debug("Configuring pipeline for transcoding {}", uri);
			VideoEncoder encoder = encoderPool.claimEncoder(uri.getReservationId().get(),
					source.getFrameRate().orElse(30.0d), uri.getTranscodedMbps());
			RtpPersistence persist = new RtpPersistence();
			MeldavikUserdataSaver seiSaver = new MeldavikUserdataSaver();
			upstream
					.transform(persist.rtpSaver())
					.transform(MediaDepacketizer.builder(source.getMediaType())
							.withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).build())
					.transform(new QualityAssurance())
					.transform(seiSaver.getSaver(source.getMediaType()))
					.transform(
							new VideoDecoder(source.getMediaType(), source.getTrackFmtp(uri.getTrackNumber())))
					.transform(new Scaler(uri.getTranscodeWidth(), 0, encoder.getInputPixelFormat()))
					.transform(encoder).transform(seiSaver.getRestorer(encoder.getMediaType()))
					.transform(MediaPacketizer.getPacketizerFor(encoder.getMediaType()))
					.transform(persist.rtpRestorer());
		} else {
			super.adjustPipelineIfNeeded(upstream, source, uri, tp);
		}
	}

    @Override
    protected RtspResponse handleMulticastSetup(RtspRequest request, LiveRtspUri uri, TransportParameters tp) throws Exception {

        // Only UDP multicast transport is accepted here; any other transport gets 461 Unsupported
        // Transport.
        if (tp.getTransportType() != TransportTypeEnum.UDP_MULTICAST) {
            return RtspResponse.builder(RtspResponseStatuses.UNSUPPORTED_TRANSPORT).build();
        }

        JudiLiveSession session = getMulticastSession(uri, Optional.empty());

        RtspTrack track = session.getTrack(uri.getTrackNumber());
        String sessionId;
        // A client that already holds a session id, for example when setting up a second track,
        // keeps it. A first SETUP registers a pseudo session around the shared stream that carries
        // this viewer's user and a timeout callback that sends VIEW_TIMEOUT.
        if (request.getSession().isPresent()) {
            sessionId = request.getSession().get().id();
        } else {
            MulticastPseudoSession mps = new MulticastPseudoSession(session, uri.getUser(), uri.getRunAsUser().orElse(null), () -> sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_TIMEOUT));
            sessionManager.addSession(mps);
            sessionId = mps.getSessionId();
        }

        // Every viewer receives the shared track's transport, so all viewers join the same group
        // and ports.
        return RtspResponse.builder()
                .transport(track.getTransportParameters().toString())
                .session(sessionId)
                .build();
    }

    /**
     * Sequencing URIs publish no events at all.
     */
    private void sendEvent(LiveRtspUri uri, InternalSituationTypeEnum situation) {
        if (!uri.isSequencing()) {

            eventManager.addEvent(EventTopicEnum.INTERNAL_SERENITY,
                    SerenityEvent.builder()
                            .situation(situation)
                            .addProperties(EventPropertyKey.DATA_SOURCE_ID, uri.getDataSourceId())
                            .sourceUser(uri.getUser()).build());
        }
    }

    @Command(name = "lvs", description = "Prints current live session stats")
    public void stats(ShellPrintWriter printWriter) {
        // Prints one row per JudiLiveSession, then a totals row whose third column holds the
        // session count in place of a data source id.
        OutputTable table = OutputTable.builder()
                .title("Live Session Stats")
                .column("Session ID", "%s")
                .column("Session Bit Rate", "%s")
                .column("Data Source ID", "%s")
                .column("Client IP", "%s")
                .column("User")
                .shellPrintWriter(printWriter)
                .build();

        Collection<JudiLiveSession> sessions = sessionManager.getSessionsOfType(JudiLiveSession.class);
        for (JudiLiveSession session : sessions) {
            table.addRow(session.getSessionId(),
                    AutoScale.bitrate(session.getSessionBitRate()),
                    session.getDataSourceId(),
                    session.getRemoteHost(),
                    session.getUser().orElse(""));
        }

        table.addRow("Totals",
                AutoScale.bitrate(sessions.stream().mapToDouble(JudiLiveSession::getSessionBitRate).sum()),
                Integer.toString(sessions.size()),
                "",
                "");

        table.print();
    }

    public boolean handles(RtspRequest req) {
        // This is a plain prefix match, so any path beginning with "/live" is routed here.
        return req.uri().getPath().startsWith("/live");
    }

    @Override
    public Exception filterThrownException(RtspRequest requestContext, Exception ex) {
        // Exhaustion of the bandwidth pool is mapped to the same status as exhaustion of the
        // resource pool, so both kinds of denial send VIEW_DENIED before the base class handles
        // the exception.
        if (ex instanceof SharedBandwidthPool.BandwidthLimitExceededException) {
            ex = new RtspServerException(RtspResponseStatuses.NOT_ENOUGH_BANDWIDTH);
        }

        if (ex instanceof RtspServerException && ((RtspServerException) ex).getStatus() == RtspResponseStatuses.NOT_ENOUGH_BANDWIDTH) {
            // Re-parses the request URI, which throws if required query parameters are missing.
            LiveRtspUri uri = LiveRtspUri.parse(requestContext.uri());
            sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_DENIED);
        }

        return super.filterThrownException(requestContext, ex);
    }

    @Override
    protected LiveRtspUri parseUri(URI uri) {
        return LiveRtspUri.parse(uri);
    }

    protected Optional<RtspSession> getSession(String sessionId) {
        return sessionManager.getSession(sessionId, RtspSession.class);
    }

    @Override
    protected JudiLiveSession createSession(LiveRtspUri uri, InetSocketAddress remoteAddr) {
        // Waits at most 50 ms for a slot, and the session is registered with the manager before it
        // is returned.
        Resource resource = resourcePool.tryCheckout(50, TimeUnit.MILLISECONDS);

        JudiLiveSession session = new JudiLiveSession(uri.getDataSourceId(), resource, remoteAddr.getHostString(), uri.getUser(),
                uri.getRunAsUser().orElse(null), () -> sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_TIMEOUT));
        sessionManager.addSession(session);

		// For transcoded streams, a resource is attached that hands the reserved encoder back to
		// the pool by its reservation id.
		if (uri.getReservationId().isPresent()) {
			session.addResource(() -> encoderPool.returnEncoder(uri.getReservationId().get()));
		}

        return session;
    }

    @Override
    protected boolean isMulticast(LiveRtspUri uri) {
        return uri.isMulticast();
    }

    @Override
    protected String buildSessionName(LiveRtspUri uri) {
        // For example, this yields "Live Transcoded streaming session of cam7" or "Live streaming
        // session of cam7".
        return String.format("Live%s streaming session of %s", uri.isTranscoded() ? " Transcoded" : "", uri.getDataSourceId());
    }

    @Override
    protected MediaDataSource getSource(LiveRtspUri uri, Optional<RtspSession> sessionOpt) throws DataSourceNotFoundException {
        // Allow a 404 to go out if the data source doesn't exist or is disabled.
        dataSourceCache.get(uri.getDataSourceId())
                       .filter(DataSourceInfo::isEnabled)
                       .orElseThrow(() -> new RtspServerException(RtspResponseStatuses.NOT_FOUND));

        try {
            return mediaDataManager.getDataSource(uri.getDeviceId(), uri.getDataSourceId(), uri.getDataInterfaceId());
        } catch (DataSourceNotReadyException ex) {
            return new SpoofingMediaDataSource(uri.getDataSourceId());
        }
    }

    @Override
    protected void removeSession(String sessionId, LiveRtspUri uri) {
        // Shared multicast sessions stay registered for other viewers; only unicast sessions are
        // removed. The stop event is sent in both cases.
        if (!uri.isMulticast()) {
            sessionManager.removeSession(sessionId);
        }

        sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STOPPED);
    }

    @Override
    protected RtspResponse play(RtspSession session, LiveRtspUri uri, RtspRequest request) throws URISyntaxException {
        // Playback requests are redirected using the first value of each query parameter; no start
        // event is sent for them.
        if (request.isPlaybackRequest()) {
            Map<String, String> params = Maps.transformValues(new QueryStringDecoder(request.uri()).parameters(), values -> values.get(0));
            return SpoofingSessionHandler.buildPlaybackRedirect(request, params);
        }

        session.play(request);

        sendEvent(uri, InternalSituationTypeEnum.SYSTEM_STREAM_VIEW_STARTED);

        return RtspResponse.builder().build();
    }

    @Override
    protected String getSupportedOptions() {
        // SET_PARAMETER is advertised because handleSetParameter serves it.
        return super.getSupportedOptions() + ", SET_PARAMETER";
    }

    public RtspResponse handleSetParameter(RtspRequest request) {
		// A request without a Session header is looked up under the empty id.
		String sessionId = request.getSession().map(Session::id).orElse("");
		Optional<JudiLiveSession> clientSessionOpt = sessionManager.getSession(sessionId, JudiLiveSession.class);

		if (!clientSessionOpt.isPresent()) {
			throw new SessionNotFoundException(sessionId);
		}

		// Any SET_PARAMETER acts as a keepalive. A JSON body additionally replaces the session's
		// upstream viewer list.
		clientSessionOpt.get().refresh();

		if ("application/json".equals(request.getHeader("Content-Type").orElse(null))) {
			clientSessionOpt.get().setUpstreamViewers(
					SerializationUtils.deserialize(InternalDataSessionsV1.class, request.getContentAsString()));
		}

		return RtspResponse.builder().build();
	}
}
