package com.meldavik.stargate.media.pipeline.reception;

import io.netty.buffer.ByteBuf;

import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

/**
 * The JPEG headers RFC 2435 leaves out of RTP/JPEG packets, rebuilt from the RTP JPEG header:
 * quantization tables (sent in band for Q 128 to 255, or scaled from the example tables of the
 * JPEG standard by the Q factor), baseline frame header, the standard Huffman tables, an optional
 * restart interval and the scan header.
 */
final class JpegHeaders {

    /** Example tables of the JPEG standard (Annex K), in zig-zag order as DQT carries them. */
    private static final int[] LUMA_QUANTIZER = {
        16, 11, 12, 14, 12, 10, 16, 14,
        13, 14, 18, 17, 16, 19, 24, 40,
        26, 24, 22, 22, 24, 49, 35, 37,
        29, 40, 58, 51, 61, 60, 57, 51,
        56, 55, 64, 72, 92, 78, 64, 68,
        87, 69, 55, 56, 80, 109, 81, 87,
        95, 98, 103, 104, 103, 62, 77, 113,
        121, 112, 100, 120, 92, 101, 103, 99
    };
    private static final int[] CHROMA_QUANTIZER = {
        17, 18, 18, 24, 21, 24, 47, 26,
        26, 47, 99, 66, 56, 66, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99,
        99, 99, 99, 99, 99, 99, 99, 99
    };
    private static final int TABLE_SIZE = 64;

    private JpegHeaders() {
    }

    /**
     * Writes everything from SOI to the scan header.
     *
     * @param type    RTP JPEG type without the restart bit: 0 is 4:2:2, 1 is 4:2:0
     * @param tables  the in-band tables for Q of 128 and above (luma, then chroma if sent), else null
     */
    static void write(ByteBuf out, int type, int width, int height, int quality, byte[] tables, int restartInterval) {
        byte[] luma = new byte[TABLE_SIZE];
        byte[] chroma = new byte[TABLE_SIZE];
        if (tables != null && tables.length >= TABLE_SIZE) {
            System.arraycopy(tables, 0, luma, 0, TABLE_SIZE);
            System.arraycopy(tables, tables.length >= 2 * TABLE_SIZE ? TABLE_SIZE : 0, chroma, 0, TABLE_SIZE);
        } else {
            scale(LUMA_QUANTIZER, quality, luma);
            scale(CHROMA_QUANTIZER, quality, chroma);
        }

        out.writeShort(0xFFD8);
        quantizationTable(out, 0, luma);
        quantizationTable(out, 1, chroma);
        if (restartInterval != 0) {
            out.writeShort(0xFFDD).writeShort(4).writeShort(restartInterval);
        }
        // Baseline frame header: Y sampled 2x1 (4:2:2) or 2x2 (4:2:0), Cb and Cr 1x1.
        out.writeShort(0xFFC0).writeShort(17).writeByte(8).writeShort(height).writeShort(width).writeByte(3);
        out.writeByte(0).writeByte(type == 0 ? 0x21 : 0x22).writeByte(0);
        out.writeByte(1).writeByte(0x11).writeByte(1);
        out.writeByte(2).writeByte(0x11).writeByte(1);
        huffmanTable(out, 0x00, JPEGHuffmanTable.StdDCLuminance);
        huffmanTable(out, 0x10, JPEGHuffmanTable.StdACLuminance);
        huffmanTable(out, 0x01, JPEGHuffmanTable.StdDCChrominance);
        huffmanTable(out, 0x11, JPEGHuffmanTable.StdACChrominance);
        out.writeShort(0xFFDA).writeShort(12).writeByte(3);
        out.writeByte(0).writeByte(0x00);
        out.writeByte(1).writeByte(0x11);
        out.writeByte(2).writeByte(0x11);
        out.writeByte(0).writeByte(63).writeByte(0);
    }

    /**
     * RFC 2435 Q factor 1 to 99: below 50 the tables grow (lower quality), above 50 they shrink.
     */
    private static void scale(int[] table, int quality, byte[] out) {
        int factor = Math.max(1, Math.min(99, quality));
        int q = factor < 50 ? 5000 / factor : 200 - factor * 2;
        for (int i = 0; i < TABLE_SIZE; i++) {
            int value = (table[i] * q + 50) / 100;
            out[i] = (byte) Math.max(1, Math.min(255, value));
        }
    }

    private static void quantizationTable(ByteBuf out, int id, byte[] table) {
        out.writeShort(0xFFDB).writeShort(3 + TABLE_SIZE).writeByte(id).writeBytes(table);
    }

    private static void huffmanTable(ByteBuf out, int classAndId, JPEGHuffmanTable table) {
        short[] lengths = table.getLengths();
        short[] values = table.getValues();
        out.writeShort(0xFFC4).writeShort(3 + lengths.length + values.length).writeByte(classAndId);
        for (short length : lengths) {
            out.writeByte(length);
        }
        for (short value : values) {
            out.writeByte(value);
        }
    }
}
