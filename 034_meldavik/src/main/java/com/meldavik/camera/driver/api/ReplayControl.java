package com.meldavik.camera.driver.api;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Playback of a recording kept on a device (see EdgeStorage), delivered like a live data source.
 */
public interface ReplayControl extends DataSource {

    enum PlayDirection {
        FORWARD,
        REVERSE
    }

    /**
     * A replay is set up when EdgeStorage creates it, so there is nothing left to prepare.
     */
    @Override
    default void initialize() {
        // Set up at creation.
    }

    /**
     * Plays from startTime to the end given, or to the end of the recording.
     */
    void setPlayRange(DateTime startTime, Optional<DateTime> endTimeOpt);

    void setPlayDirection(PlayDirection direction);

    /**
     * Asks for key frames only, one every interval.
     */
    void setIFrameInterval(int intervalMilliSeconds);

    void pause();

    void resume();

    /**
     * True when the device paces the stream itself (real time) rather than sending it as fast as
     * it can.
     */
    boolean isRateControlled();

    /**
     * True once the end of the play range has been delivered.
     */
    boolean isFinished();

    boolean isConnected();
}
