/*
 * Writes the bit-packed motion frames of one stream into framestore files, and keeps two
 * OR-accumulated summaries beside them: level1 for the current segment and level0 for the whole
 * file. writeBuffer opens a file when none is open or the current one lacks room, and writes a
 * JSON FileMediaDescriptor as its first, META_DATA-flagged frame. It then appends each frame with
 * flags 0 and, whenever level1Timer expires, a LEVEL_1 summary. closeIfOpen ends each file with a
 * last LEVEL_1 and a LEVEL_0 frame, the layout AnalyticsSearch reads back, and a change in frame
 * size also closes the file and reallocates both summaries.
 */
package com.meldavik.vms.analytics;

import com.fasterxml.jackson.databind.ObjectWriter;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.common.FileMediaDescriptor;
import com.meldavik.vms.framestore.common.FramestoreFileWriter;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Scalar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnalyticsFileWriterSink implements Sink {
    private static final Scalar ZERO = new Scalar(0);
    private static final Logger LOG = LoggerFactory.getLogger(AnalyticsFileWriterSink.class);
    private static final ObjectWriter jsonMapper = ObjectMapperFactory.createDefaultMapper().writer();

    private FramestoreFileWriter writer;
    private FilesProxy proxy;
    private int maxIndexes = 50000;
    private int maxSize = 20971520; // 20 MiB
    private DateTime lastTime;
    private FileMediaDescriptor descriptorTemplate;
    /**
     * Whole-file union of all motion bits, sized rows by packed columns so it lines up byte for
     * byte with each frame.
     */
    private Mat level0;
    /**
     * Union of motion since the last LEVEL_1 frame; it is folded into level0 each time it is
     * written.
     */
    private Mat level1;
    /**
     * Starts expired, but it is reset whenever the summaries are allocated or a file closes, so
     * the first LEVEL_1 comes five minutes after that.
     */
    private Timer level1Timer = Timer.createExpired(5, TimeUnit.MINUTES);

    public AnalyticsFileWriterSink(FilesProxy proxy, FileMediaDescriptor descriptorTemplate) {
        this.proxy = proxy;
        this.descriptorTemplate = descriptorTemplate;
    }

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        ByteBuf blob = buf.getBufferForRead();

        DateTime time = buf.getTimeReferenceOpt().get();
        Pair<Integer, Integer> resolution = buf.getStreamInformation().get().getResolution();
        int rows = resolution.getRight();

        // Frames arrive bit-packed, so a source width of 20 with 10 rows gives 3 * 10 = 30 bytes;
        // any other size means a new resolution. closeIfOpen must run before the matrices are
        // replaced, because it flushes the old summaries.
        if (level0 == null || blob.readableBytes() != level0.total()) {
            closeIfOpen();

            int cols = ByteMapToBitMapTransform.columnsInBitmatrix(resolution.getLeft());

            level0 = Mat.zeros(rows, cols, CvType.CV_8U);
            level1 = Mat.zeros(rows, cols, CvType.CV_8U);

            level1Timer.reset();
        }

        try {
            // Requires room for three frame-sized records: this frame plus the LEVEL_1 and LEVEL_0
            // summaries that a later close appends.
            if (writer == null || !writer.canAccept(blob.readableBytes() * 3)) {
                closeIfOpen();

                writer = new FramestoreFileWriter(proxy.openFile(time, "analytics"),
                        maxSize, maxIndexes);

                // First frame is information metadata
                ByteBuf blackbox = Unpooled.buffer();
                try {
                    FileMediaDescriptor fmd = FileMediaDescriptor.builder(descriptorTemplate)
                            .xDimension(resolution.getLeft()).yDimension(rows).build();
                    OutputStream os = new ByteBufOutputStream(blackbox);
                    jsonMapper.writeValue(os, fmd);
                } catch (IOException e) {
                    LOG.warn("Caught exception:", e);
                }
                // Mark as metadata
                writer.append(blackbox.slice(), time.getMillis(), FramestoreFlags.Frame.META_DATA);
            }

            // Uses the whole backing array, so the blob must be heap-backed and its array exactly
            // rows times packed columns long for the reshape.
            byte[] arr = blob.array();
            MatOfByte bytes = new MatOfByte(arr);
            Mat motion = bytes.reshape(0, rows);

            Core.bitwise_or(level1, motion, level1);
            motion.release();
            bytes.release();
            push(blob, time, 0);

            // The LEVEL_1 frame takes the previous frame's time and ends the segment that
            // AnalyticsSearch scans up to; level1 is then folded into level0 and cleared.
            if (level1Timer.resetIfExpired()) {
                push(MatUtils.matToBuf(level1), lastTime, AnalyticsFlags.LEVEL_1);
                Core.bitwise_or(level0, level1, level0);
                level1.setTo(ZERO);
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // lastTime stamps the summary frames written when the file closes, on a later call or in
        // stop.
        lastTime = time;
        return true;
    }

    private void push(ByteBuf blob, DateTime time, int flags) {
        writer.append(blob, time.getMillis(), flags);
    }

    /**
     * Appends the remaining level1 and the file-wide level0, then closes through both proxy and
     * writer; LEVEL_0 goes last because AnalyticsSearch looks for it at the file's end.
     */
    private void closeIfOpen() {
        if (writer != null) {
            push(MatUtils.matToBuf(level1), lastTime, AnalyticsFlags.LEVEL_1);
            Core.bitwise_or(level0, level1, level0);
            push(MatUtils.matToBuf(level0), lastTime, AnalyticsFlags.LEVEL_0);

            proxy.closeFile(lastTime);
            writer.close();
            writer = null;

            level1.setTo(ZERO);
            level0.setTo(ZERO);
        }
        level1Timer.reset();
    }

    /**
     * Flushes and closes any open file, then frees the native matrices, each step run through
     * Suppressor.
     */
    public void stop() {
        LOG.info("Stopping");
        Suppressor.start().doSuppressed(this::closeIfOpen)
                .conditionallyDoSuppressed(level0 != null, () -> level0.release())
                .conditionallyDoSuppressed(level1 != null, () -> level1.release())
                .finish();
    }

    /**
     * Package-private hook that makes the next writeBuffer emit a LEVEL_1 summary.
     */
    void expireLevel1Timer() {
        level1Timer.expire();
    }
}
