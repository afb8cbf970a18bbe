package com.meldavik.camera.driver.fake;

import com.google.common.util.concurrent.AbstractExecutionThreadService;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.VideoLossEvent;

import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the events of one fake camera: an event goes active for a random time between the
 * configured minimum and maximum active time (in seconds), then inactive for a random time between
 * the minimum and maximum inactive time, over and over until stopped. Events go to the receiver
 * set, and are dropped while none is.
 */
class FakeEventSource extends AbstractExecutionThreadService {
    private static final Logger LOG = LoggerFactory.getLogger(FakeEventSource.class);

    private final String deviceId;
    private final String sourceId;
    private final String eventType;
    private final int minActive;
    private final int maxActive;
    private final int minInactive;
    private final int maxInactive;

    private volatile Optional<EventReceiver> receiver = Optional.empty();
    private volatile Thread eventThread;

    /**
     * @param deviceId the fake device's id
     * @param sourceId the id of the camera the events come from
     * @param config timing and type of the events: "motion", "videoloss", "alarm", or the name of
     *            an analytic type (AnalyticEvent.Type, any case)
     */
    FakeEventSource(String deviceId, String sourceId, FakeDriverConfig config) {
        this.deviceId = deviceId;
        this.sourceId = sourceId;
        this.eventType = config.getEventType().toLowerCase(Locale.US);
        this.minActive = config.getEventMinActiveTime();
        this.maxActive = config.getEventMaxActiveTime();
        this.minInactive = config.getEventMinInactiveTime();
        this.maxInactive = config.getEventMaxInactiveTime();
        // An unknown type fails here, when the device is created, not later in the event thread.
        buildEvent(false);
    }

    /**
     * A null receiver stops events from reaching the previous one.
     */
    void setEventReceiver(EventReceiver receiver) {
        this.receiver = Optional.ofNullable(receiver);
    }

    @Override
    protected void run() throws Exception {
        while (isRunning()) {
            sleepBetween(minInactive, maxInactive);
            if (!isRunning()) {
                break;
            }
            send(true);
            sleepBetween(minActive, maxActive);
            // The end event is sent even when stopping, so no event is left active.
            send(false);
        }
    }

    @Override
    protected void triggerShutdown() {
        // Wakes the event thread from its sleep.
        Thread thread = eventThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    protected void startUp() {
        eventThread = Thread.currentThread();
    }

    @Override
    protected String serviceName() {
        return "FakeEventSource-" + deviceId;
    }

    private void sleepBetween(int min, int max) {
        long seconds = max > min ? ThreadLocalRandom.current().nextLong(min, max + 1L) : min;
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            // Interrupted by triggerShutdown; run() sees the state change.
        }
    }

    private void send(boolean active) {
        Optional<EventReceiver> current = receiver;
        if (current.isPresent()) {
            try {
                current.get().newEvent(buildEvent(active));
            } catch (RuntimeException ex) {
                LOG.warn("Receiver failed on fake event of {}", deviceId, ex);
            }
        }
    }

    private Event buildEvent(boolean active) {
        DateTime now = DateTime.now(DateTimeZone.UTC);
        switch (eventType) {
            case "motion":
                return MotionEvent.builder().deviceId(deviceId).eventTime(now).active(active).sourceId(sourceId).build();
            case "videoloss":
                return VideoLossEvent.builder().deviceId(deviceId).eventTime(now).active(active).sourceId(sourceId)
                        .build();
            case "alarm":
                return AlarmEvent.builder().alarmId("1").alarmIndex(0).deviceId(deviceId).eventTime(now).active(active)
                        .sourceId(sourceId).build();
            default:
                return AnalyticEvent.builder().deviceId(deviceId).eventTime(now).active(active).sourceId(sourceId)
                        .analyticType(AnalyticEvent.Type.valueOf(eventType.toUpperCase(Locale.US))).build();
        }
    }
}
