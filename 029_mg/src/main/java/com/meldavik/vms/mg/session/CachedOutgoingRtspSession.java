/*
 * Proxies one device RTSP stream so that many local clients can share it. init runs OPTIONS,
 * DESCRIBE, SETUP and PLAY once against the device and caches the results. Client requests are
 * then answered from that cache or forwarded through sendRequest, which redoes the handshake once
 * on a send failure. Received RTP and RTCP flow from UDP sources through pipelines into per-track
 * replicator pairs that outlive re-handshakes. A periodic health checker keeps the device session
 * alive, and for multicast a second timer removes pipes that no client uses. Handshake state and
 * request sending are serialized by one reentrant lock.
 */
package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.math.DoubleMath;
import com.google.common.net.HostAndPort;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.cia.client.DataSourcesDelegate;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.reception.SsrcFilter;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.server.MethodNotAllowedException;
import com.meldavik.stargate.media.rtsp.server.MethodNotValidException;
import com.meldavik.stargate.media.rtsp.server.ResourceNotFoundException;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.common.internalApi.datamodel.InternalDataInterfaceV1;
import com.meldavik.vms.common.util.PeriodicExecutor;
import com.meldavik.vms.mg.osgi.Configuration;
import com.meldavik.vms.mg.session.management.SessionManager;

import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.math.RoundingMode;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sdp.SessionDescription;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one device-side RTSP session per base URI. Client-facing RTSP methods read from or forward
 * to that session, and the static factory creates and registers instances with a SessionManager.
 */
public class CachedOutgoingRtspSession extends AbstractOutgoingSession implements OutgoingRtspSession {

    private static final Logger LOG = LoggerFactory.getLogger(CachedOutgoingRtspSession.class);
    /**
     * Default-built response returned for keep-alives and TEARDOWN. Callers receive it only
     * through RtspUtils.copyResponse, never as the shared static instance itself.
     */
    private static final RtspResponse GOOD_RESPONSE = new RtspResponseBuilder().result();
    /**
     * A pipeline health monitor is built with this 15,000 ms timeout for each track.
     */
    private static final Duration PIPELINE_HEALTH_TIMEOUT = new Duration(15_000);
    /**
     * Measured in seconds, because the multicast pipe remover is created with TimeUnit.SECONDS.
     */
    private static final long UNUSED_MULTICAST_PIPE_CHECK_INTERVAL = 30;

    private final Configuration config;
    private final RtspClient rtspClient;
    private final URI baseUri;
    /**
     * Replaced wholesale by each DESCRIBE. Keys are the resolved control URIs, and supportsUri,
     * setupSession and getControlUris all read them.
     */
    private Map<URI, RtspControlUri> controlUriMap = new HashMap<>();
    /**
     * One monitor per track control URI, filled while pipes are added. isHealthy and the bit-rate
     * getters read it.
     */
    private final Map<URI, PipelineHealthMonitor> healthMonitors = new HashMap<>(2);
    /**
     * Starts equal to baseUri. DESCRIBE may replace it with the Content-Base or Content-Location
     * header, and it is the target of the handshake PLAY.
     */
    private URI contentBaseUri;
    /**
     * Cached DESCRIBE reply carrying the audio/video-only SDP. It is set to null when DESCRIBE
     * fails.
     */
    private RtspResponse describeResponse;
    private final Map<URI, MediaSubsession> mediaSubsessionsMap = new HashMap<>();
    /**
     * Absent until a SETUP reply carries a session, and cleared at the start of every handshake.
     * While present, it is attached to each forwarded request.
     */
    private Optional<String> sessionIdOpt = Optional.absent();
    private final long staleSessionTimeoutSeconds;
    /**
     * Becomes false only in shutdown. After that, checkSessionProxyState rejects the client
     * methods that call it.
     */
    private final AtomicBoolean isValid = new AtomicBoolean(true);
    /**
     * Counts consecutive health checks whose re-handshake also failed. Any success resets it to 0,
     * and reaching 2 makes isHealthy false.
     */
    private final AtomicLong failedHealthChecks = new AtomicLong(0);
    private final long failedHealthChecksThreshold = 2;
    /**
     * CSeq counter shared by every request this proxy sends. getNextCSeq wraps it back to 1.
     */
    private final AtomicLong atomicCSeq = new AtomicLong(1);
    /**
     * Reentrant because sendRequest and sendConnectionHealthCheck call reestablishSession while
     * already holding it, and init holds it around establishInitialSession, which locks again.
     */
    private final Lock sessionHandshakeLock = new ReentrantLock();
    private PeriodicExecutor connectionHealthChecker;
    private PeriodicExecutor unusedMulticastPipesRemover = new PeriodicUnusedMulticastPipesRemover(UNUSED_MULTICAST_PIPE_CHECK_INTERVAL, TimeUnit.SECONDS);
    /**
     * Starts at Long.MAX_VALUE so that the first SETUP reply's timeout wins the min in
     * setupSession. After that it only ever decreases.
     */
    private final AtomicLong deviceSessionTimeoutSeconds = new AtomicLong(Long.MAX_VALUE);
    /**
     * Stays UDP unicast until DESCRIBE derives the transport type from the filtered SDP.
     */
    private TransportTypeEnum transportType = TransportTypeEnum.UDP_UNICAST;
    private Pipeline pipeline;
    /**
     * Per-track pairs, with RTP on the left and RTCP on the right. Entries are never removed, so
     * the sinks clients attach to survive re-handshakes.
     */
    private final Map<URI, Pair<Replicator, Replicator>> replicatorMap = new HashMap<>();
    private AtomicBoolean multicastPipesConnected = new AtomicBoolean(false);
    /**
     * These three flags are set from the Public header of the device's OPTIONS reply. They decide
     * whether PAUSE, SET_PARAMETER and GET_PARAMETER are forwarded or rejected.
     */
    private boolean supportsPause = false;
    private boolean supportsSetParameter = false;
    private boolean supportsGetParameter = false;
    private boolean initialized = false;

    public CachedOutgoingRtspSession(RtspClient rtspClient, URI baseUri, long staleSessionTimeoutSeconds,
                                     Configuration config) {
        // The stale timeout goes to the superclass and is also kept here for getTimeoutSeconds.
        super(staleSessionTimeoutSeconds);
        this.rtspClient = checkNotNull(rtspClient);
        this.baseUri = checkNotNull(baseUri);
        this.config = checkNotNull(config);
        // Until a DESCRIBE reply names a content base, PLAY and supportsUri fall back to the base
        // URI.
        this.contentBaseUri = baseUri;
        this.staleSessionTimeoutSeconds = staleSessionTimeoutSeconds;
    }

    /**
     * Runs the full handshake and then starts the health timer, both under the lock, so concurrent
     * callers perform it only once. The flag is set only after both succeed, so a failed init can
     * be retried. On any failure the RTSP client is closed before the exception is rethrown.
     */
    @Override
    public void init() {
        sessionHandshakeLock.lock();

        try {
            if (!initialized) {
                establishInitialSession();
                // The timer must start after the handshake, because its interval depends on the
                // device session timeout learned from SETUP.
                startHealthCheckTimer();

                initialized = true;
            }
        } catch (Exception ex) {
            LOG.error("Error while initializing SessionProxy for {}", baseUri);
            rtspClient.close();

            throw ex;
        } finally {
            sessionHandshakeLock.unlock();
        }
    }

    @Override
    public RtspResponse options(RtspRequest request) throws RtspServerException {
        checkNotNull(request);
        checkArgument(RtspMethods.OPTIONS.equals(request.method()));
        checkSessionProxyState(request.methodAsString());

        renewActivePeriod();

        return sendRequest(request);
    }

    /**
     * Never contacts the device. It answers with a copy of the cached DESCRIBE reply, whose SDP
     * was filtered to audio and video during the handshake.
     */
    @Override
    public RtspResponse describe(RtspRequest request) throws RtspServerException {
        checkNotNull(request);
        checkArgument(RtspMethods.DESCRIBE.equals(request.method()));
        checkSessionProxyState(request.methodAsString());
        renewActivePeriod();

        return RtspUtils.copyResponse(describeResponse);
    }

    @Override
    public RtspResponse announce(RtspRequest request) throws RtspServerException {
        renewActivePeriod();

        throw new MethodNotAllowedException();
    }

    /**
     * Returns the subsession prepared during the handshake for the requested track URI, or null if
     * that URI was not set up. No SETUP is sent to the device.
     */
    @Override
    public MediaSubsession setup(RtspRequest request) throws RtspServerException {
        checkNotNull(request);
        checkArgument(RtspMethods.SETUP.equals(request.method()));
        checkSessionProxyState(request.methodAsString());

        renewActivePeriod();

        sessionHandshakeLock.lock();
        try {
            // Read under the lock because setupSession clears and refills this map during a
            // re-handshake.
            return mediaSubsessionsMap.get(request.uri());
        } finally {
            sessionHandshakeLock.unlock();
        }
    }

    @Override
    public RtspResponse play(RtspRequest request) throws RtspServerException {
        checkNotNull(request);
        checkArgument(RtspMethods.PLAY.equals(request.method()));
        checkSessionProxyState(request.methodAsString());

        renewActivePeriod();

        return sendRequest(request);
    }

    /**
     * The PAUSE support check comes before the argument checks, so a device without PAUSE rejects
     * the request even when it is null or malformed.
     */
    @Override
    public RtspResponse pause(RtspRequest request) throws RtspServerException {
        if (supportsPause) {
            checkNotNull(request);
            checkArgument(RtspMethods.PAUSE.equals(request.method()));
            checkSessionProxyState(request.methodAsString());

            renewActivePeriod();
            return sendRequest(request);
        } else {
            throw new MethodNotAllowedException();
        }
    }

    /**
     * Answers 200 locally without sending TEARDOWN to the device. The device session stays up
     * until shutdown closes the client.
     */
    @Override
    public RtspResponse teardown(RtspRequest request) throws RtspServerException {
        checkNotNull(request);
        checkArgument(RtspMethods.TEARDOWN.equals(request.method()));
        checkSessionProxyState(request.methodAsString());

        return RtspUtils.copyResponse(GOOD_RESPONSE);
    }

    @Override
    public RtspResponse getParameter(RtspRequest request) throws RtspServerException {
        checkNotNull(request);
        checkArgument(RtspMethods.GET_PARAMETER.equals(request.method()));
        checkSessionProxyState(request.methodAsString());

        renewActivePeriod();

        // A GET_PARAMETER with an empty body is treated as a client keep-alive and answered
        // locally. It never reaches the device, whatever the supportsGetParameter flag says.
        if (request.getContent().readableBytes() == 0) {
            LOG.debug("Received session keep-alive GET_PARAMETER");

            return RtspUtils.copyResponse(GOOD_RESPONSE);
        }

        if (supportsGetParameter) {
            LOG.debug("Received an actual GET_PARAMETER");

            return sendRequest(request);
        } else {
            throw new MethodNotAllowedException();
        }
    }

    @Override
    public RtspResponse setParameter(RtspRequest request) throws RtspServerException {
        if (supportsSetParameter) {
            checkNotNull(request);
            checkArgument(RtspMethods.SET_PARAMETER.equals(request.method()));
            checkSessionProxyState(request.methodAsString());

            renewActivePeriod();

            return sendRequest(request);
        } else {
            throw new MethodNotAllowedException();
        }
    }

    @Override
    public RtspResponse redirect(RtspRequest request) throws RtspServerException {
        renewActivePeriod();

        throw new MethodNotAllowedException();
    }

    @Override
    public RtspResponse record(RtspRequest request) throws RtspServerException {
        renewActivePeriod();

        throw new MethodNotAllowedException();
    }

    @Override
    public boolean isValid() {
        return isValid.get();
    }

    /**
     * With monitors present, the result needs fewer than 2 failed checks and at least one healthy
     * pipeline, since the loop ORs the monitors together. Without monitors, as in unicast before
     * setup or multicast before pipes connect, only the failed-check count decides.
     */
    @Override
    public boolean isHealthy() {
        if (!healthMonitors.isEmpty()) {
            boolean pipelineHealthy = false;

            for (PipelineHealthMonitor monitor : healthMonitors.values()) {
                pipelineHealthy |= monitor.isHealthy();
            }

            return failedHealthChecks.get() < failedHealthChecksThreshold && pipelineHealthy;
        } else {
            return failedHealthChecks.get() < failedHealthChecksThreshold;
        }
    }

    @Override
    public boolean isStale() {
        return hasEnded();
    }

    /**
     * The flag is swapped under the lock, so the stop-and-close sequence runs at most once. Errors
     * are logged and swallowed rather than rethrown.
     */
    @Override
    public void shutdown() {
        LOG.debug("Shutting down Cached Outgoing Rtsp Session [{}] with URI [{}]", getSessionId(), baseUri);
        sessionHandshakeLock.lock();

        try {
            if (isValid.getAndSet(false)) {
                stopHealthCheckTimer();
                unusedMulticastPipesRemover.stopAsync();
                clearMediaSubsessions(false);
                rtspClient.close();
            }
        } catch (Exception ex) {
            String errorMessage = String.format("Caught error while attempting to shutdown [%s] RTSP client",
                    baseUri.getAuthority());
            LOG.error(errorMessage, ex);
        } finally {
            sessionHandshakeLock.unlock();
        }
    }

    /**
     * Accepts the original base URI, the content base from DESCRIBE, or any control URI parsed
     * from the SDP.
     */
    @Override
    public boolean supportsUri(URI uri) {
        checkNotNull(uri);

        return baseUri.equals(uri) || contentBaseUri.equals(uri) || controlUriMap.containsKey(uri);
    }

    /**
     * Unlike getRtspControlUri, which returns absent for an unknown URI, this throws
     * IllegalArgumentException for one.
     */
    public Optional<HostAndPort> getHostAndPortForControlUri(URI uri) {
        checkNotNull(uri);
        checkArgument(controlUriMap.containsKey(uri), "Unrecognized control URI: %s", uri);

        return Optional.fromJavaUtil(controlUriMap.get(uri)
                .getHostAndPortOpt());
    }

    public Optional<RtspControlUri> getRtspControlUri(URI uri) {
    	checkNotNull(uri);
        LOG.debug("CachedSessionProxy:getRtspControlUri map {} for uri {}.", controlUriMap, uri);
    	return Optional.fromNullable(controlUriMap.get(uri));
    }

    @Override
    public TransportTypeEnum getTransportType() {
        return transportType;
    }

    private void checkSessionProxyState(String methodName) throws MethodNotValidException {
        if (!isValid.get()) {
            String errorMessage = String.format(
                    "Method %s was called and the CachedSessionProxy is no longer in a valid state.", methodName);

            throw new MethodNotValidException(errorMessage);
        }
    }

    /**
     * The first handshake also fetches OPTIONS and DESCRIBE, which reestablishSession skips. It
     * relies on the cached method flags, SDP and control URIs from this first run.
     */
    private void establishInitialSession() throws ResourceNotFoundException {
        LOG.debug("Establishing initial session for URI [{}]", baseUri);

        sessionHandshakeLock.lock();

        try {
            resetConnection();
            requestOptions();
            requestNewSessionDescription();

            performSessionHandshake();

            LOG.debug("Established initial session for URI [{}]. Session [{}].", baseUri, getSessionId());
        } finally {
            sessionHandshakeLock.unlock();
        }
    }

    /**
     * Sent through sendRequest, so the CSeq is assigned there. No session exists yet, so no
     * session header is added. If the reply has no Public header, all three support flags keep
     * their previous values.
     */
    private void requestOptions() {
        RtspRequest options = new RtspRequest(RtspMethods.OPTIONS, baseUri);
        RtspResponse response = sendRequest(options);

        if (response.getPublic().isPresent()) {
            // Splits on a comma plus any following whitespace. For example, "OPTIONS,
            // PAUSE,GET_PARAMETER" gives {OPTIONS, PAUSE, GET_PARAMETER}, which sets supportsPause
            // and supportsGetParameter but not supportsSetParameter.
            Set<String> methods = Sets.newLinkedHashSet(Splitter.onPattern(",\\s*").split(response.getPublic().get()));
            this.supportsPause = methods.contains(RtspMethods.PAUSE.toString());
            this.supportsSetParameter = methods.contains(RtspMethods.SET_PARAMETER.toString());
            this.supportsGetParameter = methods.contains(RtspMethods.GET_PARAMETER.toString());
        }
    }

    /**
     * Resets the client connection and repeats only SETUP and PLAY. It reuses the cached DESCRIBE
     * results and the existing replicators.
     */
    private void reestablishSession() throws ResourceNotFoundException {
        LOG.debug("Reestablishing session for URI [{}]", baseUri);
        sessionHandshakeLock.lock();

        try {
            resetConnection();
            performSessionHandshake();

            LOG.debug("Reestablished session for URI [{}]. Session [{}].", baseUri, getSessionId());
        } finally {
            sessionHandshakeLock.unlock();
        }
    }

    /**
     * The old session id is dropped first, so the first SETUP goes out without a session header
     * and adopts the one the device returns.
     */
    private void performSessionHandshake() throws ResourceNotFoundException {
        sessionIdOpt = Optional.absent();

        setupSession();

        playSession();
    }

    private void requestNewSessionDescription() throws ResourceNotFoundException {
        // The fragment is stripped from the base URI before DESCRIBE, while the other URI parts
        // are kept.
        URI describeUri = UriBuilder.fromUri(baseUri)
                .fragment(null)
                .build();

        RtspRequest describeRequest = new RtspRequest(RtspMethods.DESCRIBE, describeUri);
        describeRequest.setCSeq(getNextCSeq());
        describeRequest.setAccept("application/sdp");

        try {
            describeResponse = rtspClient.sendRequest(describeRequest);
            validateSuccessfulResponse(describeResponse);

            // Set the content base URI (if present in the response) to be used as the base URI for the
            // PLAY request.
            Optional<String> contentBaseOpt = Optional.fromJavaUtil(describeResponse.getContentBase());
            // Content-Base takes precedence over Content-Location. If neither header is present,
            // contentBaseUri keeps its previous value.
            if (contentBaseOpt.isPresent()) {
                contentBaseUri = URI.create(contentBaseOpt.get());
            } else {
                Optional<String> contentLocationOpt = Optional.fromJavaUtil(describeResponse.getHeader("Content-Location"));
                if (contentLocationOpt.isPresent()) {
                    contentBaseUri = URI.create(contentLocationOpt.get());
                }
            }

            final SessionDescription sdp = describeResponse.getContentAsSdp();
            final SessionDescription filteredSdp = RtspUtils.filterSessionDescriptionForAudioVideoOnly(sdp);
            // Update the describe response with filtered sdp.
            describeResponse.setContent(filteredSdp);

            // The transport type and control URIs both come from the filtered SDP, so dropped
            // media sections get no SETUP.
            transportType = TransportTypeEnum.getTransportTypeFromSdp(filteredSdp);

            // Parse the control URIs out of the session description
            controlUriMap = RtspUtils.parseSessionDescriptionControlUris(filteredSdp, contentBaseUri);

            LOG.debug("requestNewSessionDescription:controlUriMap {}", controlUriMap);
        } catch (Exception ex) {
            describeResponse = null;

            final String errorMessage = String.format("Caught exception while attempting to send the DESCRIBE request " +
                            "as part of the session handshake. URI = %s.",
                    rtspClient.getUri());
            throw new ResourceNotFoundException(errorMessage, ex);
        }
    }

    /**
     * Sends one SETUP per track, reusing a single request object. After the first reply it carries
     * the device session id, so every track joins the same session. For unicast, each track gets
     * its own local UDP port pair and pipes. For multicast, pipes are deferred to
     * connectMulticastPipesIfNeeded.
     */
    private void setupSession() throws ResourceNotFoundException {
        // Stops the previous pipeline and drops old subsessions before new ones are built.
        // Replicators are not touched.
        clearMediaSubsessions(false);

        RtspRequest setupRequest = new RtspRequest(RtspMethods.SETUP, baseUri);
        TransportParameters.Builder builder = TransportParameters.builder();
        builder.transportType(transportType);

        final Pipeline.Builder pipeworks = Pipeline.builder();
        UdpSource src = null;

        try {
            for (final RtspControlUri controlUri : controlUriMap.values()) {
                // When the SDP has only the aggregate control URI, that URI itself is set up.
                if (controlUri.getControlType() == RtspControlUri.ControlType.AGGREGATE && controlUriMap.size() > 1) {
                    // skip the aggregate control URI when there are track URIs to set up
                    continue;
                }

                LOG.debug("Setting up session for track {}", controlUri.getControlUri());
                String sourceHost = rtspClient.getUri().getHost();

                if (transportType == TransportTypeEnum.UDP_UNICAST) {
                    // Opens two local UDP ports. The pair sent in the Transport header is the base
                    // port and the next one, for example 50000 and 50001 for RTP and RTCP.
                    src = new UdpSource(sourceHost, 2);
                    Pair<Integer, Integer> clientPorts = Pair.of(src.getBasePort(), src.getBasePort() + 1);
                    builder.clientPorts(clientPorts);
                }

                setupRequest.setTransport(builder.build().toString());
                setupRequest.setUri(controlUri.getControlUri());
                setupRequest.setCSeq(getNextCSeq());

                RtspResponse setupResponse;
                try {
                    LOG.debug("Sending request to camera: {}", setupRequest);
                    setupResponse = rtspClient.sendRequest(setupRequest);
                } catch (Exception ex) {
                    String errorMessage = String.format("Caught exception while attempting to send the SETUP request" +
                                    " as part of the session handshake. URI = %s.",
                            rtspClient.getUri());
                    throw new ResourceNotFoundException(errorMessage, ex);
                }

                // A non-200 SETUP reply becomes an RtspServerException carrying the device status.
                // The outer catch rethrows it wrapped, because only ResourceNotFoundException
                // passes through unwrapped.
                if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
                    throw new RtspServerException(setupResponse.status());
                }

                final Optional<Session> sessionOpt = Optional.fromJavaUtil(setupResponse.getSession());
                if (!sessionOpt.isPresent()) {
                    throw new ResourceNotFoundException("Session id not found in response!");
                }

                final Session session = sessionOpt.get();
                sessionIdOpt = Optional.of(session.id());
                // Keeps the smallest timeout seen across all SETUP replies. For example, replies
                // of 60 and 30 leave 30.
                deviceSessionTimeoutSeconds.set(Math.min(deviceSessionTimeoutSeconds.get(), session.timeoutInSeconds()));

                if (!setupRequest.getSession().isPresent()) {
                    setupRequest.setSession(sessionIdOpt.get());
                }

                final TransportParameters responseParameters =
                        TransportParameters.parse(setupResponse.getTransport().get());
                LOG.debug("Received transport type: {}, header: {}", transportType, responseParameters);

                final Pair<Replicator, Replicator> replicators = getOrInitReplicators(controlUri.getControlUri());
                final Replicator rtpReplicator = replicators.getLeft();
                final Replicator rtcpReplicator = replicators.getRight();

                if (transportType == TransportTypeEnum.UDP_UNICAST) {
                    addMediaPipesToPipelineBuilder(pipeworks, responseParameters, controlUri, src);
                } else if (transportType == TransportTypeEnum.UDP_MULTICAST) {
                    // The remover is started only once a multicast track is set up. Its checks do
                    // nothing until multicast pipes are connected.
                    if (!unusedMulticastPipesRemover.isRunning()) {
                        unusedMulticastPipesRemover.startAsync();
                        unusedMulticastPipesRemover.awaitRunning();
                    }
                }

                mediaSubsessionsMap.put(controlUri.getControlUri(),
                        new LiveMediaSubsession(rtpReplicator, rtcpReplicator, setupResponse, controlUri));
            }
        } catch (RuntimeException | IOException e) {

            if (src != null) {
                src.shutdown();
            }
            clearMediaSubsessions(false);
            pipeworks.clear();

            Throwables.propagateIfInstanceOf(e, ResourceNotFoundException.class);
            throw new RtspServerException(e);
        }

        // Built and started only after every SETUP succeeded. For multicast no pipes were added to
        // this builder.
        pipeline = pipeworks.build();
        pipeline.start();

        // update set up media sessions with new up-to-date session information
        for (MediaSubsession mediaSession : mediaSubsessionsMap.values()) {
            mediaSession.setSession(Session.fromParts(sessionIdOpt.get(), deviceSessionTimeoutSeconds.get()));
        }
    }

    @Override
    public boolean areMulticastPipesConnected() {
        return multicastPipesConnected.get();
    }

    /**
     * Builds receive pipes for every track from the Transport headers cached in each SETUP reply.
     * It does so only when the pipes are not already connected, and marks them connected only
     * after the new pipeline starts. The field pipeline is replaced by the new one.
     */
    @Override
    public void connectMulticastPipesIfNeeded() {
        checkState(transportType == TransportTypeEnum.UDP_MULTICAST, "Trying to connect multicast pipes on a non-multicast session!");

        // The connected flag is checked before the lock is taken and again once it is held, so
        // only one caller builds pipes.
        if (!multicastPipesConnected.get()) {
            LOG.info("Attempting to connect multicast pipes for [{}]", baseUri);
            final Pipeline.Builder pipeworks = Pipeline.builder();
            UdpSource source = null;

            sessionHandshakeLock.lock();

            try {
                if (multicastPipesConnected.get()) {
                    LOG.debug("Multicast pipes are already connected for [{}].", baseUri);
                    return;
                }

                for (final MediaSubsession mediaSubsession : mediaSubsessionsMap.values()) {
                    final RtspResponse setupResponse = mediaSubsession.getSetupResponse();
                    TransportParameters responseParameters = TransportParameters.parse(
                            setupResponse.getTransport().get());
                    // The multicast port pair and destination group are read with get(), so a
                    // cached reply lacking them fails and is rethrown as RtspServerException.
                    Pair<Integer, Integer> portPair = responseParameters.getMulticastPorts().get();

                    final String multicastAddr = responseParameters.getDestination().get();
                    source = new UdpSource(responseParameters.getSource(), multicastAddr,
                            new int[]{portPair.getLeft(), portPair.getRight()});

                    addMediaPipesToPipelineBuilder(pipeworks, responseParameters, mediaSubsession.getControlUri(), source);
                }

                pipeline = pipeworks.build();
                pipeline.start();
                multicastPipesConnected.set(true);
                LOG.info("Multicast pipes are now connected for [{}]", baseUri);
            } catch (Exception ex) {
                LOG.error("An exception was thrown while connecting multicast pipes for [{}]: {}", baseUri, ex.getMessage());

                if (source != null) {
                    source.shutdown();
                }
                pipeworks.clear();

                throw new RtspServerException(ex);
            } finally {
                sessionHandshakeLock.unlock();
            }
        } else {
            LOG.debug("Multicast pipes are already connected for [{}].", baseUri);
        }
    }

    /**
     * Stops the current pipeline and clears the connected flag under the lock.
     * connectMulticastPipesIfNeeded can later build it again.
     */
    @Override
    public void disconnectMulticastPipesIfNeeded() {
        checkState(transportType == TransportTypeEnum.UDP_MULTICAST, "Trying to disconnect multicast pipes on a non-multicast session!");

        if (multicastPipesConnected.get()) {
            LOG.info("Attempting to disconnect multicast pipes for [{}]", baseUri);
            sessionHandshakeLock.lock();

            try {
                pipeline.stop();
                multicastPipesConnected.set(false);
                LOG.info("Multicast pipes are now disconnected for [{}]", baseUri);
            } catch (Exception ex) {
                LOG.error("An exception was thrown while connecting multicast pipes for [{}]: {}", baseUri, ex.getMessage());
                throw new RtspServerException(ex);
            } finally {
                sessionHandshakeLock.unlock();
            }
        } else {
            LOG.debug("Multicast pipes are already disconnected for [{}]", baseUri);
        }
    }

    /**
     * Lays out two pipes from the source. Channel 0 feeds the optional SSRC filter, then the
     * health monitor, then the track's RTP replicator. Channel 1 goes straight to the RTCP
     * replicator. A new monitor replaces any earlier one stored for the same track.
     */
    private void addMediaPipesToPipelineBuilder(Pipeline.Builder pipeworks, TransportParameters transportParameters,
                                                RtspControlUri controlUri, UdpSource source) {
        checkNotNull(pipeworks);
        checkNotNull(transportParameters);
        checkNotNull(controlUri);
        checkNotNull(source);

        pipeworks.source(source.getChannel(0));

        // Packets are filtered by SSRC only when the device's Transport header names one.
        if (transportParameters.getSsrc().isPresent()) {
            pipeworks.transform(new SsrcFilter(transportParameters.getSsrc().get()));
        }

        final Pair<Replicator, Replicator> replicators = getOrInitReplicators(controlUri.getControlUri());
        final Replicator rtpReplicator = replicators.getLeft();
        final Replicator rtcpReplicator = replicators.getRight();

        final PipelineHealthMonitor monitor = new PipelineHealthMonitor(PIPELINE_HEALTH_TIMEOUT, controlUri.getControlUri().toString());
        pipeworks.transform(monitor);
        healthMonitors.put(controlUri.getControlUri(), monitor);
        pipeworks.sink(rtpReplicator);
        pipeworks.source(source.getChannel(1));
        pipeworks.sink(rtcpReplicator);
    }

    /**
     * Lazily creates the RTP and RTCP replicators for a track, both sized by the live replicator
     * queue setting. Later calls for the same URI return the same pair.
     */
    private Pair<Replicator, Replicator> getOrInitReplicators(URI controlUri) {
        Pair<Replicator, Replicator> replicators = replicatorMap.get(controlUri);

        if (replicators == null) {
            LOG.debug("Creating new replicators for {}", controlUri);

            final Replicator rtpReplicator = new Replicator();
            rtpReplicator.setQueueSize(config.getServer().getLiveReplicatorQueueSize());

            final Replicator rtcpReplicator = new Replicator();
            rtcpReplicator.setQueueSize(config.getServer().getLiveReplicatorQueueSize());

            replicators = Pair.of(rtpReplicator, rtcpReplicator);
            replicatorMap.put(controlUri, replicators);
        }

        return replicators;
    }

    /**
     * PLAY targets the content base with the session id learned in SETUP. The precondition fails
     * if no SETUP reply supplied one.
     */
    private void playSession() throws ResourceNotFoundException {
        checkState(sessionIdOpt.isPresent());

        RtspRequest playRequest = new RtspRequest(RtspMethods.PLAY, contentBaseUri);
        playRequest.setCSeq(getNextCSeq());
        playRequest.setSession(sessionIdOpt.get());

        try {
            final RtspResponse playResponse = rtspClient.sendRequest(playRequest);
            validateSuccessfulResponse(playResponse);
        } catch (Exception ex) {
            clearMediaSubsessions(false);

            final String errorMessage = String.format("Caught exception while attempting to send the PLAY request " +
                            "as part of the session handshake. URI = %s. Session = %s.",
                    rtspClient.getUri(), sessionIdOpt.orNull());
            LOG.error(errorMessage, ex);

            Throwables.propagateIfInstanceOf(ex, ResourceNotFoundException.class);
            throw new ResourceNotFoundException(ex);
        }
    }

    /**
     * Every status other than 200 OK is treated as not found, with the status text as the message.
     */
    private void validateSuccessfulResponse(RtspResponse response) throws ResourceNotFoundException {
        checkNotNull(response);

        if (!RtspResponseStatuses.OK.equals(response.status())) {
            throw new ResourceNotFoundException(response.status().toString());
        }
    }

    private void resetConnection() throws ResourceNotFoundException {
        try {
            rtspClient.reset();
        } catch (RtspClientException ex) {
            LOG.error("Encountered an issue while resetting connection to [{}].", rtspClient.getUri());
            throw new ResourceNotFoundException(ex);
        }
    }

    private RtspResponse sendRequest(RtspRequest request) throws RtspServerException {
        return sendRequest(request, true);
    }

    /**
     * Sends under the lock, with a fresh CSeq and, if known, the current session id. On a send
     * exception with redo allowed, it reestablishes the session and calls itself once with redo
     * disabled, so the resend gets a new CSeq and the new session id. A second failure throws
     * RtspServerException. A non-200 reply is returned as is, not treated as an error.
     */
    private RtspResponse sendRequest(RtspRequest request, boolean redoHandshakeOnError) throws RtspServerException {
        checkNotNull(request);

        sessionHandshakeLock.lock();

        try {
            request.setCSeq(getNextCSeq());

            if (sessionIdOpt.isPresent()) {
                request.setSession(sessionIdOpt.get());
            }

            final RtspResponse response;

            try {
                response = rtspClient.sendRequest(request);
            } catch (Exception ex) {
                final String errorMessage = String.format("Caught exception while sending request to %s.",
                        rtspClient.getUri());
                LOG.error(errorMessage, ex);

                if (!redoHandshakeOnError) {
                    throw new RtspServerException(ex);
                }

                LOG.debug("Attempting to redo session handshake and resend request");
                reestablishSession();

                // Attempt to resend the request.
                return sendRequest(request, false);
            }

            return response;
        } finally {
            sessionHandshakeLock.unlock();
        }
    }

    /**
     * Called by the periodic checker. It sends a keep-alive, using GET_PARAMETER if the device
     * advertised it and OPTIONS otherwise. On failure it tries a full re-handshake. Success of
     * either resets the failure count. A failed re-handshake increments the count and rethrows,
     * and two consecutive failures make isHealthy false.
     */
    void sendConnectionHealthCheck() throws ResourceNotFoundException {
        sessionHandshakeLock.lock();

        try {
            if (sessionIdOpt.isPresent()) {
                LOG.debug("Checking RTSP session state for endpoint '{}', session '{}'.", baseUri, sessionIdOpt.get());
                final RtspRequest keepAliveRequest = new RtspRequest(supportsGetParameter ?
                        RtspMethods.GET_PARAMETER : RtspMethods.OPTIONS, baseUri);
                keepAliveRequest.setCSeq(getNextCSeq());
                keepAliveRequest.setSession(sessionIdOpt.get());

                try {
                    final RtspResponse keepAliveResponse = rtspClient.sendRequest(keepAliveRequest);
                    validateSuccessfulResponse(keepAliveResponse);
                    failedHealthChecks.set(0);
                } catch (Exception ex) {
                    final String errorMessage =
                            String.format("Caught exception while sending health check request to [%s].",
                                    rtspClient.getUri());
                    LOG.error(errorMessage, ex);
                    LOG.debug("Attempting to redo session handshake");

                    try {
                        reestablishSession();
                        failedHealthChecks.set(0);
                    } catch (ResourceNotFoundException notFoundExc) {
                        failedHealthChecks.incrementAndGet();
                        LOG.error("Resource not found while reestablishing session for URI [{}]", rtspClient.getUri());
                        throw notFoundExc;
                    }
                }
            } else {
                LOG.warn("Unable to check session state for '{}' as there is no active session. " +
                        "Attempting to redo session handshake", rtspClient.getUri());

                try {
                    reestablishSession();
                    failedHealthChecks.set(0);
                } catch (ResourceNotFoundException e) {
                    failedHealthChecks.incrementAndGet();
                    LOG.error("Resource not found while reestablishing session for URI [{}]", rtspClient.getUri());
                    throw e;
                }
            }
        } finally {
            sessionHandshakeLock.unlock();
        }
    }

    /**
     * The interval is the smaller of the configured seconds and 90% of the device timeout, floored
     * and at least 1. For example, a configured 30 with a device timeout of 20 gives min(30, 18) =
     * 18. A device timeout of 1 gives floor(0.9) = 0, raised to 1.
     */
    void startHealthCheckTimer() {
        final long configuredHealthCheckInterval = config.getServer().getCachedSessionProxyHealthCheckSeconds();
        final long sessionTimeoutFraction = Math.max(1, DoubleMath.roundToLong(0.9 * deviceSessionTimeoutSeconds.get(),
                RoundingMode.FLOOR)); //(9 / 10 * deviceSessionTimeoutSeconds)
        final long timerInterval = Math.min(configuredHealthCheckInterval, sessionTimeoutFraction);
        connectionHealthChecker = new PeriodicHealthChecker(timerInterval, TimeUnit.SECONDS);
        connectionHealthChecker.startAsync();
    }

    void stopHealthCheckTimer() {
        if (connectionHealthChecker != null) {
            connectionHealthChecker.stopAsync();
        }
    }

    /**
     * Returns the current value and then advances it. If the advanced value is Long.MAX_VALUE, it
     * is reset to 1, so that value is never handed out.
     */
    private String getNextCSeq() {
        String nextCSeq = Long.toString(atomicCSeq.getAndIncrement());
        atomicCSeq.compareAndSet(Long.MAX_VALUE, 1);

        return nextCSeq;
    }

    /**
     * Stops the current pipeline, keeping its sinks when asked, and marks multicast pipes
     * disconnected. Replicators and health monitors are left in place.
     */
    void clearMediaSubsessions(boolean preserveSinks) {
        if (pipeline != null) {
            pipeline.stop(preserveSinks);
        }

        multicastPipesConnected.set(false);
        mediaSubsessionsMap.clear();
    }

    ImmutableSet<URI> getControlUris() {
        return ImmutableSet.copyOf(controlUriMap.keySet());
    }

    /**
     * Snapshot of the SETUP reply for each set-up track, keyed by control URI.
     */
    ImmutableMap<URI, RtspResponse> getSetupResponsesMap() {
        final ImmutableMap.Builder<URI, RtspResponse> builder = ImmutableMap.builder();

        for (Map.Entry<URI, MediaSubsession> entry : mediaSubsessionsMap.entrySet()) {
            builder.put(entry.getKey(), entry.getValue().getSetupResponse());
        }

        return builder.build();
    }

    @Override
    public String getSessionId() {
        // Returns "none" before any SETUP has supplied a session id, and during a re-handshake.
        return sessionIdOpt.or("none");
    }

    @Override
    public URI getBaseUri() {
        return baseUri;
    }

    @Override
    public URI getContentBase() {
        return contentBaseUri;
    }

    /**
     * Returns the stale-session timeout given at construction, not the device's SETUP timeout.
     */
    @Override
    public long getTimeoutSeconds() {
        return staleSessionTimeoutSeconds;
    }

    /**
     * Returns 0 when the URI has no health monitor, for example an unknown track or multicast
     * before pipes connect.
     */
    @Override
    public double getStreamBitRate(final URI streamUri) {
        final PipelineHealthMonitor monitor = healthMonitors.get(streamUri);

        return monitor != null ? monitor.getBitRate() : 0d;
    }

    /**
     * When the manager has no proxy for the URI, this creates one for the primary URI and falls
     * back to alternates. It throws ResourceNotFoundException if none can be created. The proxy is
     * registered under the requested URI even when an alternate endpoint serves it.
     */
    public static CachedOutgoingRtspSession getOrInitCachedSessionProxy(CoreGateway coreGateway,
                                                                        SessionManager sessionManager, URI uri,
                                                                        Optional<String> dataSourceIdOpt)
            throws RtspServerException {
        LOG.trace("Getting cached session proxy for uri {}, datasourceId {}", uri, dataSourceIdOpt);
        checkNotNull(coreGateway);
        checkNotNull(sessionManager);
        checkNotNull(uri);
        checkNotNull(dataSourceIdOpt);

        if (!sessionManager.hasSessionProxy(uri)) {
            Optional<CachedOutgoingRtspSession> cachedSessionProxyOpt = createCachedSessionProxy(sessionManager, uri);

            if (!cachedSessionProxyOpt.isPresent()) {
                LOG.warn("Unable to establish session to primary URI [{}]. Attempting redundant streaming" +
                        " endpoints (if applicable).", uri);

                cachedSessionProxyOpt = attemptAlternateStreamingEndpoints(coreGateway, sessionManager, uri,
                        dataSourceIdOpt);

                if (!cachedSessionProxyOpt.isPresent()) {
                    String errorMessage = String.format(
                            "Unable to establish session for [%s] (or any redundant alternates).", uri);
                    throw new ResourceNotFoundException(errorMessage);
                }
            }

            sessionManager.addSessionProxy(uri, cachedSessionProxyOpt.get(), dataSourceIdOpt);
        }

        return (CachedOutgoingRtspSession) sessionManager.getAndInitSessionProxy(uri);
    }

    /**
     * Needs a data source id. It tries the alternate interfaces in the order the delegate returns
     * them and stops at the first endpoint whose client initializes.
     */
    private static Optional<CachedOutgoingRtspSession> attemptAlternateStreamingEndpoints(CoreGateway coreGateway,
            SessionManager sessionManager, URI originalUri, Optional<String> dataSourceIdOpt) {
        String dataSourceId = dataSourceIdOpt.orNull();

        if (dataSourceId != null) {
            DataSourcesDelegate dataSourcesDelegate = coreGateway.getDataSourcesDelegate();
            ImmutableList<InternalDataInterfaceV1> alternateDataInterfaces = dataSourcesDelegate
                    .getAlternateStreamingInterfaces(dataSourceId, originalUri)
                    .orNull();

            if (alternateDataInterfaces != null) {
                for (InternalDataInterfaceV1 dataInterface : alternateDataInterfaces) {
                    URI redundantUri = URI.create(dataInterface.getEndpoint());
                    Optional<CachedOutgoingRtspSession> cachedSessionProxyOpt =
                            createCachedSessionProxy(sessionManager, redundantUri);

                    if (cachedSessionProxyOpt.isPresent()) {
                        LOG.info("A suitable redundant streaming endpoint [{}] was found for data source [{}].",
                                redundantUri, dataSourceId);

                        return cachedSessionProxyOpt;
                    }
                }
            }

            LOG.info("No suitable redundant streaming endpoint was found for data source [{}].", dataSourceId);

        } else {
            LOG.info("No data source id provided. Not attempting to connect to redundant streaming endpoints.");
        }

        return Optional.absent();
    }

    private static Optional<CachedOutgoingRtspSession> createCachedSessionProxy(SessionManager sessionManager,
                                                                                URI uri) {
        int port = (uri.getPort() != -1) ? uri.getPort() : 554;
        HostAndPort deviceEndpoint = HostAndPort.fromParts(uri.getHost(), port);
        RtspClient rtspClient = new RtspClient(URI.create(String.format("rtsp://%s", deviceEndpoint.toString())));

        try {
            rtspClient.inititialize();

            final Configuration config = sessionManager.getConfig();

            final CachedOutgoingRtspSession cachedSessionProxy = new CachedOutgoingRtspSession(rtspClient, uri,
                    config.getServer().getRtspClientSessionTimeoutSeconds(), config);
            LOG.debug("Created CachedOutgoingRtspSession Id {}", cachedSessionProxy.getSessionId());
            return Optional.of(cachedSessionProxy);
        } catch (RtspClientException ex) {
            String errorMessage = String.format("Caught RtspClient exception while attempting to create" +
                    " client connection to [%s].", uri);
            LOG.warn(errorMessage, ex);
            rtspClient.close();

            return Optional.absent();
        }
    }

    /**
     * Sums the bit rates of all track monitors, giving 0 when there are none.
     */
    @Override
    public double getSessionBitRate() {
        double val = 0;
        for(PipelineHealthMonitor mon : healthMonitors.values()) {
            val += mon.getBitRate();
        }
        return val;
    }

    /**
     * Runs sendConnectionHealthCheck each interval, with the first run one interval after start.
     */
    private final class PeriodicHealthChecker extends PeriodicExecutor {
        PeriodicHealthChecker(long interval, TimeUnit timeUnit) {
            super(interval, interval, timeUnit);
        }

        public void onInterval() {
            sendConnectionHealthCheck();
        }
    }

    private final class PeriodicUnusedMulticastPipesRemover extends PeriodicExecutor {
        PeriodicUnusedMulticastPipesRemover(long interval, TimeUnit timeUnit) {
            super(interval, interval, timeUnit);
        }

        /**
         * Disconnects multicast pipes once no track's RTP replicator has any clients. Only RTP
         * replicators are checked.
         */
        public void onInterval() {
            if (multicastPipesConnected.get()) {
                LOG.debug("Checking for unneeded multicast pipes for [{}]", baseUri);
                boolean anyReplicatedClients = false;

                for (final Pair<Replicator, Replicator> replicatorPair : replicatorMap.values()) {
                    final Replicator rtpReplicator = replicatorPair.getLeft();

                    if (rtpReplicator.hasClients()) {
                        anyReplicatedClients = true;
                        break;
                    }
                }

                if (!anyReplicatedClients) {
                    disconnectMulticastPipesIfNeeded();
                }
            }
        }
    }
}
