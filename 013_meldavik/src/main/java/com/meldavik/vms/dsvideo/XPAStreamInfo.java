/*
 * Accumulates, for one track, the media type chosen from its descriptor GUID, the raw index
 * numbers of its media records in a BitSet, a record count, and the earliest and latest capture
 * times; XPAReader calls update() once per matching record.
 */
package com.meldavik.vms.dsvideo;

import com.google.common.base.MoreObjects;
import com.google.common.net.MediaType;

import java.util.BitSet;
import java.util.UUID;

import org.joda.time.DateTime;

public class XPAStreamInfo {
    public static final MediaType UNKNOWN_TYPE = MediaType.create("unknown", "unknown");
    final int streamNumber;
    final int opteraTrackNumber;
    final MediaType type;
    final BitSet entriesBelongingToStream;
    int numberOfEntries;
    /**
     * These are sentinels: the first update() replaces both bounds, and with no updates they stay
     * Long.MAX_VALUE and 0.
     */
    long firstStreamTime = Long.MAX_VALUE;
    long lastStreamTime = 0L;

    XPAStreamInfo(int entryCount, XPAIndexEntry entry, UUID subtype) {
        this.type = XPAReader.TYPE_MAP.getOrDefault(subtype, UNKNOWN_TYPE);
        this.streamNumber = entry.getStreamNumber();
        this.opteraTrackNumber = entry.getOpteraStreamNumber();
        // The BitSet argument is only an initial bit capacity; set() grows the set, so any entry
        // number can be recorded.
        this.entriesBelongingToStream = new BitSet((entryCount + 7) / 8);
    }

    void update(int entryNumber, XPAIndexEntry entry) {
        long entryTime = entry.getCaptureTime();
        this.firstStreamTime = Math.min(entryTime, firstStreamTime);
        this.lastStreamTime = Math.max(entryTime, lastStreamTime);
        this.entriesBelongingToStream.set(entryNumber);
        this.numberOfEntries++;
    }

    public int getStreamNumber() {
        return streamNumber;
    }

    public int getOpteraTrackNumber() {
        return opteraTrackNumber;
    }

    public MediaType getType() {
        return type;
    }

    public DateTime getFirstStreamTime() {
        // Times are Unix milliseconds from XPAIndexEntry, turned into a DateTime in the default
        // zone.
        return new DateTime(firstStreamTime);
    }

    public DateTime getLastStreamTime() {
        return new DateTime(lastStreamTime);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("num", streamNumber)
                .add("track", opteraTrackNumber)
                .add("type", type)
                .add("min", firstStreamTime)
                .add("max", lastStreamTime)
                .toString();
    }
}
