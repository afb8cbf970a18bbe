package com.meldavik.vms.discovery.ssdp.responder;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.vms.business.api.HttpConfig;
import com.meldavik.vms.business.api.InterfaceConfig;
import com.meldavik.vms.business.api.ProductInformation;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SSDP responder of a VxS bound to loopback: it answers an M-SEARCH for the root device or for
 * a registered device type with the LOCATION of the registered description, and stays silent for
 * other types and for requests that are no ssdp:discover.
 */
class SsdpSearchResponderTest {

    private static final String VXS_TYPE = "urn:schemas-meldavik-com:device:VxStorage:1";

    private static SsdpSearchResponder responder;

    @BeforeAll
    static void start() {
        ProductInformation product = new ProductInformation() {
            public String getModelName() {
                return "VxS";
            }

            public String getName() {
                return "recorder";
            }

            public ProductType getProductType() {
                return ProductType.VXS;
            }

            public String getVersion() {
                return "1";
            }

            public String getDeviceId() {
                return "uuid:vxs-1";
            }
        };
        HttpConfig http = new HttpConfig() {
            public int getHttpPort() {
                return 8080;
            }

            public int getHttpsPort() {
                return 8443;
            }

            public boolean isHttpsEnabled() {
                return true;
            }
        };
        InterfaceConfig loopback = () -> Optional.of("127.0.0.1");
        responder = new SsdpSearchResponder(product, http, loopback);
        responder.registerDevice(VXS_TYPE, "/ddf", "uuid:vxs-1");
        responder.start();
    }

    @AfterAll
    static void stop() {
        responder.stop();
    }

    /**
     * Sends a request from a fresh port (the responder answers a sender at most once per five
     * seconds), up to the given number of times, and returns the first answer, or null.
     */
    private static String search(String man, String searchTarget, int attempts) throws Exception {
        try (DatagramSocket client = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
            client.setSoTimeout(1500);
            String request = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: " + man
                    + "\r\nMX: 1\r\nST: " + searchTarget + "\r\n\r\n";
            byte[] bytes = request.getBytes(StandardCharsets.UTF_8);
            for (int attempt = 0; attempt < attempts; attempt++) {
                client.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), 1900));
                byte[] buffer = new byte[1024];
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    client.receive(answer);
                    return new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException e) {
                    // no answer to this attempt
                }
            }
            return null;
        }
    }

    @Test
    void answersRootDeviceAndRegisteredTypeSearchesWithTheDescriptionLocation() throws Exception {
        // The listener may still be starting, so the first search is repeated.
        String root = search("\"ssdp:discover\"", "upnp:rootdevice", 3);
        assertTrue(root != null && root.startsWith("HTTP/1.1 200 OK\r\n"), String.valueOf(root));
        assertTrue(root.contains("LOCATION: https://127.0.0.1:8443/ddf\r\n"), root);
        assertTrue(root.contains("USN: uuid:vxs-1::upnp:rootdevice\r\n"), root);

        String typed = search("\"ssdp:discover\"", VXS_TYPE, 1);
        assertTrue(typed != null && typed.contains("ST: " + VXS_TYPE + "\r\n"), String.valueOf(typed));
        assertTrue(typed.contains("USN: uuid:vxs-1::" + VXS_TYPE + "\r\n"), typed);
    }

    @Test
    void ignoresOtherTypesAndRequestsThatAreNoDiscover() throws Exception {
        // Listening: a root device search is answered.
        assertTrue(search("\"ssdp:discover\"", "upnp:rootdevice", 3) != null);
        assertNull(search("\"ssdp:discover\"", "urn:schemas-upnp-org:device:MediaServer:1", 1));
        assertNull(search("\"ssdp:alive\"", "upnp:rootdevice", 1));
    }
}
