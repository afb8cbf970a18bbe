/*
 * Uploads a firmware file to one http or https URI as a streamed HTTP POST and blocks until the
 * server answers or a timeout hits. update opens a Netty connection, sends the request headers and
 * then the file in 4096-byte chunks, and waits on a handler that the event loop fills with the
 * aggregated response. If the server answers 401 and credentials were given, the request is built
 * again with an Authorization header and the whole file is sent once more on a new connection. The
 * caller thread and the event loop share only the handler's fields, guarded by its monitor with
 * wait and notify.
 */
package com.meldavik.camera.onvif.soap;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.stargate.media.rtsp.client.AuthenticationChallenge;
import com.meldavik.stargate.media.rtsp.client.ChallengeReponse;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.crypto.CryptoUtil;
import com.meldavik.vms.util.network.UriUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A very small &amp; simple HTTP client used to upload firmware images with the HTTP-POST method.
 *
 */
public class UpdateHttpClient {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateHttpClient.class);

    /**
     * Set once in the constructor and only read afterwards; host and port are resolved up front so
     * each reconnect reuses them.
     */
    private URI uri;
    private Optional<Credentials> credentials;
    private String scheme;
    private String host;
    private int port;

    /**
     * Creates a client for the given absolute http or https URI.
     *
     * @param uri target of the firmware upload
     * @param credentials used to answer an authentication challenge, if present
     */
    public UpdateHttpClient(URI uri, Optional<Credentials> credentials) {
        this.uri = uri;
        this.credentials = credentials;

        Preconditions.checkArgument(uri.isAbsolute(), "URI must be absolute");

        scheme = uri.getScheme();
        Preconditions.checkArgument("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme),
            "Unsupported scheme");

        host = uri.getHost();
        port = UriUtil.getPortOrDefault(uri);
    }

    /**
     * Sends firmware to the pre-set URI. Note that this method blocks.
     *
     * @param firmwareFile File to upload
     */
    public void update(File firmwareFile) {
        Preconditions.checkArgument(firmwareFile.exists(), "Unable to find firmware file");

        LOG.info("Attempting firmware update on {}", uri);

        // Configure the client
        EventLoopGroup group = new NioEventLoopGroup();

        // A single event loop group serves both the first attempt and any authenticated retry, and
        // the finally block shuts it down on every exit path.
        try {
            HttpClientHandler handler = new HttpClientHandler();
            Channel ch = connect(group, handler);

            // Send the HTTP request.
            DefaultHttpRequest request = buildRequest(firmwareFile, Optional.empty());
            // Unlike sync on the retry, await only waits for the write to finish and does not
            // rethrow if the write failed.
            ch.writeAndFlush(request).await();

            // Send all the firmware
            sendFirmwareFile(firmwareFile, ch);

            // Wait for the server's response (an auth challenge if the Auth headers
            // are missing or invalid, or confirmation that the firmware was received).
            FullHttpResponse response = handler.awaitResponse(5, TimeUnit.MINUTES);
            // A 401 with no credentials skips the retry and then fails the status check below,
            // because 401 is above 300.
            if (response.status().code() == 401 && credentials.isPresent()) {
                LOG.info("Handling auth challenge for {}", uri);

                // Auth needed! Build the challenge response
                ChallengeReponse authHeader = AuthenticationChallenge.parse(
                    new com.meldavik.stargate.media.Credentials(credentials.get().getUser(), credentials.get().getPassword()),
                    Optional.ofNullable(response.headers().getAll("WWW-Authenticate")));

                // Ensure the channel is closed
                ch.close().await();

                // A new handler is needed because the old one already holds the 401 response and
                // may have marked its channel closed, which would end the next wait at once.
                handler = new HttpClientHandler();
                ch = connect(group, handler);

                // Set the auth header
                request = buildRequest(firmwareFile, Optional.of(authHeader));

                // Send the request
                ch.writeAndFlush(request).sync();

                // Send the firmware
                sendFirmwareFile(firmwareFile, ch);

                // Wait for response.
                response = handler.awaitResponse(5, TimeUnit.MINUTES);
            }

            LOG.info("Update response {}", response);
            // Any status above 300 is treated as failure, including a 401 that remained after the
            // retry.
            if (response.status().code() > 300) {
                throw new RuntimeException("Firmware update failed");
            }

            // Close the connection.
            ch.close().await();
        } catch (IOException ex) {
            // Connect failures rethrown by sync in connect can be checked IOExceptions, so they
            // are wrapped here.
            throw new RuntimeException(ex);
        } catch (InterruptedException ex) {
            LOG.warn("Firmware update of {} was interrupted", uri);
            // Restores the interrupt flag; update then returns normally without throwing, after
            // the finally block has shut the group down.
            Thread.currentThread().interrupt();
        } finally {
            // Shut down executor threads to exit.
            group.shutdownGracefully();
        }
    }

    private void sendFirmwareFile(File firmwareFile, Channel ch) throws InterruptedException {
        try(FileChannel fileCh = FileChannel.open(firmwareFile.toPath(), StandardOpenOption.READ)) {

            ByteBuf buf = ch.alloc().buffer(4096);

            // The file is read through an NIO view of the buffer's memory, which does not move the
            // ByteBuf writer index; this is why the loop sets writerIndex to the count read. The
            // loop stops on -1 at end of file or on a zero read. For example, a 10000-byte file
            // goes out as 4096, 4096 and 1808 bytes.
            int read = fileCh.read(buf.nioBuffer(0, buf.capacity()));
            while (read > 0 && !Thread.currentThread().isInterrupted()) {
                buf.writerIndex(read);

                // Publish the bytes
                ch.writeAndFlush(buf)
                    .sync(); // Sync to prevent OOMing

                // Get a new buffer
                buf = ch.alloc().buffer(4096);
                read = fileCh.read(buf.nioBuffer(0, buf.capacity()));
            }

            // Marks the end of the request body for the encoder. The length was already declared
            // in Content-Length, so no chunked framing is used.
            ch.writeAndFlush(DefaultFullHttpRequest.EMPTY_LAST_CONTENT);

        } catch(InterruptedException ex) {
            // Rethrown so update can restore the interrupt flag. Any other failure is only logged,
            // and the caller then learns the outcome from awaitResponse.
            throw ex;
        } catch(ClosedChannelException ex) {
            LOG.debug("Channel {} closed while sending firmware", uri);
        } catch(Exception ex) {
            LOG.warn("Failed to send firmware to {}", uri, ex);
        }
    }

    private Channel connect(EventLoopGroup group, HttpClientHandler handler) throws IOException, InterruptedException {
        final SslContext sslCtx;
        if ("https".equalsIgnoreCase(scheme)) {
            sslCtx = SslContextBuilder.forClient().trustManager(InsecureTrustManagerFactory.INSTANCE)
                .ciphers(Arrays.asList(CryptoUtil.getAllowedCipherSuites()))
                .build();
        } else {
            sslCtx = null;
        }

        Bootstrap b = new Bootstrap();
        b.group(group)
            .channel(NioSocketChannel.class)
            .handler(new HttpClientInitializer(sslCtx, handler));

        // sync blocks until the TCP connection (and the TLS pipeline, when present) is set up, and
        // rethrows the cause if connecting fails.
        return b.connect(host, port).sync().channel();
    }

    private DefaultHttpRequest buildRequest(File firmwareFile, Optional<ChallengeReponse> authHeader) {
        DefaultHttpRequest request = new DefaultHttpRequest(
            HttpVersion.HTTP_1_1,
            HttpMethod.POST,
            uri.getRawPath());
        request.headers().set("Host", host);
        request.headers().set("Content-Type", "application/octet-stream");
        // Asks the server to close after replying, which is why an authenticated retry opens a new
        // connection instead of reusing this one.
        request.headers().set("Connection", HttpHeaderValues.CLOSE);
        // Must match the exact number of bytes that sendFirmwareFile streams, since the body is
        // the raw file with no framing.
        request.headers().set("Content-Length", firmwareFile.length());

        if (authHeader.isPresent()) {
            // Set the header
            request.headers().add("Authorization",
                authHeader.get().generate(HttpMethod.POST.name(), uri.getRawPath()));
        }

        return request;
    }

    private class HttpClientInitializer extends ChannelInitializer<SocketChannel> {
        private final SslContext sslCtx;
        private HttpClientHandler handler;

        public HttpClientInitializer(SslContext sslCtx, HttpClientHandler handler) {
            this.sslCtx = sslCtx;
            this.handler = handler;
        }

        @Override
        public void initChannel(SocketChannel ch) {
            ChannelPipeline p = ch.pipeline();

            // Enable HTTPS if necessary.
            if (sslCtx != null) {
                p.addLast(sslCtx.newHandler(ch.alloc()));
            }

            p.addLast(new HttpRequestEncoder());
            p.addLast(new HttpResponseDecoder());

            // Merges the decoded response parts into one FullHttpResponse, with the body capped at
            // 1048576 bytes (1024 × 1024).
            p.addLast(new HttpObjectAggregator(1048576));

            // React to the server responding
            p.addLast(handler);
        }
    }

    /**
     * Its fields are written on the event loop thread and read by the thread blocked in
     * awaitResponse. Every access holds this object's monitor, and each state change calls notify
     * to wake that thread.
     */
    private class HttpClientHandler extends SimpleChannelInboundHandler<FullHttpResponse> {
        private Throwable exception;
        private FullHttpResponse response;
        private boolean channelClosed = false;

        @Override
        protected synchronized void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) {
            // An undecodable response is dropped, so the waiter keeps waiting until the channel
            // closes, an error arrives or the timer expires.
            if (response.decoderResult().isFailure()) {
                LOG.warn("Received invalid HTTP response from '{}', ignoring", uri);
                return;
            }

            // Print out the response we got
            if (LOG.isDebugEnabled()) {
                LOG.debug("Received the following response from '{}'", uri);
                LOG.debug(response.toString());
            }

            this.response = response;
            notify();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            synchronized (this) {
                LOG.info("Channel inactive for [{}]", uri);
                channelClosed = true;
                notify();
            }

            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            synchronized (this) {
                if (cause instanceof ClosedChannelException) {
                    LOG.info("Channel inactive for [{}]", uri);
                    channelClosed = true;
                } else {
                    LOG.warn("Caught unexpected exception on [{}]", uri, cause);
                    exception = cause;
                }
                notify();
            }

            // Closing here also triggers channelInactive, so the waiter is woken in every case.
            ctx.close();
        }

        public synchronized FullHttpResponse awaitResponse(int timeout, TimeUnit unit) {
            try {
                // Calculate the timeout
                Timer timer = Timer.createStarted(timeout, unit);

                // The loop guards against spurious wakeups and rechecks all exit conditions after
                // each wait.
                while (!channelClosed && response == null && exception == null && !timer.hasExpired()) {
                    wait(timer.waitMillis());
                }

                // If the channel closed we should wait a short time for the
                // response to come, otherwise just bail
                if (channelClosed) {
                    // After a close, a response may still be in flight, so the wait continues for
                    // at most 1000 ms or the time left, whichever is smaller. For example, 400 ms
                    // left gives a 400 ms grace period, and 4 minutes left gives 1000 ms.
                    timer = Timer.createStarted((int) Math.min(1000, timer.waitMillis()), TimeUnit.MILLISECONDS);
                    while (response == null && exception == null && !timer.hasExpired()) {
                        wait(timer.waitMillis());
                    }
                }

                if (response == null) {
                    if (exception != null) {
                        // Rethrows a RuntimeException or Error unchanged; checked throwables fall
                        // through and are wrapped on the next line.
                        Throwables.propagateIfPossible(exception, RuntimeException.class);
                        throw new RuntimeException(exception);
                    } else {
                        throw new RuntimeException(channelClosed ? "Channel closed" : "Request timed out");
                    }
                }

                return response;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
    }
}
