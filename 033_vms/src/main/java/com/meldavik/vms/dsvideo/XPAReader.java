/*
 * Reads a container file whose header points to a table of 32-byte index entries, each locating a
 * media record. open() must run first, because it loads the header and the whole index into
 * memory. readAllIndexEntries() then scans that index: descriptor records, whose capture time is
 * not positive, become per-track stream info, and timed entries are passed to the stream info
 * already known for their track. XPAStream walks one stream's entries by entry number, reading and
 * trimming each frame on demand through the shared channel and index. openFileReader runs these
 * steps in order and closes the file if any of them fails.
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

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XPAReader implements AutoCloseable {
	public static final UUID PCMU_SUBTYPE = UUID.fromString("00000001-0000-0010-8000-00aa00389b71");
	public static final UUID H264_SUBTYPE = UUID.fromString("405eacd5-25b9-4209-a4c2-117c3a428b6f");
	public static final UUID MPEG4_SUBTYPE = UUID.fromString("1293c241-944f-4bcc-8962-96c1589c30f9");
	public static final UUID MJPEG_SUBTYPE = UUID.fromString("47504a4d-0000-0010-8000-00aa00389b71");
	public static final UUID VIDEO_MAJORTYPE = UUID.fromString("e436eb83-524f-11ce-9f53-0020af0ba770");
	public static final UUID AUDIO_MAJORTYPE = UUID.fromString("73647561-0000-0010-8000-00aa00389b71");

	/**
	 * Maps the subtype GUIDs parsed from stream descriptors by readGuid to media types.
	 */
	static final Map<UUID, MediaType> TYPE_MAP = ImmutableMap.of(
			H264_SUBTYPE, MediaTypes.H264,
			MPEG4_SUBTYPE, MediaTypes.MPEG4,
			MJPEG_SUBTYPE, MediaTypes.MJPEG,
			PCMU_SUBTYPE, MediaTypes.PCMU);

	private static final Logger LOG = LoggerFactory.getLogger(XPAReader.class);

	private NioFileAccess channel;

	/**
	 * Byte position of the index table, taken from the file header.
	 */
	private long indexOffset;
	private int entryCount;
	private ByteBuf index;
	/**
	 * Keyed by track unique id; filled from descriptor records during readAllIndexEntries.
	 */
	private Map<Integer, XPAStreamInfo> streamInfo = new HashMap<>();


	public XPAReader(NioFileAccess channel) {
		this.channel = channel;
	}

	/**
	 * The 60-byte header is little-endian. Four ints are only logged, then the index offset is
	 * read at byte 16 and the entry count at byte 24.
	 */
	public void open() throws IOException {
		channel.open(new OpenOption[]{StandardOpenOption.READ});

		ByteBuffer buffer = ByteBuffer.allocate(60);
		int read = channel.read(buffer, 0L);
		buffer.flip();

		buffer.order(ByteOrder.LITTLE_ENDIAN);
		LOG.debug("Version {}", buffer.getInt());
		LOG.debug("Header size {}",  buffer.getInt());
		LOG.debug("Entry size {}",  buffer.getInt());
		LOG.debug("User size {}",  buffer.getInt());
		indexOffset = buffer.getLong();
		entryCount = buffer.getInt();
		Preconditions.checkState(indexOffset >= 0, "Invalid index offset %s", indexOffset);
		// Capping the count at Integer.MAX_VALUE / 32 keeps 32 * entryCount inside int range:
		// 67,108,863 entries need 2,147,483,616 bytes.
		Preconditions.checkState(entryCount >= 0 && entryCount <= Integer.MAX_VALUE / 32,
				"Invalid entry count %s", entryCount);

		// Each index entry is 32 bytes
		index = Unpooled.wrappedBuffer(ByteBuffer.allocate(32 * entryCount));
		// nioBuffer() exposes the whole zero-filled buffer, since wrapping marks every byte
		// readable, so the file bytes land straight in the index memory. A short read fails the
		// check below.
		read = channel.read(index.nioBuffer(), indexOffset);
		Preconditions.checkState(read == index.capacity(), "Not enough read", read, index.capacity());
		index.writerIndex(read);
	}

	/**
	 * Capture time decides the role of an entry. A timed media entry joins a stream only if that
	 * track's descriptor came earlier in the index, because the lookup happens at that moment.
	 */
	public void readAllIndexEntries() throws IOException {
		ListMultimap<Integer, XPAIndexEntry> entriesByStream = ArrayListMultimap.create();
		for (int i = 0; i < entryCount; i++) {
			XPAIndexEntry indexEntry = getIndexEntry(i);
			long captureTime = indexEntry.getCaptureTime();
			if (captureTime > 0) {
				LOG.debug("Capture time {} {} {}", captureTime, indexEntry.getMediaLength(), indexEntry .getFrameLength() );
				entriesByStream.put(indexEntry.getStreamNumber(), indexEntry);

				XPAStreamInfo thisStream = streamInfo.get(indexEntry.getTrackUniqueId());
				if (thisStream != null) {
					thisStream.update(i, indexEntry);
				}
			} else {
				// Untimed entries are read as records, and sample slot 1 is taken as the stream
				// descriptor.
				ByteBuf[] samples = getFrame(i);
				ByteBuf streamDescriptor = samples[1];
				if (streamDescriptor != null) {
					LOG.debug("This is a stream descriptor {}", streamDescriptor.readableBytes());
					// A descriptor begins with a little-endian size and type; only type 2 carries
					// the major and subtype GUIDs.
					int mdSize = streamDescriptor.readIntLE();
					int mdType = streamDescriptor.readIntLE();
					LOG.debug("MD type {} size {}", mdType, mdSize);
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
	 * GUIDs are stored with the first three fields little-endian and the last 8 bytes in order.
	 * For example, bytes 01 00 00 00 | 00 00 | 10 00 | 80 00 00 aa 00 38 9b 71 give PCMU_SUBTYPE.
	 */
	private UUID readGuid(ByteBuf streamDescriptor) {
		long first = streamDescriptor.readUnsignedIntLE();
		int second = streamDescriptor.readUnsignedShortLE();
		int third = streamDescriptor.readUnsignedShortLE();

		StringBuilder guidString = new StringBuilder()
				.append(String.format("%08x-%04x-%04x-", first, second, third));

		for (int i = 0; i < 8; i++) {
			// %02x prints a negative byte as its unsigned value, so 0xaa becomes "aa", not a
			// sign-extended string.
			String byteStr = String.format("%02x", streamDescriptor.readByte());
			guidString.append(byteStr);
			// A hyphen after the second byte gives the 4-12 split of the last two groups.
			if (i == 1) {
				guidString.append("-");
			}
		}
		return UUID.fromString(guidString.toString());
	}

	/**
	 * Reads mediaLength bytes starting 28 past the entry offset; frameLength is only logged. The
	 * record is a run of little-endian (type, size) pairs, each stored in the slot for its type, 0
	 * to 15. A repeated type overwrites the earlier slice. Every slice shares frameData's memory.
	 */
	private ByteBuf[] getFrame(int entryNumber) throws IOException {
		XPAIndexEntry indexEntry = getIndexEntry(entryNumber);
		long mediaLocation = indexEntry.getOffset();
		int nonVideoLength = indexEntry.getMediaLength();
		int videoLength = indexEntry.getFrameLength();

		LOG.trace("Reading {} ({}) byte frame from {}", nonVideoLength, videoLength, mediaLocation);
		Preconditions.checkArgument(nonVideoLength >= 0, "Invalid media length %s", nonVideoLength);
		// The upper bound keeps mediaLocation + 28 from overflowing a long.
		Preconditions.checkArgument(mediaLocation >= 0 && mediaLocation <= Long.MAX_VALUE - 28,
				"Invalid media offset %s", mediaLocation);
		ByteBuf frameData = Unpooled.wrappedBuffer(ByteBuffer.allocate(nonVideoLength));

		// Skip the 28 byte header at the media location
		int read = channel.read(frameData.nioBuffer(), mediaLocation + 28);
		Preconditions.checkArgument(read == nonVideoLength, "Not enough read", read ,nonVideoLength);
		frameData.writerIndex(read);

		ByteBuf[] sampleData = new ByteBuf[16];

		do {
			int type = frameData.readIntLE();
			int size = frameData.readIntLE();

			Preconditions.checkArgument(type >= 0 && type < sampleData.length, "Invalid sample type %s", type);
			Preconditions.checkArgument(size >= 0 && size <= frameData.readableBytes(),
					"Invalid sample size %s", size);
			sampleData[type] = frameData.readSlice(size);
		} while (frameData.isReadable());

		return sampleData;
	}

	private XPAIndexEntry getIndexEntry(int entryNumber) {
		// The slice shares the index memory; entry numbers below entryCount cannot overflow the
		// product, thanks to the cap in open().
		return new XPAIndexEntry(index.slice(entryNumber * 32, 32));
	}

	@Override
	public void close() throws IOException {
		this.channel.close();
	}

	/**
	 * pointer is an entry number in the stream's entry set, and -1 means there is no current
	 * entry. mark() and restore() save and put back one position.
	 */
	public class XPAStream implements VxFileReader {
		private int pointer;
		private int mark;
		XPAStreamInfo streamInfo;
		private boolean isAudio;
		private KMPMatcher startCodeMatcher;

		private XPAStream(XPAStreamInfo streamInfo) {
			this.streamInfo = streamInfo;
			// An empty stream starts with pointer -1, so iterValid() is false.
			this.pointer = streamInfo.entriesBelongingToStream.nextSetBit(0);
			this.isAudio = streamInfo.type.is(MediaType.ANY_AUDIO_TYPE);
			if (!isAudio) {
				// Any non-audio type other than H.264 is searched with the MPEG-4 start code.
				startCodeMatcher = new KMPMatcher(streamInfo.type.is(MediaTypes.H264) ? H264ByteStreamSlicer.H264_NAL_START_CODE : Mpeg4MediaParser.MPEG4_NAL_START_CODE);
			}
		}

		@Override
		public Pair<Long, Long> getDataSizeTo(long endTime) {
			mark();
			try {
				long dataSize = 0;
				long frames = 0;
				long curTime =  getFrameTime();
				while (iterValid() && curTime < endTime ) {
					dataSize+=getFrame().readableBytes();
					frames++;
					iterNext();
					if (iterValid())
						curTime = getFrameTime();
				}
				return Pair.of(dataSize, frames);
			} catch (IOException | RuntimeException e) {
				XPAReader.LOG.error("Something went wrong calculating the data size", e);
				return Pair.of(0L, 0L);
			} finally {
				restore();
			}
		}

		@Override
		public ByteBuf getFrame() throws IOException {
			ByteBuf[] data = XPAReader.this.getFrame(pointer);
			ByteBuf frame = data[0];
			if (isAudio) {
				frame.skipBytes(4);
				// Skip the media header
				int length = frame.readIntLE()-8;
				frame.skipBytes(length);
			} else {
				// When a start code is found, the bytes before it are dropped; otherwise the slot
				// is returned from its start.
				int idx = startCodeMatcher.indexOf(frame, 4);
				if (idx >= 0) {
					frame.readerIndex(idx);
				}
			}

			return frame;
		}

		public boolean isIFrame() {
			return isAudio || XPAReader.this.getIndexEntry(pointer).isIFrame();
		}

		@Override
		public void iterEnd() {
			// Moves to the highest entry number in the set, or -1 if the set is empty.
			pointer = streamInfo.entriesBelongingToStream.previousSetBit(Integer.MAX_VALUE);
		}

		@Override
		public void iterBegin() {
			pointer = streamInfo.entriesBelongingToStream.nextSetBit(0);
		}

		@Override
		public void iterNext() {
			pointer = streamInfo.entriesBelongingToStream.nextSetBit(pointer+1);
		}

		@Override
		public void iterPrev() {
			// From pointer 0 this asks previousSetBit(-1), which returns -1 and ends the walk.
			pointer = streamInfo.entriesBelongingToStream.previousSetBit(pointer-1);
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
		public long getFrameTime() {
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
		public void findFrame(long utc) {
			pointer = find(streamInfo.entriesBelongingToStream.nextSetBit(0),
					streamInfo.entriesBelongingToStream.previousSetBit(Integer.MAX_VALUE) + 1, utc);
		}

		/**
		 * The result is an exact match, or the last probed entry with time below the key. If every
		 * time exceeds the key, the result is the first entry.
		 */
		private int find(int start, int end, long key) {
			if (start == end || end == start+1)
				return start;

			// Probes only this stream's entries; with none strictly between the bounds, the lower
			// bound is the result.
			int pos = streamInfo.entriesBelongingToStream.previousSetBit((start+end)/2);
			// If no entry lies above start at or below the middle, the next entry above the middle
			// is probed instead.
			if (pos <= start) {
				pos = streamInfo.entriesBelongingToStream.nextSetBit((start+end)/2);
				if (pos < 0 || pos >= end)
					return start;
			}
			// getFrameTime reads at pointer, so probing moves the cursor; findFrame then
			// overwrites it with the result.
			pointer = pos;
			long check = getFrameTime();
			LOG.trace("Find: {} vs {}", check, key);
			if (check > key)
				return find(start, pos, key);
			if (check < key)
				return find(pos, end, key);

			// Exact match
			return pos;
		}

		@Override
		public void close() throws IOException {
			// Closing any stream closes the whole reader and its channel.
			XPAReader.this.close();
		}

		@Override
		public int getNumIndexes() {
			return streamInfo.numberOfEntries;
		}

		@Override
		public boolean hasNextFrame(boolean reverse) {
			if (reverse)
				return pointer > 0 && streamInfo.entriesBelongingToStream.previousSetBit(pointer - 1) >= 0;
			else
				return pointer >= 0 && streamInfo.entriesBelongingToStream.nextSetBit(pointer + 1) > 0;
		}

		@Override
		public boolean refreshForNearToLive() {
			return false;
		}
	}


	public static VxFileReader openFileReader(NioFileAccess fileAccess, int streamNumber, int trackNumber) throws IOException {
		try (Transaction<IOException> tx = Transaction.begin(IOException.class) ) {
			XPAReader reader = new XPAReader(fileAccess);
			// Closing is registered before open(), so a failure in opening, index scanning or
			// stream lookup closes the file. tx.end() is reached only once a match is found.
			tx.registerRollbackAction(reader::close);
			reader.open();
			reader.readAllIndexEntries();

			// The first stream matching both track and stream number wins; iteration follows
			// HashMap order.
			XPAStreamInfo streamInfo = reader.getStreamInfo().stream()
					.filter(s -> s.getOpteraTrackNumber() == trackNumber && s.getStreamNumber() == streamNumber)
					.findFirst().orElse(null);

			Preconditions.checkArgument( streamInfo != null, "Did not find matching stream", streamNumber, trackNumber, reader.getStreamInfo());
			tx.end();
			return reader.getStream(streamInfo);
		}
	}

}
