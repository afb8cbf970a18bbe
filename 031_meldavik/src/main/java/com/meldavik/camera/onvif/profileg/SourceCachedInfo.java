package com.meldavik.camera.onvif.profileg;

import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.onvif.ver10.schema.TrackType;

/**
 * The cached edge-storage knowledge of one source: which recording/track (or gap) covers each
 * time range, and the type of each (recording token, track token) pair seen so far. Readers and
 * writers of the range map synchronize on this object.
 */
class SourceCachedInfo {
    final RangeMap<DateTime, TrackCachedInfo> timeToTrackCachedInfo = TreeRangeMap.create();
    final Map<Pair<String, String>, TrackType> recordingTrackTokenToTrackType = new ConcurrentHashMap<>();
}
