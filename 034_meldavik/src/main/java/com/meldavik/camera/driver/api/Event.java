package com.meldavik.camera.driver.api;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.joda.time.DateTime;

/**
 * An event a driver reports to its EventReceiver. deviceId names the device, sourceId the part of
 * it the event comes from (a camera, an input, or the device itself); active tells a start from an
 * end.
 */
public abstract class Event {

    private final String deviceId;
    private final DateTime eventTime;
    private final DriverEventType eventType;
    private final Boolean active;
    private final String sourceId;

    protected Event(String deviceId, DateTime eventTime, DriverEventType eventType, Boolean active, String sourceId) {
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.eventType = Preconditions.checkNotNull(eventType);
        this.active = active;
        this.sourceId = sourceId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public DateTime getEventTime() {
        return eventTime;
    }

    public DriverEventType getEventType() {
        return eventType;
    }

    /**
     * A null activity (never set) counts as inactive.
     */
    public boolean isActive() {
        return Boolean.TRUE.equals(active);
    }

    public String getSourceId() {
        return sourceId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("deviceId", deviceId).add("eventTime", eventTime)
                .add("eventType", eventType).add("active", active).add("sourceId", sourceId).omitNullValues()
                .toString();
    }
}
