package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.capture.RtspCaptureUtils;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.RtpSourceFilter;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.pipeline.transmission.UdpSink;
import com.meldavik.stargate.media.rtsp.MimeType;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.client.RtspInterleavedPipelineAdapter;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.log.AlwaysLogger;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the details of streaming one or more tracks, as described by a
 * {@link SessionDescription}, from an RTSP server.
 */
public class RtspStreamer implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(RtspStreamer.class);
    private static final int DEFAULT_MULTICAST_TTL = 4;
    private static final int TIMEOUT_PADDING_IN_SECONDS = 2;
    private boolean isMulticast;
    private RtspControlUri aggregateUri;
    private final URI rtspUri;
    private Session session;
    private RtspClient client;
    private KeepAlive keepAlives;
    private final boolean disableRtspKeepAlives;
    private Map<URI, RtspControlUri> controlUris;
    private final Map<URI, UdpSource> sources = new ConcurrentHashMap<>();
    private boolean initialized = false;
    private final boolean disableTcpKeepAlives;
    private final Optional<Pair<Integer, Integer>> multicastPorts;
    private final Optional<Long> minimumSessionTimeoutSecs;
    private final boolean forceRtspInterleaved;
    private HttpMethod keepAliveMethod;
    private TransportTypeEnum transportType;
    private final Optional<Credentials> credentials;
    private final TransportCoercion transportCoercion;
    private final DiagnosticContext diagnosticContext;

    /**
     * Instructs the streamer to always use one, the other, or follow the
     * producer's instructions. This will only work if both unicast and multicast
     * is available, otherwise it will simply follow the producer's instructions
     * regardless.
     */
    public static enum TransportCoercion {
        DEFAULT, MULTICAST, UNICAST
    }

    /**
     * Constructs a new {@link RtspStreamer}. It does not attempt to do any
     * communication with the device until {@link #init()} is called.
     *
     * @param rtspUri
     *            the RTSP URI of the device being streamed from
     * @param credentials
     *            the optional credentials
     * @param disableTcpKeepAlives
     *            if true TCP socket keep-alives will not be performed
     * @param disableRtspKeepAlives
     *            if true RTSP session keep-alives will not be performed
     * @param forceRtspInterleaved
     *            if true only RTSP interleaved transport is offered for unicast
     * @param transportCoercion
     *            forces multicast or unicast, or follows the device's SDP
     * @param multicastPorts
     *            an optional {@link Pair} of port numbers to use for the RTP
     *            and RTCP messages
     * @param minimumSessionTimeoutSecs
     *            an optional minimum number of seconds after which an RTSP
     *            session must be kept-alive.
     */
    public RtspStreamer(URI rtspUri, Credentials credentials, boolean disableTcpKeepAlives,
            boolean disableRtspKeepAlives, boolean forceRtspInterleaved,
            TransportCoercion transportCoercion, Optional<Pair<Integer, Integer>> multicastPorts,
            Optional<Long> minimumSessionTimeoutSecs) {
        this.transportCoercion = Preconditions.checkNotNull(transportCoercion);
        this.credentials = Optional.ofNullable(credentials);
        this.rtspUri = Preconditions.checkNotNull(rtspUri);
        this.disableRtspKeepAlives = disableRtspKeepAlives;
        this.disableTcpKeepAlives = disableTcpKeepAlives;
        this.forceRtspInterleaved = forceRtspInterleaved;
        this.multicastPorts = multicastPorts;
        this.isMulticast = transportCoercion == TransportCoercion.MULTICAST;
        this.diagnosticContext = new DiagnosticContext("rtsp.streamer", rtspUri.toString());
        this.minimumSessionTimeoutSecs = minimumSessionTimeoutSecs;
    }

    /**
     * Constructs a new {@link RtspStreamer}. It does not attempt to do any
     * communication with the device until {@link #init()} is called.
     *
     * @param rtspUri
     *            the RTSP URI of the device being streamed from
     * @param credentials
     *            the optional credentials
     * @param disableTcpKeepAlives
     *            if true TCP socket keep-alives will not be performed
     * @param disableRtspKeepAlives
     *            if true RTSP session keep-alives will not be performed
     * @param transportCoercion
     *            forces multicast or unicast, or follows the device's SDP
     */
    public RtspStreamer(URI rtspUri, Credentials credentials, boolean disableTcpKeepAlives,
            boolean disableRtspKeepAlives, boolean forceRtspInterleaved,
            TransportCoercion transportCoercion, Optional<Pair<Integer, Integer>> multicastPorts) {
        this(rtspUri, credentials, disableTcpKeepAlives, disableRtspKeepAlives,
                forceRtspInterleaved, transportCoercion, multicastPorts, Optional.empty());
    }

    /**
     * Constructs a new {@link RtspStreamer}. It does not attempt to do any
     * communication with the device until {@link #init()} is called.
     *
     * @param rtspUri
     *            the RTSP URI of the device being streamed from
     * @param credentials
     *            the optional credentials
     */
    public RtspStreamer(URI rtspUri, Credentials credentials) {
        this(rtspUri, credentials, false, false, false, TransportCoercion.DEFAULT,
                Optional.empty());
    }

    /**
     * Constructs a new {@link RtspStreamer}. It does not attempt to do any
     * communication with the device until {@link #init()} is called.
     *
     * @param rtspUri
     *            the RTSP URI of the device being streamed from
     * @param credentials
     *            the optional credentials
     */
    public RtspStreamer(URI rtspUri, Credentials credentials, boolean forceRtspInterleaved) {
        this(rtspUri, credentials, false, false, forceRtspInterleaved, TransportCoercion.DEFAULT,
                Optional.empty());
    }

    /**
     * Constructs a new {@link RtspStreamer}. It does not attempt to do any
     * communication with the device until {@link #init()} is called.
     *
     * @param rtspUri
     *            the RTSP URI of the device being streamed from
     * @param transportCoercion
     *            forces multicast or unicast, or follows the device's SDP
     */
    public RtspStreamer(URI rtspUri, TransportCoercion transportCoercion) {
        this(rtspUri, null, false, false, false, transportCoercion, Optional.empty());
    }

    /**
     * Constructs a new {@link RtspStreamer}. It does not attempt to do any
     * communication with the device until {@link #init()} is called.
     *
     * @param rtspUri
     *            the RTSP URI of the device being streamed from
     */
    public RtspStreamer(URI rtspUri) {
        this(rtspUri, null, false, false, false, TransportCoercion.DEFAULT, Optional.empty());
    }

    /**
     * Constructs a new {@link RtspStreamer}. It does not attempt to do any
     * communication with the device until {@link #init()} is called.
     *
     * @param rtspUri
     *            the RTSP URI of the device being streamed from
     */
    public RtspStreamer(URI rtspUri, boolean forceRtspInterleaved) {
        this(rtspUri, null, false, false, forceRtspInterleaved, TransportCoercion.DEFAULT,
                Optional.empty());
    }

    /**
     * Whether or not we're streaming RTP packets via multicast UDP.
     */
    public boolean isMulticast() {
        return this.isMulticast;
    }

    /**
     * Get the control uris obtained from parsing the describe request.
     */
    public Map<URI, RtspControlUri> getControlUris() {
        // Initialization is lazy and happens at most once until stop resets the flag. SETUP
        // requires this call to have happened first.
        if (!initialized) {
            init();
        }
        return this.controlUris;
    }

    private void init() {

        try {
            this.client =
                    credentials
                            .map(value -> new RtspClient(rtspUri,
                                    new com.meldavik.stargate.media.Credentials(value.getUser(),
                                            value.getPassword()),
                                    disableTcpKeepAlives))
                            .orElseGet(() -> new RtspClient(rtspUri, disableTcpKeepAlives));

            this.client.addResponseFilter(RtspCaptureUtils.newCaptureFilter(rtspUri.getHost()));
            this.client.inititialize();

            // issue OPTIONS to find out which keep-alive mechanism to use
            RtspRequest request = RtspRequest.builder(RtspMethods.OPTIONS, rtspUri).build();
            RtspResponse response = this.client.sendRequest(request);
            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RtspClientException(String.format("OPTIONS to '%s' failed with: %s",
                        rtspUri, response.status()));
            }
            // The OPTIONS Public header must be present, or get() throws. GET_PARAMETER is
            // preferred for keep-alives when the device lists it.
            this.keepAliveMethod =
                    response.getPublic().get().contains("GET_PARAMETER") ? RtspMethods.GET_PARAMETER
                            : RtspMethods.OPTIONS;
            // issue DESCRIBE
            request = RtspRequest.builder(RtspMethods.DESCRIBE, rtspUri)
                    .accept(MimeType.ApplicationSDP).build();
            response = this.client.sendRequest(request);
            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RuntimeException(String.format("DESCRIBE to '%s' failed with: %s",
                        rtspUri, response.status()));
            }
            // Track control URIs in the SDP are resolved against this base, which comes from the
            // DESCRIBE response or falls back to the request URI.
            URI baseRtspUri = RtspUtils.selectBaseUri(response, rtspUri);

            SessionDescription sdp = response.getContentAsSdp();

            switch (this.transportCoercion) {
                case MULTICAST:
                    this.transportType = TransportTypeEnum.UDP_MULTICAST;
                    break;
                case UNICAST:
                    this.transportType = TransportTypeEnum.UDP_UNICAST;
                    break;
                case DEFAULT:
                default:
                    this.transportType = TransportTypeEnum.getTransportTypeFromSdp(sdp);
                    break;
            }
            // The SDP default may still be overridden later by the device's SETUP response; see
            // createMulticastSource.
            this.isMulticast = this.transportType == TransportTypeEnum.UDP_MULTICAST;
            diagnosticContext.put("transport", this.transportType);

            this.controlUris = RtspUtils.parseSessionDescriptionControlUris(sdp, baseRtspUri);

            for (RtspControlUri controlUri : controlUris.values()) {
                if (controlUri.getControlType() == RtspControlUri.ControlType.AGGREGATE) {
                    this.aggregateUri = controlUri;
                }
            }
            // Without an aggregate control in the SDP, the request URI is used for PLAY,
            // keep-alives and session teardown.
            if (this.aggregateUri == null) {
                this.aggregateUri =
                        new RtspControlUri(rtspUri, Optional.empty(), RtspControlUri.ControlType.AGGREGATE);
            }
            this.initialized = true;

        } catch (RtspClientException | ParseException | SdpException | URISyntaxException
                | UnknownHostException e) {
            LOG.warn("Threw while trying to initialize rtsp streamer to '{}', reason: {}", rtspUri,
                    e.getMessage());
            this.initialized = false;
            this.client.close();
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets up RTSP of a track, but does not attempt to do RTCP.
     *
     * @param trackUri
     *            the URI of the track
     * @param rtpSink
     *            where the received RTP packets should be directed
     * @return a {@link Pipeline}
     */
    public Pipeline setup(RtspControlUri trackUri, Sink rtpSink) {
        return setup(trackUri, rtpSink, Optional.empty());
    }

    /**
     * Sets up RTSP of a track, including RTCP.
     *
     * @param trackUri
     *            the URI of the track
     * @param rtpSink
     *            where the received RTP packets should be directed
     * @param rtcpSink
     *            will be as the terminal of a pipeline received RTCP packets are
     *            written into
     * @return a {@link Pipeline}
     */
    public Pipeline setup(RtspControlUri trackUri, Sink rtpSink, Sink rtcpSink) {
        return setup(trackUri, rtpSink, Optional.of(rtcpSink));
    }

    private Pipeline setup(RtspControlUri trackUri, Sink rtpSink, Optional<Sink> rtcpSink) {
        // Callers must call getControlUris before any setup.
        Preconditions.checkState(this.initialized, "Must be initialized before calling SETUP");

        try {
            return buildPipeline(trackUri, rtpSink, rtcpSink);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected RtspResponse setParameter(ImmutableMap<String, String> headers, Optional<String> body)
            throws RtspClientException {
        RtspRequest request = new RtspRequest(RtspMethods.SET_PARAMETER, rtspUri);
        HttpHeaders hdrs = new DefaultHttpHeaders();
        Objects.requireNonNull(headers).forEach(hdrs::add);
        request.setHeaders(hdrs);

        if (this.session != null) {
            request.setSession(this.session.id());
        }

        body.ifPresent(request::setContent);

        return this.client.sendRequest(request);
    }

    protected RtspResponse play(ImmutableMap<String, String> headers) throws RtspClientException {
        RtspRequest request = new RtspRequest(RtspMethods.PLAY, rtspUri);
        HttpHeaders hdrs = new DefaultHttpHeaders();
        Objects.requireNonNull(headers).entrySet().forEach(e -> hdrs.add(e.getKey(), e.getValue()));
        request.setHeaders(hdrs);

        if (this.session != null) {
            request.setSession(this.session.id());
        }

        return this.client.sendRequest(request);
    }

    /**
     * Starts streaming from the RTSP server.
     */
    public void start() {

        Preconditions.checkState(this.initialized, "Must be initialized before starting");
        // At least one track must be set up, since PLAY is sent on the session created by SETUP.
        Preconditions.checkNotNull(this.session, "Must have set up before starting");

        try {
            // open-ended range from the start, so the stream plays indefinitely
            RtspRequest request = RtspRequest.builder(RtspMethods.PLAY, this.aggregateUri.getControlUri())
                    .session(this.session.id()).header("Range", "npt=0.000-").build();
            RtspResponse response = this.client.sendRequest(request);

            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RuntimeException(String.format("PLAY to '%s' failed with: %s", rtspUri,
                        response.status()));
            }
        } catch (Exception e) {
            throw new RuntimeException(String.format(
                    "Failed to start RTSP streaming for '%s', reason: %s", rtspUri, e.getMessage()));
        }
    }

    private class KeepAlive extends PeriodicExecutor {

        boolean failed = false;

        /**
         * @param seconds
         *            the period on RTSP keepalives to send
         */
        KeepAlive(long seconds) {
            // The first run happens after at most 5 seconds, or after the full period if that is
            // shorter. For example, a period of 58 gives an initial delay of 5, and a period of 3
            // gives 3. Keep-alives stop after three failures in a row.
            super(Math.min(5L, seconds), seconds, TimeUnit.SECONDS);
            stopAfterConsecutiveErrors(3);
        }

        @Override
        protected String serviceName() {
            return "KeepAlive-" + rtspUri;
        }

        @Override
        protected void onInterval() {
            try {
                // A dropped control connection is reset before sending, so one lost TCP link does
                // not count as a failed keep-alive.
                if (!client.isConnected()) {
                    client.reset();
                }
                client.sendRequest(RtspRequest
                        .builder(keepAliveMethod, aggregateUri.getControlUri())
                        .session(session.id()).build());
                // The failure flag reflects only the most recent attempt.
                // isMulticastSessionHealthy reads it.
                failed = false;

                diagnosticContext.put("keepalive.success", DateTime.now());
            } catch (RtspClientException e) {
                LOG.warn("Failed to do keep-alive for '{}'", rtspUri, e);
                failed = true;
                diagnosticContext.put("keepalive.failed", DateTime.now());
                diagnosticContext.put("keepalive.error", e);
                reportError();
            }
        }
    }

    /**
     * Stops the streaming.
     */
    public void stop() {
        LOG.debug("Stopping streamer for '{}'", rtspUri);
        // Each step runs even if an earlier one fails. Keep-alives are stopped before teardown so
        // none is sent on a session being ended. Failures are logged, not thrown.
        Suppressor.start()
        .conditionallyDoSuppressed(keepAlives != null, () -> keepAlives.stopAsync())
        .conditionallyDoSuppressed(client != null, () -> teardown(aggregateUri, session))
        .conditionallyDoSuppressed(client != null, () -> client.close())
        .doSuppressedForEach(sources.values(), source -> source.shutdown())
        .suppress(LOG::warn);
        // After this, the streamer can be reinitialized through getControlUris.
        this.initialized = false;
        this.sources.clear();
        this.keepAlives = null;
        this.session = null;
        this.client = null;
    }

    @Override
    public void close() throws Exception {
        stop();
    }

    private Pipeline buildPipeline(RtspControlUri trackUri, Sink rtpSink,
            Optional<Sink> rtcpSink) {
        UdpSource udpSource = null;
        try {
            Pair<UdpSource, TransportParameters> setupPair =
                    this.transportType == TransportTypeEnum.UDP_UNICAST ? handleUnicast(trackUri)
                            : handleMulticast(trackUri);
            TransportParameters transportParameters = setupPair.getRight();

            Pipeline pipeline;
            if (transportParameters.getTransportType() == TransportTypeEnum.RTSP_INTERLEAVED) {
                LOG.debug("Setting up RTSP Interleaved pipeline for [{}]", rtspUri);
                pipeline = setupTcpPipeline(trackUri, rtpSink, rtcpSink, setupPair.getRight());
            } else {
                LOG.debug("Setting up UDP pipeline for [{}]", rtspUri);
                pipeline = setupUdpPipeline(trackUri, rtpSink, rtcpSink, setupPair.getLeft(),
                        setupPair.getRight());
            }
            return pipeline;
        } catch (Exception e) {
            // udpSource is still null here, so a source created in handleUnicast is released only
            // by handleUnicast's own catch.
            shutdownUdpSourceIfNecessary(udpSource);
            throw new RuntimeException(e);
        }
    }

    private TransportParameters.Builder addUdpTransportHeaders(UdpSource udpSource,
            TransportParameters.Builder builder) {

        builder.transportType(TransportTypeEnum.UDP_UNICAST);

        // we explicitly pass in the port(s) to use
        Pair<Integer, Integer> clientPorts = Pair.of(udpSource.getBasePort(), udpSource.getBasePort() + 1);

        builder.clientPorts(clientPorts);

        return builder;
    }

    private TransportParameters.Builder addTcpTransportHeaders(
            TransportParameters.Builder builder) {
        // Channel 1 carries RTP and channel 2 carries RTCP. The device may answer with different
        // channels, and setupTcpPipeline uses the device's choice.
        int channelNumber = 1;
        Pair<Integer, Integer> channels = Pair.of(channelNumber, channelNumber + 1);
        LOG.debug("Channels preferred {} for [{}]", channels, rtspUri);
        builder.transportType(TransportTypeEnum.RTSP_INTERLEAVED).interleavedChannels(channels);
        return builder;
    }

    private Pair<UdpSource, TransportParameters> handleUnicast(RtspControlUri trackUri)
            throws IOException, RtspClientException {
        LOG.debug("Handle unicast for [{}]", trackUri);
        // Two consecutive ports are reserved: the base port for RTP and base plus one for RTCP.
        UdpSource udpSource = new UdpSource(rtspUri.getHost(), 2);

        try {
            TransportParameters.Builder udpBuilder = TransportParameters.builder();
            List<TransportParameters> params = new ArrayList<>();
            List<String> transportTypes = new ArrayList<>();
            // add in a udp fallback if rtsp interleaved is not forced
            if (!forceRtspInterleaved) {
                udpBuilder = addUdpTransportHeaders(udpSource, udpBuilder);
                params.add(udpBuilder.build());
            } else {
                AlwaysLogger.log("Force RTSP Interleaved for [{}]", rtspUri);
            }
            String trackUriPath = trackUri.getControlUri().getPath();
            // Track paths containing this text are never offered interleaved transport unless
            // interleaving is forced.
            boolean isIncompatibleWithRtspInterleaved = StringUtils.containsIgnoreCase(trackUriPath, "aiphone");
            if (forceRtspInterleaved || !isIncompatibleWithRtspInterleaved) {
                // add rtsp tcp to try it
                TransportParameters.Builder tcpBuilder = TransportParameters.builder();
                addTcpTransportHeaders(tcpBuilder);
                params.add(tcpBuilder.build());
            }

            RtspResponse setupResponse = null;
            transportTypes = params.stream()
                .map(x -> x.getTransportType().toString())
                .collect(Collectors.toList());
            LOG.debug(
                    "Attempting to send setup request using transport parameters: {} for rtspUri: {}",
                    transportTypes, rtspUri);
            try {
                setupResponse = sendSetupRequestToDevice(trackUri, params);
            } catch (RtspClientException e) {
                LOG.error("Failed to send setup request with response: {} using parameters: {} for rtspUri: {}",
                        e.getMessage(), transportTypes, rtspUri);
                // When the device rejects every unicast transport offered, the bound UDP ports are
                // released and the track is torn down before trying multicast. handleMulticast can
                // call back into handleUnicast, so a device that rejects both can keep bouncing
                // between them.
                if (e.getStatus().orElse(null) == RtspResponseStatuses.UNSUPPORTED_TRANSPORT) {
                    // the device rejected the unicast transports, fall back to multicast
                    shutdownUdpSourceIfNecessary(udpSource);
                    teardown(trackUri, session);
                    return handleMulticast(trackUri);
                }
            } catch (Exception ex) {
                throw new RuntimeException(
                    String.format("UDP Unicast SETUP request for '%s' failed with message: %s", rtspUri, ex.getMessage()));
            }
            // after a failed setup, retry offering only the UDP transport
            if (setupResponse == null) {
                LOG.debug("Setup response is null. Retrying the request with just the UDP parameter.");
                List<TransportParameters> udpParams = new ArrayList<>();
                udpBuilder = addUdpTransportHeaders(udpSource, udpBuilder);
                udpParams.add(udpBuilder.build());
                try {
                    setupResponse = sendSetupRequestToDevice(trackUri, udpParams);
                } catch (RtspClientException e) {
                    LOG.error("Failed to send setup request with response: {} using UDP for rtspUri: {}",
                            e.getMessage(), rtspUri);
                    if (e.getStatus().orElse(null) == RtspResponseStatuses.UNSUPPORTED_TRANSPORT) {
                        LOG.debug("Tearing down the UDP unicast session and creating a new multicast session");
                        shutdownUdpSourceIfNecessary(udpSource);
                        teardown(trackUri, session);
                        return handleMulticast(trackUri);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(
                        String.format("UDP Unicast SETUP request for '%s' failed with message: %s", rtspUri, ex.getMessage()));
                }
            }

            // read the transport to determine key information
            Optional<String> transport = setupResponse.getTransport();
            if (transport.isEmpty()) {
                throw new RtspServerException(RtspResponseStatuses.BAD_GATEWAY, String.format(
                        "UDP Unicast SETUP request for '%s' failed cause transport header was empty.",
                        rtspUri));
            }
            TransportParameters responseParameters = TransportParameters.parse(transport.get());
            TransportTypeEnum responseType = responseParameters.getTransportType();

            // Interleaved RTSP Transport
            if (responseType == TransportTypeEnum.RTSP_INTERLEAVED) {
                shutdownUdpSourceIfNecessary(udpSource);
                return Pair.of(null, responseParameters);
            }
            // Multicast rtp transport
            else if (responseType == TransportTypeEnum.UDP_MULTICAST) {
                shutdownUdpSourceIfNecessary(udpSource);
                return createMulticastSource(trackUri, responseParameters);
            }
            // Unicast RTP Transport
            else {
                // Only here does the caller take ownership of udpSource. Every other exit shuts it
                // down.
                return Pair.of(udpSource, responseParameters);
            }
        } catch (Exception e) {
            // This releases the two bound UDP ports on any failure before rethrowing.
            shutdownUdpSourceIfNecessary(udpSource);
            throw e;
        }
    }

    private Pair<UdpSource, TransportParameters> handleMulticast(RtspControlUri trackUri)
            throws RtspClientException, IOException {

        LOG.debug("Handle multicast for [{}]", trackUri);
        // add udp multicast transport
        TransportParameters.Builder builder = TransportParameters.builder()
                .transportType(TransportTypeEnum.UDP_MULTICAST);
        // Fixed ports and a TTL are requested only when multicast is coerced. Otherwise the device
        // picks the group and ports.
        if (transportCoercion == TransportCoercion.MULTICAST && multicastPorts.isPresent()) {
            builder.multicastPorts(multicastPorts.get()).ttl(DEFAULT_MULTICAST_TTL);
        }
        RtspResponse setupResponse = null;
        try {
            setupResponse = sendSetupRequestToDevice(trackUri, List.of(builder.build()));
        } catch (RtspClientException e) {
            if (e.getStatus().orElse(null) == RtspResponseStatuses.UNSUPPORTED_TRANSPORT) {
                // multicast rejected, fall back to unicast
                teardown(trackUri, session);
                return handleUnicast(trackUri);
            }
            throw e;
        } catch (Exception ex) {
            throw new RuntimeException(
                String.format("UDP Multicast SETUP request for '%s' failed with message: %s", rtspUri, ex.getMessage()));
        }

        // read the transport to determine key information
        Optional<String> transport = setupResponse.getTransport();
        if (transport.isEmpty()) {
            throw new RtspServerException(RtspResponseStatuses.BAD_GATEWAY, String.format(
                    "UDP Multicast SETUP request for '%s' failed cause transport header was empty.",
                    rtspUri));
        }
        TransportParameters responseParameters = TransportParameters.parse(transport.get());

        TransportTypeEnum responseType = responseParameters.getTransportType();

        // Multicast rtp transport type
        if (responseType == TransportTypeEnum.UDP_MULTICAST) {
            return createMulticastSource(trackUri, responseParameters);
        } else {
            // the device answered with another transport, retry as unicast
            teardown(trackUri, session);
            return handleUnicast(trackUri);
        }
    }

    private Pair<UdpSource, TransportParameters> createMulticastSource(RtspControlUri trackUri,
            TransportParameters params) throws IOException {
        // This assumes the multicast response carries both a port pair and a destination; if
        // either is missing, get() throws.
        Pair<Integer, Integer> portPair = params.getMulticastPorts().get();
        String multicastAddr = params.getDestination().get();
        if (trackUri.getHostAndPortOpt().isPresent()) {
            HostAndPort endpoint = trackUri.getHostAndPortOpt().get();
            // A control URI with no port, or port 0, is replaced in controlUris by one pointing at
            // the negotiated group and RTP port, so getControlUris reports the real endpoint.
            if (!endpoint.hasPort() || endpoint.getPort() == 0) {
                // we need to make a new control uri with the port from the
                // setup request
                RtspControlUri newcontrol =
                        new RtspControlUri(trackUri.getControlUri(),
                                Optional.of(
                                        HostAndPort.fromParts(multicastAddr, portPair.getLeft())),
                                trackUri.getControlType(),
                                trackUri.getMediaType(),
                                trackUri.getRtpMap().orElse(null),
                                trackUri.getFmtp().orElse(null),
                                trackUri.getPayloadType());
                // over write existing uri
                controlUris.put(trackUri.getControlUri(), newcontrol);
            }
        }

        // This is set even when the coercion or SDP asked for unicast, because the device may have
        // answered with multicast.
        this.isMulticast = true;
        return Pair.of(new UdpSource(params.getSource(), multicastAddr,
                new int[]{portPair.getLeft(), portPair.getRight()}), params);
    }

    private RtspResponse sendSetupRequestToDevice(RtspControlUri trackUri, List<TransportParameters> params) throws Exception {
        List<String> transportParams = params.stream()
            .map(TransportParameters::toString)
            .collect(Collectors.toList());
        RtspRequest.RtspRequestBuilder request =
                RtspRequest.builder(RtspMethods.SETUP, trackUri.getControlUri())
                        .transport(transportParams);

        // The first SETUP creates the session. Later SETUPs reuse its id so all tracks share one
        // session, and each response replaces the stored session.
        if (this.session != null) {
            request.session(this.session.id());
        }
        if (!client.isConnected()) {
            client.reset();
        }
        RtspResponse setupResponse = client.sendRequest(request.build());

        // A non-OK status surfaces as an RtspServerException rather than an RtspClientException,
        // so the callers' UNSUPPORTED_TRANSPORT fallbacks do not apply to it.
        if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
            throw new RtspServerException(RtspResponseStatuses.BAD_GATEWAY, setupResponse.status().reasonPhrase());
        }

        Optional<Session> sessionOpt = setupResponse.getSession();
        if(sessionOpt.isEmpty()){
            throw new RtspServerException(RtspResponseStatuses.BAD_GATEWAY, "Session id not found in response!");
        }
        this.session = sessionOpt.get();
        return setupResponse;
    }

    private Pipeline setupTcpPipeline(RtspControlUri trackUri, Sink rtpSink, Optional<Sink> rtcpSink, TransportParameters responseParameters) {
        RtspInterleavedPipelineAdapter adapter = client.getInterleavedAdapter();
        // leave default unless we have parameters back from device
        int channelNumber = 1;
        Optional<Pair<Integer, Integer>> params = responseParameters.getInterleavedChannel();
        if (params.isPresent()) {
            LOG.debug("Interleaved channels {} provided by device [{}]", params.get(), rtspUri);
            channelNumber = params.get().getLeft();
        }
        LOG.debug("Interleaved channels chosen [{},{}]", channelNumber, channelNumber + 1);

        Pipeline.Builder builder = Pipeline.builder();
        builder.source(adapter.getChannelAdapter(channelNumber))
                .transform(new RtpSourceFilter(responseParameters.getSsrc(),
                        trackUri.getPayloadType()))
                .sink(rtpSink);

        if (this.keepAlives == null && !this.disableRtspKeepAlives) {
            // pad the timeout from the device
            long timeout = this.minimumSessionTimeoutSecs
                    .filter(mst -> mst < this.session.timeoutInSeconds())
                    .orElse(this.session.timeoutInSeconds());
            timeout = timeout - TIMEOUT_PADDING_IN_SECONDS;

            // keep in mind when start we force this to the minimum of
            // the timeout and 5 secs
            this.keepAlives = new KeepAlive(timeout);
            this.keepAlives.startAsync();
        }

        LOG.debug("Setup RTSP Interleaved streamer track with {} and session {} for [{}]",
                trackUri.getMediaType(), session, rtspUri);
        return builder.build();
    }

    private Pipeline setupUdpPipeline(RtspControlUri trackUri, Sink rtpSink, Optional<Sink> rtcpSink, UdpSource udpSource, TransportParameters responseParams) throws IOException {
        Pipeline.Builder pipelineBuilder = Pipeline.builder();

        // The source is kept per track so teardown and multicast leave or rejoin can reach it.
        this.sources.put(trackUri.getControlUri(), udpSource);

        // configure the pipeline
        String id = String.format("RtspStreamer for track %s (%s)", trackUri, transportType);
        pipelineBuilder.source(udpSource.getChannel(0), id);
        pipelineBuilder.transform(
                new RtpSourceFilter(responseParams.getSsrc(), trackUri.getPayloadType()));

        Optional<Transform> rtcpTransform = Optional.empty();

        // In udp mode, we need to setup an rtcp sender and receiver
        Optional<Pair<Integer, Integer>> serverPorts = responseParams.getServerPorts();
        if (serverPorts.isPresent()) {
            // the second server port is the RTCP port
            int port = serverPorts.get().getRight();
            // This requires an rtpmap for the track whenever the server gives server ports;
            // without one, get() throws.
            int clockRate = trackUri.getRtpMap().get().getClockRate();
            // RTCP reports leave through the second bound socket, toward the server's RTCP port on
            // the RTSP host.
            UdpSink rtcpUdpSink = new UdpSink(udpSource.getRawChannelForWrite(1),
                    rtspUri.getHost(), port);

            // will need periodic reporting for looking at packet loss
            RtcpReceptionQualityMonitor monitorTransform =
                    new RtcpReceptionQualityMonitor(rtcpUdpSink, clockRate);
            pipelineBuilder.transform(monitorTransform);
            rtcpTransform = Optional.of(monitorTransform.getRtcpTransform());
        }

        // A second source is started on the same builder. RTCP arriving on the second channel
        // flows through the monitor's RTCP transform into the optional RTCP sink.
        pipelineBuilder.sink(rtpSink);
        pipelineBuilder.source(udpSource.getChannel(1));
        rtcpTransform.ifPresent(pipelineBuilder::transform);
        rtcpSink.ifPresent(pipelineBuilder::sink);

        if (this.keepAlives == null && !this.disableRtspKeepAlives) {
            // pad the timeout from the device
            long timeout = this.minimumSessionTimeoutSecs
                    .filter(mst -> mst < this.session.timeoutInSeconds())
                    .orElse(this.session.timeoutInSeconds());
            timeout = timeout - TIMEOUT_PADDING_IN_SECONDS;

            // keep in mind when start we force this to the minimum of
            // the timeout and 5 secs
            this.keepAlives = new KeepAlive(timeout);
            this.keepAlives.startAsync();
        }

        LOG.debug("Setup RTP/UDP streamer track with {} and {} on {}", trackUri.getMediaType(),
                session, rtspUri);
        return pipelineBuilder.build();
    }

    private void shutdownUdpSourceIfNecessary(UdpSource source) {
        if (source != null) {
            try {
                source.shutdown();
            } catch (Exception e) {
                LOG.warn("Unable to shutdown UdpSource for baseport '{}'", source.getBasePort());
            }
        }
    }

    private void teardown(RtspControlUri controlUri, Session session) {
        if (session != null && controlUri != null) {
            try {
                // An aggregate teardown ends every track, so all UDP sources are released. A track
                // teardown releases only that track's source.
                if (controlUri.getControlType() == RtspControlUri.ControlType.AGGREGATE) {
                    // Teardown with the agregate control uri means
                    // to shutdown all the media stream session so
                    // we need to clean up all the UdpSource's
                    this.sources.values().forEach(this::shutdownUdpSourceIfNecessary);
                    this.sources.clear();
                } else {
                    Optional.ofNullable(this.sources.remove(controlUri.getControlUri()))
                            .ifPresent(this::shutdownUdpSourceIfNecessary);
                }

                // wait at most 200ms for the teardown
                this.client
                        .asyncRequest(RtspRequest
                                .builder(RtspMethods.TEARDOWN, controlUri.getControlUri())
                                .session(session.id()).build(), 200, TimeUnit.MILLISECONDS)
                        .close();
            } catch (RtspClientException e) {
                LOG.warn("Failed to teardown RTSP session '{}' for '{}'", session.id(), rtspUri, e);
            }
        }
    }

    /**
     * Leave multicast groups for the various udp connections if any. Should be
     * call before switching to another network interface.
     */
    public void leaveMulticastGroups() {
        Suppressor.start().doSuppressedForEach(this.sources.values(),
                source -> source.leaveMulticastGroup()).finish();
    }

    /**
     * Rejoin multicast groups for the various udp connections if any.
     */
    public void rejoinMulticastGroups() {
        Suppressor.start().doSuppressedForEach(this.sources.values(),
                source -> source.rejoinMulticastGroup()).finish();
    }

    /**
     * @return true if keep-alives are disbled, or if then last attempt was
     *         successful
     */
    public boolean isMulticastSessionHealthy() {
        // This returns false until the first track is set up and keep-alives have started.
        if (!this.disableRtspKeepAlives) {
            return this.keepAlives != null && !this.keepAlives.failed;
        } else {
            return true;
        }
    }

    public DiagnosticContext getDiagnosticContext() {
        return this.diagnosticContext;
    }

}
