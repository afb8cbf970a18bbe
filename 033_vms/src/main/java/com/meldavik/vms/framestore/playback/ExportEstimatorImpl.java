/*
 * Estimates how large a Matroska export would be, in kilobytes, for a set of clips, by reading the
 * recorded media files each clip covers. For every clip, getSize gathers the video data source and
 * at most one associated audio source, picks the segments that overlap the clip, and queries the
 * files of each segment. It opens each file and measures its payload bytes and frame counts inside
 * the clip window. Those totals build up in a per-clip ClipEstimateData and are turned into a
 * container size from fixed per-frame and per-file byte overheads. All datastore reads run inside
 * one read-only block.
 */
package com.meldavik.vms.framestore.playback;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.meldavik.vms.db.api.DataStore;
import com.meldavik.vms.domain.experts.DataInterfaceExpert;
import com.meldavik.vms.dsvideo.XPAReader;
import com.meldavik.vms.framestore.FrameStoreRecorder;
import com.meldavik.vms.framestore.common.FileAccessHelper;
import com.meldavik.vms.framestore.common.FramestoreFileReader;
import com.meldavik.vms.framestore.common.VxFileReader;
import com.meldavik.vms.inject.Component;
import com.meldavik.vms.recorder.api.ExportEstimator;
import com.meldavik.vms.serenity.types.DataSourceTypeEnum;
import com.meldavik.vms.serenity.types.EstimateExportRequest;
import com.meldavik.vms.serenity.types.ExportEstimate;
import com.meldavik.vms.serenity.types.NewExportClip;
import com.meldavik.vms.util.Resource;
import com.meldavik.vms.util.debug.LazyString;
import com.meldavik.vms.util.io.NioFileAccess;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.DataStorageInfo;
import com.meldavik.vms.vxs.db.types.FileInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;
import com.meldavik.vms.vxs.db.types.SegmentInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.BadRequestException;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ExportEstimatorImpl implements ExportEstimator {
  /**
   * Cluster overhead, charged once per key-frame-file video frame in getSize, along with the cue
   * cost per frame.
   */
  private static final int BYTES_CLUSTER_OVERHEAD = 13;

  private static final int BYTES_CUE = 20;

  private static final int BYTES_SUBTITLE_FRAME = 127;

  private static final int BYTES_MATROSKA_EBML_HEADER = 40;

  /**
   * Fixed bytes, together with the EBML header, added once for each clip that has any payload.
   */
  private static final int BYTES_SEGMENT_UNTIL_CLUSTER_SECTION = 8576;

  /**
   * If simple video, then we have:
   * 3: ID + length
   * 1: MKV track number
   * 2: relative timestamp
   * 1: flags (I/P)
   */
  private static final int BYTES_SIMPLE_BLOCK_OVERHEAD_VIDEO_OR_AUDIO = 7;
  /**
   * Block overhead for frames from files that are not P-frames-only, one byte more than the plain
   * video or audio block.
   */
  private static final int BYTES_SIMPLE_BLOCK_OVERHEAD_VIDEO_KEYFRAME = 8;

  // 10 GB
  private static final long MAX_EXPORT_SIZE_IN_BYTES = 10737418240L;

  private static final Logger LOG = LoggerFactory.getLogger(ExportEstimatorImpl.class);

  /**
   * Mutable accumulator for one clip, created fresh for each clip in getSize and filled by
   * extractInfoFromFile across all of that clip's sources, segments and files.
   */
  private static class ClipEstimateData {
    // "locals"
    final NewExportClip newExportClip;
    final MediaSourceEnum clipsMediaSrc;
    long thisClipSizeInBytes;
    int totalKeyVideoFrames;
    int totalDiscardableVideoFrames; // PO case
    int totalAudioFrames;
    int totalSubtitledFrames;
    Set<Integer> videoTracks = new HashSet<>();
    Optional<Integer> firstEncounteredVideoTrack = Optional.empty();

    private ClipEstimateData(NewExportClip newExportClip) {
      this.newExportClip = newExportClip;
      // Stays null when the clip has no encoding id or it does not parse, which makes getSegments
      // keep only the best-quality media source.
      this.clipsMediaSrc = newExportClip.getDataEncodingId().flatMap(MediaSourceEnum::fromString).orElse(null);
    }
  }

  private DataStore datastore;
  private FrameStoreRecorder frameStoreRecorder;

  @Inject
  public ExportEstimatorImpl(DataStore datastore, FrameStoreRecorder frameStoreRecorder) {
    this.datastore = datastore;
    this.frameStoreRecorder = frameStoreRecorder;
  }

  @Override
  public ExportEstimate getSize(EstimateExportRequest estimateExportRequest,
      Multimap<DataStorageInfo, NewExportClip> clipDataStorage) {
    // IOException from opening or reading files is logged and rethrown unchecked, so one
    // unreadable file aborts the whole estimate.
    try (Resource r = datastore.beginReadOnlyBlock()) {
      long exportSizeInBytes = 0L;
      boolean tooLarge = false;

      for (NewExportClip newExportClip : clipDataStorage.values()) {
        LOG.trace("Export clip: {}", newExportClip);

        List<DataSourceInfo> dataSources = getDataSources(newExportClip);

        long startTime = newExportClip.getStartTime().getMillis();
        long endTime = newExportClip.getEndTime().getMillis();

        ClipEstimateData clipEstimateData = new ClipEstimateData(newExportClip);

        for (DataSourceInfo dataSource : dataSources) {

          List<SegmentInfo> segments = getSegments(clipEstimateData, dataSource);

          for (SegmentInfo segment : segments) {

            List<FileInfo> mediaFiles = getMediaDataFiles(clipEstimateData, segment);

            for (FileInfo file : mediaFiles) {
              LOG.debug("File: {}", file);

              // Checked before each file is read, against the finished clips' container sizes plus
              // the current clip's raw payload so far (without its overhead), so a huge export
              // stops early instead of reading every file.
              if (exportSizeInBytes + clipEstimateData.thisClipSizeInBytes > MAX_EXPORT_SIZE_IN_BYTES) {
                // The size unit is kilobytes, so 10 * 1024 * 1024 KB is 10 GiB.
                return ExportEstimate.builder().size(10 * 1024 * 1024) // Return a 10 GB estimate
                    .tooLarge(true).build();
              }

              // The reader's try block sits inside the file-access one, so the reader is closed
              // before its file handle.
              try (NioFileAccess fileAccess = FileAccessHelper
                  .getFileAccess(Paths.get(file.getFileName()), file.getVolume())) {
                try (VxFileReader reader = getReader(fileAccess, file, dataSource, segment)) {

                  extractInfoFromFile(reader, file, clipEstimateData, dataSource, segment, startTime, endTime);
                }
              }
            }
          }
        }

        // A clip with no payload bytes adds nothing, not even the fixed header bytes.
        if (clipEstimateData.thisClipSizeInBytes > 0L) {

          LOG.debug("Start/end of clip: {}, {}, difference of {} millis", newExportClip.getStartTime(),
              newExportClip.getEndTime(),
              (newExportClip.getEndTime().getMillis() - newExportClip.getStartTime().getMillis()));

          // Worked example: 100 key video frames, 50 audio frames, 100 subtitled frames and
          // 1,000,000 payload bytes give 1300 + 350 + 0 + 800 + 12700 + 1,000,000 = 1,015,150
          // bytes of cluster space.
          long totalClusterSpace = (BYTES_CLUSTER_OVERHEAD * clipEstimateData.totalKeyVideoFrames)
              + (BYTES_SIMPLE_BLOCK_OVERHEAD_VIDEO_OR_AUDIO * clipEstimateData.totalAudioFrames) +
              (BYTES_SIMPLE_BLOCK_OVERHEAD_VIDEO_OR_AUDIO * clipEstimateData.totalDiscardableVideoFrames) +
              (BYTES_SIMPLE_BLOCK_OVERHEAD_VIDEO_KEYFRAME * clipEstimateData.totalKeyVideoFrames) +
              (BYTES_SUBTITLE_FRAME * clipEstimateData.totalSubtitledFrames) +
              clipEstimateData.thisClipSizeInBytes;

          // Continuing the example: 40 + 8576 + 1,015,150 + 20 * 100 = 1,025,766 bytes for this
          // clip.
          long thisMkvBytes =
              BYTES_MATROSKA_EBML_HEADER
                  + BYTES_SEGMENT_UNTIL_CLUSTER_SECTION
                  + totalClusterSpace
                  + BYTES_CUE * clipEstimateData.totalKeyVideoFrames;

          LOG.debug("Total key video frames: {}, space: {}", clipEstimateData.totalKeyVideoFrames,
              (BYTES_CLUSTER_OVERHEAD * clipEstimateData.totalKeyVideoFrames));
          LOG.debug("Total discarable: {}, space: {}", clipEstimateData.totalDiscardableVideoFrames,
              (BYTES_SIMPLE_BLOCK_OVERHEAD_VIDEO_OR_AUDIO * clipEstimateData.totalDiscardableVideoFrames));
          LOG.debug("Total audio: {}, space: {}", clipEstimateData.totalAudioFrames,
              (BYTES_SIMPLE_BLOCK_OVERHEAD_VIDEO_OR_AUDIO * clipEstimateData.totalAudioFrames));
          LOG.debug("CLUSTER OVERHEAD: {}", (BYTES_CLUSTER_OVERHEAD * clipEstimateData.totalKeyVideoFrames));
          LOG.debug("Total cue space: {}", BYTES_CUE * clipEstimateData.totalKeyVideoFrames);
          LOG.debug("videoTRACKS: {}", clipEstimateData.videoTracks);
          LOG.debug("Total cluster space: {}", totalClusterSpace);
          exportSizeInBytes += thisMkvBytes;
        }

      }

      LOG.debug("FINAL SIZE: {}", (exportSizeInBytes / 1024.));

      // Rounds up to whole kilobytes: 1,025,766 / 1024 = 1001.7, reported as 1002.
      return ExportEstimate.builder().size((int) Math.ceil(exportSizeInBytes / 1024.)).tooLarge(tooLarge).build();
    } catch (IOException e) {
      LOG.error("Error during export estimate calculation", e);
      throw new RuntimeException(e);
    }
  }

  private void extractInfoFromFile(VxFileReader reader, FileInfo file, ClipEstimateData clipEstimateData,
      DataSourceInfo dataSource, SegmentInfo segment, long startTime, long endTime) {
    // The reader is moved to the clip start first, so getDataSizeTo measures only from there on.
    FramestoreSourceLevel
        .positionReaderToStartReadingFrom(reader, false, startTime,
            LazyString.of(() -> dataSource.getId() + ":" + file.getFileName()));

    // Reading stops at whichever comes first, the end of the file or the end of the clip.
    long fileEndOrClipEnd = Math.min(reader.getLastTime(), endTime);
    Pair<Long, Long> thisSizeAndFrames = reader.getDataSizeTo(fileEndOrClipEnd);
    LOG.debug("Size/Frames: {}", thisSizeAndFrames);
    clipEstimateData.thisClipSizeInBytes += thisSizeAndFrames.getLeft();
    // The frame count is narrowed from long to int before it is added to the counters.
    int numFrames = thisSizeAndFrames.getRight().intValue();

    // Sources that are neither audio nor video still add their bytes, but none of their frames are
    // counted.
    if (dataSource.getStreamType() == DataSourceTypeEnum.AUDIO) {
      clipEstimateData.totalAudioFrames += numFrames;
    } else if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
      clipEstimateData.videoTracks.add(segment.getTrackId());

      // Frames from P-frames-only files are charged only the 7-byte block overhead, while the
      // others also carry cluster, key-frame block and cue bytes.
      if (file.isPFramesOnly()) {
        clipEstimateData.totalDiscardableVideoFrames += numFrames;
      } else {
        clipEstimateData.totalKeyVideoFrames += numFrames;
      }
    }

    // Keep track of first VIDEO track, and all frames for this track
    if (clipEstimateData.firstEncounteredVideoTrack.isEmpty()) {
      // The file that records the first video track adds no subtitle frames itself; only later
      // files whose segment track id equals that track are counted.
      if (dataSource.getStreamType() == DataSourceTypeEnum.VIDEO) {
        // We'll also experience audio frames this timeline; we only want to
        // increment for subtitles for very video frames.
        clipEstimateData.firstEncounteredVideoTrack = Optional.of(segment.getTrackId());
      }
    } else {
      if (segment.getTrackId() == clipEstimateData.firstEncounteredVideoTrack.get()) {
        // We'll assume that the rate of cleaned point = fps. Does not matter
        // anyway, as we're counting individual frames.
        clipEstimateData.totalSubtitledFrames += numFrames;
      }
    }
  }

  private VxFileReader getReader(NioFileAccess fileAccess, FileInfo file, DataSourceInfo dataSource,
      SegmentInfo segment) throws IOException {
    // A legacy XPA file is read through its legacy id, with the track id turned into a zero-based
    // index; every other file uses the framestore reader.
    if (dataSource.getDsLegacyId().isPresent() && file.getFileName().endsWith("XPA")) {
      return XPAReader.openFileReader(fileAccess, dataSource.getDsLegacyId().get().intValue(),
          segment.getTrackId() - 1);
    }

    return FramestoreFileReader.open(fileAccess);
  }


  private List<FileInfo> getMediaDataFiles(ClipEstimateData clipEstimateData, SegmentInfo segment) {
    // The file query is bounded by the clip's start and end time and capped at Integer.MAX_VALUE
    // results.
    List<FileInfo> mediaFiles = datastore.readAll(FileInfo.class,
        FramestoreSource
            .buildFileQuery(segment, Optional.of(clipEstimateData.newExportClip.getStartTime()),
                Optional.of(clipEstimateData.newExportClip.getEndTime()), false, Integer.MAX_VALUE,
                Optional.of(false), Optional.empty()));

    LOG.debug("Files: {}", mediaFiles);
    return mediaFiles;
  }

  private List<DataSourceInfo> getDataSources(NewExportClip newExportClip) {
    // An unknown data source id surfaces as a bad request; the returned list is the video source
    // first, then at most one audio source.
    DataSourceInfo videoDataSource = datastore
        .getById(DataSourceInfo.class, newExportClip.getDataSourceId())
        .orElseThrow(BadRequestException::new);

    // Only the first associated target whose stream type is audio is taken; any other audio
    // associations are ignored.
    Optional<DataSourceInfo> associatedAudio = videoDataSource
        .getAssociatedToVideo()
        .stream()
        .filter(assoc -> assoc.getTarget().getStreamType() == DataSourceTypeEnum.AUDIO)
        .map(assoc -> assoc.getTarget())
        .findFirst();

    List<DataSourceInfo> dataSources = Lists.newArrayList(videoDataSource);
    associatedAudio.ifPresent(dataSources::add);
    LOG.debug("Data sources for export estimate: {}", dataSources);
    return dataSources;
  }

  private List<SegmentInfo> getSegments(ClipEstimateData clipEstimateData, DataSourceInfo dataSource) {
    List<SegmentInfo> segments = frameStoreRecorder
        .getSegments(dataSource.getId(), clipEstimateData.clipsMediaSrc, clipEstimateData.newExportClip.getStartTime(),
            clipEstimateData.newExportClip.getEndTime(), false);

    // With no encoding requested, segments are sorted by quality and the last one is taken as the
    // best, so only segments of that single media source are kept. A requested encoding leaves the
    // recorder's list as it is.
    if (clipEstimateData.clipsMediaSrc == null && !segments.isEmpty()) {
      // Order by quality
      segments = segments
          .stream()
          .sorted(DataInterfaceExpert.SEGMENT_QUALITY_COMPARATOR)
          .collect(Collectors.toCollection(ArrayList::new));

      MediaSourceEnum bestMediaSource = segments
          .get(segments.size() - 1)
          .getMediaSource();

      segments.removeIf(s -> bestMediaSource != s.getMediaSource());
    }

    LOG.trace("Segments found for datasource {}: {}", dataSource.getId(), segments);
    return segments;
  }

}
