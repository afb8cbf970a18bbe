// Stand-in for a camera's RTSP server (part of the camera stand-in, see CameraStandIn): live H.264
// video of the stand-in's clips (with G.711 PCMU audio on profiles that hold audio, and, with analytics=true, an ONVIF
// metadata track on its ONVIF profiles: one analytics document a second, see OnvifAnalytics), and ONVIF replay (Profile G) of what its edge storage holds, with
// OPTIONS, DESCRIBE (SDP), SETUP, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER and TEARDOWN, RTP over
// UDP or interleaved in the RTSP connection, RTCP sender reports, and Digest authentication.

package com.meldavik.stubs.camera;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in camera's RTSP server. Paths: {@code /live/WxH} (the clip of that resolution),
 * {@code /onvif/<profile token>} (the clip of the profile's encoder resolution) and
 * {@code /replay/<recording token>} (ONVIF replay of the edge recording).
 */
final class RtspStandIn {
    private static final int MAX_PAYLOAD = 1400;
    private static final int AUDIO_RATE = 8000;
    private static final int METADATA_TYPE = 107;
    private static final int TIMEOUT_SECONDS = 60;
    private static final long NTP_TO_UNIX_SECONDS = 2_208_988_800L;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter CLOCK = new DateTimeFormatterBuilder().appendPattern("yyyyMMdd'T'HHmmss")
            .optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
            .appendLiteral('Z').toFormatter(Locale.ROOT).withZone(ZoneOffset.UTC);

    private final CameraStandIn camera;
    private final InetAddress address;
    private final ServerSocket server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    RtspStandIn(CameraStandIn camera, InetAddress address, int port) throws IOException {
        this.camera = camera;
        this.address = address;
        this.server = new ServerSocket(port, 50, address);
    }

    int getPort() {
        return server.getLocalPort();
    }

    void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(new Connection(s), "rtsp-" + s.getPort());
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "rtsp-accept");
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closed anyway
        }
        sessions.values().forEach(Session::stop);
        sessions.clear();
    }

    /**
     * What a path plays: a clip, live or from the edge recording, its sound (PCMU) or null, and the
     * analytics whose metadata it carries or null.
     */
    static final class Source {
        final Clips.Clip clip;
        final boolean replay;
        final byte[] audio;
        final OnvifAnalytics analytics;

        Source(Clips.Clip clip, boolean replay) {
            this(clip, replay, null, null);
        }

        Source(Clips.Clip clip, boolean replay, byte[] audio, OnvifAnalytics analytics) {
            this.clip = clip;
            this.replay = replay;
            this.audio = audio;
            this.analytics = analytics;
        }
    }

    private final class Connection implements Runnable {
        private final Socket socket;
        private OutputStream out;

        Connection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try (Socket s = socket) {
                out = s.getOutputStream();
                DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                while (true) {
                    in.mark(1);
                    int first = in.read();
                    if (first < 0) {
                        break;
                    }
                    if (first == '$') {
                        // interleaved RTCP from the client: channel, length, data
                        in.readUnsignedByte();
                        in.skipNBytes(in.readUnsignedShort());
                        continue;
                    }
                    in.reset();
                    Request req = Request.read(in);
                    if (req == null) {
                        break;
                    }
                    respond(req);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                sessions.values().removeIf(session -> {
                    if (session.connection == this && session.tcp) {
                        session.stop();
                        return true;
                    }
                    return false;
                });
            }
        }

        private void respond(Request req) throws IOException {
            Map<String, String> headers = new LinkedHashMap<>();
            headers.put("CSeq", req.header("CSeq", "0"));
            headers.put("Server", "StandInCamera");
            int status;
            String body = "";
            if (!req.method.equals("OPTIONS") && camera.rtspAuth()
                    && camera.auth().check(req.method, req.header("Authorization", null)) == null) {
                headers.put("WWW-Authenticate", camera.auth().challenge());
                send(401, "Unauthorized", headers, "");
                return;
            }
            try {
                switch (req.method) {
                    case "OPTIONS":
                        headers.put("Public",
                                "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, GET_PARAMETER, SET_PARAMETER, TEARDOWN");
                        status = 200;
                        break;
                    case "DESCRIBE":
                        Source source = camera.rtspSource(req.path());
                        status = source == null ? 404 : 200;
                        if (source != null) {
                            String base = req.uri.replaceFirst("\\?.*$", "");
                            headers.put("Content-Base", base.endsWith("/") ? base : base + "/");
                            body = sdp(source);
                        }
                        break;
                    case "SETUP":
                        status = setup(req, headers);
                        break;
                    case "PLAY":
                        status = play(req, headers);
                        break;
                    case "PAUSE":
                        status = withSession(req, headers, session -> session.pause());
                        break;
                    case "TEARDOWN":
                        status = withSession(req, headers, session -> {
                            session.stop();
                            sessions.remove(session.id);
                        });
                        break;
                    case "GET_PARAMETER":
                    case "SET_PARAMETER":
                        status = req.header("Session", null) == null ? 200 : withSession(req, headers, s -> { });
                        break;
                    default:
                        status = 405;
                        break;
                }
            } catch (IllegalArgumentException e) {
                status = 400;
            }
            if (!body.isEmpty()) {
                headers.put("Content-Type", "application/sdp");
            }
            send(status, reason(status), headers, body);
        }

        private String sdp(Source source) {
            StringBuilder sb = new StringBuilder();
            sb.append("v=0\r\n")
                    .append("o=- ").append(System.currentTimeMillis()).append(" 1 IN IP4 ")
                    .append(address.getHostAddress()).append("\r\n")
                    .append("s=Stand-in camera\r\n")
                    .append("c=IN IP4 0.0.0.0\r\n")
                    .append("t=0 0\r\n")
                    .append("a=control:*\r\n")
                    .append(source.replay ? "a=range:clock=" + CLOCK.format(Instant.ofEpochMilli(camera.recordingStart()))
                            + "-\r\n" : "a=range:npt=0-\r\n")
                    .append("m=video 0 RTP/AVP 96\r\n")
                    .append("a=rtpmap:96 H264/90000\r\n")
                    .append("a=fmtp:96 ").append(source.clip.fmtp()).append("\r\n")
                    .append("a=framerate:").append(Clips.FPS).append("\r\n")
                    .append("a=control:track1\r\n");
            if (source.audio != null) {
                sb.append("m=audio 0 RTP/AVP 0\r\n")
                        .append("a=rtpmap:0 PCMU/").append(AUDIO_RATE).append("\r\n")
                        .append("a=control:track2\r\n");
            }
            if (source.analytics != null) {
                sb.append("m=application 0 RTP/AVP ").append(METADATA_TYPE).append("\r\n")
                        .append("a=rtpmap:").append(METADATA_TYPE).append(" vnd.onvif.metadata/90000\r\n")
                        .append("a=control:track3\r\n");
            }
            return sb.toString();
        }

        private int setup(Request req, Map<String, String> headers) throws IOException {
            String path = req.path();
            if (!path.endsWith("/track1") && !path.endsWith("/track2") && !path.endsWith("/track3")) {
                return 404;
            }
            boolean audio = path.endsWith("/track2");
            boolean metadata = path.endsWith("/track3");
            String streamPath = path.substring(0, path.length() - "/track1".length());
            Source source = camera.rtspSource(streamPath);
            if (source == null || (audio && source.audio == null) || (metadata && source.analytics == null)) {
                return 404;
            }
            String transport = req.header("Transport", "");
            Session session;
            String sessionId = sessionId(req);
            if (sessionId != null) {
                session = sessions.get(sessionId);
                if (session == null) {
                    return 454;
                }
            } else {
                String uri = req.uri.replaceFirst("\\?.*$", "");
                session = new Session(this, source, uri.substring(0, uri.length() - "/track1".length()));
            }
            Session.Track track = session.new Track(audio ? 0 : metadata ? METADATA_TYPE : 96);
            Matcher interleaved = Pattern.compile("interleaved=(\\d+)(?:-(\\d+))?").matcher(transport);
            Matcher clientPorts = Pattern.compile("client_port=(\\d+)(?:-(\\d+))?").matcher(transport);
            String reply;
            if (transport.contains("RTP/AVP/TCP") || interleaved.find()) {
                int rtp = interleaved.find(0) ? Integer.parseInt(interleaved.group(1)) : 0;
                session.tcp = true;
                track.rtpChannel = rtp;
                track.rtcpChannel = rtp + 1;
                reply = "RTP/AVP/TCP;unicast;interleaved=" + rtp + "-" + (rtp + 1);
            } else if (clientPorts.find() && !transport.contains("multicast")) {
                int rtp = Integer.parseInt(clientPorts.group(1));
                int rtcp = clientPorts.group(2) == null ? rtp + 1 : Integer.parseInt(clientPorts.group(2));
                InetAddress client = socket.getInetAddress();
                track.openUdp(new InetSocketAddress(client, rtp), new InetSocketAddress(client, rtcp));
                reply = "RTP/AVP;unicast;client_port=" + rtp + "-" + rtcp + ";server_port="
                        + track.rtpSocket.getLocalPort() + "-" + track.rtcpSocket.getLocalPort();
            } else {
                return 461;
            }
            session.setTrack(track);
            sessions.put(session.id, session);
            session.touch();
            headers.put("Transport", reply + ";ssrc=" + String.format("%08X", track.ssrc));
            headers.put("Session", session.id + ";timeout=" + TIMEOUT_SECONDS);
            return 200;
        }

        private int play(Request req, Map<String, String> headers) {
            Session session = sessions.get(String.valueOf(sessionId(req)));
            if (session == null) {
                return 454;
            }
            session.touch();
            String range = req.header("Range", null);
            if (session.source.replay) {
                if (range != null && range.startsWith("clock=")) {
                    String[] parts = range.substring(6).split("-", 2);
                    long start = Instant.from(CLOCK.parse(parts[0].trim())).toEpochMilli();
                    Long end = parts.length > 1 && !parts[1].isBlank()
                            ? Instant.from(CLOCK.parse(parts[1].trim())).toEpochMilli() : null;
                    if (start > System.currentTimeMillis() + camera.clockOffset()) {
                        return 457;
                    }
                    session.seek(Math.max(start, camera.recordingStart()), end);
                    headers.put("Range", range);
                } else if (session.position < 0) {
                    session.seek(camera.recordingStart(), null);
                }
                session.rateControl = !"no".equalsIgnoreCase(req.header("Rate-Control", "yes"));
                String frames = req.header("Frames", null);
                session.intraIntervalMillis = frames == null || !frames.startsWith("intra") ? -1
                        : frames.contains("/") ? Integer.parseInt(frames.substring(frames.indexOf('/') + 1).trim()) : 0;
                session.cseq = Integer.parseInt(req.header("CSeq", "0"));
            } else {
                headers.put("Range", "npt=now-");
            }
            headers.put("Session", session.id + ";timeout=" + TIMEOUT_SECONDS);
            headers.put("RTP-Info", session.rtpInfo());
            session.play();
            return 200;
        }

        private int withSession(Request req, Map<String, String> headers, java.util.function.Consumer<Session> action) {
            Session session = sessions.get(String.valueOf(sessionId(req)));
            if (session == null) {
                return 454;
            }
            session.touch();
            action.accept(session);
            headers.put("Session", session.id + ";timeout=" + TIMEOUT_SECONDS);
            return 200;
        }

        private String sessionId(Request req) {
            String s = req.header("Session", null);
            return s == null ? null : s.split(";")[0].trim();
        }

        private void send(int status, String reason, Map<String, String> headers, String body) throws IOException {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder("RTSP/1.0 ").append(status).append(' ').append(reason).append("\r\n");
            headers.forEach((k, v) -> sb.append(k).append(": ").append(v).append("\r\n"));
            if (content.length > 0) {
                sb.append("Content-Length: ").append(content.length).append("\r\n");
            }
            sb.append("\r\n");
            synchronized (this) {
                out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                out.write(content);
                out.flush();
            }
        }

        synchronized void interleave(int channel, byte[] packet, int length) throws IOException {
            out.write('$');
            out.write(channel);
            out.write(length >> 8);
            out.write(length & 0xff);
            out.write(packet, 0, length);
        }

        synchronized void flush() throws IOException {
            out.flush();
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 454: return "Session Not Found";
            case 457: return "Invalid Range";
            case 461: return "Unsupported Transport";
            default: return "Error";
        }
    }

    /**
     * One RTSP session with its video track and, where the source has sound or metadata, its audio
     * and metadata tracks.
     */
    private final class Session {
        final String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
        final Connection connection;
        final Source source;
        final String baseUri;
        boolean tcp;
        Track video;
        Track audio;
        Track metadata;
        volatile boolean playing;
        volatile long lastSeen;
        Thread thread;
        long startNanos;
        long startFrame;
        /** Replay: the recording frame number to go on from, or -1. */
        long position = -1;
        Long endMillis;
        boolean rateControl = true;
        int intraIntervalMillis = -1;
        int cseq;

        Session(Connection connection, Source source, String baseUri) {
            this.connection = connection;
            this.source = source;
            this.baseUri = baseUri;
        }

        void touch() {
            lastSeen = System.currentTimeMillis();
        }

        /** One track: its transport, RTP numbering and counts. */
        final class Track {
            final int payloadType;
            final int clockRate;
            final int ssrc = RANDOM.nextInt();
            final long rtpBase = RANDOM.nextInt() & 0xffffffffL;
            int rtpChannel;
            int rtcpChannel;
            DatagramSocket rtpSocket;
            DatagramSocket rtcpSocket;
            InetSocketAddress rtpDest;
            InetSocketAddress rtcpDest;
            int seq = RANDOM.nextInt(0x10000);
            long packets;
            long octets;

            Track(int payloadType) {
                this.payloadType = payloadType;
                clockRate = payloadType == 0 ? AUDIO_RATE : 90_000;
            }

            void openUdp(InetSocketAddress rtp, InetSocketAddress rtcp) throws IOException {
                for (int i = 0; i < 20 && rtcpSocket == null; i++) {
                    DatagramSocket a = new DatagramSocket(new InetSocketAddress(address, 0));
                    try {
                        rtcpSocket = new DatagramSocket(new InetSocketAddress(address, a.getLocalPort() + 1));
                        rtpSocket = a;
                    } catch (IOException e) {
                        a.close();
                    }
                }
                if (rtpSocket == null) {
                    throw new IOException("No UDP port pair");
                }
                rtpDest = rtp;
                rtcpDest = rtcp;
            }

            void closeUdp() {
                if (rtpSocket != null) {
                    rtpSocket.close();
                    rtcpSocket.close();
                }
            }

            long rtpTimeNow() {
                return rtpBase + (startNanos == 0 ? 0 : (System.nanoTime() - startNanos) * clockRate / 1_000_000_000L);
            }

            void send(byte[] packet, boolean rtcp) throws IOException {
                if (tcp) {
                    connection.interleave(rtcp ? rtcpChannel : rtpChannel, packet, packet.length);
                } else {
                    DatagramSocket socket = rtcp ? rtcpSocket : rtpSocket;
                    socket.send(new DatagramPacket(packet, packet.length, rtcp ? rtcpDest : rtpDest));
                }
            }
        }

        /** Sets a track up (again), in place of the one it had. */
        void setTrack(Track track) {
            Track old = track.payloadType == 0 ? audio : track.payloadType == METADATA_TYPE ? metadata : video;
            if (old != null) {
                old.closeUdp();
            }
            if (track.payloadType == 0) {
                audio = track;
            } else if (track.payloadType == METADATA_TYPE) {
                metadata = track;
            } else {
                video = track;
            }
        }

        void closeUdp() {
            for (Track t : new Track[] {video, audio, metadata}) {
                if (t != null) {
                    t.closeUdp();
                }
            }
        }

        String rtpInfo() {
            StringBuilder sb = new StringBuilder();
            for (Track t : new Track[] {video, audio, metadata}) {
                if (t != null) {
                    sb.append(sb.length() == 0 ? "" : ",").append("url=").append(baseUri)
                            .append(t == video ? "/track1" : t == audio ? "/track2" : "/track3").append(";seq=").append(t.seq & 0xffff)
                            .append(";rtptime=").append(t.rtpTimeNow() & 0xffffffffL);
                }
            }
            return sb.toString();
        }

        void seek(long startMillis, Long end) {
            long frame = (startMillis - camera.recordingStart()) * Clips.FPS / 1000;
            position = frame - frame % Clips.FPS;
            endMillis = end;
        }

        synchronized void play() {
            if (playing) {
                return;
            }
            playing = true;
            thread = new Thread(this::stream, "rtp-" + id);
            thread.setDaemon(true);
            thread.start();
        }

        synchronized void pause() {
            playing = false;
            if (thread != null) {
                thread.interrupt();
            }
        }

        void stop() {
            pause();
            closeUdp();
        }

        private void stream() {
            Clips.Clip clip = source.clip;
            startNanos = System.nanoTime();
            long frameNanos = 1_000_000_000L / Clips.FPS;
            long lastReport = 0;
            long lastIntraMillis = Long.MIN_VALUE;
            long n = 0;
            try {
                while (playing) {
                    if (!tcp && System.currentTimeMillis() - lastSeen > TIMEOUT_SECONDS * 1500L) {
                        // the client stopped its keep-alives: the session ends
                        sessions.remove(id);
                        closeUdp();
                        break;
                    }
                    long frame = source.replay ? position : n;
                    long frameMillis = camera.recordingStart() + frame * 1000 / Clips.FPS;
                    if (source.replay && endMillis != null && frameMillis > endMillis) {
                        break;
                    }
                    List<byte[]> nals = clip.frames.get((int) (frame % clip.frames.size()));
                    boolean key = nals.stream().anyMatch(nal -> (nal[0] & 0x1f) == 5);
                    boolean skip = source.replay && intraIntervalMillis >= 0
                            && (!key || frameMillis - lastIntraMillis < intraIntervalMillis);
                    if (!skip && video != null) {
                        if (key) {
                            lastIntraMillis = frameMillis;
                        }
                        boolean last = source.replay && endMillis != null
                                && frameMillis + 1000 / Clips.FPS > endMillis;
                        sendFrame(nals, video.rtpBase + n * 90_000L / Clips.FPS, source.replay ? frameMillis : -1, key,
                                last);
                    }
                    if (audio != null) {
                        sendAudio(n);
                    }
                    if (metadata != null && n % Clips.FPS == 0) {
                        sendMetadata(n);
                    }
                    if (System.nanoTime() - lastReport > 1_000_000_000L) {
                        lastReport = System.nanoTime();
                        long wall = source.replay ? frameMillis : System.currentTimeMillis() + camera.clockOffset();
                        for (Track t : new Track[] {video, audio, metadata}) {
                            if (t != null) {
                                sendReport(t, t.rtpBase + n * t.clockRate / Clips.FPS, wall);
                            }
                        }
                    }
                    n++;
                    if (source.replay) {
                        position++;
                    }
                    if (tcp) {
                        connection.flush();
                    }
                    boolean paced = !source.replay || rateControl || !tcp
                            || frameMillis >= System.currentTimeMillis() + camera.clockOffset();
                    if (paced && !skip) {
                        long wait = startNanos + n * frameNanos - System.nanoTime();
                        if (wait > 0) {
                            Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                        }
                    } else {
                        startNanos = System.nanoTime() - n * frameNanos;
                    }
                }
            } catch (InterruptedException e) {
                // paused or stopped
            } catch (IOException e) {
                // the receiver went away
            }
            playing = false;
        }

        private void sendFrame(List<byte[]> nals, long ts, long replayMillis, boolean key, boolean last)
                throws IOException {
            for (int i = 0; i < nals.size(); i++) {
                byte[] nal = nals.get(i);
                boolean lastNal = i == nals.size() - 1;
                if (nal.length <= MAX_PAYLOAD) {
                    sendRtp(nal, 0, nal.length, null, lastNal, ts, replayMillis, key && i == 0, last && lastNal);
                } else {
                    byte indicator = (byte) ((nal[0] & 0xe0) | 28);
                    int offset = 1;
                    while (offset < nal.length) {
                        int len = Math.min(MAX_PAYLOAD, nal.length - offset);
                        boolean start = offset == 1;
                        boolean end = offset + len == nal.length;
                        byte header = (byte) ((start ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1f));
                        sendRtp(nal, offset, len, new byte[] {indicator, header}, lastNal && end, ts, replayMillis,
                                key && i == 0 && start, last && lastNal && end);
                        offset += len;
                    }
                }
            }
        }

        /** The sound of one video frame's time, in 20 ms packets. */
        private void sendAudio(long frame) throws IOException {
            int samples = AUDIO_RATE / Clips.FPS;
            int packet = AUDIO_RATE / 50;
            for (int done = 0; done < samples; done += packet) {
                long sample = frame * samples + done;
                int offset = (int) (sample % (source.audio.length / packet * packet));
                sendRtp(audio, source.audio, offset, packet, null, false, audio.rtpBase + sample, -1, false, false);
            }
        }

        /** The analytics document of this second, in packets of one timestamp, the marker on the last. */
        private void sendMetadata(long frame) throws IOException {
            byte[] doc = source.analytics.metadata(camera.now(), (camera.now().toEpochMilli() - camera.recordingStart()) / 1000)
                    .getBytes(StandardCharsets.UTF_8);
            for (int offset = 0; offset < doc.length; offset += MAX_PAYLOAD) {
                int len = Math.min(MAX_PAYLOAD, doc.length - offset);
                sendRtp(metadata, doc, offset, len, null, offset + len == doc.length,
                        metadata.rtpBase + frame * 90_000L / Clips.FPS, -1, false, false);
            }
        }

        private void sendRtp(byte[] data, int offset, int length, byte[] prefix, boolean marker, long ts,
                long replayMillis, boolean cleanPoint, boolean end) throws IOException {
            sendRtp(video, data, offset, length, prefix, marker, ts, replayMillis, cleanPoint, end);
        }

        private void sendRtp(Track track, byte[] data, int offset, int length, byte[] prefix, boolean marker, long ts,
                long replayMillis, boolean cleanPoint, boolean end) throws IOException {
            int ext = replayMillis >= 0 ? 16 : 0;
            int pre = prefix == null ? 0 : prefix.length;
            ByteBuffer b = ByteBuffer.allocate(12 + ext + pre + length);
            b.put((byte) (ext > 0 ? 0x90 : 0x80));
            b.put((byte) ((marker ? 0x80 : 0) | track.payloadType));
            b.putShort((short) track.seq++);
            b.putInt((int) ts);
            b.putInt(track.ssrc);
            if (ext > 0) {
                b.putShort((short) 0xABAC).putShort((short) 3);
                putNtp(b, replayMillis);
                b.put((byte) ((cleanPoint ? 0x80 : 0) | (end ? 0x40 : 0)));
                b.put((byte) cseq).putShort((short) 0);
            }
            if (prefix != null) {
                b.put(prefix);
            }
            b.put(data, offset, length);
            track.packets++;
            track.octets += pre + length;
            track.send(b.array(), false);
        }

        private void sendReport(Track track, long ts, long wallMillis) throws IOException {
            ByteBuffer b = ByteBuffer.allocate(28);
            b.put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt(track.ssrc);
            putNtp(b, wallMillis);
            b.putInt((int) ts).putInt((int) track.packets).putInt((int) track.octets);
            track.send(b.array(), true);
        }
    }

    private static void putNtp(ByteBuffer b, long millis) {
        b.putInt((int) (millis / 1000 + NTP_TO_UNIX_SECONDS));
        b.putInt((int) ((millis % 1000) * 4_294_967_296L / 1000));
    }

    /** One RTSP request. */
    static final class Request {
        String method;
        String uri;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];

        static Request read(InputStream in) throws IOException {
            String line = line(in);
            while (line != null && line.isEmpty()) {
                line = line(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            r.uri = parts.length > 1 ? parts[1] : "*";
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
            }
            int length = Integer.parseInt(r.header("Content-Length", "0"));
            r.body = in.readNBytes(length);
            return r;
        }

        String header(String name, String dflt) {
            return headers.getOrDefault(name.toLowerCase(Locale.ROOT), dflt);
        }

        String path() {
            try {
                String p = URI.create(uri).getPath();
                return p == null ? "" : (p.endsWith("/") ? p.substring(0, p.length() - 1) : p);
            } catch (IllegalArgumentException e) {
                return "";
            }
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    b.write(c);
                }
            }
            return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
        }
    }
}
