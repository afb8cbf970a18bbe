package com.meldavik.camera.driver.generic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.ImmutableSet;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.exception.UnAuthorizedException;
import com.meldavik.camera.driver.capture.Message;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.http.jpeg.JpegVideoDataSource;
import com.meldavik.vms.util.IdUtil;
import com.meldavik.vms.util.network.Host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The generic URI driver against a small local RTSP peer that insists on Digest authentication:
 * the driver's RTSP client answers the challenge, reads the session description and turns each
 * track into a device; a wrong password ends as UnAuthorizedException. An HTTP JPEG endpoint that
 * asks for credentials is tried with them.
 */
class GenericUriDeviceDriverTest {

    private static final String USER = "admin";
    private static final String PASSWORD = "secret";
    private static final String REALM = "cam";
    private static final String NONCE = "4f1a2b";

    private RtspPeer peer;

    @Test
    void aCapturedMessageKeepsItsHeadersWhenItsBuilderIsReused() {
        Message.Builder builder = Message.builder().addHeaders("SOAPAction", "GetProfiles");
        Message first = builder.build();
        builder.clearHeaders().addHeaders("SOAPAction", "GetStreamUri");
        assertEquals(Map.of("SOAPAction", "GetProfiles"), first.getHeaders());
    }

    @AfterEach
    void stop() throws Exception {
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    void rtspEndpointBecomesOneDevicePerTrack() throws Exception {
        peer = new RtspPeer();
        URI uri = URI.create("rtsp://127.0.0.1:" + peer.port() + "/stream");
        GenericUriDeviceDriver driver = driver(uri, PASSWORD);

        driver.init();

        assertEquals(1, driver.getCameraDevices().size());
        assertEquals(IdUtil.uuidFromValue(URI.create(uri + "/track1")), driver.getCameraDevices().get(0).getId());
        assertEquals(1, driver.getAudioInputDevices().size());
        assertTrue(peer.unauthorized.get() >= 1, "the peer challenged the client");
        assertTrue(peer.authorized.get() >= 2, "OPTIONS and DESCRIBE passed with Digest credentials");
        driver.close();
    }

    @Test
    void wrongPasswordIsReportedAsUnauthorized() throws Exception {
        peer = new RtspPeer();
        URI uri = URI.create("rtsp://127.0.0.1:" + peer.port() + "/stream");

        assertThrows(UnAuthorizedException.class, () -> driver(uri, "wrong").init());
    }

    @Test
    void jpegEndpointThatAsksForCredentialsIsSupported() throws Exception {
        HttpServer camera = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String basic = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        camera.createContext("/snapshot.jpg", ex -> {
            if (basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("Content-Type", "image/jpeg");
                ex.sendResponseHeaders(200, 2);
                ex.getResponseBody().write(new byte[] {(byte) 0xff, (byte) 0xd8});
            } else {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
                ex.sendResponseHeaders(401, -1);
            }
            ex.close();
        });
        camera.start();
        try {
            URI uri = URI.create("http://127.0.0.1:" + camera.getAddress().getPort() + "/snapshot.jpg");
            assertTrue(new JpegVideoDataSource(ClientBuilder.newClient().register(HttpAuthenticationFeature.universalBuilder().build()),
                    new Host("127.0.0.1"), "jpeg", uri, new Credentials(USER, PASSWORD), 1).isSupported());
        } finally {
            camera.stop(0);
        }
    }

    private static GenericUriDeviceDriver driver(URI uri, String password) {
        DriverContext context = new DriverContext(new Host("127.0.0.1"), Optional.of(uri.getPort()),
                Optional.of(new Credentials(USER, password)), DeviceInformation.builder().withFriendlyName("cam").build());
        return new GenericUriDeviceDriver(ClientBuilder.newClient(), new GenericUriDriverConfig(false, true, true),
                context, ImmutableSet.of(uri));
    }

    /** Answers OPTIONS and DESCRIBE, each only with a valid Digest Authorization (qop=auth). */
    private static final class RtspPeer implements AutoCloseable {
        private static final Pattern PARAM = Pattern.compile("(\\w+)=\"?([^\",]*)\"?");
        private final ServerSocket server = new ServerSocket(0);
        final AtomicInteger unauthorized = new AtomicInteger();
        final AtomicInteger authorized = new AtomicInteger();

        RtspPeer() throws Exception {
            Thread t = new Thread(this::serve, "rtsp-peer");
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return server.getLocalPort();
        }

        private void serve() {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    OutputStream out = s.getOutputStream();
                    String line;
                    while ((line = in.readLine()) != null) {
                        String[] requestLine = line.split(" ");
                        Map<String, String> headers = new HashMap<>();
                        while ((line = in.readLine()) != null && !line.isEmpty()) {
                            int colon = line.indexOf(':');
                            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                        }
                        out.write(answer(requestLine[0], requestLine[1], headers).getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    }
                } catch (Exception e) {
                    // connection closed by the client or the test
                }
            }
        }

        private String answer(String method, String uri, Map<String, String> headers) throws Exception {
            String cseq = headers.get("cseq");
            if (!validDigest(method, headers.get("authorization"))) {
                unauthorized.incrementAndGet();
                return "RTSP/1.0 401 Unauthorized\r\nCSeq: " + cseq + "\r\nWWW-Authenticate: Digest realm=\"" + REALM
                        + "\", nonce=\"" + NONCE + "\", qop=\"auth\"\r\n\r\n";
            }
            authorized.incrementAndGet();
            if (method.equals("OPTIONS")) {
                return "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nPublic: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER\r\n\r\n";
            }
            String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=test\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
                    + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=control:track1\r\n"
                    + "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:track2\r\n";
            return "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nContent-Base: " + uri + "/\r\nContent-Type: application/sdp\r\n"
                    + "Content-Length: " + sdp.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + sdp;
        }

        private static boolean validDigest(String method, String authorization) throws Exception {
            if (authorization == null || !authorization.startsWith("Digest ")) {
                return false;
            }
            Map<String, String> p = new HashMap<>();
            Matcher m = PARAM.matcher(authorization.substring(7));
            while (m.find()) {
                p.put(m.group(1), m.group(2));
            }
            String ha1 = md5(USER + ":" + REALM + ":" + PASSWORD);
            String ha2 = md5(method + ":" + p.get("uri"));
            String expected = md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
            return USER.equals(p.get("username")) && expected.equals(p.get("response"));
        }

        private static String md5(String s) throws Exception {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }
}
