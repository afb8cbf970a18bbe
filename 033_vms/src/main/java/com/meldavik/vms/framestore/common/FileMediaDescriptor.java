/*
 * Holds an immutable description of one device feed: which device it comes from (id, driver type,
 * host, data source) and the media traits of the feed (track, fmtp, codec, media source,
 * resolution, frame rate and two frame-filter flags). Instances come either from Jackson, through
 * the annotated constructor keyed by the Field names, or from the Builder, whose build() calls
 * that same constructor, so both paths share one set of null checks. Eight fields are required;
 * track, fmtp, the two dimensions and framerate may be null and are handed out as Optional.
 * equals, hashCode and toString all cover the same thirteen fields.
 */
package com.meldavik.vms.framestore.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.meldavik.vms.util.network.Host;
import com.meldavik.vms.vxs.db.types.MediaSourceEnum;

import java.util.Optional;

/**
 * This class represents a combination of a device id with a specific data
 * feed from the device to describe a particular flow of frames within Framestore
 */
public class FileMediaDescriptor {

    /**
     * JSON keys for every property; the constructor parameters and the getters use the same
     * constants, so JSON written from an instance reads back into an equal one. DEVICE_IP names
     * the deviceHost Host value, and RESOLUTION_X/Y name xDimension/yDimension.
     */
    public static final class Field {
        public static final String DEVICE_ID = "device_id";
        public static final String DRIVER_TYPE = "driver_type";
        public static final String DEVICE_IP = "device_ip";
        public static final String DATA_SOURCE_ID = "data_source_id";
        public static final String TRACK = "track";
        public static final String FMTP = "fmtp";
        public static final String CODEC_TYPE = "codec_type";
        public static final String MEDIA_SRC = "media_src";
        public static final String RESOLUTION_X = "resolution_x";
        public static final String RESOLUTION_Y = "resolution_y";
        public static final String FRAMERATE = "framerate";
        public static final String INDEXED_FRAMES_ONLY = "indexed_frames_only";
        public static final String P_FRAMES_ONLY = "p_frames_only";
    }

    private final String deviceId;
    private final String driverType;
    private final Host deviceHost;
    private final String dataSourceId;
    /**
     * track, fmtp, xDimension, yDimension and framerate may be null; every other field is checked
     * non-null in the constructor.
     */
    private final Integer track;
    private final String fmtp;
    private final String codecType;
    private final MediaSourceEnum mediaSource;
    private final Integer xDimension;
    private final Integer yDimension;
    private final Double framerate;
    private final Boolean indexedFramesOnly;
    private final Boolean pFramesOnly;
    
    /**
     * Jackson passes null for a creator property missing from the input, so a missing required key
     * fails its matching check below.
     */
    @JsonCreator
    public FileMediaDescriptor(@JsonProperty(Field.DEVICE_ID) String deviceId,
                               @JsonProperty(Field.DRIVER_TYPE) String driverType,
                               @JsonProperty(Field.DEVICE_IP) Host deviceHost,
                               @JsonProperty(Field.DATA_SOURCE_ID) String dataSourceId,
                               @JsonProperty(Field.TRACK) Integer track,
                               @JsonProperty(Field.FMTP) String fmtp,
                               @JsonProperty(Field.CODEC_TYPE) String codecType,
                               @JsonProperty(Field.MEDIA_SRC) MediaSourceEnum mediaSource,
                               @JsonProperty(Field.RESOLUTION_X) Integer xDimension,
                               @JsonProperty(Field.RESOLUTION_Y) Integer yDimension,
                               @JsonProperty(Field.FRAMERATE) Double framerate,
                               @JsonProperty(Field.INDEXED_FRAMES_ONLY) Boolean indexedFramesOnly,
                               @JsonProperty(Field.P_FRAMES_ONLY) Boolean pFramesOnly) {
        // Checks run in parameter order, so when several values are null the NullPointerException
        // names the first one in this order.
        Preconditions.checkNotNull(deviceId, "deviceId (String) is a required field");
        this.deviceId = deviceId;
        Preconditions.checkNotNull(driverType, "driverType (String) is a required field");
        this.driverType = driverType;
        Preconditions.checkNotNull(deviceHost, "deviceHost (Host) is a required field");
        this.deviceHost = deviceHost;
        Preconditions.checkNotNull(dataSourceId, "dataSourceId (String) is a required field");
        this.dataSourceId = dataSourceId;
        this.track = track;
        this.fmtp = fmtp;
        Preconditions.checkNotNull(codecType, "codecType (String) is a required field");
        this.codecType = codecType;
        Preconditions.checkNotNull(mediaSource, "mediaSource (MediaSourceEnum) is a required field");
        this.mediaSource = mediaSource;
        this.xDimension = xDimension;
        this.yDimension = yDimension;
        this.framerate = framerate;
        // The two flags are Boolean objects yet required; the Builder defaults both to FALSE so
        // callers need not set them.
        Preconditions.checkNotNull(indexedFramesOnly, "indexedFramesOnly (Boolean) is a required field");
        this.indexedFramesOnly = indexedFramesOnly;
        Preconditions.checkNotNull(pFramesOnly, "pFramesOnly (Boolean) is a required field");
        this.pFramesOnly = pFramesOnly;
    }

    @JsonProperty(Field.DEVICE_ID)
    public String getDeviceId() {
        return deviceId;
    }

    @JsonProperty(Field.DRIVER_TYPE)
    public String getDriverType() {
        return driverType;
    }

    @JsonProperty(Field.DEVICE_IP)
    public Host getDeviceHost() {
        return deviceHost;
    }

    @JsonProperty(Field.DATA_SOURCE_ID)
    public String getDataSourceId() {
        return dataSourceId;
    }

    /**
     * A null field comes out as Optional.empty(), and NON_EMPTY leaves the key out of written
     * JSON; reading that JSON back passes null to the constructor again, so the round trip holds.
     */
    @JsonProperty(Field.TRACK)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getTrack() { return Optional.ofNullable(track); }

    @JsonProperty(Field.FMTP)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<String> getFmtp() { return Optional.ofNullable(fmtp); }

    @JsonProperty(Field.CODEC_TYPE)
    public String getCodecType() { return codecType; }

    @JsonProperty(Field.MEDIA_SRC)
    public MediaSourceEnum getMediaSource() {
        return mediaSource;
    }

    @JsonProperty(Field.RESOLUTION_X)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getXDimension() {
        return Optional.ofNullable(xDimension);
    }

    @JsonProperty(Field.RESOLUTION_Y)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Integer> getYDimension() {
        return Optional.ofNullable(yDimension);
    }

    @JsonProperty(Field.FRAMERATE)
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public Optional<Double> getFramerate() {
        return Optional.ofNullable(framerate);
    }

    /**
     * Never null, since the constructor rejects a null flag.
     */
    @JsonProperty(Field.INDEXED_FRAMES_ONLY)
    public Boolean isIndexedFramesOnly() { return indexedFramesOnly; }

    @JsonProperty(Field.P_FRAMES_ONLY)
    public Boolean isPFramesOnly() {
        return pFramesOnly;
    }


    /**
     * Mutable collector of the same thirteen values whose setters check nothing; all validation
     * happens when build() calls the constructor. With mediaSource defaulting to PRIMARY and both
     * flags to FALSE, only deviceId, driverType, deviceHost, dataSourceId and codecType must be
     * set before build() succeeds.
     */
    public static class Builder {
        private String deviceId;
        private String driverType;
        private Host deviceHost;
        private String dataSourceId;
        private Integer track;
        private String fmtp;
        private String codecType;
        private MediaSourceEnum mediaSource = MediaSourceEnum.PRIMARY;
        private Integer xDimension;
        private Integer yDimension;
        private Double framerate;
        private Boolean indexedFramesOnly = Boolean.FALSE;
        private Boolean pFramesOnly = Boolean.FALSE;

        public Builder() {}

        /**
         * Copies every field, unwrapping the Optionals back to null, so builder(d).build() equals
         * d and a single setter call before build() yields a changed copy.
         */
        public Builder(FileMediaDescriptor original) {
            this.deviceId = original.getDeviceId();
            this.driverType = original.getDriverType();
            this.deviceHost = original.getDeviceHost();
            this.dataSourceId = original.getDataSourceId();
            this.track = original.getTrack().orElse(null);
            this.fmtp = original.getFmtp().orElse(null);
            this.codecType = original.getCodecType();
            this.mediaSource = original.getMediaSource();
            this.xDimension = original.getXDimension().orElse(null);
            this.yDimension = original.getYDimension().orElse(null);
            this.framerate = original.getFramerate().orElse(null);
            this.indexedFramesOnly = original.isIndexedFramesOnly();
            this.pFramesOnly = original.isPFramesOnly();
        }

        /**
         * Setters return this for chaining; a null given here for a required value goes unnoticed
         * until build().
         */
        public Builder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder driverType(String driverType) {
            this.driverType = driverType;
            return this;
        }

        public Builder deviceHost(Host deviceHost) {
            this.deviceHost = deviceHost;
            return this;
        }

        public Builder dataSourceId(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }

        public Builder track(Integer track) {
            this.track = track;
            return this;
        }

        public Builder fmtp(String fmtp) {
            this.fmtp = fmtp;
            return this;
        }

        public Builder codecType(String codecType) {
            this.codecType = codecType;
            return this;
        }

        /**
         * Passing null replaces the PRIMARY default and makes build() throw.
         */
        public Builder mediaSource(MediaSourceEnum mediaSource) {
            this.mediaSource = mediaSource;
            return this;
        }

        public Builder xDimension(Integer xDimension) {
            this.xDimension = xDimension;
            return this;
        }

        public Builder yDimension(Integer yDimension) {
            this.yDimension = yDimension;
            return this;
        }

        public Builder framerate(Double framerate) {
            this.framerate = framerate;
            return this;
        }

        public Builder indexedFramesOnly(Boolean indexedFramesOnly) {
            this.indexedFramesOnly = indexedFramesOnly;
            return this;
        }

        public Builder pFramesOnly(Boolean pFramesOnly) {
            this.pFramesOnly = pFramesOnly;
            return this;
        }

        /**
         * Each call makes a new descriptor from the current values, so the builder can be reused;
         * a NullPointerException from the constructor checks surfaces here.
         */
        public FileMediaDescriptor build() {
            return new FileMediaDescriptor(deviceId,
                                           driverType,
                                           deviceHost,
                                           dataSourceId,
                                           track,
                                           fmtp,
                                           codecType,
                                           mediaSource,
                                           xDimension,
                                           yDimension,
                                           framerate,
                                           indexedFramesOnly,
                                           pFramesOnly);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // instanceof rather than a class comparison, so an instance of a subclass can compare
        // equal to a plain descriptor.
        if ( !(other instanceof FileMediaDescriptor) ) return false;
        FileMediaDescriptor that = (FileMediaDescriptor) other;
        // framerate is compared with Double.equals, so NaN matches NaN while 0.0 and -0.0 differ.
        return Objects.equal(this.deviceId, that.deviceId) &&
            Objects.equal(this.driverType, that.driverType) &&
            Objects.equal(this.deviceHost, that.deviceHost) &&
            Objects.equal(this.dataSourceId, that.dataSourceId) &&
            Objects.equal(this.track, that.track) &&
            Objects.equal(this.fmtp, that.fmtp) &&
            Objects.equal(this.codecType, that.codecType) &&
            Objects.equal(this.mediaSource, that.mediaSource) &&
            Objects.equal(this.xDimension, that.xDimension) &&
            Objects.equal(this.yDimension, that.yDimension) &&
            Objects.equal(this.framerate, that.framerate) &&
            Objects.equal(this.indexedFramesOnly, that.indexedFramesOnly) &&
            Objects.equal(this.pFramesOnly, that.pFramesOnly);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields compared in equals; a field added to one must be added to the
        // other.
        return Objects.hashCode(deviceId, driverType, deviceHost, dataSourceId, track, fmtp, codecType, mediaSource,
                                xDimension, yDimension, framerate, indexedFramesOnly, pFramesOnly);
    }

    @Override
    public String toString() {
        // omitNullValues drops unset optional fields; the printed names are the Java field names,
        // not the JSON keys.
        return MoreObjects.toStringHelper(FileMediaDescriptor.class).omitNullValues()
            .add("deviceId", deviceId)
            .add("driverType", driverType)
            .add("deviceHost", deviceHost)
            .add("dataSourceId", dataSourceId)
            .add("track", track)
            .add("fmtp", fmtp)
            .add("codecType", codecType)
            .add("mediaSource", mediaSource)
            .add("xDimension", xDimension)
            .add("yDimension", yDimension)
            .add("framerate", framerate)
            .add("indexedFramesOnly", indexedFramesOnly)
            .add("pFramesOnly", pFramesOnly).toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Same as new Builder(copy), for deriving a modified copy.
     */
    public static Builder builder(FileMediaDescriptor copy) {
        return new Builder(copy);
    }
}
