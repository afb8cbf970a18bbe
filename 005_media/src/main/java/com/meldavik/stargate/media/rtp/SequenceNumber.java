package com.meldavik.stargate.media.rtp;

/**
 * Ordering of 16-bit RTP sequence numbers, which wrap from 65535 to 0.
 */
public final class SequenceNumber {
    private static final int MODULUS = 0x10000;
    private static final int HALF_RANGE = 0x8000;

    private SequenceNumber() {
    }

    /**
     * Compares as serial numbers: a comes after b when it is less than half the number space
     * ahead of it, so 2 comes after 65534. Returns a negative number, zero or a positive number as
     * a comes before, equals or comes after b.
     */
    public static int compare(int a, int b) {
        int distance = Math.floorMod(a - b, MODULUS);
        if (distance == 0) {
            return 0;
        }
        return distance < HALF_RANGE ? 1 : -1;
    }
}
