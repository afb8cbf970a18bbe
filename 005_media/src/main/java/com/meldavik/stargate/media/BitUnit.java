package com.meldavik.stargate.media;

/**
 * Units of a bit count or bit rate, in decimal steps as network rates are given (one megabit is
 * 1,000,000 bits).
 */
public enum BitUnit {
    BITS(1L),
    KILOBITS(1000L),
    MEGABITS(1000L * 1000L),
    GIGABITS(1000L * 1000L * 1000L);

    private final long bits;

    BitUnit(long bits) {
        this.bits = bits;
    }

    /**
     * Converts an amount in this unit to bits; for example MEGABITS.toBits(5) is 5,000,000.
     */
    public long toBits(long amount) {
        return amount * bits;
    }
}
