package com.meldavik.camera.driver.meldavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.DeviceInformation;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.meldavik.gena.GenaSubscriber;
import com.meldavik.vms.util.network.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The own-brand driver against a local Meldavik device: the device description gives the camera, its streams come
 * from StreamDiscovery and VideoOutput, its alarm inputs from AlarmArrayConfiguration, its firmware version from
 * SoftwareUpdate, and a reboot goes to the configuration service with the camera's model.
 */
class MeldavikDeviceDriverTest {
    private static final String URN = "urn:schemas-meldavik-com:service:";
    private static final String UPNP = "urn:schemas-upnp-org:device-1-0";

    private HttpServer server;
    private Client client;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Device.xml", exchange -> reply(exchange, 200, "text/xml", ddf()));
        server.createContext("/control/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String action = exchange.getRequestHeaders().getFirst("SOAPAction");
            requests.add(action + " " + body);
            String answer;
            if (action.contains("#GetModules")) {
                answer = response("SoftwareUpdate", "GetModules",
                        "<ModuleCatalog><PackageVersion>1.8.2</PackageVersion></ModuleCatalog>");
            } else if (action.contains("#StreamQuery")) {
                answer = response("StreamDiscovery", "StreamQuery", "<ConnectionList><ConnectionURL>"
                        + "<Address>rtsp://127.0.0.1/stream1</Address><Transmission>unicast</Transmission>"
                        + "<Stream><Type>video</Type><Id>0</Id></Stream></ConnectionURL></ConnectionList>");
            } else if (action.contains("VideoOutput:1#Query")) {
                answer = response("VideoOutput", "Query", "<StreamCatalog><Entries><StreamParameters><VideoQuality>"
                        + "<Format>H.264</Format><Bitrate>2000000</Bitrate><Framerate>30</Framerate>"
                        + "<CustomResWidth>1920</CustomResWidth><CustomResHeight>1080</CustomResHeight>"
                        + "</VideoQuality></StreamParameters></Entries></StreamCatalog>");
            } else if (action.contains("#GetAlarmStates")) {
                answer = response("AlarmArrayConfiguration", "GetAlarmStates", "<AlarmStates>1,0</AlarmStates>");
            } else if (action.contains("#Restart")) {
                answer = response("PelcoConfiguration", "Restart", "");
            } else {
                reply(exchange, 500, "text/xml", envelope("<s:Fault><faultcode>s:Client</faultcode>"
                        + "<faultstring>Invalid Action</faultstring></s:Fault>"));
                return;
            }
            reply(exchange, 200, "text/xml; charset=utf-8", envelope(answer));
        });
        server.start();
        client = ClientBuilder.newClient();
    }

    @AfterEach
    void stop() {
        client.close();
        server.stop(0);
    }

    private static void reply(com.sun.net.httpserver.HttpExchange exchange, int status, String type, String body)
            throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.miberel.org/soap/envelope/\"><s:Body>"
                + body + "</s:Body></s:Envelope>";
    }

    private static String response(String service, String action, String content) {
        return "<u:" + action + "Response xmlns:u=\"" + URN + service + ":1\">" + content + "</u:" + action + "Response>";
    }

    private static String service(String name) {
        return "<service><serviceType>" + URN + name + ":1</serviceType><serviceId>urn:meldavik-com:serviceId:" + name
                + "-1</serviceId><controlURL>/control/" + name + "-1</controlURL><eventSubURL>/event/" + name
                + "-1</eventSubURL></service>";
    }

    private static String ddf() {
        return "<?xml version=\"1.0\"?><root xmlns=\"" + UPNP + "\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-meldavik-com:device:Meldavik:1</deviceType><friendlyName>Lobby</friendlyName>"
                + "<manufacturer>Meldavik</manufacturer><modelName>IXE20</modelName><serialNumber>T1234</serialNumber>"
                + "<UDN>uuid:root</UDN><serviceList>" + service("SoftwareUpdate") + service("PelcoConfiguration")
                + "</serviceList><deviceList>"
                + "<device><deviceType>urn:schemas-meldavik-com:device:Camera:1</deviceType><friendlyName>Lobby camera</friendlyName>"
                + "<modelName>IXE20DN</modelName><UDN>uuid:cam-1</UDN><serviceList>" + service("StreamDiscovery")
                + service("VideoOutput") + "</serviceList></device>"
                + "<device><deviceType>urn:schemas-meldavik-com:device:AlarmArray:1</deviceType><friendlyName>Alarms</friendlyName>"
                + "<UDN>uuid:alarms</UDN><serviceList>" + service("AlarmArrayConfiguration") + "</serviceList></device>"
                + "</deviceList></device></root>";
    }

    @Test
    void deviceDescriptionAndServicesMakeTheDevice() {
        int port = server.getAddress().getPort();
        MeldavikDeviceDriver driver = new MeldavikDeviceDriver(new GenaSubscriber(),
                new DriverContext(new Host("127.0.0.1"), Optional.of(port), Optional.empty()),
                new MeldavikDriverConfig.Builder().timeoutSeconds(1).build(), client,
                URI.create("http://127.0.0.1:1/Packages"));

        DeviceInformation info = driver.initialize();

        assertEquals("uuid:cam-1", info.getId());
        assertEquals("IXE20DN", info.getModelNumber());
        assertEquals("T1234", info.getSerialNumber());
        assertEquals("1.8.2", info.getFirmwareVersion());

        List<? extends VideoDataSource> sources = driver.getCameraDevices().get(0).getVideoDataSources();
        assertEquals(1, sources.size());
        assertEquals(VideoFormat.H264, sources.get(0).getVideoEncoderConfiguration().getFormat());
        assertEquals(1920, sources.get(0).getVideoEncoderConfiguration().getResolution().getWidth());

        List<AlarmInput> alarms = driver.getAlarmInputs();
        assertEquals("uuid:alarms:0", alarms.get(0).getId());
        assertEquals(IOState.ACTIVE, alarms.get(0).getState());
        assertEquals(IOState.INACTIVE, alarms.get(1).getState());

        assertTrue(driver.getDeviceCapabilities().contains(Capabilities.REBOOT));
        driver.reboot();
        String restart = requests.get(requests.size() - 1);
        assertTrue(restart.startsWith("\"" + URN + "PelcoConfiguration:1#Restart\""), restart);
        assertTrue(restart.contains("<ModelName>IXE20DN</ModelName>"), restart);
        driver.close();
    }
}
