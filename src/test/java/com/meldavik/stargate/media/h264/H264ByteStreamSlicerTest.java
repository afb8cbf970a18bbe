package com.meldavik.stargate.media.h264;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldavik.stargate.media.h264.H264ByteStreamSlicer.H264ByteStreamFormat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class H264ByteStreamSlicerTest {
    private static final byte[] SPS = { 0x67, 0x42, 0x00, 0x1F };
    private static final byte[] PPS = { 0x68, (byte) 0xCE, 0x3C };
    private static final byte[] SEI = { 0x06, 0x05, 'P', 'L', 'C', 'O' };
    private static final byte[] IDR = { 0x65, (byte) 0x88, 0x00, 0x00, 0x03, 0x01 };

    @Test
    void annexBSlicesAtFourAndThreeByteStartCodes() {
        ByteBuf au = Unpooled.buffer();
        au.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE).writeBytes(SPS);
        au.writeBytes(new byte[] { 0, 0, 1 }).writeBytes(PPS);
        au.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE).writeBytes(IDR);

        assertEquals(H264ByteStreamFormat.ANNEXB, H264ByteStreamSlicer.detectFormat(au.slice()));
        assertArrayEquals(SPS, ByteBufUtil.getBytes(H264ByteStreamSlicer.sliceNalAnnexB(au)));
        assertArrayEquals(PPS, ByteBufUtil.getBytes(H264ByteStreamSlicer.sliceNalAnnexB(au)));
        // the rest starts at the key frame's start code
        assertEquals(0, au.getByte(au.readerIndex() + 2));
        assertArrayEquals(IDR, ByteBufUtil.getBytes(H264ByteStreamSlicer.sliceNalAnnexB(au)));
        assertFalse(au.isReadable());
    }

    @Test
    void avccSlicesByLengthPrefix() {
        ByteBuf au = Unpooled.buffer();
        au.writeInt(SPS.length).writeBytes(SPS).writeInt(PPS.length).writeBytes(PPS);

        assertEquals(H264ByteStreamFormat.AVCC, H264ByteStreamSlicer.detectFormat(au.slice()));
        assertArrayEquals(SPS, ByteBufUtil.getBytes(H264ByteStreamSlicer.sliceNalAVCC(au)));
        assertArrayEquals(PPS, ByteBufUtil.getBytes(H264ByteStreamSlicer.sliceNalAVCC(au)));
    }

    @Test
    void extractNalFindsTheSeiInEitherLayoutAndLeavesTheBuffer() {
        ByteBuf annexB = Unpooled.buffer();
        for (byte[] nal : new byte[][] { SPS, PPS, SEI, IDR }) {
            annexB.writeBytes(H264ByteStreamSlicer.H264_NAL_START_CODE).writeBytes(nal);
        }
        ByteBuf avcc = Unpooled.buffer();
        for (byte[] nal : new byte[][] { SPS, SEI, IDR }) {
            avcc.writeInt(nal.length).writeBytes(nal);
        }

        for (ByteBuf au : new ByteBuf[] { annexB, avcc }) {
            Optional<ByteBuf> sei = H264ByteStreamSlicer.extractNal(au, H264NalUnitType.SupplementalEnhancementInfo);
            assertArrayEquals(SEI, ByteBufUtil.getBytes(sei.get()));
            assertEquals(0, au.readerIndex());
        }
        assertFalse(H264ByteStreamSlicer.extractNal(avcc, H264NalUnitType.PictureParameterSet).isPresent());
    }
}
