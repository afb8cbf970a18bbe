// Stand-in for the own-brand camera's SSDP responder (part of the camera stand-in, see
// CameraStandIn, with brand=meldavik): answers an M-SEARCH for its root device (ssdp:all,
// upnp:rootdevice, its device type or its uuid), sent to its address or to the SSDP multicast
// group, with the LOCATION of its device description (/Device.xml) and its USN.

package com.meldavik.stubs.camera;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Ssdp {
    private static final String GROUP = "239.255.255.250";

    private final CameraStandIn camera;
    private final DatagramSocket unicast;
    private MulticastSocket multicast;

    Ssdp(CameraStandIn camera, InetAddress address, int port) throws IOException {
        this.camera = camera;
        unicast = new DatagramSocket(null);
        unicast.setReuseAddress(true);
        unicast.bind(new InetSocketAddress(address, port));
        try {
            multicast = new MulticastSocket(null);
            multicast.setReuseAddress(true);
            multicast.bind(new InetSocketAddress(InetAddress.getByName(GROUP), port));
            multicast.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), port),
                    NetworkInterface.getByInetAddress(address));
        } catch (IOException | RuntimeException e) {
            // no multicast on this interface: searches sent to its address are still answered
            if (multicast != null) {
                multicast.close();
            }
            multicast = null;
        }
    }

    void start() {
        listen(unicast);
        if (multicast != null) {
            listen(multicast);
        }
    }

    void stop() {
        unicast.close();
        if (multicast != null) {
            multicast.close();
        }
    }

    private void listen(DatagramSocket socket) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String answer = answer(new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.UTF_8));
                    if (answer != null) {
                        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                        unicast.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed, or a bad packet
                }
            }
        }, "ssdp");
        t.setDaemon(true);
        t.start();
    }

    /** The search response for an M-SEARCH that this camera's root device matches, else null. */
    private String answer(String request) {
        String[] lines = request.split("\r?\n");
        if (!lines[0].trim().equals("M-SEARCH * HTTP/1.1")) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toUpperCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        String udn = "uuid:" + camera.uuid();
        String st = headers.getOrDefault("ST", "");
        if (!"\"ssdp:discover\"".equals(headers.get("MAN"))) {
            return null;
        }
        if (st.equals("ssdp:all")) {
            st = "upnp:rootdevice";
        } else if (!st.equals("upnp:rootdevice") && !st.equals(udn) && !st.equals(OwnBrandApi.ROOT_DEVICE_TYPE)) {
            return null;
        }
        return "HTTP/1.1 200 OK\r\n"
                + "CACHE-CONTROL: max-age=1800\r\n"
                + "EXT:\r\n"
                + "LOCATION: " + camera.httpUri("/Device.xml") + "\r\n"
                + "SERVER: Linux UPnP/1.0 StandInCamera/1.0\r\n"
                + "ST: " + st + "\r\n"
                + "USN: " + (st.equals(udn) ? udn : udn + "::" + st) + "\r\n\r\n";
    }
}
