// Stand-in for the ISAPI interface of the third-party camera the Hikvision driver speaks to (part
// of the camera stand-in, see CameraStandIn, served with brand=hikvision): the requests of
// camera.driver.hikvision.HikvisionClient, as far as the tree shows them: device information,
// video inputs, streaming channels (101 and 102, RTSP at /Streaming/Channels/<id>), a channel's
// picture, key frame requests, PTZ channels and continuous moves, behind HTTP Digest. The rest
// of ISAPI stays out.

package com.meldavik.stubs.camera;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class IsapiApi {
    private static final String NS = "http://www.hikvision.com/ver20/XMLSchema";
    private static final Pattern CHANNEL = Pattern.compile("/ISAPI/Streaming/channels/(\\d+)/(picture|requestKeyFrame)");
    private static final Pattern PTZ = Pattern.compile("/ISAPI/PTZCtrl/channels/(\\d+)/continuous");

    private final CameraStandIn camera;

    IsapiApi(CameraStandIn camera) {
        this.camera = camera;
    }

    /** The resolution of a streaming channel: 101 the main stream, 102 the sub stream. */
    static int[] channel(int id) {
        int index = id - 101;
        return index >= 0 && index < OnvifMedia.RESOLUTIONS.length ? OnvifMedia.RESOLUTIONS[index] : null;
    }

    void handle(HttpExchange ex) throws IOException {
        if (camera.auth().check(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Authorization")) == null) {
            ex.getResponseHeaders().add("WWW-Authenticate", camera.auth().challenge());
            status(ex, 401, "Unauthorized");
            return;
        }
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Matcher channel = CHANNEL.matcher(path);
        Matcher ptz = PTZ.matcher(path);
        if (method.equals("GET") && path.equals("/ISAPI/System/deviceInfo")) {
            xml(ex, "<DeviceInfo version=\"2.0\" xmlns=\"" + NS + "\"><deviceName>Stand-in camera</deviceName>"
                    + "<deviceID>" + camera.uuid() + "</deviceID><model>SC-100</model><serialNumber>" + camera.serial()
                    + "</serialNumber><macAddress>" + camera.mac() + "</macAddress><firmwareVersion>V1.0.0</firmwareVersion>"
                    + "<deviceType>IPCamera</deviceType></DeviceInfo>");
        } else if (method.equals("GET") && path.equals("/ISAPI/System/Video/inputs/channels")) {
            xml(ex, "<VideoInputChannelList version=\"2.0\" xmlns=\"" + NS + "\"><VideoInputChannel><id>1</id>"
                    + "<inputPort>1</inputPort><name>Camera 01</name></VideoInputChannel></VideoInputChannelList>");
        } else if (method.equals("GET") && path.equals("/ISAPI/Streaming/channels")) {
            StringBuilder sb = new StringBuilder("<StreamingChannelList version=\"2.0\" xmlns=\"" + NS + "\">");
            for (int i = 0; i < OnvifMedia.RESOLUTIONS.length; i++) {
                int[] r = OnvifMedia.RESOLUTIONS[i];
                sb.append("<StreamingChannel><id>").append(101 + i).append("</id><Video><videoInputChannelID>1")
                        .append("</videoInputChannelID><videoCodecType>H.264</videoCodecType><videoResolutionWidth>")
                        .append(r[0]).append("</videoResolutionWidth><videoResolutionHeight>").append(r[1])
                        .append("</videoResolutionHeight><videoQualityControlType>VBR</videoQualityControlType>")
                        .append("<vbrUpperCap>").append(r[0] * r[1] * 2 / 1000).append("</vbrUpperCap><maxFrameRate>")
                        .append(Clips.FPS * 100).append("</maxFrameRate></Video></StreamingChannel>");
            }
            xml(ex, sb.append("</StreamingChannelList>").toString());
        } else if (method.equals("GET") && path.equals("/ISAPI/PTZCtrl/channels")) {
            xml(ex, "<PTZChannelList version=\"2.0\" xmlns=\"" + NS + "\"><PTZChannel><id>1</id><enabled>true</enabled>"
                    + "<videoInputID>1</videoInputID><panSupport>true</panSupport><tiltSupport>true</tiltSupport>"
                    + "<zoomSupport>true</zoomSupport></PTZChannel></PTZChannelList>");
        } else if (method.equals("GET") && channel.matches() && channel.group(2).equals("picture")
                && channel(Integer.parseInt(channel.group(1))) != null) {
            int[] r = picture(ex, channel(Integer.parseInt(channel.group(1))));
            CameraStandIn.reply(ex, 200, "image/jpeg", camera.clip(r).jpegAt(System.currentTimeMillis()
                    - camera.recordingStart()));
        } else if (method.equals("PUT") && channel.matches() && channel.group(2).equals("requestKeyFrame")
                && channel(Integer.parseInt(channel.group(1))) != null) {
            status(ex, 200, "OK");
        } else if (method.equals("PUT") && ptz.matches() && ptz.group(1).equals("1")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                camera.ptz().continuous(speed(body, "pan"), speed(body, "tilt"), speed(body, "zoom"));
                status(ex, 200, "OK");
            } catch (IllegalArgumentException e) {
                status(ex, 400, "Invalid Content");
            }
        } else {
            status(ex, 404, "Invalid Operation");
        }
    }

    /** The resolution asked for where the channel has it, else the channel's own. */
    private static int[] picture(HttpExchange ex, int[] own) {
        String q = ex.getRequestURI().getQuery();
        for (int[] r : OnvifMedia.RESOLUTIONS) {
            if (q != null && q.contains("videoResolutionWidth=" + r[0]) && q.contains("videoResolutionHeight=" + r[1])) {
                return r;
            }
        }
        return own;
    }

    /** A speed of the PTZData, -100 to 100, as -1 to 1. */
    private static float speed(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">\\s*(-?\\d+)\\s*</" + name + ">").matcher(body);
        int v = m.find() ? Integer.parseInt(m.group(1)) : 0;
        if (v < -100 || v > 100) {
            throw new IllegalArgumentException(name + " out of range");
        }
        return v / 100f;
    }

    private static void xml(HttpExchange ex, String xml) throws IOException {
        CameraStandIn.reply(ex, 200, "application/xml; charset=UTF-8",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void status(HttpExchange ex, int http, String status) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResponseStatus version=\"2.0\" xmlns=\"" + NS + "\">"
                + "<requestURL>" + ex.getRequestURI().getPath() + "</requestURL><statusCode>" + (http == 200 ? 1 : 4)
                + "</statusCode><statusString>" + status + "</statusString></ResponseStatus>";
        CameraStandIn.reply(ex, http, "application/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
