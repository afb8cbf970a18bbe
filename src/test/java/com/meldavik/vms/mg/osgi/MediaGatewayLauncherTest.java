package com.meldavik.vms.mg.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.instance.HazelcastInstanceFactory;
import com.meldavik.vms.mg.rtsp.StargateRtspUri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The media gateway started as its container would start it: the RTSP server answers and the GIA
 * servlet serves the data-session summary; after the stop the RTSP port is closed.
 */
class MediaGatewayLauncherTest {

    @TempDir
    Path load;

    @Test
    void gatewayServesRtspAndGiaUntilStopped() throws Exception {
        int httpPort = freePort();
        int rtspPort = freePort();
        writeConfig(httpPort, rtspPort);

        Runnable stop = MediaGatewayLauncher.launch(load);
        try {
            try (Socket rtsp = new Socket("127.0.0.1", rtspPort)) {
                OutputStream out = rtsp.getOutputStream();
                out.write(("OPTIONS rtsp://127.0.0.1:" + rtspPort + "/ RTSP/1.0\r\nCSeq: 1\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                String status = new BufferedReader(new InputStreamReader(rtsp.getInputStream(),
                        StandardCharsets.US_ASCII)).readLine();
                assertTrue(status.startsWith("RTSP/1.0 "), status);
            }
            HttpURLConnection gia = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort
                    + "/gia/internal/datasessions/summary/v1").openConnection();
            assertEquals(200, gia.getResponseCode());
        } finally {
            stop.run();
        }
        assertTrue(portClosed(rtspPort));
    }

    @Test
    void sourceUriKeepsAnEscapedQueryAsSent() throws Exception {
        StargateRtspUri uri = new StargateRtspUri(
                "rtsp://127.0.0.1:554/10.0.0.5:554/media/video1?camera=front%20door&start=20150320T015223.000Z");
        assertEquals("rtsp://10.0.0.5:554/media/video1?camera=front%20door&start=20150320T015223.000Z",
                uri.toSourceUri().toString());
    }

    @Test
    void startThatFailsLeavesNoClusterMemberRunning() throws Exception {
        try (ServerSocket rtspPortInUse = new ServerSocket(0)) {
            writeConfig(freePort(), rtspPortInUse.getLocalPort());
            assertThrows(RuntimeException.class, () -> MediaGatewayLauncher.launch(load));
        }
        assertTrue(HazelcastInstanceFactory.getAllHazelcastInstances().stream()
                .noneMatch(member -> member.getName().startsWith("rtsp-server-")));
    }

    private void writeConfig(int httpPort, int rtspPort) throws Exception {
        Files.write(load.resolve("com.meldavik.stargate.rtsp.server.cfg"), String.join("\n",
                "org.osgi.service.http.port=" + httpPort,
                "com.meldavik.stargate.rtsp.server.port=" + rtspPort,
                "com.meldavik.stargate.rtsp.server.host=127.0.0.1",
                "com.meldavik.stargate.rtsp.server.hazelcast.multicast.discovery.enabled=false",
                "com.meldavik.stargate.rtsp.server.hazelcast.communication.port=" + freePort(),
                "com.meldavik.stargate.rtsp.server.hazelcast.network.interfaces=127.0.0.1").getBytes(StandardCharsets.UTF_8));
        // No Core listens here: the gateway starts uncommissioned.
        Files.write(load.resolve("com.meldavik.cia.client.cfg"), String.join("\n",
                "internalApiHost=127.0.0.1", "internalApiScheme=http", "internalApiPort=" + freePort())
                .getBytes(StandardCharsets.UTF_8));
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean portClosed(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return false;
        } catch (Exception ex) {
            return true;
        }
    }
}
