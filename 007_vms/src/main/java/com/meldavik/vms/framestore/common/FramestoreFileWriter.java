/*
 * Writes the frame store layout that the common FramestoreFileReader reads as version 1. The file
 * holds a 4-byte header of count and version at offset 0, a fixed index region of numIndexes
 * 20-byte entries from offset 4, and frame records after that region. The constructor sizes the
 * file and writes a zero count. Each append writes an index entry, a 16-byte data header and the
 * payload, rewrites the header, and then moves both write offsets forward. canAccept tells a
 * caller whether the next frame still fits in both regions.
 */
package com.meldavik.vms.framestore.common;

import com.google.common.base.Preconditions;
import com.meldavik.vms.util.io.NioFileAccess;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreFileWriter implements AutoCloseable {

    /**
     * Goes into the top byte of the header word, so the count must stay below 16777216 (2^24) to
     * leave it intact; this matches the reader's 24-bit mask.
     */
    private static final int VERSION = (1 << 24);
    private static final int INDEX_ENTRY_SIZE =
            8 + // Stamp of record
            8 + // File offset of data
            4;  // Flags of record

    private static final int INDEX_START_OFFSET = 4;
    /**
     * Time stamp (8), flags (4) and payload length (4).
     */
    private static final int DATA_HEADER_SIZE =
            8 +
            4 +
            4;

    private static final Logger LOG = LoggerFactory.getLogger(FramestoreFileWriter.class);

    private int countOffset = 0;
    private int count = 0;
    private int indexEndOffset;
    private NioFileAccess channel;
    private int indexWriteOffset;
    private int dataWriteOffset;
    private int fileSize;

    public FramestoreFileWriter(NioFileAccess channel, int fileSize, int numIndexes) throws IOException {
        this.channel = channel;
        channel.open(StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        // A one-byte write at fileSize - 1 reaches the last byte of the planned size before any
        // frame is written.
        channel.write(ByteBuffer.allocate(1), fileSize - 1);
        // Example: 10 indexes give 10 * 20 + 4 = 204, the offset where frame data starts.
        indexEndOffset = numIndexes * INDEX_ENTRY_SIZE + INDEX_START_OFFSET;
        indexWriteOffset = INDEX_START_OFFSET;
        dataWriteOffset = indexEndOffset;
        this.fileSize = fileSize;
        updateCount();
    }

    public void append(ByteBuf buf, long timestamp, int flags) {
        Preconditions.checkArgument(buf.readableBytes() > 0, "Cannot write an empty frame");
        Preconditions.checkState(channel.isOpen(), "Cannot append to a closed file");
        Preconditions.checkState(canAccept(buf), "Cannot accept frame");
        try {
            ByteBuffer indexEntry = ByteBuffer.allocate(INDEX_ENTRY_SIZE);
            indexEntry.putLong(timestamp)
                    .putLong(dataWriteOffset)
                    .putInt(flags)
                    .flip();
            channel.write(indexEntry, indexWriteOffset);

            ByteBuffer dataHeader = ByteBuffer.allocate(DATA_HEADER_SIZE);
            dataHeader.putLong(timestamp)
                    .putInt(flags)
                    .putInt(buf.readableBytes())
                    .flip();
            channel.write(dataHeader, dataWriteOffset);
            // nioBuffer leaves buf's reader index where it was, so readableBytes below still gives
            // the payload length.
            channel.write(buf.nioBuffer(), dataWriteOffset + DATA_HEADER_SIZE);

            // The header count is raised only after the entry, data header and payload writes, so
            // the count never covers a record whose writes have not been issued.
            count++;
            updateCount();
            dataWriteOffset += buf.readableBytes() + DATA_HEADER_SIZE;
            indexWriteOffset += INDEX_ENTRY_SIZE;
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private void updateCount() throws IOException {
        channel.write((ByteBuffer) ByteBuffer.allocate(4).putInt(count | VERSION).flip(), countOffset);
    }

    public boolean canAccept(ByteBuf buf) {
        return canAccept(buf.readableBytes());
    }

    public boolean canAccept(int bytes) {
        // Data needs strictly more room than payload plus header: with fileSize 1000 and data at
        // 900, an 84-byte frame (100 bytes with its header) is refused. The index also needs room
        // for one more entry.
        return fileSize - dataWriteOffset > bytes + DATA_HEADER_SIZE &&
                indexEndOffset - indexWriteOffset >= INDEX_ENTRY_SIZE;
    }

    @Override
    public void close() {
        LOG.debug("Closing file writer");
        try {
            channel.close();
        } catch (IOException e) {
            // Unlike the readers' close, a close failure here is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

}
