/*
 * Wraps a Hazelcast socket channel so that outgoing bytes are encrypted and incoming bytes are
 * decrypted by one SSLEngine. The first read or write runs a handshake under a shared lock,
 * waiting on a private Selector with a timeout whenever the engine needs more peer data. After
 * that, writes wrap caller bytes into netOutBuffer and flush them to the channel, and reads unwrap
 * netInBuffer into appInBuffer and copy the result out. Both network buffers stay in fill mode
 * between calls (flip before use, compact after), while appInBuffer stays in drain mode so
 * leftover decrypted bytes survive until a later read takes them.
 */
package com.meldavik.vms.cluster.hazelcast.ssl;

import com.google.common.base.Preconditions;
import com.hazelcast.nio.tcp.DefaultSocketChannelWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for encrypted communication for Hazelcast.
 * Packet read and write wrap the default socket channel and add encryption/decryption through an {@link SSLEngine}.
 * When the peer closes the connection, read returns -1.
 */
public class SslSocketChannelWrapper extends DefaultSocketChannelWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(SslSocketChannelWrapper.class);

    /**
     * Guards the handshake and every engine wrap/unwrap, so a reading thread and a writing thread
     * never drive the SSLEngine at the same time.
     */
    private final Object lock = new Object();

    /**
     * Holds decrypted bytes; outside a read it is flipped, so hasRemaining() means plaintext that
     * has not yet been handed to a caller.
     */
    private final ByteBuffer appInBuffer;
    /**
     * Zero-length source for wrap calls that should only produce handshake or close records.
     */
    private final ByteBuffer emptyBuffer;
    /**
     * Sized to the session packet size so one full TLS record fits; any encrypted bytes the
     * channel did not accept stay at the front after compact().
     */
    private final ByteBuffer netOutBuffer;
    private final ByteBuffer netInBuffer;

    private final SSLEngine sslEngine;
    /**
     * Milliseconds passed to Selector.select while waiting for handshake data; a wait that selects
     * nothing fails the handshake.
     */
    private final int handshakeTimeout;

    /**
     * Volatile so the unlocked check in read and write sees a finished handshake; handshake()
     * checks it again under the lock.
     */
    private volatile boolean handshakeCompleted;

    public SslSocketChannelWrapper(SSLContext sslContext, SSLParameters sslParams,
            int handshakeTimeout, SocketChannel sc, boolean client) throws Exception {

        super(sc);

        Preconditions.checkNotNull(sslContext, "SSL context is null");
        Preconditions.checkNotNull(sc, "Socket channel is null");
        // The remote address is needed below to give the engine the peer host and port.
        Preconditions.checkNotNull(socketChannel.getRemoteAddress(), "SocketChannel remote address is null");

        this.handshakeTimeout = handshakeTimeout;

        // remote host and port will be set in SSLEngine
        String remoteHost = ((InetSocketAddress) socketChannel.getRemoteAddress()).getAddress().
                getHostAddress();
        int remotePort = ((InetSocketAddress) socketChannel.getRemoteAddress()).getPort();
        this.sslEngine = sslContext.createSSLEngine(remoteHost, remotePort);
        Preconditions.checkNotNull(sslEngine, "SSL engine is null");

        // Decides which side sends the first handshake message; the two peers must pass opposite
        // values.
        this.sslEngine.setUseClientMode(client);
        this.sslEngine.setEnableSessionCreation(true);
        this.sslEngine.setSSLParameters(sslParams);

        SSLSession session = sslEngine.getSession();
        Preconditions.checkNotNull(session, "SSL session is null");

        // Buffer sizes are read from the session before any handshake, using the engine's
        // advertised maximums.
        this.appInBuffer = ByteBuffer.allocate(session.getApplicationBufferSize());
        this.emptyBuffer = ByteBuffer.allocate(0);

        int netBufferMax = session.getPacketBufferSize();
        this.netOutBuffer = ByteBuffer.allocate(netBufferMax);
        this.netInBuffer = ByteBuffer.allocate(netBufferMax);

    }

    private void handshake() throws IOException {

        // Double-checked: a second thread that blocked on the lock returns here once the first one
        // has finished the handshake.
        synchronized (lock) {
            if (handshakeCompleted) {
                LOG.debug("Handshake already completed...");
                return;
            }

            try (Selector selector = Selector.open()) {
                // The temporary selector is closed by try-with-resources, which also cancels this
                // registration; register requires the channel to be in non-blocking mode.
                socketChannel.register(selector, SelectionKey.OP_READ);
                doHandshake(selector);
            }
        }
    }

    private void doHandshake(Selector selector) throws IOException {
        LOG.info("Starting SSL handshake {} -> {}",
            socketChannel.getLocalAddress(), socketChannel.getRemoteAddress());
        this.sslEngine.beginHandshake();

        SSLEngineResult.HandshakeStatus handshakeStatus = this.sslEngine.getHandshakeStatus();
        while (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED &&
                    handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
            LOG.debug("Handshake status {}", handshakeStatus);
            // Unwraps whatever is already buffered first; it waits for and reads more bytes only
            // while the engine both still needs to unwrap and reports an underflow.
            if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                SSLEngineResult result;
                while (true) {
                    // The flip/compact pair keeps a partial record at the front of netInBuffer for
                    // the next unwrap or read.
                    netInBuffer.flip();
                    result = this.sslEngine.unwrap(netInBuffer, appInBuffer);
                    netInBuffer.compact();
                    handshakeStatus = result.getHandshakeStatus();
                    if (handshakeStatus != SSLEngineResult.HandshakeStatus.NEED_UNWRAP ||
                            result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        break;
                    }
                    // not enough data for the engine yet, wait for more from the peer
                    LOG.debug("Waiting for SSL handshake data from peer");
                    if (selector.select(handshakeTimeout) == 0) {
                        throw new SSLHandshakeException("Timed out while waiting for data from peer");
                    }
                    // Clears the ready key so the next select reports only new readiness.
                    selector.selectedKeys().clear();
                    if (socketChannel.read(netInBuffer) < 0) {
                        throw new SSLHandshakeException("Peer closed connection during handshake");
                    }
                    LOG.debug("Received SSL handshake data from peer");
                }
                LOG.debug("Done UNWRAP");
            } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                // Wrapping an empty source makes the engine emit only its own handshake records.
                emptyBuffer.clear();
                SSLEngineResult result = this.sslEngine.wrap(emptyBuffer, netOutBuffer);
                handshakeStatus = result.getHandshakeStatus();
                netOutBuffer.flip();
                socketChannel.write(netOutBuffer);
                netOutBuffer.compact();
                LOG.debug("Done WRAP");
            } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                while (true) {
                    Runnable task;
                    // Delegated tasks run synchronously on this thread; afterwards the status must
                    // be read from the engine because tasks return none.
                    if ((task = sslEngine.getDelegatedTask()) == null) {
                        break;
                    }
                    LOG.debug("Running handshake tasks");
                    task.run();
                }
                handshakeStatus = this.sslEngine.getHandshakeStatus();
                LOG.debug("Done TASK");
            }
        }

        // The loop also ends on NOT_HANDSHAKING, but only FINISHED counts as success.
        if (handshakeStatus != SSLEngineResult.HandshakeStatus.FINISHED) {
            throw new SSLHandshakeException("SSL handshake failed");
        } else {
            LOG.info("SSL Handshake completed {} -> {}",
                socketChannel.getLocalAddress(), socketChannel.getRemoteAddress());
            // Puts appInBuffer into drain mode, so application data unwrapped during the handshake
            // is returned by the first read.
            this.appInBuffer.flip();
            handshakeCompleted = true;
        }
    }

    /**
     * Returns plaintext bytes consumed from input, not the number of encrypted bytes written.
     */
    public int write(ByteBuffer input) throws IOException {
        if (!handshakeCompleted) {
            handshake();
        }
        return writeInternal(input);
    }

    /**
     * Wraps one record per pass and stops as soon as the channel accepts zero bytes, so the caller
     * can see fewer bytes consumed than it offered.
     */
    private int writeInternal(ByteBuffer input) throws IOException {
        int bytesConsumed = 0;
        while (input.hasRemaining()) {
            SSLEngineResult result;
            synchronized (lock) {
                result = this.sslEngine.wrap(input, this.netOutBuffer);
            }
            this.netOutBuffer.flip();
            int writeResult = socketChannel.write(this.netOutBuffer);
            this.netOutBuffer.compact();
            bytesConsumed += result.bytesConsumed();
            if (writeResult == 0) {
                break;
            }
        }
        return bytesConsumed;
    }

    /**
     * Returns buffered plaintext first; otherwise it unwraps, returning the bytes copied, 0 when
     * no full record and no socket data are available, or -1 when the peer has closed.
     */
    public int read(ByteBuffer output) throws IOException {
        if (!handshakeCompleted) {
            handshake();
        }

        if (this.appInBuffer.hasRemaining()) {
            return copyAsMuchAsPossible(this.appInBuffer, output);
        }

        this.appInBuffer.clear();

        int bytesRead;
        do {
            SSLEngineResult result;
            this.netInBuffer.flip();
            synchronized (lock) {
                result = sslEngine.unwrap(this.netInBuffer, this.appInBuffer);
            }
            this.netInBuffer.compact();
            // CLOSED with nothing produced means the peer ended the TLS session, so end of stream
            // is reported.
            if (result.getStatus() == SSLEngineResult.Status.CLOSED && result.bytesProduced() == 0) {
                this.appInBuffer.flip();
                return -1;
            }
            // Any status other than underflow hands out what was produced, which can be zero
            // bytes.
            if (result.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                this.appInBuffer.flip();
                return copyAsMuchAsPossible(this.appInBuffer, output);
            }
            bytesRead = socketChannel.read(netInBuffer);
            if (bytesRead == 0) {
                // Flipping the cleared buffer leaves it empty, so the next read does not treat it
                // as holding data.
                this.appInBuffer.flip();
                return 0;
            }
        } while(bytesRead >= 0);

        LOG.info("Connection closed by peer");

        return -1;
    }

    @Override
    public void closeOutbound() throws IOException {
        super.closeOutbound();
        // Closes the engine's outbound side after the underlying channel's own outbound close;
        // failures in the final flush are only logged.
        this.sslEngine.closeOutbound();
        try {
            writeInternal(this.emptyBuffer);
        } catch (Exception ex) {
            LOG.debug("Ignored exception at close outbound", ex);
        }
    }

    public void close() throws IOException {
        this.socketChannel.close();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SslSocketChannelWrapper{");
        sb.append("socketChannel=").append(this.socketChannel);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Copies min(dest.remaining, src.remaining) bytes through a duplicate with a shortened limit,
     * leaving src's limit intact; for example, 10 bytes into 4 free copies 4 and leaves 6 in src
     * for the next read.
     */
    private static int copyAsMuchAsPossible(ByteBuffer src, ByteBuffer dest) {
        final int bytesToCopy = Math.min(dest.remaining(), src.remaining());
        if (bytesToCopy > 0) {
            final ByteBuffer dup = src.duplicate();
            dup.limit(src.position() + bytesToCopy);
            dest.put(dup);
            src.position(src.position() + bytesToCopy);
        }
        return bytesToCopy;
    }
}
