package com.meldavik.vms.framestore.recording;

import com.google.common.base.Preconditions;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FramestoreFileWriter implements AutoCloseable {
    private static final int INDEX_ENTRY_SIZE = 16;// 2 x UInt64 (Timestamp, Offset)
    private static final int INDEX_START_OFFSET = 4;// First 4 bytes are the count of samples
    private static final int DATA_HEADER_SIZE = 16;// UInt64 (Timestamp), UInt32 (Flags), UInt32 (Length) = 16 bytes
    private static final Logger LOG = LoggerFactory.getLogger(FramestoreFileWriter.class);

    /*
     * The file structure is three parts, an index header, with an stored count of samples, an index body, and a frame
     * data body.
     * 
     * The index header is the first 4 bytes and contains the number of index samples in the file. This count is updated
     * after each sample is added to the file
     * 
     * The index body contains a list of (UInt64 timestamp, UInt64 offset). The offset describes the beginning of the
     * frame data from the frame data header and frame data.
     * 
     * The frame data body contains a series of sequential frames. Each frame starts with a frame data header, with the
     * information available for the frame, that is followed by the frame data itself.
     * 
     * START OFFSET BYTES FIELD
     * 0 4 COUNT - Number of samples in the file (updated after each sampling is added to the file) Read from and
     * index byte offset 4 through count times 16 to get all of the frames in the file
     * 
     * 4 16xCOUNT INDEX - Indexes pointing to the frames in the file The following 16 byte groups will be included for
     * each frame. 8 8 TIMESTAMP - UInt64 8 8 OFFSET - UInt64, points to start of frame header
     * 
     * FRAME DATA BODY - The raw frame data, starting with a header with the following format 0 8 TIMESTAMP - 8 UInt32
     * FLAGS - 12 UInt32 LENGTH - 16 LENGTH FRAME - raw_frame_data
     */
    private int countOffset = 0;

    private int count = 0;
    private int indexEndOffset;
    private FileChannel channel;
    private int indexWriteOffset;
    private int dataWriteOffset;
    private int fileSize;

    /**
     * Preallocates the whole file by writing one byte at fileSize - 1. Data starts right after the
     * index area, for example 100 indexes put the first frame header at 4 + 100*16 = 1604.
     */
    public FramestoreFileWriter(Path filePath, int fileSize, int numIndexes) throws IOException {
        this.channel = FileChannel.open(filePath, StandardOpenOption.READ, StandardOpenOption.WRITE,
                StandardOpenOption.CREATE);
        this.channel.write(ByteBuffer.allocate(1), fileSize - 1);
        this.indexEndOffset = (numIndexes * INDEX_ENTRY_SIZE) + INDEX_START_OFFSET;
        this.indexWriteOffset = INDEX_START_OFFSET;
        this.dataWriteOffset = indexEndOffset;
        this.fileSize = fileSize;
    }

    public void append(ByteBuf buf, long timestamp, int flags) {
        Preconditions.checkArgument(buf.readableBytes() > 0, "Cannot write an empty frame");
        Preconditions.checkState(this.channel.isOpen(), "Cannot append to a closed file");
        Preconditions.checkState(canAccept(buf), "Cannot accept frame");

        try {
            ByteBuffer indexEntry = ByteBuffer.allocate(INDEX_ENTRY_SIZE);
            // Each index entry points to the frame header, not to the raw frame data.
            indexEntry.putLong(timestamp).putLong(dataWriteOffset).flip();
            this.channel.write(indexEntry, indexWriteOffset);

            ByteBuffer dataHeader = ByteBuffer.allocate(DATA_HEADER_SIZE);
            dataHeader.putLong(timestamp).putInt(flags).putInt(buf.readableBytes()).flip();
            this.channel.write(dataHeader, dataWriteOffset);

            this.channel.write(buf.nioBuffer(), dataWriteOffset + DATA_HEADER_SIZE);
            // The count is written after the index entry and the frame, so a reader that trusts
            // the count never sees an entry whose data is incomplete.
            this.channel.write(ByteBuffer.allocate(4).putInt(++count).flip(), countOffset);

            dataWriteOffset += buf.readableBytes() + DATA_HEADER_SIZE;
            indexWriteOffset += INDEX_ENTRY_SIZE;
        }
        catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean canAccept(ByteBuf buf) {
        // Strictly greater, so a frame can never fill the file exactly; the index area must also
        // have room for one more 16-byte entry.
        return fileSize - dataWriteOffset > buf.readableBytes() + DATA_HEADER_SIZE &&
                indexEndOffset - indexWriteOffset >= INDEX_ENTRY_SIZE;
    }

    @Override
    public void close() {
        LOG.debug("Closing file writer");
        try {
            channel.close();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
