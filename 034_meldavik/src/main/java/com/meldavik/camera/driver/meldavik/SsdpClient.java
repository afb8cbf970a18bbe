package com.meldavik.camera.driver.meldavik;

import com.meldavik.vms.discovery.ssdp.SsdpMessage;
import com.meldavik.vms.util.network.NetworkUtil;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Asks one device, by a unicast SSDP search for its root device, where its device description (DDF) is.
 */
public class SsdpClient implements Closeable {
    private static final int SSDP_PORT = 1900;

    private final DatagramSocket socket;

    public SsdpClient() throws IOException {
        this.socket = new DatagramSocket();
    }

    /**
     * @return the LOCATION the device answered with, or empty when it gives no usable answer within the timeout
     */
    public Optional<URI> getDdfLocation(InetAddress address, int timeoutSeconds) throws IOException {
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "ST: upnp:rootdevice\r\n"
                + "HOST: " + NetworkUtil.getUriSafeHostAddress(address) + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 0\r\n\r\n";
        byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, address, SSDP_PORT));

        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        byte[] buffer = new byte[8192];
        while (true) {
            long remainingMillis = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (remainingMillis <= 0) {
                return Optional.empty();
            }
            socket.setSoTimeout((int) remainingMillis);
            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(response);
            } catch (SocketTimeoutException ex) {
                return Optional.empty();
            }
            if (!address.equals(response.getAddress())) {
                continue;
            }
            SsdpMessage message = SsdpMessage.parseMessage(
                    new String(response.getData(), response.getOffset(), response.getLength(), StandardCharsets.UTF_8));
            if (message != null && message.getLocation() != null) {
                return Optional.of(message.getLocation());
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
