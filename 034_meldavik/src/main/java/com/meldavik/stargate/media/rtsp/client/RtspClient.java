/*
 * Connects to the endpoint over plain TCP with Netty, using a private single-threaded NIO event
 * loop. inititialize builds the event group, bootstrap and pipeline, then blocks until the connect
 * finishes. close shuts down the channel through the base class and then stops the event group.
 * The event group must be null again before inititialize may run, which is why reset and switchTo
 * close first.
 */
package com.meldavik.stargate.media.rtsp.client;

import static com.google.common.base.Preconditions.checkState;
import static com.meldavik.stargate.media.pipeline.Pipeline.CLOSABLE_CLOSE_ACTION;
import static com.meldavik.vms.util.exceptional.Suppressor.start;
import static com.meldavik.vms.util.threading.ThreadUtils.newNamingThreadFactory;

import com.google.common.base.Stopwatch;
import com.meldavik.stargate.media.Credentials;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.threading.ThreadClassLoaderBlock;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.concurrent.Future;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a persistent reference to an underlying event group
 */
public class RtspClient extends BaseRtspClient {
	private static final Logger LOG = LoggerFactory.getLogger(RtspClient.class);

	private Bootstrap bootstrap;
	private NioEventLoopGroup eventGroup;
	/**
	 * When false, SO_KEEPALIVE is enabled on the connection.
	 */
	private final boolean disableTcpKeepAlives;

	public RtspClient(URI uri) {
		this(uri, null, false);
	}

	public RtspClient(URI uri, boolean disableTcpKeepAlives) {
		this(uri, null, disableTcpKeepAlives);
	}

	public RtspClient(URI uri, Credentials creds, boolean disableTcpKeepAlives) {
		super(uri, creds);
		this.disableTcpKeepAlives = disableTcpKeepAlives;
	}

	@Override
	public void inititialize() throws RtspClientException {
		// A non-null event group means the client is initialized and not yet closed.
		checkState(eventGroup == null, "Cannot re-initialize a client; did you mean to reset?");

		try (Transaction<RuntimeException> tx = Transaction.begin()) {
			// close is registered with the transaction, which is ended only after a successful
			// connect; this matches the base contract that a failed inititialize calls close.
			tx.registerRollbackAction(CLOSABLE_CLOSE_ACTION, this);

			try (ThreadClassLoaderBlock clb = ThreadClassLoaderBlock.begin(RtspClient.class)) {
				// One worker thread. The doubled percent survives String.format, so an endpoint
				// cam:554 yields the thread name pattern rtsp-client-cam:554-worker-%d.
				this.eventGroup = new NioEventLoopGroup(1, newNamingThreadFactory(String.format("rtsp-client-%s-worker-%%d", endpoint)));

				bootstrap = new Bootstrap()
						.group(eventGroup)
						.channel(NioSocketChannel.class)
						.handler(new RtspChannelInitializer(new InnerHandler(), interleavedHandler));

				if (!disableTcpKeepAlives) {
					// Applied to the channel before connecting.
					bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
				}

				Stopwatch stopwatch = Stopwatch.createStarted();
				ChannelFuture future = bootstrap.connect(endpoint.getHost(), endpoint.getPort());
				// Waits with no limit of its own.
				future.await();

				LOG.debug("Connection future took [{}] milliseconds to return during connection",
						stopwatch.elapsed(TimeUnit.MILLISECONDS));

				if (!future.isSuccess()) {
					String msg = String.format("Failed to connect to '%s'", endpoint);
					throw new RtspClientException(msg, future.cause());
				} else {
					// The channel field is set only on success; on failure, the exception reaches
					// the transaction before tx.end.
					this.channel = future.channel();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RtspClientException(String.format("Interrupted while connecting to RTSP server at '%s'", endpoint), e);
			}

			LOG.debug("Successfully connected to RTSP server at '{}'", endpoint);
			tx.end();
		}
	}

	private void closeEventGroup() throws InterruptedException {
		// Quiet period of 10 ms and timeout of 100 ms. The field is cleared before waiting, so a
		// later inititialize passes its checkState even if this wait is interrupted.
		Future<?> future = eventGroup.shutdownGracefully(10, 100, TimeUnit.MILLISECONDS);
		eventGroup = null;
		future.await();
	}

	/**
	 * Closes the underlying I/O resources and shuts down the event group if it is active allowing a reset and task group
	 * to be spawned again
	 */
	@Override
	public void close() {
		// The channel is closed first, while its event loop is still running, and the event group
		// is shut down afterwards.
		start().doSuppressed(() -> super.close())
				.conditionallyDoSuppressed(eventGroup != null, this::closeEventGroup)
				.finish();

		LOG.debug("Successfully disconnected RTSP client from '{}'", endpoint);
	}

	public static RtspClient build(URI targetUri, Optional<Credentials> credentialsOpt) {
		// Matches the RtspClientFactory signature, so RtspClient::build can serve as a factory;
		// clients built this way have TCP keepalives disabled.
		return new RtspClient(targetUri, credentialsOpt.orElse(null), true);
	}

	/**
	 * Constructs an instance of this class referencing the exact same fields as the source object.
	 * (Note: causes no additional file descriptors to be opened.)
	 */
	@Override
	public RtspClient clone() {
		// Returns an unconnected client with the same URI, credentials and keepalive flag; filters
		// and the stored authorization are not carried over, and inititialize must be called
		// before use.
		return new RtspClient(targetUri, creds.orElse(null), disableTcpKeepAlives);
	}
}
