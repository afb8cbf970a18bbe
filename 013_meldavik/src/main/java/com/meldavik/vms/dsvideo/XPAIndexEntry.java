/*
 * Reads the fields of one 32-byte little-endian index record at fixed offsets on every call,
 * without caching, and converts its leading 64-bit timestamp from Windows file time to Unix
 * milliseconds.
 */
package com.meldavik.vms.dsvideo;

import io.netty.buffer.ByteBuf;

/**
 * A class to parse an XPA Index Entry
 * Not thread safe
 */
class XPAIndexEntry {
    static final int SIZE = 32;

    ByteBuf entry;
    long captureTime = -1;

    XPAIndexEntry(ByteBuf entry) {
        this.entry = entry;
    }

    long getCaptureTime() {
        return fromWindowsFileTime(entry.getLongLE(0));
    }

    int getTrackUniqueId() {
        return entry.getIntLE(8);
    }

    int getStreamNumber() {
        // Reads the low 16 bits of the same four bytes as getTrackUniqueId and adds one, so a
        // stored 0 yields stream 1.
        return entry.getShortLE(8) + 1;
    }

    int getOpteraStreamNumber() {
        return entry.getShortLE(10);
    }

    int getMediaLength() {
        return entry.getIntLE(12);
    }

    long getOffset() {
        return entry.getLongLE(16);
    }

    boolean isIFrame() {
        return entry.getByte(25) == 1;
    }

    int getFrameLength() {
        return entry.getIntLE(28);
    }

    /**
     * Windows Epoch is 1601-01-01
     * Unix Epoch is 1970-01-01
     */
    private long fromWindowsFileTime(long time) {
        // 100 ns ticks become milliseconds, then 11644473600000 ms (1601 to 1970) is subtracted; a
        // raw 0 gives -11644473600000.
        long timeInMillis = time / 10000;
        long timeAdjustedToLinuxEpoch = timeInMillis - 11644473600000L;
        return timeAdjustedToLinuxEpoch;
    }
}
