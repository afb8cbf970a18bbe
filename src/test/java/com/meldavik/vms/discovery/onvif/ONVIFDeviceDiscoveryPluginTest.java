package com.meldavik.vms.discovery.onvif;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldavik.camera.driver.api.DiscoveredDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * WS-Discovery against a local UDP peer: the probe's answer becomes a device with its XAddrs and
 * scopes, and an answer to some other probe (other RelatesTo) is ignored.
 */
class ONVIFDeviceDiscoveryPluginTest {

    @Test
    void probeMatchOfThisProbeGivesXAddrsAndScopes() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        try (DatagramSocket camera = new DatagramSocket(0, local)) {
            Thread t = new Thread(() -> answer(camera));
            t.setDaemon(true);
            t.start();

            List<DiscoveredDevice> devices = new ONVIFDeviceDiscoveryPlugin(local)
                    .discoverDevicesAtIP(local, Optional.of(camera.getLocalPort()), 3, TimeUnit.SECONDS);

            assertEquals(1, devices.size());
            ONVIFDiscoveredDeviceInfo info = (ONVIFDiscoveredDeviceInfo) devices.get(0);
            assertEquals(DiscoveredDevice.DiscoveryProtocolType.ONVIF_WS_DISCOVERY, info.getDiscoveryProtocol());
            assertEquals(Arrays.asList(URI.create("http://127.0.0.1/onvif/device_service"),
                    URI.create("http://10.0.0.5:8080/onvif/device_service")), info.getXAddrs());
            assertEquals(Arrays.asList(URI.create("onvif://www.onvif.org/name/Lobby"),
                    URI.create("onvif://www.onvif.org/type/video_encoder")), info.getScopes().get());
        }
    }

    private static void answer(DatagramSocket camera) {
        try {
            byte[] buf = new byte[65535];
            DatagramPacket probe = new DatagramPacket(buf, buf.length);
            camera.receive(probe);
            String text = new String(probe.getData(), 0, probe.getLength(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("<a:MessageID>([^<]+)</a:MessageID>").matcher(text);
            m.find();
            send(camera, probe, match("uuid:some-other-probe", "http://10.9.9.9/onvif/device_service", ""));
            send(camera, probe, match(m.group(1),
                    "http://127.0.0.1/onvif/device_service http://10.0.0.5:8080/onvif/device_service",
                    "onvif://www.onvif.org/name/Lobby onvif://www.onvif.org/type/video_encoder"));
        } catch (Exception e) {
            // the test fails on the missing answer
        }
    }

    private static void send(DatagramSocket camera, DatagramPacket probe, String message) throws Exception {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        camera.send(new DatagramPacket(bytes, bytes.length, probe.getSocketAddress()));
    }

    private static String match(String relatesTo, String xAddrs, String scopes) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\">"
                + "<SOAP-ENV:Header><wsa:RelatesTo>" + relatesTo + "</wsa:RelatesTo></SOAP-ENV:Header>"
                + "<SOAP-ENV:Body><d:ProbeMatches><d:ProbeMatch>"
                + "<wsa:EndpointReference><wsa:Address>urn:uuid:1</wsa:Address></wsa:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>" + scopes + "</d:Scopes>"
                + "<d:XAddrs>" + xAddrs + "</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion>"
                + "</d:ProbeMatch></d:ProbeMatches></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }
}
