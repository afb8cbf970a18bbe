/*
 * Reads a recorded media file in stages. open() parses a little-endian header and loads the whole
 * index table into memory. readAllIndexEntries() then walks the table once, turning descriptor
 * records into per-track XPAStreamInfo objects and marking each known track's media records.
 * XPAStream moves a cursor over one track's marked entries, reading each frame's payload from the
 * file on demand. Every stream shares the reader's channel and index buffer, so open() must run
 * before readAllIndexEntries(), and both before any stream is used; openFileReader performs that
 * sequence.
 */
package com.meldavik.vms.dsvideo;

import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.h264.H264ByteStreamSlicer;
import com.meldavik.stargate.media.mpeg4.Mpeg4MediaParser;
import com.meldavik.stargate.media.util.KMPMatcher;
import com.meldavik.vms.framestore.FramestoreFlags;
import com.meldavik.vms.framestore.common.VxFileReader;
import com.meldavik.vms.util.exceptional.Transaction;
import com.meldavik.vms.util.io.NioFileAccess;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPAReader implements AutoCloseable {
    /**
     * GUID for PCMU Audio stream
     */
    public static final UUID PCMU_SUBTYPE = UUID.fromString("00000001-0000-0010-8000-00aa00389b71");

    /**
     * GUID for H264 Video stream
     */
    public static final UUID H264_SUBTYPE = UUID.fromString("405eacd5-25b9-4209-a4c2-117c3a428b6f");

    /**
     * GUID for MPEG4 Video stream
     */
    public static final UUID MPEG4_SUBTYPE = UUID.fromString("1293c241-944f-4bcc-8962-96c1589c30f9");

    /**
     * GUID for MJPEG Video stream
     */
    public static final UUID MJPEG_SUBTYPE = UUID.fromString("47504a4d-0000-0010-8000-00aa00389b71");

    /**
     * GUID for Video stream
     */
    public static final UUID VIDEO_MAJORTYPE = UUID.fromString("e436eb83-524f-11ce-9f53-0020af0ba770");

    /**
     * GUID for Audio stream
     */
    public static final UUID AUDIO_MAJORTYPE = UUID.fromString("73647561-0000-0010-8000-00aa00389b71");

    /**
     * Maps descriptor subtype GUIDs to media types; any other subtype becomes
     * XPAStreamInfo.UNKNOWN_TYPE.
     */
    static final Map<UUID, MediaType> TYPE_MAP = ImmutableMap.of(H264_SUBTYPE, MediaTypes.H264,
                                                             MPEG4_SUBTYPE, MediaTypes.MPEG4,
                                                             MJPEG_SUBTYPE, MediaTypes.MJPEG,
                                                             PCMU_SUBTYPE, MediaTypes.PCMU);
    private static final Logger LOG = LoggerFactory.getLogger(XPAReader.class);
    private NioFileAccess channel;
    private long indexOffset;
    private int entryCount;
    /**
     * Holds entryCount records of 32 bytes each, filled by open(); every XPAIndexEntry is a view
     * into it.
     */
    private ByteBuf index;
    /**
     * Keyed by the descriptor record's track unique id; a later descriptor with the same id
     * replaces the earlier one.
     */
    private Map<Integer, XPAStreamInfo> streamInfo = new HashMap<>();

    /**
     * The constructor does no I/O; the channel is opened in open().
     */
    public XPAReader(NioFileAccess channel) {
        this.channel = channel;
    }

    public void open() throws IOException {
        channel.open(new OpenOption[]{StandardOpenOption.READ});
        // The header is read as 60 bytes from the file start, but only the first 28 are parsed:
        // four ints (two only logged), the index offset as a long, then the entry count.
        ByteBuffer buffer = ByteBuffer.allocate(60);
        int read = channel.read(buffer, 0L);
        buffer.flip();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        LOG.debug("Version {}", buffer.getInt());
        LOG.debug("Header size {}", buffer.getInt());
        int frameHeaderSize = buffer.getInt();
        LOG.debug("Entry size {}", frameHeaderSize);
        LOG.debug("User size {}", buffer.getInt());
        indexOffset = buffer.getLong();
        entryCount = buffer.getInt();
        Preconditions.checkState(indexOffset >= 0, "Invalid index offset %s", indexOffset);
        // Caps the count so 32 * entryCount fits in an int: 67108863 entries is allowed
        // (2147483616 bytes), while 67108864 would overflow.
        Preconditions.checkState(entryCount >= 0 && entryCount <= Integer.MAX_VALUE / XPAIndexEntry.SIZE,
                                 "Invalid entry count %s", entryCount);
        index = Unpooled.wrappedBuffer(ByteBuffer.allocate(XPAIndexEntry.SIZE * entryCount));

        // The whole table is read in one call at indexOffset into the wrapped array, and the check
        // requires every byte to arrive.
        read = channel.read(index.nioBuffer(), indexOffset);
        Preconditions.checkState(read == index.capacity(), "Not enough read", read, index.capacity());
        index.writerIndex(read);
    }

    /**
     * To read the index, we read every entry of the index file
     * If the entry maps to a stream descriptor, we parse parts of it to determine what type of stream it is.
     * All other entries are mapped back to the stream entry
     * The Stream Info object has the media type (h264, mpeg4, etc)
     * and stores all entries that match
     */
    public void readAllIndexEntries() throws IOException {
        ListMultimap<Integer, XPAIndexEntry> entriesByStream = ArrayListMultimap.create();
        for (int i = 0; i < entryCount; i++) {
            XPAIndexEntry indexEntry = getIndexEntry(i);
            long captureTime = indexEntry.getCaptureTime();
            // Records whose converted time is 0 or less are treated as stream descriptors rather
            // than media.
            if (captureTime > 0) {
                LOG.debug("Capture time {} {} {}", captureTime, indexEntry.getMediaLength(), indexEntry.getFrameLength());
                entriesByStream.put(indexEntry.getStreamNumber(), indexEntry);
                // Media records are attached only to a track whose descriptor came earlier in the
                // table; records before it, or for a track with no descriptor, belong to no
                // stream.
                XPAStreamInfo thisStream = streamInfo.get(indexEntry.getTrackUniqueId());
                if (thisStream != null) {
                    thisStream.update(i, indexEntry);
                }
            } else {
                // Slot 1 of the parsed samples holds the descriptor payload; a record without a
                // type-1 sample is skipped.
                ByteBuf streamDescriptor = getFrame(i)[1];
                if (streamDescriptor != null) {
                    LOG.debug("This is a stream descriptor {}", streamDescriptor.readableBytes());
                    int mdSize = streamDescriptor.readIntLE();
                    int mdType = streamDescriptor.readIntLE();
                    LOG.debug("MD type {} size {}", mdType, mdSize);
                    // Only metadata type 2 is parsed, as two GUIDs: the first is logged and the
                    // second chooses the media type; other types create no stream.
                    if (mdType == 2) {
                        LOG.debug("Major Type {}", readGuid(streamDescriptor));
                        UUID subtypeGuid = readGuid(streamDescriptor);
                        XPAStreamInfo info = new XPAStreamInfo(entryCount, indexEntry, subtypeGuid);
                        LOG.debug("Sub Type {} : {}", info.type, subtypeGuid);
                        streamInfo.put(indexEntry.getTrackUniqueId(), info);
                    }
                }
            }
        }
    }

    public Collection<XPAStreamInfo> getStreamInfo() {
        return streamInfo.values();
    }

    public XPAStream getStream(XPAStreamInfo stream) {
        return new XPAStream(stream);
    }

    /**
     * Builds a GUID from 16 bytes in mixed order, with the first three groups little-endian and
     * the last eight bytes taken as stored. Bytes 33 22 11 00 55 44 77 66 88 99 AA BB CC DD EE FF
     * give 00112233-4455-6677-8899-aabbccddeeff.
     */
    private UUID readGuid(ByteBuf streamDescriptor) {
        long first = streamDescriptor.readUnsignedIntLE();
        int second = streamDescriptor.readUnsignedShortLE();
        int third = streamDescriptor.readUnsignedShortLE();
        StringBuilder guidString = new StringBuilder()
                .append(String.format("%08x-%04x-%04x-", first, second, third));
        for (int i = 0; i < 8; i++) {
            String byteStr = String.format("%02x", streamDescriptor.readByte());
            guidString.append(byteStr);
            if (i == 1) {
                guidString.append("-");
            }
        }
        return UUID.fromString(guidString.toString());
    }

    private XPAIndexEntry getIndexEntry(int entryNumber) {
        // The slice shares memory with index rather than copying; entryNumber * 32 stays within
        // int range because of the count cap in open().
        return new XPAIndexEntry(index.slice(entryNumber * XPAIndexEntry.SIZE, XPAIndexEntry.SIZE));
    }

    /**
     * A cursor over one track: pointer is a raw index entry number whose bit is set in the track's
     * BitSet, or -1 once iteration runs past either end; mark() and restore() save and reload it.
     */
    public class XPAStream implements VxFileReader {
        private int pointer;
        private int mark;
        XPAStreamInfo streamInfo;
        private boolean isAudio;
        private KMPMatcher startCodeMatcher;

        private XPAStream(XPAStreamInfo streamInfo) {
            this.streamInfo = streamInfo;
            // For a track with no entries this is -1, so iterValid() is false at once.
            pointer = streamInfo.entriesBelongingToStream.nextSetBit(0);
            isAudio = streamInfo.type.is(MediaType.ANY_AUDIO_TYPE);
            if (!isAudio) {
                // Any non-audio type other than H264, including UNKNOWN_TYPE, uses the MPEG-4
                // start code.
                startCodeMatcher = new KMPMatcher(streamInfo.type.is(MediaTypes.H264)
                                                  ? H264ByteStreamSlicer.H264_NAL_START_CODE
                                                  : Mpeg4MediaParser.MPEG4_NAL_START_CODE);
            }
        }

        @Override
        public ByteBuf getFrame() throws IOException { // side effects: advances readerIndex
            // Only sample slot 0 of the record is used as the frame payload.
            ByteBuf[] data = XPAReader.this.getFrame(pointer);
            ByteBuf ret = data[0];
            if (isAudio) {
                // The audio length field counts itself and the 4 bytes before it: with length 16
                // the reader skips 4, reads 4, then skips 8, so the payload starts at byte 16.
                ret.skipBytes(4);
                int length = ret.readIntLE() - 8;
                ret.skipBytes(length);
            } else { // should be video
                // Moves the reader index to the start code position the matcher finds when called
                // with argument 4; if none is found, the payload is returned with its reader index
                // unchanged.
                int idx = startCodeMatcher.indexOf(ret, 4);
                if (idx >= 0) {
                    ret.readerIndex(idx);
                }
            }
            return ret;
        }

        public boolean isIFrame() {
            // Audio frames always report as key frames.
            return isAudio || XPAReader.this.getIndexEntry(pointer).isIFrame();
        }

        @Override
        public void iterEnd() {
            // previousSetBit(Integer.MAX_VALUE) returns the highest set bit, or -1 for an empty
            // track; getLastTime and find rely on the same call.
            pointer = streamInfo.entriesBelongingToStream.previousSetBit(Integer.MAX_VALUE);
        }

        @Override
        public void iterBegin() {
            pointer = streamInfo.entriesBelongingToStream.nextSetBit(0);
        }

        @Override
        public void iterNext() {
            pointer = streamInfo.entriesBelongingToStream.nextSetBit(pointer + 1);
        }

        @Override
        public void iterPrev() {
            // Stepping past either end yields -1, which iterValid() reports; at entry 0,
            // previousSetBit(-1) also returns -1.
            pointer = streamInfo.entriesBelongingToStream.previousSetBit(pointer - 1);
        }

        @Override
        public boolean iterValid() {
            return pointer >= 0;
        }

        @Override
        public void mark() {
            mark = pointer;
        }

        @Override
        public void restore() {
            pointer = mark;
        }

        @Override
        public long getRecordTime() {
            // Reads the time of the entry under pointer, so callers must check iterValid() first.
            return XPAReader.this.getIndexEntry(pointer).getCaptureTime();
        }

        @Override
        public long getLastTime() {
            int endPtr = streamInfo.entriesBelongingToStream.previousSetBit(Integer.MAX_VALUE);
            return XPAReader.this.getIndexEntry(endPtr).getCaptureTime();
        }

        @Override
        public long getStartTime() {
            int startPtr = streamInfo.entriesBelongingToStream.nextSetBit(0);
            return XPAReader.this.getIndexEntry(startPtr).getCaptureTime();
        }

        @Override
        public long getFlags() {
            return isIFrame() ? FramestoreFlags.Frame.KEY : 0;
        }

        @Override
        public void find(long time) {
            // The upper bound is one past the last entry, making it exclusive. For an empty track
            // start is -1 and end is 0, so the result is -1.
            pointer = find(streamInfo.entriesBelongingToStream.nextSetBit(0),
                           streamInfo.entriesBelongingToStream.previousSetBit(Integer.MAX_VALUE) + 1, time);
        }

        /**
         * This is a binary search over this stream's raw index entry numbers from its first to
         * its last entry, and it leaves pointer at the last probe. It returns the lower bound
         * when no stream entry lies strictly between the bounds.
         */
        private int find(int start, int end, long time) {
            // start is always lower, end is always higher
            if (start == end || end == start + 1) {
                return start;
            } else {
                // Probes the stream entry nearest the midpoint, first at or below it, else at or
                // above it. With start 10, end 20 and entries {10, 18}, previousSetBit(15) gives
                // 10, so nextSetBit(15) gives 18, which is probed.
                int pos = streamInfo.entriesBelongingToStream.previousSetBit((start + end) / 2);
                if (pos <= start) {
                    pos = streamInfo.entriesBelongingToStream.nextSetBit((start + end) / 2);
                    if (pos < 0 || pos >= end) {
                        return start;
                    }
                }
                pointer = pos;
                long check = getRecordTime();
                LOG.trace("Find: {} vs {}", check, time);
                // Assuming times rise with entry number, the search narrows toward the latest
                // entry whose time is at or below the target and returns an exact match at once; a
                // target earlier than every entry ends at the first entry.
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
        public void close() throws IOException {
            // Closes the reader's shared channel, which ends reads for every stream made by this
            // reader.
            XPAReader.this.close();
        }

        @Override
        public int getNumIndexes() {
            // Counts only media entries recorded through update(), not descriptor records.
            return streamInfo.numberOfEntries;
        }

        @Override
        public boolean hasNextFrame(boolean reverse) {
            if (reverse) {
                // previousSetBit(pointer) includes pointer itself, so this is true whenever the
                // cursor is on an entry; at -1 it returns -1.
                return streamInfo.entriesBelongingToStream.previousSetBit(pointer) >= 0;
            } else {
                return pointer >= 0 && streamInfo.entriesBelongingToStream.nextSetBit(pointer) > 0;
            }
        }

        @Override
        public boolean refreshForNearToLive() {
            return false;
        }
    }

    /**
     * Reads one record's media block and splits it into samples by type number.
     */
    private ByteBuf[] getFrame(int entryNumber) throws IOException {
        XPAIndexEntry indexEntry = getIndexEntry(entryNumber);
        long offset = indexEntry.getOffset();
        int length = indexEntry.getMediaLength();
        int fl = indexEntry.getFrameLength();
        LOG.trace("Reading {} ({}) byte frame from {}", length, fl, offset);
        Preconditions.checkArgument(length >= 0, "Invalid media length %s", length);
        // Data starts 28 bytes past the stored offset; the upper cap keeps offset + 28 from
        // overflowing a long.
        Preconditions.checkArgument(offset >= 0 && offset <= Long.MAX_VALUE - 28, "Invalid frame offset %s", offset);
        // A fresh heap buffer is allocated per call, so slices returned by different calls never
        // share memory.
        ByteBuf ret = Unpooled.wrappedBuffer(ByteBuffer.allocate(length));
        int read = channel.read(ret.nioBuffer(), offset + 28);
        Preconditions.checkArgument(read == length, "Not enough read", read, length);
        ret.writerIndex(read);
        // Slots are indexed by sample type 0 to 15. Types not present stay null, and a repeated
        // type keeps only its last slice, which shares memory with the block.
        ByteBuf[] sampleData = new ByteBuf[16];

        // Each sample is an 8-byte header (type and size as little-endian ints) followed by size
        // bytes, and the do-while makes an empty block fail the header check. For example, a
        // 28-byte block with type 1 and size 20 fills slot 1 and ends the loop.
        do {
            Preconditions.checkArgument(ret.readableBytes() >= 8, "Truncated sample header %s", ret.readableBytes());
            int type = ret.readIntLE();
            int size = ret.readIntLE();
            Preconditions.checkArgument(type >= 0 && type < sampleData.length, "Invalid sample type %s", type);
            Preconditions.checkArgument(size >= 0 && size <= ret.readableBytes(), "Invalid sample size %s", size);
            sampleData[type] = ret.readSlice(size);
        } while (ret.isReadable());
        return sampleData;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    public static VxFileReader openFileReader(NioFileAccess fileAccess, int streamNumber, int trackNumber) throws IOException {
        // reader::close is registered as the rollback action before open(), so a throw from
        // opening, indexing or the stream lookup lets the transaction close the channel; tx.end()
        // is reached only once a match is found.
        try(final Transaction<IOException> tx = Transaction.begin(IOException.class)){
            final XPAReader reader = new XPAReader(fileAccess);
            tx.registerRollbackAction(reader::close);
            reader.open();
            reader.readAllIndexEntries();
            // Matches the track number at offset 10 of the descriptor record and the stream number
            // (the low 16 bits at offset 8, plus one); the first match wins.
            final XPAStreamInfo streamInfo = reader.getStreamInfo().stream().filter(s -> s.getOpteraTrackNumber() == trackNumber && s.getStreamNumber() == streamNumber).findFirst().orElse(null);
            Preconditions.checkArgument(streamInfo != null, "Did not find matching stream", streamNumber, trackNumber, reader.getStreamInfo());
            tx.end();
            return reader.getStream(streamInfo);
        }

    }
}
