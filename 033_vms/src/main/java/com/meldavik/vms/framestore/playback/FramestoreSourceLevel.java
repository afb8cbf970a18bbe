/*
 * Reads the frames of one track of one data source from framestore files, forward or in reverse,
 * one file at a time. play() sets the direction, index-only mode and time bounds, fills a queue of
 * file records from the datastore (ten per query) or from files the caller supplies, then opens
 * the first file and positions the reader. Callers then loop over getNextFrameTime,
 * getPayload/getFlags and iterate. getNextFrameTime rolls to the next queued file when the reader
 * runs out, refilling the queue past the last frame time. When no file follows, it sets the state
 * to NTL, END_OF_SEGMENT or BEGIN_OF_SEGMENT.
 */
package com.meldavik.vms.framestore.playback;

import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.meldavik.stargate.media.pipeline.PipelineException;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DataStoreException;
import com.meldavik.vms.dsvideo.XPAReader;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.framestore.common.VxFileReader;
import com.meldavik.vms.recorder.api.RecorderException;
import com.meldavik.vms.util.MonotonicInstant;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreSourceLevel {
    private static final Logger LOG = LoggerFactory.getLogger(FramestoreSourceLevel.class);
    /**
     * Minimum gap between datastore refill attempts while waiting at the live edge; play() also
     * uses it to delay the first such attempt after a new start time.
     */
    private static final Duration NTL_ROLL_TIMEOUT = Duration.standardSeconds(5);
    /**
     * Page size for each file query, so the queue never holds more than ten records from one fill.
     */
    private static final Integer FILES_AT_A_TIME = 10;

    /**
     * The stream positions (END_OF_SEGMENT 0, NTL 1, BEGIN_OF_SEGMENT 2, OK 3) do not follow
     * declaration order, so compare them through streamPosition(), not ordinal().
     */
    public static enum State {
        NTL(1), END_OF_SEGMENT(0), BEGIN_OF_SEGMENT(2), OK(3);

        private final int streamPosition;

        State(final int streamPosition) {
            this.streamPosition = streamPosition;
        }

        public int streamPosition() {
            return streamPosition;
        }
    };

    /**
     * play() resets this to OK, and so does a roll that finds a next file; rollIfNecessary sets
     * the other values.
     */
    private State state = State.OK;
    private VxFileReader reader;
    /**
     * Time of the last frame returned by getNextFrameTime; null until one is read. Used as the
     * seek point for refills and shown in id().
     */
    private Long lastTime;
    /**
     * File the reader currently has open. Set to null by stop() and when a roll finds no next
     * file, which sends the next roll into the near-live branch.
     */
    private FileInfo mostRecentlyReadFile = null;
    private Queue<FileInfo> fileQueue = new LinkedList<>();
    boolean reverse = false;
    boolean fullFramerateRewind = false;
    private DataStore datastore;
    private DataSourceInfo dataSource;
    private int trackId;
    /**
     * Empty until the first play(); a later play() with a different value requeries files from
     * lastTime.
     */
    private Optional<Boolean> queryIndexedFrameFiles = Optional.empty();
    /**
     * Fixed at construction as the inverse of hasKeyFrames and passed unchanged to every file
     * query.
     */
    private boolean queryPFrameFiles;
    /**
     * Only replaced by play() calls that take the start-time branch; a seek time at or past it
     * yields an empty queue.
     */
    private Optional<DateTime> endTime = Optional.empty();
    /**
     * Starts one timeout in the past, so the first refill attempt is allowed immediately.
     */
    private MonotonicInstant nextNTLRollMin = MonotonicInstant.now().minus(NTL_ROLL_TIMEOUT);
    private LazyString id = LazyString.of(this::id);
    private boolean hasKeyFrames;
    private SegmentInfo segment;

    public FramestoreSourceLevel(final DataStore datastore, final DataSourceInfo dataSource, final int trackId,
            final boolean hasKeyFrames) throws DataStoreException {
        this.datastore = datastore;
        this.dataSource = dataSource;
        this.trackId = trackId;
        this.hasKeyFrames = hasKeyFrames;
        this.queryPFrameFiles = !hasKeyFrames;
    }

    boolean hasKeyFrames() {
        return hasKeyFrames;
    }

    String id() {
        if (lastTime == null) {
            return String.format("{%s %d [K:%s I:%s]}", dataSource.getId(), trackId,
                    hasKeyFrames ? "Y" : "N",
                    queryIndexedFrameFiles.orElse(false) ? "Y" : "N");
        } else {
            return String.format("{%s %d [K:%s I:%s] @ %s}", dataSource.getId(), trackId,
                    hasKeyFrames ? "Y" : "N",
                    queryIndexedFrameFiles.orElse(false) ? "Y" : "N",
                    new DateTime(lastTime));
        }
    }

    /*
     * Get the time for the next frame. This may involve rolling to the next file.
     */
    Long getNextFrameTime(final Long streamPresentationTime) throws DataStoreException {
        LOG.trace("Check if we need to roll to new file for streamPresentationTime {}", streamPresentationTime);
        // True means no frame can be read right now, so null tells the caller to try again later
        // rather than that an error occurred.
        if (rollIfNecessary(streamPresentationTime)) {
            return null;
        }
        // Reached only after rollIfNecessary returned false, which requires an open reader.
        if (reader.iterValid()) {
            // Success!
            lastTime = reader.getFrameTime();
            LOG.trace("Setting lastTime now to frameTime from the reader {} for file [{}]", lastTime,
                    mostRecentlyReadFile.getFileId());
            return lastTime;
        } else {
            // Should be possible, when we hit the end! or when we cannot seek within the
            // file anymore
            return null;
        }
    }

    /**
     * Moves one frame in the play direction; call it after consuming the current frame, and only
     * while a reader is open.
     */
    void iterate() {
        if (reverse) {
            reader.iterPrev();
        } else {
            reader.iterNext();
        }
    }

    /**
     * Does nothing unless the reader is missing or exhausted. With an empty queue, the forward
     * live edge (nothing read yet, or the last file still open) is handled as near-live; otherwise
     * the queue is refilled just past lastTime. The return value is true when no readable frame is
     * positioned.
     */
    private boolean rollIfNecessary(final Long streamPresentationTime) throws DataStoreException {
        if (reader == null || !reader.iterValid()) {
            if (!hasNextFile()) {
                // An open file is still growing, so going forward it is treated as near-live
                // instead of as the end of the segment.
                if (mostRecentlyReadFile == null || (mostRecentlyReadFile.isOpen() && !reverse)) {
                    state = State.NTL;

                    // are we ready to try to get the next file to read from?
                    if (!isTimeToAttemptRefill() || streamPresentationTime == Integer.MIN_VALUE) {
                        if (reader != null && mostRecentlyReadFile != null) {
                            // While waiting, the current reader is refreshed so frames appended to
                            // the open file can still be read; a successful refresh returns false,
                            // letting the caller check iterValid itself.
                            return !reader.refreshForNearToLive();
                        }
                        LOG.trace("Not rolling because its too soon {}", id);
                        return true;
                    } else {
                        // Seek from the last frame read, or from the requested time if nothing was read yet
                        fillFileQueue(mostRecentlyReadFile != null && lastTime != null ? lastTime
                                : streamPresentationTime);
                        if (hasNextFile()) {
                            openNextFile();
                            // primeTo's result is ignored; the caller's own iterValid check
                            // decides whether a frame is available.
                            primeTo(streamPresentationTime);
                            return false;
                        }
                    }
                } else {
                    // Reached only when a file was read and it is closed or playback is reversed.
                    // Steps one millisecond past the last frame, e.g. lastTime 1000 seeks 1001
                    // forward or 999 in reverse, so the same frame is not requeried.
                    fillFileQueue(reverse ? lastTime - 1 : lastTime + 1);
                }
            }

            // Also reached when a near-live refill found nothing, so NTL is overwritten by the
            // segment-boundary state. Because mostRecentlyReadFile is cleared here, the next call
            // goes back to the near-live branch.
            if (!hasNextFile()) {
                mostRecentlyReadFile = null;
                state = reverse ? State.BEGIN_OF_SEGMENT : State.END_OF_SEGMENT;
                return true;
            } else {
                // We have a file to open.
                state = State.OK;
                LOG.trace("RollIfNecessary : Rolling from {} {}", mostRecentlyReadFile, id);
                // A file opened by a roll starts at its first frame going forward or at its last
                // frame in reverse.
                openNextFile();
                if (reverse) {
                    reader.iterEnd();
                } else {
                    reader.iterBegin();
                }
            }
        }
        // True when the newly opened file has no valid frame at its starting position.
        return !reader.iterValid();
    }

    /**
     * Each allowed attempt pushes the window forward by the timeout. For example, an attempt at 0
     * s is allowed, and nothing more is allowed until 5 s.
     */
    private boolean isTimeToAttemptRefill() {
        final MonotonicInstant now = MonotonicInstant.now();
        if (now.isBefore(nextNTLRollMin)) {
            LOG.trace("It's not time to refill yet for {}", id);
            return false;
        } else {
            nextNTLRollMin = now.plus(NTL_ROLL_TIMEOUT);
            return true;
        }
    }

    /**
     * Replaces the queue contents with up to FILES_AT_A_TIME files of the current segment from
     * seekTimestamp in the play direction. The queue is cleared even when the method returns
     * early.
     */
    private void fillFileQueue(final long seekTimestamp) throws DataStoreException {
        DateTime seekTime = new DateTime(seekTimestamp);
        fileQueue.clear();
        if (endTime.isPresent()) {
            // A seek at or past endTime leaves the queue empty, which callers see as having no
            // next file.
            if (seekTime.isEqual(endTime.get()) || seekTime.isAfter(endTime.get())) {
                return;
            }
        }
        LOG.trace("Filling file queue for {} {} {}", seekTime, id, segment);
        final Stopwatch sw = Stopwatch.createStarted();
        final List<FileInfo> infos = datastore.readAll(FileInfo.class,
                FramestoreSource.buildFileQuery(segment, Optional.of(seekTime), endTime, reverse, FILES_AT_A_TIME, queryIndexedFrameFiles, Optional.of(queryPFrameFiles)));
        fileQueue.addAll(infos);
        LOG.trace("Got back {} files for {} in {}ms", infos.size(), id, sw.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * @return true if the reader is now valid, false otherwise
     */
    public static boolean positionReaderToStartReadingFrom(final VxFileReader theReader, final boolean isReverse, final long seekTime,
            final LazyString id) {
        LOG.trace("Find and set position to frame in file for seekTime {}", seekTime);
        theReader.findFrame(seekTime);
        // Stays 0 in the log line when no adjustment was made.
        long frameTime = 0;
        if (theReader.iterValid()
                && theReader.hasNextFrame(!isReverse)) {
            // We have to decide if we need to back up so that we include keyframe
            LOG.trace("Checking to see if we need to 'rewind' a frame {}", id);
            frameTime = theReader.getFrameTime();
            if (isReverse && frameTime < seekTime) {
                LOG.trace("Rewinding one frame for reverse {}", id);
                theReader.iterNext();
            } else if (!isReverse && frameTime > seekTime) {
                LOG.trace("Rewinding one frame for forward {}", id);
                theReader.iterPrev();
            }
            frameTime = theReader.getFrameTime();
        }
        LOG.trace("Find WANTED {} vs ACTUAL on disk {} for {}", seekTime, frameTime, id);
        return theReader.iterValid();
    }

    /**
     * Makes sure the open file covers timestamp, reopening from a fresh query when it starts after
     * or ends before it. It then walks to the first frame strictly after timestamp, or strictly
     * before it under fullFramerateRewind. Returns true only if such a frame exists in that file.
     */
    boolean primeTo(final long timestamp) throws DataStoreException {
        LOG.trace("Priming to {} for {}", timestamp, id);
        if (reader == null) {
            // We may not have yet read anything, so try opening a file.
            if (rollIfNecessary(timestamp)) {
                LOG.debug("Failed to prime {} because we could not find a file to read", id);
                return false;
            }
        } else if (mostRecentlyReadFile == null || mostRecentlyReadFile.getStartTime().isAfter(timestamp) ||
                (mostRecentlyReadFile.getEndTime().isPresent() && mostRecentlyReadFile.getEndTime().get().isBefore(timestamp))) {
            // The timestamp needs a different file.
            fillFileQueue(timestamp);
            if (hasNextFile()) {
                openNextFile();
            } else {
                // Failed to find a file that matches the timestamp.
                return false;
            }
        }
        // Remains -1 if the reader is invalid right after findFrame; the iterValid check then
        // makes the result false.
        long pframe = -1;
        reader.findFrame(timestamp);
        pframe = iteratePastWantedTimeStamp(timestamp, pframe);

        // See if we successfully found a frame matching what we need.
        boolean finishedPriming = false;
        // The direction of the check follows fullFramerateRewind, not reverse, and must match
        // iteratePastWantedTimeStamp.
        if (fullFramerateRewind) {
            finishedPriming = reader.iterValid()
                    && pframe < timestamp;
        } else {
            finishedPriming = reader.iterValid()
                    && pframe > timestamp;
        }
        return finishedPriming;
    }

    /**
     * Steps until a frame lies strictly past timestamp, or until the reader becomes invalid, and
     * returns the last frame time seen. For example, with frames 0, 40, 80 and timestamp 40 going
     * forward, it reads 0 and 40, steps past both, and returns 80.
     */
    private long iteratePastWantedTimeStamp(final long timestamp, long pframe) {
        while (reader.iterValid()) {
            pframe = reader.getFrameTime();
            LOG.trace("While priming, pframe time is now {}", pframe);
            if (fullFramerateRewind && pframe < timestamp) {
                LOG.trace("Primed pFrame to {} for {}", pframe, id);
                break;
            } else if (!fullFramerateRewind && pframe > timestamp) {
                LOG.trace("Primed pFrame to {} for {}", pframe, id);
                break;
            }
            else if (fullFramerateRewind) {
                LOG.trace("NOT advancing iterator, but going back while priming for reader");
                reader.iterPrev();
            } else {
                LOG.trace("Advancing iterator while priming for reader");
                reader.iterNext();
            }
        }
        return pframe;
    }

    private FileInfo popNextFile() {
        // Callers check hasNextFile first; an empty queue here is raised as a PipelineException.
        FileInfo ret = fileQueue.poll();
        if (ret == null) {
            throw new PipelineException(PipelineException.Severity.ERROR, "No files to get for this level");
        } else {
            return ret;
        }
    }

    private boolean hasNextFile() {
        return !fileQueue.isEmpty();
    }

    private void openNextFile() {
        // Records the file as current before opening it, so id() and later rolls refer to it even
        // if the open throws.
        mostRecentlyReadFile = popNextFile();
        openNextFile(mostRecentlyReadFile);
    }

    /*
     * Open a file, closing the currently open file
     */
    private void openNextFile(final FileInfo next) {
        try {
            if (reader != null) {
                reader.close();
            }
            final NioFileAccess fileAccess = FileAccessHelper.getFileAccess(Paths.get(next.getFileName()), next.getVolume());
            if (dataSource.getDsLegacyId().isPresent() && next.getFileName().endsWith("XPA")) {
                reader = XPAReader.openFileReader(fileAccess, dataSource.getDsLegacyId().get().intValue(), segment.getTrackId() - 1);
            }
            else {
                reader = FramestoreFileReader.open(fileAccess);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reconfigures this level for a new playback request. A start time, or reverse play from a
     * stopped level, rebuilds the queue and repositions the reader. A change of index-only mode
     * alone requeries from lastTime. Any other call only updates the direction flags and the
     * state.
     */
    public void play(final Optional<DateTime> startTimeOpt, final Optional<DateTime> endTimeOpt,
            final boolean indexOnly, final boolean reverse, final boolean fullFramerateRewind,
            final Optional<Collection<FileInfo>> nextFiles, final SegmentInfo segment) throws RecorderException {
        this.segment = segment;
        // Queued files were fetched for the old direction, so they are dropped, and a refill is
        // allowed at once.
        if (this.reverse != reverse) {
            // clear the queue, otherwise we are in a weird state.
            fileQueue.clear();
            // reset the min we can read "ahead" from.
            nextNTLRollMin = MonotonicInstant.now().minus(NTL_ROLL_TIMEOUT);
        }
        state = State.OK;

        boolean openNextFile = false;
        long resetTime = -1;
        this.reverse = reverse;
        this.fullFramerateRewind = fullFramerateRewind;
        // False on the first play(), because an empty previous value defaults to the new one; true
        // only when a previous mode exists and differs.
        final boolean changeInIndexParameter = indexOnly != queryIndexedFrameFiles.orElse(indexOnly);
        // Must set this early, since it is potentially used during fillFileQueue
        queryIndexedFrameFiles = Optional.of(indexOnly);

        try {
            try (final SteppedTimeLogger logger = new SteppedTimeLogger(LOG, 100, "Playing %s for level %s", id,
                    queryPFrameFiles)) {
                if ((reader == null && reverse) || startTimeOpt.isPresent()) {
                    Preconditions.checkArgument(startTimeOpt.isPresent() || reverse);
                    // We went from stopped to reverse, or we have a new start time. Need to set up
                    // the file queue based on this start time. If no start time, we use the current
                    // time (to allow us to rewind from live).
                    // Set nextNTLRollMin to wait for X seconds in case we have data to play soon.
                    // this could be due to leaving a region where we don't have data, or
                    // the start time given is in the future according to the server
                    nextNTLRollMin = MonotonicInstant.now().plus(NTL_ROLL_TIMEOUT);
                    endTime = endTimeOpt;
                    // Without a start time this is reverse play from a stopped level, so the
                    // current wall-clock time is the seek point, rewinding from live.
                    resetTime = startTimeOpt.orElse(DateTime.now()).getMillis();
                    if (nextFiles.isPresent()) {
                        LOG.debug("Playing provided {} files for {}", nextFiles.get().size(), id);
                        fileQueue.clear();
                        fileQueue.addAll(nextFiles.get());
                    } else {
                        LOG.debug("Filling file queue");
                        fillFileQueue(resetTime);
                    }
                    if (reverse && startTimeOpt.isEmpty() && hasNextFile()) {
                        // Special case, we need to start at the end of the last file.
                        LOG.debug("Rewinding from live for {}", id);
                        // Opens the first queued file and starts from its last frame instead of
                        // seeking to resetTime.
                        openNextFile();
                        reader.iterEnd();
                    } else {
                        openNextFile = true;
                    }
                } else if (changeInIndexParameter) {
                    LOG.debug("Changing to/from index only mode on {}", id);
                    // Now recompute the ranges for the new mode. This assumes we were already playing at this level!
                    fillFileQueue(lastTime);
                    // Uses the last frame read as the seek point, so a level that has never
                    // returned a frame has no position to resume from.
                    resetTime = lastTime;
                    openNextFile = true;
                } // else the play call is invalid for this state, we ignore it and do not configure this level.

                if (openNextFile) {
                    LOG.trace("Next (current file to be read) file exists, so resetting to {} on {}", resetTime, id);
                    // Close the old file, and open the new one
                    if (hasNextFile()) {
                        openNextFile();
                        LOG.trace("Opened file id {} name {}", mostRecentlyReadFile.getFileId(),
                                mostRecentlyReadFile.getFileName());
                        // Reset to the position requested
                        if (!positionReaderToStartReadingFrom(reader, reverse, resetTime, id)) {
                            LOG.debug("Failed to position reader to start reading from {} for {}", resetTime, id);
                            stop();
                        }
                    } else {
                        LOG.debug("No files available for {} between {} and {}", id, startTimeOpt, endTimeOpt);
                        stop();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including IOException from stop(), is rethrown as a RecorderException
            // naming this level.
            LOG.warn("Caught exception:", e);
            throw new RecorderException(e, "Failed to seek %s", id);
        }
    }

    /**
     * Leaves lastTime, state and endTime unchanged, and allows the next refill attempt
     * immediately.
     */
    public void stop() throws IOException {
        LOG.debug("Stopping playback source {}", id);
        if (reader != null) {
            reader.close();
            reader = null;
        }
        fileQueue.clear();
        mostRecentlyReadFile = null;
        nextNTLRollMin = MonotonicInstant.now().minus(NTL_ROLL_TIMEOUT);
    }

    public ByteBuf getPayload() throws IOException {
        // Returns data from the frame the reader is positioned on, so a file must be open.
        return reader.getFrame();
    }

    public long getFlags() {
        return reader.getFlags();
    }

    public FileInfo getCurrentFile() {
        return mostRecentlyReadFile;
    }

    public com.meldavik.vms.framestore.playback.FramestoreSourceLevel.State getState() {
        return state;
    }
}
