package com.meldavik.vms.framestore.common;

import io.netty.buffer.ByteBuf;

import java.io.Closeable;
import java.io.IOException;

/**
 * CVR File Reader.
 */
public interface VxFileReader extends Closeable {
    /**
     * Seek to the end of the file, past the last record written.
     */
    void iterEnd();

    /**
     * Seek to the beginning of the file.
     */
    void iterBegin();

    /**
     * Seek to the next record.
     */
    void iterNext();

    /**
     * Seek to the previous record.
     */
    void iterPrev();

    /**
     * Checks if the current pointer is valid.
     *
     * @return true if an entry is present at the current pointer
     */
    boolean iterValid();

    /**
     * Mark the current location.
     */
    void mark();

    /**
     * Restore the current location.
     */
    void restore();

    /**
     * Get the time of the current index entry.
     *
     * @return the entry's time in millis since epoch
     */
    long getRecordTime();

    /**
     * Get the time of the last index entry.
     *
     * @return the last entry's time in millis since epoch
     */
    long getLastTime();

    /**
     * Get the time of the first index entry.
     *
     * @return the first entry's time in millis since epoch
     */
    long getStartTime();

    /**
     * Gets the flags for the current entry.
     * @return the flags for the current entry
     */
    long getFlags();

    /**
     * Read an entry from disk.
     *
     * @return the disk data for the current entry
     * @throws IOException an I/O error occurred reading
     */
    ByteBuf getFrame() throws IOException;

    /**
     * Seek to the provided time.
     *
     * @param time The time to find
     */
    void find(long time);

    /**
     * Same signature as Closeable.close, so try-with-resources callers must handle IOException.
     */
    @Override
    void close() throws IOException;

    int getNumIndexes();

    boolean hasNextFrame(boolean fwd);

    boolean refreshForNearToLive();
}
