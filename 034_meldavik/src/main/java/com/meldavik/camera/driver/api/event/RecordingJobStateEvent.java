package com.meldavik.camera.driver.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import org.joda.time.DateTime;

/**
 * The camera's own (edge) recording changed state. Such a change is always reported as active.
 */
public class RecordingJobStateEvent extends Event {

    private final RecordingJobStateEnum state;

    protected RecordingJobStateEvent(final String deviceId, final DateTime eventTime, final String sourceId,
            final RecordingJobStateEnum state) {
        super(deviceId, eventTime, DriverEventType.RECORDING_JOB_STATE, true, sourceId);
        this.state = state;
    }

    public RecordingJobStateEnum getState() {
        return state;
    }

    public static class Builder {
        private String deviceId;
        private DateTime eventTime;
        private String sourceId;
        private RecordingJobStateEnum state;

        private Builder() {
        }

        public Builder deviceId(final String deviceId) {
            this.deviceId = Preconditions.checkNotNull(deviceId);
            return this;
        }

        public Builder eventTime(final DateTime eventTime) {
            this.eventTime = Preconditions.checkNotNull(eventTime);
            return this;
        }

        public Builder sourceId(final String sourceId) {
            this.sourceId = Preconditions.checkNotNull(sourceId);
            return this;
        }

        public Builder state(final RecordingJobStateEnum state) {
            this.state = Preconditions.checkNotNull(state);
            return this;
        }

        public RecordingJobStateEvent build() {
            Preconditions.checkState(state != null, "State must be set");
            return new RecordingJobStateEvent(deviceId, eventTime, sourceId, state);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("deviceId", getDeviceId()).add("eventTime", getEventTime())
                .add("sourceId", getSourceId()).add("state", state).omitNullValues().toString();
    }
}
