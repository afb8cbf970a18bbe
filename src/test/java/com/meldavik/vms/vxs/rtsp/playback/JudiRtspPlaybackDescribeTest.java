package com.meldavik.vms.vxs.rtsp.playback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.collect.ImmutableMap;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.vms.recorder.api.Recorder;
import com.meldavik.vms.recorder.api.types.StreamConfiguration;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.List;
import java.util.Vector;

import javax.sdp.MediaDescription;

import org.junit.jupiter.api.Test;

/**
 * DESCRIBE of a recording: the SDP has one media line per recorded track, each carrying
 * the codec parameters the recorder stored for that track.
 */
class JudiRtspPlaybackDescribeTest {

    @Test
    void eachRecordedTrackGetsItsOwnCodecParameters() throws Exception {
        StreamConfiguration recorded = StreamConfiguration.builder()
                .codec("video/h264")
                .mediaSource(MediaSourceEnum.PRIMARY)
                .trackCount(2)
                .trackCodecParameters(ImmutableMap.of(
                        1, "96 packetization-mode=1;sprop-parameter-sets=Z0IAKQ==,aM4xsg==",
                        2, "96 packetization-mode=1;sprop-parameter-sets=Z0IAHg==,aM4G4g=="))
                .build();
        Recorder recorder = (Recorder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Recorder.class}, (proxy, method, args) -> {
                    if (method.getName().equals("streamConfiguration") && "camera1".equals(args[0])) {
                        return recorded;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        JudiRtspPlaybackHandler handler = new JudiRtspPlaybackHandler(null, recorder, null,
                () -> new SharedBandwidthPool(100_000_000L, 1_000_000L), null, null, null, null);

        RtspRequest describe = RtspRequest.builder(RtspMethods.DESCRIBE,
                URI.create("rtsp://10.0.0.5/control/camera1/playback?time=1500000000000")).build();
        RtspResponse response = handler.handleDescribe(describe);

        @SuppressWarnings("unchecked")
        Vector<MediaDescription> media = response.getContentAsSdp().getMediaDescriptions(false);
        assertEquals(2, media.size());
        assertEquals("96 packetization-mode=1;sprop-parameter-sets=Z0IAKQ==,aM4xsg==", media.get(0).getAttribute("fmtp"));
        assertEquals("96 packetization-mode=1;sprop-parameter-sets=Z0IAHg==,aM4G4g==", media.get(1).getAttribute("fmtp"));
    }
}
