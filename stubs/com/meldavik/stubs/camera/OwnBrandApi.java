// Stand-in for the own-brand camera's device description and SOAP 1.1 services (part of the camera
// stand-in, see CameraStandIn, served with brand=meldavik): the requests the own-brand driver
// (camera.driver.meldavik.MeldavikDeviceDriver) sends, as far as the tree shows them: /Device.xml,
// SoftwareUpdate GetModules and Update (the camera pulls the manifest and package it is pointed
// at, from the server's Packages handler), PelcoConfiguration GetConfiguration and Restart, StreamDiscovery
// StreamQuery, VideoOutput Query, AlarmArrayConfiguration GetAlarmStates and
// RelayArrayConfiguration GetArraySize, GetRelayStates, GetConfiguration and TriggerRelay. The
// alarms and relays are the stand-in's digital inputs and relays; the services ask for HTTP
// Digest credentials, the description doesn't. GENA eventing and PTZ stay out (the driver's own
// classes for them are stand-ins too).

package com.meldavik.stubs.camera;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlSchema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

final class OwnBrandApi {
    private static final String URN = "urn:schemas-meldavik-com:";
    private static final String UPNP = "urn:schemas-upnp-org:device-1-0";
    /** The root device's type: a basic UPnP device, as the server's discovery reads an own-brand camera's. */
    static final String ROOT_DEVICE_TYPE = "urn:schemas-upnp-org:device:Basic:1";

    private final CameraStandIn camera;
    private final String envelopeNs;
    private final int[] relayModes;

    OwnBrandApi(CameraStandIn camera) {
        this.camera = camera;
        try {
            envelopeNs = Class.forName("org.miberel.schemas.soap.envelope.package-info").getAnnotation(XmlSchema.class)
                    .namespace();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        relayModes = new int[camera.device().relays.size()];
    }

    void description(HttpExchange ex) throws IOException {
        String udn = "uuid:" + camera.uuid();
        String xml = "<?xml version=\"1.0\"?><root xmlns=\"" + UPNP + "\"><specVersion><major>1</major><minor>0</minor>"
                + "</specVersion><device><deviceType>" + ROOT_DEVICE_TYPE + "</deviceType><friendlyName>Stand-in camera"
                + "</friendlyName><manufacturer>" + camera.manufacturer() + "</manufacturer><modelName>SC-100</modelName>"
                + "<serialNumber>" + camera.serial() + "</serialNumber><UDN>" + udn + "</UDN><serviceList>"
                + service("SoftwareUpdate") + service("PelcoConfiguration") + "</serviceList><deviceList>"
                + "<device><deviceType>" + URN + "device:Meldavik:1</deviceType><friendlyName>Stand-in</friendlyName>"
                + "<UDN>" + udn + "-unit</UDN><deviceList>"
                + "<device><deviceType>" + URN + "device:Camera:1</deviceType><friendlyName>Stand-in camera</friendlyName>"
                + "<modelName>SC-100</modelName><UDN>" + udn + "-camera</UDN><serviceList>" + service("StreamDiscovery")
                + service("VideoOutput") + "</serviceList></device>"
                + "<device><deviceType>" + URN + "device:AlarmArray:1</deviceType><friendlyName>Alarms</friendlyName>"
                + "<UDN>" + udn + "-alarms</UDN><serviceList>" + service("AlarmArrayConfiguration") + "</serviceList></device>"
                + "<device><deviceType>" + URN + "device:RelayArray:1</deviceType><friendlyName>Relays</friendlyName>"
                + "<UDN>" + udn + "-relays</UDN><serviceList>" + service("RelayArrayConfiguration") + "</serviceList></device>"
                + "</deviceList></device></deviceList></device></root>";
        CameraStandIn.reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String service(String name) {
        return "<service><serviceType>" + URN + "service:" + name + ":1</serviceType><serviceId>urn:meldavik-com:serviceId:"
                + name + "-1</serviceId><controlURL>/upnp/control/" + name + "</controlURL><eventSubURL>/upnp/event/" + name
                + "</eventSubURL><SCPDURL>/upnp/" + name + ".xml</SCPDURL></service>";
    }

    void control(HttpExchange ex) throws IOException {
        if (camera.auth().check(ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Authorization")) == null) {
            ex.getResponseHeaders().add("WWW-Authenticate", camera.auth().challenge());
            CameraStandIn.reply(ex, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String service = ex.getRequestURI().getPath().substring("/upnp/control/".length());
        Element request;
        try {
            Document doc = SoapStandIn.builder().parse(ex.getRequestBody());
            Element body = SoapStandIn.child(doc.getDocumentElement(), envelopeNs, "Body");
            request = body == null ? null : SoapStandIn.firstElement(body);
        } catch (Exception e) {
            request = null;
        }
        String action = request == null ? "" : request.getLocalName();
        String answer;
        String error = "Invalid Action " + service + "#" + action;
        try {
            answer = request == null ? null : answer(service, action, request);
        } catch (RuntimeException e) {
            answer = null;
            error = String.valueOf(e.getMessage());
        }
        if (answer == null) {
            CameraStandIn.reply(ex, 500, "text/xml; charset=utf-8", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                    + "<faultstring>" + error + "</faultstring></s:Fault>"));
            return;
        }
        CameraStandIn.reply(ex, 200, "text/xml; charset=utf-8", envelope("<u:" + action + "Response xmlns:u=\"" + URN
                + "service:" + service + ":1\">" + answer + "</u:" + action + "Response>"));
    }

    private byte[] envelope(String body) {
        return ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"" + envelopeNs + "\"><s:Body>" + body + "</s:Body></s:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The content of the response, or null for an action the service doesn't have. */
    private String answer(String service, String action, Element request) {
        switch (service + "#" + action) {
            case "SoftwareUpdate#GetModules":
                return "<ModuleCatalog><PackageVersion>1.0.0</PackageVersion></ModuleCatalog>";
            case "SoftwareUpdate#Update":
                long manifest = pull(text(request, "ManifestURL", ""));
                long update = pull(text(request, "UpdateURL", ""));
                System.out.println("Firmware for " + text(request, "ModelName", "") + " pulled: manifest " + manifest
                        + " bytes, package " + update + " bytes");
                return "<Updating>1</Updating>";
            case "PelcoConfiguration#GetConfiguration":
                return "<MeldavikConfig><NtpAddress></NtpAddress></MeldavikConfig>";
            case "PelcoConfiguration#Restart":
                return "";
            case "StreamDiscovery#StreamQuery":
                StringBuilder urls = new StringBuilder("<ConnectionList>");
                for (int i = 0; i < OnvifMedia.RESOLUTIONS.length; i++) {
                    int[] r = OnvifMedia.RESOLUTIONS[i];
                    urls.append("<ConnectionURL><Address>").append(camera.rtspUri("/live/" + r[0] + "x" + r[1]))
                            .append("</Address><Transmission>unicast</Transmission><Stream><Type>video</Type><Id>").append(i)
                            .append("</Id></Stream></ConnectionURL>");
                }
                // and the snapshots as a JPEG stream
                urls.append("<ConnectionURL><Address>").append(camera.httpUri("/snapshot/640x360.jpg"))
                        .append("</Address><Transmission>unicast</Transmission><Stream><Type>video</Type><Id>")
                        .append(OnvifMedia.RESOLUTIONS.length).append("</Id></Stream></ConnectionURL>");
                return urls.append("</ConnectionList>").toString();
            case "VideoOutput#Query":
                StringBuilder entries = new StringBuilder("<StreamCatalog><Entries>");
                for (int[] r : OnvifMedia.RESOLUTIONS) {
                    entries.append("<StreamParameters><VideoQuality><Format>H.264</Format><Bitrate>")
                            .append(r[0] * r[1] * 2).append("</Bitrate><Framerate>").append(Clips.FPS)
                            .append("</Framerate><CustomResWidth>").append(r[0]).append("</CustomResWidth><CustomResHeight>")
                            .append(r[1]).append("</CustomResHeight></VideoQuality></StreamParameters>");
                }
                entries.append("<StreamParameters><VideoQuality><Format>JPEG</Format><Bitrate>500000</Bitrate><Framerate>1")
                        .append("</Framerate><CustomResWidth>640</CustomResWidth><CustomResHeight>360</CustomResHeight>")
                        .append("</VideoQuality></StreamParameters>");
                return entries.append("</Entries></StreamCatalog>").toString();
            case "AlarmArrayConfiguration#GetAlarmStates":
                return "<AlarmStates>" + states(camera.device().inputs) + "</AlarmStates>";
            case "RelayArrayConfiguration#GetArraySize":
                return "<Size>" + relayModes.length + "</Size>";
            case "RelayArrayConfiguration#GetRelayStates":
                return "<RelayStates>" + states(camera.device().relays) + "</RelayStates>";
            case "RelayArrayConfiguration#GetConfiguration":
                return "<RelayConfig><Mode>" + relayModes[relay(request)] + "</Mode></RelayConfig>";
            case "RelayArrayConfiguration#TriggerRelay":
                int relay = relay(request);
                int mode = Integer.parseInt(text(request, "Mode", "0"));
                relayModes[relay] = mode;
                String token = new ArrayList<>(camera.device().relays.keySet()).get(relay);
                boolean active = mode == 2 ? !camera.device().relays.get(token) : mode != 0;
                camera.device().setRelay(token, active);
                return "";
            default:
                return null;
        }
    }

    /** Reads a URL the camera is pointed at, as its update pulls it; the number of bytes read. */
    private static long pull(String url) {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return in.transferTo(java.io.OutputStream.nullOutputStream());
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Can't pull " + url + ": " + e.getMessage());
        }
    }

    /** The relay a request names (RelayID), checked against the array. */
    private int relay(Element request) {
        int id = Integer.parseInt(text(request, "RelayID", "-1"));
        if (id < 0 || id >= relayModes.length) {
            throw new IllegalArgumentException("No relay " + id);
        }
        return id;
    }

    private static String text(Element parent, String localName, String dflt) {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (localName.equals(n.getLocalName())) {
                return n.getTextContent().trim();
            }
        }
        return dflt;
    }

    /** States as the arrays give them: 1 active, 0 inactive, in order. */
    private static String states(Map<String, Boolean> io) {
        List<String> codes = new ArrayList<>();
        synchronized (io) {
            io.values().forEach(v -> codes.add(v ? "1" : "0"));
        }
        return String.join(",", codes);
    }
}
