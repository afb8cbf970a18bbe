package com.meldavik.vms.framestore.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.meldavik.vms.analytics.AnalyticsFlags;
import com.meldavik.vms.analytics.AnalyticsSearch;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.serenity.types.DataStorageTypeEnum;
import com.meldavik.vms.serenity.types.NewPixelSearch;
import com.meldavik.vms.serenity.types.Rectangle;
import com.meldavik.vms.util.io.FileAccessFactory;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.util.serialization.ObjectMapperFactory;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.VolumeInfo;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import nu.pattern.OpenCV;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A recorded file as the recorder writes it (FramestoreFileWriter) and as playback, export,
 * recovery and the pixel search read it back (FramestoreFileReader).
 */
class FramestoreFileTest {

    private static final long T0 = 1_500_000_000_000L;

    @TempDir
    Path volume;

    private static ByteBuf frame(int i) {
        // Frames of differing sizes, so each one's length matters.
        return Unpooled.copiedBuffer("frame-" + i + "-" + "x".repeat(i * 37), StandardCharsets.UTF_8);
    }

    private static String text(ByteBuf buf) {
        return buf.toString(StandardCharsets.UTF_8);
    }

    private Path record(String name, int frames) throws Exception {
        Path file = volume.resolve(name);
        try (FramestoreFileWriter writer = new FramestoreFileWriter(FileAccessFactory.create(file), 1 << 20, 100)) {
            for (int i = 0; i < frames; i++) {
                writer.append(frame(i), T0 + i * 40L, i % 10 == 0 ? 1 : 0);
            }
        }
        return file;
    }

    @Test
    void recordingReadsBackFrameByFrame() throws Exception {
        Path file = record("cam1.vx", 25);

        try (FramestoreFileReader reader = FramestoreFileReader.open(FileAccessFactory.create(file))) {
            assertEquals(2, reader.getVersion());
            assertEquals(25, reader.getNumIndexes());
            assertEquals(T0, reader.getStartTime());
            assertEquals(T0 + 24 * 40L, reader.getLastTime());

            reader.iterBegin();
            for (int i = 0; i < 25; i++) {
                assertTrue(reader.iterValid());
                assertEquals(T0 + i * 40L, reader.getFrameTime());
                assertEquals(i % 10 == 0 ? 1 : 0, reader.getFlags());
                assertEquals(text(frame(i)), text(reader.getFrame()), "frame " + i);
                reader.iterNext();
            }
            assertFalse(reader.iterValid());
        }
    }

    @Test
    void seekAndSizeForExport() throws Exception {
        Path file = record("cam2.vx", 20);

        try (FramestoreFileReader reader = FramestoreFileReader.open(FileAccessFactory.create(file))) {
            // A time between two frames lands on the earlier one.
            reader.findFrame(T0 + 5 * 40L + 10);
            assertEquals(T0 + 5 * 40L, reader.getFrameTime());
            assertEquals(text(frame(5)), text(reader.getFrame()));

            // Exporting up to frame 9 takes five frames and at least their bytes (the estimate
            // may round up by a frame); the reader stays where it was.
            Pair<Long, Long> size = reader.getDataSizeTo(T0 + 9 * 40L);
            long frameBytes = 0;
            for (int i = 5; i <= 9; i++) {
                frameBytes += frame(i).readableBytes();
            }
            assertEquals(5L, size.getRight());
            assertTrue(size.getLeft() >= frameBytes, size.getLeft() + " < " + frameBytes);
            assertEquals(T0 + 5 * 40L, reader.getFrameTime());

            reader.iterEnd();
            assertEquals(text(frame(19)), text(reader.getFrame()));
            assertFalse(reader.hasNextFrame(false));
            assertTrue(reader.hasNextFrame(true));
        }
    }

    @Test
    void seekToTheLastFrameLandsOnIt() throws Exception {
        Path file = record("cam3.vx", 20);

        try (FramestoreFileReader reader = FramestoreFileReader.open(FileAccessFactory.create(file))) {
            // A time at or after the newest frame lands on that frame, not on the one before it.
            reader.findFrame(T0 + 19 * 40L);
            assertEquals(T0 + 19 * 40L, reader.getFrameTime());
            reader.findFrame(T0 + 19 * 40L + 10);
            assertEquals(text(frame(19)), text(reader.getFrame()));
        }
    }

    @Test
    void openFileIsReadNearToLive() throws Exception {
        Path file = volume.resolve("live.vx");
        try (FramestoreFileWriter writer = new FramestoreFileWriter(FileAccessFactory.create(file), 1 << 20, 100);
             FramestoreFileReader reader = openAfter(writer, file, 3)) {
            assertEquals(3, reader.getNumIndexes());

            for (int i = 3; i < 7; i++) {
                writer.append(frame(i), T0 + i * 40L, 0);
            }
            assertFalse(reader.refreshForNearToLive());
            writer.flush();
            assertTrue(reader.refreshForNearToLive());
            assertEquals(7, reader.getNumIndexes());
            reader.iterEnd();
            assertEquals(T0 + 6 * 40L, reader.getFrameTime());
        }
    }

    private static FramestoreFileReader openAfter(FramestoreFileWriter writer, Path file, int frames) throws Exception {
        for (int i = 0; i < frames; i++) {
            writer.append(frame(i), T0 + i * 40L, 0);
        }
        writer.flush();
        return FramestoreFileReader.open(FileAccessFactory.create(file));
    }

    @Test
    void fullFileTakesNoMoreFrames() throws Exception {
        try (FramestoreFileWriter writer = new FramestoreFileWriter(
                FileAccessFactory.create(volume.resolve("small.vx")), 1 << 16, 2)) {
            writer.append(frame(0), T0, 0);
            writer.append(frame(1), T0 + 40, 0);
            // The index holds two entries: the recorder must roll over to a new file.
            assertFalse(writer.canAccept(frame(2)));
            assertThrows(IllegalStateException.class, () -> writer.append(frame(2), T0 + 80, 0));
        }
    }

    @Test
    void pixelSearchFindsMotionInTheFirstFrameOfAFile() throws Exception {
        OpenCV.loadLocally();
        // A motion file of 8 x 1 pixels, one bit each: motion in its first frame only, then the
        // LEVEL_1 summary of that segment and the LEVEL_0 summary of the file.
        Path file = volume.resolve("analytics.vx");
        byte[] descriptor = ObjectMapperFactory.createDefaultMapper().writeValueAsBytes(FileMediaDescriptor.builder()
                .deviceId("cam-1").driverType("fake").deviceHost(new Host("10.0.0.5")).dataSourceId("cam-1/video/1")
                .codecType("analytics").mediaSource(MediaSourceEnum.PRIMARY).xDimension(8).yDimension(1)
                .indexedFramesOnly(false).pFramesOnly(false).build());
        try (FramestoreFileWriter writer = new FramestoreFileWriter(FileAccessFactory.create(file), 1 << 16, 10)) {
            writer.append(Unpooled.wrappedBuffer(descriptor), T0, FramestoreFlags.Frame.META_DATA);
            writer.append(Unpooled.wrappedBuffer(new byte[] {-1}), T0, 0);
            writer.append(Unpooled.wrappedBuffer(new byte[] {0}), T0 + 1000L, 0);
            writer.append(Unpooled.wrappedBuffer(new byte[] {-1}), T0 + 1000L, AnalyticsFlags.LEVEL_1);
            writer.append(Unpooled.wrappedBuffer(new byte[] {-1}), T0 + 1000L, AnalyticsFlags.LEVEL_0);
        }
        RangeSet<DateTime> motion = TreeRangeSet.create();
        AnalyticsSearch search = new AnalyticsSearch(NewPixelSearch.builder().columns(8).rows(1)
                .searchStartTime(new DateTime(T0 - 60_000L)).searchEndTime(new DateTime(T0 + 60_000L))
                .addZones(Rectangle.builder().left(0).top(0).width(8).height(1).build()).build(), motion);
        search.searchFile(file, VolumeInfo.builder().id("vol-1").path(volume.toString())
                .dataStorage(DataStorageInfo.builder().id("local").local(true).type(DataStorageTypeEnum.VXS).build()).build());

        assertEquals(TreeRangeSet.create(List.of(Range.closed(new DateTime(T0 - 1000L), new DateTime(T0)))), motion);
    }
}
