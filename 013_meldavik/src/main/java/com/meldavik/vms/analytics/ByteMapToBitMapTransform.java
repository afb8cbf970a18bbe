/*
 * Packs a byte-per-pixel motion map into one bit per pixel, setting a bit for each nonzero byte,
 * and passes it on with the original buffer's metadata. The stream resolution still gives pixel
 * columns, so consumers derive the packed row width with columnsInBitmatrix.
 */
package com.meldavik.vms.analytics;

import com.google.common.base.Preconditions;
import com.meldavik.stargate.media.StreamInformation;
import com.meldavik.stargate.media.pipeline.AbstractTransform;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteMapToBitMapTransform extends AbstractTransform {
    private static final Logger LOG = LoggerFactory.getLogger(ByteMapToBitMapTransform.class);

    /**
     * Pixel x of a row lands in bit x mod 8, least significant bit first.
     */
    private static final int[] masks = {1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7};

    @Override
    public boolean writeBuffer(WrappedBuffer buf) {
        Pair<Integer, Integer> resolution = buf.getStreamInformation().get().getResolution();
        ByteBuf bbos = byteMatrixToBitMatrix(buf.getBufferForRead(),
                resolution.getLeft(), resolution.getRight());

        LOG.trace("Compressed size is {}", bbos.readableBytes());
        WrappedBuffer compressed = WrappedBuffer.wrap(bbos);
        compressed.copyMetadata(buf);

        return pushBuffer(compressed);
    }

    public static int columnsInBitmatrix(int columnsSource) {
        // Rounds up to whole bytes: 10 columns need (10 + 7) / 8 = 2 bytes.
        return (columnsSource + 7) / 8;
    }

    /**
     * Consumes exactly columns * rows bytes from byteMap. With 10 columns, pixels 0 to 7 fill the
     * first byte, pixels 8 and 9 take bits 0 and 1 of the second, and the rest of that byte stays
     * zero.
     */
    public static ByteBuf byteMatrixToBitMatrix(ByteBuf byteMap, int columns, int rows) {
        Preconditions.checkArgument(byteMap.readableBytes() == columns * rows,
                "Src is not the right size %s vs %s", byteMap.readableBytes(), columns * rows);
        int outputIndex = 0; // Index of next byte write in output
        int bitIndex = 0; // Current bit index in byte being written in output

        byte[] output = new byte[columnsInBitmatrix(columns) * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                short read = byteMap.readUnsignedByte();

                if (read != 0) {
                    output[outputIndex] |= masks[bitIndex];
                }

                // After 8 pixels the write moves on to the next output byte.
                if (++bitIndex == 8) {
                    outputIndex++;
                    bitIndex = 0;
                }
            }

            // Each row starts on a fresh output byte
            if (bitIndex != 0) {
                outputIndex++;
                bitIndex = 0;
            }
        }

        return Unpooled.wrappedBuffer(output);
    }
}
