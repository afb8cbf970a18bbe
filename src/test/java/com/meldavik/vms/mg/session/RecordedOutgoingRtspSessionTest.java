package com.meldavik.vms.mg.session;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hazelcast.core.HazelcastInstance;
import com.meldavik.stargate.media.pipeline.reception.RateController;
import com.meldavik.stargate.media.rtsp.RtspRequestBuilder;
import com.meldavik.stargate.media.rtsp.client.RtspClient;
import com.meldavik.stubs.camera.CameraStandIn;
import com.meldavik.vms.mg.osgi.Configuration;
import com.meldavik.vms.mg.session.management.SessionManager;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recorded playback through the media gateway, as an MJPEG seek runs it: a recorded proxy to an
 * RTSP server (the camera stand-in) with its decoder pipeline, then PLAY.
 */
class RecordedOutgoingRtspSessionTest {

    @TempDir
    Path dir;

    @Test
    void playingSessionIsHealthyAndMeasuresItsBitRate() throws Exception {
        CameraStandIn camera = new CameraStandIn(Map.of("address", "127.0.0.1", "http", "0", "rtsp", "0",
                "discovery", "0", "ssdp", "0", "rtspauth", "false", "dir", dir.toString()));
        camera.start();
        HazelcastInstance hazelcast = (HazelcastInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HazelcastInstance.class}, (p, m, args) -> null);
        SessionManager sessionManager = new SessionManager(new Configuration(), null, hazelcast, null);
        URI uri = URI.create("rtsp://127.0.0.1:" + camera.rtspPort() + "/live/640x360");
        RtspClient rtspClient = new RtspClient(uri);
        rtspClient.inititialize();
        RecordedOutgoingRtspSession proxy = new RecordedOutgoingRtspSession(rtspClient, uri, sessionManager);
        DecoderInternalSession decoder = null;
        try {
            proxy.init();
            CountDownLatch firstFrameDecoded = new CountDownLatch(1);
            decoder = DecoderInternalSession.buildRecordedDecoder(proxy, "ds", new RateController(), firstFrameDecoded);
            proxy.play(new RtspRequestBuilder(RtspMethods.PLAY, proxy.getContentBase()).build());

            assertTrue(firstFrameDecoded.await(30, TimeUnit.SECONDS));
            assertTrue(proxy.isHealthy());
            assertTrue(proxy.getStreamBitRate(URI.create(uri + "/track1")) > 0);
        } finally {
            if (decoder != null) {
                decoder.shutdown();
            }
            proxy.shutdown();
            camera.stop();
        }
    }
}
