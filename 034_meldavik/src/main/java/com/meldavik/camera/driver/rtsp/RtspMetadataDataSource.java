/*
 * Streams the RTSP tracks of one media type (application types unless a filter is given) to a
 * single RTPReceiver. initialize opens an RtspStreamer on the endpoint chosen from the unicast and
 * multicast URIs and the transport preference, and records the media type of the first matching
 * track. start then builds two pipelines for each track that passes the track-type, media-type and
 * track filters: one from the streamer and one that runs the RTCP timestamp transform into an
 * RTPSink. Setting a non-empty receiver calls start, and clearing it calls stop. The receiver and
 * the sinks share rtpReceiverLock, while lifecycle methods synchronize on the instance.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.MetadataDataSource;
import com.meldavik.camera.driver.api.MetadataReceiver;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.util.Replicator;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.Resource;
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
import java.util.function.Predicate;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspMetadataDataSource implements MetadataDataSource {

    /**
     * Used when a track has no rtpmap, and as the reported rate before any pipeline is built.
     */
    private static final int DEFAULT_CLOCK_RATE = 90000;
    /**
     * Queue size of each Replicator, which is created only when a media receiver taps the stream.
     */
    private static final int DEFAULT_QUEUE_SIZE = 5000;
    private static final Logger LOG = LoggerFactory.getLogger(RtspMetadataDataSource.class);
    private String id;
    private boolean started;
    private MediaType mediaType;
    private List<Pipeline> pipelines;
    private boolean coercionSupported;
    private RtspStreamer rtspStreamer;
    private MediaType mediaTypeFilter;
    private final AdvancedLock rtpReceiverLock;
    /**
     * Volatile because setRTPReceiver reads it without holding the instance monitor, after start
     * has returned.
     */
    private volatile int mediaClockRate;
    private List<Replicator> replicators;
    private boolean disableTcpKeepAlives;
    private boolean disableRtspKeepAlives;
    private Optional<Credentials> credentials;
    private Optional<URI> unicastRtspEndpoint;
    private Optional<URI> multicastRtspEndpoint;
    private Predicate<RtspControlUri> trackFilter;
    private Optional<MediaReceiver> mediaReceiver;
    private TransportPreference transportPreference;
    /**
     * Written under rtpReceiverLock, but read by getRTPReceiver without the lock, hence volatile.
     */
    private volatile Optional<RTPReceiver> rtpReceiver;
    private Optional<Pair<Integer, Integer>> multicastPorts;
    private RtcpTimestampCorrelator tsc;

    protected RtspMetadataDataSource(MediaType filter, BaseBuilder<?> builder) {
        this.id = builder.id;
        this.started = false;
        this.mediaType = builder.mediaType;
        this.rtpReceiverLock = new AdvancedLock();
        this.pipelines = new ArrayList<>();
        this.unicastRtspEndpoint = Optional.empty();
        this.multicastRtspEndpoint = Optional.empty();
        this.credentials = builder.credentials;
        this.disableTcpKeepAlives = builder.disableTcpKeepAlives;
        this.disableRtspKeepAlives = builder.disableRtspKeepAlives;
        this.rtpReceiver = Optional.empty();
        // Builder.build passes null, so sources made by the plain builder accept any application
        // media type.
        this.mediaTypeFilter = (filter == null) ? MediaType.ANY_APPLICATION_TYPE : filter;
        this.unicastRtspEndpoint = builder.unicastRtspEndpoint;
        this.transportPreference = builder.transportPreference;
        this.multicastRtspEndpoint = builder.multicastRtspEndpoint;
        this.coercionSupported = builder.coercionSupported;
        this.multicastPorts = builder.multicastPorts;
        this.replicators = new ArrayList<>();
        this.trackFilter = builder.trackFilter;
        this.mediaReceiver = Optional.ofNullable(builder.mediaReceiver);
        // A correlator given to the builder may be shared with other sources; otherwise each
        // source gets a new one.
        this.tsc = Optional.ofNullable(builder.rtcpTimestampCorrelator).orElseGet(() -> {
            return new RtcpTimestampCorrelator();
        });
    }

    @Override
    public synchronized void initialize() {
        // reInitialize sets rtspStreamer to null first so that this check lets a new streamer be
        // built.
        if (isInitialized()) {
            return;
        }
        rtspStreamer = new RtspStreamer(getRtspEndpoint(), credentials.orElse(null), disableTcpKeepAlives, disableRtspKeepAlives,
                selectTransportCoercionMethod(), multicastPorts);
        Map<URI, RtspControlUri> trackUris = rtspStreamer.getControlUris();
        // Uses the same three filters as start; if no track matches, mediaType keeps the builder's
        // value.
        Optional<RtspControlUri> match = trackUris.values().stream().filter((uri) -> {
            return uri.getControlType() == RtspControlUri.ControlType.TRACK;
        }).filter((uri) -> {
            return uri.getMediaType().is(mediaTypeFilter);
        }).filter((uri) -> {
            return trackFilter.test(uri);
        }).findFirst();
        if (match.isPresent()) {
            mediaType = match.get().getMediaType();
        }
    }

    @Override
    public synchronized boolean isInitialized() {
        return rtspStreamer != null;
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        // Only an actual change rebuilds the session, and that also stops streaming and drops the
        // RTP receiver.
        if (this.transportPreference != transportPreference) {
            this.transportPreference = transportPreference;
            reInitialize();
        }
    }

    /**
     * Starts the data flowing.
     */
    @Override
    public synchronized void start() {

        Preconditions.checkState(isInitialized(), "You must first initialize the source");

        if (started) {
            return;
        }

        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
        // The fallback below takes the first entry of this map, so an empty map is rejected here.
        Preconditions.checkState(!controls.isEmpty());

        // Track numbers start at 1 and advance only for tracks that are started; they become the
        // RTPSink channel. Example: video, application, application with the default filter gives
        // numbers 1 and 2 to the two application tracks.
        int count = 1;

        mediaClockRate = DEFAULT_CLOCK_RATE;

        // If anything throws before tx.end, the rollback runs stop and tears down any pipelines
        // already built.
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            tx.registerRollbackAction(() -> stop());
            for (RtspControlUri control : controls.values()) {
                if (control.getControlType() == RtspControlUri.ControlType.TRACK) {
                    MediaType type = control.getMediaType();
                    if (type.is(mediaTypeFilter)) {
                        if (trackFilter.test(control)) {
                            // mediaClockRate ends up as the clock rate of the last track started.
                            mediaClockRate = createAndStartPipelines(control, tsc, count++);
                        }
                    }
                }
            }
            // When no track matched, the first control URI is streamed whatever its type, under
            // track number 1.
            if (pipelines.isEmpty()) {
                mediaClockRate = createAndStartPipelines(controls.values().iterator().next(), tsc, count);
            }
            // The streamer starts only after every track has been set up.
            rtspStreamer.start();
            started = true;
            tx.end();
        }
    }

    /**
     * Stops the data from flowing.
     */
    @Override
    public synchronized void stop() {
        // Logs the unicast endpoint if there is one, otherwise the multicast endpoint.
        LOG.info("Stopping streaming for {} ({})", id, OptionalUtil.or(unicastRtspEndpoint, multicastRtspEndpoint).orElse(null));
        // Each step runs suppressed, so a failure does not skip the later ones. The lists are
        // cleared and started is reset before finish is called. rtspStreamer is kept, so the
        // source stays initialized and can be started again.
        Suppressor suppressor = Suppressor.start()
                .conditionallyDoSuppressed(rtspStreamer != null, () -> rtspStreamer.stop())
                .doSuppressedForEach(pipelines, Pipeline.STOP_ACTION)
                .doSuppressedForEach(replicators, (replicator) -> replicator.stop())
                .conditionallyDoSuppressed(mediaReceiver.isPresent(), () -> mediaReceiver.get().stop());
        pipelines.clear();
        replicators.clear();
        started = false;
        suppressor.finish();
    }

    @Override
    public URI getRtspEndpoint() {
        // The helper picks unicast or multicast according to transportPreference.
        return RtspTransportHelper.selectRtspEndpoint(unicastRtspEndpoint, multicastRtspEndpoint, transportPreference);
    }

    @Override
    public Optional<URI> getMulicastUri() {
        return multicastRtspEndpoint;
    }

    @Override
    public Optional<URI> getUnicastUri() {
        return unicastRtspEndpoint;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setMetadataReceiver(MetadataReceiver receiver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<MetadataReceiver> getMetadataReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearMetadataReceiver() {
        // Metadata receivers are not supported; nothing to clear.
    }

    @Override
    public boolean isRTPSupported() {
        return true;
    }

    @Override
    public void setRTPReceiver(RTPReceiver receiver) {
        // Takes rtpReceiverLock before the instance monitor that start uses. RTPSink holds the
        // same lock while delivering, so a swap does not interleave with a delivery.
        try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            rtpReceiver = Optional.ofNullable(receiver);
            if (rtpReceiver.isPresent()) {
                // Start pulling packets.
                start();
                // Read after start so it reflects the tracks just started; if the source was
                // already started, it is the rate from that earlier start.
                rtpReceiver.get().setClockRate(mediaClockRate);
            }
        }
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        return rtpReceiver;
    }

    @Override
    public void clearRTPReceiver() {
        try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            // Stops every pipeline and the streamer before the receiver is dropped.
            stop();
            rtpReceiver = Optional.empty();
        }
    }

    /**
     * Get the source specific parameters (SDP information).
     *
     * @param trackNumber
     */
    @Override
    public synchronized Optional<String> getSourceParameters(int trackNumber) {
        // trackNumber is zero-based here and counts application-type tracks, not tracks matching
        // mediaTypeFilter. Example: 0 returns the fmtp of the first application track.
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        int count = 0;
        for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
            if (uri.getControlType() == RtspControlUri.ControlType.TRACK && uri.getMediaType().is(MediaType.ANY_APPLICATION_TYPE)) {
                if (count++ == trackNumber) {
                    return uri.getFmtp();
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public synchronized int getNumberOfTracks() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        // Each started track adds two pipelines, so halving gives the tracks in use; before start,
        // matching tracks are counted instead.
        if (pipelines.size() > 0) {
            return pipelines.size() / 2;
        }
        int count = 0;
        for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
            if (uri.getControlType() == RtspControlUri.ControlType.TRACK && uri.getMediaType().is(mediaTypeFilter)) {
                ++count;
            }
        }
        return count;
    }

    public static Builder builder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    private RtspStreamer.TransportCoercion selectTransportCoercionMethod() {
        return RtspTransportHelper.selectTransportCoercionMethod(transportPreference, coercionSupported);
    }

    @Override
    public synchronized Optional<MulticastInformation> getMulticastConnectionInformation() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        if (rtspStreamer != null && rtspStreamer.isMulticast()) {
            MulticastInformation.Builder connectionBuilder = MulticastInformation.builder();
            for (RtspControlUri control : rtspStreamer.getControlUris().values()) {
                // Each control that matches the filter and carries a host and port contributes its
                // rtpmap payload type with that connection; the control type is not checked here.
                if (control.getMediaType().is(mediaTypeFilter) && control.getHostAndPortOpt().isPresent()) {
                    connectionBuilder.addPayloadAndConnection(control.getRtpMap().get().getPayloadTypeByte(),
                            control.getHostAndPortOpt().get());
                }
            }
            return Optional.of(connectionBuilder.build());
        }
        return Optional.empty();
    }

    /**
     * When a streamer exists, clearRTPReceiver stops streaming and drops the receiver, and nulling
     * the streamer makes initialize rebuild it with the current transport preference.
     */
    protected synchronized void reInitialize() {
        if (rtspStreamer != null) {
            clearRTPReceiver();
            rtspStreamer = null;
        }
        initialize();
    }

    /**
     * Passes straight through to the streamer and requires initialize to have run.
     */
    protected synchronized RtspResponse setParameter(ImmutableMap<String, String> headers, Optional<String> body)
            throws RtspClientException {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        return rtspStreamer.setParameter(headers, body);
    }

    protected synchronized RtspResponse play(ImmutableMap<String, String> headers) throws RtspClientException {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        return rtspStreamer.play(headers);
    }

    private synchronized int createAndStartPipelines(RtspControlUri controlUri, RtcpTimestampCorrelator tsc, int trackNumber) {
        // Example: an rtpmap with rate 8000 yields an 8000 clock; a track with no rtpmap gets
        // 90000.
        int clockRate = controlUri.getRtpMap().isPresent() ? controlUri.getRtpMap().get().getClockRate() : DEFAULT_CLOCK_RATE;
        LiveRtpClock clock = new LiveRtpClock(clockRate);
        // The correlator supplies a separate timestamp transform for each track.
        Transform xf = tsc.getTrackTransform(clock, controlUri);
        Pipeline pipe = null;
        Pipeline upper = null;
        // With a media receiver, the streamer writes into a replicator that feeds both the
        // receiver's pipeline and the upper pipeline, so the RTSP traffic is received once.
        if (mediaReceiver.isPresent()) {
            Replicator replicator = new Replicator();
            replicator.setQueueSize(DEFAULT_QUEUE_SIZE);
            replicators.add(replicator);
            mediaReceiver.get().addPipeline(replicator.createSource(), new TrackInformation(trackNumber, controlUri.getMediaType(), controlUri.getRtpMap()));
            pipe = rtspStreamer.setup(controlUri, replicator, clock);
            upper = Pipeline.builder().source(replicator.createSource()).transform(xf).sink(new RTPSink(trackNumber)).build();
            pipe.start();
            upper.start();
            mediaReceiver.get().start();
        } else {
            // Without one, the streamer writes straight into the transform, which is also the
            // source of the upper pipeline.
            pipe = rtspStreamer.setup(controlUri, xf, clock);
            upper = Pipeline.builder().source(xf).sink(new RTPSink(trackNumber)).build();
            pipe.start();
            upper.start();
        }
        // Both pipelines are kept so stop can stop them; this pair per track is what
        // getNumberOfTracks halves.
        pipelines.add(pipe);
        pipelines.add(upper);
        return clockRate;
    }

    protected final class RTPSink implements Sink {

        /**
         * Written into each packet's channel as a byte, so numbers above 127 wrap to negative
         * values.
         */
        private int trackNo;

        public RTPSink(int trackNo) {
            this.trackNo = trackNo;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
                if (rtpReceiver.isPresent()) {
                    RTPReceiver receiver = rtpReceiver.get();
                    // Assign the track number before sending.
                    rtpBuffer.setChannel((byte) trackNo);
                    receiver.newRTPPacket(rtpBuffer);
                }
            }
            return true;
        }

        @Override
        public void stop() {
            // Nothing to do
        }
    }

    public static class Builder extends BaseBuilder<Builder> {

        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public RtspMetadataDataSource build() {
            return new RtspMetadataDataSource(null, this);
        }
    }

    /**
     * Adds the initial media type, which is reported until initialize finds a match, and the
     * multicast port pair handed to RtspStreamer.
     */
    protected static class BaseBuilder<T extends BaseBuilder<?>> extends RtspDataSourceBaseBuilder<T> {

        private MediaType mediaType;
        private Optional<Pair<Integer, Integer>> multicastPorts;

        public BaseBuilder(Host deviceHost) {
            super(deviceHost);
            // clear is overridden, so the superclass constructor already ran this version; this
            // call resets the same fields again.
            this.clear();
        }

        @Override
        public T clear() {
            super.clear();
            mediaType = MediaType.ANY_APPLICATION_TYPE;
            multicastPorts = Optional.empty();
            return (T) this;
        }

        public T withMediaType(MediaType type) {
            this.mediaType = Objects.requireNonNull(type);
            return (T) this;
        }

        public T withMulticastPorts(Pair<Integer, Integer> ports) {
            this.multicastPorts = Optional.ofNullable(ports);
            return (T) this;
        }
    }

    @Override
    public boolean isSessionHealthy() {
        return rtspStreamer.isMulticastSessionHealthy();
    }

    @Override
    public void connectMulticastStreams() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        // Rejoins the streamer's multicast groups; disconnectMulticastStreams leaves them.
        rtspStreamer.rejoinMulticastGroups();
    }

    @Override
    public void disconnectMulticastStreams() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        rtspStreamer.leaveMulticastGroups();
    }

    public synchronized MediaType getMediaType() {
        return this.mediaType;
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        // Multicast comes first, then unicast; the list is empty when neither endpoint is set.
        List<StreamingUri> streamingUris = new ArrayList<StreamingUri>(2);
        multicastRtspEndpoint.ifPresent((uri) -> {
            streamingUris.add(StreamingUri.builder().uri(uri).multicast(true).build());
        });
        unicastRtspEndpoint.ifPresent((uri) -> {
            streamingUris.add(StreamingUri.builder().uri(uri).multicast(false).build());
        });
        return streamingUris;
    }
}
