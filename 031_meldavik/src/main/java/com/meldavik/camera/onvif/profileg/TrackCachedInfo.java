package com.meldavik.camera.onvif.profileg;

import java.util.Objects;

import org.onvif.ver10.schema.TrackAttributes;

/**
 * What the edge-storage cache knows about one stretch of time of a source: the recording and
 * track that hold it, or a gap where the camera holds nothing. Two entries are equal when they
 * name the same recording and track (or are both gaps), so that neighbouring stretches coalesce.
 */
class TrackCachedInfo {
    private static final TrackCachedInfo GAP = new TrackCachedInfo(null, null);

    private final String recordingToken;
    private final TrackAttributes trackAttributes;

    TrackCachedInfo(String recordingToken, TrackAttributes trackAttributes) {
        this.recordingToken = recordingToken;
        this.trackAttributes = trackAttributes;
    }

    static TrackCachedInfo gap() {
        return GAP;
    }

    boolean isGap() {
        return recordingToken == null;
    }

    String getRecordingToken() {
        return recordingToken;
    }

    TrackAttributes getTrackAttributes() {
        return trackAttributes;
    }

    private String trackToken() {
        return trackAttributes == null || trackAttributes.getTrackInformation() == null ? null
                : trackAttributes.getTrackInformation().getTrackToken();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrackCachedInfo)) {
            return false;
        }
        TrackCachedInfo other = (TrackCachedInfo) o;
        return Objects.equals(recordingToken, other.recordingToken) && Objects.equals(trackToken(), other.trackToken());
    }

    @Override
    public int hashCode() {
        return Objects.hash(recordingToken, trackToken());
    }
}
