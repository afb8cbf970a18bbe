/*
 * Models one stream session resource with its JSON mapping. Framerate, id, both resolutions and a
 * non-empty links map are required, and seven client or playback fields are optional. Jackson and
 * Builder.build() both go through the validating creator, so any instance made that way has passed
 * its null, empty and sign checks. The second, links-free constructor applies only null checks.
 * Builder.copy unwraps every Optional to a nullable value so an existing session can be altered
 * and rebuilt. The nested StreamPreference enum converts the client preference between its enum
 * constant and its lowercase wire string.
 */
package com.meldavik.vms.common.datamodel.serenity;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.meldavik.vms.common.datamodel.ResourceTypeEnum;
import com.meldavik.vms.common.serenity.SerenityRelationEnum;

import java.net.URI;

import org.joda.time.DateTime;

/**
 * Represents Serenity correlate of type 'stream_session'.
 */
public class StreamSession extends SerenityResource {
    /**
     * Optional fields never hold null; framerate, id and the two resolutions are the required
     * values, null-checked in both constructors.
     */
    private final Optional<Integer> clientBandwidth;
    private final Optional<StreamPreference> clientPreference;
    private final Optional<Boolean> clientWan;
    private final Float framerate;
    private final String id;
    private final Optional<Integer> refreshTimeout;
    private final Optional<Float> speed;
    private final Optional<DateTime> time;
    private final Integer xResolution;
    private final Integer yResolution;

    /**
     * JSON property names of a stream session.
     */
    public static final class Field {
        /**
         * Besides naming JSON keys, FRAMERATE, ID, SPEED and TIME also serve as toString labels.
         */
        public static final String CLIENT_BANDWIDTH = "client_bandwidth";
        public static final String CLIENT_PREFERENCE = "client_preference";
        public static final String CLIENT_WAN = "client_wan";
        public static final String FRAMERATE = "framerate";
        public static final String ID = "id";
        public static final String REFRESH_TIMEOUT = "refresh_timeout";
        public static final String SPEED = "speed";
        public static final String TIME = "time";
        public static final String X_RESOLUTION = "x_resolution";
        public static final String Y_RESOLUTION = "y_resolution";
    }

    @JsonCreator
    private StreamSession(@JsonProperty("_links") ImmutableMap<SerenityRelationEnum, URI> links,
                          @JsonProperty("client_bandwidth") Integer clientBandwidth,
                          @JsonProperty("client_preference") StreamPreference clientPreference,
                          @JsonProperty("client_wan") Boolean clientWan,
                          @JsonProperty("framerate") Float framerate,
                          @JsonProperty("id") String id,
                          @JsonProperty("refresh_timeout") Integer refreshTimeout,
                          @JsonProperty("speed") Float speed,
                          @JsonProperty("time") DateTime time,
                          @JsonProperty("x_resolution") Integer xResolution,
                          @JsonProperty("y_resolution") Integer yResolution) {
        // links is null-checked inside the super call, so null links throw NullPointerException
        // before any other check runs.
        super(ResourceTypeEnum.STREAM_SESSION, null, Preconditions.checkNotNull(links));
        // An empty links map throws IllegalArgumentException.
        Preconditions.checkArgument(!links.isEmpty());
        // A null id gives NullPointerException; an empty id "" gives IllegalArgumentException.
        Preconditions.checkArgument(!Preconditions.checkNotNull(id).isEmpty());
        // Resolutions may be zero but not negative: an x_resolution of 0 passes, while -1 throws
        // IllegalArgumentException.
        Preconditions.checkArgument(Preconditions.checkNotNull(xResolution) >= 0);
        Preconditions.checkArgument(Preconditions.checkNotNull(yResolution) >= 0);

        this.clientBandwidth = Optional.fromNullable(clientBandwidth);
        this.clientPreference = Optional.fromNullable(clientPreference);
        this.clientWan = Optional.fromNullable(clientWan);
        // framerate is only null-checked, so any float value is kept.
        this.framerate = Preconditions.checkNotNull(framerate);
        this.id = Preconditions.checkNotNull(id);
        this.refreshTimeout = Optional.fromNullable(refreshTimeout);
        this.speed = Optional.fromNullable(speed);
        this.time = Optional.fromNullable(time);
        this.xResolution = Preconditions.checkNotNull(xResolution);
        this.yResolution = Preconditions.checkNotNull(yResolution);
    }

    /**
     * Builds a session from the four required values alone, with no links and every optional field
     * absent; it null-checks them but skips the non-empty and non-negative checks of the creator.
     */
    private StreamSession(Float framerate, String id, Integer xResolution, Integer yResolution) {
        // Two-argument super call: no etag and no links map.
        super(ResourceTypeEnum.STREAM_SESSION, null);
        this.clientBandwidth = Optional.absent();
        this.clientPreference = Optional.absent();
        this.clientWan = Optional.absent();
        this.framerate = Preconditions.checkNotNull(framerate);
        this.id = Preconditions.checkNotNull(id);
        this.refreshTimeout = Optional.absent();
        this.speed = Optional.absent();
        this.time = Optional.absent();
        this.xResolution = Preconditions.checkNotNull(xResolution);
        this.yResolution = Preconditions.checkNotNull(yResolution);
    }

    @JsonProperty(Field.CLIENT_BANDWIDTH)
    public Optional<Integer> getClientBandwidth() {
        return clientBandwidth;
    }

    @JsonProperty(Field.CLIENT_PREFERENCE)
    public Optional<StreamPreference> getClientPreference() {
        return clientPreference;
    }

    @JsonProperty(Field.CLIENT_WAN)
    public Optional<Boolean> getClientWan() {
        return clientWan;
    }

    @JsonProperty(Field.FRAMERATE)
    public Float getFramerate() {
        return framerate;
    }

    @JsonProperty(Field.ID)
    public String getId() {
        return id;
    }

    @JsonProperty(Field.REFRESH_TIMEOUT)
    public Optional<Integer> getRefreshTimeout() {
        return refreshTimeout;
    }

    @JsonProperty(Field.SPEED)
    public Optional<Float> getSpeed() {
        return speed;
    }

    @JsonProperty(Field.TIME)
    public Optional<DateTime> getTime() {
        return time;
    }

    @JsonProperty(Field.X_RESOLUTION)
    public Integer getXResolution() {
        return xResolution;
    }

    @JsonProperty(Field.Y_RESOLUTION)
    public Integer getYResolution() {
        return yResolution;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof StreamSession)) {
            return false;
        }

        final StreamSession that = (StreamSession) other;
        // Compares the superclass state and all ten fields; Optional fields compare by presence
        // and value.
        return super.equals(other)
                && Objects.equal(this.clientBandwidth, that.clientBandwidth)
                && Objects.equal(this.clientPreference, that.clientPreference)
                && Objects.equal(this.clientWan, that.clientWan)
                && Objects.equal(this.framerate, that.framerate)
                && Objects.equal(this.id, that.id)
                && Objects.equal(this.refreshTimeout, that.refreshTimeout)
                && Objects.equal(this.speed, that.speed)
                && Objects.equal(this.time, that.time)
                && Objects.equal(this.xResolution, that.xResolution)
                && Objects.equal(this.yResolution, that.yResolution);
    }

    @Override
    public int hashCode() {
        // Adds the superclass hash to the hash of all ten fields; overflow wraps around.
        return super.hashCode() + Objects.hashCode(clientBandwidth, clientPreference, clientWan, framerate, id,
                refreshTimeout, speed, time, xResolution, yResolution);
    }

    @Override
    public String toString() {
        // Labels mix camelCase literals with Field constants; only the single-word keys match
        // their JSON names.
        return toStringHelper().add("clientBandwidth", clientBandwidth)
                .add("clientPreference", clientPreference)
                .add("clientWan", clientWan)
                .add(Field.FRAMERATE, framerate)
                .add(Field.ID, id)
                .add("refreshTimeout", refreshTimeout)
                .add(Field.SPEED, speed)
                .add(Field.TIME, time)
                .add("xResolution", xResolution)
                .add("yResolution", yResolution)
                .toString();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Mutable, nullable staging for every creator argument; nothing is validated until build().
     */
    public static final class Builder {
        private ImmutableMap<SerenityRelationEnum, URI> links;
        private Integer clientBandwidth;
        private StreamPreference clientPreference;
        private Boolean clientWan;
        private Float framerate;
        private String id;
        private Integer refreshTimeout;
        private Float speed;
        private DateTime time;
        private Integer xResolution;
        private Integer yResolution;

        private Builder() {
        }

        /**
         * Copies required values directly and unwraps each Optional with orNull, so build() passes
         * them back through the validating creator.
         */
        public Builder copy(StreamSession toCopy) {
            this.links = toCopy.links.orNull();
            this.clientBandwidth = toCopy.clientBandwidth.orNull();
            this.clientPreference = toCopy.clientPreference.orNull();
            this.clientWan = toCopy.clientWan.orNull();
            this.framerate = toCopy.framerate;
            this.id = toCopy.id;
            this.refreshTimeout = toCopy.refreshTimeout.orNull();
            this.speed = toCopy.speed.orNull();
            this.time = toCopy.time.orNull();
            this.xResolution = toCopy.xResolution;
            this.yResolution = toCopy.yResolution;
            return this;
        }

        /**
         * Runs all of the creator's checks, so a builder missing links, id, framerate or either
         * resolution throws here.
         */
        public StreamSession build() {
            return new StreamSession(links, clientBandwidth, clientPreference, clientWan, framerate, id,
                    refreshTimeout, speed, time, xResolution, yResolution);
        }

        public Builder links(ImmutableList<SerenityLink> links) {
            // A null list fails at once with NullPointerException, before toMap runs.
            this.links = toMap(Preconditions.checkNotNull(links));
            return this;
        }

        public Builder clientBandwidth(Integer clientBandwidth) {
            this.clientBandwidth = clientBandwidth;
            return this;
        }

        public Builder clientPreference(StreamPreference clientPreference) {
            this.clientPreference = clientPreference;
            return this;
        }

        public Builder clientWan(Boolean clientWan) {
            this.clientWan = clientWan;
            return this;
        }

        public Builder framerate(Float framerate) {
            this.framerate = framerate;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder refreshTimeout(Integer refreshTimeout) {
            this.refreshTimeout = refreshTimeout;
            return this;
        }

        public Builder speed(Float speed) {
            this.speed = speed;
            return this;
        }

        public Builder time(DateTime time) {
            this.time = time;
            return this;
        }

        public Builder xResolution(Integer xResolution) {
            this.xResolution = xResolution;
            return this;
        }

        public Builder yResolution(Integer yResolution) {
            this.yResolution = yResolution;
            return this;
        }
    }


    /**
     * Client preference between quality and framerate, written to JSON as its lowercase wire
     * string through toString.
     */
    public static enum StreamPreference {

        QUALITY("quality"),
        FRAMERATE("framerate");

        private final String streamPreference;

        StreamPreference(String streamPreference) {
            this.streamPreference = streamPreference;
        }

        @JsonValue
        @Override
        public String toString() {
            return streamPreference;
        }

        /**
         * Scans the constants in declaration order for an exact, case-sensitive match on the wire
         * string: "quality" gives QUALITY, while "Quality" or null gives absent.
         */
        public static Optional<StreamPreference> fromString(String stringValue) {
            for(StreamPreference preference : StreamPreference.values()) {
                // Objects.equal accepts null input, which matches no constant because every wire
                // string is non-null.
                if(Objects.equal(preference.streamPreference, stringValue)) {
                    return Optional.of(preference);
                }
            }

            return Optional.absent();
        }
    }
}
