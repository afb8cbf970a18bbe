/*
 * Sends each buffer as one UDP datagram to a fixed target through a DatagramChannel. One
 * constructor opens a unicast channel, optionally binds it to a local address, and connects it to
 * the target. Another reuses a channel that is already bound. A third opens a channel bound to the
 * multicast port with a chosen interface and TTL. Channels this class opens are disconnected and
 * closed by stop. A borrowed channel is left alone.
 */
package com.meldavik.stargate.media.pipeline.transmission;

import com.google.common.base.Throwables;
import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.util.NetworkUtils;
import com.meldavik.vms.util.exceptional.Acceptor;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.exceptional.Transaction;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PortUnreachableException;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.DatagramChannel;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpSink implements Sink {
    private static final Logger LOG = LoggerFactory.getLogger(UdpSink.class);
    /**
     * Runs before the close in stop, so a connected channel drops its peer first.
     */
    private static final Acceptor<DatagramChannel> CHANNEL_DISCONNECT_ACTION = channel -> channel.disconnect();

    private final DatagramChannel channel;
    private final SocketAddress target;
    /**
     * False for a channel lent by a UdpSource, which stays open when this sink stops.
     */
    private final boolean ownsChannel;

    public UdpSink(String host, int port) throws IOException {
        this(host, port, Optional.empty());
    }

    /**
     * Sends from the given local address when present, so the receiver sees packets coming from
     * the address it contacted.
     */
    public UdpSink(String host, int port, Optional<String> localAddress) throws IOException {
        LOG.debug("Sink connecting to {} : {} from {}", host, port, localAddress);
        this.ownsChannel = true;

        // The close action is registered before bind and connect, which are the steps that can
        // throw. tx.end() comes only after every step has passed.
        try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            // SO_REUSEADDR lets this socket share a local address with other sockets, such as
            // those bound to the same fixed port.
            this.channel = DatagramChannel.open().setOption(StandardSocketOptions.SO_REUSEADDR, true);
            tx.registerRollbackAction(Pipeline.CLOSABLE_CLOSE_ACTION, this.channel);
            if (localAddress.isPresent()) {
                // Port 0 lets the operating system choose a free port on the given local address.
                this.channel.bind(new InetSocketAddress(localAddress.get(), 0));
            }
            target = new InetSocketAddress(host, port);
            // Connecting limits the channel to this peer. On a connected channel, an ICMP
            // port-unreachable reply can surface on a later send as the PortUnreachableException
            // handled in writeBuffer.
            channel.connect(target);
            tx.end();
        }
    }

    /**
     * Sends through a channel a UdpSource already bound (e.g. RTCP receiver reports going out from
     * the port the RTCP is received on); the channel is left open when this sink stops.
     */
    public UdpSink(DatagramChannel channel, String host, int port) {
        LOG.debug("Sink sending to {} : {} from {}", host, port, channel);
        // The borrowed channel is used as it stands and is not bound or connected here. Its sends
        // name the target explicitly.
        this.channel = channel;
        this.ownsChannel = false;
        this.target = new InetSocketAddress(host, port);
    }

    public UdpSink(String mcastAddress, int port, int ttl) throws IOException {
        NetworkInterface nic = NetworkUtils.findMulticastInterface(mcastAddress);
        this.ownsChannel = true;

        LOG.debug("Sink sending to {}: {} on {}", mcastAddress, port, nic);

        try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            // The protocol family follows the resolved address: an IPv4 address gives INET and
            // anything else gives INET6, so the multicast options below match the socket.
            ProtocolFamily proto = InetAddress.getByName(mcastAddress) instanceof Inet4Address ? StandardProtocolFamily.INET : StandardProtocolFamily.INET6;
            this.channel = DatagramChannel.open(proto).setOption(StandardSocketOptions.SO_REUSEADDR, true);
            tx.registerRollbackAction(Pipeline.CLOSABLE_CLOSE_ACTION, this.channel);
            // The channel binds the wildcard address on the same port as the group.
            // IP_MULTICAST_IF selects the outgoing interface and IP_MULTICAST_TTL limits how many
            // hops the packets travel.
            this.channel.bind(new InetSocketAddress(port)).setOption(StandardSocketOptions.IP_MULTICAST_IF, nic).setOption(StandardSocketOptions.IP_MULTICAST_TTL, ttl);
            tx.end();
        }

        // This channel is never connected, so each send names the group address and port.
        target = new InetSocketAddress(mcastAddress, port);
    }

    public boolean writeBuffer(WrappedBuffer buf) {
        try {
            // An empty buffer is logged and skipped, but the call still reports success.
            if (buf.getBufferForRead().readableBytes() < 1) {
                LOG.debug("Received empty buffer!");
            } else if (channel.send(buf.getBufferForRead().nioBuffer(), target) < 1) {
                LOG.warn("Failed to send data to {}", target);
            }

            return true;
        } catch (ClosedByInterruptException expected) {
            LOG.debug("Sink is shutting down");

            return false;
        } catch (PortUnreachableException ex) {
            LOG.debug("Client seems to have disconnected.");
            throw new PipelineException(PipelineException.Severity.DEBUG, ex, "Udp target is unreachable");
        } catch (IOException ex) {
            LOG.warn("Caught an error trying to send buffer:", ex);
            // Any other I/O error is rethrown unchecked.
            throw Throwables.propagate(ex);
        }
    }

    public void stop() {
        // A borrowed channel stays open for the source that lent it.
        if (!ownsChannel) {
            return;
        }
        try {
            // Disconnects and then closes the channel. An IOException from these steps is caught
            // below and only logged, so stop does not throw it.
            Suppressor.start().doSuppressed(channel, CHANNEL_DISCONNECT_ACTION)
                    .doSuppressed(channel, Pipeline.CLOSABLE_CLOSE_ACTION)
                    .check(IOException.class).finish();
        } catch (IOException ex) {
            LOG.warn("Caught exception while stopping:", ex);
        }
    }
}
