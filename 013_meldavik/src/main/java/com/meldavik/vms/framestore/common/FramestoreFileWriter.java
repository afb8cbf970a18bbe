package com.meldavik.vms.framestore.common;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.Timer;
import com.meldavik.vms.util.debug.SteppedTimeLogger;
import com.meldavik.vms.util.exceptional.Suppressor;
import com.meldavik.vms.util.io.NioFileAccess;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.util.ReferenceCounted;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class and the {@link VxFileReader} operate on a pre-allocated file with the following layout:
 * <ul>
 *   <li>Header - 4k: the frame count combined with the version at offset 0</li>
 *   <li>Index - starting at offset 4k, one 16 byte entry per frame</li>
 *   <li>Data - starting at the first page boundary after the index, one record per frame</li>
 * </ul>
 * <p>
 * Each index entry contains:<br/>
 * An 8 byte (LONG) time, a 4 byte (INT) offset of the frame's data record, and 4 byte (INT) flags.
 * </p>
 * <p>
 * Each data record is a 16 byte header (8 byte time, 4 byte flags, 4 byte frame length) followed by the
 * frame bytes. Index and data are buffered and written to the file in whole pages.
 * </p>
 */
public class FramestoreFileWriter implements AutoCloseable {
    /**
     * The frame count is ORed with this bit in the header int, so the count must stay below 2^25
     * (33,554,432).
     */
    private static final int VERSION = 1 << 25;
    private static final int PAGE = 4096;
    private static final int INDEX_ENTRY_SIZE = 16;
    private static final int INDEX_START_OFFSET = PAGE;
    /**
     * Matches the 8-byte time, 4-byte flags and 4-byte length that append writes before each
     * frame.
     */
    private static final int DATA_HEADER_SIZE = 4 /* length */ + 4 /* flags */ + 8 /* time */;

    private static final int DATA_BUFFER_SIZE = 32 * PAGE;
    private static final int MAX_DATA_BUFFER_SIZE;

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreFileWriter.class);
    private static final ByteBufAllocator POOL = new PooledByteBufAllocator();

    static {
        int maxBufferSize = DATA_BUFFER_SIZE * 4;
        if (Runtime.getRuntime().maxMemory() >= 16L * 1024L * 1024L * 1024L) {
            maxBufferSize = DATA_BUFFER_SIZE * 8;
        }
        MAX_DATA_BUFFER_SIZE = maxBufferSize;
    }

    private NioFileAccess channel;

    private final ByteBuf indexBuffer;
    private final ByteBuf dataBuffer;
    private final ByteBuf countBuffer;

    private int indexWriteOffset;
    private int indexEndOffset;

    // Offset of the frame count in the file header
    private int countOffset = 0;
    private int count = 0;

    /**
     * frameWriteOffset is where the next record lands, counting buffered bytes; dataWriteOffset
     * moves only by whole pages written.
     */
    private int frameWriteOffset;
    private int dataWriteOffset;

    private int fileSize;
    private Timer flushTimer = Timer.createStarted(5, TimeUnit.SECONDS);

    /**
     * Create a new file and opens a file handle with the intent to write.
     *
     * @param channel The file channel to write to
     * @param fileSize The total size to pre-allocate to the file
     * @param numIndexes The total number of indexes to initially pre-allocate
     * @throws IOException on disk IO errors
     */
    public FramestoreFileWriter(NioFileAccess channel, int fileSize, int numIndexes) throws IOException {
        this(channel, fileSize, numIndexes, false);
    }

    public FramestoreFileWriter(NioFileAccess channel, int fileSize, int numIndexes, boolean recycled)
            throws IOException {
        this.channel = channel;
        try (SteppedTimeLogger stl = new SteppedTimeLogger(LOG, 250, "Opening a new file %s: %s", channel.getPath(),
                recycled ? "TRUE" : "FALSE")) {
            if (recycled) {
                channel.open(StandardOpenOption.WRITE);
            } else {
                channel.open(StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                // Writing the last byte sizes a new file up front; a recycled file keeps its size
                // and is written in place.
                channel.write(ByteBuffer.allocate(1), fileSize - 1);
            }
        }

        indexEndOffset = INDEX_START_OFFSET + (numIndexes * INDEX_ENTRY_SIZE);
        indexWriteOffset = INDEX_START_OFFSET;
        // Data begins on the page after the index end. Example: 1000 indexes end at 20096, so data
        // starts at 20480. Padded index pages therefore never reach the data area.
        dataWriteOffset = indexEndOffset + PAGE - (indexEndOffset % PAGE);
        frameWriteOffset = dataWriteOffset;
        this.fileSize = fileSize;

        countBuffer = POOL.ioBuffer(PAGE);
        try {
            // Only these 4 bytes are written. Count 0 marks a recycled file as empty. On failure
            // the buffer is released here because close never runs for a failed constructor.
            countBuffer.writerIndex(4);
            updateCount();
        } catch (Exception ex) {
            countBuffer.release();
            throw ex;
        }

        indexBuffer = POOL.ioBuffer(2 * PAGE);
        dataBuffer = POOL.ioBuffer(DATA_BUFFER_SIZE);
    }

    /**
     * Appends data to the current file.
     *
     * @param data The frame data to write
     * @param timeMs The time the frame started
     * @param flags The flags to mark the frame with
     */
    public void append(ByteBuf data, long timeMs, int flags) {
        Preconditions.checkArgument(data.readableBytes() > 0, "Cannot write an empty frame");
        Preconditions.checkState(channel.isOpen(), "Cannot append to a closed file");
        Preconditions.checkState(canAccept(data), "Cannot accept frame");

        // writeBytes consumes data; resetting keeps the caller's view of the buffer unchanged.
        data.markReaderIndex();
        try {
            // The entry takes the record's offset before frameWriteOffset advances past it.
            indexBuffer.writeLong(timeMs).writeInt(frameWriteOffset).writeInt(flags);
            frameWriteOffset += data.readableBytes() + DATA_HEADER_SIZE;

            dataBuffer.writeLong(timeMs).writeInt(flags).writeInt(data.readableBytes());
            dataBuffer.writeBytes(data);
            count++;
            // Data goes out before the index and the index before the count, so nothing on disk
            // points at unwritten bytes. The timer is checked only here.
            if (dataBuffer.readableBytes() > MAX_DATA_BUFFER_SIZE || flushTimer.resetIfExpired()) {
                flushDataBuffer();
                flushIndex();
            }
            data.resetReaderIndex();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void flushDataBuffer() throws IOException {
        dataWriteOffset += writeAligned(dataBuffer, dataWriteOffset);
    }

    private void flushIndex() throws IOException {
        if (indexBuffer.isReadable()) {
            indexWriteOffset += writeAligned(indexBuffer, indexWriteOffset);
            updateCount();
        }
    }

    private void updateCount() throws IOException {
        countBuffer.setInt(0, count | VERSION);
        channel.write(countBuffer.nioBuffer(), countOffset);
    }

    /**
     * Returns true if a frame with the provided size can be accepted by this file.
     *
     * @param buf The frame to write
     * @return true if can be written
     */
    public boolean canAccept(ByteBuf buf) {
        return canAccept(buf.readableBytes());
    }

    /**
     * Strict > leaves at least one spare byte. The index check also counts buffered entries not
     * yet written.
     */
    public boolean canAccept(int bytes) {
        return fileSize - frameWriteOffset > (bytes + DATA_HEADER_SIZE)
                && (indexEndOffset - (indexWriteOffset + indexBuffer.readableBytes())) >= INDEX_ENTRY_SIZE;
    }

    /**
     * Writes the buffer padded to a whole page but reports only full pages, so the tail stays
     * buffered and is rewritten in place next time. Example: 10000 bytes write 12288, return 8192
     * and keep 1808.
     */
    private int writeAligned(ByteBuf buf, int index) throws IOException {
        int bytesInBuffer = buf.readableBytes();
        int bytesOverPageBoundary = bytesInBuffer % PAGE;

        int paddingToAdd = bytesOverPageBoundary == 0 ? 0 : PAGE - bytesOverPageBoundary;
        int totalBytesToWrite = bytesInBuffer + paddingToAdd;

        if (totalBytesToWrite > buf.capacity()) {
            buf.capacity(totalBytesToWrite);
        }
        buf.writerIndex(totalBytesToWrite);
        channel.write(buf.nioBuffer(), index);

        int pageAlignedBytesWritten = bytesInBuffer - bytesOverPageBoundary;

        if (bytesOverPageBoundary == 0) {
            buf.writerIndex(0);
        } else if (bytesInBuffer > PAGE) {
            buf.setBytes(0, buf, pageAlignedBytesWritten, bytesOverPageBoundary);
            buf.writerIndex(bytesOverPageBoundary);
        } else {
            buf.writerIndex(bytesInBuffer);
        }

        return pageAlignedBytesWritten;
    }

    /**
     * Writes all buffered data and index blocks to the file if necessary.
     *
     * @throws IOException on disk IO errors
     */
    public void flush() throws IOException {
        flushDataBuffer();
        flushIndex();
    }

    /**
     * Flush buffers and close the file.
     */
    @Override
    public void close() {
        // Nulling channel makes later close calls no-ops. Buffers are released only after the
        // final flush and the channel close.
        if (channel != null) {
            LOG.debug("Closing file writer");
            Suppressor.start()
                      .doSuppressed(this::flushDataBuffer)
                      .doSuppressed(this::flushIndex)
                      .doSuppressed(channel::close)
                      .doSuppressed(indexBuffer::release)
                      .doSuppressed(dataBuffer::release)
                      .doSuppressed(countBuffer::release)
                      .finish();
            channel = null;
        }
    }
}
