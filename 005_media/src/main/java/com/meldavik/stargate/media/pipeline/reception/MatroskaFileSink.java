/*
 * Records incoming media into a temporary Matroska (.mkv) file. Each add*Track call hands out a
 * TrackWriter sink numbered from 2 upward; it defines its Matroska track lazily from the first
 * usable buffer, then appends frames with millisecond timecodes measured from the first frame
 * written to the file. The writer numbered 2 also feeds a subtitle track (number 1) that shows a
 * wall-clock timestamp, plus the data source name and number, beside each of its frames. The
 * expected order is: add tracks, write buffers, stop each writer, then close the sink and read the
 * file from getDestination.
 */
package com.meldavik.stargate.media.pipeline.reception;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.h264.H264MediaParser;
import com.meldavik.stargate.media.mpeg4.Mpeg4MediaParser;
import com.meldavik.stargate.media.pipeline.Sink;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.stargate.media.rtp.OnvifPlaybackRtpHeader;
import com.meldavik.vms.util.DateTimeUtil;

import io.netty.buffer.ByteBuf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.ebml.io.FileDataWriter;
import org.ebml.matroska.MatroskaFileFrame;
import org.ebml.matroska.MatroskaFileTrack;
import org.ebml.matroska.MatroskaFileTrack.MatroskaAudioTrack;
import org.ebml.matroska.MatroskaFileTrack.MatroskaVideoTrack;
import org.ebml.matroska.MatroskaFileTrack.TrackType;
import org.ebml.matroska.MatroskaFileWriter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatroskaFileSink {
	private static final Logger LOG = LoggerFactory.getLogger(MatroskaFileSink.class);

	/**
	 * Read once at class load from a classpath resource; its UTF-8 bytes become the codec private
	 * data (the ASS header) of the subtitle track.
	 */
	private static String subtitleCodecPrivateString;
	/**
	 * Placeholder end time that getEndTime returns until a frame is written; each track's
	 * initialization also restores it.
	 */
	private static final DateTime DEFAULT_ENDTIME = DateTime.now().minusYears(45);
	private final MatroskaFileWriter frameStore;
	private final FileDataWriter fileWriter;
	private final Path destination;
	/**
	 * Longest lastTime among stopped writers, in milliseconds; close writes it as the file
	 * duration.
	 */
	private long durationSoFar = 0;
	/**
	 * Last track number handed out; it starts at 1 because the subtitle track owns number 1, so
	 * the first media track gets 2.
	 */
	private int currTrackNumber = 1;
	private DateTime endTime = DEFAULT_ENDTIME;
	private final MatroskaFileTrack subtitleTrack;
	private int subtitleTrackNumber = 1;
	private int subtitleReadOrder = 0;
	private Optional<String> dataSourceName = Optional.absent();
	private Optional<Integer> dataSourceNumber = Optional.absent();
	/**
	 * Set only after the file writer closes without an IOException.
	 */
	private boolean isClosed;
	private boolean endOfStream = false;
	/**
	 * Time reference of the first frame written to the file; null until then.
	 */
	private DateTime fileStartTime;

	static {
		InputStream is = MatroskaFileSink.class.getClassLoader()
				.getResourceAsStream("resources/subtitlesCodecPrivate.txt");
		try {
			subtitleCodecPrivateString = IOUtils.toString(is);
		} catch (IOException e) {
			LOG.warn("Auto-generated catch caught:", e);
		}
	}

	/**
	 * Creates an empty temp file and opens the EBML writer on it; the subtitle track object is
	 * configured and added only when writer 2 initializes.
	 */
	public MatroskaFileSink() throws FileNotFoundException, IOException {
		// matroska subtitle format is ASS

		destination = Files.createTempFile("export", ".mkv");
		fileWriter = new FileDataWriter(destination.toString());
		frameStore = new MatroskaFileWriter(fileWriter);
		subtitleTrack = new MatroskaFileTrack();
	}

	public Sink addTrack(final MediaType codec, final Optional<String> formatParametersOpt) {
		// Pre-increment, so the first call on a new sink returns writer 2, the one that also
		// writes subtitles.
		return new TrackWriter(codec, formatParametersOpt, ++currTrackNumber);
	}

	public TrackWriter addVideoTrack(final MediaType codec, final java.util.Optional<String> formatParametersOpt) {
		return new TrackWriter(codec, Optional.fromJavaUtil(formatParametersOpt), ++currTrackNumber);
	}

	/**
	 * An audio track; the clock rate is its sampling frequency and the encoding parameters (RTP
	 * map) its number of channels.
	 */
	public TrackWriter addAudioTrack(final MediaType codec, final java.util.Optional<String> formatParametersOpt,
			final java.util.Optional<Integer> clockRateOpt, final java.util.Optional<String> encodingParametersOpt) {
		// Clock rate and encoding parameters are only stored here; initAudioCodec reads them when
		// the first buffer arrives.
		final TrackWriter writer = new TrackWriter(codec, Optional.fromJavaUtil(formatParametersOpt), ++currTrackNumber);
		writer.clockRateOpt = clockRateOpt;
		writer.encodingParametersOpt = encodingParametersOpt;
		return writer;
	}

	/**
	 * Sets up an audio track: AAC (its AudioSpecificConfig from the "config" format parameter),
	 * G.711 mu-law and A-law (as ACM with a WAVEFORMATEX) and 16-bit linear PCM; other audio
	 * codecs are not supported.
	 */
	private static boolean initAudioCodec(final MatroskaFileTrack track, int trackNum, MediaType codec,
			Optional<String> formatParametersOpt, java.util.Optional<Integer> clockRateOpt,
			java.util.Optional<String> encodingParametersOpt) {
		final boolean mulaw = codec.is(MediaTypes.PCMU);
		// Payload types of G.711 always run at 8 kHz.
		final int samplingFrequency = clockRateOpt.orElse(8000);
		// Encoding parameters are parsed as a decimal channel count, so a non-numeric value throws
		// NumberFormatException; absent means mono.
		final int channels = encodingParametersOpt.map(Integer::parseInt).orElse(1);
		final MatroskaAudioTrack audio = new MatroskaFileTrack.MatroskaAudioTrack();
		audio.setSamplingFrequency(samplingFrequency);
		audio.setChannels((short) channels);
		if (codec.is(MediaTypes.AAC)) {
			track.setCodecID("A_AAC");
			// Example: "streamtype=5; config=1210" yields codec private bytes 0x12 0x10; the value
			// is upper-cased first because base16 decoding accepts upper case only.
			for (String parameter : formatParametersOpt.or("").split(";")) {
				final String[] nameAndValue = parameter.trim().split("=", 2);
				if (nameAndValue.length == 2 && nameAndValue[0].equalsIgnoreCase("config")) {
					track.setCodecPrivate(ByteBuffer.wrap(BaseEncoding.base16().decode(nameAndValue[1].trim().toUpperCase())));
				}
			}
		} else if (mulaw || codec.is(MediaTypes.PCMA)) {
			track.setCodecID("A_MS/ACM");
			audio.setBitDepth(8);
			// WAVEFORMATEX, little endian: format tag 7 (mu-law) or 6 (A-law), channels, sample
			// rate, bytes per second, block align, bits per sample, no extra bytes.
			final ByteBuffer waveFormat = ByteBuffer.allocate(18).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			waveFormat.putShort((short) (mulaw ? 7 : 6));
			waveFormat.putShort((short) channels);
			waveFormat.putInt(samplingFrequency);
			// Each G.711 sample is one byte, so 8000 Hz mono gives 8000 bytes per second and a
			// block align of 1.
			waveFormat.putInt(samplingFrequency * channels);
			waveFormat.putShort((short) channels);
			waveFormat.putShort((short) 8);
			waveFormat.putShort((short) 0);
			// Flip sets position 0 and limit 18 so the track reads the whole structure.
			waveFormat.flip();
			track.setCodecPrivate(waveFormat);
		} else if (codec.is(MediaTypes.L16)) {
			// RTP carries L16 in network byte order.
			track.setCodecID("A_PCM/INT/BIG");
			audio.setBitDepth(16);
		} else {
			LOG.warn("Unsupported audio codec {}", codec);
			return false;
		}
		track.setAudio(audio);
		track.setName(String.format("audio track #%d", trackNum));
		track.setTrackType(TrackType.AUDIO);
		return true;
	}

	private static boolean initCodec(final MatroskaFileTrack track, int trackNum, MediaType codec,
			Optional<String> formatParametersOpt, ByteBuf frame) {
		// Non-video, non-audio types come back true with nothing set, and video types other than
		// MPEG-4 and H.264 get only their track type.
		if (codec.is(MediaType.ANY_VIDEO_TYPE)) {
			if (codec.is(MediaTypes.MPEG4)) {
				track.setCodecID("V_MPEG4/ISO/ASP");

				// Frame size and rate come from the first frame itself, so initialization fails
				// unless that frame carries a VOL header.
				Mpeg4MediaParser info = new Mpeg4MediaParser(frame.nioBuffer());

				if (info.getFrameWidth() == 0 || info.getFrameHeight() == 0) {
					LOG.warn("Missing Video Object Layer (VOL).");
					return false;
				}

				LOG.info("Info found: {}, {}, {}", info.getFrameWidth(), info.getFrameHeight(), info.getFrameRate());

				final MatroskaVideoTrack video = new MatroskaFileTrack.MatroskaVideoTrack();

				video.setPixelHeight((short) info.getFrameHeight());
				video.setPixelWidth((short) info.getFrameWidth());
				video.setDisplayHeight((short) info.getFrameHeight());
				video.setDisplayWidth((short) info.getFrameWidth());
				track.setVideo(video);
				track.setName(String.format("video track #%d", trackNum));
				// Nanoseconds per frame: 25 fps gives 1,000,000,000 / 25 = 40,000,000.
				track.setDefaultDuration((long) (TimeUnit.SECONDS.toNanos(1) / info.getFrameRate()));
			} else if (codec.is(MediaTypes.H264)) {
				track.setCodecID("V_MPEG4/ISO/AVC");
				final String formatParameters = formatParametersOpt.orNull();
				H264MediaParser info;
				// Parameter sets from the format parameters are preferred; otherwise they are
				// looked for in the first frame.
				if (!Strings.isNullOrEmpty(formatParameters)) {
					info = new H264MediaParser(formatParameters);
				} else {
					info = new H264MediaParser(frame.nioBuffer());
				}

				LOG.info("Info found: {}, {}, {}", info.getFrameHeight(), info.getFrameWidth(), info.getProfileIdc());

				ByteBuffer sps = info.getSps().orNull();
				if (sps == null) {
					LOG.warn("Missing Sequence Parameter Set (SPS).");
					return false;
				}

				ByteBuffer pps = info.getPps().orNull();
				if (pps == null) {
					LOG.warn("Missing Picture Parameter Set (PPS).");
					return false;
				}

				// configure the length of the private data.
				// The private data is at least 11 bytes plus sps + pps.
				final int privateDataHeaderBytes = 1 + 1 + 1 + 1 + 1 + 1 + 2 + 1 + 2;
				final int privateDataLength = privateDataHeaderBytes + sps.remaining() + pps.remaining();

				// generate the private data (AVC decoder configuration record)
				ByteBuffer buf = ByteBuffer.allocate(privateDataLength);
				buf.put((byte) 0x1);
				buf.put((byte) info.getProfileIdc());
				// Absolute get: the SPS position stays put, so remaining() below still counts the
				// whole SPS.
				buf.put(sps.get(2));
				buf.put((byte) info.getLevelIdc());
				// 0xff sets a 4-byte NAL length size and 0xe1 declares one SPS, as the AVC
				// configuration record defines.
				buf.put((byte) 0xff);
				buf.put((byte) 0xe1);
				// Lengths are written before put(sps) and put(pps), because those puts drain the
				// source buffers to zero remaining.
				buf.putShort((short) sps.remaining());
				buf.put(sps);
				buf.put((byte) 0x1);
				buf.putShort((short) pps.remaining());
				buf.put(pps);
				buf.flip();

				track.setCodecPrivate(buf);

				final MatroskaVideoTrack video = new MatroskaFileTrack.MatroskaVideoTrack();

				video.setPixelHeight((short) info.getFrameHeight());
				video.setPixelWidth((short) info.getFrameWidth());
				video.setDisplayHeight((short) info.getFrameHeight());
				video.setDisplayWidth((short) info.getFrameWidth());
				track.setVideo(video);
				track.setName(String.format("video track #%d", trackNum));
				track.setDefaultDuration((long) (TimeUnit.SECONDS.toNanos(1) / info.getFrameRate()));
			}
			track.setTrackType(TrackType.VIDEO);
		}
		return true;
	}

	private static ByteBuffer initSubtitleCodecPrivate() {
		return ByteBuffer.wrap(subtitleCodecPrivateString.getBytes(StandardCharsets.UTF_8));
	}

	private static ByteBuffer setSubtitleData(String overlay) {
		return ByteBuffer.wrap(overlay.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Configures the subtitle track as ASS text with the fixed number passed in, not the default
	 * track and without a default duration.
	 */
	private static void initSubtitleTrack(int trackNum, final MatroskaFileTrack track, final long duration) {
		track.setCodecID("S_TEXT/ASS");
		track.setTrackNo(trackNum);
		track.setTrackUID(trackNum);
		track.setFlagDefault(false);
		track.setFlagForced(true);
		track.setTrackType(TrackType.SUBTITLE);
		track.setName("timestamp");
		track.setDefaultDuration(0);
		final ByteBuffer codecPrivate = initSubtitleCodecPrivate();
		track.setCodecPrivate(codecPrivate);
		LOG.info("Initialized subtitle track #{}", trackNum);
	}

	private ByteBuffer getSubtitleBuffer(String overlay) {
		LOG.trace("Subtitle overlay {}", overlay);
		return setSubtitleData(overlay);
	}

	private void setSubtitleData(final MatroskaFileFrame frame, final long timecode, final DateTime timeRef,
			java.util.Optional<Boolean> isCleanPoint) {
		// The frame time is shown in the JVM's current default zone, followed by its GMT offset.
		final DateTime time = timeRef.toDateTime(DateTime.now().getZone());
		final String timestamp = time.toString("MM/dd/yyyy HH:mm:ss").concat(" ")
				.concat(DateTimeUtil.getGMTOffset(time));

		// Example: name "Lobby" and number 3 give "Lobby:3"; a missing part is skipped, and with
		// neither, emptyToNull drops the prefix so only the timestamp shows.
		final String cameraNameAndNumber = Joiner.on(':').skipNulls().join(dataSourceName.orNull(),
				dataSourceNumber.orNull());

		final String subtitle = Joiner.on("  ").skipNulls().join(Strings.emptyToNull(cameraNameAndNumber), timestamp);

		// Matroska ASS block fields: ReadOrder, Layer, Style, Name, MarginL, MarginR, MarginV,
		// Effect, Text; ReadOrder grows by one per subtitle across the sink.
		final String assOverlay = Integer.toString(++subtitleReadOrder).concat(",").concat("0").concat(",")
				.concat("Meldavik").concat(",").concat("TimeStampOverlay").concat(",").concat("0000").concat(",")
				.concat("0000").concat(",").concat("0000").concat(",").concat("").concat(",").concat(subtitle);

		ByteBuffer subtitleBuffer = getSubtitleBuffer(assOverlay);
		frame.setData(subtitleBuffer);
		frame.setTrackNo(this.subtitleTrackNumber);
		// An absent clean-point flag makes the subtitle a key frame.
		frame.setKeyFrame(isCleanPoint.orElse(Boolean.TRUE));
		frame.setTimecode(timecode);
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = Optional.fromNullable(dataSourceName);
	}

	public void setDataSourceNumber(Integer dataSourceNumber) {
		this.dataSourceNumber = Optional.fromNullable(dataSourceNumber);
	}

	/**
	 * Sink for one media track; its state is per track, while frame store, end time, end-of-stream
	 * flag and file start time are shared with the enclosing sink.
	 */
	public class TrackWriter implements Sink {
		/**
		 * Milliseconds given to the final subtitle, which has no following frame to measure
		 * against.
		 */
		private static final int LAST_SUBTITLE_DURATION = 50;
		private final MediaType codec;
		private final Optional<String> formatParametersOpt;
		private final int trackNumber;
		/**
		 * File start time in milliseconds, subtracted from each frame time to get its timecode.
		 */
		private long initialTime;
		private long lastTime = 0;
		private boolean initialized = false;
		private MatroskaFileFrame previousSubtitleFrame = null;
		private java.util.Optional<Integer> clockRateOpt = java.util.Optional.empty();
		private java.util.Optional<String> encodingParametersOpt = java.util.Optional.empty();
		private DateTime trackEndTime = DEFAULT_ENDTIME;
		private boolean trackEndOfStream = false;

		public TrackWriter(final MediaType codec, final Optional<String> formatParametersOpt, int trackNum) {
			Preconditions.checkNotNull(codec);
			Preconditions.checkNotNull(formatParametersOpt);

			this.codec = codec;
			this.formatParametersOpt = formatParametersOpt;
			trackNumber = trackNum;
		}

		@Override
		public boolean writeBuffer(final WrappedBuffer buf) {
			if (!initialized) {
				// A track can start only on a clean point; a buffer without the flag counts as
				// one, and rejected buffers return false and are dropped.
				if (!buf.getIsCleanPoint().orElse(true)) {
					LOG.debug("Can't initialize media track codec {} on non I-Frame", codec);
					return false;
				}
				final MatroskaFileTrack track = new MatroskaFileTrack();
				// Audio setup uses only the stored parameters; every other type is set up from the
				// first frame's bytes.
				if (codec.is(MediaType.ANY_AUDIO_TYPE)
						? !initAudioCodec(track, trackNumber, codec, formatParametersOpt, clockRateOpt, encodingParametersOpt)
						: !MatroskaFileSink.initCodec(track, trackNumber, codec, formatParametersOpt,
						buf.getBufferForRead())) {
					LOG.warn("Can't initialize media track codec {}", codec);
					return false;
				}
				// Writer 2 adds the subtitle track before its own, so the subtitle track is
				// registered first.
				if (trackNumber == 2) {
					initSubtitleTrack(subtitleTrackNumber, subtitleTrack, track.getDefaultDuration());
					frameStore.addTrack(subtitleTrack);
				}
				track.setTrackNo(trackNumber);
				track.setTrackUID(trackNumber);
				track.setFlagDefault(false);
				track.setFlagForced(true);
				frameStore.addTrack(track);

				// initialize runtime variables
				MatroskaFileSink.this.durationSoFar = 0;
				MatroskaFileSink.this.endTime = DEFAULT_ENDTIME;
				// Timecodes are milliseconds relative to the first frame written to the file,
				// shared by all its tracks.
				if (fileStartTime == null) {
					// The first writer to initialize fixes the start for all writers; the buffer
					// must carry a time reference.
					fileStartTime = buf.getTimeReferenceOpt().get();
				}
				initialTime = fileStartTime.getMillis();
				initialized = true;
				LOG.info("Initialized media track #{}, codec {}, initial time {}", trackNumber, codec, initialTime);
			}

			final MatroskaFileFrame frame = new MatroskaFileFrame();
			frame.setTrackNo(trackNumber);
			frame.setData(buf.getBufferForRead().nioBuffer());
			frame.setKeyFrame(buf.getIsCleanPoint().orElse(true));
			MatroskaFileSink.this.endTime = buf.getTimeReferenceOpt().get();
			trackEndTime = MatroskaFileSink.this.endTime;
			// Example: initial time 1000 and frame time 1500 give timecode 500; the tracks of a
			// clip are written side by side, so another track's stop doesn't move this one.
			final long timecode = MatroskaFileSink.this.endTime.getMillis() - initialTime;
			frame.setTimecode(timecode);

			// A buffer flagged END marks both this track and the whole sink as ended; later
			// buffers are still written.
			if (buf.hasFlag(OnvifPlaybackRtpHeader.FrameFlags.END)) {
				MatroskaFileSink.this.endOfStream = true;
				trackEndOfStream = true;
			}

			LOG.trace("Writing media track #{}, end time {}, timecode {}, session {}, endOfStream {}", trackNumber,
					MatroskaFileSink.this.endTime, timecode, buf.getId(), MatroskaFileSink.this.endOfStream);

			// Subtitles run one frame behind: each frame completes and writes the previous
			// subtitle, whose duration is known only now.
			if (trackNumber == 2) {

				if (previousSubtitleFrame != null) {
					// set duration of previous subtitle frame to be the time
					// difference between the previous subtitle frame and this one
					previousSubtitleFrame.setDuration(timecode - lastTime);
					frameStore.addFrame(previousSubtitleFrame);
				}
				previousSubtitleFrame = new MatroskaFileFrame();
				setSubtitleData(previousSubtitleFrame, timecode, buf.getTimeReferenceOpt().get(), buf.getIsCleanPoint());
			}
			// The media frame is added after the subtitle it belongs to has been prepared.
			frameStore.addFrame(frame);

			lastTime = timecode;
			return true;
		}

		@Override
		public void stop() {
			LOG.info("Stopping media track #{}, duration {} msecs", trackNumber, lastTime);

			// The pending last subtitle is written with the fixed duration, or it would never
			// reach the file.
			if (trackNumber == 2) {
				if (previousSubtitleFrame != null) {
					previousSubtitleFrame.setDuration((long) LAST_SUBTITLE_DURATION);
					frameStore.addFrame(previousSubtitleFrame);
				}
			}
			// Flushes frames buffered in the writer; the file itself stays open until the sink's
			// close.
			frameStore.flush();
			// The file lasts as long as its longest track.
			durationSoFar = Math.max(durationSoFar, lastTime);
		}

		/**
		 * Time reference of the last frame this track wrote.
		 */
		public DateTime getEndTime() {
			return trackEndTime;
		}

		/**
		 * Whether this track received the frame that ends the stream.
		 */
		public boolean getEndOfStream() {
			return trackEndOfStream;
		}
	}

	public void close() {
		LOG.info("Closing media track #{}, duration {} msecs", currTrackNumber, durationSoFar);
		// Repeat calls return early once the file is closed, though the line above still logs.
		if (isClosed) {
			return;
		}
		// The duration must be set before closing the frame store so it goes into the file.
		frameStore.setDuration(durationSoFar);
		frameStore.close();
		try {
			fileWriter.close();
			isClosed = true;
		} catch (IOException e) {
			LOG.warn("Caught exception while closing mkv file", e);
		}
	}

	public Path getDestination() {
		return destination;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	/**
	 * Time reference of the first frame written to the file.
	 */
	public DateTime getFileStartTime() {
		return fileStartTime;
	}

	public boolean getEndOfStream() {
		return endOfStream;
	}
}
