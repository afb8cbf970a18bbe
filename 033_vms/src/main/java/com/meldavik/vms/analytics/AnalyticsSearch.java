/*
 * Searches analytics files for motion inside the zones of a NewPixelSearch and records each burst
 * of motion as a closed time range in a RangeSet shared with the caller. In each file, the first
 * frame is a descriptor giving the resolution, from which buildMask draws the search zones. The
 * last frame, when flagged LEVEL_0, is tested first, so a file with no motion at all is skipped.
 * Otherwise each level1 frame, which follows the segment it covers, is tested, and only segments
 * whose level1 frame matches are scanned frame by frame in searchSegment. Motion frames are merged
 * into one open range that closes after five quiet seconds or at the end of the file, then is
 * clipped to the search window.
 */
package com.meldavik.vms.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.framestore.common.FileMediaDescriptor;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.framestore.common.VxFileReader;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.Rectangle;
import com.meldavik.vms.util.Ranges;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Optional;

import org.joda.time.DateTime;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsSearch {

    /**
     * Gap after the last motion frame beyond which an open range is closed in searchSegment.
     */
    private static final int MOTION_DWELL_TIME_SECONDS = 5;
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsSearch.class);
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    private Mat mask;
    private byte[] motionArray;
    private NewPixelSearch search;
    private RangeSet<DateTime> motion;
    /**
     * open, firstMotion and lastMotion describe the range being built; they persist across
     * searchSegment calls within a file, so motion running over two segments merges into one
     * range.
     */
    private boolean open = false;
    private DateTime firstMotion = new DateTime(0);
    private DateTime lastMotion = new DateTime(0);

    /**
     * Guava stopwatches throw if started while running or stopped while stopped, so reading runs
     * while the reader moves and is stopped around every checkFrame and searchSegment call;
     * searchSegment starts it itself.
     */
    private Stopwatch matching = Stopwatch.createUnstarted();
    private Stopwatch reading = Stopwatch.createUnstarted();

    private Range<DateTime> searchRange;

    public AnalyticsSearch(NewPixelSearch search, RangeSet<DateTime> motion) {
        this.search = search;
        this.motion = motion;
        // Window against which every found range is clipped before it is added to motion.
        this.searchRange = Ranges.closed(search.getSearchStartTime(), Optional.of(search.getSearchEndTime()));
    }

    public void searchFile(Path filePath, VolumeInfo volumeInfo) {
        reading.start();
        try (NioFileAccess fileAccess = FileAccessHelper.getFileAccess(filePath, volumeInfo);
             VxFileReader reader = FramestoreFileReader.open(fileAccess)) {

            reader.iterBegin();

            // first frame should be metadata
            Preconditions.checkState(reader.iterValid(), "Iter already invalid?");
            // Both checks throw IllegalStateException, which the catch below passes on unchanged.
            Preconditions.checkState((reader.getFlags() & FramestoreFlags.Frame.META_DATA) != 0, "First frame must be metadata");

            ByteBuf frame = reader.getFrame();
            reading.stop();
            // buildMask also sizes motionArray, so it must run before any checkFrame call on this
            // file.
            buildMask(frame);
            reading.start();

            // Jumps to the last frame, where a LEVEL_0-flagged frame is expected.
            reader.iterEnd();
            Preconditions.checkState(reader.iterValid(), "Iter already invalid?");
            if (isLevel0(reader)) {
                frame = reader.getFrame();
                reading.stop();
                // Check level0 frame for any motion in the file
                boolean hadMotion = checkFrame(frame);
                if (!hadMotion) {
                    // No motion in entire file, we're done
                    LOG.debug("Level0 no match for {}", filePath);
                    // The early return still runs the finally block, which releases the mask.
                    return;
                }
            } else {
                LOG.debug("File {} does not have Level0 frame, resorting to scanning Level1", filePath);
                reading.stop();
            }

            reading.start();

            // iterate level1 frames
            reader.iterBegin();
            // The mark sits on the frame before the current segment, so a level1 hit restores
            // there and steps onto the segment's first frame before scanning frame by frame.
            reader.mark();
            reader.iterNext();
            // Stops at the first level0 frame or at the end of the file.
            while (reader.iterValid() && !isLevel0(reader)) {
                boolean isLevel1 = isLevel1(reader);
                if (isLevel1) {
                    frame = reader.getFrame();
                    reading.stop();
                    if (checkFrame(frame)) {
                        LOG.debug("Level1 match @ {}", new DateTime(reader.getFrameTime()));
                        reader.restore();
                        // iterate to first frame after level1
                        reader.iterNext();
                        // search segment for motion
                        searchSegment(reader);
                    }
                    reading.start();
                    // After a match, searchSegment leaves the reader on the level1 frame that ends
                    // the segment, and without a match the reader is already there, so either way
                    // the mark lands on the frame before the next segment.
                    reader.mark();
                }
                reader.iterNext();

                if (!isLevel1 && !reader.iterValid()) {
                    // level1 missing, check segment before level0
                    reading.stop();
                    reader.restore();
                    LOG.debug("Checking segment lacking Level1 at {}", new DateTime(reader.getFrameTime()));
                    // we hit end of file before level0/level1
                    // first reset iterator 
                    reader.iterNext();
                    // now search the last segment
                    searchSegment(reader);
                    // restart reading for final check
                    reading.start();
                }
            }
            reading.stop();

            if (open) {
                // A range still open when the frames run out ends at the last motion frame seen.
                addAndCloseOpenMotionSegment();
            }
        } catch (Exception ex) {
            // Runtime exceptions pass through as they are; checked ones, such as IOException from
            // the reader or the mapper, are wrapped.
            Throwables.throwIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        } finally {
            if (mask != null) {
                // The mask is released after every file, so each file builds its own from its
                // descriptor.
                mask.release();
                mask = null;
            }
        }
    }

    private boolean isLevel0(VxFileReader reader) {
        return (reader.getFlags() & AnalyticsFlags.LEVEL_0) != 0;
    }

    private boolean isLevel1(VxFileReader reader) {
        return (reader.getFlags() & AnalyticsFlags.LEVEL_1) != 0;
    }

    private void searchSegment(VxFileReader reader) throws IOException {
        Preconditions.checkState(reader.iterValid(), "Entering segment in invalid state");

        reading.start();
        int i = 0;
        // Scans from the current frame up to, but not including, the next level1 frame or the end
        // of the file, and leaves the reader there.
        while (reader.iterValid() && !isLevel1(reader)) {
            i++;
            DateTime frameTime = new DateTime(reader.getFrameTime());
            // Example: with the last motion at 10:00:03 and the next frame at 10:00:09, 10:00:09
            // is after 10:00:08, so the range closes before this frame is tested.
            if (open && frameTime.isAfter(lastMotion.plusSeconds(MOTION_DWELL_TIME_SECONDS))) {
                // no motion in close time
                // close the open range
                addAndCloseOpenMotionSegment();
            }
            ByteBuf frame = reader.getFrame();
            reading.stop();
            if (checkFrame(frame)) {
                LOG.trace("Motion in frame {}", frameTime);
                if (!open) {
                    open = true;
                    // Back up to create some data around the motion point in original data
                    firstMotion = frameTime.minusSeconds(1);
                }
                lastMotion = frameTime;
            }
            reading.start();
            reader.iterNext();
        }
        LOG.trace("Checked {} frames in segment", i);
        reading.stop();
    }

    private void addAndCloseOpenMotionSegment() {
        LOG.debug("Motion from {} to {}", firstMotion, lastMotion);
        // Example: motion frames at 10:00:00 and 10:00:03 give the range [09:59:59, 10:00:03].
        Range<DateTime> motionRange = Range.closed(firstMotion, lastMotion);
        // Ranges that do not touch the search window are dropped; the rest are cut to the window
        // before joining the shared set.
        if (searchRange.isConnected(motionRange)) {
            motion.add(motionRange.intersection(searchRange));
        }
        open = false;
    }

    /**
     * Deserializes the metadata frame with Jackson into a FileMediaDescriptor and builds the mask
     * from its dimensions.
     */
    private void buildMask(ByteBuf frame) throws IOException {
        // read first frame, extract resolution and create Mat mask
        FileMediaDescriptor bbox = mapper.readValue((InputStream) new ByteBufInputStream(frame), FileMediaDescriptor.class);
        buildMask(bbox);
    }

    void buildMask(FileMediaDescriptor bbox) {
        if (mask != null) {
            mask.release();
        }

        // build mask
        int columns = bbox.getXDimension().get();
        // Both dimensions are read with get(), which throws if the descriptor lacks them.
        int rows = bbox.getYDimension().get();
        mask = Mat.zeros(rows, columns, CvType.CV_8U);

        // Zones are given on a grid of getColumns() by getRows() cells and are scaled to pixels;
        // for example, 640 columns on a 16-column grid gives xScaleFactor 40, so a zone with left
        // 2 and width 3 spans x 80 to 200.
        double xScaleFactor = (double) columns / search.getColumns().intValue();
        double yScaleFactor = (double) rows / search.getRows().intValue();
        for (Rectangle rect : search.getZones()) {
            double left = xScaleFactor * rect.getLeft().intValue();
            double right = xScaleFactor * (rect.getWidth().intValue() + rect.getLeft().intValue());
            double top = yScaleFactor * rect.getTop().intValue();
            double bottom = yScaleFactor * (rect.getTop().intValue() + rect.getHeight().intValue());
            Imgproc.rectangle(mask,
                              new Point(left, top),
                              new Point(right, bottom),
                              new Scalar(255),
                              -1); // -1 thickness means filled
        }
        // The drawn byte map passes through ByteMapToBitMapTransform and is reshaped to rows rows;
        // motionArray takes the result's total element count, which is the number of bytes taken
        // from each motion frame.
        ByteBuf byteMap = MatUtils.matToBuf(mask);
        ByteBuf bitMap = ByteMapToBitMapTransform.byteMatrixToBitMatrix(byteMap, columns, rows);
        mask = MatUtils.matFromBuf(bitMap).reshape(0, rows);
        motionArray = new byte[(int) mask.total()];
    }

    boolean checkFrame(ByteBuf frame) {
        // A heap buffer's readable bytes are copied into the reused motionArray without moving its
        // reader index; otherwise the bytes are read into the reused motionArray.
        if (frame.hasArray()) {
            frame.getBytes(frame.readerIndex(), motionArray);
            return checkFrame(motionArray);
        }
        // Netty throws IndexOutOfBoundsException when fewer readable bytes remain than
        // motionArray's length.
        frame.readBytes(motionArray);
        return checkFrame(motionArray);
    }

    boolean checkFrame(byte[] motionBytes) {

        matching.start();
        // The frame bytes are shaped like the mask so bitwise_and can combine them element by
        // element.
        Mat motionMat = new MatOfByte(motionBytes).reshape(0, mask.rows());
        Mat match = new Mat();
        // checkRange with quiet true reports whether every element lies in [0, 1), so for unsigned
        // bytes it is true only when the AND is all zero; negating it gives a match when any
        // masked byte is set.
        try {

            // AND mask with motion
            Core.bitwise_and(motionMat, mask, match);

            // Check resulting matrix, if any value > 0 we have a match
            return !Core.checkRange(match,
                                    true,
                                    0,
                                    1);
        } finally {
            // The per-call matrices are released on both paths, while the mask is kept for the
            // rest of the file.
            motionMat.release();
            match.release();
            matching.stop();
        }
    }

    public void finish() {
        // The totals add up over every file searched by this instance.
        LOG.info("Spent {} reading {} matching", reading, matching);
    }
}
