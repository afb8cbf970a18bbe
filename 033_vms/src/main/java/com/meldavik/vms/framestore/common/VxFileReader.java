/*
 * Declares a cursor-style reader for a frame file: position with iterBegin, iterEnd, iterNext,
 * iterPrev or findFrame, check iterValid, then read the current frame's time, flags and bytes;
 * mark and restore save and return to one position.
 */
package com.meldavik.vms.framestore.common;

import io.netty.buffer.ByteBuf;

import java.io.Closeable;
import java.io.IOException;

import org.apache.commons.lang3.tuple.Pair;

public interface VxFileReader extends Closeable {
    public void iterEnd();
    public void iterBegin();
    public void iterNext();
    public void iterPrev();
    public boolean iterValid();
    public void mark();
    public void restore();
    public long getFrameTime();
    public long getLastTime();
    public long getStartTime();

    public long getFlags();
    public ByteBuf getFrame() throws IOException;
    public void findFrame(long time);
    @Override
    public void close() throws IOException;
    public int getNumIndexes();
    public boolean hasNextFrame(boolean reverse);
    public boolean refreshForNearToLive();
    public Pair<Long,Long> getDataSizeTo(long time);    
}
