package com.meldavik.stargate.media.rtp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.pipeline.reception.PacketlossMonitor;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class RtpPacketHandlingTest {

    @Test
    void decodesHeaderSkipsContributingSourcesAndStripsPadding() {
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(0x80 | 0x20 | 2);     // V=2, P, CC=2
        buf.writeByte(0x80 | 96);           // M, PT=96
        buf.writeShort(0xFFFE);
        buf.writeInt(0xF0000001);
        buf.writeInt(0xCAFEBABE);
        buf.writeInt(1).writeInt(2);        // CSRCs
        buf.writeBytes(new byte[] { 7, 8, 9 });
        buf.writeBytes(new byte[] { 0, 0, 3 }); // 3 bytes of padding

        RtpPacket packet = RtpPacket.decode(buf);

        assertTrue(packet.marker());
        assertEquals(96, packet.payloadType());
        assertEquals(65534, packet.sequenceNumber());
        assertEquals(0xF0000001L, packet.timestamp());
        assertEquals(0xCAFEBABEL, packet.ssrc());
        assertFalse(packet.hasExtension());
        assertArrayEquals(new byte[] { 7, 8, 9 }, ByteBufUtil.getBytes(packet.data()));
        assertFalse(buf.isReadable(), "decoding consumes the buffer");
    }

    @Test
    void onvifReplayExtensionGivesFrameTimeAndEndBit() {
        DateTime frameTime = new DateTime(2021, 3, 4, 5, 6, 7, 500, DateTimeZone.UTC);
        long ntpSeconds = frameTime.getMillis() / 1000 + 2208988800L;
        ByteBuf buf = Unpooled.buffer();
        buf.writeByte(0x80 | 0x10).writeByte(26).writeShort(1).writeInt(0).writeInt(42);
        buf.writeShort(0xABAC).writeShort(3);               // profile id, 3 words
        buf.writeInt((int) ntpSeconds).writeInt(0x80000000); // NTP time, half a second
        buf.writeByte(0x80 | 0x40).writeByte(5).writeShort(0); // C and E bits, CSeq, padding
        buf.writeBytes(new byte[] { 1, 2 });

        RtpPacket packet = RtpPacket.decode(buf.slice());
        assertTrue(packet.hasExtension());
        assertEquals(0xABAC, packet.extensionHeaderData());
        assertEquals(2, packet.data().readableBytes());

        OnvifPlaybackRtpHeader header = OnvifPlaybackRtpHeader.decode(packet.extensionData());
        assertEquals(frameTime, header.getTime());
        assertTrue(header.isEBitSet());
    }

    @Test
    void rejectsWhatIsNotAWholeVersion2Packet() {
        ByteBuf version1 = Unpooled.buffer().writeByte(0x40).writeByte(0).writeZero(10);
        assertThrows(IllegalArgumentException.class, () -> RtpPacket.decode(version1));

        ByteBuf shortExtension = Unpooled.buffer().writeByte(0x90).writeByte(0).writeZero(10)
                .writeShort(0xABAC).writeShort(3).writeInt(0);
        assertThrows(IllegalArgumentException.class, () -> RtpPacket.decode(shortExtension));
    }

    @Test
    void sequenceNumbersOrderAcrossTheWrap() {
        assertTrue(SequenceNumber.compare(2, 65534) > 0);
        assertTrue(SequenceNumber.compare(65534, 2) < 0);
        assertTrue(SequenceNumber.compare(100, 200) < 0);
        assertEquals(0, SequenceNumber.compare(7, 7));
    }

    @Test
    void packetLossIsCountedAgainAfterTheStreamRestartsBehind() {
        PacketlossMonitor monitor = new PacketlossMonitor();
        for (int seq = 20000; seq < 20010; seq++) {
            monitor.writeBuffer(rtp(seq));
        }
        // The camera restarts its stream at 100, then every other packet is lost.
        for (int seq = 100; seq < 120; seq += 2) {
            monitor.writeBuffer(rtp(seq));
        }
        assertTrue(monitor.getPacketLossProportion() > 0.2, "loss " + monitor.getPacketLossProportion());
    }

    private static WrappedBuffer rtp(int seq) {
        return WrappedBuffer.wrap(new byte[] { (byte) 0x80, 96, (byte) (seq >> 8), (byte) seq,
                0, 0, 0, 1, 0, 0, 0, 2, 9 });
    }
}
