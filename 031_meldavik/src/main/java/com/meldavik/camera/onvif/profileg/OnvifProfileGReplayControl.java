/*
 * Runs an RTSP replay session for recorded media. init sends DESCRIBE, picks the aggregate control
 * URI, and SETUPs each track whose media type matches the subclass, using either RTSP-interleaved
 * TCP or UDP. Each track gets one pipeline that runs source, subclass transform, the shared time
 * filter and a subclass sink. After all SETUPs, a keep-alive starts with the last session id and
 * the smallest half-timeout seen. Setter state then shapes the headers of each PLAY sent by
 * resume, pause sends PAUSE, and stop tears everything down with failures suppressed.
 */
package com.meldavik.camera.onvif.profileg;

import com.google.common.base.Preconditions;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.DataSource;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.reception.TimeFilter;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.rtsp.Range;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.client.RtspInterleavedPipelineAdapter;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.stargate.media.util.RtspControlUri.ControlType;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.threading.AdvancedLock;

import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sdp.SessionDescription;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class OnvifProfileGReplayControl implements DataSource, ReplayControl {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifProfileGReplayControl.class);

    /**
     * Value of the Frames header; resume sends it alone or followed by an interval.
     */
    private static final String INTRA = "intra";

    /**
     * Sent as the Scale header on every PLAY; the video subclass sets 1.0 for forward and -1.0 for
     * reverse.
     */
    protected double scale = 1.0d;
    /**
     * Held in camera time. It is sent only while sentRange is false, so a new range takes effect
     * on the next PLAY.
     */
    protected Range rangeHeader;
    protected boolean sentRange = false;
    /**
     * Selects the Frames header: -1 (or any negative) sends none, 0 sends "intra", and 500 sends
     * "intra/500".
     */
    protected int intervalMilliSeconds = -1;

    private RtspClient client;
    protected URI rtspUri;
    private RtspControlUri aggregateControlUri;
    private Optional<Credentials> credentials;
    protected Map<URI, RtspControlUri> controlUris;
    /**
     * Starts true so a pause before any successful PLAY sends nothing; resume clears it once PLAY
     * succeeds.
     */
    private AtomicBoolean paused = new AtomicBoolean(true);
    /**
     * Null until the first successful SETUP; later SETUPs send it and take the id back from the
     * reply, so every track joins one session.
     */
    private String sessionId;
    protected Collection<Pipeline> pipes = new ArrayList<>();
    protected AdvancedLock rtpReceiverLock = new AdvancedLock();
    protected boolean endBitReceived = false;
    private boolean initialized = false;
    /**
     * Also reported by isRateControlled; init may switch it to true when the device rejects
     * interleaved transport.
     */
    private boolean streamUdp;
    protected TimeFilter timeFilter = new TimeFilter(Optional.empty(), Optional.empty());
    /**
     * Seconds. Each SETUP lowers it to half the session timeout, so timeouts of 60 and 45 give 30
     * and then 22 through integer division.
     */
    private long keepaliveTime = 30;
    /**
     * Offset in seconds between camera and recorder clocks. It is shared and read on every
     * conversion, so outside updates apply to later conversions.
     */
    private AtomicInteger deviceTimeOffset;
    private KeepAlive keepAlives;

    public OnvifProfileGReplayControl(URI uri, Optional<com.meldavik.camera.driver.api.Credentials> credentials,
                    AtomicInteger deviceTimeOffset, boolean supportsRtspInterleaved) {
        this.rtspUri = uri;
        this.credentials = credentials
                .map(c -> new com.meldavik.stargate.media.Credentials(c.getUser(), c.getPassword()));
        this.deviceTimeOffset = deviceTimeOffset;
        this.streamUdp = !supportsRtspInterleaved;
    }

    @Override
    public String getId() {
        return rtspUri.toString();
    }

    @Override
    public boolean isInitialized() {
        // Depends only on pipelines existing, unlike the initialized flag that resume checks,
        // which is set only after the keep-alive has started.
        return !pipes.isEmpty();
    }

    @Override
    public void start() {
        //intentionally blank
    }

    @Override
    public Optional<MulticastInformation> getMulticastConnectionInformation() {
        return Optional.empty();
    }

    protected void init(DateTime initialTime) {
        Preconditions.checkState(!isInitialized(), "Already initialized");
        LOG.info("Initializing replay to {}", initialTime);
        // Converted to camera time because the device interprets the Range header against its own
        // clock.
        rangeHeader =
                Range.fromStartTime(recorderToCameraTime(initialTime));
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            // If tx.end() is not reached, the rollback runs stop, which stops the pipelines built
            // so far and closes the client before the failure is rethrown as a RuntimeException.
            tx.registerRollbackAction(this::stop);
            client        = new RtspClient(rtspUri, credentials.orElse(null), false);
            client.inititialize();
            RtspResponse response = client.describe(rtspUri);
            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RuntimeException(String.format("DESCRIBE to '%s' failed with: %s",
                                rtspUri, response.status()));
            }
            URI contentBase = RtspUtils.selectBaseUri(response, rtspUri);
            SessionDescription sdp = response.getContentAsSdp();
            controlUris = RtspUtils.parseSessionDescriptionControlUris(sdp, contentBase);
            // When the SDP has no aggregate control entry, the request URI itself serves for PLAY,
            // PAUSE and TEARDOWN.
            aggregateControlUri = controlUris.values().stream()
                    .filter(u -> u.getControlType() == ControlType.AGGREGATE)
                    .findAny().orElse(new RtspControlUri(rtspUri, Optional.empty(), ControlType.AGGREGATE));
            RtspInterleavedPipelineAdapter adapter = client.getInterleavedAdapter();
            controlUris.values().stream()
                    .filter(r -> r.getControlType() == ControlType.TRACK)
                    .filter(r -> r.getMediaType().is(getMediaType()))
                    .forEach(trackUri -> {
                    if (streamUdp) {
                        setupUdpStreaming(trackUri);
                    } else {
                        try {
                            setupRtspTcpStreaming(adapter, trackUri);
                        } catch (RtspClientException clientEx) {
                            // Only these two statuses cause a fallback. The client reconnects, and
                            // streamUdp stays true for this track, every later track and the
                            // headers resume sends.
                            if (RtspResponseStatuses.UNSUPPORTED_TRANSPORT.equals(clientEx.getStatus().orElse(null)) || RtspResponseStatuses.OPTION_NOT_SUPPORTED.equals(clientEx.getStatus().orElse(null))) {
                                reinitClient();
                                streamUdp = true;
                                setupUdpStreaming(trackUri);
                            } else {
                                throw clientEx;
                            }
                        }
                    }
                });
            // Created after the loop so it gets the final session id and the smallest keep-alive
            // interval from all SETUP replies.
            keepAlives = new KeepAlive(keepaliveTime, client, contentBase, sessionId);
            keepAlives.startAsync();
            initialized = true;
            tx.end();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Tears down the current session, stops the pipelines built so far and the keep-alive, and
     * closes the client, each step with its failure suppressed. It then reconnects the same client
     * object and repeats DESCRIBE before the UDP SETUP.
     */
    private void reinitClient() {
        Suppressor.start()
            .doSuppressed(this::sendTeardown)
            .doSuppressedForEach(pipes, (Pipeline pipe) -> pipe.stop())
            .conditionallyDoSuppressed(keepAlives != null, () -> keepAlives.stopAsync())
            .doSuppressed(client::close);

        client.inititialize();
        client.describe(rtspUri);
    }

    void setupRtspTcpStreaming(RtspInterleavedPipelineAdapter adapter, RtspControlUri trackUri) {
        // Each track takes an RTP/RTCP channel pair in order: the first track gets 1 and 2, the
        // second gets 3 and 4.
        int channelNumber = pipes.size() * 2 + 1;
        RtspRequestBuilder req = new RtspRequestBuilder(RtspMethods.SETUP, trackUri.getControlUri());
        req.session(sessionId)
            .header("Require", "onvif-replay")
            .transport(TransportParameters.builder()
                            .transportType(TransportTypeEnum.RTSP_INTERLEAVED)
                            .interleavedChannels(Pair.of(channelNumber, channelNumber + 1))
                            .build()
                            .toString())
            .build();

        RtspResponse setupResponse = client.sendRequest(req.build());
        if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
            throw new RuntimeException(String.format("SETUP to '%s' failed with: %s",
                                    trackUri.getControlUri(), setupResponse.status()));
        } else {
            sessionId = setupResponse.getSession().get().id();
            // Integer division: a session timeout of 45 s gives 22 s, and only a smaller value
            // replaces the current one.
            keepaliveTime = Math.min(keepaliveTime, setupResponse.getSession().get().timeoutInSeconds() / 2);
        }
        Pipeline.Builder builder = Pipeline.builder();
        builder.source(adapter.getChannelAdapter(channelNumber))
                .transform(createTransform(trackUri))
                .transform(timeFilter)
                .sink(createSink());
        pipes.add(builder.build());
    }

    void setupUdpStreaming(RtspControlUri trackUri)  {
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            // Opens local UDP ports. The rollback shuts them down if SETUP or pipeline building
            // fails before tx.end().
            UdpSource src = new UdpSource(trackUri.getControlUri().getHost(), 1);
            tx.registerRollbackAction(src::shutdown);
            TransportParameters tp = TransportParameters.builder()
                    .clientPorts(Pair.of(src.getBasePort(), src.getBasePort() + 1))
                    .transportType(TransportTypeEnum.UDP_UNICAST)
                    .build();
            RtspRequestBuilder req = new RtspRequestBuilder(RtspMethods.SETUP, trackUri.getControlUri());
            req.session(sessionId)
                .transport(tp.toString())
                .header("Require", "onvif-replay")
                .build();

            RtspResponse setupResponse = client.sendRequest(req.build());
            if (!setupResponse.status().equals(RtspResponseStatuses.OK)) {
                throw new RuntimeException(String.format("SETUP to '%s' failed with: %s",
                                        trackUri.getControlUri(), setupResponse.status()));
            } else {
                sessionId = setupResponse.getSession().get().id();
                keepaliveTime = Math.min(keepaliveTime, setupResponse.getSession().get().timeoutInSeconds() / 2);
            }
            Pipeline.Builder builder = Pipeline.builder();
            builder.source(src.getChannel(0))
                    .transform(createTransform(trackUri))
                    .transform(timeFilter)
                    .sink(createSink());
            Pipeline pipeline = builder.build();
            pipeline.start();
            pipes.add(pipeline);
            tx.end();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void pause() {
        // getAndSet sends PAUSE only on a change from playing to paused, so repeated pauses cost
        // no request.
        if (!paused.getAndSet(true)) {
            RtspRequest req = new RtspRequestBuilder(RtspMethods.PAUSE, aggregateControlUri.getControlUri())
                                        .session(sessionId)
                                        .build();
            client.sendRequest(req);
        }
    }

    /**
     * Example: with an offset of 3, a camera time of 12:00:00 becomes 12:00:03 on the recorder;
     * recorderToCameraTime reverses this.
     */
    protected DateTime cameraToRecorderTime(DateTime time) {
        return time.plusSeconds(deviceTimeOffset.get());
    }

    protected DateTime recorderToCameraTime(DateTime time) {
        return time.minusSeconds(deviceTimeOffset.get());
    }

    @Override
    public void resume() {
        try {
            // Checked inside the try, so even this failure is wrapped in the "Failed to start"
            // RuntimeException.
            Preconditions.checkState(initialized, "Must be initialized before starting");
            RtspRequestBuilder builder = new RtspRequestBuilder(RtspMethods.PLAY, aggregateControlUri.getControlUri());
            // Range and Immediate are sent only on the first PLAY after init or setPlayRange; a
            // plain resume after pause continues from where playback stopped.
            if (!sentRange) {
                builder.range(rangeHeader);
                builder.header("Immediate", "yes");
            }
            if (intervalMilliSeconds == 0) {
                builder.header("Frames", INTRA);
            } else if (intervalMilliSeconds > 0) {
                builder.header("Frames", String.format("%s/%d", INTRA, intervalMilliSeconds));
            }
            if (!streamUdp) {
                // Sent over interleaved TCP only; over UDP the stream counts as rate controlled.
                builder.header("Rate-Control", "no");
            }
            builder.header("Require", "onvif-replay");
            builder.scale(scale);
            builder.session(sessionId);
            RtspResponse response = client.sendRequest(builder.build());
            if (!response.status().equals(RtspResponseStatuses.OK)) {
                throw new RuntimeException(String.format("PLAY to '%s' failed with: %s",
                               aggregateControlUri.getControlUri(), response.status()));
            }
            // Both flags are set only after an OK reply, so a failed PLAY resends the range the
            // next time.
            sentRange = true;
            paused.set(false);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Failed to start RTSP streaming for '%s'",
                                  aggregateControlUri.getControlUri()), e);
        }
    }

    @Override
    public boolean isRateControlled() {
        return streamUdp;
    }

    @Override
    public boolean isFinished() {
        // Finishing depends only on the time filter having discarded data; the end bit from ONVIF
        // headers appears only in the log.
        if (timeFilter.hasDiscarded()) {
            LOG.debug("End is nigh: {} {}", endBitReceived, timeFilter.hasDiscarded());
            return true;
        }
        return false;
    }

    private void sendTeardown() {
        // Sent only when connected and a session exists. It is asynchronous with a 50 ms timeout,
        // so stop does not wait long on an unresponsive device.
        if (client.isConnected() && sessionId != null) {
            client.asyncRequest(new RtspRequestBuilder(RtspMethods.TEARDOWN, aggregateControlUri.getControlUri())
                            .session(sessionId)
                            .build(),
                            50, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void stop() {
        // Each step runs even if an earlier one throws. Pipelines stop before TEARDOWN and the
        // client closes last, and any collected failures are logged as a warning.
        Suppressor.start()
            .doSuppressed(rtpReceiverLock::destroy)
            .doSuppressedForEach(pipes, pipe -> pipe.stop())
            .doSuppressed(this::sendTeardown)
            .conditionallyDoSuppressed(keepAlives != null, () -> keepAlives.stopAsync())
            .doSuppressed(client::close)
            .suppress(LOG::warn);
    }

    @Override
    public boolean isSessionHealthy() {
        return keepAlives.isHealthy();
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        StreamingUri streamingUri = StreamingUri.builder().uri(rtspUri).multicast(false).build();
        return Collections.singletonList(streamingUri);
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    /**
     * Selects which SDP tracks init sets up.
     */
    protected abstract MediaType getMediaType();
    protected abstract Sink createSink();
    /**
     * Called once per track before that pipeline is added, so pipes.size() still holds the count
     * of earlier tracks.
     */
    protected abstract Transform createTransform(RtspControlUri trackUri);
}
