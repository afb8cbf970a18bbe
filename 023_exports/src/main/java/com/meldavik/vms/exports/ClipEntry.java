package com.meldavik.vms.exports;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.meldavik.vms.serenity.types.RenderTypeEnum;

import java.util.Optional;

import org.joda.time.DateTime;

/**
 * One clip of the clip list (ClipList.json) that an export archive carries, as written by
 * JsonClipList.
 */
public class ClipEntry {

    private final String fileName;
    private final RenderTypeEnum renderType;
    private final DateTime startTime;
    private final DateTime endTime;
    private final String videoDataSourceId;
    private final Optional<String> audioDataSourceId;

    @JsonCreator
    public ClipEntry(@JsonProperty("fileName") String fileName,
                     @JsonProperty("renderType") String renderType,
                     @JsonProperty("startTime") DateTime startTime,
                     @JsonProperty("endTime") DateTime endTime,
                     @JsonProperty("video_data_source_id") String videoDataSourceId,
                     @JsonProperty("audio_data_source_id") String audioDataSourceId) {
        this.fileName = fileName;
        // The list writes STD for a clip without a render type.
        this.renderType = renderType == null ? RenderTypeEnum.STD : RenderTypeEnum.fromValue(renderType);
        this.startTime = startTime;
        this.endTime = endTime;
        this.videoDataSourceId = videoDataSourceId;
        this.audioDataSourceId = Optional.ofNullable(audioDataSourceId);
    }

    public String getFileName() {
        return fileName;
    }

    public RenderTypeEnum getRenderType() {
        return renderType;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public String getVideoDataSourceId() {
        return videoDataSourceId;
    }

    public Optional<String> getAudioDataSourceId() {
        return audioDataSourceId;
    }
}
