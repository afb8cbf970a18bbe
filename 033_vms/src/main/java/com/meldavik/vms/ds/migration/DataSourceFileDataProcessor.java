/*
 * Gathers the recorded files of one DataSource into segment, file and clip rows, finding that
 * DataSource by legacy stream number and audio or video type. process is called once per file. It
 * creates one segment per track the first time that track appears, inserts a file row, and adds a
 * meta-file row for track 1. It also adds the file's time span, widened by five seconds on each
 * side, to a range set that merges connected ranges. onCompletion must be called after the last
 * file: it turns each merged range into a clip and stretches every track's segment to the overall
 * span.
 */
package com.meldavik.vms.ds.migration;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.google.common.net.MediaType;
import com.meldavik.stargate.media.MediaTypes;
import com.meldavik.stargate.media.rtp.RtpPayloadType;
import com.meldavik.stargate.media.rtsp.SdpRtpMap;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.db.api.DbTransaction;
import com.meldavik.vms.dsvideo.XPAStreamInfo;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.util.expressions.Query;
import com.meldavik.vms.vxs.db.types.ClipInfo;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MetaFileInfo;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataSourceFileDataProcessor {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceFileDataProcessor.class);

    /**
     * Each value's string form becomes a segment's fmtp. L8 has no entry built from a payload
     * type, so its entry is built directly with the same arguments the fallback in getDefaultFmtp
     * uses.
     */
    private static final Map<MediaType, SdpRtpMap> typeMap = ImmutableMap.of(
        MediaTypes.PCMA, SdpRtpMap.fromPayloadType(RtpPayloadType.PCMA),
        MediaTypes.PCMU, SdpRtpMap.fromPayloadType(RtpPayloadType.PCMU),
        MediaTypes.L16, SdpRtpMap.fromPayloadType(RtpPayloadType.L16_1),
        MediaTypes.L8, new SdpRtpMap((byte)96, "L8", 8000, ""));

    private DataStore dataStore;
    /**
     * Padded time ranges of every processed file. TreeRangeSet joins ranges that overlap or touch,
     * so each range left in the set becomes one clip.
     */
    private RangeSet<DateTime> ranges = TreeRangeSet.create();
    /**
     * Keyed by the track number exactly as read from the stream info, which is zero-based, not by
     * the stored trackId.
     */
    private Map<Integer, SegmentInfo> segmentsByTrackNumber = new HashMap<>();
    private DataSourceInfo dataSource;

    /**
     * If no DataSource matches, dataSource stays null and every later process call only logs and
     * returns. ranges then stays empty, so onCompletion does nothing.
     */
    public DataSourceFileDataProcessor(DataStore dataStore, long streamNumber, boolean audio) {
        this.dataStore = dataStore;

        DataSourceTypeEnum type = audio ? DataSourceTypeEnum.AUDIO: DataSourceTypeEnum.VIDEO;
        dataSource = dataStore
            .readOne(DataSourceInfo.class,
                Query.and(
                    DataSourceInfo.Field.DS_LEGACY_ID.isEqualTo(streamNumber),
                    DataSourceInfo.Field.STREAM_TYPE.isEqualTo(type)))
            .orElse(null);
    }

    public void process(FileDataMigrator.FileData fileInfo) {
        if (dataSource == null) {
            LOG.warn("Ignoring file {} for unknown DataSource {}",
                fileInfo.path,
                fileInfo.streamInfo.getStreamNumber());
            return;
        }

        XPAStreamInfo streamInfo = fileInfo.streamInfo;
        int streamNumber = streamInfo.getOpteraTrackNumber();
        // Segments are created lazily, one per track, and reused for every later file on that
        // track.
        SegmentInfo segment = segmentsByTrackNumber.get(streamNumber);
        if (segment == null) {
            LOG.info("Starting new segment for DataSource {} track {}", dataSource.getId(), streamNumber);
            segment = SegmentInfo.builder()
                .dataSource(dataSource)
                .startTime(streamInfo.getFirstStreamTime())
                .codecType(streamInfo.getType().toString())
                .trackId(streamNumber + 1) // DS stores first track number as zero index, DS6 is one
                .fmtp(getDefaultFmtp(streamInfo.getType()))
                .build();
            segmentsByTrackNumber.put(streamNumber, segment);
            // The segment is inserted at once so the file rows below can reference it. Its start
            // time is only the first file's start until onCompletion widens it.
            dataStore.insert(segment);
        }

        // Example: a file from 10:00:00 to 10:05:00 adds 09:59:55–10:05:05. A next file starting
        // at 10:05:08 adds a range from 10:05:03, which overlaps, so both merge into one clip.
        Range<DateTime> timeRange = Range.closed(
            streamInfo.getFirstStreamTime().minusSeconds(5),
            streamInfo.getLastStreamTime().plusSeconds(5));
        ranges.add(timeRange);

        FileInfo file = dataStore.insert(
            FileInfo.builder()
                .segment(segment)
                .startTime(streamInfo.getFirstStreamTime())
                .endTime(streamInfo.getLastStreamTime())
                .volume(fileInfo.volumeInfo)
                .fileName(fileInfo.path.toString())
                .indexedFramesOnly(false)
                .pFramesOnly(false)
                .open(false)
                .recorder(fileInfo.volumeInfo.getDataStorage())
                .build());

        // trackId 1 is zero-based track 0, so only the first track's files get a meta-file row.
        if (segment.getTrackId() == 1) {
            dataStore.insert(
                MetaFileInfo.builder()
                    .segment(segment)
                    .file(file)
                    .startTime(streamInfo.getFirstStreamTime())
                    .endTime(streamInfo.getLastStreamTime())
                    .build());
        }
    }

    /**
     * Only audio types get an fmtp. An audio type missing from typeMap falls back to payload 96
     * named by its subtype, and any non-audio type yields null.
     */
    private String getDefaultFmtp(MediaType type) {
        if (type.is(MediaType.ANY_AUDIO_TYPE)) {
            return typeMap.getOrDefault(type, new SdpRtpMap((byte)96, type.subtype(), 8000, "")).toString();
        }
        return null;
    }

    public void onCompletion() {
        if (ranges.isEmpty()) {
            return;
        }

        // Create one clip per merged range, committing in batches of at most 555 clips per transaction.
        Iterator<Range<DateTime>> iter = ranges.asRanges().iterator();
        // The same iterator is shared across transactions, so each pass of this loop resumes where
        // the previous batch stopped.
        while (iter.hasNext()) {
            try (DbTransaction tx = dataStore.beginReadWriteTransaction()) {
                for (int i = 0; i < 555 && iter.hasNext(); i++) {
                    Range<DateTime> timeRangeToBecomeSegment = iter.next();
                    createProperClips(timeRangeToBecomeSegment);
                }
                tx.commit();
            }
        }

        // Update start and end time to cover any recordings seen on the segment.
        Range<DateTime> span = ranges.span();

        // Since there is multiple tracks, correct the segment for all tracks
        // seen, which will likely only be > 1 for APV.
        segmentsByTrackNumber.values()
            .forEach(trackSegment -> dataStore.update(
                SegmentInfo.class,
                trackSegment.identity(),
                SegmentInfo.Field.START_TIME.set(span.lowerEndpoint()),
                SegmentInfo.Field.END_TIME.set(span.upperEndpoint())));
    }

    /**
     * Writes one closed clip covering the whole merged range. dataSource is non-null here, because
     * ranges only gains entries after process has checked it.
     */
    private void createProperClips(Range<DateTime> timeRangeToBecomeClip) {
        LOG.info("Creating proper clip for {} on {}", dataSource.getId(), timeRangeToBecomeClip);
        dataStore.insert(
            ClipInfo.builder()
                .dataSource(dataSource)
                .startTime(timeRangeToBecomeClip.lowerEndpoint())
                .endTime(timeRangeToBecomeClip.upperEndpoint())
                .eventType("timed")
                .framerate(RecordFramerateEnum.NORMAL)
                .open(false)
                .build());
    }
}
