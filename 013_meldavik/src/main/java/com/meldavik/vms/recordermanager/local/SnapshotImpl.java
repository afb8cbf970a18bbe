package com.meldavik.vms.recordermanager.local;

import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.recordermanager.api.JpegSnapshot;

import io.netty.buffer.ByteBufInputStream;

import java.io.InputStream;

import org.joda.time.DateTime;

/**
 * Implementation of JpegSnapshot to retrieve and encapsulate the data
 * of a snapshot.
 */
class SnapshotImpl implements JpegSnapshot {
    private WrappedBuffer buffer;

    /**
     * Creates a new SnapshotImpl. Requires a buffer to retrieve data
     * from.
     * @param snapshotBuffer
     */
    public SnapshotImpl(WrappedBuffer snapshotBuffer) {
        this.buffer = snapshotBuffer;
    }

    @Override
    public DateTime getTime() {
        // Assumes every snapshot buffer carries a time reference; an empty one makes get() throw.
        return buffer.getTimeReferenceOpt().get();
    }

    @Override
    public InputStream getImageStream() {
        // Each call returns a new stream over the buffer, so the image can be read more than once.
        return new ByteBufInputStream(buffer.getBufferForRead());
    }
}
