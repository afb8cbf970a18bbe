package com.meldavik.vms.recorder.api;

import com.meldavik.stargate.media.pipeline.Source;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A pipeline source of recorded frames of one track, positioned and paced by its player.
 */
public interface PlaybackSource extends Source {

    /**
     * Plays from the start time (or on from where it is) up to the end time.
     *
     * @param scaleOpt the speed, negative for reverse
     * @param keyFramesOnly play only the key frames
     * @param intervalOpt the skip interval between frames
     */
    void play(Optional<DateTime> startTimeOpt, Optional<DateTime> endTimeOpt, Optional<Double> scaleOpt,
              boolean keyFramesOnly, Optional<Long> intervalOpt) throws RecorderException;

    void pause();

    /**
     * Whether playback reached its end or is paused.
     */
    boolean isFinished();

    /**
     * The source of the RTCP reports that go with the played frames.
     */
    Source getRtcpSource(long ssrc);
}
