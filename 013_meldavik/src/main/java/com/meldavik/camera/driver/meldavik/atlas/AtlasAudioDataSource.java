/*
 * Streams audio from a device that exposes two SOAP endpoints, one for audio output sessions and
 * one for stream control, and delivers the RTP audio it receives over UDP to a registered
 * AudioReceiver. start calls setup, which connects a session, builds a pipeline from a UDP channel
 * to a sink, sends Play and starts a KeepAlive that refreshes the session on a timer. With
 * multicast the device supplies the transport address; otherwise a local UDP port is announced
 * after checking that the device has a free session. A Transaction ties rollback actions to the
 * UDP source and keep-alive, and stopStreaming undoes the setup step by step.
 */
package com.meldavik.camera.driver.meldavik.atlas;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.AudioData;
import com.meldavik.camera.driver.api.AudioDataSource;
import com.meldavik.camera.driver.api.AudioFormat;
import com.meldavik.camera.driver.api.AudioReceiver;
import com.meldavik.camera.driver.api.StreamingUri;
import com.meldavik.camera.driver.api.TransportPreference;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.camera.driver.rtsp.RtcpTimestampCorrelator;
import com.meldavik.schemas.service.audiooutput._1.Connect;
import com.meldavik.schemas.service.audiooutput._1.ConnectResponse;
import com.meldavik.schemas.service.audiooutput._1.Disconnect;
import com.meldavik.schemas.service.audiooutput._1.DisconnectResponse;
import com.meldavik.schemas.service.audiooutput._1.GetActiveSessions;
import com.meldavik.schemas.service.audiooutput._1.GetActiveSessionsResponse;
import com.meldavik.schemas.service.audiooutput._1.RefreshSession;
import com.meldavik.schemas.service.audiooutput._1.RefreshSessionResponse;
import com.meldavik.schemas.service.audiooutput._1.StreamParameters;
import com.meldavik.schemas.service.audiooutput._1.StreamSession;
import com.meldavik.schemas.service.streamcontrol._1.Play;
import com.meldavik.schemas.service.streamcontrol._1.PlayResponse;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.reception.UdpSource;
import com.meldavik.stargate.media.util.RtspControlUri;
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

import javax.ws.rs.client.Client;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasAudioDataSource implements AudioDataSource {

	private static final Logger LOG = LoggerFactory.getLogger(AtlasAudioDataSource.class);
	
	/**
	 * Filled with host, port, both encoded endpoint URLs and "true" or "false"; an endpoint
	 * without an explicit port yields -1 from URI.getPort and so ":-1".
	 */
	private static final String STREAMING_URI_FORMAT = "atlas://%s:%d?streamControlURL=%s&audioOutputURL=%s&multicast=%s";
	
	private SoapService audioOutput;
	private SoapService streamControl;
	private StreamParameters streamParameters;
	/**
	 * Null whenever no keep-alive is running; setup creates one only when this is null, and
	 * stopStreaming stops it and resets it to null.
	 */
	private KeepAlive keepAlives;
	private TransportPreference transportPreference;
	private String target;
	private Optional<AudioReceiver>	audioReceiver = Optional.empty();
	private Pipeline pipeline = Pipeline.EMPTY;
	private String id;
	/**
	 * Taken from the Connect response in setup and reused by Play, every RefreshSession and
	 * Disconnect, so it must be set before the keep-alive first fires.
	 */
	private String sessionId;
	/**
	 * Read and set by start under the monitor, so a second start returns early; stopStreaming
	 * resets it so a later start runs setup again.
	 */
	private boolean started = false;
	private DiagnosticContext diagnosticContext;
	private List<StreamingUri> streamingUris;
	
	/**
	 * Both SoapService objects share the one JAX-RS client. target is the stream-control host,
	 * used as the UDP peer and in the control URI. A null transport preference is allowed and
	 * follows the unicast path in setup and the Disconnect path on stop.
	 */
	private AtlasAudioDataSource(String id, URI streamControlUrl, URI audioOutputUrl, 
			StreamParameters streamParameters, TransportPreference transportPreference, Client jaxRsClient) {
		this.id = id;
		this.streamParameters = streamParameters;
		this.transportPreference = transportPreference;
		Preconditions.checkNotNull(jaxRsClient);
		this.streamControl = new SoapService(jaxRsClient, streamControlUrl, Optional.empty());
		this.audioOutput = new SoapService(jaxRsClient, audioOutputUrl, Optional.empty());
		this.target = streamControlUrl.getHost();
		this.diagnosticContext = new DiagnosticContext("atlas.audio.data.src", id);
		this.diagnosticContext.put("stream.control", streamControlUrl);
		this.diagnosticContext.put("audio.output", audioOutputUrl);
		this.diagnosticContext.put("transport", transportPreference);
		this.streamingUris = buildStreamingUris();
	}
	
	private List<StreamingUri> buildStreamingUris() {
		String encodedStreamControlURL;
		String encodedAudioOutputURL;
		try {
			encodedStreamControlURL = URLEncoder.encode(
					streamControl.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
			encodedAudioOutputURL = URLEncoder.encode(		
					audioOutput.getServiceEndpoint().toString(), StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException ex) {
			// UTF-8 is a standard charset on every JVM, so this wrap only converts the checked
			// exception.
			throw new RuntimeException(ex);
		}
		URI multicastUri = URI.create(String.format(STREAMING_URI_FORMAT, streamControl.getServiceEndpoint().getHost(), 
				streamControl.getServiceEndpoint().getPort(), encodedStreamControlURL, encodedAudioOutputURL, "true"));
		URI unicastUri = URI.create(String.format(STREAMING_URI_FORMAT, streamControl.getServiceEndpoint().getHost(), 
				streamControl.getServiceEndpoint().getPort(), encodedStreamControlURL, encodedAudioOutputURL, "false"));
		return ImmutableList.of(StreamingUri.builder().uri(multicastUri).multicast(true).build(),
				StreamingUri.builder().uri(unicastUri).multicast(false).build());
	}

	public String getId() {
		return id;
	}
	
	/**
	 * Turns each buffer into an AudioData frame stamped with its time reference; buffers are
	 * dropped when no receiver is set, and true is returned either way. Optional.get throws if a
	 * buffer arrives without a time reference.
	 */
	class AudioSink implements Sink {
		@Override
		public boolean writeBuffer(WrappedBuffer rtpBuffer) {
			// Synchronizes on the outer object's monitor, the same lock the setters use when they
			// replace the receiver.
			synchronized (AtlasAudioDataSource.this) {
				if (audioReceiver.isPresent()) {
					AudioReceiver receiver = audioReceiver.get();
					AudioData frame = new AudioData();
					frame.setDateTime(rtpBuffer.getTimeReferenceOpt().get());
					frame.setData(rtpBuffer.getBufferForRead().nioBuffer());
					receiver.newDataFrame(frame);
				}
			}
			return true;
		}

		@Override
		public void stop() {
		}
	}
	
	/**
	 * build requires id, both URLs and stream parameters; the client is checked in the
	 * constructor, and transport preference may stay null.
	 */
	public static class Builder {

		private URI streamControlUrl;
		private URI audioOutputUrl;
		private StreamParameters streamParameters;
		private TransportPreference transportPreference;
		private String id;
		private Client jaxRsClient;

		public Builder streamControlUrl(String streamControlUrl) {
			return streamControlUrl(URI.create(streamControlUrl));
		}

		public Builder streamControlUrl(URI streamControlUrl) {
			this.streamControlUrl = streamControlUrl;
			return this;
		}

		public Builder audioOutputUrl(String audioOutputUrl) {
			return audioOutputUrl(URI.create(audioOutputUrl));
		}

		public Builder audioOutputUrl(URI audioOutputUrl) {
			this.audioOutputUrl = audioOutputUrl;
			return this;
		}

		public Builder streamParameters(StreamParameters streamParameters) {
			this.streamParameters = streamParameters;
			return this;
		}

		public Builder jaxRsClient(Client jaxRsClient) {
			this.jaxRsClient = jaxRsClient;
			return this;
		}

		public AtlasAudioDataSource build() {
			Preconditions.checkNotNull(streamControlUrl);
			Preconditions.checkNotNull(audioOutputUrl);
			Preconditions.checkNotNull(streamParameters);
			Preconditions.checkNotNull(id);
			return new AtlasAudioDataSource(id, streamControlUrl, audioOutputUrl, streamParameters, transportPreference, jaxRsClient);
		}

		public Builder transportPreference(TransportPreference transportPreference) {
			this.transportPreference = transportPreference;
			return this;
		}

		public Builder id(String id) {
			this.id = id;
			return this;
		}
	}
	
	@Override
	public AudioFormat getAudioFormat() {
		// The format is lowercased first, so "LINEAR_16BIT" maps to L16; "g711" and any unknown
		// value fall through to PCMU, and a null format throws.
		switch(streamParameters.getAudioQuality().getFormat().toLowerCase()) {
		case "linear_16bit":
			return AudioFormat.L16;
		case "g711":
		default:
			return AudioFormat.PCMU;
		}
	}

	@Override
	public int getSampleRate() {
		return streamParameters.getAudioQuality().getSamplerate();
	}

	@Override
	public int getSampleSize() {
		return streamParameters.getAudioQuality().getSamplesize();
	}

	@Override
	public int getNumberOfChannels() {
		return 1;
	}

	@Override
	public synchronized void setAudioReceiver(AudioReceiver audioReceiver) {
		// Passing null clears the receiver, the same as clearAudioReceiver.
		this.audioReceiver = Optional.ofNullable(audioReceiver);
	}

	@Override
	public synchronized Optional<AudioReceiver> getAudioReceiver() {
		return this.audioReceiver;
	}

	@Override
	public synchronized void clearAudioReceiver() {
		this.audioReceiver = Optional.empty();
	}

	/**
	 * Replaces the parameters that setup sends on the next start and that the format getters read
	 * at once; a running session is not changed.
	 */
	public synchronized void setStreamParameters(StreamParameters params) {
		this.streamParameters = params;
	}

	@Override
	public synchronized void setTransportPreference(TransportPreference transportPreference) {
		this.transportPreference = transportPreference;
		diagnosticContext.put("transport", transportPreference);
	}

	@Override
	public void initialize() {
		// nothing to initialize			
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	/**
	 * Each step runs through the Suppressor, whose collected exceptions go to LOG::warn. The
	 * keep-alive is stopped before Disconnect so no refresh names a closed session; multicast
	 * sessions get no Disconnect.
	 */
	private void stopStreaming() {
		Suppressor.start()
		.conditionallyDoSuppressed(keepAlives != null, () -> {
			keepAlives.stopAsync();
			keepAlives = null;
		})
		.doSuppressed(() -> pipeline.stop())
		.conditionallyDoSuppressed(transportPreference != TransportPreference.MULTICAST, () -> {
			Disconnect d = new Disconnect();
			d.setSessionId(sessionId);		
			this.audioOutput.execute(d, DisconnectResponse.class);
		})
		.doSuppressed(() -> started = false)
		.suppress(LOG::warn);
		
	}

	@Override
	public synchronized void start() {
		start(new AudioSink());
	}

	/**
	 * Pipeline and started change only after setup returns, so a failed setup leaves the source
	 * stopped and a later start retries it; IOException is rethrown unchecked.
	 */
	public synchronized void start(Sink sink) {
		if (started) {
			return;
		}
		try {
			pipeline = setup(sink);
			started = true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void stop() {
		stopStreaming();
	}

	private Pipeline setup(Sink rtpSink) throws IOException {
		Pipeline.Builder pipelineBuilder = Pipeline.builder();
		try ( Transaction<RuntimeException> tx = Transaction.begin()) {
			UdpSource udpSource = null;
			// Connect needs a StreamSession to carry the 30-second refresh interval, and this
			// mutates the caller's parameters object.
			if (streamParameters.getStreamSession() == null) {
				streamParameters.setStreamSession(new StreamSession());
			}
			streamParameters.getStreamSession().setRefreshInterval(30);
			Connect connect = new Connect();
			connect.setStreamParameters(streamParameters);
			StreamParameters sp;
			// Multicast: the device chooses the group address, and the UDP source joins that host
			// and port from the response's transport URL.
			if (transportPreference == TransportPreference.MULTICAST) {
				LOG.debug("Streaming multicast for {}", target);
				ConnectResponse response = this.audioOutput.execute(connect, ConnectResponse.class);
				sp = response.getStreamParameters();
				URI streamUri = URI.create(sp.getStreamSession().getTransportURL());
				LOG.debug("Got multicast transport {}", streamUri);
				udpSource = new UdpSource(Optional.of(target), streamUri.getHost(), new int[] {streamUri.getPort()}); 
				tx.registerRollbackAction(udpSource::shutdown);
			} else {
				udpSource = new UdpSource(target, 1); 
				tx.registerRollbackAction(udpSource::shutdown);
				String streamUriStr = String.format("rtp://%s:%d",
						NetworkUtil.getLocalPrimaryAddress().get().getHostAddress(),
						udpSource.getBasePort());
				// Throws IllegalArgumentException if the formatted string is not a valid URI,
				// before it is sent to the device.
				URI.create(streamUriStr);
				streamParameters.getStreamSession().setTransportURL(streamUriStr);
				LOG.debug("Requesting unicast transport {}", streamParameters.getStreamSession().getTransportURL());
				GetActiveSessionsResponse response = this.audioOutput.execute(new GetActiveSessions(), 
						GetActiveSessionsResponse.class);
				Integer activeSessions = response.getActiveSessions();
				Integer maxSessions = response.getMaxSessions();
				// With 4 active of 4 allowed this throws IllegalStateException, and the UDP source
				// is shut down by its rollback action.
				Preconditions.checkState(activeSessions < maxSessions, 
						"Cannot connect to audio stream, no available connections");
				ConnectResponse connectResponse = this.audioOutput.execute(connect, ConnectResponse.class);
				sp = connectResponse.getStreamParameters();
			}
			RtcpTimestampCorrelator rtpClocking = new RtcpTimestampCorrelator();
			// RTP from the single UDP channel is timestamped from RTCP and the Meldavik user-data
			// clock, depacketized as PCMU, and stripped of user data before it reaches the sink.
			// The depacketizer is PCMU even when getAudioFormat reports L16.
			pipelineBuilder.source(udpSource.getChannel(0)).
				transform(rtpClocking.getTrackTransform(new MeldavikUserdataClock(),
						new RtspControlUri(URI.create(target), Optional.empty(), 
								RtspControlUri.ControlType.TRACK, MediaType.ANY_AUDIO_TYPE))).
				transform(MediaDepacketizer.getDepacketizerFor(MediaTypes.PCMU)).
				transform(new UserdataTruncator()).
				sink(rtpSink);
			// The session id comes from the Connect response, not from the request parameters.
			sessionId = sp.getStreamSession().getSessionId();
			LOG.debug("Playing session {} {}", sp.getStreamSession().getRefreshInterval(), sp.getStreamSession().getSessionId());
			Play p = new Play();
			p.setSessionId(sessionId);
			// Play starts the session at normal speed, with max bytes 0 and async id 1.
			p.setSpeed(1.0f);
			p.setMaxBytes(0);
			p.setActionVersion("1");
			p.setAsyncId(1);
			this.streamControl.execute(p, PlayResponse.class);

			if (keepAlives == null) {
				// The refresh interval sent in Connect was 30, so refreshes run every 28 seconds,
				// two seconds before the session would lapse; it reads the request parameters, not
				// the response.
				keepAlives = new KeepAlive(streamParameters.getStreamSession().getRefreshInterval() - 2, TimeUnit.SECONDS);
				tx.registerRollbackAction(keepAlives::stopAsync);
				keepAlives.startAsync();
			}
			Pipeline pipe = pipelineBuilder.build();
			pipe.start();
			// end marks the transaction complete before the block closes; the rollback actions
			// registered above are for exits that do not reach it.
			tx.end();
			return pipe;
		}
	}

	/**
	 * Sends RefreshSession for the current sessionId each period and records when the last one
	 * succeeded; three errors in a row stop it.
	 */
	private class KeepAlive extends PeriodicExecutor {

		private int interval;

		KeepAlive(long interval, TimeUnit timeUnit) {
			super(interval, timeUnit);
			// Converted to whole seconds for the RefreshSession request, so a sub-second unit
			// would truncate to 0.
			this.interval = (int) timeUnit.toSeconds(interval);
			stopAfterConsecutiveErrors(3);
		}

		@Override
		protected void onInterval() {
			RefreshSession rs = new RefreshSession();
			rs.setSessionId(sessionId);
			rs.setRefreshInterval(interval);
			audioOutput.execute(rs, RefreshSessionResponse.class);
			// Reached only when execute did not throw, so this timestamp marks the last successful
			// refresh.
			diagnosticContext.put("keep.alive", DateTime.now());
		}

		@Override
		protected String serviceName() {
			return "AtlasKeepAlive-" + audioOutput.getServiceEndpoint();
		}
	}

	@Override
	public boolean isSessionHealthy() {
		// Always reports healthy, whatever the state of the keep-alive.
		return true;
	}

	@Override
	public List<StreamingUri> getStreamingUris() {
		return streamingUris;
	}

	@Override
	public DiagnosticContext getDiagnosticContext() {
		return diagnosticContext;
	}
}
