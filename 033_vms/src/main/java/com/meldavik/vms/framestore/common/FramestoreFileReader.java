/*
 * Reads a framestore file through a NioFileAccess channel: the first four bytes hold a version
 * byte and a 24-bit frame count, an index of fixed-size entries (record time, frame position, and
 * in versions 1 and 2 flags) follows at byte 4, or at 4096 for version 2, and each frame starts
 * with a 16-byte header. open() reads the version byte and returns the matching Version0/1/2
 * subclass, which only supply the index layout. The base class keeps the cursor and one mark slot,
 * lazily caches the count and the whole index, and finds times by binary search.
 * refreshForNearToLive() drops both caches so a growing file can be reread.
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

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FramestoreFileReader implements VxFileReader {
    private static final Logger LOG = LoggerFactory.getLogger(FramestoreFileReader.class);
    /**
     * Marks a count not yet read; a read count is masked to 24 bits and so is never negative,
     * which keeps the two apart.
     */
    private static final int COUNT_UNREAD = -1;

    /**
     * Current frame number; the iter* methods move it without bounds checks, so it may sit at -1
     * or at the count, which iterValid() rejects.
     */
    private int iteratorPosition = 0;
    private NioFileAccess channel;
    private Path filePath;
    /**
     * The whole index region, filled by the first readFromIndex call and cleared by
     * refreshForNearToLive().
     */
    private ByteBuf index = null;
    /**
     * One saved cursor position; every mark() overwrites it, including the one getDataSizeTo
     * makes.
     */
    private int mark;
    private int count = COUNT_UNREAD;

    protected FramestoreFileReader(Path filePath, NioFileAccess channel) throws IOException {
        this.filePath = filePath;
        this.channel = channel;
    }

    /**
     * Opens the given file, determining its version. Returns a version-specific implementation.
    */
    public static VxFileReader open(String filePath) throws IOException {
        return open(FileAccessFactory.create(Paths.get(filePath)));
    }

    public static FramestoreFileReader open(NioFileAccess channel) throws IOException {
        try(Transaction<IOException> tx = Transaction.begin(IOException.class)) {
            channel.open(StandardOpenOption.READ);
            // Registered only after open() returns, so the rollback action closes a channel that
            // was actually opened.
            tx.registerRollbackAction(channel::close);

            ByteBuffer buf = ByteBuffer.allocate(1);
            channel.read(buf, 0);
            buf.flip();
            // Byte 0 is the high byte of the big-endian header word whose low 24 bits getCount()
            // reads. buf.get() is signed, so a stored byte of 128 or more turns negative and, like
            // any value but 1 or 2, reaches the default branch.
            int fileVersion = 0 | buf.get();
            
            LOG.debug("Version of {} is {}", channel.getPath(), fileVersion);
            tx.end();
            // Check the file version to decide which implementation
            // of the reader to return
            switch (fileVersion) {
                case 1:
                    return new Version1(channel.getPath(), channel);
                case 2:
                    return new Version2(channel.getPath(), channel);
                case 0:
                default:
                    return new Version0(channel.getPath(), channel);
            }
        }
    }

    /**
     * Used for files without a version stamp.
     * Index entries are 16 bytes: record time (8), frame position (8).
     * Flags are read from the frame header.
     */
    private static class Version0 extends FramestoreFileReader {
        private static final int INDEX_ENTRY_SIZE = 16;
        Version0(Path filePath, NioFileAccess channel) throws IOException {
            super(filePath, channel);
        }

        @Override
        public long getFlags(int frameNumber) {
            // This index has no flags, so each call reads 4 bytes straight from the channel at
            // frame position + 8, inside the frame header, instead of from the cached index.
            return readFromChannel(getFramePosition(frameNumber) + 8, 4).readUnsignedInt();
        }

        @Override
        protected long getRecordTime(int frameNumber) {
            return readFromIndex(frameNumber, 0, 8, INDEX_ENTRY_SIZE).readLong();
        }

        @Override
        protected int getFramePosition(int frameNumber) {
            // Checks the cursor, not frameNumber, so looking up any frame throws
            // IllegalStateException while the cursor is out of range; iterValid() also loads the
            // count first.
            Preconditions.checkState(iterValid());
            return (int) readFromIndex(frameNumber, 8, 8, INDEX_ENTRY_SIZE).readLong();
        }

        @Override
        public int getVersion() {
            return 0;
        }
    }
    
    /**
     * Used for version1 files.
     * Index entries are 20 bytes: record time (8), frame position (8), flags (4).
     */
    private static class Version1 extends FramestoreFileReader {
        private static final int INDEX_ENTRY_SIZE = 20;
        Version1(Path filePath, NioFileAccess channel) throws IOException {
            super(filePath, channel);
        }

        @Override
        public long getFlags(int frameNumber) {
            // Flags are bytes 16 to 19 of the entry: for frame 3 that is byte 3*20+16 = 76 of the
            // cached index.
            return readFromIndex(frameNumber, 16, 4, INDEX_ENTRY_SIZE).readUnsignedInt();
        }

        @Override
        protected long getRecordTime(int frameNumber) {
            return readFromIndex(frameNumber, 0, 8, INDEX_ENTRY_SIZE).readLong();
        }

        @Override
        protected int getFramePosition(int frameNumber) {
            Preconditions.checkState(iterValid());
            return (int) readFromIndex(frameNumber, 8, 8, INDEX_ENTRY_SIZE).readLong();
        }

        @Override
        public int getVersion() {
            return 1;
        }        
    }

    /**
     * Used for version2 files.
     * Index entries are 16 bytes: record time (8), frame position (4), flags (4).
     */
    private static class Version2 extends FramestoreFileReader {
        private static final int INDEX_ENTRY_SIZE = 16;
        Version2(Path filePath, NioFileAccess channel) throws IOException {
            super(filePath, channel);
        }

        @Override
        public long getFlags(int frameNumber) {
            return readFromIndex(frameNumber, 12, 4, INDEX_ENTRY_SIZE).readUnsignedInt();
        }

        @Override
        protected long getRecordTime(int frameNumber) {
            return readFromIndex(frameNumber, 0, 8, INDEX_ENTRY_SIZE).readLong();
        }

        @Override
        protected int getFramePosition(int frameNumber) {
            Preconditions.checkState(iterValid());
            // The position is 4 bytes at entry offset 8, read unsigned and then narrowed to int.
            return (int) readFromIndex(frameNumber, 8, 4, INDEX_ENTRY_SIZE).readUnsignedInt();
        }

        @Override
        public int getVersion() {
            return 2;
        }

        @Override
        protected int getIndexOffset() {
            return 4096; // Index starts after the header
        }        
    }

    @Override
    public void iterEnd() {
        // On an empty file this sets the cursor to -1, which iterValid() rejects.
        iteratorPosition = getCount() - 1;
    }

    @Override
    public void iterBegin() {
        iteratorPosition = 0;
    }

    @Override
    public void iterNext() {
        iteratorPosition++;
    }

    @Override
    public void iterPrev() {
        iteratorPosition--;
    }

    @Override
    public boolean iterValid() {
        return iteratorPosition >= 0 && iteratorPosition < getCount();
    }

    @Override
    public void mark() {
        mark = iteratorPosition;
    }

    @Override
    public void restore() {
        iteratorPosition = mark;
    }

    @Override
    public long getFrameTime() {
        Preconditions.checkState(iterValid());
        return getRecordTime(iteratorPosition);
    }

    protected ByteBuf readFromIndex(int frameNumber, int entryOffset, int size, int indexEntrySize) {
        // The first call reads count * entry size bytes from getIndexOffset() and caches them;
        // each subclass passes its own constant entry size, so the cached layout matches later
        // lookups.
        if (null == index) {
            // Read the entire index if we haven't yet
            index = readFromChannel(getIndexOffset(), getCount() * indexEntrySize);
        }
        ByteBuf ret = Unpooled.buffer(size);
        // Copies size bytes from frameNumber * indexEntrySize + entryOffset into a new buffer,
        // e.g. Version2 frame 10 flags start at 10*16+12 = 172; an offset past the cached region
        // throws from getBytes.
        index.getBytes(frameNumber * indexEntrySize + entryOffset, ret);
        return ret;
    }

    protected int getIndexOffset() {
        return 4;
    }

    protected abstract long getRecordTime(int frameNumber);
    protected abstract long getFlags(int frameNumber);
    protected abstract int getFramePosition(int frameNumber);

    protected int getFrameOverhead() {
        // Header size before each frame's data; getFrame skips it and the length math subtracts it
        // once per frame.
        return 16;
    }

    @Override
    public long getLastTime() {
        // Needs at least one frame; with a count of 0 this asks for entry -1.
        return getRecordTime(getCount() - 1);
    }

    @Override
    public long getStartTime() {
        return getRecordTime(0);
    }

    @Override
    public long getFlags() {
        return getFlags(iteratorPosition);
    }

    protected ByteBuf readFromChannel(int position, int size) {
        try {
            ByteBuffer buf = ByteBuffer.allocate(size);
            int ret = channel.read(buf, position);
            // A read returning 0 or less is rejected with IllegalArgumentException naming the file
            // and position.
            Preconditions.checkArgument(ret > 0, "Requesting chunk outside file boundaries for %s (%d)", filePath, position);
            buf.flip();
            if (ret < size) {
                LOG.warn("Read less than requested ({} vs {}) at {} [{}/{}]",
                         ret,
                         size,
                         position,
                         iteratorPosition,
                         getCount());
            }
            // writerIndex(ret) limits the readable bytes to those actually read, so a short read
            // gives a shorter buffer rather than trailing zeros.
            return Unpooled.wrappedBuffer(buf).writerIndex(ret);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        
    }

    @Override
    public ByteBuf getFrame() {
        // Data follows the 16-byte header: a frame at 4100 whose successor is at 5200 gives
        // 5200-4100-16 = 1084 bytes, read from 4116.
        int pos = getFramePosition(iteratorPosition);
        int len = getFrameLength(pos);
        if (LOG.isTraceEnabled())
            LOG.trace("*** file: {}, position: {}, len: {}", filePath.getFileName(), pos, len);
        return readFromChannel(pos + getFrameOverhead(), len);
    }

    private int getFrameLength(int framePosition) {
        int nextPosition = iteratorPosition + 1;
        // Reads the field directly; it is loaded already because getFramePosition checked
        // iterValid(), which calls getCount(). The last frame has no successor, so its length
        // comes from header bytes 12 to 15.
        if (nextPosition < count) {
            return getFramePosition(nextPosition) - framePosition - getFrameOverhead();
        } else {
            // We're the last frame in the file,
            // so read the length from its frame header
            return readFromChannel(framePosition + 12, 4).readInt();
        }
    }

    private int getCount() {        
        // Header bytes 02 00 01 F4 give 0x020001F4 & 0xffffff = 500 frames, the version byte
        // masked off.
        if (count == COUNT_UNREAD) {
            // Read the frame count
            count = (int)(readFromChannel(0, 4).readUnsignedInt() & 0xffffff);
        }
        return count;
    }
    
    @Override
    public void findFrame(long time) {
        // Empty file
        if (getCount() == 0) {
            return;
        }
        
        // An empty file leaves the cursor where it was.
        int pos = find(0, getCount() - 1, time);
        iteratorPosition = pos;
    }                

    /*
     * Computes the number of frame data bytes and the number of frames
     * from the current position up to the given time.
     */
    @Override
    public Pair<Long, Long> getDataSizeTo(long time) {        
        // The start position is read before the search, so the cursor must be valid on entry.
        int startIndexPosition = iteratorPosition;
        int startFrameLocation = getFramePosition(startIndexPosition);
        
        // Mark the playback position, so we can restore after finding endIndexPosition
        mark();
        // findFrame plus the following loop leave the cursor on the first frame later than time,
        // or on the last frame if none is later.
        findFrame(time);
        // If endTime is beyond the end point, mark last time
        while (getFrameTime() <= time && hasNextFrame(false)) {
            iterNext();
        }
        int endIndexPosition = iteratorPosition;
        int endFrameLocation = getFramePosition(endIndexPosition);
        
        int finalFrameLength = 0;

        // Payload length of the frame just before the end frame, from the gap between their
        // positions; stays 0 when the end frame is frame 0.
        if (endIndexPosition > 0) {
            // Length of the frame preceding the end frame
            finalFrameLength = endFrameLocation - getFramePosition(endIndexPosition - 1) - getFrameOverhead() ;
        }
        
        // Returns the cursor to where the caller had it; the caller's earlier mark is now replaced
        // by this start position.
        restore();

        LOG.debug("Start index position {}, start frame location {}, end index position {}, end frame location {}",
                  startIndexPosition, startFrameLocation, endIndexPosition, endFrameLocation);

        // Compute size as [first frame byte offset, last frame byte offset] minus frame overheads, plus the final frame length
        int numberOfFrames = endIndexPosition - startIndexPosition + 1;
        // E.g. frames at 4, 104, 204, start 0, end 2: 204 - 4 - 3*16 + 84 = 236.
        int numberOfBytes = endFrameLocation - startFrameLocation - numberOfFrames * getFrameOverhead() + finalFrameLength; 
        
        // Math.max clamps both values at 0, which matters when time lies before the start frame
        // and the end index falls below the start; the second value is end minus start, without
        // the +1.
        return Pair.of(Math.max(0L, numberOfBytes), Math.max(0L, endIndexPosition - startIndexPosition));
    }
    
    /**
     * Find the first frame index in the frame index at or before you get to the desired time
     */
    private int find(int start, int end, long time) {
        // Narrows [start, end] until at most two entries remain and returns the last whose time is
        // at or before time, or start if that one is later. Times 10, 20, 30, 40 with time 25: pos
        // 1 (20 < 25) goes to find(1,3), pos 2 (30 > 25) to find(1,2), entry 2 is later, so 1.
        if (start == end || end == start + 1) {
            // The upper entry is taken when it is at or before the time; only the last one can be.
            return end > start && getRecordTime(end) <= time ? end : start;
        }
        int pos = (start + end) / 2;
        long check = getRecordTime(pos);
        if (check > time) {
            return find(start, pos, time);
        } else if (check < time) {
            return find(pos, end, time);
        } else {
            // An exact match returns this midpoint, which with repeated times need not be the
            // first of them.
            return pos;
        }
    }
    
    @Override
    public void close() {
        LOG.debug("Closing file reader");        
        try {
            // An IOException here is logged and not passed on.
            channel.close();
        } catch (IOException e) {
            LOG.warn("Caught exception while closing file:", e);
        }
    }

    @Override
    public int getNumIndexes() {
        return getCount();
    }

    @Override
    public boolean hasNextFrame(boolean reverse) {
        int delta = reverse ? -1 : 1;
        int nextPosition = iteratorPosition + delta;
        // Only checks that the neighbour in the given direction lies in [0, count); the cursor
        // itself is not checked.
        return nextPosition >= 0 && nextPosition < getCount();
    }

    public abstract int getVersion();

    @Override
    public boolean refreshForNearToLive() {
        // Returns true when the reread count differs, and also on a call before any count was
        // read, since -1 never equals a read count.
        int oldCount = count;
        index = null;
        count = COUNT_UNREAD;
        return getCount() != oldCount;
    }
    
}
