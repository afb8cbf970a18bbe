/*
 * Runs RTSP request/response exchanges over one Netty channel that a subclass opens in
 * inititialize. Each request gets a fresh CSeq, and an AsyncResponse is registered under that CSeq
 * before the request is written. InnerHandler, installed in the subclass's pipeline, matches
 * incoming responses by CSeq and releases the waiting caller. When the channel goes inactive or
 * fails, it wakes every pending caller with a cause instead. sendRequest adds synchronous waiting,
 * one retry with credentials after a 401, response filters and a status check on top of this.
 * reset and switchTo call close and then inititialize again.
 */
package com.meldavik.stargate.media.rtsp.client;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.meldavik.vms.util.exceptional.Suppressor.start;

import com.google.common.base.Stopwatch;
import com.google.common.net.HostAndPort;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.vms.util.network.UriUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaders;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.Closeable;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for RTSP clients, <b>note</b> that clients can be reset but they cannot be re-initialized.
 * Clients can switch their target URI if need be using the switchTo method.
 * <p>
 * Clients are built using the {@link BaseRtspClient#inititialize()} method which allows
 * child classes to have no or arbitrarily many constructor arguments (within reason).
 * <p>
 * Child classes should refrain (again within reason) from performing constructor arguments so that partial failures
 * during client instantiation can be explicitly handled. Note that
 * {@link BaseRtspClient#inititialize()} methods should invoke {@link BaseRtspClient#close()} upon failure.
 */
public abstract class BaseRtspClient implements Closeable {
	/**
	 * Used by the one-argument sendRequest twice per exchange: once as the write timeout and once
	 * as the wait for the response.
	 */
	private static final long DEFAULT_REQUEST_TIMEOUT_SECS = 30;

	private static final Logger LOG = LoggerFactory.getLogger(BaseRtspClient.class);

	/**
	 * Assigned by the subclass in inititialize and set back to null by closeChannel; null means
	 * not connected.
	 */
	protected Channel channel;

	protected URI targetUri;
	protected HostAndPort endpoint;
	protected final Optional<Credentials> creds;

	/**
	 * Final, so the same adapter instance and the channel sources registered on it outlive the
	 * channel replacement done by reset and switchTo.
	 */
	protected final RtspInterleavedPipelineAdapter interleavedHandler = new RtspInterleavedPipelineAdapter();

	/**
	 * Starts at 0, so the first request sent carries CSeq 1.
	 */
	private final AtomicLong cseqCounter;
	/**
	 * Pending requests keyed by CSeq; writeSync adds entries, and AsyncResponse.get or
	 * AsyncResponse.close removes them.
	 */
	private final Map<Long, AsyncResponse> callbacks;

	/**
	 * Built from the last accepted 401 challenge; once present, every request built by
	 * toNettyRtspRequest carries an Authorization header from it.
	 */
	private Optional<ChallengeReponse> authResponse;

	/**
	 * Copy-on-write, so filters can be added while sendRequest iterates the list on another
	 * thread.
	 */
	private List<RtspResponseFilter> filters = new CopyOnWriteArrayList<>();

	@FunctionalInterface
	public interface RtspClientFactory {
		BaseRtspClient build(URI targetUri, Optional<Credentials> credentials);
	}

	@FunctionalInterface
	public interface RtspResponseFilter {
		void filter(RtspRequest req, RtspResponse resp);
	}

	/**
	 * A null creds gives an empty Optional, which turns off the 401 retry in sendRequest; the
	 * endpoint host and port are derived from the URI.
	 */
	protected BaseRtspClient(URI targetUri, Credentials creds) {
		this.targetUri = checkNotNull(targetUri);
		int port = UriUtil.getPortOrDefault(targetUri);
		this.endpoint = HostAndPort.fromParts(targetUri.getHost(), port);
		this.cseqCounter = new AtomicLong(0);
		this.callbacks = new ConcurrentHashMap<>(2);
		this.creds = Optional.ofNullable(creds);
		this.authResponse = Optional.empty();
	}

	/**
	 * Registers a filter that is handed every request together with its final response.
	 *
	 * @param filter
	 */
	public void addResponseFilter(RtspResponseFilter filter) {
		filters.add(filter);
	}

	public abstract void inititialize() throws RtspClientException;

	public URI getUri() {
		return targetUri;
	}

	public boolean isConnected() {
		if (channel != null) {
			boolean channelActive = channel.isActive();
			LOG.debug("Channel stats for [{}] (isOpen[{}], isActive[{}])", endpoint, channel.isOpen(), channelActive);
			return channelActive;
		} else {
			LOG.debug("Channel for [{}] is null and is therefore not connected", endpoint);
			return false;
		}
	}

	/**
	 * Disconnects only an active channel, then closes it and waits up to 5 seconds for the close
	 * to complete.
	 */
	private void closeChannel() throws InterruptedException {
		if (channel.isActive()) {
			channel.disconnect();
		}
		channel.close();

		ChannelFuture future = channel.closeFuture();

		// Cleared before waiting, so isConnected reports false at once, even if the wait times out
		// or is interrupted.
		channel = null;
		future.await(5, TimeUnit.SECONDS);
	}

	/**
	 * Closes the underlying I/O resources associated with this client so that a new client can be used for the same
	 * pipeline.
	 */
	@Override
	public void close() {
		// Touches only the channel; RtspClient overrides this to also stop its event group.
		start().conditionallyDoSuppressed(channel != null, this::closeChannel).finish();

		LOG.debug("Successfully disconnected RTSP client from '{}'", endpoint);
	}

	/**
	 * @see Closeable#close()
	 */
	public void reset() throws RtspClientException {
		// The order matters: RtspClient.inititialize refuses to run until close has cleared its
		// event group.
		close();
		inititialize();
	}

	/**
	 * Fails fast when the channel is missing or inactive, otherwise waits up to the timeout for
	 * the write future. An unfinished write is cancelled and reported as a timeout; a failed write
	 * is rethrown with its cause unless it was cancelled.
	 */
	void write(FullHttpRequest request, long timeout, TimeUnit unit) throws RtspClientException {
		if (!isConnected()) {
			String msg = "Unable to send request client not connected: " + targetUri.toASCIIString();
			LOG.warn(msg);
			throw new RtspClientException(msg);
		}
		ChannelFuture future = channel.writeAndFlush(request);
		try {
			future.await(timeout, unit);

			if (!future.isDone()) {
				future.cancel(true);
				throw new RtspClientException("Timed out while sending RTSP request");
			}

			if (!future.isSuccess()) {
				String errorMessage = "Encountered an error while sending request.";
				LOG.warn(errorMessage);

				if (future.isCancelled()) {
					throw new RtspClientException(errorMessage);
				} else {
					throw new RtspClientException(errorMessage, future.cause());
				}
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that await cleared before converting the exception.
			Thread.currentThread().interrupt();
			throw new RtspClientException("Interrupted while trying to send request", e);
		}
	}

	/**
	 * Sends an RTSP request, synchronously waiting for an answer
	 */
	public RtspResponse sendRequest(RtspRequest request) throws RtspClientException {
		return sendRequest(request, DEFAULT_REQUEST_TIMEOUT_SECS, TimeUnit.SECONDS);
	}

	/**
	 * Example: if the first answer is 401 and credentials exist, the WWW-Authenticate values are
	 * parsed. If that yields a challenge, the request is rebuilt with a new CSeq and an
	 * Authorization header and sent once more. If parsing yields null, the 401 falls through and
	 * is thrown below. Because the timeout applies separately to each write and each wait, the
	 * total time can exceed it.
	 */
	public RtspResponse sendRequest(RtspRequest request, long timeout, TimeUnit unit) throws RtspClientException {
		checkNotNull(request);
		checkArgument(timeout > 0);
		checkNotNull(unit);

		Stopwatch stopwatch = Stopwatch.createStarted();

		RtspResponse response = writeSync(toNettyRtspRequest(request), timeout, unit).get(timeout, unit);

		int code = response.status().code();
		if (code == RtspResponseStatuses.UNAUTHORIZED.code() && creds.isPresent()) { // NOSONAR

			authResponse = Optional.ofNullable(
					AuthenticationChallenge.parse(creds.get(), response.getHeaderValues("WWW-Authenticate")));

			if (authResponse.isPresent()) {
				LOG.debug("RTSP '{}' request unauthorized, retrying with credentials", request.methodAsString());

				response = writeSync(toNettyRtspRequest(request), timeout, unit).get(timeout, unit);
			}
		}

		RtspResponse finalResponse = response;
		// Filters see the final response even when its status is about to be thrown as an error.
		filters.forEach(f -> f.filter(request, finalResponse));

		LOG.debug("Took [{}] milliseconds to send request and receive response",
				stopwatch.elapsed(TimeUnit.MILLISECONDS));

		code = response.status().code();
		// Only statuses from 400 up are errors, so 1xx, 2xx and 3xx responses are returned to the
		// caller.
		if (code >= RtspResponseStatuses.BAD_REQUEST.code()) {
			throw new RtspClientException(response.status());
		}

		return response;
	}

	/**
	 * Skips the auth retry, the filters and the status check; the caller must call get or close on
	 * the result to drop its pending entry.
	 */
	public AsyncResponse asyncRequest(RtspRequest request, long timeout, TimeUnit unit) throws RtspClientException {
		checkNotNull(request);
		checkArgument(timeout > 0);
		checkNotNull(unit);

		return writeSync(toNettyRtspRequest(request), timeout, unit);
	}

	/**
	 * The Authorization value is generated per request from that request's method name and URI.
	 */
	private FullHttpRequest toNettyRtspRequest(RtspRequest request) throws RtspClientException {
		FullHttpRequest httpReq = new DefaultFullHttpRequest(request.version(), request.method(),
				request.uri().toString());
		httpReq.headers().set(request.headers());

		String methodName = httpReq.method().name();
		if (authResponse.isPresent()) {
			// Overrides any Authorization header copied from the request's own headers.
			httpReq.headers().set(HttpHeaders.Names.AUTHORIZATION, authResponse.get().generate(methodName, httpReq.uri()));
		}

		httpReq.content().writeBytes(request.getContent());
		return httpReq;
	}

	/**
	 * The callback is registered before writing, so a response that arrives before write returns
	 * still finds it. On wrap, incrementAndGet returns Long.MAX_VALUE for that request,
	 * compareAndSet then resets the counter to 1, and the next request gets 2.
	 */
	private AsyncResponse writeSync(FullHttpRequest request, long timeout, TimeUnit unit) throws RtspClientException {
		AsyncResponse callback = new AsyncResponse();
		callback.cseq = cseqCounter.incrementAndGet();
		cseqCounter.compareAndSet(Long.MAX_VALUE, 1);
		callbacks.put(callback.cseq, callback);

		// Set after the request headers were copied, so it replaces any CSeq the caller supplied.
		request.headers().set(RtspHeaders.Names.CSEQ, callback.cseq);

		LOG.debug("Sending request: {}", request);
		write(request, timeout, unit);

		return callback;
	}

	/**
	 * A response whose CSeq has no entry, for example one arriving after its caller timed out, is
	 * ignored. A response with no CSeq header fails checkArgument inside the channel handler.
	 */
	private void handleResponse(RtspResponse response) {
		Optional<String> cseqOpt = response.getCSeq();
		checkArgument(cseqOpt.isPresent(), "Response does not contain CSeq header, server does not correctly implement RTSP!");

		AsyncResponse cb = callbacks.get(Long.parseLong(cseqOpt.get()));

		if (cb != null) {
			cb.handle(response);
		}
	}

	/**
	 * compareAndSet keeps the first cause recorded. A callback that already received a response
	 * still returns that response, because get checks the response before the cause.
	 */
	protected void wakeCallbacksWithoutResponse(Throwable cause) {
		for (AsyncResponse cb : callbacks.values()) {
			cb.cause.compareAndSet(null, cause);
			cb.latch.countDown();
		}
	}

	/**
	 * Consumes only RtspResponse messages; as a SimpleChannelInboundHandler it passes other
	 * message types further down the pipeline.
	 */
	protected class InnerHandler extends SimpleChannelInboundHandler<RtspResponse> {
		public InnerHandler() {
		}

		@Override
		protected void channelRead0(ChannelHandlerContext ctx, RtspResponse response) {
			// A response that failed to decode is dropped, so its caller waits until it times out
			// or the channel closes.
			if (response.decoderResult().isFailure()) {
				LOG.warn("Received invalid RTSP response from '{}', ignoring", endpoint);
				return;
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("Received the following response from '{}'", endpoint);
				LOG.debug(response.toString());
			}
			handleResponse(response);
		}

		@Override
		public void channelInactive(ChannelHandlerContext ctx) throws Exception {
			LOG.debug("Channel inactive for [{}]", targetUri);
			wakeCallbacksWithoutResponse(new RtspClientException("Channel closed"));
			super.channelInactive(ctx);
		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
			LOG.debug("Caught unexpected exception", cause);
			// This call and channelInactive may both wake the callbacks; whichever runs first sets
			// the cause, and the later call keeps it.
			ctx.close();
			wakeCallbacksWithoutResponse(cause);
		}
	}

	/**
	 * A one-shot holder: the latch is released exactly once, either by a response or by a wakeup
	 * without one.
	 */
	public class AsyncResponse implements AutoCloseable {
		private AtomicReference<Throwable> cause = new AtomicReference<>();
		private RtspResponse response;
		private long cseq;
		private final CountDownLatch latch = new CountDownLatch(1);

		/**
		 * The pending entry is removed in finally on every path, so a timed-out request's late
		 * response is ignored by handleResponse.
		 */
		public RtspResponse get(long timeout, TimeUnit unit) throws RtspClientException {
			try {
				if (!latch.await(timeout, unit)) {
					throw new RtspClientException("Timed out waiting for response");
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RtspClientException("Interrupted while waiting for response", e);
			} finally {
				callbacks.remove(cseq);
			}

			// Reached when the latch was released by wakeCallbacksWithoutResponse; the recorded
			// cause is attached.
			if (response == null) {
				throw new RtspClientException("Did not receive response", cause.get());
			}

			return response;
		}

		/**
		 * The field is assigned before countDown, and the latch release makes it visible to the
		 * thread waiting in get.
		 */
		private void handle(RtspResponse response) {
			this.response = response;
			latch.countDown();
		}

		@Override
		public void close() {
			callbacks.remove(cseq);
		}
	}

	public RtspInterleavedPipelineAdapter getInterleavedAdapter() {
		return interleavedHandler;
	}

	/**
	 * Goes through sendRequest, so the auth retry, the filters and the error-status check all
	 * apply.
	 */
	public RtspResponse describe(URI presentationUri) throws RtspClientException {
		RtspRequest describeRequest = RtspRequest.builder(RtspMethods.DESCRIBE, presentationUri).build();

		return sendRequest(describeRequest);
	}

	/**
	 * Performs a complete destroy-reinitialize cycle on the client if the new target URI contains a
	 * host and port that does not match the old one. Idempotent.
	 */
	public void switchTo(URI uri) {
		this.targetUri = checkNotNull(uri);
		int port = UriUtil.getPortOrDefault(uri);

		HostAndPort newEndpoint = HostAndPort.fromParts(uri.getHost(), port);
		if (!newEndpoint.equals(endpoint)) {
			close();
			this.endpoint = newEndpoint;
			inititialize();
		}
	}

	@Override
	public abstract BaseRtspClient clone();
}
