package com.meldavik.vms.vxs.rtsp.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.rtsp.RtspRequest;
import com.meldavik.stargate.media.rtsp.RtspResponse;
import com.meldavik.stargate.media.rtsp.server.BadRequestException;
import com.meldavik.vms.vxs.rtsp.server.SpoofingSessionHandler;

import io.netty.handler.codec.rtsp.RtspMethods;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * The live stream a client asks VxS for, as the data source's endpoints name it: unicast
 * or multicast of a data interface, or transcoded to a width and bitrate from a reserved encoder;
 * a request naming no user is refused.
 */
class LiveRtspUriTest {

    private static final String ENDPOINT = "rtsp://127.0.0.1:25554/live?user_info=admin&device_id=cam-1"
            + "&data_source_id=cam-1%3AVideoSource_1%3Avideo&data_interface_id=1";

    @Test
    void endpointsNameTheStreamAndAUserIsRequired() {
        LiveRtspUri multicast = LiveRtspUri.parse(URI.create(ENDPOINT + "&multicast=true&transcoded=false"));
        assertEquals("cam-1:VideoSource_1:video", multicast.getDataSourceId());
        assertEquals(1, multicast.getDataInterfaceId());
        assertTrue(multicast.isMulticast());
        assertFalse(multicast.isTranscoded());
        assertEquals("admin", multicast.getUser());

        LiveRtspUri transcoded = LiveRtspUri.parse(URI.create(ENDPOINT
                + "&multicast=false&transcoded=true&x_resolution=320&bitrate=0.5&reservation_id=r1&trackNumber=1"));
        assertFalse(transcoded.isMulticast());
        assertEquals(320, transcoded.getTranscodeWidth());
        assertEquals(0.5, transcoded.getTranscodedMbps());
        assertEquals(Optional.of("r1"), transcoded.getReservationId());
        assertEquals(1, transcoded.getTrackNumber());

        assertThrows(BadRequestException.class,
                () -> LiveRtspUri.parse(URI.create(ENDPOINT.replace("user_info=admin&", ""))));
    }

    @Test
    void plainStreamPathIsDescribedAsUnicast() throws Exception {
        // A DESCRIBE of "/stream" with no query string is answered with the unicast description.
        RtspResponse response = new SpoofingSessionHandler().handleDescribe(
                RtspRequest.builder(RtspMethods.DESCRIBE, URI.create("rtsp://127.0.0.1:25554/stream")).build());
        assertTrue(response.getContent().toString(StandardCharsets.UTF_8).contains("c=IN IP4 0.0.0.0"));
    }
}
