/*
 * Finds when motion fell inside a search's zones, one analytics file at a time, and adds those
 * intervals, clipped to the search window, to a RangeSet the caller supplies. searchFile reads the
 * metadata frame to build a bit-packed zone mask. It tests the closing LEVEL_0 summary to skip
 * files with no overlap, then walks the file segment by segment and opens only those whose LEVEL_1
 * summary matches. searchSegment turns matching frames into runs that stay open across segments
 * until a five-second gap, and that are closed at the file's end. The reading and matching
 * stopwatches total over all calls and are logged by finish.
 */
package com.meldavik.vms.analytics;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.common.FileAccessUtil;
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
import java.nio.file.Path;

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
    private static final int MOTION_DWELL_TIME_SECONDS = 5;
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsSearch.class);
    private static final ObjectMapper mapper = ObjectMapperFactory.createDefaultMapper();

    /**
     * Bit-packed zone mask, rebuilt for each file from its resolution and released when searchFile
     * ends.
     */
    private Mat mask;
    /**
     * Scratch buffer for frames without a backing array, sized to the packed mask.
     */
    private byte[] motionArray;
    private NewPixelSearch search;
    private RangeSet<DateTime> motion;
    /**
     * True while a motion run is being extended; firstMotion and lastMotion bound that run.
     */
    private boolean open = false;
    private DateTime firstMotion = new DateTime(0L);
    private DateTime lastMotion = new DateTime(0L);
    /**
     * Guava stopwatches throw if started while running or stopped while idle, so the start and
     * stop calls below must alternate.
     */
    private Stopwatch matching = Stopwatch.createUnstarted();
    private Stopwatch reading = Stopwatch.createUnstarted();
    private Range<DateTime> searchRange;

    public AnalyticsSearch(NewPixelSearch search, RangeSet<DateTime> motion) {
        this.search = search;
        this.motion = motion;
        this.searchRange = Ranges.closed(search.getSearchStartTime(), search.getSearchEndTime());
    }

    public void searchFile(Path filePath, VolumeInfo volumeInfo) {
        reading.start();

        try (NioFileAccess fileAccess = FileAccessUtil.getFileAccess(filePath, volumeInfo)) {
            try (VxFileReader reader = FramestoreFileReader.open(fileAccess)) {
                reader.iterBegin();
                Preconditions.checkState(reader.iterValid(), "Iter already invalid?");
                // AnalyticsFileWriterSink writes the JSON descriptor as each file's first frame,
                // and the mask is built from it.
                Preconditions.checkState((reader.getFlags() & FramestoreFlags.Frame.META_DATA) != 0, "First frame must be metadata");
                ByteBuf frame = reader.getFrame();

                reading.stop();

                buildMask(frame);

                reading.start();

                reader.iterEnd();
                Preconditions.checkState(reader.iterValid(), "Iter already invalid?");
                // A closed file ends with LEVEL_0, the union of all its motion; if that misses
                // every zone, nothing in the file can match.
                if (isLevel0(reader)) {
                    ByteBuf level0Frame = reader.getFrame();
                    reading.stop();

                    if (!checkFrame(level0Frame)) {
                        LOG.debug("Level0 no match for {}", filePath);
                        return;
                    }

                } else {
                    // Files never closed have no LEVEL_0, so every segment is examined, through
                    // its LEVEL_1 or by a full scan.
                    LOG.debug("File {} does not have Level0 frame, resorting to scanning Level1", filePath);
                    reading.stop();
                }

                reading.start();

                reader.iterBegin();
                // The mark sits on the frame before the current segment so a matching LEVEL_1 can
                // rewind and scan its frames.
                reader.mark();
                reader.iterNext(); // Skip information block frame

                // In a closed file the frame before LEVEL_0 is a LEVEL_1, so the last segment has
                // been handled by the time the loop stops here.
                while (reader.iterValid() && !isLevel0(reader)) {

                    boolean isLevel1 = isLevel1(reader);
                    if (isLevel1) {
                        ByteBuf level1Frame = reader.getFrame();
                        reading.stop();

                        if (checkFrame(level1Frame)) {
                            LOG.debug("Level1 match @ {}", new DateTime(reader.getRecordTime()));
                            // Rewinds to the frame before the segment and steps onto its first
                            // frame; searchSegment leaves the reader back on this LEVEL_1 frame.
                            reader.restore();
                            reader.iterNext();
                            searchSegment(reader);
                        }

                        reading.start();
                        // Marking the LEVEL_1 frame makes it the frame before the next segment.
                        reader.mark();
                    }

                    reader.iterNext();

                    // A plain frame that was the file's last means the segment has no LEVEL_1
                    // summary, so it is scanned in full from the mark.
                    if (!isLevel1 && !reader.iterValid()) { // Partial segment
                        reading.stop();
                        reader.restore();
                        LOG.debug("Checking segment lacking Level1 at {}", new DateTime(reader.getRecordTime()));
                        reader.iterNext();
                        searchSegment(reader);
                        reading.start();
                    }
                }

                reading.stop();

                // A run still open at the file's end is closed here and not joined with the next
                // file.
                if (open) {
                    addAndCloseOpenMotionSegment();
                }
            }
        } catch (Exception ex) {
            // Unchecked exceptions pass through unchanged; checked ones are wrapped.
            Throwables.throwIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
        } finally {
            // The mask belongs to this file; the next call rebuilds it from that file's metadata.
            if (mask != null) {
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

    /**
     * Scans frames from the current position up to the next LEVEL_1 frame or the end, and leaves
     * the reader there.
     */
    private void searchSegment(VxFileReader reader) throws IOException {
        Preconditions.checkState(reader.iterValid(), "Entering segment in invalid state");
        reading.start();

        int i = 0;
        while (reader.iterValid() && !isLevel1(reader)) {
            i++;

            DateTime frameTime = new DateTime(reader.getRecordTime());

            // The gap check runs before the frame is tested, so a quiet frame can still end a run:
            // with motion at 10 s and 12 s, a frame at 18 s (after 12 + 5 = 17) closes the run as
            // 9 s to 12 s.
            if (open && frameTime.isAfter(lastMotion.plusSeconds(MOTION_DWELL_TIME_SECONDS))) {
                addAndCloseOpenMotionSegment();
            }

            ByteBuf frame = reader.getFrame();
            reading.stop();

            if (checkFrame(frame)) {
                LOG.trace("Motion in frame {}", frameTime);
                if (!open) {
                    open = true;
                    // The run starts one second before its first frame with motion.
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

    /**
     * Clips the run to the search window; a run entirely outside it is dropped.
     */
    private void addAndCloseOpenMotionSegment() {
        LOG.debug("Motion from {} to {}", firstMotion, lastMotion);
        Range<DateTime> motionRange = Range.closed(firstMotion, lastMotion);
        if (searchRange.isConnected(motionRange)) {
            motion.add(motionRange.intersection(searchRange));
        }

        open = false;
    }

    private void buildMask(ByteBuf frame) throws IOException {
        FileMediaDescriptor bbox = mapper.readValue(new ByteBufInputStream(frame), FileMediaDescriptor.class);
        buildMask(bbox);
    }


    /**
     * Scales each zone from the search's column and row grid to the file's pixels, fills it with
     * 255, then packs the result like the frames: an 80 by 60 file with a 40 by 30 grid gives
     * factors of 2, so a zone at left 10, width 5 covers x 20 to 30.
     */
    void buildMask(FileMediaDescriptor bbox) {
        if (mask != null) {
            mask.release();
        }

        int columns = bbox.getXDimension().get();
        int rows = bbox.getYDimension().get();

        mask = Mat.zeros(rows, columns, CvType.CV_8U);

        double xScaleFactor = (double)columns / search.getColumns();
        double yScaleFactor = (double)rows / search.getRows();

        for (Rectangle rect : search.getZones()) {
            double left = xScaleFactor * rect.getLeft();
            double right = xScaleFactor * (rect.getWidth() + rect.getLeft());
            double top = yScaleFactor * rect.getTop();
            double bottom = yScaleFactor * (rect.getTop() + rect.getHeight());
            Imgproc.rectangle(mask, new Point(left, top), new Point(right, bottom), new Scalar(255), -1);
        }

        ByteBuf byteMap = MatUtils.matToBuf(mask);
        ByteBuf bitMap = ByteMapToBitMapTransform.byteMatrixToBitMatrix(byteMap, columns, rows);
        // The mask becomes its packed form reshaped to the file's rows, matching the stored frames
        // byte for byte.
        mask = MatUtils.matFromBuf(bitMap).reshape(0, rows);
        motionArray = new byte[(int)mask.total()];
    }

    /**
     * Heap buffers are checked through their whole backing array; others are read into
     * motionArray, which consumes their readable bytes.
     */
    boolean checkFrame(ByteBuf frame) {
        if (frame.hasArray()) {
            return checkFrame(frame.array()); // Copy may be necessary with this requirement
        }

        frame.readBytes(motionArray);
        return checkFrame(motionArray);
    }

    boolean checkFrame(byte[] motionBytes) {
        matching.start();

        Mat motionMat = new MatOfByte(motionBytes).reshape(0, mask.rows());
        Mat match = new Mat();

        try {
            Core.bitwise_and(motionMat, mask, match);
            // With quiet true, checkRange reports whether every element lies in [0, 1), which for
            // 8-bit values means all zero; negated, any shared set bit is a match.
            return !Core.checkRange(match, true, 0, 1);

        } finally {
            motionMat.release();
            match.release();
            matching.stop();
        }

    }

    /**
     * Logs the time totals accumulated over every searched file.
     */
    public void finish() {
        LOG.info("Spent {} reading {} matching", reading, matching);
    }
}
