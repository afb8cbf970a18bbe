package com.meldavik.vms.recorder.api.types;

import com.meldavik.vms.serenity.types.RecordFramerateEnum;
import com.meldavik.vms.serenity.types.RecordType;
import com.meldavik.vms.util.collections.PagingCollection;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/**
 * A clip the recorder reports, together with the data source it was recorded from and that data
 * source's device: what the clips listing needs to describe and address a clip when clips of
 * several data sources are listed together.
 */
public class RecClip {

    private final String dataSourceId;
    private final String deviceId;
    private final RecorderClip clip;

    public RecClip(String dataSourceId, String deviceId, RecorderClip clip) {
        this.dataSourceId = dataSourceId;
        this.deviceId = deviceId;
        this.clip = clip;
    }

    /**
     * The recorder's clips of one data source, page by page, each carrying the data source and
     * its device. Closing the result closes the recorder's collection.
     */
    public static PagingCollection<RecClip> of(String dataSourceId, String deviceId, PagingCollection<RecorderClip> clips) {
        return new PagingCollection<RecClip>() {
            @Override
            public List<RecClip> getNextPage(int size) {
                return clips.getNextPage(size).stream()
                        .map(clip -> new RecClip(dataSourceId, deviceId, clip))
                        .collect(Collectors.toList());
            }

            @Override
            public boolean hasNextPage() {
                return clips.hasNextPage();
            }

            @Override
            public void close() {
                clips.close();
            }
        };
    }

    public String getDataSourceId() {
        return dataSourceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DateTime getStartTime() {
        return clip.getStartTime();
    }

    public DateTime getEndTime() {
        return clip.getEndTime();
    }

    /**
     * Why the clip was recorded.
     */
    public RecordType getRecordType() {
        return clip.getRecordType();
    }

    public String getMimeType() {
        return clip.getMimeType();
    }

    public RecordFramerateEnum getRecordedFramerate() {
        return clip.getRecordedFramerate();
    }

    /**
     * The media source the clip was recorded from.
     */
    public MediaSourceEnum getMediaSrc() {
        return clip.getDataEncoding();
    }

    public Optional<Double> getMediaFramerate() {
        return clip.getMediaFramerate();
    }

    public Optional<Integer> getXDimension() {
        return clip.getXDimension();
    }

    public Optional<Integer> getYDimension() {
        return clip.getYDimension();
    }
}
