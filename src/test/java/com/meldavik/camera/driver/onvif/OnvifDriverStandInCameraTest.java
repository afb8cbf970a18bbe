package com.meldavik.camera.driver.onvif;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.Credentials;
import com.meldavik.camera.driver.api.DataSourceType;
import com.meldavik.camera.driver.api.DateTimeSource;
import com.meldavik.camera.driver.api.DeviceDriver;
import com.meldavik.camera.driver.api.DriverEnvironment;
import com.meldavik.camera.driver.api.DriverInitializationData;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.PTZController;
import com.meldavik.camera.driver.api.PTZPosition;
import com.meldavik.camera.driver.api.RTPPacket;
import com.meldavik.camera.driver.api.RTPReceiver;
import com.meldavik.camera.driver.api.RecordingQueryOptions;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.VideoDataSource;
import com.meldavik.camera.onvif.soap.OnvifHandshakeHelper;
import com.meldavik.stubs.camera.CameraStandIn;
import com.meldavik.vms.util.network.Host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The ONVIF driver against the camera stand-in (stubs/com/meldavik/stubs/camera) on loopback: the
 * factory's WS-Security handshake, the profiles it makes into data sources with their RTSP streams
 * (RTP over UDP through the project's RTSP client), a PTZ move that the camera reports back, a
 * relay set, WS-Security with the camera's clock set ahead, and the edge recording that Profile G
 * search finds.
 */
class OnvifDriverStandInCameraTest {

    private CameraStandIn camera;
    private OnvifDriverFactory factory;
    private DeviceDriver driver;

    @BeforeEach
    void start() throws Exception {
        OnvifHandshakeHelper.clearCaches();
        camera = new CameraStandIn(Map.of("address", "127.0.0.1", "http", "0", "rtsp", "0", "discovery", "0",
                "password", "secret", "dir", System.getProperty("java.io.tmpdir") + "/camera-standin-test"));
        camera.start();
        DriverEnvironment env = (DriverEnvironment) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DriverEnvironment.class}, (p, m, args) -> m.getName().equals("getData") ? Optional.empty() : null);
        factory = new OnvifDriverFactory();
        factory.setDriverEnvironment(env);
        factory.start();
        driver = factory.getDeviceDriver(new DriverInitializationData.Builder().host(new Host("127.0.0.1"))
                .port(camera.httpPort()).credentials(new Credentials("admin", "secret")).build());
        driver.init();
    }

    @AfterEach
    void stop() {
        driver.close();
        factory.stop();
        camera.stop();
    }

    @Test
    void driverMakesTheCameraAndControlsIt() throws Exception {
        assertTrue(driver.isAuthenticated());
        assertEquals("StandIn", driver.getDeviceInformation().getVendor());
        CameraDevice cam = driver.getCameraDevices().get(0);
        assertEquals(2, cam.getVideoDataSources().size(), "a primary and a secondary stream");

        PTZController ptz = cam.getPTZController();
        PTZPosition target = new PTZPosition();
        target.setX(Optional.of(250));
        target.setY(Optional.of(-100));
        target.setZ(Optional.of(500));
        ptz.setPosition(target);
        PTZPosition now = ptz.getPosition();
        assertEquals(Optional.of(250), now.getX());
        assertEquals(Optional.of(-100), now.getY());
        assertEquals(Optional.of(500), now.getZ());
        ptz.createPreset(1);
        assertEquals(1, ptz.getPTZPresets().size());

        RelayOutput relay = driver.getRelayOutputs().get(0);
        driver.setRelayOutputState(relay.getId(), IOState.ACTIVE);
        assertEquals(IOState.ACTIVE, driver.getRelayOutputs().get(0).getState());

        // a camera clock five minutes ahead: the UsernameToken must be created in its time
        driver.setSystemDateTime(DateTimeSource.MANUAL, false,
                Optional.of(LocalDateTime.now(ZoneOffset.UTC).plusMinutes(5)), Optional.empty());
        assertEquals("admin", driver.getUsers().get(0).getUsername());

        Assumptions.assumeTrue(new File("/usr/bin/ffmpeg").canExecute(), "the stand-in's video needs ffmpeg");
        VideoDataSource primary = cam.getVideoDataSources().get(0);
        CountDownLatch packets = new CountDownLatch(10);
        primary.initialize();
        primary.setRTPReceiver(new RTPReceiver() {
            @Override
            public void newRTPPacket(RTPPacket packet) {
                packets.countDown();
            }

            @Override
            public void setClockRate(int clockRate) {
            }
        });
        try {
            assertTrue(packets.await(20, TimeUnit.SECONDS), "RTP arrived over UDP");
            assertEquals(1, primary.getNumberOfTracks(), "one video track while streaming");
        } finally {
            primary.clearRTPReceiver();
        }
    }

    @Test
    void edgeStorageFindsTheRecording() {
        String source = driver.getCameraDevices().get(0).getId();
        assertFalse(driver.getEdgeStorage().orElseThrow().getRecordings(new RecordingQueryOptions.Builder()
                .sourceId(source).sourceType(DataSourceType.VIDEO).startTime(DateTime.now().minusHours(1))
                .endTime(DateTime.now()).maxWaitTimeSeconds(10).build()).isEmpty());
    }

    @Test
    void searchCutShortCachesNoGap() {
        // the camera's clock an hour ahead: its recording began an hour ago on this host's clock
        driver.setSystemDateTime(DateTimeSource.MANUAL, false,
                Optional.of(LocalDateTime.now(ZoneOffset.UTC).plusHours(1)), Optional.empty());
        String source = driver.getCameraDevices().get(0).getId();
        DateTime start = DateTime.now().minusHours(3);
        DateTime end = DateTime.now().minusMinutes(30);
        RecordingQueryOptions.Builder query = new RecordingQueryOptions.Builder().sourceId(source)
                .sourceType(DataSourceType.VIDEO).startTime(start).endTime(end);
        // no time left to poll the search's results: nothing found, and nothing known of the range
        assertTrue(driver.getEdgeStorage().orElseThrow().getRecordings(query.maxWaitTimeSeconds(0).build()).isEmpty());
        assertFalse(driver.getEdgeStorage().orElseThrow().getRecordings(query.maxWaitTimeSeconds(10).build()).isEmpty());
    }
}
