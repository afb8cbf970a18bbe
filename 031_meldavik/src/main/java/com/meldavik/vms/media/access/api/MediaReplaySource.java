package com.meldavik.vms.media.access.api;

import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.vms.util.debug.DiagnosticContext;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * Recorded media played back as a data source: the tracks flow between start and stop, from the
 * play range set, in the direction set, and can be paused and resumed.
 */
public interface MediaReplaySource extends MediaDataSource {

    void start();

    void stop();

    void pause();

    void resume();

    /**
     * Whether playback reached the end of the range (or of the recording).
     */
    boolean isFinished();

    /**
     * Whether the source still has its connection to where the media comes from.
     */
    boolean isConnected();

    /**
     * Plays from the start time up to the end time, or on without end when it is empty.
     */
    void setPlayRange(DateTime startTime, Optional<DateTime> endTimeOpt);

    void setPlayDirection(ReplayControl.PlayDirection direction);

    /**
     * Plays only key frames, at most one per interval.
     */
    void setIFrameInterval(int intervalMilliSeconds);

    @Override
    default DiagnosticContext getDiagnosticContext() {
        return new DiagnosticContext("Media Replay Source", getClass().getSimpleName())
                .put("mediaType", getMediaType())
                .put("tracks", getTrackCount())
                .put("finished", isFinished());
    }
}
