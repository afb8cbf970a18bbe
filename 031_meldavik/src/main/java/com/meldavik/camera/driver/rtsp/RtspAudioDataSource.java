/*
 * Streams one audio track from an RTSP camera and delivers each decoded frame to a registered
 * AudioReceiver. initialize() creates an RtspStreamer for the chosen endpoint and queries the
 * audio configuration. start() picks the first audio track that passes the track filter and links
 * two pipelines through a shared track transform: the RTSP pipe writes into it and an upper
 * pipeline reads from it, depacketizes, and ends in AudioSink. stop() tears everything down and
 * nulls the streamer, so initialize() must run again before the next start(). Two locks are used,
 * the object monitor and audioReceiverLock, and the receiver lock is always taken first.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.Transform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.util.OptionalUtil;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.network.Host;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspAudioDataSource implements AudioDataSource {
    private static final Logger LOG = LoggerFactory.getLogger(RtspAudioDataSource.class);
    /**
     * Starts true so the first refreshConfigIfStale() queries the camera; stop() sets it back to
     * true so a new streamer is queried again.
     */
    private boolean stale = true;
    private boolean started = false;
    private String dataSourceId;
    /**
     * Holds the RTSP pipe and the upper pipeline of the selected track, so at most two entries;
     * cleared by stop().
     */
    private List<Pipeline> pipelines;
    private AudioStreamQueryUtil.AudioConfiguration config;
    private RtspStreamer rtspStreamer;
    private boolean coercionSupported;
    /**
     * Serializes receiver changes against AudioSink deliveries, so a receiver is not swapped out
     * while a frame is being handed to it.
     */
    private final Lock audioReceiverLock = new ReentrantLock();

    private boolean disableTcpKeepAlives;
    private boolean disableRtspKeepAlives;
    private Optional<Credentials> credentials;
    private Optional<URI> unicastRtspEndpoint;
    private Optional<URI> multicastRtspEndpoint;
    private TransportPreference transportPreference;
    /**
     * Volatile because getAudioReceiver() reads it without taking any lock.
     */
    private volatile Optional<AudioReceiver> audioReceiver;
    private RtcpTimestampCorrelator tsc;
    private Predicate<RtspControlUri> trackFilter;
    private DiagnosticContext diagnosticContext;

    protected RtspAudioDataSource(BaseBuilder<?> builder) {
        this.pipelines = new ArrayList<>(1);
        this.audioReceiver = Optional.empty();
        this.dataSourceId = builder.id;
        this.coercionSupported = builder.coercionSupported;
        this.disableTcpKeepAlives = builder.disableTcpKeepAlives;
        this.disableRtspKeepAlives = builder.disableRtspKeepAlives;
        this.credentials = builder.credentials;
        this.unicastRtspEndpoint = builder.unicastRtspEndpoint;
        this.multicastRtspEndpoint = builder.multicastRtspEndpoint;
        this.transportPreference = builder.transportPreference;
        this.trackFilter = builder.trackFilter;
        // Falls back to a fresh correlator when the builder supplied none.
        this.tsc = Optional.ofNullable(builder.rtcpTimestampCorrelator).orElseGet(RtcpTimestampCorrelator::new);
        this.diagnosticContext = new DiagnosticContext("rtsp.audio.data.src", dataSourceId);
    }

    @Override
    public synchronized void initialize() {
        // Initialization means only that a streamer exists, so after stop() this runs again and
        // builds a new one.
        if (isInitialized()) {
            // Do nothing if this has already been initialized.
            return;
        }
        // Endpoint and transport coercion are read from the current transportPreference here, so a
        // changed preference only takes effect on a newly created streamer; absent credentials are
        // passed as null.
        this.rtspStreamer = new RtspStreamer(selectRtspEndpoint(), this.credentials.orElse(null), this.disableTcpKeepAlives, this.disableRtspKeepAlives, selectTransportCoercionMethod(), Optional.empty());
        // Loads the configuration now so the format getters work straight after initialization.
        this.refreshConfigIfStale();
    }

    @Override
    public synchronized boolean isInitialized() {
        return this.rtspStreamer != null;
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        // Only a real change stops the source; stop() drops the streamer, so callers must
        // initialize() and start() again.
        if (this.transportPreference != transportPreference) {
            this.transportPreference = transportPreference;

            if (isInitialized()) {
                this.stop();
            }
        }
    }

    @Override
    public synchronized void start() {
        // Repeated calls are ignored, which matters because setAudioReceiver() calls start() each
        // time a receiver is set.
        if (started)
            return;

        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        this.refreshConfigIfStale();

        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
        // At least one control URI is required before any track can be selected.
        Preconditions.checkState(!controls.isEmpty());
        Pipeline pipe;
        Pipeline upper;
        Transform xf;
        int clockRate;
        LiveRtpClock clock;
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
            // If tx.end() is not reached, for example because no audio track exists or setup
            // throws, stop() tears down whatever was already created.
            tx.registerRollbackAction(() -> stop());

            for (RtspControlUri control : controls.values()) {
                // Only TRACK controls with an audio media type are candidates, and the break below
                // ends the loop at the first one the filter accepts.
                if (control.getControlType() == RtspControlUri.ControlType.TRACK && control.getMediaType().is(MediaType.ANY_AUDIO_TYPE)) {
                    if (trackFilter.test(control)) {

                    // The clock rate comes from the SDP rtpmap of the track; for example, an
                    // rtpmap clock of 8000 gives a LiveRtpClock running at 8000 ticks per second.
                    clockRate = control.getRtpMap().get().getClockRate();
                    clock = new LiveRtpClock(clockRate);
                    // xf links the two pipelines: it is the source of the upper pipeline and the
                    // target that rtspStreamer.setup() writes into.
                    xf = tsc.getTrackTransform(clock, control);

                    upper = Pipeline
                            .builder()
                            .source(xf)
                            .transform(MediaDepacketizer.getDepacketizerFor(control.getMediaType()))
                            .sink(new AudioSink())
                            .build();

                    // Startup the rtsp pipe
                    pipe = rtspStreamer.setup(control, xf, clock);

                    // Both are added before they start, so a failure in start() still leaves them
                    // in the list for the rollback stop().
                    pipelines.add(pipe);
                    pipelines.add(upper);

                    pipe.start();
                    upper.start();
                    break;
                }
                }
            }

            // An empty list means no control was an audio track accepted by the filter.
            if (pipelines.isEmpty()) {
                throw new RuntimeException("This rtsp has no audio!");
            }

            // The streamer starts only after both pipelines are running, so the first packets
            // already have a consumer.
            rtspStreamer.start();

            this.started = true;

            // Committing here cancels the rollback; started is set just before so a committed
            // start is never left marked as stopped.
            tx.end();
            diagnosticContext.put("streamer", rtspStreamer.getDiagnosticContext());
        }
    }

    @Override
    public synchronized void stop() {
        // Logs the unicast endpoint when present, otherwise the multicast one.
        LOG.info("Stopping streaming for {} ({})", this.dataSourceId,
                OptionalUtil.or(this.unicastRtspEndpoint, this.multicastRtspEndpoint)
                        .orElse(null));

        // The streamer is stopped only when one exists, then every tracked pipeline gets
        // Pipeline.STOP_ACTION through the suppressor.
        Suppressor suppressor = Suppressor
                .start()
                .conditionallyDoSuppressed(this.rtspStreamer != null, () -> this.rtspStreamer.stop())
                .doSuppressedForEach(this.pipelines, Pipeline.STOP_ACTION);

        // Clean pipelines
        this.pipelines.clear();

        // Fields are reset before finish() is called, so the source ends up stopped and
        // uninitialized whatever finish() does.
        stale = true;
        started = false;
        this.rtspStreamer = null;
        suppressor.finish();
    }

    @Override
    public String getId() {
        return this.dataSourceId;
    }

    @Override
    public URI getRtspEndpoint() {
        // Recomputed on each call from the current transport preference rather than cached.
        return selectRtspEndpoint();
    }

    @Override
    public Optional<URI> getUnicastRtspEndpoint() {
        return this.unicastRtspEndpoint;
    }

    @Override
    public Optional<URI> getMulticastRtspEndpoint() {
        return this.multicastRtspEndpoint;
    }

    class AudioSink implements Sink {

        @Override
        public boolean writeBuffer(WrappedBuffer audioBuffer) {
            // The lock is held for the whole delivery, so newDataFrame() runs while
            // clearAudioReceiver() and setAudioReceiver() must wait.
            RtspAudioDataSource.this.audioReceiverLock.lock();
            try {
                if (RtspAudioDataSource.this.audioReceiver.isPresent()) {
                    AudioReceiver receiver = RtspAudioDataSource.this.audioReceiver.get();
                    AudioData frame = new AudioData();
                    // Buffers without a time reference are stamped with the current UTC time.
                    frame.setDateTime(audioBuffer.getTimeReferenceOpt().orElse(DateTime.now(DateTimeZone.UTC)));
                    // The frame carries the readable bytes of the buffer as an NIO buffer.
                    frame.setData(audioBuffer.getBufferForRead().nioBuffer());
                    receiver.newDataFrame(frame);
                }
            }
            finally {
                RtspAudioDataSource.this.audioReceiverLock.unlock();
            }

            // Returns true even with no receiver, so frames arriving while none is set are
            // dropped.
            return true;
        }

        @Override
        public void stop() {
            /* do nothing*/
        }
    }

    @Override
    public AudioFormat getAudioFormat() {
        // The config getters go through refreshConfigIfStale(), which throws while the source is
        // not initialized, for example after stop().
        this.refreshConfigIfStale();
        return config.audioFormat;
    }

    @Override
    public int getSampleRate() {
        this.refreshConfigIfStale();
        return config.sampleRate;
    }

    @Override
    public int getSampleSize() {
        this.refreshConfigIfStale();
        return config.sampleSize;
    }

    @Override
    public int getNumberOfChannels() {
        this.refreshConfigIfStale();
        return config.numberOfChannels;
    }

    @Override
    public void setAudioReceiver(AudioReceiver audioReceiver) {
        this.audioReceiverLock.lock();
        try {
            // A null receiver is stored as empty, yet start() is still called and throws if the
            // source is not initialized.
            this.audioReceiver = Optional.ofNullable(audioReceiver);
            this.start();
        }
        finally {
            this.audioReceiverLock.unlock();
        }
    }

    @Override
    public Optional<AudioReceiver> getAudioReceiver() {
        return this.audioReceiver;
    }

    @Override
    public void clearAudioReceiver() {
        this.audioReceiverLock.lock();
        try {
            this.audioReceiver = Optional.empty();
            // stop() is synchronized, so this takes the monitor while holding the receiver lock,
            // the same order as setAudioReceiver().
            this.stop();
        }
        finally {
            this.audioReceiverLock.unlock();
        }
    }

    @Override
    public synchronized Optional<MulticastInformation> getMulticastConnectionInformation() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");

        // Multicast information is built only for a multicast session; each audio control with a
        // host and port adds its rtpmap payload type and that address.
        if ((this.rtspStreamer != null) && this.rtspStreamer.isMulticast()) {
            final MulticastInformation.Builder connectionBuilder = MulticastInformation.builder();

            for (RtspControlUri control : this.rtspStreamer.getControlUris().values()) {
                if (control.getMediaType().is(MediaType.ANY_AUDIO_TYPE) && control.getHostAndPortOpt().isPresent()) {
                    connectionBuilder.addPayloadAndConnection(control.getRtpMap().get().getPayloadTypeByte(), control.getHostAndPortOpt().get());
                }
            }

            return Optional.of(connectionBuilder.build());
        }

        return Optional.empty();
    }

    /**
     * For all intents and purposes, this may be thought of as a "soft" reset.
     */
    protected void reInitialize() {
        // The receiver lock is taken before the monitor, in the same order as setAudioReceiver.
        this.audioReceiverLock.lock();
        try {
            synchronized (this) {
                if (this.rtspStreamer != null) {
                    // clearAudioReceiver() removes the receiver and calls stop(), which already
                    // nulls the streamer and marks the config stale.
                    clearAudioReceiver();
                    this.rtspStreamer = null;
                }

                // Builds a new streamer from the current settings and, because stale is set,
                // queries the audio configuration again.
                this.initialize();
            }
        }
        finally {
            this.audioReceiverLock.unlock();
        }
    }

    private RtspStreamer.TransportCoercion selectTransportCoercionMethod() {
        return RtspTransportHelper.selectTransportCoercionMethod(transportPreference, coercionSupported);
    }

    private URI selectRtspEndpoint() {
        return RtspTransportHelper.selectRtspEndpoint(unicastRtspEndpoint, multicastRtspEndpoint, transportPreference);
    }

    private synchronized void refreshConfigIfStale() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");

        if (stale) {
            // The configuration is queried through the current streamer, which is why
            // initialization is checked first.
            this.config = AudioStreamQueryUtil.queryAudioConfig(rtspStreamer);
            this.stale = false;
        }
    }

    public static Builder builder(Host deviceHost) {
        return new Builder(deviceHost);
    }

    public static class Builder extends BaseBuilder<Builder> {

        public Builder(Host deviceHost) {
            super(deviceHost);
        }

        public RtspAudioDataSource build() {
            return new RtspAudioDataSource(this);
        }
    }

    protected static class BaseBuilder<T extends BaseBuilder<?>>
            extends RtspDataSourceBaseBuilder<T> {
        public BaseBuilder(Host deviceHost) {
            super(deviceHost);
        }

        @Override
        public T clear() {
            super.clear();
            // Returns itself as the concrete builder type so chained calls keep the subclass type.
            return (T) this;
        }
    }

    @Override
    public synchronized boolean isSessionHealthy() {
        // Short-circuits to false when uninitialized, so the streamer is never dereferenced while
        // null.
        return this.isInitialized() && this.rtspStreamer.isMulticastSessionHealthy();
    }

    @Override
    public synchronized void connectMulticastStreams() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        this.rtspStreamer.rejoinMulticastGroups();
    }

    @Override
    public synchronized void disconnectMulticastStreams() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
        this.rtspStreamer.leaveMulticastGroups();
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        final List<StreamingUri> streamingUris = new ArrayList<>(2);

        // Multicast is listed before unicast, and an endpoint appears only when it is present.
        this.multicastRtspEndpoint.ifPresent(uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(true).build()));
        this.unicastRtspEndpoint.ifPresent(uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(false).build()));

        return streamingUris;
    }

    @Override
    public DiagnosticContext getDiagnosticContext() {
        return diagnosticContext;
    }
}
