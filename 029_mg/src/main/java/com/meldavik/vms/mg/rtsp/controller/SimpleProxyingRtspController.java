/*
 * Proxies client RTSP DESCRIBE and SETUP requests to a device-facing OutgoingRtspSession from
 * getOrInitSessionProxy and rewrites the device's responses for the client. DESCRIBE points the
 * request at the device, forwards it, and may rewrite the SDP to unicast, then rewrites the
 * content base and control URI. SETUP checks the requested transport, forwards the request, and
 * finds or creates an IncomingRtspSession in the shared sessionManager. For UDP unicast it also
 * builds and starts a pipeline that sends the subsession's RTP and RTCP to the client, and records
 * it as a track on that session. Checked failures are rethrown unchecked through
 * Throwables.propagate.
 */
package com.meldavik.vms.mg.rtsp.controller;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.meldavik.cia.client.CommissionMonitor;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.cia.client.EventLogger;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.transmission.UdpSink;
import com.meldavik.stargate.media.rtsp.RtspException;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.rtsp.server.ServerRequestAttrs;
import com.meldavik.stargate.media.rtsp.server.SessionNotFoundException;
import com.meldavik.vms.mg.MediaPermissionsMediator;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority;
import com.meldavik.vms.mg.rtsp.StargateRtspUri;
import com.meldavik.vms.mg.rtsp.Transform;
import com.meldavik.vms.mg.session.AbstractIncomingSession;
import com.meldavik.vms.mg.session.IncomingRtspSession;
import com.meldavik.vms.mg.session.MediaSubsession;
import com.meldavik.vms.mg.session.OutgoingRtspSession;
import com.meldavik.vms.mg.session.SpoofedOutgoingRtspSession;
import com.meldavik.vms.mg.session.management.SessionManager;

import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;

import javax.sdp.SdpException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple RTSP controller which passes through its incoming messages to the
 * backing device, and passes in its responses.
 */
public class SimpleProxyingRtspController extends AbstractRtspController {
    private static final Logger LOG = LoggerFactory.getLogger(SimpleProxyingRtspController.class);
    /**
     * Timeout written into the SETUP response's Session header for the client; it is separate from
     * the client session's own idle timeout, which comes from server config.
     */
    private static final long EXTERNAL_SESSION_TIMEOUT_SECONDS = 30;

    /**
     * Written only in the SETUP multicast branch, once, and only when the device's response
     * transport is not multicast; it holds the pipeline held in outflow at that point.
     */
    private Optional<Pipeline> multicastStreamer = Optional.absent();

    @Inject
    public SimpleProxyingRtspController(CoreGateway coreGateway,
            CommissionMonitor commissionMonitor, EventLogger eventLogger,
            SessionAndStreamOwnershipAuthority sessionAuthority,
            MediaPermissionsMediator expert,
            SessionManager controllerContext) {
        super(coreGateway, commissionMonitor, eventLogger, sessionAuthority, expert, controllerContext);
    }

    public RtspResponse handleDescribe(RtspRequest request) {
        Preconditions.checkNotNull(request);
        LOG.trace("Handling DESCRIBE on {}", request.uri());

        final StargateRtspUri stargateUri = new StargateRtspUri(request.uri());

        try {
            OutgoingRtspSession sessionProxy = getOrInitSessionProxy(request.uri());

            // Must come after getOrInitSessionProxy because it rewrites the request URI in place,
            // and the proxy lookup and stargateUri both need the client-facing URI.
            Transform.setRequestUriToReferToTheDevice(request);

            RtspResponse response = sessionProxy.describe(request);
            TransportTypeEnum responseTransportType = sessionProxy.getTransportType();
            // The transport named in the client's URI wins; without one, the device's own
            // transport is used, so no SDP rewrite happens.
            TransportTypeEnum desiredTransportType = stargateUri.getTransportType().or(responseTransportType);

            // Only a client wanting unicast from a multicasting device gets its SDP rewritten;
            // every other pairing passes the SDP through.
            if ((desiredTransportType == TransportTypeEnum.UDP_UNICAST)
                    && (responseTransportType == TransportTypeEnum.UDP_MULTICAST)) {
                Transform.changeSdpToIndicateUnicastStreaming(stargateUri, response);
            }

            // Both rewrites start from the proxy's content base and use the client-facing URI, so
            // the client sees addresses on this server rather than on the device.
            Transform.describeResponseContentBase(sessionProxy.getContentBase(), stargateUri, response);
            Transform.describeResponseControlURI(sessionProxy.getContentBase(), stargateUri, response);

            return response;
        } catch (URISyntaxException | SdpException | ParseException | UnsupportedEncodingException e) {
            // Checked parse and SDP errors leave as unchecked exceptions.
            throw Throwables.propagate(e);
        }
    }

    public RtspResponse handleSetup(RtspRequest request) {
        Preconditions.checkNotNull(request);
        LOG.trace("Handling SETUP on {}", request.uri());

        try {
            // get() throws when the request carries no Transport header.
            final TransportParameters requestTransport = TransportParameters.parse(request.getTransport().get());
            final URI originalUri = request.uri();
            final StargateRtspUri stargateUri = new StargateRtspUri(originalUri);

            OutgoingRtspSession sessionProxy = getOrInitSessionProxy(originalUri);
            final TransportTypeEnum sessionProxyTransportType = sessionProxy.getTransportType();
            final TransportTypeEnum expectedOutboundTransportType =
                    stargateUri.getTransportType().or(sessionProxyTransportType);
            final TransportTypeEnum requestTransportType = requestTransport.getTransportType();
            // A mismatch is rejected with 461 Unsupported Transport. For example, URI without a
            // transport, device multicast, client asking unicast: expected is UDP_MULTICAST, so it
            // fails.
            if (requestTransportType != expectedOutboundTransportType) {
                // Exempt SpoofedOutgoingRtspSessions from the unsupported transport type check.
                if (!(sessionProxy instanceof SpoofedOutgoingRtspSession)) {
                    String errorMessage = String.format("SETUP request has unexpected transport type in header. " +
                            "Expecting [%s], but got [%s].", expectedOutboundTransportType, requestTransportType);
                    throw new RtspServerException(RtspResponseStatuses.UNSUPPORTED_TRANSPORT, errorMessage);
                }
            }

            // Done after the proxy lookup and stargateUri parsing for the same reason as in
            // DESCRIBE; from here on request.uri() is the device-facing URI.
            Transform.setRequestUriToReferToTheDevice(request);

            // Read before forwarding so a Session header from the client decides whether an
            // existing client session is reused.
            final Optional<Session> sessionOpt = Optional.fromJavaUtil(request.getSession());
            final MediaSubsession mediaSession = sessionProxy.setup(request);
            RtspResponse response = mediaSession.getSetupResponse();

            IncomingRtspSession clientSession;
            final String clientSessionId;
            if (sessionOpt.isPresent()) {
                clientSessionId = sessionOpt.get().id();
                Optional<AbstractIncomingSession> clientSessionOpt = sessionManager.getClientSession(clientSessionId);
                if (!clientSessionOpt.isPresent()) {
                    throw new SessionNotFoundException(clientSessionId);
                }
                // The cast throws if the id belongs to an incoming session that is not an
                // IncomingRtspSession.
                clientSession = (IncomingRtspSession) clientSessionOpt.get();
            } else {
                // A first SETUP without a Session header creates a client session with the
                // configured idle timeout and registers it so later SETUPs can find it by id.
                clientSession = new IncomingRtspSession(
                        sessionManager.getConfig().getServer().getRtspClientSessionTimeoutSeconds(),
                        sessionProxy, stargateUri.getDataSourceId(), stargateUri.getUsername(), stargateUri.getRunAsUser(),
                        stargateUri.getStreamRequestOrigin());

                sessionManager.addClientSession(clientSession);
                clientSessionId = clientSession.getSessionId();
            }

            // Any SETUP, new or repeated, counts as activity and restarts the idle timeout.
            clientSession.renewActivePeriod();

            Transform.setupResponseSessionId(response, clientSessionId, EXTERNAL_SESSION_TIMEOUT_SECONDS);

            // Starts as an empty built pipeline, so the multicast and interleaved branches still
            // hand a pipeline to addActiveTrack.
            Pipeline outflow = Pipeline.builder().build();
            switch (requestTransportType) {
                case UDP_UNICAST:
                    Pipeline.Builder outflowBuilder = Pipeline.builder();
                    LOG.debug("Setting up outbound unicast for session {}", clientSessionId);
                    // The client's address is taken from the connection rather than the Transport
                    // header, and is echoed back as the destination in the response's Transport.
                    String host =
                            request.getAttribute(
                                    ServerRequestAttrs.REMOTE_ADDRESS.toString(), InetSocketAddress.class)
                                    .get().getHostString();

                    TransportParameters responseParameters = TransportParameters.builder(requestTransport)
                            .destination(host)
                            .build();

                    response.setTransport(responseParameters.toString());

                    // Left is the RTP port and right the RTCP port; with client_port=5000-5001,
                    // RTP goes to host:5000 and RTCP to host:5001.
                    Pair<Integer, Integer> ports = requestTransport.getClientPorts().get();
                    try {
                        // A multicasting device needs its multicast pipes connected before this
                        // subsession's RTP and RTCP sources can carry data for unicast relay.
                        if (sessionProxyTransportType == TransportTypeEnum.UDP_MULTICAST) {
                            sessionProxy.connectMulticastPipesIfNeeded();
                        }
                        outflowBuilder.source(mediaSession.createRtpSource())
                                .sink(new UdpSink(host, ports.getLeft()))
                                .source(mediaSession.createRtcpSource())
                                .sink(new UdpSink(host, ports.getRight()));

                        outflow = outflowBuilder.build();
                        outflow.start();
                    } catch (RuntimeException | IOException e) {
                        // Discards the sources and sinks added before the failure, then rethrows
                        // the original exception.
                        outflowBuilder.clear();
                        throw e;
                    }
                    LOG.debug("Set up outbound unicast with {}", responseParameters);
                    break;
                case UDP_MULTICAST:
                    LOG.debug("Setting up outbound multicast");
                    final TransportParameters responseTransportParams =
                            TransportParameters.parse(response.getTransport().get());
                    final TransportTypeEnum responseTransportType = responseTransportParams.getTransportType();
                    // This branch builds no pipeline of its own; the device's response transport
                    // is only inspected to decide whether multicastStreamer gets set.
                    if (responseTransportType != TransportTypeEnum.UDP_MULTICAST) {
                        if (!multicastStreamer.isPresent()) {
                            multicastStreamer = Optional.fromNullable(outflow);
                        }
                    }

                    break;
                case RTSP_INTERLEAVED:
                    LOG.debug("Setting up outbound RTSP/TCP");
                    // Interleaved transport is accepted only for spoofed sessions; all others get
                    // 461.
                    if (!(sessionProxy instanceof SpoofedOutgoingRtspSession)) {
                        throw new RtspServerException(RtspResponseStatuses.UNSUPPORTED_TRANSPORT,
                                "RTSP Interleaved is NOT currently supported");
                    }
                    break;
                default:
            }

            // The track is keyed by the device-facing URI, because the request was rewritten
            // above.
            clientSession.addActiveTrack(request.uri(), outflow);

            return response;
        } catch (URISyntaxException | IOException | RtspException e) {
            throw Throwables.propagate(e);
        }
    }
}
