package com.meldavik.stargate.media.rtsp.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.pipeline.Pipeline;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.transmission.NettySender;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.TransportParameters;

import io.netty.channel.Channel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An RTSP client on loopback talks to the server the way a viewer of a live stream does:
 * DESCRIBE, SETUP with interleaved transport, PLAY, then media arrives in '$' frames on the same
 * connection. The handler is a small one in the shape of the live handler (a pipeline from a
 * source to the connection's channel per SETUP), behind the selective container the RTSP service
 * uses.
 */
class RtspServerExchangeTest {

    private final SimpleConnector media = new SimpleConnector();
    private RtspServer server;

    /** Streams "/live" paths: the media source goes out interleaved on the client's connection. */
    private final class LiveHandler extends AbstractRtspHandler implements SelectiveRtspHandler {
        private final Map<String, Pipeline> sessions = new ConcurrentHashMap<>();

        @Override
        public boolean handles(RtspRequest request) {
            return request.uri().getPath().startsWith("/live");
        }

        @Override
        public RtspResponse handleDescribe(RtspRequest request) {
            return RtspSpoofingHelper.handleDescribe(request, false);
        }

        @Override
        public RtspResponse handleSetup(RtspRequest request) {
            Preconditions.checkBadRequest(request.getTransport().isPresent(), "Transport header missing");
            TransportParameters tp = TransportParameters.parse(request.getTransport().get());
            Channel channel = request.getAttribute(ServerRequestAttrs.CHANNEL, Channel.class).get();
            String session = "s" + sessions.size();
            sessions.put(session, Pipeline.builder().source(media)
                    .sink(new NettySender(channel, tp.getInterleavedChannel().get().getLeft())).build());
            return RtspResponse.builder().transport(tp).session(session).build();
        }

        @Override
        public RtspResponse handlePlay(RtspRequest request) {
            Pipeline pipeline = Preconditions.checkSession(
                    Optional.ofNullable(sessions.get(request.getSession().map(s -> s.id()).orElse(""))));
            pipeline.start();
            return RtspResponse.builder().build();
        }
    }

    @BeforeEach
    void startServer() {
        Configuration config = new Configuration();
        config.setPort(0);
        config.setInterfaceAddress(InetAddress.getLoopbackAddress().getHostAddress());
        SelectiveHandlerContainer container = new SelectiveHandlerContainer();
        container.bindSelectiveHandler(new LiveHandler());
        server = new RtspServer(config, container);
        server.start();
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        server.shutdown();
    }

    @Test
    void describeSetupPlayThenMediaArrivesInterleaved() throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getPort())) {
            socket.setSoTimeout(5000);
            String base = "rtsp://127.0.0.1:" + server.getPort() + "/live/camera1";
            OutputStream out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());

            send(out, "DESCRIBE " + base + " RTSP/1.0\r\nCSeq: 1\r\nAccept: application/sdp\r\n\r\n");
            Reply describe = read(in);
            assertEquals(200, describe.status);
            assertEquals("1", describe.headers.get("cseq"));
            assertTrue(describe.body.contains("m=video"), describe.body);

            send(out, "SETUP " + base + "/track1 RTSP/1.0\r\nCSeq: 2\r\n"
                    + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n");
            Reply setup = read(in);
            assertEquals(200, setup.status);
            String session = setup.headers.get("session");
            assertTrue(setup.headers.get("transport").contains("interleaved=0-1"), setup.headers.toString());

            send(out, "PLAY " + base + " RTSP/1.0\r\nCSeq: 3\r\nSession: nosuch\r\n\r\n");
            assertEquals(454, read(in).status);
            send(out, "PAUSE " + base + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + session + "\r\n\r\n");
            assertEquals(405, read(in).status);
            send(out, "DESCRIBE rtsp://127.0.0.1/other RTSP/1.0\r\nCSeq: 5\r\n\r\n");
            assertEquals(404, read(in).status);

            send(out, "PLAY " + base + " RTSP/1.0\r\nCSeq: 6\r\nSession: " + session + "\r\n\r\n");
            assertEquals(200, read(in).status);

            byte[] rtp = { (byte) 0x80, 96, 0, 1, 0, 0, 0, 1, 0, 0, 0, 42, 0x65, 1, 2, 3 };
            media.writeBuffer(WrappedBuffer.wrap(rtp));
            assertEquals('$', in.readUnsignedByte());
            assertEquals(0, in.readUnsignedByte());
            byte[] received = new byte[in.readUnsignedShort()];
            in.readFully(received);
            assertArrayEquals(rtp, received);
        }
    }

    private static void send(OutputStream out, String request) throws IOException {
        out.write(request.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static final class Reply {
        int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        String body = "";
    }

    private static Reply read(InputStream in) throws IOException {
        Reply reply = new Reply();
        String status = line(in);
        reply.status = Integer.parseInt(status.split(" ")[1]);
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            int colon = line.indexOf(':');
            reply.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        int length = Integer.parseInt(reply.headers.getOrDefault("content-length", "0"));
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        reply.body = new String(body, StandardCharsets.UTF_8);
        return reply;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("Connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }
}
