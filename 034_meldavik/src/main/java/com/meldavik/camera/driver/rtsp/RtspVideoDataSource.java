/*
 * Exposes an RTSP camera stream as a video data source that passes RTP packets to one registered
 * receiver. A builder gathers endpoints, credentials, transport settings and the encoder
 * configuration. initialize() creates an RtspStreamer for the endpoint chosen by the transport
 * preference. start() builds two pipelines for each selected video track: one fed by the streamer
 * and an upper one ending in RTPSink. It then starts the streamer. RTPSink tags each packet with
 * its track number and hands it to the current RTPReceiver under rtpReceiverLock, while stop()
 * tears everything down and discards the streamer, so initialize() must run again before the next
 * start().
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.camera.driver.api.exception.StaleStateException;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.stargate.media.util.RtspControlUri.ControlType;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.threading.AdvancedLock;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspVideoDataSource implements VideoDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(RtspVideoDataSource.class);
    /**
     * Queue size set on each Replicator created when a media receiver is configured.
     */
    private static final int DEFAULT_QUEUE_SIZE = 3000;

    /**
     * Used when a track has no rtpmap, and as the starting value of mediaClockRate in start().
     */
    protected static final int DEFAULT_CLOCK_RATE = 90000;

    private String id;

    /**
     * Set only after the streamer has started inside start()'s transaction, and reset by stop().
     */
    private boolean started;
    /**
     * Holds two entries per track, the streamer pipeline followed by its upper pipeline;
     * getNumberOfTracks() divides the size by two on that basis.
     */
    private List<Pipeline> pipelines;

    /**
     * Tested against each video track in start(); if it rejects them all, start() falls back to
     * the first control.
     */
    protected Predicate<RtspControlUri> trackFilter;
    protected TransportPreference transportPreference;
    private boolean coercionSupported;

    /**
     * Null means not initialized; stop() nulls it, so any stop requires another initialize()
     * before start().
     */
    private RtspStreamer rtspStreamer;
    /**
     * Guards rtpReceiver while RTPSink delivers packets and while setRTPReceiver or
     * clearRTPReceiver swap it, so a receiver is not replaced mid-packet.
     */
    private final AdvancedLock rtpReceiverLock;

    /**
     * Clock rate of the last track set up by start(), read by setRTPReceiver() after starting.
     */
    private volatile int mediaClockRate;
    private List<Replicator> replicators;

    private boolean disableTcpKeepAlives;
    private boolean disableRtspKeepAlives;
    private Optional<Credentials> credentials;
    private Optional<URI> unicastRtspEndpoint;
    private Optional<URI> multicastRtspEndpoint;
    private Optional<MediaReceiver> mediaReceiver;
    private volatile Optional<RTPReceiver> rtpReceiver;
    private Optional<Pair<Integer, Integer>> multicastPorts;
    /**
     * Can be replaced through updateEncoderConfiguration() without the object monitor;
     * createAndStartPipelines() checks each track's media type against it.
     */
    private AtomicReference<VideoEncoderConfiguration> encoderConfig;
    /**
     * Shared by every track of this source; a default instance is created when the builder
     * supplies none.
     */
    private RtcpTimestampCorrelator tsc;
    private DiagnosticContext diagnosticContext;

    protected RtspVideoDataSource(BaseBuilder<?> builder) {
        id = builder.id;
        started = false;

        rtpReceiverLock = new AdvancedLock();
        pipelines = new ArrayList<>();
        trackFilter = builder.trackFilter;
        unicastRtspEndpoint = Optional.empty();
        multicastRtspEndpoint = Optional.empty();
        credentials = builder.credentials;
        disableTcpKeepAlives = builder.disableTcpKeepAlives;
        disableRtspKeepAlives = builder.disableRtspKeepAlives;
        rtpReceiver = Optional.empty();
        unicastRtspEndpoint = builder.unicastRtspEndpoint;
        transportPreference = builder.transportPreference;
        multicastRtspEndpoint = builder.multicastRtspEndpoint;
        coercionSupported = builder.coercionSupported;
        multicastPorts = builder.multicastPorts;
        replicators = new ArrayList<>();
        // Building without withEncoderConfiguration() fails here with a NullPointerException.
        encoderConfig = new AtomicReference<>(Objects.requireNonNull(builder.encoderConfig));
        mediaReceiver = Optional.ofNullable(builder.mediaReceiver);
        tsc = Optional.ofNullable(builder.rtcpTimestampCorrelator).orElseGet(RtcpTimestampCorrelator::new);

        diagnosticContext = new DiagnosticContext("rtsp.video.data.src", id);
    }

    /**
     * Does nothing while a streamer exists; otherwise the endpoint and coercion method are derived
     * from the current transportPreference at this moment.
     */
    public synchronized void initialize() {
        if (isInitialized()) {
            return;
        }

        rtspStreamer = new RtspStreamer(getRtspEndpoint(),
                credentials.orElse(null), disableTcpKeepAlives,
                disableRtspKeepAlives, selectTransportCoercionMethod(), multicastPorts);
    }

    public synchronized boolean isInitialized() {
        return rtspStreamer != null;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig.get();
    }

    /**
     * A null configuration is ignored and the previous one is kept.
     */
    public void updateEncoderConfiguration(VideoEncoderConfiguration configuration) {
        if (configuration != null) {
            encoderConfig.set(configuration);
        }
    }

    /**
     * Setting the same value does nothing; a different value on an initialized source calls
     * stop(), which drops the streamer, so the new preference only takes effect after the next
     * initialize().
     */
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        if (this.transportPreference != transportPreference) {
            this.transportPreference = transportPreference;
            if (isInitialized()) {
                stop();
            }
        }
    }

    public TransportPreference getTransportPreference() {
        return this.transportPreference;
    }

    /**
     * Requires initialize() first and returns early if already started, so a second call keeps the
     * existing pipelines and clock rate.
     */
    public synchronized void start()  {

        Preconditions.checkState(isInitialized(),"You must first initialize the source");

        if (started) {
            return;
        }

        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();

        // The fallback below reads the first control, so at least one must exist.
        Preconditions.checkState(!controls.isEmpty());

        // Track numbers start at 1 and grow by one per accepted track; RTPSink writes them into
        // each packet's channel.
        int count = 1;

        mediaClockRate = DEFAULT_CLOCK_RATE;

        // If anything throws before tx.end(), the rollback runs stop(). For example, if the second
        // track fails the encoder check, the first track's pipelines are stopped and the streamer
        // is discarded.
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            tx.registerRollbackAction(() -> stop());

            for (RtspControlUri control : controls.values()) {
                if (control.getControlType() == ControlType.TRACK
                        && control.getMediaType().is(MediaType.ANY_VIDEO_TYPE)
                        && trackFilter.test(control)) {
                    // With two accepted tracks at 90000 and 8000, mediaClockRate ends as 8000, the
                    // rate of the last one.
                    mediaClockRate = createAndStartPipelines(control, tsc, count++);
                }
            }

            // No control passed the type and filter checks, so the first control of any type is
            // used as track 1; it must still match the encoder configuration or
            // StaleStateException triggers the rollback.
            if (pipelines.isEmpty()) {
                mediaClockRate = createAndStartPipelines(controls.values().iterator().next(), tsc, count);
            }

            // The streamer starts only after every track's pipelines are running.
            rtspStreamer.start();

            started = true;

            tx.end();

            diagnosticContext.put("streamer", rtspStreamer.getDiagnosticContext());
        }
    }

    @Override
    public synchronized void stop() {
        // Logs the unicast endpoint if present, otherwise the multicast one.
        LOG.info("Stopping streaming for {} ({})", id, OptionalUtil.or(unicastRtspEndpoint, multicastRtspEndpoint).orElse(null));

        // Each teardown step runs suppressed so one failure does not skip the rest; the order is
        // streamer, pipelines, replicators, media receiver.
        Suppressor suppressor = Suppressor.start()
                .conditionallyDoSuppressed(rtspStreamer != null, () -> rtspStreamer.stop())
                .doSuppressedForEach(pipelines, Pipeline.STOP_ACTION)
                .doSuppressedForEach(replicators, replicator -> replicator.stop())
                .conditionallyDoSuppressed(mediaReceiver.isPresent(), () -> mediaReceiver.get().stop());

        // State is reset before suppressor.finish(), so the lists are emptied and the streamer
        // dropped even when a step above failed.
        pipelines.clear();
        replicators.clear();

        started = false;
        rtspStreamer = null;

        suppressor.finish();
    }

    public URI getRtspEndpoint() {
        return RtspTransportHelper.selectRtspEndpoint(unicastRtspEndpoint, multicastRtspEndpoint, transportPreference);
    }

    public Optional<URI> getUnicastRtspEndpoint() {
        return unicastRtspEndpoint;
    }

    public Optional<URI> getMulticastRtspEndpoint() {
        return multicastRtspEndpoint;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Only RTP delivery is offered by this source; the VideoReceiver accessors throw.
     */
    public void setVideoReceiver(VideoReceiver receiver)  {
        throw new UnsupportedOperationException();
    }

    public Optional<VideoReceiver> getVideoReceiver()  {
        throw new UnsupportedOperationException();
    }

    public void clearVideoReceiver() {
        // Not used for RTP
    }

    @Override
    public boolean isRTPSupported() {
        return true;
    }

    /**
     * A non-null receiver starts streaming, which throws IllegalStateException if not initialized,
     * and then receives the current clock rate. A null receiver only clears the reference without
     * stopping, unlike clearRTPReceiver().
     */
    public void setRTPReceiver(RTPReceiver receiver){
        try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.ofNullable(receiver);

            if (rtpReceiver.isPresent()) {
                start();
                rtpReceiver.get().setClockRate(mediaClockRate);
            }
        }
    }

    public Optional<RTPReceiver> getRTPReceiver() {
        return rtpReceiver;
    }

    /**
     * Streaming is stopped before the receiver is dropped, and both happen under the lock, so no
     * packet reaches a receiver that is being cleared.
     */
    public void clearRTPReceiver(){
        try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            stop();
            this.rtpReceiver = Optional.empty();
        }
    }

    /**
     * trackNumber counts video tracks from 0, unlike the 1-based numbers in start(), and ignores
     * trackFilter. Because of short-circuiting, count only advances on video tracks: trackNumber 1
     * returns the second video track's fmtp.
     */
    public synchronized Optional<String> getSourceParameters(int trackNumber){

        Preconditions.checkState(isInitialized(),"You must first initialize the source");

        int count = 0;

        for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
            if (uri.getControlType() == ControlType.TRACK
                    && uri.getMediaType().is(MediaType.ANY_VIDEO_TYPE)
                    && count++ == trackNumber) {
                return uri.getFmtp();
            }
        }

        return Optional.empty();
    }

    /**
     * Once started, the result is pipelines divided by two, so filtered tracks are excluded;
     * before start every video track is counted. With three video tracks and a filter accepting
     * one, this gives 1 when started and 3 otherwise.
     */
    public synchronized int getNumberOfTracks() {

        Preconditions.checkState(isInitialized(),"You must first initialize the source");

        if (pipelines.size() > 0) {
            return pipelines.size() / 2;
        }

        int count = 0;

        for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
            if (uri.getControlType() == ControlType.TRACK &&
                    uri.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
                count++;
            }
        }

        return count;
    }

    public static Builder builder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    /**
     * Returns a snapshot; later streamer changes are not reflected.
     */
    protected synchronized List<RtspControlUri> getControlUris() {
        Preconditions.checkState(isInitialized(),"You must first initialize the source");

        return ImmutableList.copyOf(rtspStreamer.getControlUris().values());
    }

    private RtspStreamer.TransportCoercion selectTransportCoercionMethod() {
        return RtspTransportHelper.selectTransportCoercionMethod(this.transportPreference, this.coercionSupported);
    }

    /**
     * Only for a multicast session, each video control with a host and port contributes its
     * payload type and address; such a control must have an rtpmap, because Optional.get() throws
     * otherwise.
     */
    @Override
    public synchronized Optional<MulticastInformation> getMulticastConnectionInformation() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");

        if (rtspStreamer != null && rtspStreamer.isMulticast()) {
            MulticastInformation.Builder connectionBuilder = MulticastInformation.builder();

            for (RtspControlUri control : rtspStreamer.getControlUris().values()) {
                if (control.getMediaType().is(MediaType.ANY_VIDEO_TYPE) && control.getHostAndPortOpt().isPresent()) {
                    connectionBuilder.addPayloadAndConnection(control.getRtpMap().get().getPayloadTypeByte(), control.getHostAndPortOpt().get());
                }
            }

            return Optional.of(connectionBuilder.build());
        }

        return Optional.empty();
    }

    /**
     * An existing streamer is stopped through clearRTPReceiver(), which also drops the receiver,
     * so a new receiver must be set after the fresh initialize().
     */
    protected synchronized void reInitialize() {
        if (rtspStreamer != null) {
            clearRTPReceiver();
            rtspStreamer = null;
        }

        initialize();
    }

    /**
     * Passes through to the streamer and requires initialize() first.
     */
    protected synchronized RtspResponse setParameter(ImmutableMap<String, String> headers, Optional<String> body) throws RtspClientException {
        Preconditions.checkState(isInitialized(),"You must first initialize the source");

        return rtspStreamer.setParameter(headers, body);
    }

    protected synchronized RtspResponse play(ImmutableMap<String, String> headers) throws RtspClientException {
        Preconditions.checkState(isInitialized(),"You must first initialize the source");

        return rtspStreamer.play(headers);
    }


    /**
     * Sets up one track and returns its clock rate. A media type that differs from the cached
     * encoder configuration throws StaleStateException, which start() turns into a rollback.
     */
    private synchronized int createAndStartPipelines(RtspControlUri controlUri,
            RtcpTimestampCorrelator tsc, int trackNumber) {

        // Ensure that the encoder config matches the actual encoding
        if (!controlUri.getMediaType().is(getVideoEncoderConfiguration().getFormat().getMediaType())) {
            throw new StaleStateException("Cached encoding does not match actual encoding");
        }

        // The rtpmap clock rate is used if present, otherwise 90000.
        int clockRate = controlUri.getRtpMap().isPresent() ? controlUri.getRtpMap().get().getClockRate() : DEFAULT_CLOCK_RATE;

        LiveRtpClock clock = new LiveRtpClock(clockRate);

        // The correlator supplies a per-track transform tied to this track's clock.
        Transform xf = tsc.getTrackTransform(clock, controlUri);

        Pipeline pipe = null;
        Pipeline upper = null;

        // The streamer writes into a replicator with two sources. One goes to the media receiver
        // untransformed; the other feeds the transform and RTPSink. The media receiver is started
        // again for every track.
        if (mediaReceiver.isPresent()) {
            Replicator replicator = new Replicator();
            replicator.setQueueSize(DEFAULT_QUEUE_SIZE);

            replicators.add(replicator);

            mediaReceiver.get().addPipeline(replicator.createSource(),
                    new TrackInformation(trackNumber, controlUri.getMediaType(), controlUri.getRtpMap()));

            pipe = rtspStreamer.setup(controlUri, replicator, clock);

            upper = Pipeline.builder()
                    .source(replicator.createSource())
                    .transform(xf)
                    .sink(new RTPSink(trackNumber))
                    .build();

            // The lower pipeline starts before the upper one that reads from it.
            pipe.start();
            upper.start();

            mediaReceiver.get().start();
        } else {
            // Without a media receiver, the streamer writes straight into the transform, which
            // also serves as the upper pipeline's source.
            pipe = rtspStreamer.setup(controlUri, xf, clock);

            upper = Pipeline.builder()
                    .source(xf)
                    .sink(new RTPSink(trackNumber))
                    .build();

            pipe.start();
            upper.start();
        }

        // Added as a pair in lower-then-upper order, which getNumberOfTracks() and stop() rely on.
        pipelines.add(pipe);
        pipelines.add(upper);

        return clockRate;
    }

    /**
     * Final pipeline stage that hands packets to whichever RTPReceiver is current at the time of
     * each write.
     */
    protected final class RTPSink implements Sink {
        private int trackNo;

        public RTPSink(int trackNo) {
            this.trackNo = trackNo;
        }

        /**
         * Returns true even when no receiver is set, so packets are dropped without stopping the
         * pipeline.
         */
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
                if (rtpReceiver.isPresent()) {
                    RTPReceiver receiver = rtpReceiver.get();
                    // The track number is written into the buffer's channel byte so one receiver
                    // can tell tracks apart.
                    rtpBuffer.setChannel((byte) trackNo);
                    receiver.newRTPPacket(rtpBuffer);
                }
            }

            return true;
        }

        public void stop() {
            // no-op
        }
    }

    /**
     * Concrete builder; its chained calls return Builder through the self type below.
     */
    public static class Builder extends BaseBuilder<Builder> {
        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public RtspVideoDataSource build() {
            return new RtspVideoDataSource(this);
        }
    }

    /**
     * The self type T lets subclass builders keep their own type through chained calls, at the
     * cost of the unchecked casts to T.
     */
    protected static class BaseBuilder<T extends BaseBuilder<?>> extends RtspDataSourceBaseBuilder<T> {
        private VideoEncoderConfiguration encoderConfig;
        private Optional<Pair<Integer, Integer>> multicastPorts;

        public BaseBuilder(Host deviceHost) {
            super(deviceHost);

            // Puts the fields in their default state; encoderConfig stays null until set.
            clear();
        }

        @Override
        public T clear() {
            super.clear();

            encoderConfig = null;
            multicastPorts = Optional.empty();

            return (T) this;
        }

        public T withEncoderConfiguration(VideoEncoderConfiguration config) {
            encoderConfig = Objects.requireNonNull(config);
            return (T) this;
        }

        public T withMulticastPorts(Pair<Integer, Integer> ports) {
            // A null pair leaves multicastPorts empty.
            multicastPorts = Optional.ofNullable(ports);
            return (T) this;
        }
    }

    /**
     * Short-circuits to false when uninitialized, before the streamer is used.
     */
    public synchronized boolean isSessionHealthy() {
        return isInitialized() && rtspStreamer.isMulticastSessionHealthy();
    }

    /**
     * Connects all multicast streams by rejoining the multicast groups.
     */
    public synchronized void connectMulticastStreams() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        rtspStreamer.rejoinMulticastGroups();
    }

    /**
     * Disconnects all multicast streams by leaving the multicast groups.
     */
    public synchronized void disconnectMulticastStreams() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        rtspStreamer.leaveMulticastGroups();
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        List<StreamingUri> streamingUris = new ArrayList<>(2);
        if (multicastRtspEndpoint.isPresent()) {
            multicastRtspEndpoint.ifPresent(uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(true).build()));
        }
        if (unicastRtspEndpoint.isPresent()) {
            unicastRtspEndpoint.ifPresent(uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(false).build()));
        }
        return streamingUris;
    }

    /**
     * Gains the streamer's context only after a start() that completes.
     */
    public DiagnosticContext getDiagnosticContext() {
        return diagnosticContext;
    }
}
