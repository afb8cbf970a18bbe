/*
 * Presents a set of recorded segments, one per track, as a replay source for a media pipeline. The
 * constructor makes one FramestoreSource per segment, sorted by track id. It wraps each source in
 * a pipeline fragment whose transform comes from one shared MultiplexSynchronizer, so a single
 * sync paces all the tracks. Play range, direction and interval are stored by setters and handed
 * to every player on resume, while start, stop, pause and resume drive the players and the sync
 * together. The synchronized methods share this object's lock, so the setters cannot change those
 * settings while resume reads them.
 */
package com.meldavik.vms.framestore.playback;

import com.google.common.collect.ImmutableList;
import com.google.common.net.MediaType;
import com.meldavik.camera.driver.api.MulticastInformation;
import com.meldavik.camera.driver.api.ReplayControl;
import com.meldavik.camera.driver.api.Resolution;
import com.meldavik.stargate.media.pipeline.PipelineFragment;
import com.meldavik.stargate.media.pipeline.Source;
import com.meldavik.stargate.media.pipeline.util.MultiplexSynchronizer;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.media.access.api.MediaReplaySource;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.collections.Comparators;
import com.meldavik.vms.util.collections.ImmutableListCollector;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreReplaySource implements MediaReplaySource {

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreReplaySource.class);

    private static final double SCALE_FWD = 1.0;
    private static final double SCALE_RWD = -1.0;

    private static final Pattern FMTP_PATTERN = Pattern.compile("^(?:fmtp: )?(\\d*)?\\s*(.*)$");
    /**
     * Keyed by track id; Collectors.toMap throws IllegalStateException if two starting segments
     * share a track id.
     */
    private Map<Integer, SegmentInfo> currentSegments;
    private ImmutableList<FramestoreSource> framestorePlayers;
    private ImmutableList<Source> sources;
    private Optional<DateTime> endTimeOpt;
    private Optional<DateTime> startTimeOpt;
    private double scale = SCALE_FWD;
    private long intervalMilliseconds;
    /**
     * Shared by every track's fragment, so start, stop, pause and direction apply to all tracks at
     * once.
     */
    private MultiplexSynchronizer sync = new MultiplexSynchronizer();

    public FramestoreReplaySource(DataStore dataStore, DateTime startTime, List<SegmentInfo> startingSegments) {
        currentSegments = startingSegments.stream().collect(Collectors.toMap(SegmentInfo::getTrackId, Function.identity()));
        // Sorting by track id fixes the order that getTrackSource's 1-based trackNumber indexes.
        framestorePlayers = startingSegments.stream()
                .sorted(Comparators.forField(SegmentInfo::getTrackId))
                .map(segment -> new FramestoreSource(dataStore, segment.getDataSource().getId(),
                        segment.getTrackId(), segment.getMediaSource()))
                .collect(ImmutableListCollector.create());
        sources = framestorePlayers.stream()
                .map(frs -> PipelineFragment.builder()
                        .source(frs)
                        .transform(sync.getSyncTransform())
                        .build())
                .collect(ImmutableListCollector.create());
    }

    @Override
    public int getTrackCount() {
        return framestorePlayers.size();
    }

    @Override
    public Source getTrackSource(int trackNumber, boolean awaitOnStop) {
        // trackNumber is 1-based: track 1 is the source with the lowest track id.
        return sources.get(trackNumber - 1);
    }

    @Override
    public boolean isHealthy() {
        return true;
    }

    @Override
    public boolean isConnected() {
        // Read from the local frame store: nothing to lose a connection to.
        return true;
    }

    @Override
    public MediaType getMediaType() {
        // Takes the codec of any one segment; with no segments, get() throws
        // NoSuchElementException.
        return MediaType.parse(currentSegments.values().stream().findAny().get().getCodecType());
    }

    @Override
    public Optional<String> getTrackFmtp(int trackNumber) {
        // trackNumber is used here as the track id key in currentSegments.
        return currentSegments.get(trackNumber).getFmtp();
    }

    public int getClockRate() {
        SegmentInfo segment = currentSegments.values().stream().findAny().get();
        if (segment.getFmtp().isPresent()) {
            Matcher matcher = FMTP_PATTERN.matcher(segment.getFmtp().get());
            // Example: "96 8000" puts 96 in group 1 and 8000 in group 2, giving 8000. A bare
            // "90000" is taken whole by group 1 and leaves group 2 empty, so the default applies.
            if (matcher.find() && matcher.group(2).matches("\\d+")) {
                return Integer.parseInt(matcher.group(2));
            }
        }
        // With no fmtp, or no numeric match, the clock rate falls back to 90000.
        return 90000;
    }

    @Override
    public void requestSyncPoint() {
    }

    public Optional<MulticastInformation> getMulticastConnectionInformation() {
        return Optional.empty();
    }

    public String getSsrc() {
        return "123456";
    }

    @Override
    public Optional<Resolution> getResolution() {
        return Optional.empty();
    }

    public Resource establishMulticastSession() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Optional<Double> getFrameRate() {
        return currentSegments.values().stream().findAny().flatMap(SegmentInfo::getFramerate);
    }

    @Override
    public synchronized void start() {
        sync.startAsync();
    }

    @Override
    public synchronized void stop() {
        sync.stopAsync();
    }

    @Override
    public boolean isFinished() {
        // Replay counts as finished as soon as any one track is; with no tracks it never is.
        return framestorePlayers.stream().anyMatch(FramestoreSource::isFinished);
    }

    @Override
    public synchronized void setPlayRange(DateTime startTime, Optional<DateTime> endTimeOpt) {
        // resume reads these values; call this before the first resume, since startTimeOpt has no
        // initial value.
        this.startTimeOpt = Optional.of(startTime);
        this.endTimeOpt = endTimeOpt;
    }

    @Override
    public synchronized void resume() {
        LOG.debug("Playing sources {} {}", startTimeOpt, endTimeOpt);
        for (FramestoreSource src: framestorePlayers) {
            try {
                // The flag is true whenever the interval is zero or more, including the default of
                // 0.
                src.play(startTimeOpt, endTimeOpt, Optional.of(scale),
                        (intervalMilliseconds >= 0),
                        Optional.of(intervalMilliseconds));
            } catch (RecorderException e) {
                throw new RuntimeException(e);
            }
        }
        // Clearing the start time means that a later resume without a new setPlayRange passes an
        // empty start to every player.
        startTimeOpt = Optional.empty();
        // The sync gets the direction and is unpaused only after every player has been told to
        // play.
        sync.setIsForward(scale > 0.0);
        sync.setPaused(false);
    }

    @Override
    public synchronized void pause() {
        // The sync is paused before the players, the reverse of resume's order.
        sync.setPaused(true);
        framestorePlayers.forEach(FramestoreSource::pause);
    }

    public synchronized void setPlayDirection(ReplayControl.PlayDirection direction) {
        // The direction takes effect at the next resume, which passes scale 1.0 or -1.0 to the
        // players and sets the sync direction from its sign.
        scale = direction == ReplayControl.PlayDirection.FORWARD ? SCALE_FWD : SCALE_RWD;
    }

    public synchronized void setIFrameInterval(int intervalMilliSeconds) {
        this.intervalMilliseconds = intervalMilliSeconds;
    }

}
