package com.meldavik.camera.driver.api.event;

import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import org.joda.time.DateTime;

/**
 * A camera's video signal (sourceId) is lost, or comes back.
 */
public class VideoLossEvent extends Event {

    protected VideoLossEvent(final String deviceId, final DateTime eventTime, final Boolean active, final String sourceId) {
        super(deviceId, eventTime, DriverEventType.VIDEO_LOSS, active, sourceId);
    }

    public static class Builder {
        private String deviceId;
        private DateTime eventTime;
        private Boolean active;
        private String sourceId;

        private Builder() {
        }

        public Builder deviceId(final String deviceId) {
            Preconditions.checkNotNull(deviceId);
            Preconditions.checkArgument(!deviceId.isEmpty(), "Device id must not be empty");
            this.deviceId = deviceId;
            return this;
        }

        public Builder eventTime(final DateTime eventTime) {
            this.eventTime = Preconditions.checkNotNull(eventTime);
            return this;
        }

        public Builder active(final Boolean active) {
            this.active = Preconditions.checkNotNull(active);
            return this;
        }

        public Builder sourceId(final String sourceId) {
            this.sourceId = Preconditions.checkNotNull(sourceId);
            return this;
        }

        public VideoLossEvent build() {
            return new VideoLossEvent(deviceId, eventTime, active, sourceId);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A builder holding the values of the given event, to change some of them.
     */
    public static Builder builder(VideoLossEvent copy) {
        return new Builder()
                .deviceId(copy.getDeviceId())
                .eventTime(copy.getEventTime())
                .active(copy.isActive())
                .sourceId(copy.getSourceId());
    }
}
