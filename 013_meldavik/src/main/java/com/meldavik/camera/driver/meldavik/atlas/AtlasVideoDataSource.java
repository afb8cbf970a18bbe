/*
 * Streams live video from a camera that exposes two SOAP services: the video output service opens,
 * refreshes and closes a session, and the stream control service starts playback on it. Setup
 * sends Connect to get a session id, sends Play with that id, and builds a pipeline that carries
 * UDP packets through a depacketizer and RTCP timestamp correlation into a sink. That sink is
 * FrameSink by default, which hands frames to whichever VideoReceiver is currently set. A
 * KeepAlive task sends RefreshSession shortly before each session interval runs out. The
 * sessionId, keepAlives, pipeline and started fields are shared by start, stop, the keep-alive
 * thread and requestSynchronizationPoint.
 */
package com.meldavik.camera.driver.meldavik.atlas;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoEncoderConfiguration;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoReceiver;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;
import com.meldavik.schemas.service.streamcontrol._1.Play;
import com.meldavik.schemas.service.streamcontrol._1.PlayResponse;
import com.meldavik.schemas.service.videooutput._1.Connect;
import com.meldavik.schemas.service.videooutput._1.ConnectResponse;
import com.meldavik.schemas.service.videooutput._1.Disconnect;
import com.meldavik.schemas.service.videooutput._1.DisconnectResponse;
import com.meldavik.schemas.service.videooutput._1.GetActiveSessions;
import com.meldavik.schemas.service.videooutput._1.GetActiveSessionsResponse;
import com.meldavik.schemas.service.videooutput._1.RefreshSession;
import com.meldavik.schemas.service.videooutput._1.RefreshSessionResponse;
import com.meldavik.schemas.service.videooutput._1.StreamParameters;
import com.meldavik.schemas.service.videooutput._1.StreamSession;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.vms.util.debug.DiagnosticContext;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.network.NetworkUtil;
import com.meldavik.vms.util.threading.PeriodicExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.client.Client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances come only from Builder, because the constructor is private; start and stop can then
 * run repeatedly on one instance, with the started flag blocking a second setup while a stream
 * runs.
 */
public class AtlasVideoDataSource implements VideoDataSource {

    private static final Logger LOG = LoggerFactory.getLogger(AtlasVideoDataSource.class);

    /**
     * Host and port come from the stream control endpoint, the two service URLs are
     * percent-encoded into the query, and the last slot is the literal true or false that
     * separates the multicast URI from the unicast one.
     */
    private final static String STREAMING_URI_FORMAT =
            "atlas://%s:%d?streamControlURL=%s&videoOutputURL=%s&streamNumber=%s&multicast=%s";
    private SoapService videoOutput;
    private SoapService streamControl;
    private StreamParameters streamParameters;
    /**
     * Null whenever no refresh task runs; setup fills it and both stopStreaming and a failed
     * setup's rollback set it back to null.
     */
    private KeepAlive keepAlives;
    private TransportPreference transportPreference;
    private String target;

    /**
     * Held in an AtomicReference so FrameSink, which runs on the pipeline's thread, can read the
     * current receiver without taking this object's lock.
     */
    private AtomicReference<VideoReceiver> videoReceiver = new AtomicReference<>();
    /**
     * Starts as Pipeline.EMPTY so stopStreaming can call pipeline.stop() even when start never
     * ran.
     */
    private Pipeline pipeline = Pipeline.EMPTY;
    private String id;
    /**
     * Taken from the Connect response in setup, then used by Play, every RefreshSession and
     * Disconnect.
     */
    private String sessionId;
    private VideoEncoderConfiguration encoderConfig;
    private String streamNumber;
    /**
     * Set only after setup returns without an exception, and cleared as the last step of
     * stopStreaming.
     */
    private boolean started = false;
    private DiagnosticContext diagnosticContext;
    private List<StreamingUri> streamingUris;

    private AtlasVideoDataSource(URI streamControlUrl, URI videoOutputUrl, StreamParameters streamParameters,
            TransportPreference transportPreference, String id, VideoEncoderConfiguration encoderConfig,
            Client jaxRsClient, String profile) {

        this.streamParameters = streamParameters;
        this.transportPreference = transportPreference;
        this.id = id;
        this.encoderConfig = encoderConfig;
        this.streamNumber = profile;
        // The JAX-RS client is checked here rather than in Builder.build, so a missing client
        // still fails with NullPointerException at build time.
        Preconditions.checkNotNull(jaxRsClient);
        streamControl = new SoapService(jaxRsClient, streamControlUrl, Optional.empty());
        videoOutput = new SoapService(jaxRsClient, videoOutputUrl, Optional.empty());
        // Host of the stream control URL; it becomes the expected sender for the UDP source and
        // appears in log messages.
        this.target = streamControlUrl.getHost();
        this.diagnosticContext = new DiagnosticContext("atlas.video.data.source", id);
        diagnosticContext.put("stream.control", streamControlUrl);
        diagnosticContext.put("video.output", videoOutputUrl);
        diagnosticContext.put("transport", transportPreference);

        // Computed once, so both URIs, multicast and unicast, are listed whatever transport
        // preference is set later.
        this.streamingUris = buildStreamingUris();
    }

	private List<StreamingUri> buildStreamingUris() {
		String encodedStreamControlURL;
		String encodedVideoOutputURL;
		try {
            // StandardCharsets.UTF_8 is always supported, so the catch below exists only to
            // satisfy the checked signature of URLEncoder.encode.
            encodedStreamControlURL = URLEncoder.encode(streamControl.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
            encodedVideoOutputURL = URLEncoder.encode(videoOutput.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }

        // With streamNumber unset (null), String.format writes the word null into the streamNumber
        // parameter of both URIs.
        URI multicastUri = URI.create(String.format(STREAMING_URI_FORMAT,
                streamControl.getServiceEndpoint().getHost(),
                streamControl.getServiceEndpoint().getPort(),
                encodedStreamControlURL,
                encodedVideoOutputURL,
                streamNumber,
                "true"
                ));

        URI unicastUri = URI.create(String.format(STREAMING_URI_FORMAT,
                streamControl.getServiceEndpoint().getHost(),
                streamControl.getServiceEndpoint().getPort(),
                encodedStreamControlURL,
                encodedVideoOutputURL,
                streamNumber,
                "false"
                ));

        // The multicast entry comes first and the unicast entry second; ImmutableList makes the
        // returned list read-only for callers.
        return ImmutableList.of(
                StreamingUri.builder().uri(multicastUri).multicast(true).build(),
                StreamingUri.builder().uri(unicastUri).multicast(false).build()
                );
	}

    @Override
    public String getId() {
        return id;
    }

    /**
     * Synchronized on the same lock as start, so the parameters cannot be replaced while setup is
     * reading and changing them.
     */
    public synchronized void setStreamParameters(StreamParameters param) {
        this.streamParameters = param;
    }

    @Override
    public void setEncoderConfig(VideoEncoderConfiguration config) {
        encoderConfig = config;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig;
    }

    @Override
    public void setVideoReceiver(VideoReceiver videoReceiver) {
        this.videoReceiver.set(videoReceiver);
    }

    @Override
    public Optional<VideoReceiver> getVideoReceiver() {
        return Optional.ofNullable(this.videoReceiver.get());
    }

    /**
     * The receiver is cleared before teardown, so any frames still in the pipeline are dropped by
     * FrameSink instead of being delivered.
     */
    @Override
    public synchronized void clearVideoReceiver() {
        this.videoReceiver.set(null);
        stopStreaming();
    }

    @Override
    public boolean isRTPSupported() {
        return false;
    }

    @Override
    public void setRTPReceiver(RTPReceiver rtpReceiver) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<RTPReceiver> getRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clearRTPReceiver() {
        throw new UnsupportedOperationException();
    }

    /**
     * Each step runs suppressed, so a failure in one step does not skip the steps after it; all
     * caught exceptions are then logged as warnings. Disconnect is sent only when the preference
     * is not MULTICAST, matching setup, which opens unicast sessions only in that case.
     */
    private synchronized void stopStreaming() {
        Suppressor.start()
                  .conditionallyDoSuppressed(this.keepAlives != null, () -> {
                      this.keepAlives.stopAsync();
                      this.keepAlives = null;
                  })
                  .doSuppressed(() -> this.pipeline.stop())
                  .conditionallyDoSuppressed(this.transportPreference != TransportPreference.MULTICAST, () -> {
                      Disconnect d = new Disconnect();
                      d.setSessionId(this.sessionId);
                      this.videoOutput.execute(d, DisconnectResponse.class);
                  })
                  .doSuppressed(() -> started = false)
                  .suppress(LOG::warn);
    }

    @Override
    public Optional<String> getSourceParameters(int trackNumber) {
        return Optional.empty();
    }

    @Override
    public int getNumberOfTracks() {
        return 1;
    }

    /**
     * Steps: fill in the StreamSession, Connect (multicast, or unicast with a local UDP port),
     * build the pipeline, Play, start keep-alives, and start the pipeline.
     */
    private Pipeline setup(Sink frameSink) throws java.io.IOException {
        Pipeline.Builder pipelineBuilder = Pipeline.builder();

        // Actions registered with tx undo partial work when an exception leaves the block before
        // tx.end(); after tx.end() the socket and keep-alive stay running.
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
              UdpSource udpSource = null;

            // The session object is created on demand so the setters below have a target; this
            // changes the caller's StreamParameters object in place.
            if(this.streamParameters.getStreamSession() == null) {
                this.streamParameters.setStreamSession(new StreamSession());
            }
            // Request the full stream rather than I-frames only
            streamParameters.getStreamSession().setIFrameOnly(0);
            // Session refresh interval in seconds
            streamParameters.getStreamSession().setRefreshInterval(30);
            StreamParameters sp;
            // For multicast the camera picks the group address and port, which are read back from
            // the transport URL in the Connect response.
            if (transportPreference == TransportPreference.MULTICAST) {
                LOG.debug("Streaming multicast for {}", this.target);
                Connect c = new Connect();
                c.setStreamParameters(this.streamParameters);
                ConnectResponse response = videoOutput.execute(c, ConnectResponse.class);
                sp = response.getStreamParameters();
                URI mcastUrl = URI.create(sp.getStreamSession().getTransportURL());
                LOG.debug("Got multicast transport {}", mcastUrl);
                // The target host is passed as the expected source, next to the group host and a
                // single port taken from the returned URL.
                udpSource = new UdpSource(Optional.of(this.target), mcastUrl.getHost(), new int[] { mcastUrl.getPort() });
                tx.registerRollbackAction(udpSource::shutdown);
            } else {
                // For unicast the local UDP socket is opened before Connect, because its port must
                // go into the transport URL the camera sends to.
                udpSource = new UdpSource(this.target, 1);
                tx.registerRollbackAction(udpSource::shutdown);
                streamParameters.getStreamSession().setTransportURL(String.format("rtp://%s:%d",
                    NetworkUtil.getLocalPrimaryAddress().get().getHostAddress(),
                    udpSource.getBasePort()));
                LOG.debug("Requesting unicast transport {}", streamParameters.getStreamSession().getTransportURL());

                GetActiveSessionsResponse response = this.videoOutput.execute(
                                                    new GetActiveSessions(), GetActiveSessionsResponse.class);

                // The session count is checked before connecting: with 4 active sessions and a
                // maximum of 4, checkState throws IllegalStateException and the rollback closes
                // the socket just opened.
                Integer activeSessions = response.getActiveSessions();
                Integer maxSessions = response.getMaxSessions();
                Preconditions.checkState(activeSessions < maxSessions, "Cannot connect to video stream, no available connections");
                Connect c = new Connect();
                c.setStreamParameters(this.streamParameters);
                ConnectResponse connectResponse = videoOutput.execute(c, ConnectResponse.class);
                sp = connectResponse.getStreamParameters();
            }

             RtcpTimestampCorrelator correlator = new RtcpTimestampCorrelator();
              // Any format other than H264 is handled as MPEG4, for both the depacketizer choice
              // and the header fix below.
              MediaType mediaType = encoderConfig.getFormat() == VideoFormat.H264 ? MediaTypes.H264 : MediaTypes.MPEG4;

              // Data path: packets from the socket's first channel are turned into frames, then
              // frame timestamps are correlated using the camera's userdata clock.
              pipelineBuilder
                    .source(udpSource.getChannel(0))
                    .transform(MediaDepacketizer.getDepacketizerFor(mediaType))
                    .transform(correlator.getFramesTransform(MeldavikUserdataClock::decodeUserdata));

             // Only MPEG4 streams get the header-fixing step, placed after timestamp correlation
             // and before the sink.
             if (mediaType.is(MediaTypes.MPEG4)) {
                 pipelineBuilder.transform(new Mpeg4HeaderFixer());
             }

             pipelineBuilder.sink(frameSink);

            // The id comes from the camera's response, not from the request, and it must be stored
            // before Play because Play refers to it.
            this.sessionId = sp.getStreamSession().getSessionId();
            LOG.debug("Playing session {} {}", sp.getStreamSession().getRefreshInterval(), sp.getStreamSession().getSessionId());
            Play p = new Play();
            p.setSessionId(sessionId);
            p.setSpeed(1.0f);
            p.setMaxBytes(0);
            p.setActionVersion("1");
            p.setAsyncId(1);
            streamControl.execute(p, PlayResponse.class);
              // A keep-alive is created only when none is running.
              if (this.keepAlives == null) {
                  long interval = sp.getStreamSession().getRefreshInterval();
                  // The task period is two seconds shorter than the interval: if the camera
                  // returns 30, a refresh goes out every 28 seconds, before the session lapses.
                  this.keepAlives = new KeepAlive(interval - 2, TimeUnit.SECONDS);
                  // Each refresh asks for the full interval the camera returned.
                  this.keepAlives.interval = (int) interval;
                  tx.registerRollbackAction(() -> {
                      this.keepAlives.stopAsync();
                      this.keepAlives = null;
                  });
                  this.keepAlives.startAsync();
              }
              Pipeline pipe = pipelineBuilder.build();

              // The pipeline starts before tx.end(), so a failure to start still runs the
              // rollbacks above.
              pipe.start();
              tx.end();
              return pipe;
          }
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public synchronized void start() {
        this.start(new FrameSink());
    }

    @Override
    public synchronized void start(Sink sink) {
          // A second start while streaming does nothing, and the sink passed in that call is
          // ignored.
          if (this.started) {
              return;
          }
        try {
            // started becomes true only when setup returns normally; an IOException is wrapped in
            // an unchecked exception.
            this.pipeline = setup(sink);
            this.started = true;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void stop() {
        stopStreaming();
    }

    /**
     * Sends the same Play request that setup sends, on the current session; it takes no lock, and
     * before any start sessionId is still null.
     */
    public void requestSynchronizationPoint() {
        LOG.debug("Requesting sync point");
        Play p = new Play();
        p.setSessionId(sessionId);
        p.setSpeed(1.0f);
        p.setMaxBytes(0);
        p.setActionVersion("1");
        p.setAsyncId(1);
        streamControl.execute(p, PlayResponse.class);
    }

    @Override
    public boolean isSessionHealthy() {
        return true;
    }

    @Override
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
        this.transportPreference = transportPreference;
        diagnosticContext.put("transport", transportPreference);
    }

    /**
     * Periodic task that reads sessionId and videoOutput from the enclosing instance, so each
     * refresh targets the session the latest setup stored.
     */
    private class KeepAlive extends PeriodicExecutor {

        private int interval;

        KeepAlive(long interval, TimeUnit timeUnit) {
            super(interval, timeUnit);
            // Kept in seconds because RefreshSession takes seconds; setup replaces it with the
            // full interval the camera returned (30 rather than 28 in the example above).
            this.interval = (int) timeUnit.toSeconds(interval);
            // After three refreshes in a row fail, the task stops itself.
            this.stopAfterConsecutiveErrors(3);
        }

        @Override
        protected void onInterval() {
            RefreshSession rs = new RefreshSession();
            rs.setSessionId(AtlasVideoDataSource.this.sessionId);
            rs.setRefreshInterval(this.interval);
            AtlasVideoDataSource.this.videoOutput.execute(rs, RefreshSessionResponse.class);
        }

        @Override
        protected String serviceName() {
            // The name includes the video output endpoint, which tells apart the tasks of
            // different cameras.
            return "AtlasKeepAlive-" + AtlasVideoDataSource.this.videoOutput.getServiceEndpoint();
        }
    }
    /**
     * Collects settings for the constructor; build() requires the two URLs, stream parameters,
     * transport preference, id and encoder config, while jaxRsClient is checked in the constructor
     * and the stream number may stay null.
     */
    public static class Builder {
        private URI streamControlUrl;
        private URI videoOutputUrl;
        private StreamParameters streamParameters;
        private TransportPreference transportPreference;
        private String id;
        private VideoEncoderConfiguration encoderConfig;
        private Client jaxRsClient;
        private String profile;

        public Builder streamControlUrl(String streamControlUrl) {
            return streamControlUrl(URI.create(streamControlUrl));
        }

        public Builder videoOutputUrl(String videoOutputUrl) {
            return videoOutputUrl(URI.create(videoOutputUrl));
        }

        public Builder streamControlUrl(URI streamControlUrl) {
            this.streamControlUrl = streamControlUrl;
            return this;
        }

        public Builder videoOutputUrl(URI videoOutputUrl) {
            this.videoOutputUrl = videoOutputUrl;
            return this;
        }

        public Builder streamParameters(StreamParameters streamParameters) {
            this.streamParameters = streamParameters;
            return this;
        }

        public Builder encoderConfig(VideoEncoderConfiguration encoderConfig) {
            this.encoderConfig = encoderConfig;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder jaxRsClient(Client jaxRsClient) {
            this.jaxRsClient = jaxRsClient;
            return this;
        }

        /**
         * The value is stored in the profile field and reaches the data source as streamNumber.
         */
        public Builder streamNumber(String profile) {
            this.profile = profile;
            return this;
        }

        /**
         * Each missing required value makes checkNotNull throw NullPointerException before any
         * object is created.
         */
        public AtlasVideoDataSource build() {
            Preconditions.checkNotNull(streamControlUrl);
            Preconditions.checkNotNull(videoOutputUrl);
            Preconditions.checkNotNull(streamParameters);
            Preconditions.checkNotNull(transportPreference);
            Preconditions.checkNotNull(id);
            Preconditions.checkNotNull(encoderConfig);
            return new AtlasVideoDataSource(streamControlUrl, videoOutputUrl, streamParameters,
                    transportPreference, id, encoderConfig, jaxRsClient, profile);
        }

        public Builder transportPreference(TransportPreference transportPreference) {
            this.transportPreference = transportPreference;
            return this;
        }
    }

    /**
     * Forwards each frame to the current receiver, tagged as channel 1; with no receiver set the
     * frame is dropped, and true is returned in both cases.
     */
    private final class FrameSink implements Sink {
        @Override
        public boolean writeBuffer(WrappedBuffer videoBuffer) {
            VideoReceiver receiver = videoReceiver.get();
            if (receiver != null) {
                videoBuffer.setChannel((byte) 1);
                receiver.newDataFrame(videoBuffer);
            }
            return true;
        }

        @Override
        public void stop() {
        }
    }

    @Override
    public List<StreamingUri> getStreamingUris() {
        return this.streamingUris;
    }

    @Override
    public DiagnosticContext getDiagnosticContext() {
        return this.diagnosticContext;
    }
}
