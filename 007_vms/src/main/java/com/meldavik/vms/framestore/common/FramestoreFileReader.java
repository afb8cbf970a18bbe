/*
 * Reads a frame store file that has a 4-byte header, an index of fixed-size entries from offset 4,
 * and frame records, each led by a 16-byte data header. open reads the header's first byte to
 * choose how to read the index. On version 1 each 20-byte entry holds the record time, the frame
 * offset and the flags; any other value selects 16-byte entries of time and offset, with flags
 * read from the frame's own header. Both readers share a cursor (iteratorPosition) that the iter
 * methods, find, mark and restore move, and that getRecordTime, getFlags and getFrame read. The
 * count and the whole index are read once and cached until refreshForNearToLive clears them.
 */
package com.meldavik.vms.framestore.common;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.FileAccessFactory;
import com.meldavik.vms.util.io.NioFileAccess;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FramestoreFileReader implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreFileReader.class);

    /**
     * Marks count as not yet read; getCount loads the count from the header on its first call.
     */
    private static final int COUNT_UNREAD = -1;

    private int iteratorPosition = 0;
    private NioFileAccess channel;
    private Path filePath;
    /**
     * Holds the whole index region, read on the first readFromIndex call and dropped by
     * refreshForNearToLive.
     */
    private ByteBuf index = null;
    /**
     * Cursor position saved by mark for restore; it starts at 0.
     */
    private int mark;
    private int count = COUNT_UNREAD;

    protected FramestoreFileReader(Path filePath, NioFileAccess channel) throws IOException {
        this.filePath = filePath;
        this.channel = channel;
    }

    public static FramestoreFileReader open(String filePath) throws IOException {
        return open(FileAccessFactory.create(Paths.get(filePath)));
    }

    public static FramestoreFileReader open(NioFileAccess channel) throws IOException {
        // If any step before tx.end() throws, the rollback closes the channel; after end() the
        // channel stays open and belongs to the returned reader, whose close() releases it.
        try (Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            channel.open(StandardOpenOption.READ);
            tx.registerRollbackAction(channel::close);
            ByteBuffer buf = ByteBuffer.allocate(1);
            channel.read(buf, 0);
            buf.flip();
            // The header is big-endian, so byte 0 is the top byte of the count word, where the
            // writer puts its version: a version 1 file with 3 frames starts with 0x01000003, so
            // this reads 1. The byte is sign-extended, and every value but 1 falls to Version0.
            int version = buf.get() | 0;
            LOG.debug("Version of {} is {}", channel.getPath(), version);
            tx.end();
            switch (version) {
            case 1: return new Version1(channel.getPath(), channel);
            default: return new Version0(channel.getPath(), channel);
            }
        }
    }

    private static class Version0 extends FramestoreFileReader {

        /**
         * Time (8) and frame offset (8); flags are not kept in this index layout.
         */
        private static final int INDEX_ENTRY_SIZE = 8 + 8;

        Version0(Path filePath, NioFileAccess channel) throws IOException {
            super(filePath, channel);
        }

        @Override
        public long getFlags(int frameNumber) {
            // Flags come from the frame's data header, 8 bytes after its time stamp, so each call
            // reads the file.
            return readFromChannel(getFramePosition(frameNumber) + 8, 4).readUnsignedInt();
        }

        @Override
        protected long getRecordTime(int frameNumber) {
            return readFromIndex(frameNumber, 0, 8, INDEX_ENTRY_SIZE).readLong();
        }

        @Override
        protected int getFramePosition(int frameNumber) {
            // Checks the cursor, not frameNumber, so a caller asking for any frame still needs the
            // cursor inside the range.
            Preconditions.checkState(iterValid());
            return (int) readFromIndex(frameNumber, 8, 8, INDEX_ENTRY_SIZE)
                    .readLong();
        }

        @Override
        public int getVersion() {
            return 0;
        }

    }

    private static class Version1 extends FramestoreFileReader {

        /**
         * Time (8), frame offset (8) and flags (4), the entry FramestoreFileWriter writes.
         */
        private static final int INDEX_ENTRY_SIZE = 8 + 8 + 4;

        Version1(Path filePath, NioFileAccess channel) throws IOException {
            super(filePath, channel);
        }

        @Override
        public long getFlags(int frameNumber) {
            // Flags sit at byte 16 of the entry, so no frame data is read.
            return readFromIndex(frameNumber, 16, 4, INDEX_ENTRY_SIZE).readUnsignedInt();
        }

        @Override
        protected long getRecordTime(int frameNumber) {
            return readFromIndex(frameNumber, 0, 8, INDEX_ENTRY_SIZE).readLong();
        }

        @Override
        protected int getFramePosition(int frameNumber) {
            Preconditions.checkState(iterValid());
            return (int) readFromIndex(frameNumber, 8, 8, INDEX_ENTRY_SIZE)
                    .readLong();
        }

        @Override
        public int getVersion() {
            return 1;
        }

    }

    public void iterEnd() {
        // With no records this leaves the cursor at -1, which iterValid rejects.
        iteratorPosition = getCount() - 1;
    }

    public void iterBegin() {
        iteratorPosition = 0;
    }

    public void iterNext() {
        iteratorPosition++;
    }

    public void iterPrev() {
        iteratorPosition--;
    }

    public boolean iterValid() {
        return iteratorPosition >= 0 && iteratorPosition < getCount();
    }

    public void mark() {
        mark = iteratorPosition;
    }

    public void restore() {
        iteratorPosition = mark;
    }

    public long getRecordTime() {
        Preconditions.checkState(iterValid());
        return getRecordTime(iteratorPosition);
    }

    // Read an array of index entries and split out the requested field
    protected ByteBuf readFromIndex(int frameNumber, int entryOffset, int size, int indexEntrySize) {
        // The whole index is read in one call sized from the count, so later lookups are memory
        // copies; 3 version-1 entries are 60 bytes read from offset 4.
        if (index == null) {
            index = readFromChannel(4, getCount() * indexEntrySize);
        }
        ByteBuf ret = Unpooled.buffer(size);
        // Copies size bytes out of the entry: in a version-1 index, frame 2's flags start at 2 *
        // 20 + 16 = 56.
        index.getBytes(frameNumber * indexEntrySize + entryOffset, ret);
        return ret;
    }

    protected abstract long getRecordTime(int frameNumber);

    protected abstract long getFlags(int frameNumber);

    protected abstract int getFramePosition(int frameNumber);

    public long getLastTime() {
        return getRecordTime(getCount() - 1);
    }

    public long getStartTime() {
        return getRecordTime(0);
    }

    public long getFlags() {
        return getFlags(iteratorPosition);
    }

    protected ByteBuf readFromChannel(int position, int size) {
        try {
            final ByteBuffer buf = ByteBuffer.allocate(size);
            int ret = channel.read(buf, position);
            // A result of zero or less fails with IllegalArgumentException; a shorter positive
            // read is kept, and the writer index limits the buffer to the bytes actually read.
            Preconditions.checkArgument(ret > 0,
                    "Requesting chunk outside file boundaries for %s (%d)", filePath, position);
            buf.flip();
            return Unpooled.wrappedBuffer(buf).writerIndex(ret);
        } catch (IOException ex) {
            // IOException is wrapped unchecked, so these accessors declare no checked exception.
            throw new RuntimeException(ex);
        }
    }

    public ByteBuf getFrame() {
        int pos = getFramePosition(iteratorPosition);
        // getFrameLength reads the count field directly; it is loaded by now because
        // getFramePosition checked iterValid, which calls getCount.
        int len = getFrameLength(pos);
        // The payload starts after the 16-byte data header of time (8), flags (4) and length (4).
        ByteBuf frame = readFromChannel(pos + 16, len);
        return frame;
    }

    private int getFrameLength(int framePosition) {
        int nextPosition = iteratorPosition + 1;
        if (nextPosition < count) {
            // Example: frames at 200 and 300 give 300 - 200 - 16 = 84 payload bytes.
            return getFramePosition(nextPosition) - framePosition - /* length of data header */16;
        } else {
            // The last frame has no successor, so its length comes from the length field at byte
            // 12 of its own data header.
            return readFromChannel(framePosition + 12, 4).readInt();
        }
    }

    private int getCount() {
        if (count == COUNT_UNREAD) {
            // The low 24 bits hold the count and the top byte holds the version, so 0x01000003
            // gives 3.
            count = (int) (readFromChannel(0, 4).readUnsignedInt() & 0xFFFFFF);
        }
        return count;
    }

    public void find(long time) {
        // With no records end is -1, so find returns 0 without reading, and the cursor ends
        // invalid.
        int pos = find(0, getCount() - 1, time);
        iteratorPosition = pos;
    }

    private int find(int start, int end, long time) {
        // Stops at a range of one or two entries and returns the upper one if it is at or before
        // the time, else the lower one, so the result is the nearest record at or before the
        // time, not the closest one.
        if (end <= start || end == start + 1) {
            return end > start && getRecordTime(end) <= time ? end : start;
        } else {
            // Example: with times 10, 20, 30, 40 and time 25, pos 1 (20) narrows to 1..3, pos 2
            // (30) narrows to 1..2, and since 30 > 25 the result is 1. A time before the first
            // record gives 0.
            int pos = (start + end) / 2;
            long check = getRecordTime(pos);
            if (check > time) {
                return find(start, pos, time);
            } else if (check < time) {
                // pos stays in the new range because it may itself be the answer.
                return find(pos, end, time);
            } else {
                return pos;
            }
        }
    }

    @Override
    public void close() {
        LOG.debug("Closing file reader");
        try {
            channel.close();
        } catch (IOException e) {
            // A close failure is only logged, so close never throws.
            LOG.warn("Caught exception while closing file:", e);
        }
    }

    public int getNumIndexes() {
        return getCount();
    }

    public boolean hasNextFrame(boolean reverse) {
        int delta = reverse ? -1 : 1;
        int nextPosition = iteratorPosition + delta;
        return nextPosition >= 0 && nextPosition < getCount();
    }

    public abstract int getVersion();

    /**
     * Call to indicate that a new frame might have been written to disk
     * @return true if a new frame was found, false otherwise
     */
    public boolean refreshForNearToLive() {
        // Clearing both caches makes getCount reread the header and the next index lookup reread
        // the whole index, so entries appended since are seen.
        int oldCount = count;
        index = null;
        count = COUNT_UNREAD;
        // If the count was never read, oldCount is -1, and any count read now reports true.
        return getCount() != oldCount;
    }

}
