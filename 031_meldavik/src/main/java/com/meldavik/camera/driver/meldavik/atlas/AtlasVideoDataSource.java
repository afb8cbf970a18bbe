/*
 * Streams camera video over sessions controlled through two SOAP services. The start method runs
 * setup, which sends Connect to the video-output service, either multicast or, after a free-slot
 * check, unicast to a local UDP port. Setup then builds a pipeline from that UDP channel through
 * depacketizing, timestamp correlation and optional MPEG-4 header fixing into a sink, and sends
 * Play to the stream-control service. A KeepAlive task refreshes the session while it runs, and
 * stopStreaming tears these steps down. The session id from Connect is shared state read by Play,
 * RefreshSession and Disconnect.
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
import com.meldavik.camera.driver.api.VideoFrame;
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

public class AtlasVideoDataSource implements VideoDataSource {

  private static final Logger LOG = LoggerFactory.getLogger(AtlasVideoDataSource.class);
  /**
   * The host and port come from the stream-control endpoint, the two query URLs are URL-encoded,
   * and the last slot is "true" or "false" for multicast.
   */
  private static final String STREAMING_URI_FORMAT =
      "atlas://%s:%d?streamControlURL=%s&videoOutputURL=%s&streamNumber=%s&multicast=%s";
  private SoapService videoOutput;
  private SoapService streamControl;
  private StreamParameters streamParameters;
  private KeepAlive keepAlives;
  private TransportPreference transportPreference;
  private String target;
  /**
   * Atomic so FrameSink can read the current receiver on every buffer without taking this object's
   * lock.
   */
  private AtomicReference<VideoReceiver> videoReceiver = new AtomicReference<>();
  /**
   * Starts as the EMPTY pipeline, so stopStreaming can call stop on it before any start.
   */
  private Pipeline pipeline = Pipeline.EMPTY;
  private String id;
  /**
   * Set by setup from the Connect response and reused by Play, KeepAlive refreshes, Disconnect and
   * sync-point requests.
   */
  private String sessionId;
  private VideoEncoderConfiguration encoderConfig;
  private String streamNumber;
  /**
   * Guards start against running setup twice; it is reset only by stopStreaming.
   */
  private boolean started = false;
  private DiagnosticContext diagnosticContext;
  private List<StreamingUri> streamingUris;

  private AtlasVideoDataSource(URI streamControlUrl, URI videoOutputUrl,
      StreamParameters streamParameters, TransportPreference transportPreference, String id,
      VideoEncoderConfiguration encoderConfig, Client jaxRsClient, String profile) {
    this.streamParameters = streamParameters;
    this.transportPreference = transportPreference;
    this.id = id;
    this.encoderConfig = encoderConfig;
    this.streamNumber = profile;

    // The builder does not check the client, so a missing one fails here with a
    // NullPointerException.
    Preconditions.checkNotNull(jaxRsClient);
    this.streamControl = new SoapService(jaxRsClient, streamControlUrl, Optional.empty());
    this.videoOutput = new SoapService(jaxRsClient, videoOutputUrl, Optional.empty());
    this.target = streamControlUrl.getHost();

    this.diagnosticContext = new DiagnosticContext("atlas.video.data.source", this.id);
    this.diagnosticContext.put("stream.control", streamControlUrl);
    this.diagnosticContext.put("video.output", videoOutputUrl);
    this.diagnosticContext.put("transport", transportPreference);

    // Built once from the endpoints and streamNumber, so later changes to transport preference do
    // not alter these URIs.
    streamingUris = buildStreamingUris();
  }

  private List<StreamingUri> buildStreamingUris() {
    String encodedStreamControlURL;
    String encodedVideoOutputURL;
    try {
      encodedStreamControlURL =
          URLEncoder.encode(streamControl.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
      encodedVideoOutputURL =
          URLEncoder.encode(videoOutput.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
    } catch (UnsupportedEncodingException ex) {
      throw new RuntimeException(ex);
    }
    URI multicastUri = URI
        .create(String.format(STREAMING_URI_FORMAT, streamControl.getServiceEndpoint().getHost(),
            streamControl.getServiceEndpoint().getPort(), encodedStreamControlURL, encodedVideoOutputURL, streamNumber,
            "true"));
    URI unicastUri = URI
        .create(String.format(STREAMING_URI_FORMAT, streamControl.getServiceEndpoint().getHost(),
            streamControl.getServiceEndpoint().getPort(), encodedStreamControlURL, encodedVideoOutputURL, streamNumber,
            "false"));
    // Both variants are always offered, with the multicast one listed first.
    return ImmutableList.of(StreamingUri.builder().uri(multicastUri).multicast(true).build(),
        StreamingUri.builder().uri(unicastUri).multicast(false).build());
  }

  @Override
  public String getId() {
    return id;
  }

  /**
   * The new parameters are used only by the next setup, that is the next start after a stop.
   */
  public synchronized void setStreamParameters(StreamParameters parameters) {
    this.streamParameters = parameters;
  }

  public void setEncoderConfig(VideoEncoderConfiguration encoderConfig) {
    this.encoderConfig = encoderConfig;

  }

  @Override
  public VideoEncoderConfiguration getVideoEncoderConfiguration() {
    return this.encoderConfig;
  }

  @Override
  public void setVideoReceiver(VideoReceiver receiver) {
    this.videoReceiver.set(receiver);
  }

  @Override
  public Optional<VideoReceiver> getVideoReceiver() {
    return Optional.ofNullable(this.videoReceiver.get());
  }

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
  public void setRTPReceiver(RTPReceiver receiver) {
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

  private synchronized void stopStreaming() {
    // The steps run in chain order: stop keep-alives, stop the pipeline, send Disconnect unless
    // the transport is multicast, then reset started. Each step goes through the Suppressor, and
    // what it collects is handed to LOG::warn. Both conditions are evaluated when the chain is
    // built, before any step runs.
    Suppressor.start()
        .conditionallyDoSuppressed(keepAlives != null, () -> {
          keepAlives.stopAsync();
          keepAlives = null;
        })
        .doSuppressed(() -> pipeline.stop())
        .conditionallyDoSuppressed(transportPreference != TransportPreference.MULTICAST, () -> {
          Disconnect d = new Disconnect();
          d.setSessionId(sessionId);
          videoOutput.execute(d, DisconnectResponse.class);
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

  private Pipeline setup(Sink frameSink) throws IOException {

    Pipeline.Builder pipelineBuilder = Pipeline.builder();
    try (Transaction<RuntimeException> tx = Transaction.begin()) {
      UdpSource udpSource = null;

      // This mutates the caller's StreamParameters object: a session is created if missing, and
      // its I-frame flag and refresh interval are overwritten on every setup.
      if (streamParameters.getStreamSession() == null) {
        streamParameters.setStreamSession(new StreamSession());
      }
      streamParameters.getStreamSession().setIFrameOnly(0);
      streamParameters.getStreamSession().setRefreshInterval(30L);

      StreamParameters sp;

      // The multicast path gets its group address and port from the camera's Connect response, and
      // the UDP source joins that group via the target host.
      if (transportPreference == TransportPreference.MULTICAST) {
        LOG.debug("Streaming multicast for {}", target);
        Connect c = new Connect();
        c.setStreamParameters(streamParameters);
        ConnectResponse response = videoOutput.execute(c, ConnectResponse.class);
        sp = response.getStreamParameters();
        URI mcastUrl = URI.create(sp.getStreamSession().getTransportURL());
        LOG.debug("Got multicast transport {}", mcastUrl);
        udpSource = new UdpSource(Optional.of(target), mcastUrl.getHost(), new int[]{mcastUrl.getPort()});
        // The UDP source is registered for rollback right after it is created, before the later
        // SOAP calls that might throw.
        tx.registerRollbackAction(udpSource::shutdown);
      } else {

        udpSource = new UdpSource(target, 1);
        tx.registerRollbackAction(udpSource::shutdown);
        // Unicast asks the camera to send RTP to this machine's primary address at the source's
        // base port. The value is written into streamParameters before Connect.
        streamParameters.getStreamSession().setTransportURL(String.format("rtp://%s:%d",
            NetworkUtil.getLocalPrimaryAddress().get().getHostAddress(), udpSource.getBasePort()));

        LOG.debug("Requesting unicast transport {}", streamParameters.getStreamSession().getTransportURL());

        // Connect is sent only after the session check passes.
        GetActiveSessionsResponse response = videoOutput.execute(new GetActiveSessions(), GetActiveSessionsResponse.class);
        Integer activeSessions = response.getActiveSessions();
        Integer maxSessions = response.getMaxSessions();
        // For example, 4 active of 4 maximum throws IllegalStateException and Connect is never
        // sent. A null count from the camera fails earlier, when it is unboxed.
        Preconditions.checkState(activeSessions < maxSessions, "Cannot connect to video stream, no available connections");

        Connect c = new Connect();
        c.setStreamParameters(streamParameters);
        ConnectResponse connectResponse = videoOutput.execute(c, ConnectResponse.class);
        sp = connectResponse.getStreamParameters();
      }
      RtcpTimestampCorrelator correlator = new RtcpTimestampCorrelator();
      // Every format other than H264 is depacketized as MPEG-4.
      MediaType mediaType = encoderConfig.getFormat() == VideoFormat.H264 ? MediaTypes.H264 : MediaTypes.MPEG4;
      // Only channel 0 of the UDP source is used. The correlator derives frame times using
      // MeldavikUserdataClock.decodeUserdata.
      pipelineBuilder
          .source(udpSource.getChannel(0))
          .transform(MediaDepacketizer.getDepacketizerFor(mediaType))
          .transform(correlator.getFramesTransform(MeldavikUserdataClock::decodeUserdata));

      if (mediaType.is(MediaTypes.MPEG4)) {
        pipelineBuilder.transform(new Mpeg4HeaderFixer());
      }

      // The pipeline is built here but not started; start calls pipeline.start after setup
      // returns.
      pipelineBuilder.sink(frameSink);

      // The session id must be stored before Play, since Play and the keep-alive task both read
      // the field.
      this.sessionId = sp.getStreamSession().getSessionId();
      LOG.debug("Playing session {} {}", sp.getStreamSession().getRefreshInterval(), sp.getStreamSession().getSessionId());
      Play p = new Play();
      p.setSessionId(sessionId);
      p.setSpeed(1.0F);
      p.setMaxBytes(0);
      p.setActionVersion("1");
      p.setAsyncId(1);
      streamControl.execute(p, PlayResponse.class);

      // A keep-alive task that already exists is reused, so repeated setups without a stop do not
      // schedule duplicate refreshes.
      if (keepAlives == null) {
        // refresh the session shortly before the camera's refresh interval runs out
        long interval = sp.getStreamSession().getRefreshInterval();
        // A returned interval of 2 or less gives a period of zero or below.
        keepAlives = new KeepAlive(interval - 2, TimeUnit.SECONDS);
        // Each refresh asks for the full interval the camera returned.
        keepAlives.interval = (int) interval;
        keepAlives.startAsync();
      }
      // The transaction is ended only after Play and keep-alive start succeed, so the build on the
      // next line runs only for a complete setup.
      tx.end();
      return pipelineBuilder.build();
    }
  }

  /**
   * Sends the same Play request as setup for the current session. It is not synchronized, and
   * before any start it sends a null session id.
   */
  public void requestSynchronizationPoint() {
    LOG.debug("Requesting sync point");
    Play p = new Play();
    p.setSessionId(this.sessionId);
    p.setSpeed(1.0F);
    p.setMaxBytes(0);
    p.setActionVersion("1");
    p.setAsyncId(1);
    streamControl.execute(p, PlayResponse.class);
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
    start(new FrameSink());
  }

  /**
   * If setup throws, started stays false and pipeline keeps its old value, so a later call retries
   * the whole setup. An IOException is rethrown unchecked.
   */
  public synchronized void start(Sink sink) {

    if (started) {
      return;
    }
    try {
      pipeline = setup(sink);
      pipeline.start();
      started = true;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public void stop() {
    stopStreaming();
  }

  @Override
  public boolean isSessionHealthy() {
    return true;
  }

  private final class FrameSink implements Sink {

    @Override
    public boolean writeBuffer(WrappedBuffer videoBuffer) {
      // The receiver is read for each buffer, so set and clear calls take effect on the next
      // frame. While no receiver is set, frames are dropped.
      VideoReceiver receiver = videoReceiver.get();
      if (receiver != null) {
        VideoFrame frame = VideoFrame.builder().data(videoBuffer.getBufferForRead().nioBuffer())
                                     .dateTime(videoBuffer.getTimeReferenceOpt().get()).track(1).build();
        receiver.newDataFrame(frame);
      }
      // Returns true for every buffer, including ones dropped for lack of a receiver.
      return true;
    }

    @Override
    public void stop() {
    }
  }

  private class KeepAlive extends PeriodicExecutor {

    private int interval;

    KeepAlive(long interval, TimeUnit timeUnit) {
      // The period passed to the executor, which triggers onInterval.
      super(interval, timeUnit);
      // Kept in seconds because RefreshSession takes seconds; setup replaces it with the full
      // interval the camera returned (30 rather than 28).
      this.interval = (int) timeUnit.toSeconds(interval);
    }

    @Override
    protected void onInterval() {
      RefreshSession rs = new RefreshSession();
      rs.setSessionId(sessionId);
      // Sent in seconds for the session stored in the outer field at the time of each refresh.
      rs.setRefreshInterval(interval);
      videoOutput.execute(rs, RefreshSessionResponse.class);
    }

  }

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

    public Builder streamNumber(String profile) {
      this.profile = profile;
      return this;
    }

    /**
     * Six fields are required here. The client is checked in the constructor, and streamNumber may
     * stay null.
     */
    public AtlasVideoDataSource build() {
      Preconditions.checkNotNull(streamControlUrl);
      Preconditions.checkNotNull(videoOutputUrl);
      Preconditions.checkNotNull(streamParameters);
      Preconditions.checkNotNull(transportPreference);
      Preconditions.checkNotNull(id);
      Preconditions.checkNotNull(encoderConfig);
      return new AtlasVideoDataSource(streamControlUrl, videoOutputUrl, streamParameters, transportPreference, id, encoderConfig, jaxRsClient, profile);
    }

    public Builder transportPreference(TransportPreference transportPreference) {
      this.transportPreference = transportPreference;
      return this;
    }
  }

  @Override
  public synchronized void setTransportPreference(TransportPreference transportPreference) {
    // This affects only the next setup and the next stopStreaming's Disconnect decision. A change
    // between start and stop therefore decides whether Disconnect is sent.
    this.transportPreference = transportPreference;
    this.diagnosticContext.put("transport", transportPreference);
  }

  @Override
  public List<StreamingUri> getStreamingUris() {
    return streamingUris;
  }

  @Override
  public DiagnosticContext getDiagnosticContext() {
    return this.diagnosticContext;
  }

}
