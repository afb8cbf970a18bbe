package com.meldavik.camera.driver.api.event;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.meldavik.camera.driver.api.DriverEventType;
import com.meldavik.camera.driver.api.Event;

import org.joda.time.DateTime;

/**
 * An alarm input (alarmId, the id of the device's AlarmInput) went active or inactive. alarmIndex
 * tells apart alarms a single input reports; 0 when it reports one.
 */
public class AlarmEvent extends Event {

    private final String alarmId;
    private final int alarmIndex;

    protected AlarmEvent(final String alarmId, final int alarmIndex, final String deviceId, final DateTime eventTime,
            final Boolean active, final String sourceId) {
        super(deviceId, eventTime, DriverEventType.ALARM, active, sourceId);
        this.alarmId = alarmId;
        this.alarmIndex = alarmIndex;
    }

    public String getAlarmId() {
        return alarmId;
    }

    public int getAlarmIndex() {
        return alarmIndex;
    }

    public static class Builder {
        private String alarmId;
        private int alarmIndex;
        private String deviceId;
        private DateTime eventTime;
        private Boolean active;
        private String sourceId;

        private Builder() {
        }

        public Builder alarmId(final String alarmId) {
            this.alarmId = Preconditions.checkNotNull(alarmId);
            return this;
        }

        public Builder alarmIndex(final int alarmIndex) {
            this.alarmIndex = alarmIndex;
            return this;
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

        public AlarmEvent build() {
            Preconditions.checkState(alarmId != null, "Alarm id must be set");
            return new AlarmEvent(alarmId, alarmIndex, deviceId, eventTime, active, sourceId);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("deviceId", getDeviceId()).add("eventTime", getEventTime())
                .add("alarmId", alarmId).add("alarmIndex", alarmIndex).add("active", isActive())
                .add("sourceId", getSourceId()).omitNullValues().toString();
    }
}
