/*
 * Proxies one client-facing RTSP playback session onto a remote recorder through an interleaved
 * RTSP client. init sends OPTIONS to learn which optional methods the recorder supports, starts a
 * periodic keep-alive and registers with the session manager. describe fetches and caches a
 * filtered SDP and builds the control URI map that setup requires, so DESCRIBE must come before
 * SETUP. Each SETUP joins the shared remote session and wraps the returned interleaved channels in
 * a PlaybackMediaSubsession whose RTP flows through a health monitor. One reentrant lock
 * serialises the handshake, forwarded requests and keep-alives.
 */
package com.meldavik.vms.mg.session;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static com.meldavik.stargate.media.rtsp.RtspUtils.filterSessionDescriptionForAudioVideoOnly;
import static io.netty.handler.codec.rtsp.RtspResponseStatuses.BAD_GATEWAY;
import static io.netty.handler.codec.rtsp.RtspResponseStatuses.OK;
import static io.netty.handler.codec.rtsp.RtspResponseStatuses.UNSUPPORTED_TRANSPORT;
import static java.math.RoundingMode.FLOOR;

import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.google.common.math.DoubleMath;
import com.google.common.net.HostAndPort;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.util.PipelineHealthMonitor;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.RtspResponseBuilder;
import com.meldavik.stargate.media.rtsp.RtspUtils;
import com.meldavik.stargate.media.rtsp.Session;
import com.meldavik.stargate.media.rtsp.TransportParameters;
import com.meldavik.stargate.media.rtsp.TransportTypeEnum;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stargate.media.rtsp.client.RtspClientException;
import com.meldavik.stargate.media.rtsp.client.RtspInterleavedPipelineAdapter;
import com.meldavik.stargate.media.rtsp.server.MethodNotAllowedException;
import com.meldavik.stargate.media.rtsp.server.MethodNotValidException;
import com.meldavik.stargate.media.rtsp.server.ResourceNotFoundException;
import com.meldavik.stargate.media.rtsp.server.RtspServerException;
import com.meldavik.stargate.media.util.RtspControlUri;
import com.meldavik.vms.common.util.PeriodicExecutor;
import com.meldavik.vms.mg.session.management.SessionManager;

import io.netty.handler.codec.rtsp.RtspMethods;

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

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordedOutgoingRtspSession implements OutgoingRtspSession
{
	private static final Logger LOG = LoggerFactory.getLogger(RecordedOutgoingRtspSession.class);
	/**
	 * Fixed session timeout in seconds that getTimeoutSeconds reports to clients, whatever timeout
	 * the recorder gave in SETUP.
	 */
	private static final long EXTERNAL_SESSION_TIMEOUT = 30;
	/**
	 * 15 000 ms, i.e. 15 seconds, passed to each stream's PipelineHealthMonitor.
	 */
	private static final Duration PIPELINE_HEALTH_TIMEOUT = new Duration(15_000);

	private final SessionManager sessionManager;
	private final RtspClient rtspClient;
	private final URI baseUri;
	/**
	 * Keyed by the URIs parsed from the filtered SDP and empty until the first successful
	 * DESCRIBE. It is volatile because describe replaces the whole map while supportsUri and the
	 * lookup methods read it without taking the lock.
	 */
	private volatile Map<URI, RtspControlUri> controlUriMap = new HashMap<>();
	/**
	 * One monitor per set-up control URI; isHealthy and getStreamBitRate read from it.
	 */
	private final Map<URI, PipelineHealthMonitor> healthMonitors = new HashMap<>(2);
	/**
	 * Starts as baseUri and changes only if a DESCRIBE response names a Content-Base or
	 * Content-Location.
	 */
	private URI contentBaseUri;
	/**
	 * Cached DESCRIBE response holding the filtered SDP. It is null until the first successful
	 * DESCRIBE and is reset to null when one fails, so the next describe retries.
	 */
	private RtspResponse describeResponse;
	/**
	 * One subsession per control URI, so a repeated SETUP for the same URI returns the existing
	 * one without contacting the recorder.
	 */
	private final Map<URI, MediaSubsession> mediaSubsessionsMap = new HashMap<>();

	/**
	 * Remote session id, absent until the first SETUP succeeds; after that it is stamped onto
	 * every forwarded request and keep-alive.
	 */
	private Optional<String> sessionId = Optional.absent();
	private final AtomicBoolean isValid = new AtomicBoolean(true);
	/**
	 * Counts consecutive failed keep-alives and is reset to 0 by any success. With the threshold
	 * of 2, one failure still counts as healthy and the second makes isHealthy false.
	 */
	private final AtomicLong failedHealthChecks = new AtomicLong(0);
	private final long failedHealthChecksThreshold = 2;

	/**
	 * Must be reentrant because init holds it while doInitialInformationalRequests and sendRequest
	 * take it again on the same thread.
	 */
	private final Lock sessionHandshakeLock = new ReentrantLock();
	private PeriodicExecutor connectionHealthChecker;

	/**
	 * Smallest timeout reported by any SETUP. It starts at Long.MAX_VALUE so the first reported
	 * value always wins; for example, 60 followed by 30 leaves 30.
	 */
	private final AtomicLong sessionTimeoutSeconds = new AtomicLong(Long.MAX_VALUE);
	/**
	 * The three support flags stay false unless the OPTIONS reply's Public header lists the
	 * method.
	 */
	private boolean supportsPause = false;
	private boolean supportsSetParameter = false;
	private boolean supportsGetParameter = false;
	private boolean initialized = false;

	public RecordedOutgoingRtspSession(RtspClient rtspClient, URI baseUri, SessionManager sessionManager)
	{
		checkNotNull(rtspClient);
		checkNotNull(baseUri);
		checkNotNull(sessionManager);
		this.rtspClient = rtspClient;
		this.baseUri = baseUri;
		this.sessionManager = sessionManager;

		this.contentBaseUri = baseUri;
	}

	@Override
	public void init()
	{
		sessionHandshakeLock.lock();
		try
		{
			// Guarded so a repeated init does not resend OPTIONS, start a second timer or register
			// twice.
			if (!initialized)
			{
				doInitialInformationalRequests();

				startHealthCheckTimer();

				sessionManager.addRecorderSession(baseUri, this);
				initialized = true;
				isValid.set(true);
			}
		}
		catch (Exception ex)
		{
			// On any failure the RTSP client is closed before the exception is rethrown, and
			// initialized stays false.
			LOG.error("Error while initializing SessionProxy for {}", baseUri);
			rtspClient.close();
			throw ex;
		}
		finally
		{
			sessionHandshakeLock.unlock();
		}
	}

	@Override
	public RtspResponse options(RtspRequest request) throws RtspServerException
	{
		checkNotNull(request);
		checkArgument(RtspMethods.OPTIONS.equals(request.method()));
		checkSessionProxyState(request.methodAsString());// This will throw an
															// exception if its
															// invalid.

		return sendRequest(request);
	}

	@Override
	public RtspResponse describe(RtspRequest request) throws RtspServerException
	{
		checkNotNull(request);
		checkArgument(RtspMethods.DESCRIBE.equals(request.method()));
		checkSessionProxyState(request.methodAsString());// This will throw an
															// exception if its
															// invalid.
		sessionHandshakeLock.lock();
		try
		{
			// Only the first successful DESCRIBE reaches the recorder; later calls reuse the
			// cached response and keep the control URI map it produced.
			if (describeResponse == null)
			{
				requestNewSessionDescription(request);
			}

			// Each caller gets the copyResponse result, not the cached object itself.
			return RtspUtils.copyResponse(describeResponse);
		}
		finally
		{
			sessionHandshakeLock.unlock();
		}
	}

	@Override
	public RtspResponse announce(RtspRequest request) throws RtspServerException
	{
		throw new MethodNotAllowedException();
	}

	@Override
	public MediaSubsession setup(RtspRequest request) throws RtspServerException
	{
		checkNotNull(request);
		checkArgument(RtspMethods.SETUP.equals(request.method()));
		checkSessionProxyState(request.methodAsString());// This will throw an
															// exception if its
															// invalid.
		sessionHandshakeLock.lock();
		try
		{
			// A URI already set up returns its existing subsession; otherwise setupSession either
			// fills the map for this URI or throws.
			if (!mediaSubsessionsMap.containsKey(request.uri()))
			{
				setupSession(request);
			}

			return mediaSubsessionsMap.get(request.uri());
		}
		finally
		{
			sessionHandshakeLock.unlock();
		}
	}

	@Override
	public RtspResponse play(RtspRequest request) throws RtspServerException
	{
		checkNotNull(request);
		checkArgument(RtspMethods.PLAY.equals(request.method()));
		checkSessionProxyState(request.methodAsString());// This will throw an
															// exception if its
															// invalid.

		return sendRequest(request);
	}

	@Override
	public RtspResponse pause(RtspRequest request) throws RtspServerException
	{
		// Rejected before any argument or state checks when the recorder did not list PAUSE.
		if (!supportsPause)
		{
			throw new MethodNotAllowedException();
		}

		checkNotNull(request);
		checkArgument(RtspMethods.PAUSE.equals(request.method()));
		checkSessionProxyState(request.methodAsString());// This will throw an
															// exception if its
															// invalid.

		return sendRequest(request);
	}

	@Override
	public RtspResponse teardown(RtspRequest request) throws RtspServerException
	{
		checkNotNull(request);
		checkArgument(RtspMethods.TEARDOWN.equals(request.method()));
		checkSessionProxyState(request.methodAsString());// This will throw an
															// exception if its
															// invalid.

		return sendRequest(request);
	}

	@Override
	public RtspResponse getParameter(RtspRequest request) throws RtspServerException
	{
		checkNotNull(request);
		checkArgument(RtspMethods.GET_PARAMETER.equals(request.method()));
		checkSessionProxyState(request.methodAsString());// This will throw an
															// exception if its
															// invalid.

		if (request.getContent().readableBytes() == 0)
		{
			LOG.debug("Recieved session keep-alive GET_PARAMETER");

			// Drop any keep-alives from the client, the server will have its
			// own internal health check task.
			return new RtspResponseBuilder(OK).result();
		}

		// Only forward data GET_PARAMETERs to the actual server if they support
		// it.
		if (supportsGetParameter)
		{
			return sendRequest(request);
		}
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse setParameter(RtspRequest request) throws RtspServerException
	{
		// As in pause, the support flag is checked before the request itself is validated.
		if (supportsSetParameter)
		{
			checkNotNull(request);
			checkArgument(RtspMethods.SET_PARAMETER.equals(request.method()));
			checkSessionProxyState(request.methodAsString());// This will throw
																// an exception
																// if its
																// invalid.
			return sendRequest(request);
		}

		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse redirect(RtspRequest request) throws RtspServerException
	{
		throw new MethodNotAllowedException();
	}

	@Override
	public RtspResponse record(RtspRequest request) throws RtspServerException
	{
		throw new MethodNotAllowedException();
	}

	@Override
	public boolean isValid()
	{
		return isValid.get();
	}

	@Override
	public boolean isHealthy()
	{
		// Starts false and ORs in each monitor, so one healthy stream is enough, and a session
		// with no set-up streams reports unhealthy.
		boolean pipelineHealthy = false;
		for (PipelineHealthMonitor monitor : healthMonitors.values())
		{
			pipelineHealthy |= monitor.isHealthy();
		}
		return (failedHealthChecks.get() < failedHealthChecksThreshold) && pipelineHealthy;
	}

	@Override
	public boolean isStale()
	{
		return false;
	}

	@Override
	public void shutdown()
	{
		sessionHandshakeLock.lock();
		try
		{
			// getAndSet lets only the first caller run the teardown; any later call finds false
			// and does nothing.
			if (isValid.getAndSet(false))
			{
				stopHealthCheckTimer();
				clearMediaSubsessions();
				sessionManager.removeRecorderSession(baseUri, this);
				rtspClient.close();
			}
		}
		catch (Exception ex)
		{
			// Failures are logged and not rethrown, and the lock is still released in finally.
			LOG.error("Caught error while attempting to shutdown '{}' RTSP client", baseUri.getAuthority());
			LOG.error(ex.getMessage(), ex);
		}
		finally
		{
			sessionHandshakeLock.unlock();
		}
	}

	@Override
	public boolean supportsUri(URI uri)
	{
		checkNotNull(uri);
		// Accepts the original URI, the content base learned from DESCRIBE, or any per-stream
		// control URI.
		return baseUri.equals(uri) || contentBaseUri.equals(uri) || controlUriMap.containsKey(uri);
	}

	public Optional<HostAndPort> getHostAndPortForControlUri(URI uri)
	{
		checkNotNull(uri);
		// Throws IllegalArgumentException for a URI that is not a key of the current control URI
		// map.
		checkArgument(controlUriMap.containsKey(uri), "Unrecognized control URI: %s", uri);

		return Optional.fromJavaUtil(controlUriMap.get(uri).getHostAndPortOpt());
	}

	public Optional<RtspControlUri> getRtspControlUri(URI uri)
	{
		checkNotNull(uri);
		LOG.debug("CachedSessionProxy:getRtspControlUri map {} for uri {}.", controlUriMap, uri);
		// Returns absent, not an exception, when the URI is unknown.
		return Optional.fromNullable(controlUriMap.get(uri));
	}

	@Override
	public TransportTypeEnum getTransportType()
	{
		return TransportTypeEnum.RTSP_INTERLEAVED;
	}

	private void checkSessionProxyState(String methodName) throws MethodNotValidException
	{
		// Once shutdown has cleared isValid, every method that calls this check fails here with
		// BAD_GATEWAY.
		if (!isValid.get())
		{
			String errorMessage = String
					.format("Method %s was called and the CachedSessionProxy is no longer in a valid state.", methodName);
			LOG.error(errorMessage);
			throw new RtspServerException(BAD_GATEWAY);
		}
	}

	private void doInitialInformationalRequests() throws ResourceNotFoundException
	{
		sessionHandshakeLock.lock();
		try
		{
			// DESCRIBE is requested lazily in describe().
			requestOptions();
		}
		finally
		{
			sessionHandshakeLock.unlock();
		}
	}

	private void requestOptions()
	{
		// Sent to baseUri through sendRequest, so a client failure arrives as RtspServerException
		// and makes init close the client.
		RtspRequest options = new RtspRequest(RtspMethods.OPTIONS, baseUri);
		RtspResponse response = sendRequest(options);

		// Without a Public header the support flags keep their false defaults.
		if (response.getPublic().isPresent())
		{
			// Try to parse out the individual supported features.
			Set<String> methods = Sets.newLinkedHashSet(Splitter.onPattern(",\\s*").split(response.getPublic().get()));
			// The header is split on commas followed by optional whitespace. For example,
			// "OPTIONS, PAUSE,GET_PARAMETER" enables pause and GET_PARAMETER but not
			// SET_PARAMETER.
			supportsPause = methods.contains(RtspMethods.PAUSE.toString());
			supportsSetParameter = methods.contains(RtspMethods.SET_PARAMETER.toString());
			supportsGetParameter = methods.contains(RtspMethods.GET_PARAMETER.toString());
		}
	}

	private void requestNewSessionDescription(RtspRequest describeRequest) throws ResourceNotFoundException
	{
		// Asks for SDP because the body is parsed as a SessionDescription below.
		describeRequest.setAccept("application/sdp");

		try
		{
			describeResponse = rtspClient.sendRequest(describeRequest);
			// A non-OK status throws here and is turned into ResourceNotFoundException by the
			// catch below.
			validateSuccessfulResponse(describeResponse);

			// Record the content base URI if set by the remote server.
			Optional<String> contentBaseOpt = Optional.fromJavaUtil(describeResponse.getContentBase());
			if (contentBaseOpt.isPresent())
			{
				// Content-Base takes priority. Content-Location is used only when Content-Base is
				// missing, and with neither header the base stays as it was.
				contentBaseUri = URI.create(contentBaseOpt.get());
			}
			else
			{
				// Fall back on the Content-Location header.
				Optional<String> contentLocationOpt = Optional.fromJavaUtil(describeResponse.getHeader("Content-Location"));
				if (contentLocationOpt.isPresent())
				{
					contentBaseUri = URI.create(contentLocationOpt.get());
				}
			}

			// Strip any unsupported features from the SessionDescription.
			SessionDescription sdp = describeResponse.getContentAsSdp();
			SessionDescription filteredSdp = filterSessionDescriptionForAudioVideoOnly(sdp);

			// The cached response now carries the filtered SDP, and the control URIs below are
			// parsed from that same filtered SDP.
			describeResponse.setContent(filteredSdp);

			// Rebuild the control URI map for the new
			// SessionDescription/ContentBase.
			controlUriMap = RtspUtils.parseSessionDescriptionControlUris(filteredSdp, contentBaseUri);
			LOG.debug("requestNewSessionDescription:controlUriMap {}", controlUriMap);

		}
		catch (Exception ex)
		{
			// Clearing the cache makes the next describe retry rather than return a half-processed
			// response.
			describeResponse = null;
			String errorMessage = String
					.format("Caught exception while attempting to send the DESCRIBE request as part of the session handshake. URI = %s.",
							rtspClient.getUri());
			LOG.error(errorMessage, ex);
			throw new ResourceNotFoundException(ex);
		}
	}

	private void setupSession(RtspRequest setupRequest) throws ResourceNotFoundException
	{
		URI controlUri = setupRequest.uri();
		// Requires a prior successful DESCRIBE, since only that fills the control URI map;
		// otherwise this throws IllegalStateException.
		checkState(controlUriMap.containsKey(controlUri));

		// Ensure the transport type is valid.
		TransportParameters parameters = TransportParameters.parse(setupRequest.getHeader("Transport").get());
		// The request must carry a Transport header. Anything other than interleaved RTSP is
		// refused with 461 Unsupported Transport.
		if (parameters.getTransportType() != TransportTypeEnum.RTSP_INTERLEAVED)
		{
			throw new RtspServerException(UNSUPPORTED_TRANSPORT);
		}

		// A second SETUP reuses the session id from the first, so all streams share one remote
		// session.
		if (sessionId.isPresent())
		{
			setupRequest.setSession(sessionId.get());
		}

		RtspControlUri rtspControlUri = controlUriMap.get(controlUri);
		RtspInterleavedPipelineAdapter adapter = rtspClient.getInterleavedAdapter();

		RtspResponse setupResponse;
		try
		{
			LOG.debug("Sending request to recorder: {}", setupRequest);
			setupResponse = rtspClient.sendRequest(setupRequest);
		}
		catch (Exception ex)
		{
			String errorMessage = String
					.format("Caught exception while attempting to send the SETUP request as part of the session handshake. Request = %s",
							setupRequest);
			LOG.error(errorMessage, ex);
			throw new ResourceNotFoundException(ex);
		}

		// A non-OK reply is passed back to the client with the recorder's own status.
		if (!setupResponse.status().equals(OK))
		{
			throw new RtspServerException(setupResponse.status());
		}

		Optional<Session> sessionOpt = Optional.fromJavaUtil(setupResponse.getSession());
		if (!sessionOpt.isPresent())
		{
			throw new ResourceNotFoundException("Session id not found in response!");
		}

		Session session = sessionOpt.get();
		sessionId = Optional.of(session.id());
		// Keeps the smallest timeout seen across SETUPs; the health timer started in init is not
		// rescheduled with it.
		sessionTimeoutSeconds.set(Math.min(sessionTimeoutSeconds.get(), session.timeoutInSeconds()));

		// After this, the caller's request object carries the session id as well.
		if (!setupRequest.getSession().isPresent())
		{
			setupRequest.setSession(sessionId.get());
		}

		// Map the interleaved channels from the response transport header.
		TransportParameters responseParameters = TransportParameters.parse(setupResponse.getTransport().get());
		LOG.debug("Received tranport header: {}", responseParameters);
		// The response's Transport header must give an interleaved pair. The left channel feeds
		// RTP and the right feeds RTCP, e.g. 0-1.
		Pair<Integer, Integer> channels = responseParameters.getInterleavedChannel().get();

		Source rtpAdapter = adapter.getChannelAdapter(channels.getLeft());
		Source rtcpAdapter = adapter.getChannelAdapter(channels.getRight());
		// The RTP data passes through the health monitor, which the subsession hands out as its
		// RTP source.
		PipelineHealthMonitor monitor = new PipelineHealthMonitor(PIPELINE_HEALTH_TIMEOUT, controlUri.toString());
		// The monitor becomes the RTP link out and is what the subsession returns as its RTP
		// source; the RTCP adapter is handed out directly.
		rtpAdapter.setLinkOut(monitor);
		// Registering the monitor here is what lets isHealthy and getStreamBitRate see this
		// stream.
		healthMonitors.put(controlUri, monitor);
		mediaSubsessionsMap.put(controlUri, new PlaybackMediaSubsession(monitor, rtcpAdapter, setupResponse, rtspControlUri));
	}

	private void validateSuccessfulResponse(RtspResponse response) throws ResourceNotFoundException
	{
		checkNotNull(response);
		// Any status other than OK is reported as ResourceNotFoundException carrying the status
		// text.
		if (!OK.equals(response.status()))
		{
			throw new ResourceNotFoundException(response.status().toString());
		}
	}

	private RtspResponse sendRequest(RtspRequest request) throws RtspServerException
	{
		checkNotNull(request);
		sessionHandshakeLock.lock();
		try
		{
			// Once a session exists, every forwarded request is stamped with its id.
			if (sessionId.isPresent())
			{
				request.setSession(sessionId.get());
			}

			try
			{
				return rtspClient.sendRequest(request);
			}
			catch (RtspClientException ex)
			{
				// Only RtspClientException is wrapped into RtspServerException; other runtime
				// failures propagate unchanged.
				String errorMessage = String.format("Caught exception while sending request to %s.", rtspClient.getUri());
				LOG.error(errorMessage, ex);
				throw new RtspServerException(errorMessage, ex);
			}
		}
		finally
		{
			sessionHandshakeLock.unlock();
		}
	}

	/**
	 * Sends a keep-alive request on the active session and tracks consecutive
	 * failures.
	 */
	void sendConnectionHealthCheck() throws ResourceNotFoundException
	{
		// Try and capture the session lock.
		sessionHandshakeLock.lock();
		try
		{
			// Before the first SETUP there is nothing to keep alive, so only a warning is logged
			// and the failure count is left unchanged.
			if (sessionId.isPresent())
			{
				LOG.debug("Checking RTSP session state for endpoint '{}', session '{}'.", baseUri, sessionId.get());

				// Uses GET_PARAMETER when the recorder advertised it and OPTIONS otherwise, both
				// addressed to baseUri.
				RtspRequest keepAliveRequest = new RtspRequest(supportsGetParameter ? RtspMethods.GET_PARAMETER : RtspMethods.OPTIONS, baseUri);
				keepAliveRequest.setSession(sessionId.get());
				try
				{
					RtspResponse keepAliveResponse = rtspClient.sendRequest(keepAliveRequest);
					validateSuccessfulResponse(keepAliveResponse);

					// Track the number of times in a row that we've succeeded
					// when sending the keep-alive.
					failedHealthChecks.set(0);
				}
				catch (Exception ex)
				{
					// Track the number of times in a row that we've failed when
					// sending the keep-alive.
					failedHealthChecks.incrementAndGet();

					// The count is raised before the exception leaves, so a failing check still
					// affects isHealthy.
					String errorMessage = String.format("Caught exception while sending health check request to [%s]",
							rtspClient.getUri());
					throw new ResourceNotFoundException(errorMessage, ex);
				}
			}
			else
			{
				// No session has been established yet.
				LOG.warn("Unable to check session state for '{}' as there is no active session. Attempting to redo session handshake",
						rtspClient.getUri());
			}
		}
		finally
		{
			sessionHandshakeLock.unlock();
		}
	}

	void startHealthCheckTimer()
	{
		// When called from init before any SETUP, sessionTimeoutSeconds is still Long.MAX_VALUE,
		// so its half is huge and the configured interval wins. With a 60 s timeout and 10 s
		// configured, the interval is min(10, 30) = 10; a 1 s timeout floors to 0 and is raised to
		// 1.
		long configuredHealthCheckInterval = sessionManager.getConfig().getServer().getRecordedSessionProxyHealthCheckSeconds();
		// Try and time health checks to at least twice per session period but
		// no less than once a second.
		long sessionTimeoutFraction = Math.max(1, DoubleMath.roundToLong(0.5 * sessionTimeoutSeconds.get(), FLOOR));
		long timerInterval = Math.min(configuredHealthCheckInterval, sessionTimeoutFraction);
		connectionHealthChecker = new PeriodicHealthChecker(timerInterval, TimeUnit.SECONDS);
		connectionHealthChecker.startAsync();
	}

	void stopHealthCheckTimer()
	{
		// Still null if init failed before starting the timer.
		if (connectionHealthChecker != null)
		{
			connectionHealthChecker.stopAsync();
		}
	}

	private void clearMediaSubsessions()
	{
		// Drops the subsessions only; the health monitors and the control URI map are left as they
		// are.
		mediaSubsessionsMap.clear();
	}

	/**
	 * The timer impl which makes a simple call to sendConnectionHealthCheck();
	 */
	private final class PeriodicHealthChecker extends PeriodicExecutor
	{
		PeriodicHealthChecker(long interval, TimeUnit timeUnit)
		{
			// Passes the same interval for both timing arguments of PeriodicExecutor.
			super(interval, interval, timeUnit);
		}

		public void onInterval()
		{
			// A failed keep-alive throws out of onInterval after it has already raised the failure
			// count.
			sendConnectionHealthCheck();
		}
	}

	@Override
	public URI getBaseUri()
	{
		return baseUri;
	}

	@Override
	public URI getContentBase()
	{
		return contentBaseUri;
	}

	@Override
	public long getTimeoutSeconds()
	{
		return EXTERNAL_SESSION_TIMEOUT;
	}

	@Override
	public double getStreamBitRate(URI streamUri)
	{
		// The URI must be one that setup registered a monitor for; an unknown URI gets null from
		// the map.
		return healthMonitors.get(streamUri).getBitRate();
	}

	@Override
	public void renewActivePeriod()
	{
	}

	@Override
	public boolean areMulticastPipesConnected()
	{
		// This interleaved proxy has no multicast pipes, so this is always false and the connect
		// and disconnect hooks do nothing.
		return false;
	}

	@Override
	public void connectMulticastPipesIfNeeded()
	{
	}

	@Override
	public void disconnectMulticastPipesIfNeeded()
	{
	}
}
