package com.meldavik.vms.discovery.common;

import com.google.common.net.InetAddresses;
import com.meldavik.camera.driver.api.DiscoveredDevice;
import com.meldavik.vms.discovery.api.DeviceDiscoveryPlugin;
import com.meldavik.vms.discovery.api.DiscoveredDeviceCallback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UDP part shared by the request/response discovery protocols: sends a request built by the
 * plugin to the multicast group (or one address) from the local address, and hands every answer
 * received before the timeout to the plugin to parse.
 */
public abstract class BaseDeviceDiscoveryPlugin implements DeviceDiscoveryPlugin {

    private static final Logger LOG = LoggerFactory.getLogger(BaseDeviceDiscoveryPlugin.class);

    /** The multicast group SSDP and WS-Discovery use on IPv4. */
    protected static final InetAddress DISCOVERY_V4_MULTICAST_ADDRESS = InetAddresses.forString("239.255.255.250");
    /** The link-local multicast group SSDP and WS-Discovery use on IPv6. */
    protected static final InetAddress DISCOVERY_V6_MULTICAST_ADDRESS = InetAddresses.forString("ff02::c");
    /** The IPv4 limited broadcast address. */
    protected static final InetAddress IPV4_LAN_BROADCAST_IP = InetAddresses.forString("255.255.255.255");

    private static final int MAX_DATAGRAM_SIZE = 65535;
    private static final int MULTICAST_TTL = 4;

    /**
     * What a plugin keeps about one search (for example the id of its request), set while the
     * request is built and handed back with each answer.
     */
    public interface DiscoveryContext {
    }

    private final Supplier<InetAddress> localAddressSupplier;
    private volatile boolean initialized;

    protected BaseDeviceDiscoveryPlugin(Supplier<InetAddress> localAddressSupplier) {
        this.localAddressSupplier = localAddressSupplier;
    }

    /**
     * Prepares the plugin before its first search; a search is refused while this returns false.
     */
    protected abstract boolean initialize();

    protected abstract String createMulticastRequestMessage(InetAddress targetAddress, long timeoutMillis,
            AtomicReference<DiscoveryContext> contextReference);

    protected abstract String createUnicastRequestMessage(InetAddress ip, AtomicReference<DiscoveryContext> contextReference);

    protected abstract InetSocketAddress getMulticastTargetAddress(boolean preferIpv4);

    protected abstract int getUnicastTargetPort();

    /**
     * Parses one answer; null or empty when it is no usable answer.
     */
    protected abstract List<DiscoveredDevice> processResponse(InetAddress senderIp, byte[] responseBytes, int offset,
            int length, DiscoveryContext context);

    /**
     * Called with every answer received, before it is parsed; does nothing unless a plugin records
     * the exchange.
     */
    protected void captureResponse(InetSocketAddress senderAddress, byte[] responseBytes, String discoveryMessage) {
    }

    protected InetAddress getLocalAddress() {
        return localAddressSupplier.get();
    }

    private synchronized boolean ensureInitialized() {
        if (!initialized) {
            initialized = initialize();
        }
        return initialized;
    }

    @Override
    public void discoverDevices(long timeout, TimeUnit unit, DiscoveredDeviceCallback callback) {
        if (!ensureInitialized()) {
            callback.discoveryComplete(false, getName() + " could not be initialized");
            return;
        }
        long timeoutMillis = unit.toMillis(timeout);
        try {
            InetAddress localAddress = getLocalAddress();
            InetSocketAddress target = getMulticastTargetAddress(localAddress instanceof Inet4Address);
            AtomicReference<DiscoveryContext> context = new AtomicReference<>();
            String message = createMulticastRequestMessage(target.getAddress(), timeoutMillis, context);
            try (MulticastSocket socket = new MulticastSocket(new InetSocketAddress(localAddress, 0))) {
                socket.setTimeToLive(MULTICAST_TTL);
                send(socket, message, target);
                receive(socket, message, timeoutMillis, null, context.get(), devices -> {
                    callback.processDiscoveredDevices(devices);
                    return false;
                });
            }
        } catch (IOException | RuntimeException e) {
            LOG.warn("{} failed", getName(), e);
            callback.discoveryComplete(false, e.getMessage());
            return;
        }
        callback.discoveryComplete(true, null);
    }

    @Override
    public List<DiscoveredDevice> discoverDevicesAtIP(InetAddress ip, Optional<Integer> port, long timeout, TimeUnit unit) {
        if (!ensureInitialized()) {
            return Collections.emptyList();
        }
        List<DiscoveredDevice> found = new ArrayList<>();
        try {
            AtomicReference<DiscoveryContext> context = new AtomicReference<>();
            String message = createUnicastRequestMessage(ip, context);
            InetSocketAddress target = new InetSocketAddress(ip, port.orElse(getUnicastTargetPort()));
            try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(getLocalAddress(), 0))) {
                send(socket, message, target);
                // The search ends with the first usable answer of the address asked.
                receive(socket, message, unit.toMillis(timeout), ip, context.get(), devices -> {
                    found.addAll(devices);
                    return true;
                });
            }
        } catch (IOException | RuntimeException e) {
            LOG.debug("{} at {} failed", getName(), ip, e);
        }
        return found;
    }

    private static void send(DatagramSocket socket, String message, InetSocketAddress target) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, target));
    }

    private interface AnswerHandler {
        /** Takes the devices of one answer; true ends the search. */
        boolean accept(List<DiscoveredDevice> devices);
    }

    private void receive(DatagramSocket socket, String message, long timeoutMillis, InetAddress onlyFrom,
            DiscoveryContext context, AnswerHandler handler) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        byte[] buffer = new byte[MAX_DATAGRAM_SIZE];
        while (true) {
            long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remaining <= 0) {
                return;
            }
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, remaining));
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                return;
            }
            InetAddress sender = packet.getAddress();
            if (onlyFrom != null && !onlyFrom.equals(sender)) {
                continue;
            }
            byte[] bytes = java.util.Arrays.copyOfRange(packet.getData(), packet.getOffset(),
                    packet.getOffset() + packet.getLength());
            captureResponse(new InetSocketAddress(sender, packet.getPort()), bytes, message);
            List<DiscoveredDevice> devices;
            try {
                devices = processResponse(sender, bytes, 0, bytes.length, context);
            } catch (RuntimeException e) {
                LOG.debug("{} ignored an answer from {}", getName(), sender, e);
                continue;
            }
            if (devices != null && !devices.isEmpty() && handler.accept(devices)) {
                return;
            }
        }
    }
}
