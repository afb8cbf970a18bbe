package com.meldavik.vms.recorder.api.types;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * Describes the media of a recorded file. Files of format version 0 begin with this object in
 * Java serialized form; newer files carry a JSON descriptor instead, so it is only read back, to
 * recover and inspect old files.
 */
public class FileMetaData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String deviceId;
    private final String driverId;
    private final String deviceIp;
    private final Integer trackId;
    private final String mediaType;
    private final String codecFormatString;
    private final Boolean indexedFrames;
    private final Boolean pFramesOnly;

    public FileMetaData(String deviceId, String driverId, String deviceIp, Integer trackId, String mediaType,
                        String codecFormatString, Boolean indexedFrames, Boolean pFramesOnly) {
        this.deviceId = deviceId;
        this.driverId = driverId;
        this.deviceIp = deviceIp;
        this.trackId = trackId;
        this.mediaType = mediaType;
        this.codecFormatString = codecFormatString;
        this.indexedFrames = indexedFrames;
        this.pFramesOnly = pFramesOnly;
    }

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
