/*
 * Reads a frame store file in the version 0 layout. The file has a 4-byte count, 16-byte index
 * entries of time and frame offset from offset 4, and frame records led by a 16-byte header of
 * time, flags and length. Nothing is cached, so each call reads the file afresh through the
 * FileChannel opened in the constructor. A cursor moved by the iter methods and find selects the
 * record that getRecordTime, getFlags and getFrame read.
 */
package com.meldavik.vms.framestore.playback;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreFileReader implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreFileReader.class);

    private static final int INDEX_ENTRY_SIZE =
            8 + // Stamp of record
            8;  // File offset of data
    private int iteratorPosition = 0;
    private FileChannel channel;
    private String filePath;

    public FramestoreFileReader(String filePath) throws IOException {
        this.filePath = filePath;
        // The channel stays open until close().
        this.channel = FileChannel.open(Paths.get(filePath), StandardOpenOption.READ);
    }

    public void iterEnd() {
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

    public long getRecordTime() {
        Preconditions.checkState(iterValid());
        return getRecordTime(iteratorPosition);
    }

    private long getRecordTime(int position) {
        // Example: record 2's time is at 4 + 16 * 2 = 36.
        return readFromChannel(4 + INDEX_ENTRY_SIZE * position, 8).readLong();
    }

    public long getLastTime() {
        return getRecordTime(getCount() - 1);
    }

    public long getStartTime() {
        return getRecordTime(0);
    }
    
    public long getFlags() {
        // Flags follow the 8-byte time in the frame's data header.
        return readFromChannel(getPosition() + 8, 4).readUnsignedInt();
    }

    private ByteBuf readFromChannel(int position, int size) {
        try {
            final ByteBuffer buf = ByteBuffer.allocate(size);
            // A result of zero or less, such as a read past the end of the file, fails with
            // IllegalArgumentException; a short read is kept, limited by the writer index.
            int ret = channel.read(buf, position);
            Preconditions.checkArgument(ret > 0,
                    "Requesting chunk outside file boundaries for %s (%d)", filePath, position);
            buf.flip();
            return Unpooled.wrappedBuffer(buf).writerIndex(ret);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public ByteBuf getFrame() {
        int pos = getPosition();
        // The length comes from byte 12 of the data header; the payload starts at byte 16.
        int len = readFromChannel(pos + 12, 4).readInt();
        ByteBuf frame = readFromChannel(pos + 16, len);
        return frame;
    }

    private int getPosition() {
        Preconditions.checkState(iterValid());
        // The offset is the entry's second 8-byte field; the check makes an out-of-range cursor
        // throw IllegalStateException before any read.
        return (int) readFromChannel(4 + INDEX_ENTRY_SIZE * iteratorPosition + 8, 8)
                .readLong();
    }

    private int getCount() {
        // All four header bytes are taken as the count, with no mask for a version byte.
        return (int) readFromChannel(0, 4).readUnsignedInt();
    }

    public void find(long time) {
        int pos = find(0, getCount() - 1, time);
        iteratorPosition = pos;
    }

    private int find(int start, int end, long time) {
        // Once one or two entries remain, the lower one is returned without reading the upper
        // time. Example: with times 10, 20, 30, 40 and time 40, pos 1 narrows to 1..3, pos 2
        // narrows to 2..3, and 2 is returned.
        if (start == end || end == start + 1) {
            return start;
        } else {
            int pos = (start + end) / 2;
            long check = getRecordTime(pos);
            if (check > time) {
                return find(start, pos, time);
            } else if (check < time) {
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

}
