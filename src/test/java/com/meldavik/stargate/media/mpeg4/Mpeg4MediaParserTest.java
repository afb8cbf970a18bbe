package com.meldavik.stargate.media.mpeg4;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class Mpeg4MediaParserTest {

    /**
     * Packs values most significant bit first, as MPEG-4 headers are laid out.
     */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        Bits put(int value, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            while (count != 0) {
                put(0, 1);
            }
            return out.toByteArray();
        }
    }

    @Test
    void readsSizeAndFixedRateFromTheVideoObjectLayer() {
        Bits vol = new Bits()
                .put(0x000001B0, 32).put(0xF5, 8)             // visual object sequence first
                .put(0x00000120, 32)                          // VOL start code
                .put(0, 1).put(1, 8)                          // random access, object type
                .put(1, 1).put(2, 4).put(1, 3)                // layer identifier, verid 2
                .put(0xF, 4).put(12, 8).put(11, 8)            // extended pixel aspect ratio
                .put(1, 1).put(1, 2).put(1, 1)                // control parameters
                .put(1, 1).put(0, 15).put(1, 1).put(0, 15).put(1, 1).put(0, 15).put(1, 1)
                .put(0, 3).put(0, 11).put(1, 1).put(0, 15).put(1, 1) // VBV parameters
                .put(0, 2).put(1, 1)                          // rectangular shape, marker
                .put(25, 16).put(1, 1)                        // 25 ticks a second
                .put(1, 1).put(1, 5)                          // fixed rate, one tick a frame
                .put(1, 1).put(352, 13).put(1, 1).put(288, 13).put(1, 1);

        Mpeg4MediaParser parser = new Mpeg4MediaParser(ByteBuffer.wrap(vol.bytes()));

        assertEquals(352, parser.getFrameWidth());
        assertEquals(288, parser.getFrameHeight());
        assertEquals(25.0, parser.getFrameRate());
    }

    @Test
    void aFrameWithoutVideoObjectLayerHasNoSize() {
        byte[] vop = { 0, 0, 1, (byte) 0xB6, 0x10, 0x20, 0x30, 0x40 };

        Mpeg4MediaParser parser = new Mpeg4MediaParser(ByteBuffer.wrap(vop));

        assertEquals(0, parser.getFrameWidth());
        assertEquals(0, parser.getFrameHeight());
    }
}
