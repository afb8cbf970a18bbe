package com.meldavik.vms.recorder.api;

import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A recording of media replayed from elsewhere (e.g. a camera's edge storage) into the archive,
 * started by {@link Recorder#beginImport}.
 */
public interface ImportSession {

    /**
     * Stops recording and closes the files written.
     */
    void stop();

    Optional<DateTime> getFirstRecordedFrameTime();

    Optional<DateTime> getLastRecordedFrameTime();

    /**
     * The segments the session has written into.
     */
    List<SegmentInfo> getAllOpenSegments();
}
