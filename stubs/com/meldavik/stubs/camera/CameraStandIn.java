// Stand-in for an IP camera, which can't be had here, so that the camera drivers and the media jobs
// run against something: started on a loopback address, it serves H.264 video over RTSP, JPEG
// snapshots over HTTP, the ONVIF services the ONVIF driver calls (device, media, media2, PTZ,
// imaging, events, device I/O, Profile G search and replay) and answers WS-Discovery probes (and,
// as an own-brand camera, SSDP searches); its main profile streams G.711 audio with the video. It
// keeps its state in memory and answers from the requests it gets. See README.md, stubs/.
//
//   java -cp ... com.meldavik.stubs.camera.CameraStandIn address=127.0.0.1 http=18080 rtsp=18554
//
// Settings (argument name=value, or system property camera.name): address (127.0.0.1), http
// (18080), rtsp (18554), discovery (3702, 0 for none), ssdp (the SSDP port of brand=meldavik, 1900,
// 0 for none), user (admin), password (admin), rtspauth (true;
// false serves RTSP without credentials), brand (onvif; hikvision adds the ISAPI interface,
// meldavik the own-brand device description and services), dir (the folder for the clips ffmpeg
// makes, /tmp/camera-standin), analytics (false; true serves analytics rules and their metadata
// stream on the ONVIF profiles, see OnvifAnalytics).
// GET /control/input?token=DigitalInput_1&active=true and /control/motion?active=true change its
// inputs, as a wire or a moving scene would.

package com.meldavik.stubs.camera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class CameraStandIn {
    private final Map<String, String> settings;
    private final InetAddress address;
    private final Clips clips;
    private final DigestAuth auth;
    private final SoapStandIn soap;
    private final OnvifDevice device;
    private final OnvifMedia media;
    private final OnvifPtz ptz;
    private final OnvifEvents events;
    private final OnvifAnalytics analytics;
    private final long recordingStart;
    private volatile long clockOffset;
    private HttpServer http;
    private RtspStandIn rtsp;
    private WsDiscovery discovery;
    private Ssdp ssdp;

    public CameraStandIn(Map<String, String> settings) throws IOException {
        this.settings = settings;
        address = InetAddress.getByName(setting("address", "127.0.0.1"));
        clips = new Clips(Path.of(setting("dir", "/tmp/camera-standin")));
        device = new OnvifDevice(this, setting("user", "admin"), setting("password", "admin"));
        auth = new DigestAuth(device::password);
        media = new OnvifMedia(this);
        ptz = new OnvifPtz(this);
        events = new OnvifEvents(this);
        soap = new SoapStandIn(this);
        device.register(soap);
        media.register(soap);
        ptz.register(soap);
        events.register(soap);
        new OnvifRecordings(this).register(soap);
        analytics = analytics() ? new OnvifAnalytics() : null;
        if (analytics != null) {
            analytics.register(soap);
        }
        recordingStart = System.currentTimeMillis() / 1000 * 1000;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>();
        for (String arg : args) {
            String[] kv = arg.split("=", 2);
            if (kv.length != 2) {
                System.err.println("Arguments are name=value: address, http, rtsp, discovery, ssdp, user, password, dir");
                System.exit(2);
            }
            settings.put(kv[0], kv[1]);
        }
        CameraStandIn camera = new CameraStandIn(settings);
        for (int[] r : OnvifMedia.RESOLUTIONS) {
            camera.clip(r);
        }
        camera.start();
        System.out.println("Camera stand-in: ONVIF " + camera.httpUri("/onvif/device_service") + ", RTSP "
                + camera.rtspUri("/live/1280x720") + ", user " + camera.setting("user", "admin"));
    }

    private String setting(String name, String dflt) {
        return settings.getOrDefault(name, System.getProperty("camera." + name, dflt));
    }

    /** Starts the servers; the clips are made when first played. */
    public void start() throws IOException {
        rtsp = new RtspStandIn(this, address, Integer.parseInt(setting("rtsp", "18554")));
        rtsp.start();
        http = HttpServer.create(new InetSocketAddress(address, Integer.parseInt(setting("http", "18080"))), 50);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "camera-http");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/onvif/", this::onvif);
        http.createContext("/snapshot/", this::snapshot);
        http.createContext("/control/", this::control);
        http.createContext("/restore/", device::restoreUpload);
        if (brand().equals("hikvision")) {
            http.createContext("/ISAPI/", new IsapiApi(this)::handle);
        } else if (brand().equals("meldavik")) {
            OwnBrandApi ownBrand = new OwnBrandApi(this);
            http.createContext("/Device.xml", ownBrand::description);
            http.createContext("/upnp/control/", ownBrand::control);
        }
        http.start();
        int ssdpPort = brand().equals("meldavik") ? Integer.parseInt(setting("ssdp", "1900")) : 0;
        if (ssdpPort > 0) {
            ssdp = new Ssdp(this, address, ssdpPort);
            ssdp.start();
        }
        int discoveryPort = Integer.parseInt(setting("discovery", "3702"));
        if (discoveryPort > 0) {
            discovery = new WsDiscovery(this, address, discoveryPort);
            discovery.start();
        }
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
        if (rtsp != null) {
            rtsp.stop();
        }
        if (discovery != null) {
            discovery.stop();
        }
        if (ssdp != null) {
            ssdp.stop();
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int rtspPort() {
        return rtsp.getPort();
    }

    String httpUri(String path) {
        return "http://" + address.getHostAddress() + ":" + httpPort() + path;
    }

    String rtspUri(String path) {
        return "rtsp://" + address.getHostAddress() + ":" + rtspPort() + path;
    }

    /** Whether RTSP asks for credentials; setting rtspauth=false lets anyone watch, as cameras allow. */
    boolean rtspAuth() {
        return Boolean.parseBoolean(setting("rtspauth", "true"));
    }

    /** Whether the camera serves analytics rules; setting analytics=true. */
    boolean analytics() {
        return Boolean.parseBoolean(setting("analytics", "false"));
    }

    DigestAuth auth() {
        return auth;
    }

    SoapStandIn soap() {
        return soap;
    }

    OnvifDevice device() {
        return device;
    }

    OnvifMedia media() {
        return media;
    }

    OnvifPtz ptz() {
        return ptz;
    }

    OnvifEvents events() {
        return events;
    }

    private String brand() {
        return setting("brand", "onvif").toLowerCase(java.util.Locale.ROOT);
    }

    String manufacturer() {
        switch (brand()) {
            case "hikvision":
                return "Hikvision";
            case "meldavik":
                return "Meldavik";
            default:
                return "StandIn";
        }
    }

    /** A MAC address of the locally administered range, made from the camera's address. */
    String mac() {
        byte[] a = address.getAddress();
        return String.format("02:00:%02x:%02x:%02x:%02x", a[0], a[1], a[2], a[3]);
    }

    String serial() {
        return "SC" + mac().replace(":", "").toUpperCase();
    }

    UUID uuid() {
        return UUID.nameUUIDFromBytes(mac().getBytes(StandardCharsets.UTF_8));
    }

    /** The camera's clock. */
    Instant now() {
        return Instant.now().plusMillis(clockOffset);
    }

    long clockOffset() {
        return clockOffset;
    }

    void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** When the edge recording began, on the camera's clock. */
    long recordingStart() {
        return recordingStart;
    }

    Clips.Clip clip(int[] resolution) {
        return clips.get(resolution[0], resolution[1]);
    }

    /** What an RTSP path plays, or null. */
    RtspStandIn.Source rtspSource(String path) {
        if (path.startsWith("/Streaming/Channels/") && brand().equals("hikvision")) {
            int[] r = IsapiApi.channel(Integer.parseInt("0" + path.substring(20).replaceAll("\\D", "")));
            return r == null ? null : new RtspStandIn.Source(clip(r), false);
        }
        String[] p = path.split("/");
        if (p.length != 3) {
            return null;
        }
        switch (p[1]) {
            case "live": {
                String[] wh = p[2].split("x");
                for (int[] r : OnvifMedia.RESOLUTIONS) {
                    if (wh.length == 2 && wh[0].equals(String.valueOf(r[0])) && wh[1].equals(String.valueOf(r[1]))) {
                        return new RtspStandIn.Source(clips.get(r[0], r[1]), false);
                    }
                }
                return null;
            }
            case "onvif": {
                int[] r = media.resolution(p[2]);
                return r == null ? null : new RtspStandIn.Source(clips.get(r[0], r[1]), false,
                        media.hasAudio(p[2]) ? clips.pcmu() : null, analytics);
            }
            case "replay":
                return OnvifRecordings.RECORDING.equals(p[2])
                        ? new RtspStandIn.Source(clips.get(OnvifMedia.RESOLUTIONS[0][0], OnvifMedia.RESOLUTIONS[0][1]), true)
                        : null;
            default:
                return null;
        }
    }

    private void onvif(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "SOAP requests are POSTed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        SoapStandIn.Reply r = soap.handle(ex.getRequestURI().getPath(), ex.getRequestBody().readAllBytes());
        reply(ex, r.status, r.contentType, r.body);
    }

    private void snapshot(HttpExchange ex) throws IOException {
        if (auth.check(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Authorization")) == null) {
            ex.getResponseHeaders().add("WWW-Authenticate", auth.challenge());
            reply(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = ex.getRequestURI().getPath().substring("/snapshot/".length()).replaceAll("\\.jpg$", "");
        int[] r = media.resolution(name);
        for (int[] size : OnvifMedia.RESOLUTIONS) {
            r = name.equals(size[0] + "x" + size[1]) ? size : r;
        }
        if (r == null) {
            reply(ex, 404, "text/plain", ("No profile " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "image/jpeg", clips.get(r[0], r[1]).jpegAt(System.currentTimeMillis() - recordingStart));
    }

    private void control(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI());
        String what = ex.getRequestURI().getPath().substring("/control/".length());
        boolean active = Boolean.parseBoolean(q.getOrDefault("active", "true"));
        try {
            switch (what) {
                case "input":
                    device.setInput(q.getOrDefault("token", ""), active);
                    break;
                case "motion":
                    events.raise("VideoSource/MotionAlarm", "Source", OnvifMedia.VIDEO_SOURCE, "State",
                            String.valueOf(active), false);
                    break;
                default:
                    reply(ex, 404, "text/plain", "input or motion".getBytes(StandardCharsets.UTF_8));
                    return;
            }
            reply(ex, 200, "text/plain", (what + " " + q.getOrDefault("token", "") + " active=" + active + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            reply(ex, 400, "text/plain", (e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> q = new HashMap<>();
        if (uri.getQuery() != null) {
            for (String kv : uri.getQuery().split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? p[1] : "");
            }
        }
        return q;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
