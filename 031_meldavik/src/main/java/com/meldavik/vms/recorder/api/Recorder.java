package com.meldavik.vms.recorder.api;

import com.google.common.collect.ImmutableList;
import com.meldavik.stargate.media.pipeline.WrappedBuffer;
import com.meldavik.vms.inject.Cardinality;
import com.meldavik.vms.media.access.api.MediaDataSource;
import com.meldavik.vms.recorder.api.types.RecorderClip;
import com.meldavik.vms.recorder.api.types.StreamConfiguration;
import com.meldavik.vms.serenity.types.Gap;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.vxs.db.types.DataSourceInfo;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * The recorder of the storage server: records the data sources assigned to it and serves what it
 * recorded (clips, gaps, frames, playback). Optional, as a program may run without a recorder.
 */
@Cardinality(optional = true)
public interface Recorder {

    /**
     * The metadata frame recorded for the data source at or before the time.
     */
    Optional<WrappedBuffer> getMetadata(String dataSourceId, DateTime time) throws RecorderException;

    /**
     * The recorded clips of the data source within the times.
     *
     * @param isExport whether the clips are listed for an export
     */
    PagingCollection<RecorderClip> getClips(String datasourceId, Optional<DateTime> startTime,
                                            Optional<DateTime> endTime, boolean sortAsc, boolean isExport)
            throws RecorderException;

    /**
     * The gaps in the data source's recording within the times.
     */
    List<Gap> getGaps(DataSourceInfo dataSource, Optional<DateTime> startTime, Optional<DateTime> endTime);

    /**
     * Thumbnails of the recording between the times, one every intervalMS.
     */
    ImmutableList<WrappedBuffer> getThumbnails(String dataSourceId, DateTime startTime, DateTime endTime,
                                               Optional<Integer> width, int intervalMS) throws RecorderException;

    /**
     * A snapshot of what the data source shows now.
     */
    Optional<WrappedBuffer> getLiveSnapshot(String dataSourceId, Optional<Integer> width) throws RecorderException;

    /**
     * How the data source was recorded at the time: codec, tracks and media source.
     */
    StreamConfiguration streamConfiguration(String datasourceId, DateTime time, Optional<DateTime> endTimeOpt,
                                            Optional<MediaSourceEnum> mediaSrcOpt, boolean preferLQ,
                                            boolean playingForward) throws RecorderException;

    /**
     * A source that plays the recording of one track of the data source.
     */
    PlaybackSource getPlaybackSource(String dataSourceId, int trackId, MediaSourceEnum mediaSource)
            throws RecorderException;

    /**
     * The stream transport preference changed: every recording session restarts, leaving a gap.
     */
    void changeStreamTransport();

    /**
     * The video stream source of the recorder changed: every recording session restarts, leaving a gap.
     */
    void changeSessionStreamSource();

    /**
     * Starts recording media replayed from the data source into the archive, from the start time.
     */
    ImportSession beginImport(MediaDataSource dataSource, DataSourceInfo dataSourceInfo, DateTime startTime);
}
