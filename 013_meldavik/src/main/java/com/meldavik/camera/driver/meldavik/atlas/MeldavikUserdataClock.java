// Stand-in, partly: the layout of the time stamp a Meldavik (Atlas) camera puts in the user data of its stream is not
// in the tree, so decodeUserdata finds none and the stream is timed by its RTCP sender reports (and, for frames, by
// arrival). README.md names it.
package com.meldavik.camera.driver.meldavik.atlas;

import com.meldavik.camera.driver.rtsp.LiveRtpClock;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * The clock of an Atlas stream pulled over the camera's own services: RTP timestamps at the 8 kHz rate of its G.711
 * audio, turned into wall-clock time through the RTCP sender reports of the stream.
 */
public class MeldavikUserdataClock extends LiveRtpClock {
    private static final int AUDIO_CLOCK_RATE = 8000;

    public MeldavikUserdataClock() {
        super(AUDIO_CLOCK_RATE);
    }

    /**
     * @return the capture time a frame carries in its user data; empty, as the layout of that user data is unknown
     */
    public static Optional<DateTime> decodeUserdata(WrappedBuffer frame) {
        return Optional.empty();
    }
}
