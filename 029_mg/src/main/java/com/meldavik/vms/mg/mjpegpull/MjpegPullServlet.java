/*
 * Serves the lifecycle of an MJPEG-over-HTTP session. POST creates a session and returns its URL
 * with 201, PUT changes playback from a JSON body, GET returns one JPEG frame or a 403 JSON error,
 * and DELETE removes the session. Each verb reads data_source_id, plus session_id where a session
 * exists, from request parameters, then runs its work through handle. handle checks commissioning,
 * may redirect with 307 to the gateway that owns the data source, and maps exceptions to status
 * codes. Sessions live in the injected SessionManager, shared across requests, and each lookup
 * renews the session's active period. New sessions are refused with 403 when trending CPU usage or
 * the session count reaches its configured limit.
 */
package com.meldavik.vms.mg.mjpegpull;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.google.inject.Inject;
import com.meldavik.cia.client.CommissionMonitor;
import com.meldavik.cia.client.CoreGateway;
import com.meldavik.cia.client.EventLogger;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.serenity.types.SerenityCode;
import com.meldavik.vms.common.datamodel.serenity.SerenityError;
import com.meldavik.vms.common.util.SystemUtils;
import com.meldavik.vms.mg.osgi.Configuration;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority;
import com.meldavik.vms.mg.redirection.SessionAndStreamOwnershipAuthority.Protocol;
import com.meldavik.vms.mg.session.AbstractIncomingSession;
import com.meldavik.vms.mg.session.IncomingMjpegSession;
import com.meldavik.vms.mg.session.management.SessionManager;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriBuilder;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet request handler that implements part of the MJPEG over HTTP (MoH) spec.
 */
public class MjpegPullServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(MjpegPullServlet.class);
	/**
	 * Read once at construction for the stream limit, and on every POST for the CPU ceiling.
	 */
	private final Configuration config;
	private final CoreGateway coreGateway;
	private final CommissionMonitor commissionMonitor;
	private final EventLogger eventLogger;
	private final SessionAndStreamOwnershipAuthority authority;
	/**
	 * Registry of client sessions shared by all requests; it holds sessions between the POST that
	 * creates them and the DELETE that removes them.
	 */
	private final SessionManager controllerContext;
	/**
	 * Source of the trending CPU percentage that areSufficientCpuResourcesAvailable compares
	 * against the configured maximum.
	 */
	private SystemUtils.PeriodicSystemCpuUsagePoller cpuPoller;
	/**
	 * Used only to parse PUT bodies; error bodies are built by hand in getSerenityErrorJson.
	 */
	private final ObjectMapper mapper;

	// Upper limit on the number of concurrent MJPEG stream sessions
	private final int maxMjpegSessionCount;

	/**
	 * Constructor
	 * @param config				MG {@link Configuration}
	 * @param coreGateway 			the CIA proxy
	 * @param commissionMonitor 	the commission monitor
	 * @param eventLogger 			the event logger
	 * @param authority 			the session and stream ownership authority
	 * @param controllerContext 	the controller context
	 * @param cpuPoller				the system CPU usage poller
	 * @param mapper				json object mapper
	 */
	@Inject
	public MjpegPullServlet(Configuration config,
	                        CoreGateway coreGateway,
	                        CommissionMonitor commissionMonitor,
	                        EventLogger eventLogger,
	                        SessionAndStreamOwnershipAuthority authority,
	                        SessionManager controllerContext,
	                        SystemUtils.PeriodicSystemCpuUsagePoller cpuPoller,
	                        ObjectMapper mapper) {
		this.config = Preconditions.checkNotNull(config);
		this.coreGateway = Preconditions.checkNotNull(coreGateway);
		this.commissionMonitor = Preconditions.checkNotNull(commissionMonitor);
		this.eventLogger = Preconditions.checkNotNull(eventLogger);
		this.authority = Preconditions.checkNotNull(authority);
		this.controllerContext = Preconditions.checkNotNull(controllerContext);

		this.mapper = mapper;
		this.cpuPoller = cpuPoller;
		// Read once, so this servlet does not see later changes to the configured limit.
		this.maxMjpegSessionCount = config.getServer().getMaxMjpegStreams();
	}

	/**
	 * The order matters: the commission check runs before the redirect, so an uncommissioned
	 * gateway answers 403 even for data sources it does not own. The redirect runs before the
	 * runnable, so a non-owner never touches local sessions. ForbiddenOperationException is caught
	 * before its superclass MjpegServerException; otherwise its JSON body would never be written.
	 */
	private void handle(HttpServletRequest req, HttpServletResponse resp,
						String dataSourceId, Runnable runnable)
        throws ServletException, IOException {
		final Runnable runnableInner = runnable;
		try {
			verifyCommissioned();
			if (redirectToOwner(req, resp, dataSourceId)) {
				return;
			}
			runnableInner.run();
		} catch (BadRequestException ex) {
			LOG.info("Caught exception while attempting to create session.", ex);
			resp.setStatus(Status.BAD_REQUEST.getStatusCode());
		} catch (ForbiddenOperationException ex) {
			// Return a 403 with an error message in JSON format
			LOG.warn("Caught ForbiddenOperationException while attempting to create session.", ex);
			resp.setStatus(Status.FORBIDDEN.getStatusCode());
			// Writes the error's code and message as a UTF-8 JSON body after the 403 status.
			resp.getOutputStream().write(getSerenityErrorJson(ex.getSerenityError()).getBytes(StandardCharsets.UTF_8));
		} catch (MjpegServerException ex) {
			LOG.warn("Caught server exception", ex);
			// Status carried by the exception, 500 unless it was built with another.
			resp.setStatus(ex.getStatus().getStatusCode());
		} catch (Exception ex) {
			LOG.error("Caught exception while processing request", ex);
			// Anything else becomes 500, including an IllegalArgumentException from URI.create or
			// from DateTime parsing.
			resp.setStatus(Status.INTERNAL_SERVER_ERROR.getStatusCode());
		}
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

		final Map<String, String[]> params = req.getParameterMap();
		// Read before handle because handle needs it for the ownership redirect.
		final String dataSourceId = getOrThrowBadRequest(params, "data_source_id");

		handle(req, resp, dataSourceId, new Runnable() {
			public void run() {
				String streamingUri = getOrThrowBadRequest(params, "streaming_uri");
				// user_upn is required, while runasuser_upn and stream_request_origin may be
				// absent.
				Optional<String> userUpn = Optional.of(getOrThrowBadRequest(params, "user_upn"));
				Optional<String> runAsUserUpn = Optional.fromNullable(req.getParameter("runasuser_upn"));
				// This parameter is provided to give further metadata to the DataSourceStreamViewDeniedEvent
				Optional<String> streamRequestOrigin = Optional.fromNullable(req.getParameter("stream_request_origin"));
				// May throw ForbiddenOperationException, which handle turns into a 403 with a JSON
				// body.
				String sessionId = createSession(dataSourceId, streamingUri,
				                                 userUpn, runAsUserUpn, streamRequestOrigin);
				HostAndPort myLocation = authority.getMyLocation().forScheme(Protocol.HTTP);
				URI locationUri = UriBuilder.fromPath("/mjpeg-pull")
				                            .scheme(req.isSecure() ? "https" : "http")
				                            .host(myLocation.getHost())
				                            .port(myLocation.getPort())
				                            .queryParam("session_id", sessionId)
				                            .build();
				resp.addHeader("Location", locationUri.toASCIIString());
				resp.setStatus(Status.CREATED.getStatusCode());
				LOG.debug("MJPEG Session {} created for {}", sessionId, dataSourceId);
			}
		});
	}

	/**
	 * The body is a JSON object whose recognised keys are quality, x_resolution, y_resolution,
	 * time, live, refresh and speed; any key may be omitted.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

		final Map<String, String[]> params = req.getParameterMap();
		final String sessionId = getOrThrowBadRequest(params, "session_id");
		final String dataSourceId = getOrThrowBadRequest(params, "data_source_id");

		handle(req, resp, dataSourceId, new Runnable() {
			public void run() {
				Map<String, Object> inputMap = null;
				try {
					final ServletInputStream stream = req.getInputStream();
					// Jackson reports malformed JSON as an IOException subtype, so a bad body
					// yields 400 rather than 500.
					inputMap = mapper.readValue(stream, new TypeReference<Map<String, Object>>() {});
				} catch (IOException e) {
					throw new BadRequestException("Unable to read entity", e);
				}
				// A value of the wrong JSON type is logged and treated as absent rather than
				// rejected; for example, "quality":"80" is ignored.
				Optional<Integer> quality = fromNullable(inputMap.get("quality"), Integer.class);
				Optional<Integer> xResolution = fromNullable(inputMap.get("x_resolution"), Integer.class);
				Optional<Integer> yResolution = fromNullable(inputMap.get("y_resolution"), Integer.class);
				Optional<String> time = fromNullable(inputMap.get("time"), String.class);
				Optional<Boolean> live = fromNullable(inputMap.get("live"), Boolean.class);
				Optional<Boolean> refresh = fromNullable(inputMap.get("refresh"), Boolean.class);

				// Speed is parsed from its text, so both 2 and "1.5" are accepted (as 2.0 and
				// 1.5), while a non-numeric value gives 400.
				Optional<Double> speed = getSpeed(inputMap);

				LOG.info("MJPEG PUT on {} with {}", sessionId, inputMap);
				changeSession(sessionId, quality, speed, xResolution,
				              yResolution, time, live, refresh);
				resp.setStatus(Status.NO_CONTENT.getStatusCode());
			}

			// Absent when the key is missing or maps to JSON null.
			private Optional<Double> getSpeed(Map<String, Object> inputMap) {
				Optional<Double> speed = Optional.absent();

				final Object speedRaw = inputMap.get("speed");
				if (speedRaw != null) {
					try {
						speed = Optional.of(Double.parseDouble(speedRaw.toString()));
					}
					catch (NumberFormatException e) {
						LOG.error("Couldn't parse speed [{}]", speedRaw, e);
						throw new BadRequestException("the speed provided is not a valid number");
					}
				}

				return speed;
			}
		});
	}

	/**
	 * Returns a single frame per request, so the client polls repeatedly to get a moving picture.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

		final Map<String, String[]> params = req.getParameterMap();
		final String sessionId = getOrThrowBadRequest(params, "session_id");
		final String dataSourceId = getOrThrowBadRequest(params, "data_source_id");

		handle(req, resp, dataSourceId, new Runnable() {
			public void run() {
				LOG.debug("MJPEG GET on {}", sessionId);
				writeJpeg(resp, sessionId);
			}
		});
	}

	/**
	 * No status is set on success, so the servlet default of 200 is returned.
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
        throws ServletException, IOException {

		final Map<String, String[]> params = req.getParameterMap();
		final String sessionId = getOrThrowBadRequest(params, "session_id");
		final String dataSourceId = getOrThrowBadRequest(params, "data_source_id");

		handle(req, resp, dataSourceId, new Runnable() {
			public void run() {
				deleteSession(sessionId);
			}
		});
	}

	/**
	 * The CPU check runs first, so when both limits are exceeded the CPU reason is reported and a
	 * CPU load event is also sent. The denial event names the run-as user if one is given,
	 * otherwise the requesting user.
	 */
	private String createSession(String dataSourceId,
	                             String streamingUri, Optional<String> userUpn,
	                             Optional<String> runAsUserUpn, Optional<String> streamRequestOrigin) {
		if(!areSufficientCpuResourcesAvailable()) {
			eventLogger.sendDataSourceStreamViewDeniedEvent(
					runAsUserUpn.or(userUpn), streamRequestOrigin, Optional.of(dataSourceId)
			);
			eventLogger.sendHardwareCPULoadEvent();
			String errorMessage = "CPU usage is too high to support new streaming requests";
			SerenityError serenityError = SerenityError.builder()
					.code(SerenityCode.INSUFFICIENT_RESOURCES)
					.message(errorMessage)
					.build();
			throw new ForbiddenOperationException(serenityError, errorMessage);
		}
		if (!canSupportMoreMjpegStreams()) {
			eventLogger.sendDataSourceStreamViewDeniedEvent(
					runAsUserUpn.or(userUpn), streamRequestOrigin, Optional.of(dataSourceId)
			);
			String errorMessage = "The limit of mjpeg streams has been reached";
			SerenityError serenityError = SerenityError.builder()
					.code(SerenityCode.INSUFFICIENT_RESOURCES)
					.message(errorMessage)
					.build();
			throw new ForbiddenOperationException(serenityError, errorMessage);
		}

		// A malformed streaming_uri makes URI.create throw IllegalArgumentException, which handle
		// maps to 500.
		IncomingMjpegSession session = new IncomingMjpegSession(
			coreGateway, controllerContext, URI.create(streamingUri), dataSourceId, userUpn, runAsUserUpn, streamRequestOrigin
		);
		// Once registered, the session counts towards getMjpegClientSessionCount for later limit
		// checks.
		controllerContext.addClientSession(session);
		return session.getSessionId();
	}

	private boolean canSupportMoreMjpegStreams() {
		// Strict comparison: with a limit of 10 and 10 sessions open, the eleventh is refused; a
		// limit of 0 refuses every new session.
		return controllerContext.getMjpegClientSessionCount() < maxMjpegSessionCount;
	}

	/**
	 * Playback changes follow a precedence order. live=true wins over time and speed; otherwise a
	 * time seeks and plays, with speed if given; otherwise speed alone pauses or plays. Refresh,
	 * resolution and quality are then applied independently of that choice.
	 */
	private void changeSession(String sessionId, Optional<Integer> quality, Optional<Double> speed,
                               Optional<Integer> xResolution, Optional<Integer> yResolution,
                               Optional<String> time, Optional<Boolean> live,
                               Optional<Boolean> refresh) {
		// Throws 404 via MjpegServerException when the id is unknown; the lookup also renews the
		// active period.
		IncomingMjpegSession session = getSession(sessionId);

		if (live.isPresent() && live.get()) {
			// This is a convenience method to take the user back to live
			session.jumpToLive();
		}
		// if we're provided a time use it as where we should resume playback
		else if (time.isPresent()) {
			// Parsed by Joda's ISO format; text that cannot be parsed raises
			// IllegalArgumentException, which handle turns into 500.
			DateTime dt = new DateTime(time.get());
			session.play(Optional.of(dt), speed);
		}
		// a speed without a time pauses (speed 0) or resumes playback
		else if (speed.isPresent()) {
			// Only an exact zero pauses; any other value, including a negative one, plays at that
			// speed from the current position.
			if (Double.compare(speed.get(), 0.0d) == 0) {
				session.pause();
			}
			else {
				session.play(Optional.<DateTime>absent(), speed);
			}
		}

		if (refresh.isPresent() && refresh.get()) {
			session.renewActivePeriod();
		}

		if (xResolution.isPresent() || yResolution.isPresent()) {
			// A missing dimension is passed as 0; for example, x_resolution 640 alone calls
			// setResolution(640, 0).
			session.setResolution(xResolution.or(0), yResolution.or(0));
		}
		if (quality.isPresent()) {
			session.setQuality(quality.get());
		}
	}

	/**
	 * A stored session of another type fails the class check in fromNullable, so it is logged and
	 * reported as not found. Every successful lookup renews the active period, so each GET or PUT
	 * keeps the session alive.
	 */
	private IncomingMjpegSession getSession(String sessionId) {
		Optional<AbstractIncomingSession> abSession = controllerContext.getClientSession(sessionId);
		Optional<IncomingMjpegSession> clientSessionOpt = fromNullable(abSession.orNull(), IncomingMjpegSession.class);

		if (!clientSessionOpt.isPresent()) {
			throw new MjpegServerException(Status.NOT_FOUND, "Session not found!");
		}

		clientSessionOpt.get().renewActivePeriod();

		return clientSessionOpt.get();
	}

	private void writeJpeg(HttpServletResponse resp, String sessionId) {
		IncomingMjpegSession session = getSession(sessionId);

		// End of stream is checked before asking for a frame, so a finished session never reaches
		// getJpeg.
		if(session.isEndOfStream()) {
			try {
				LOG.debug("Returning 403 (EndOfStream) to client");
				SerenityError serenityError = SerenityError.builder()
						.code(SerenityCode.END_OF_STREAM)
						.build();
				resp.setStatus(Status.FORBIDDEN.getStatusCode());
				resp.getOutputStream().write(getSerenityErrorJson(serenityError).getBytes(StandardCharsets.UTF_8));
				return;
			} catch (IOException e) {
				LOG.error("Trouble writing end-of-stream error code to output stream");
				// Rethrown without a status, so handle answers 500.
				throw new MjpegServerException(e);
			}
		}

		Optional<ByteBuffer> bufOpt = session.getJpeg();

		if (bufOpt.isPresent()) {
			try {
				ByteBuffer buf = bufOpt.get();
				// Only the bytes from position to limit are sent, and Content-Length matches them;
				// for position 0 and limit 5000, exactly 5000 bytes are written.
				byte[] arr = buf.array();
				resp.addHeader("Content-Length", String.valueOf(buf.remaining()));
				resp.addHeader("Content-Type", "image/jpeg");
				resp.setStatus(Status.OK.getStatusCode());
				resp.getOutputStream().write(arr, buf.position(), buf.remaining());
			} catch (IOException ex) {
				LOG.warn("Couldn't write JPEG. This is likely due to the client connection closing.");
				resp.setStatus(Status.NO_CONTENT.getStatusCode());
			}
		}
		else {
			// No frame is ready yet, so the client gets EDGE_OF_STREAM and can poll again.
			try {
				LOG.debug("Returning 403 (EdgeOfStream) to client");
				SerenityError serenityError = SerenityError.builder()
						.code(SerenityCode.EDGE_OF_STREAM)
						.build();
				resp.setStatus(Status.FORBIDDEN.getStatusCode());
				resp.getOutputStream().write(getSerenityErrorJson(serenityError).getBytes(StandardCharsets.UTF_8));
			} catch (IOException e) {
				LOG.error("Trouble writing edge-of-stream error code to output stream");
				throw new MjpegServerException(e);
			}
		}
	}

	private void deleteSession(String sessionId) {
		controllerContext.removeClientSession(sessionId);
	}

	/**
	 * Runs before any other work on every request; it throws ForbiddenOperationException with
	 * LICENSE_REQUIRED, which becomes a 403 JSON response.
	 */
	private void verifyCommissioned() {
		if(!commissionMonitor.isCommissioned()) {
			LOG.warn("Media Gateway is NOT commissioned. Returning 403 (LicenseRequired) to client.");
			String errorMessage = "Media Gateway is not commissioned";
			SerenityError serenityError = SerenityError.builder()
					.code(SerenityCode.LICENSE_REQUIRED)
					.message(errorMessage)
					.build();
			throw new ForbiddenOperationException(serenityError, errorMessage);
		}
	}

	private boolean redirectToOwner(final HttpServletRequest req, final HttpServletResponse resp, final String dataSourceId) {
		// The full URL, query included, is rebuilt so that the owning gateway receives the same
		// parameters.
		URI originalLocation = URI.create(req.getRequestURL().append('?').append(req.getQueryString()).toString());
		Optional<URI> newLocation = authority.getOptionalRedirect(dataSourceId, originalLocation,
			Protocol.HTTP);
		if(newLocation.isPresent()) {
			LOG.debug("Redirecting MJPEG session to {}", newLocation.get());
			resp.setHeader("Location", newLocation.get().toString());
			resp.setStatus(Status.TEMPORARY_REDIRECT.getStatusCode());
			// The response is complete, and handle must skip the request's own work.
			return true;
		}
		return false;
	}

	/**
	 * Determines whether or not there are sufficient CPU resources are available to support new streaming requests.
	 *
	 * @return true if there are sufficient CPU resources available; false otherwise
	 */
	private boolean areSufficientCpuResourcesAvailable() {
		final double maxCpuUsage = config.getServer().getMaximumCpuUsageForMjpegPull();
		final double cpuUsagePercent = cpuPoller.getTrendingCpuUsagePercent();

		// Strict comparison: with a maximum of 80.0 and a trending usage of 80.0, new sessions are
		// refused.
		return Double.compare(cpuUsagePercent, maxCpuUsage) < 0;
	}

	/**
	 * Returns the first non-empty value among repeated parameters; for example, ?a=&a=x gives "x".
	 * A missing key, or a key whose values are all empty, throws BadRequestException, which
	 * becomes 400 inside handle.
	 */
	private static String getOrThrowBadRequest(Map<String, String[]> params, String key)
        throws BadRequestException {
		if (params.containsKey(key)) {
			for (String value : params.get(key)) {
				if (!value.isEmpty()) {
					return value;
				}
			}

			throw new BadRequestException(
				String.format("Non-empty value for %s not found in %s", key, params.toString())
			);
		}

		throw new BadRequestException(
			String.format("Key %s not found in %s", key, params.toString())
		);

	}

	/**
	 * Null gives absent silently, a value of an unrelated type gives absent with a warning, and
	 * subclasses of the class are accepted through isAssignableFrom.
	 */
	private <T> Optional<T> fromNullable(Object o, Class<T> clazz) {
		if (o != null && clazz.isAssignableFrom(o.getClass())) {
			return Optional.of(clazz.cast(o));
		} else if (o != null) {
			LOG.warn("Could not cast {} ({}) to {}", o, o.getClass(), clazz);
		}

		return Optional.absent();
	}

	/**
	 * Manually build a JSON string (without using the ObjectMapper) for the SerenityError.
	 * A {@link SerenityError} is required in HTTP responses. It contains a meaningful error code,
	 * as specified by the MJPEG over HTTP spec.
	 *
	 * @param serenityError The SerenityError to be converted to a JSON string
	 * @return JSON string equivalent of the SerenityError
	 */
	@SuppressWarnings("ConstantConditions")
	String getSerenityErrorJson(SerenityError serenityError) {
		// Keys are written in the order _type, code, field, message, and field and message appear
		// only when present. Values are placed between quotes exactly as their toString gives
		// them.
		String jsonString = "{";

		// _type
		jsonString += "\"_type\":" + "\"" + serenityError.getSerenityResourceType() + "\"";

		// code
		jsonString += ",\"code\":" + "\"" + serenityError.getCode() + "\"";

		// field (optional)
		String field = serenityError.getField().orNull();
		if(field != null) {
			jsonString += ",\"field\":" + "\"" + field + "\"";
		}

		// message (optional)
		String message = serenityError.getMessage().orNull();
		if(message != null) {
			jsonString += ",\"message\":" + "\"" + message + "\"";
		}

		jsonString += "}";

		return jsonString;
	}
}
