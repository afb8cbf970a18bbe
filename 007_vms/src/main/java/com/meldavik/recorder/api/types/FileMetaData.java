package com.meldavik.recorder.api.types;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * The media description that recordings of the earliest releases begin with, in Java serialized
 * form, under this package name. It is only read back, to recover such files; newer version-0
 * files carry {@link com.meldavik.vms.recorder.api.types.FileMetaData} instead.
 */
public class FileMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private String deviceId;
    private String driverId;
    private String deviceIp;
    private Integer trackId;
    private String mediaType;
    private String codecFormatString;
    private Boolean indexedFrames;
    private Boolean pFramesOnly;

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The type of the driver that recorded the file.
     */
    public String getDriverId() {
        return driverId;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public Integer getTrackId() {
        return trackId;
    }

    /**
     * The codec of the recorded media.
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * The codec's format parameters, as in an SDP fmtp line.
     */
    public String getCodecFormatString() {
        return codecFormatString;
    }

    /**
     * Whether only the key frames were recorded.
     */
    public Boolean getIndexedFrames() {
        return indexedFrames;
    }

    public Boolean getPFramesOnly() {
        return pFramesOnly;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(FileMetaData.class)
                .add("deviceId", deviceId)
                .add("driverId", driverId)
                .add("deviceIp", deviceIp)
                .add("trackId", trackId)
                .add("mediaType", mediaType)
                .add("codecFormatString", codecFormatString)
                .add("indexedFrames", indexedFrames)
                .add("pFramesOnly", pFramesOnly)
                .toString();
    }
}
