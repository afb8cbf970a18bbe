/*
 * Wraps an RTSP client as a video source that turns each selected video track into RTP packets for
 * a pluggable RTPReceiver. The builder supplies the endpoints, credentials, transport preference
 * and a required encoder configuration. initialize() must come first: it creates the streamer on
 * the endpoint chosen for the current transport preference. start() then builds a pair of
 * pipelines for each chosen track. An RtcpTimestampCorrelator is shared by all tracks, and RTPSink
 * hands each buffer to whichever receiver is set at that moment. stop() tears everything down and
 * drops the streamer, so initialize() is needed again before the next start.
 */
package com.meldavik.camera.driver.rtsp;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.RTPPacket;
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
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.util.RtspControlUri;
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
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Most methods synchronize on the instance, while the current RTP receiver is guarded separately
 * by rtpReceiverLock so that sinks can read it while other calls run.
 */
public class RtspVideoDataSource implements VideoDataSource {
    /**
     * Queue size of each replicator feeding the media receiver.
     */
    private static final int DEFAULT_QUEUE_SIZE = 3000;
    private static final Logger LOG = LoggerFactory.getLogger(RtspVideoDataSource.class);
    
    private String id;
    /**
     * Set to true only after a start has fully succeeded, and reset by stop().
     */
    private boolean started;
    /**
     * Holds two entries per started track, added in the order RTSP pipe then RTP pipe;
     * getNumberOfTracks relies on this pairing.
     */
    private List<Pipeline> pipelines;
    /**
     * A null value means "not initialized"; stop() nulls it, so every start after a stop needs a
     * fresh initialize().
     */
    private RtspStreamer rtspStreamer; // The RTSP client
    /**
     * Acquired with a 10 second tryLock both when the receiver is swapped and in every RTPSink
     * write.
     */
    private final AdvancedLock rtpReceiverLock;
    protected Predicate<RtspControlUri> trackFilter;
    protected TransportPreference transportPreference;
    /**
     * Volatile because start() writes it and setRTPReceiver reads it afterwards under a different
     * lock.
     */
    private volatile int mediaClockRate;
    /**
     * Gets one replicator per track, and only when a media receiver is present.
     */
    private List<Replicator> replicators;
    private boolean coercionSupported;
    private boolean disableTcpKeepAlives;
    private boolean disableRtspKeepAlives;
    private Optional<Credentials> credentials;
    private Optional<URI> unicastRtspEndpoint;
    private Optional<URI> multicastRtspEndpoint;
    private Optional<MediaReceiver> mediaReceiver;
    private volatile Optional<RTPReceiver> rtpReceiver;
    private Optional<Pair<Integer, Integer>> multicastPorts;
    /**
     * Atomic so that updateEncoderConfiguration can replace it without holding the instance
     * monitor.
     */
    private AtomicReference<VideoEncoderConfiguration> encoderConfig;
    /**
     * One instance is shared by every track, so that RTCP sender-report correlation spans all
     * video tracks.
     */
    private RtcpTimestampCorrelator tsc;
    private DiagnosticContext diagnostics;

    /**
     * Fallback RTP clock rate, used when a track has no rtpmap.
     */
    protected static final int DEFAULT_CLOCK_RATE = 90000;

    protected RtspVideoDataSource(BaseBuilder<?> builder) {
    	
        this.id = builder.id;
        this.started = false;
        this.rtpReceiverLock = new  AdvancedLock();
        this.pipelines = new ArrayList<>();
        this.trackFilter = builder.trackFilter;
        this.unicastRtspEndpoint = Optional.empty();
        this.multicastRtspEndpoint = Optional.empty();
        this.credentials = builder.credentials;
        this.disableTcpKeepAlives = builder.disableTcpKeepAlives;
        this.disableRtspKeepAlives = builder.disableRtspKeepAlives;
    	this.rtpReceiver = Optional.empty();
        this.unicastRtspEndpoint = builder.unicastRtspEndpoint;
        this.transportPreference = builder.transportPreference;
    	this.multicastRtspEndpoint = builder.multicastRtspEndpoint;
    	this.coercionSupported = builder.coercionSupported;
        this.multicastPorts = builder.multicastPorts;
        this.replicators = new ArrayList<>();
    	// Fails with NullPointerException at construction unless the builder was given
    	// withEncoderConfiguration.
    	this.encoderConfig = new AtomicReference<>(Objects.requireNonNull(builder.encoderConfig));
        this.mediaReceiver = Optional.ofNullable(builder.mediaReceiver);
    	// A fresh correlator is created when the builder did not supply one.
    	this.tsc = Optional.ofNullable(builder.rtcpTimestampCorrelator)
                .orElseGet(RtcpTimestampCorrelator::new);
        this.diagnostics = new DiagnosticContext("rtsp.video.data.src", this.id);        
    }
    
    /**
     * Does nothing when already initialized, so the endpoint and coercion method are fixed by the
     * transport preference at the time of the first call.
     */
    public synchronized void initialize() {
    	if (isInitialized()) {
    		return;
    	}
    	
        this.rtspStreamer = new RtspStreamer(
        		getRtspEndpoint(),
        		credentials.orElse(null),
        		disableTcpKeepAlives,
                disableRtspKeepAlives,
        		selectTransportCoercionMethod(),
        		multicastPorts);
    }

    public synchronized boolean isInitialized() {
    	return this.rtspStreamer != null;
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration() {
        return encoderConfig.get();
    }

    /**
     * A null argument is ignored and the previous configuration stays. The value is checked
     * against each track's media type on the next start.
     */
    public void updateEncoderConfiguration(VideoEncoderConfiguration configuration) {
        if (configuration != null) {
            encoderConfig.set(configuration);
        }
    }

    
    /**
     * Assigning the same preference does nothing. A real change on an initialized source calls
     * stop(), which nulls the streamer, so the caller must call initialize() again to connect with
     * the new preference.
     */
    public synchronized void setTransportPreference(TransportPreference transportPreference) {
    	if (this.transportPreference != transportPreference) {
    		this.transportPreference = transportPreference;
    		if (isInitialized()) {
    			// Force re-initialization
    			stop();
    		}
    	}
    }
    
    public TransportPreference getTransportPreference() {
    	return this.transportPreference;
    }

    /**
     * Throws IllegalStateException before initialize(), and returns early when already streaming.
     */
    public synchronized void start() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
    	if (started) {
    		return;
    	}
        /*
         * Get the URIs of the tracks
         */
        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
        // Throws IllegalStateException when the server reports no controls.
        Preconditions.checkState(!controls.isEmpty());
        // Track numbers here start at 1, while getSourceParameters indexes video tracks from 0.
        int trackNo = 1;
        mediaClockRate = DEFAULT_CLOCK_RATE;
        // If anything throws before tx.end(), the rollback runs stop(). That removes any pipelines
        // already built and drops the streamer, so a failed start also needs a fresh initialize().
        try (Transaction<RuntimeException> tx = Transaction.begin()) {
        	tx.registerRollbackAction( () -> this.stop() );
	        // Example: with controls video A (passes the filter), audio, then video B (filtered
	        // out), one pipeline pair is built as track 1. mediaClockRate ends up as the rate of
	        // the last track built.
	        for (RtspControlUri control : controls.values()) {
	        	if (control.getControlType() == RtspControlUri.ControlType.TRACK &&
	        	    control.getMediaType().is(MediaType.ANY_VIDEO_TYPE) &&
	        	    this.trackFilter.test(control)) {
	        		mediaClockRate = createAndStartPipelines(control, tsc, trackNo++);
	        	}
	        }
	        // When no control matched, the first control in the map is used whatever its type. Its
	        // media type must still match the encoder format, or StaleStateException rolls the
	        // start back.
	        if (pipelines.isEmpty()) {
	        	mediaClockRate = createAndStartPipelines(controls.values().iterator().next(),tsc, trackNo);
	        }
	        /*
	         * Prepare the streams for receipt.
	         */
	        rtspStreamer.start();        
	        // Marked started only after the streamer has started, so a failure leaves the flag
	        // false.
	        started = true;
	        tx.end();
	        
	        diagnostics.put("streamer", rtspStreamer.getDiagnosticContext());
        }
        
    }
    
    @Override
    public synchronized void stop() {
    	// Logs the unicast endpoint, or the multicast one when there is no unicast endpoint.
    	LOG.info("Stopping streaming for {} ({})", this.id, OptionalUtil.or(this.unicastRtspEndpoint, this.multicastRtspEndpoint).orElse(null));
    	// The streamer is stopped only when it exists. Each step is chained on the Suppressor,
    	// whose finish() is called only after the lists, flag and streamer have been reset.
    	Suppressor suppressor = Suppressor.start()
    			  .conditionallyDoSuppressed(this.rtspStreamer != null, () -> this.rtspStreamer.stop())
    			  .doSuppressedForEach(this.pipelines, Pipeline.STOP_ACTION)
    			  .doSuppressedForEach(this.replicators, r -> r.stop())
    			  .conditionallyDoSuppressed(this.mediaReceiver.isPresent(), () -> this.mediaReceiver.get().stop());
    	this.pipelines.clear();
    	this.replicators.clear();
    	started = false;
    	this.rtspStreamer = null;
    	suppressor.finish();
    }

    public URI getRtspEndpoint() {
    	// The result depends on transportPreference, so it may differ from the endpoint the
    	// current streamer was built with.
    	return RtspTransportHelper.selectRtspEndpoint(this.unicastRtspEndpoint, this.multicastRtspEndpoint, transportPreference);
    }
    
    public Optional<URI> getUnicastRtspEndpoint() {
        return unicastRtspEndpoint;
    }
    
    public Optional<URI> getMulticastRtspEndpoint() {
        return multicastRtspEndpoint;
    }
    
    
    @Override
    public String getId() {
        return this.id;
    }

    public void setVideoReceiver(VideoReceiver receiver) {
        // Video-receiver delivery is not offered; consumers attach through setRTPReceiver instead.
        throw new UnsupportedOperationException();
    }

    public Optional<VideoReceiver> getVideoReceiver() {
        throw new UnsupportedOperationException();
    }

    public void clearVideoReceiver() {
        
    }
    
    @Override
    public boolean isRTPSupported() {
    	return true;
    }
    
    public void setRTPReceiver(RTPReceiver receiver) {
        // A non-null receiver starts streaming, which needs a prior initialize(). A null receiver
        // only clears the field and leaves streaming running.
        try (Resource l = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
            this.rtpReceiver = Optional.ofNullable(receiver);
            if (this.rtpReceiver.isPresent()) {
            	// Start the stream now
            	start();
                // now set the clock rate.
                this.rtpReceiver.get().setClockRate(this.mediaClockRate);
            }
        }
    }
    
    public Optional<RTPReceiver> getRTPReceiver() {
        return this.rtpReceiver;
    }

    public void clearRTPReceiver() {
        try (Resource l = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
        	// Stopping also drops the streamer, so initialize() must be called before a later
        	// setRTPReceiver.
        	stop();
            rtpReceiver = Optional.empty();
        }   
    }
    
    /**
     * videoTrack is a zero-based index over the video TRACK controls in map order, and trackFilter
     * is not applied. Example: videoTrack 1 returns the fmtp of the second video track. An index
     * past the last track yields empty.
     */
    public synchronized Optional<String> getSourceParameters(int videoTrack) {
    	Preconditions.checkState(isInitialized(), "You must first initialize the source");
        /*
         * Get the URIs of the tracks
         */
        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
        int trackNo = 0;
        for (RtspControlUri control : controls.values()) {
        	if (control.getControlType() == RtspControlUri.ControlType.TRACK &&
        	    control.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
        	    if (trackNo++ == videoTrack) {
        	    	// Found it.
        			return control.getFmtp();
        	    }
        	}
        }
        return Optional.empty();    	
    }

	public synchronized int getNumberOfTracks() {
    	Preconditions.checkState(isInitialized(), "You must first initialize the source");
    	// If we have pipelines, then we are probably already streaming, or have streamed
    	if (pipelines.size() > 0) {
    		// Each started track contributed two pipelines, so for example four pipelines mean two
    		// tracks.
    		return pipelines.size() / 2;
    	}
    	// Otherwise we need to find out.
        /*
         * Get the URIs of the tracks
         */
        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
        int trackNo = 0;
        // With no pipelines yet, the video TRACK controls are counted without applying
        // trackFilter, which can differ from what start() would build.
        for (RtspControlUri control : controls.values()) {
        	if (control.getControlType() == RtspControlUri.ControlType.TRACK &&
        	    control.getMediaType().is(MediaType.ANY_VIDEO_TYPE)) {
        		trackNo++;
        	}
        }
        return trackNo;
    }
    
    
	public static Builder builder(Host deviceHost) {
		return new Builder(deviceHost);
	}

	protected synchronized List<RtspControlUri> getControlUris() {
    	Preconditions.checkState(isInitialized(), "You must first initialize the source");
		// Returns an immutable snapshot, so later control changes in the streamer do not show
		// through.
		return ImmutableList.copyOf(rtspStreamer.getControlUris().values());
	}

	private RtspStreamer.TransportCoercion selectTransportCoercionMethod() {
		return RtspTransportHelper.selectTransportCoercionMethod(transportPreference, coercionSupported);
	}
	
	@Override
	public synchronized Optional<MulticastInformation> getMulticastConnectionInformation() {
        Preconditions.checkState(isInitialized(), "You must first initialize the source");
		// Only for multicast sessions: each video control that has a host and port adds its rtpmap
		// payload type with that address. Unicast sessions yield empty.
		if (rtspStreamer != null && rtspStreamer.isMulticast()) {
			MulticastInformation.Builder connectionBuilder = MulticastInformation.builder();
	        Map<URI, RtspControlUri> controls = rtspStreamer.getControlUris();
	        for (RtspControlUri control : controls.values()) {
	        	if (control.getMediaType().is(MediaType.ANY_VIDEO_TYPE) &&
	        		control.getHostAndPortOpt().isPresent()) {
	            	connectionBuilder.addPayloadAndConnection(
	            			control.getRtpMap().get().getPayloadTypeByte(),
	            			control.getHostAndPortOpt().get());
	        	}
	        }
	        return Optional.of(connectionBuilder.build());
		} else {
			return Optional.empty();
		}
	}

	protected synchronized void reInitialize() {
		// When initialized, clears the receiver (which stops streaming) and then builds a fresh
		// streamer, picking the endpoint for the current transport preference.
		if (rtspStreamer != null) {
			clearRTPReceiver();
			rtspStreamer = null;
		}
		initialize();
	}

	protected synchronized RtspResponse setParameter(ImmutableMap<String, String> headers, Optional<String> body) throws RtspClientException {
		Preconditions.checkState(isInitialized(), "You must first initialize the source");
		// Passes straight through to the streamer, and needs initialize() first.
		return rtspStreamer.setParameter(headers, body);
	}

	protected synchronized RtspResponse play(ImmutableMap<String, String> headers) throws RtspClientException {
		Preconditions.checkState(isInitialized(), "You must first initialize the source");
		// Passes straight through to the streamer, and needs initialize() first.
		return rtspStreamer.play(headers);
	}
	
    /**
     * @param controlUri - Is a video track that we wish to stream
     * @param tsc - Our prepared rtcp time-stamp correlator that is holding
     * 		the correlation between the RTCP SR for all the video tracks
     * @param trackNo - The indexed number of the track
     * @return the clock rate of the media represented in the track.
     */
    private synchronized int createAndStartPipelines(RtspControlUri controlUri, RtcpTimestampCorrelator tsc, int trackNo) {
    	/*
    	 * If this transform does not match the actual encoder configuration, then
    	 * we are in big trouble.
    	 */
    	if (!controlUri.getMediaType().is(this.getVideoEncoderConfiguration().getFormat().getMediaType())) {
    		// Checked before anything is created, so a mismatch leaves no partial pipelines behind
    		// for this track.
    		throw new StaleStateException("Cached encoding does not match actual encoding");
    	}
        int clockRate = (controlUri.getRtpMap().isPresent()) ? controlUri.getRtpMap().get().getClockRate() : DEFAULT_CLOCK_RATE;
    	// We need to go from RTP RTSP controlUri to LiveRtpClock Transform to Handle
    	// the time-stamp to clock-time correlation
    	LiveRtpClock clock = new LiveRtpClock(clockRate);
    	// The transform maps RTP timestamps from this track's clock to wall-clock time using the
    	// shared correlator.
    	Transform xf = tsc.getTrackTransform(clock, controlUri);
    	
    	/*
    	 * If we are handling a media receiver then we create a replicator 
    	 * to send buffers both to the media receiver via tracks and to the
    	 * RTP Receiver
    	 */
    	Pipeline rtspPipe = null;
    	Pipeline rtpPipe = null;
    	// Data flow here is streamer → replicator. The replicator feeds one source to the media
    	// receiver as a track and a second source through xf into RTPSink.
    	if (this.mediaReceiver.isPresent()) {
    		Replicator r = new Replicator();
    		// Each replicator queue holds up to DEFAULT_QUEUE_SIZE buffers.
    		r.setQueueSize(DEFAULT_QUEUE_SIZE);
    		replicators.add(r);
    		// Add the replicator to the media-receiver
    		this.mediaReceiver.get().addPipeline( r.createSource(), new TrackInformation(trackNo, controlUri.getMediaType(), controlUri.getRtpMap()));
	    	// Create a rtspPipeline to get the RTP data to the clock pipeline.
    		rtspPipe = rtspStreamer.setup(controlUri, r, clock);
    		rtpPipe = Pipeline.builder()
    								.source(r.createSource())
    								.transform(xf)
    								.sink(new RTPSink(trackNo))
    								.build();
    		// Start all the pipes
    		rtspPipe.start();
    		rtpPipe.start();
    		this.mediaReceiver.get().start();
    	} else {
	    	// Create a rtspPipeline to get the RTP data to the clock pipeline.
    		rtspPipe = rtspStreamer.setup(controlUri, xf, clock);
    		// Create a pipeline that sends the encoded video to our RTP transmitter
    		rtpPipe = Pipeline.builder().source(xf).sink(new RTPSink(trackNo)).build();
    		// Start all the pipes
    		rtspPipe.start();
    		// The RTSP pipe is started before the RTP pipe in both branches.
    		rtpPipe.start();
    	}

    	pipelines.add(rtspPipe);
    	// Added as RTSP then RTP, keeping the two-per-track count that getNumberOfTracks divides
    	// by.
    	pipelines.add(rtpPipe);
    	return clockRate;
    }

    /**
     * This is the sink we insert into the pipeline.
     * It forwards each RTP buffer to the current RTP receiver, if any.
     */
    protected final class RTPSink implements Sink {
    	/**
    	 * The number stamped on every packet, matching the track number given in start().
    	 */
    	private int trackNo;
    	
        public RTPSink(int trackNo) {
        	this.trackNo = trackNo;
		}

        public boolean writeBuffer(WrappedBuffer rtpBuffer) {
            // Buffers are dropped when no receiver is set, and the method returns true in every
            // case. A buffer without a time reference is stamped with the current UTC time.
            try (Resource l = rtpReceiverLock.tryLock(10, TimeUnit.SECONDS)) {
                if (rtpReceiver.isPresent()) {
                	RTPReceiver r = rtpReceiver.get();	
                	RTPPacket frame = RTPPacket.builder()
                						.data(rtpBuffer.getBufferForRead().nioBuffer())
                						.dateTime(rtpBuffer.getTimeReferenceOpt().orElse(DateTime.now(DateTimeZone.UTC)))
                						.trackNumber(trackNo)
                						.build();
                    r.newRTPPacket(frame);
                }
            }
            return true;
        }
        

		/**
		 * Nothing to release; the receiver is owned by whoever set it.
		 */
		public void stop() {
		}
        
    }
    
    
	/**
	 * Bundle parameters for a particular connection and authentication.
	 */
	public static class Builder extends BaseBuilder<Builder> {
		/**
		 * Constructs a builder which can create a connection with the specified
		 * deviceHost as a connection target.
		 */
		public Builder(Host deviceHost) {
			super(deviceHost);
		}

		public RtspVideoDataSource build() {
			return new RtspVideoDataSource(this);
		}

	}
	
    /**
     * Self-typed so that chained setters return the concrete builder subclass.
     */
    protected static class BaseBuilder<T extends BaseBuilder<?>> extends RtspDataSourceBaseBuilder<T> {
    	
    	private VideoEncoderConfiguration encoderConfig;
    	private Optional<Pair<Integer,Integer>> multicastPorts;

		/**
		 * Constructs a builder which can create a connection with the specified
		 * deviceHost as a connection target.
		 */
		public BaseBuilder(Host deviceHost) {
			super(deviceHost);
			// Clearing sets the defaults, so the encoder configuration starts as null until it is
			// supplied.
			clear();
		}
		
		/**
		 * Resets the Builder clearing all values to their defaults
		 */
		@SuppressWarnings("unchecked")
		@Override
		public T clear() {
			super.clear();
			this.encoderConfig = null;
			this.multicastPorts = Optional.empty();
	    	return (T)this;
		}


    	/**
    	 * Specify a non-null encoder configuration to help the instaniating DataSource to figure out
    	 * the encoding source parameters.
    	 */
    	public T withEncoderConfiguration(VideoEncoderConfiguration config) {
    		// A null argument throws at once rather than when build() runs.
    		this.encoderConfig = Objects.requireNonNull(config);
    		return (T)this;
    	}

    	/**
    	 * Specify a pair of UDP Ports to be able to handle multicast
    	 * stream setup. A null pair leaves the ports unset.
    	 */
    	public T withMulticastPorts(Pair<Integer,Integer> ports) {
    		// A null pair is stored as empty.
    		this.multicastPorts = Optional.ofNullable(ports);
    		return (T)this;
    	}
    }


	/**
	 * Test if the session is healthy
	 * @return true if the configuration is healthy, otherwise false
	 */
	public synchronized boolean isSessionHealthy() {
		// Returns false instead of throwing when the source is not initialized.
		return isInitialized() && rtspStreamer.isMulticastSessionHealthy();
	}
	
	public synchronized void connectMulticastStreams() {
    	Preconditions.checkState(isInitialized(), "You must first initialize the source");
		// Needs initialize() first; it passes the call on to the streamer.
		rtspStreamer.rejoinMulticastGroups();
	}
	
	public synchronized void disconnectMulticastStreams() {
    	Preconditions.checkState(isInitialized(), "You must first initialize the source");
		// Needs initialize() first; it passes the call on to the streamer.
		rtspStreamer.leaveMulticastGroups();	
	}
	
	@Override
	public List<StreamingUri> getStreamingUris() {
		// Builds a new list on each call, with the multicast entry before the unicast one. The
		// list is empty when neither endpoint was configured.
		List<StreamingUri> streamingUris = new ArrayList<>(2);
		this.multicastRtspEndpoint.ifPresent(
				uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(true).build()));
		this.unicastRtspEndpoint.ifPresent(
				uri -> streamingUris.add(StreamingUri.builder().uri(uri).multicast(false).build()));
		return streamingUris;
	}

	public DiagnosticContext getDiagnosticContext() {
		// Gets the "streamer" entry only after a successful start.
		return diagnostics;
	}

}
