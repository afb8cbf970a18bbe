package com.meldavik.stargate.media.pipeline;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.packetizer.FrameCondition;
import com.meldavik.stargate.media.packetizer.MediaPacketizer;
import com.meldavik.stargate.media.pipeline.reception.MediaDepacketizer;
import com.meldavik.stargate.media.pipeline.transmission.QualityAssurance;
import com.meldavik.stargate.media.pipeline.util.SharedBandwidthPool;
import com.meldavik.stargate.media.pipeline.util.SimpleConnector;
import com.meldavik.vms.util.Resource;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/**
 * The rules the live and playback pipelines rest on: frames survive packetizing and depacketizing,
 * a lost packet damages its frame and the quality check waits for the next key frame, a flushing
 * source drops, and the bandwidth pool refuses what does not fit.
 */
class MediaPipelineRulesTest {

    private static final DateTime T0 = new DateTime(2020, 1, 1, 0, 0);

    /** An Annex B H.264 frame: SPS, then a slice of the given type far larger than one packet. */
    private static byte[] frame(int sliceType, int size, int seed) {
        ByteBuf buf = Unpooled.buffer();
        buf.writeBytes(new byte[] { 0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1f });
        buf.writeBytes(new byte[] { 0, 0, 0, 1, (byte) (0x60 | sliceType) });
        for (int i = 0; i < size; i++) {
            buf.writeByte((i * 7 + seed) % 251 + 1);
        }
        return ByteBufUtil.getBytes(buf);
    }

    private static WrappedBuffer timed(byte[] bytes, int frameNumber) {
        WrappedBuffer buf = WrappedBuffer.wrap(bytes);
        buf.setTimeReference(T0.plusMillis(40 * frameNumber));
        return buf;
    }

    @Test
    void framesSurvivePacketizingAndDepacketizing() {
        SimpleConnector in = new SimpleConnector();
        List<WrappedBuffer> packets = new ArrayList<>();
        List<WrappedBuffer> frames = new ArrayList<>();
        Pipeline.builder().source(in).transform(MediaPacketizer.getPacketizerFor(MediaTypes.H264))
                .sink((FunctionalSink) packets::add).build().start();
        byte[] idr = frame(5, 4000, 1);
        byte[] p = frame(1, 3000, 2);
        in.writeBuffer(timed(idr, 0));
        in.writeBuffer(timed(p, 1));
        assertTrue(packets.size() > 4, "large NAL units are fragmented");

        SimpleConnector rtp = new SimpleConnector();
        Pipeline.builder().source(rtp)
                .transform(MediaDepacketizer.builder(MediaTypes.H264)
                        .withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).build())
                .sink((FunctionalSink) frames::add).build().start();
        packets.forEach(rtp::writeBuffer);

        assertEquals(2, frames.size());
        assertArrayEquals(idr, ByteBufUtil.getBytes(frames.get(0).getBufferForRead()));
        assertArrayEquals(p, ByteBufUtil.getBytes(frames.get(1).getBufferForRead()));
        assertTrue(frames.get(0).getIsCleanPoint().get());
        assertFalse(frames.get(1).getIsCleanPoint().get());
        assertEquals(T0.plusMillis(40), frames.get(1).getTimeReferenceOpt().get());
    }

    @Test
    void lostPacketDamagesFrameAndQualityWaitsForKeyFrame() {
        List<WrappedBuffer> packets = new ArrayList<>();
        SimpleConnector in = new SimpleConnector();
        Pipeline.builder().source(in).transform(MediaPacketizer.getPacketizerFor(MediaTypes.H264))
                .sink((FunctionalSink) packets::add).build().start();
        int[] types = { 5, 1, 1, 5 };
        List<Integer> firstPacketOf = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            firstPacketOf.add(packets.size());
            in.writeBuffer(timed(frame(types[i], 3000, i), i));
        }

        SimpleConnector rtp = new SimpleConnector();
        List<WrappedBuffer> depacketized = new ArrayList<>();
        List<WrappedBuffer> passed = new ArrayList<>();
        QualityAssurance qa = new QualityAssurance();
        Pipeline.builder().source(rtp)
                .transform(MediaDepacketizer.builder(MediaTypes.H264)
                        .withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).build())
                .transform(new Tap(depacketized))
                .transform(qa)
                .sink((FunctionalSink) passed::add).build().start();
        // The second packet of frame 1 (a P frame) goes missing.
        int lost = firstPacketOf.get(1) + 1;
        for (int i = 0; i < packets.size(); i++) {
            if (i != lost) {
                rtp.writeBuffer(packets.get(i));
            }
        }

        assertEquals(4, depacketized.size());
        assertTrue(depacketized.get(1).hasFlag(FrameCondition.DAMAGED));
        assertFalse(depacketized.get(2).hasFlag(FrameCondition.DAMAGED));
        // Frame 0 (key), then nothing until the key frame 3: the clean P frame 2 still depends on
        // the damaged one.
        assertEquals(2, passed.size());
        assertEquals(T0, passed.get(0).getTimeReferenceOpt().get());
        assertEquals(T0.plusMillis(120), passed.get(1).getTimeReferenceOpt().get());
    }

    @Test
    void lostMarkerPacketDamagesTheFrameItEnds() {
        List<WrappedBuffer> packets = new ArrayList<>();
        SimpleConnector in = new SimpleConnector();
        Pipeline.builder().source(in).transform(MediaPacketizer.getPacketizerFor(MediaTypes.H264))
                .sink((FunctionalSink) packets::add).build().start();
        List<Integer> firstPacketOf = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            firstPacketOf.add(packets.size());
            in.writeBuffer(timed(frame(i == 0 ? 5 : 1, 3000, i), i));
        }

        SimpleConnector rtp = new SimpleConnector();
        List<WrappedBuffer> frames = new ArrayList<>();
        Pipeline.builder().source(rtp)
                .transform(MediaDepacketizer.builder(MediaTypes.H264)
                        .withFrameStartDetector(MediaDepacketizer.timestampDemarcator()).build())
                .sink((FunctionalSink) frames::add).build().start();
        // The last packet of frame 1, the one with the marker bit, goes missing.
        int lost = firstPacketOf.get(2) - 1;
        for (int i = 0; i < packets.size(); i++) {
            if (i != lost) {
                rtp.writeBuffer(packets.get(i));
            }
        }

        assertEquals(3, frames.size());
        assertTrue(frames.get(1).hasFlag(FrameCondition.DAMAGED));
        assertFalse(frames.get(2).hasFlag(FrameCondition.DAMAGED));
    }

    @Test
    void flushingSourceDropsItsBuffers() {
        SimpleConnector in = new SimpleConnector();
        List<WrappedBuffer> out = new ArrayList<>();
        Pipeline pipeline = Pipeline.builder().source(in).sink((FunctionalSink) out::add).build();
        pipeline.start();
        in.setFlushing(true);
        assertFalse(in.writeBuffer(WrappedBuffer.wrap(new byte[] { 1 })));
        in.setFlushing(false);
        assertTrue(in.writeBuffer(WrappedBuffer.wrap(new byte[] { 2 })));
        assertEquals(1, out.size());
    }

    @Test
    void bandwidthPoolRefusesWhatDoesNotFitAndTakesBackReturns() {
        // 10 Mbit/s with 2 kept for playback: live streams share 8.
        SharedBandwidthPool pool = new SharedBandwidthPool(10_000_000L, 2_000_000L);
        Resource first = pool.checkOut(5_000_000);
        assertThrows(SharedBandwidthPool.BandwidthLimitExceededException.class, () -> pool.checkOut(4_000_000));
        first.close();
        first.close();
        pool.checkOut(8_000_000).close();
    }

    @Test
    void writingThroughTheOriginalLeavesASecondBranchUnchanged() {
        byte[] bytes = frame(5, 100, 1);
        WrappedBuffer original = WrappedBuffer.wrap(bytes.clone());
        WrappedBuffer branch = WrappedBuffer.wrap(original);
        original.getBufferForWrite().setByte(0, 9);
        assertArrayEquals(bytes, ByteBufUtil.getBytes(branch.getBufferForRead()));
    }

    /** Records what passes. */
    private static final class Tap extends AbstractTransform {
        private final List<WrappedBuffer> seen;

        Tap(List<WrappedBuffer> seen) {
            this.seen = seen;
        }

        @Override
        public boolean writeBuffer(WrappedBuffer buf) {
            seen.add(buf);
            return pushBuffer(buf);
        }
    }
}
