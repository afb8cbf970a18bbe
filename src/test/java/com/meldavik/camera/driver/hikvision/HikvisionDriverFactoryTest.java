package com.meldavik.camera.driver.hikvision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.Capabilities;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DeviceDriverFactory.DeviceSupportEnum;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.VideoFormat;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.vms.util.network.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The third-party (ISAPI) driver against a local HTTP peer: the factory accepts only API 2.0
 * cameras, and the driver turns the input's streaming channels into RTSP sources (codec, size,
 * kbps and hundredths of fps converted) and its PTZ channel into continuous-move control.
 */
class HikvisionDriverFactoryTest {
    private static final String NS = " xmlns=\"http://www.hikvision.com/ver20/XMLSchema\"";

    private HttpServer server;
    private HikvisionDriverFactory factory;
    private volatile String apiVersion = "2.0";
    private volatile String subControl = "VBR";
    private final List<String> puts = new CopyOnWriteArrayList<>();

    @BeforeEach
    void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ISAPI/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String body;
            if (exchange.getRequestMethod().equals("PUT")) {
                puts.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = "<ResponseStatus" + NS + "><statusCode>1</statusCode></ResponseStatus>";
            } else if (path.endsWith("/System/deviceInfo")) {
                body = "<DeviceInfo version=\"" + apiVersion + "\"" + NS + "><deviceName>Gate</deviceName>"
                        + "<model>DS-2DE</model><serialNumber>SN123</serialNumber><macAddress>aa:bb:cc:dd:ee:ff</macAddress>"
                        + "<firmwareVersion>V5.5</firmwareVersion><deviceType>IPDome</deviceType></DeviceInfo>";
            } else if (path.endsWith("/System/Video/inputs/channels")) {
                body = "<VideoInputChannelList" + NS + "><VideoInputChannel><id>1</id></VideoInputChannel></VideoInputChannelList>";
            } else if (path.endsWith("/Streaming/channels")) {
                body = "<StreamingChannelList" + NS + ">"
                        + channel(101, "H.264", 1920, 1080, "CBR", 4096, 2500)
                        + channel(102, "MJPEG", 640, 360, subControl, 512, 1250)
                        + "</StreamingChannelList>";
            } else if (path.endsWith("/PTZCtrl/channels")) {
                body = "<PTZChannelList" + NS + "><PTZChannel><id>1</id><enabled>true</enabled><videoInputID>1</videoInputID>"
                        + "<panSupport>true</panSupport><tiltSupport>true</tiltSupport><zoomSupport>true</zoomSupport>"
                        + "</PTZChannel></PTZChannelList>";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        factory = new HikvisionDriverFactory();
        factory.start(HikvisionDriverConfig.builder().build());
    }

    @AfterEach
    void stop() {
        factory.stop();
        server.stop(0);
    }

    private static String channel(int id, String codec, int w, int h, String control, int kbps, int fps100) {
        return "<StreamingChannel><id>" + id + "</id><Video><videoInputChannelID>1</videoInputChannelID>"
                + "<videoCodecType>" + codec + "</videoCodecType><videoResolutionWidth>" + w + "</videoResolutionWidth>"
                + "<videoResolutionHeight>" + h + "</videoResolutionHeight><videoQualityControlType>" + control
                + "</videoQualityControlType><constantBitRate>" + kbps + "</constantBitRate><vbrUpperCap>" + kbps
                + "</vbrUpperCap><maxFrameRate>" + fps100 + "</maxFrameRate></Video></StreamingChannel>";
    }

    private DriverInitializationData init() {
        return new DriverInitializationData.Builder().host(new Host("127.0.0.1")).port(server.getAddress().getPort()).build();
    }

    @Test
    void cameraStreamsAndPtzComeFromIsapi() throws Exception {
        assertEquals(DeviceSupportEnum.SUPPORTED, factory.supportsDevice(init()));
        DriverInitializationData init = init();
        DeviceDriver driver = factory.getDriver(init.getHost(), init, DriverContext.fromInitData(init));
        driver.init();

        assertEquals("SN123", driver.getDeviceInformation().getSerialNumber());
        CameraDevice camera = driver.getCameraDevices().get(0);
        List<? extends VideoDataSource> sources = camera.getVideoDataSources();
        assertEquals(2, sources.size());
        assertEquals(VideoFormat.H264, sources.get(0).getVideoEncoderConfiguration().getFormat());
        assertEquals(1920, sources.get(0).getVideoEncoderConfiguration().getResolution().getWidth());
        assertEquals(4096000, sources.get(0).getVideoEncoderConfiguration().getBitrate());
        assertEquals(25f, sources.get(0).getVideoEncoderConfiguration().getFramerate());
        assertEquals(VideoFormat.MJPEG, sources.get(1).getVideoEncoderConfiguration().getFormat());

        assertTrue(camera.getCapabilities().contains(Capabilities.SET_PAN_TILT_VELOCITY));
        camera.getPTZController().setVelocity(Optional.of(150), Optional.of(-20), Optional.empty());
        assertEquals("/ISAPI/PTZCtrl/channels/1/continuous <PTZData><pan>100</pan><tilt>-20</tilt><zoom>0</zoom></PTZData>",
                puts.get(0));
        driver.close();
    }

    @Test
    void unknownBitrateControlLeavesOnlyThatBitrateOut() throws Exception {
        subControl = "AVBR";
        DriverInitializationData init = init();
        DeviceDriver driver = factory.getDriver(init.getHost(), init, DriverContext.fromInitData(init));
        driver.init();

        List<? extends VideoDataSource> sources = driver.getCameraDevices().get(0).getVideoDataSources();
        assertEquals(4096000, sources.get(0).getVideoEncoderConfiguration().getBitrate());
        assertEquals(0, sources.get(1).getVideoEncoderConfiguration().getBitrate());
        driver.close();
    }

    @Test
    void otherApiVersionIsNotSupported() {
        apiVersion = "1.0";
        assertEquals(DeviceSupportEnum.NOT_SUPPORTED, factory.supportsDevice(init()));
    }
}
