// Stand-in for a camera's WS-Discovery responder (part of the camera stand-in, see
// CameraStandIn): answers a Probe for NetworkVideoTransmitter devices, sent to its address or to
// the WS-Discovery multicast group, with a ProbeMatch that gives its ONVIF device service address.

package com.meldavik.stubs.camera;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class WsDiscovery {
    private static final String WSD_NS = "http://schemas.xmlsoap.org/ws/2005/04/discovery";
    private static final String WSA_NS = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    private static final String GROUP = "239.255.255.250";

    private final CameraStandIn camera;
    private final DatagramSocket unicast;
    private MulticastSocket multicast;

    WsDiscovery(CameraStandIn camera, InetAddress address, int port) throws IOException {
        this.camera = camera;
        unicast = new DatagramSocket(new InetSocketAddress(address, port));
        try {
            multicast = new MulticastSocket(null);
            multicast.setReuseAddress(true);
            multicast.bind(new InetSocketAddress(InetAddress.getByName(GROUP), port));
            multicast.joinGroup(new InetSocketAddress(InetAddress.getByName(GROUP), port),
                    NetworkInterface.getByInetAddress(address));
        } catch (IOException | RuntimeException e) {
            // no multicast on this interface: directed probes are still answered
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
            byte[] buf = new byte[65536];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    socket.receive(p);
                    String answer = answer(p.getData(), p.getOffset(), p.getLength());
                    if (answer != null) {
                        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                        unicast.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed, or a bad packet
                }
            }
        }, "ws-discovery");
        t.setDaemon(true);
        t.start();
    }

    /** The ProbeMatches for a Probe that this camera matches, else null. */
    private String answer(byte[] data, int offset, int length) {
        Document doc;
        try {
            doc = SoapStandIn.builder().parse(new ByteArrayInputStream(data, offset, length));
        } catch (Exception e) {
            return null;
        }
        NodeList probes = doc.getElementsByTagNameNS(WSD_NS, "Probe");
        if (probes.getLength() == 0) {
            return null;
        }
        NodeList types = ((Element) probes.item(0)).getElementsByTagNameNS(WSD_NS, "Types");
        String wanted = types.getLength() == 0 ? "" : types.item(0).getTextContent().trim();
        if (!wanted.isEmpty() && !wanted.endsWith("NetworkVideoTransmitter") && !wanted.endsWith(":Device")) {
            return null;
        }
        NodeList ids = doc.getElementsByTagNameNS(WSA_NS, "MessageID");
        String relatesTo = ids.getLength() == 0 ? "" : ids.item(0).getTextContent().trim();
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"" + WSA_NS + "\""
                + " xmlns:d=\"" + WSD_NS + "\" xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<s:Header><a:MessageID>uuid:" + UUID.randomUUID() + "</a:MessageID>"
                + "<a:RelatesTo>" + relatesTo + "</a:RelatesTo>"
                + "<a:To>" + WSA_NS + "/role/anonymous</a:To>"
                + "<a:Action>" + WSD_NS + "/ProbeMatches</a:Action></s:Header>"
                + "<s:Body><d:ProbeMatches><d:ProbeMatch>"
                + "<a:EndpointReference><a:Address>urn:uuid:" + camera.uuid() + "</a:Address></a:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/type/ptz"
                + " onvif://www.onvif.org/Profile/Streaming onvif://www.onvif.org/Profile/G"
                + " onvif://www.onvif.org/hardware/SC-100 onvif://www.onvif.org/manufacturer/" + camera.manufacturer()
                + " onvif://www.onvif.org/name/StandInCamera</d:Scopes>"
                + "<d:XAddrs>" + camera.httpUri("/onvif/device_service") + "</d:XAddrs>"
                + "<d:MetadataVersion>1</d:MetadataVersion>"
                + "</d:ProbeMatch></d:ProbeMatches></s:Body></s:Envelope>";
    }
}
