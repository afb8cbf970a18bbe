/*
 * Exposes the application (metadata) tracks of an RTSP session as RTP packets handed to one
 * registered RTPReceiver. initialize builds an RtspStreamer for the endpoint chosen by the
 * transport preference and adopts the media type of the first matching track. start then builds,
 * for each matching track, a lower pipeline from the streamer and an upper pipeline that runs a
 * timestamp-correlating transform into an RTPSink, optionally fanning out through a Replicator to
 * a MediaReceiver. RTPSink, setRTPReceiver and clearRTPReceiver all take rtpReceiverLock, so the
 * receiver cannot change while a packet is being delivered. initialize must run before start and
 * before most queries, and changing the transport preference tears down and rebuilds the streamer.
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
import com.meldavik.camera.driver.api.RTPPacket;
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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspMetadataDataSource implements MetadataDataSource {

  private static final Logger LOG = LoggerFactory.getLogger(RtspMetadataDataSource.class);

  /**
   * Used when a track has no rtpmap, and as the starting value of mediaClockRate before any
   * pipeline reports its own rate.
   */
  private static final int DEFAULT_CLOCK_RATE = 90000;

  /**
   * Queue size given to each Replicator created when a media receiver is attached.
   */
  private static final int DEFAULT_QUEUE_SIZE = 5000;

  private String id;
  private MediaType mediaType;
  private boolean started;

  private Optional<URI> unicastRtspEndpoint;
  private Optional<URI> multicastRtspEndpoint;
  private TransportPreference transportPreference;
  private boolean coercionSupported;
  private Optional<Pair<Integer, Integer>> multicastPorts;

  /**
   * One correlator is shared by every track; start passes it to createAndStartPipelines, which
   * asks it for one transform per track.
   */
  private RtcpTimestampCorrelator tsc;

  private boolean disableTcpKeepAlives;
  private boolean disableRtspKeepAlives;

  private MediaType mediaTypeFilter;
  private Predicate<RtspControlUri> trackFilter;

  private RtspStreamer rtspStreamer;
  private Optional<Credentials> credentials;

  private final AdvancedLock rtpReceiverLock;
  /**
   * Volatile so that getRTPReceiver, which reads it without the lock, sees the latest value.
   */
  private volatile Optional<RTPReceiver> rtpReceiver;
  private volatile int mediaClockRate;

  private Optional<MediaReceiver> mediaReceiver;
  /**
   * Holds two entries per started track, the streamer-side pipeline followed by the upper
   * pipeline, which is why getNumberOfTracks divides its size by two.
   */
  private List<Pipeline> pipelines;
  private List<Replicator> replicators;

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
    // A null filter, as passed by Builder.build, accepts any application media type.
    this.mediaTypeFilter = (filter == null) ? MediaType.ANY_APPLICATION_TYPE : filter;
    this.unicastRtspEndpoint = builder.unicastRtspEndpoint;
    this.transportPreference = builder.transportPreference;
    this.multicastRtspEndpoint = builder.multicastRtspEndpoint;
    this.coercionSupported = builder.coercionSupported;
    this.multicastPorts = builder.multicastPorts;
    this.replicators = new ArrayList<>();
    this.trackFilter = builder.trackFilter;
    this.mediaReceiver = Optional.ofNullable(builder.mediaReceiver);
    // Without a correlator from the builder, a new one is created for this source alone.
    this.tsc = Optional.ofNullable(builder.rtcpTimestampCorrelator).orElseGet(RtcpTimestampCorrelator::new);
  }

  @Override
  public synchronized void initialize() {
    // isInitialized only tests whether rtspStreamer is set, so a repeated call keeps the existing
    // streamer.
    if (isInitialized())
      return;
    rtspStreamer = new RtspStreamer(getRtspEndpoint(), credentials.orElse(null), disableTcpKeepAlives,
        disableRtspKeepAlives, selectTransportCoercionMethod(), multicastPorts);
    //
    // Obtain single media type if one exists.
    //
    Map<URI, RtspControlUri> trackUris = rtspStreamer.getControlUris();
    // Uses the same criteria as start, in the same map order, so the adopted media type is that of
    // the first track start will stream; with no match, the builder's media type stays.
    Optional<RtspControlUri> match = trackUris.values().stream()
        .filter(uri -> uri.getControlType() == RtspControlUri.ControlType.TRACK)
        .filter(uri -> uri.getMediaType().is(mediaTypeFilter))
        .filter(uri -> trackFilter.test(uri))
        .findFirst();
    if (match.isPresent()) {
      this.mediaType = match.get().getMediaType();
    }
  }

  @Override
  public synchronized boolean isInitialized() {
    return rtspStreamer != null;
  }

  @Override
  public synchronized void setTransportPreference(TransportPreference transportPreference) {
    // Rebuilding only on a real change matters because reInitialize goes through clearRTPReceiver,
    // which stops streaming and drops the receiver; the caller must register a receiver again.
    if (this.transportPreference != transportPreference) {
      this.transportPreference = transportPreference;
      reInitialize();
    }
  }

  protected synchronized void reInitialize() {
    if (rtspStreamer != null) {
      // Runs before the streamer reference is dropped so that stop can still stop the old
      // streamer.
      clearRTPReceiver();
      rtspStreamer = null;
    }
    initialize();
  }


  @Override
  public synchronized void start() {
    Preconditions.checkState(isInitialized(), "You must first initialize the source");
    if (started)
      return;
    Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
    // Must be non-empty because the fallback below takes the first control with iterator().next().
    Preconditions.checkState(!controls.isEmpty());
    // Track numbers given to RTPSink start at 1, unlike the 0-based index taken by
    // getSourceParameters.
    int count = 1;
    mediaClockRate = DEFAULT_CLOCK_RATE;
    // If any step throws before tx.end(), the rollback calls stop, tearing down the pipelines
    // already built, and started stays false.
    try (Transaction<RuntimeException> tx = Transaction.begin()) {
      tx.registerRollbackAction(()->stop());
      for (RtspControlUri control : controls.values()) {
        if (control.getControlType() == RtspControlUri.ControlType.TRACK) {
          MediaType type = control.getMediaType();
          if (type.is(mediaTypeFilter) && trackFilter.test(control)) {
            // With several matching tracks, mediaClockRate ends up as the clock rate of the last
            // one.
            mediaClockRate = createAndStartPipelines(control, tsc, count++);
          }
        }
      }
      if (pipelines.isEmpty()) {
        // there were no matching tracks, fall back to the first control
        mediaClockRate = createAndStartPipelines(controls.values().iterator().next(), tsc, count);
      }
      // The streamer starts only after every pipeline is set up and started.
      rtspStreamer.start();
      started = true;
      tx.end();
    }

  }

  /**
   * Create all of the pipeline objects associated with a media source (video, audio or metadata).
   */
  private synchronized int createAndStartPipelines(RtspControlUri controlUri, RtcpTimestampCorrelator tsc,
      int trackNumber) {

    // A track whose rtpmap gives 8000 gets LiveRtpClock(8000); a track without an rtpmap gets
    // 90000.
    int clockRate = controlUri.getRtpMap().isPresent() ? controlUri.getRtpMap().get().getClockRate()
        : DEFAULT_CLOCK_RATE;
    LiveRtpClock clock = new LiveRtpClock(clockRate);

    Transform xf = tsc.getTrackTransform(clock, controlUri);
    Pipeline pipe = null;
    Pipeline upper = null;

    //
    // With a media receiver the pipeline looks like:
    //
    // [RTSP source] --> Replicator --> [Timestamp Correlator] --> [RTP Sink]
    //                            \--> [Media Receiver]
    //
    // The media receiver is attached to the replicator before the RTSP
    // stream is set up and started.
    //
    if (mediaReceiver.isPresent()) {
      Replicator replicator = new Replicator();
      replicator.setQueueSize(DEFAULT_QUEUE_SIZE);
      replicators.add(replicator);
      // The receiver's source is created and registered before setup, so it is in place before any
      // data flows through the replicator.
      mediaReceiver.get().addPipeline(replicator.createSource(),
          new TrackInformation(trackNumber, controlUri.getMediaType(), controlUri.getRtpMap()));
      pipe = rtspStreamer.setup(controlUri, replicator, clock);
      // A second source on the same replicator feeds the correlating transform, so both branches
      // see every buffer.
      upper = Pipeline.builder().source(replicator.createSource()).transform(xf).sink(new RTPSink(trackNumber)).build();
      pipe.start();
      upper.start();
      // The media receiver is started again for every track that is set up.
      mediaReceiver.get().start();
    } else {
      pipe = rtspStreamer.setup(controlUri, xf, clock);
      upper = Pipeline.builder().source(xf).sink(new RTPSink(trackNumber)).build();
      pipe.start();
      upper.start();
    }
    // Adding the lower pipeline and then the upper one keeps the two-per-track layout that
    // getNumberOfTracks relies on.
    pipelines.add(pipe);
    pipelines.add(upper);

    return clockRate;
  }

  @Override
  public synchronized void stop() {
    // Logs the unicast endpoint if present, otherwise the multicast one.
    LOG.info("Stopping streaming for {} ({})", id, OptionalUtil.or(unicastRtspEndpoint, multicastRtspEndpoint)
        .orElse(null));
    // Each action runs even if an earlier one throws; errors are deferred to finish, so the lists
    // are cleared and started reset first.
    Suppressor suppressor = Suppressor.start()
        .conditionallyDoSuppressed(rtspStreamer != null, () -> rtspStreamer.stop())
        .doSuppressedForEach(pipelines, Pipeline.STOP_ACTION)
        .doSuppressedForEach(replicators, replicator -> replicator.stop())
        .conditionallyDoSuppressed(mediaReceiver.isPresent(), () -> mediaReceiver.get().stop());
    pipelines.clear();
    replicators.clear();
    // rtspStreamer is kept, so the source stays initialized and can be started again.
    started = false;
    suppressor.finish();
  }

  @Override
  public URI getRtspEndpoint() {
    // The choice between the unicast and multicast endpoint follows the current transport
    // preference.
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
    // Receivers are only accepted through setRTPReceiver.
    throw new UnsupportedOperationException();
  }

  @Override
  public Optional<MetadataReceiver> getMetadataReceiver() {
    throw new UnsupportedOperationException();

  }

  /**
   * A no-op, whereas the two accessors above throw.
   */
  @Override
  public void clearMetadataReceiver() {
    /* NOP */
  }

  @Override
  public boolean isRTPSupported() {
    return true;
  }

  @Override
  public synchronized void setRTPReceiver(RTPReceiver receiver) {
    // This takes the object monitor before the receiver lock, as every other path does. clearRTPReceiver and
    // RTPSink take the same lock, so the receiver cannot change while a packet is being delivered.
    try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS);) {
      // A null receiver only empties the field; unlike clearRTPReceiver it neither starts nor
      // stops streaming.
      rtpReceiver = Optional.ofNullable(receiver);
      if (rtpReceiver.isPresent()) {
        // start throws IllegalStateException if the source is not initialized and returns at once
        // if already started.
        start();
        // in some cases, start may have been called by parent then we
        // may not have yet set the clock rate
        rtpReceiver.get().setClockRate(mediaClockRate);
      }
    }
  }

  @Override
  public Optional<RTPReceiver> getRTPReceiver() {
    // Read without the lock, relying on the field being volatile.
    return rtpReceiver;
  }

  @Override
  public synchronized void clearRTPReceiver() {
    try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS);) {
      // Streaming stops before the receiver is dropped, and RTPSink holds the same lock, so no
      // packet is handed over mid-clear.
      stop();
      rtpReceiver = Optional.empty();
    }
  }

  /**
   * 
   * @param trackNumber 0-based track number to get information on
   * @return the fmtp parameters of the matching application track, if any
   */
  @Override
  public synchronized Optional<String> getSourceParameters(int trackNumber) {
    Preconditions.checkState(isInitialized(), "You must first initialize the source");
    int count = 0;
    // Counts application tracks regardless of mediaTypeFilter or trackFilter; trackNumber 1
    // returns the fmtp of the second application track in map order.
    for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
      if (uri.getControlType() == RtspControlUri.ControlType.TRACK
          && uri.getMediaType().is(MediaType.ANY_APPLICATION_TYPE)) {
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
    //
    // If started, count the number of pipelines
    // otherwise, count the number of tracks matching the mediaType filter
    //
    if (pipelines.size() > 0) {
      // Three started tracks give six pipelines and so a count of three.
      return pipelines.size() / 2;
    }
    // Before start, counts tracks matching the media type filter but ignores trackFilter, so the
    // result can differ from what start streams.
    int count = 0;
    for (RtspControlUri uri : rtspStreamer.getControlUris().values()) {
      if (uri.getControlType() == RtspControlUri.ControlType.TRACK && uri.getMediaType().is(mediaTypeFilter)) {
        count++;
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
    // After the state check rtspStreamer is set, so only the multicast test decides.
    if (rtspStreamer != null && rtspStreamer.isMulticast()) {
      MulticastInformation.Builder connectionBuilder = MulticastInformation.builder();
      for (RtspControlUri control : rtspStreamer.getControlUris().values()) {
        // Matches any control of the filtered type that carries a host and port, pairing it with
        // the payload type byte from its rtpmap.
        if (control.getMediaType().is(mediaTypeFilter) && control.getHostAndPortOpt().isPresent()) {
          connectionBuilder.addPayloadAndConnection(control.getRtpMap().get().getPayloadTypeByte(),
              control.getHostAndPortOpt().get());
        }
      }
      return Optional.of(connectionBuilder.build());
    }
    return Optional.empty();
  }

  protected synchronized RtspResponse setParameter(ImmutableMap<String, String> headers, Optional<String> body)
      throws RtspClientException {
    Preconditions.checkState(isInitialized(), "You must first initialize the source");
    return rtspStreamer.setParameter(headers, body);
  }

  protected synchronized RtspResponse play(ImmutableMap<String, String> headers) throws RtspClientException {
    Preconditions.checkState(isInitialized(), "You must first initialize the source");
    return rtspStreamer.play(headers);
  }

  protected final class RTPSink implements Sink {

    /**
     * The track number stamped on every packet this sink emits.
     */
    private int trackNo;

    public RTPSink(int trackNo) {
      super();
      this.trackNo = trackNo;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer rtpBuffer) {
      // The lock is held for the whole delivery, so setRTPReceiver and clearRTPReceiver wait until
      // newRTPPacket returns.
      try (Resource lock = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
        if (rtpReceiver.isPresent()) {
          RTPReceiver receiver = rtpReceiver.get();
          RTPPacket frame = RTPPacket
              .builder()
              .data(rtpBuffer.getBufferForRead().nioBuffer())
              .dateTime(rtpBuffer.getTimeReferenceOpt().orElse(DateTime.now(DateTimeZone.UTC)))
              .trackNumber(trackNo).build();
          receiver.newRTPPacket(frame);
        }
      }
      // Returns true whether or not a receiver is set; with none, the buffer is dropped.
      return true;
    }

    @Override
    public void stop() {
      // no-op
    }

  }

  // ////////////////////////////////////////////////////////////////////////////
  //
  // B U I L D E R S
  //
  // ////////////////////////////////////////////////////////////////////////////

  public static class Builder extends BaseBuilder<Builder> {

    public Builder(Host deviceHost) {
      super(deviceHost);
    }

    public RtspMetadataDataSource build() {
      return new RtspMetadataDataSource(null, this);
    }

  }

  /**
   * Self-typed so that withMediaType and withMulticastPorts return the concrete builder for
   * chaining.
   */
  protected static class BaseBuilder<T extends BaseBuilder<?>> extends RtspDataSourceBaseBuilder<T> {

    private MediaType mediaType;
    private Optional<Pair<Integer, Integer>> multicastPorts;

    public BaseBuilder(Host deviceHost) {
      super(deviceHost);
      clear();
    }

    @Override
    public T clear() {
      super.clear();
      // Resets to any application type and no multicast ports, the defaults the constructor relies
      // on.
      this.mediaType = MediaType.ANY_APPLICATION_TYPE;
      this.multicastPorts = Optional.empty();
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withMediaType(MediaType type) {
      this.mediaType = Objects.requireNonNull(type);
      return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T withMulticastPorts(Pair<Integer, Integer> ports) {
      // Null clears the ports to an empty Optional.
      this.multicastPorts = Optional.ofNullable(ports);
      return (T) this;
    }
  }

  @Override
  public boolean isSessionHealthy() {
    // Delegates to the streamer's multicast session check without checking initialization.
    return rtspStreamer.isMulticastSessionHealthy();
  }

  @Override
  public void connectMulticastStreams() {
    Preconditions.checkState(isInitialized(), "You must first initialize the source");
    // These two calls rejoin or leave the streamer's multicast groups.
    rtspStreamer.rejoinMulticastGroups();
  }

  @Override
  public void disconnectMulticastStreams() {
    Preconditions.checkState(isInitialized(), "You must first initialize the source");
    rtspStreamer.leaveMulticastGroups();
  }

  @Override
  public synchronized MediaType getMediaType() {
    return this.mediaType;
  }

  @Override
  public List<StreamingUri> getStreamingUris() {
    // prefer to return multicast URI first
    List<StreamingUri> streamingUris = new ArrayList<>(2);
    // The multicast URI comes first; the list holds zero, one or two entries depending on which
    // endpoints were configured.
    multicastRtspEndpoint.ifPresent(uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(true).build()));
    unicastRtspEndpoint.ifPresent(uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(false).build()));
    return streamingUris;
  }
}
