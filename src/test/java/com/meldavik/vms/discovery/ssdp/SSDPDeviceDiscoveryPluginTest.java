package com.meldavik.vms.discovery.ssdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.DiscoveredDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * SSDP M-SEARCH to one address against a local UDP peer: a packet that is no SSDP answer is
 * skipped, the answer's LOCATION becomes the device.
 */
class SSDPDeviceDiscoveryPluginTest {

    @Test
    void unicastSearchSkipsNoiseAndReturnsTheLocation() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        AtomicReference<String> request = new AtomicReference<>();
        try (DatagramSocket device = new DatagramSocket(0, local)) {
            Thread t = new Thread(() -> {
                try {
                    byte[] buf = new byte[65535];
                    DatagramPacket search = new DatagramPacket(buf, buf.length);
                    device.receive(search);
                    request.set(new String(search.getData(), 0, search.getLength(), StandardCharsets.UTF_8));
                    send(device, search, "garbage\r\n\r\n");
                    send(device, search, "HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\n"
                            + "LOCATION: http://127.0.0.1:8080/ddf\r\n\r\n");
                } catch (Exception e) {
                    // the test fails on the missing answer
                }
            });
            t.setDaemon(true);
            t.start();

            List<DiscoveredDevice> devices = new SSDPDeviceDiscoveryPlugin(local)
                    .discoverDevicesAtIP(local, Optional.of(device.getLocalPort()), 3, TimeUnit.SECONDS);

            assertEquals(1, devices.size());
            SSDPDiscoveredDeviceInfo info = (SSDPDiscoveredDeviceInfo) devices.get(0);
            assertEquals(DiscoveredDevice.DiscoveryProtocolType.SSDP, info.getDiscoveryProtocol());
            assertEquals(URI.create("http://127.0.0.1:8080/ddf"), info.getLocation());
            assertEquals(Optional.of(8080), info.getPort());
            assertEquals(local, info.getHost().toAddress());
        }
        String search = request.get();
        assertTrue(search.startsWith("M-SEARCH * HTTP/1.1\r\n"), search);
        assertTrue(search.contains("ST: upnp:rootdevice\r\n"), search);
        // a unicast search waits for no random delay
        assertTrue(search.endsWith("MX: 0\r\n\r\n"), search);
    }

    @Test
    void silentAddressGivesNoDeviceAfterTheTimeout() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket silent = new DatagramSocket(0, local)) {
            long start = System.nanoTime();
            List<DiscoveredDevice> devices = new SSDPDeviceDiscoveryPlugin(local)
                    .discoverDevicesAtIP(local, Optional.of(silent.getLocalPort()), 300, TimeUnit.MILLISECONDS);
            assertTrue(devices.isEmpty());
            assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 250);
        }
    }

    private static void send(DatagramSocket socket, DatagramPacket to, String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(bytes, bytes.length, to.getSocketAddress()));
    }
}
