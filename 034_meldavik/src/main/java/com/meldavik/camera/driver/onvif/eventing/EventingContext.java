package com.meldavik.camera.driver.onvif.eventing;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.CameraDevice;
import com.meldavik.camera.driver.api.EventReceiver;
import com.meldavik.camera.driver.core.DriverContext;
import com.meldavik.camera.driver.onvif.OnvifDriverConfiguration;
import com.meldavik.camera.driver.onvif.OnvifIOClient;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.xml.namespace.QName;

/**
 * What a pull-point subscription needs from its driver: the eventing service to subscribe at, the
 * cameras that events are resolved to, the receiver events go to, and the topics to listen for.
 */
public class EventingContext {

    private final ImmutableList<CameraDevice> cameras;
    private final OnvifService eventingService;
    private final Optional<EventReceiver> eventReceiver;
    private final DriverContext driverContext;
    private final Optional<OnvifIOClient> ioClient;
    private final Map<List<QName>, TopicConfig> knownTopics;

    private EventingContext(Builder builder) {
        this.cameras = ImmutableList.copyOf(builder.cameras);
        this.eventingService = builder.eventingService;
        this.eventReceiver = builder.eventReceiver;
        this.driverContext = builder.driverContext;
        this.ioClient = builder.ioClient;
        this.knownTopics = builder.knownTopics != null ? builder.knownTopics : configuredTopics(builder.driverContext);
    }

    /**
     * Without topics of its own, a context listens for the event topics of the ONVIF driver
     * configuration that the driver put in its context under "CONFIG".
     */
    private static Map<List<QName>, TopicConfig> configuredTopics(DriverContext driverContext) {
        Object config = driverContext.getProperty("CONFIG");
        if (config instanceof OnvifDriverConfiguration) {
            return ((OnvifDriverConfiguration) config).getEventTopics();
        }
        return Collections.emptyMap();
    }

    public ImmutableList<CameraDevice> getCameras() {
        return cameras;
    }

    public OnvifService getEventingService() {
        return eventingService;
    }

    /**
     * Empty when the driver subscribed without a receiver; events are then dropped.
     */
    public Optional<EventReceiver> getEventReceiver() {
        return eventReceiver;
    }

    public DriverContext getDriverContext() {
        return driverContext;
    }

    public Optional<OnvifIOClient> getAlarmRelayClient() {
        return ioClient;
    }

    /**
     * Keyed by the topic's QName path, in the order the topics are preferred.
     */
    public Map<List<QName>, TopicConfig> getKnownTopics() {
        return knownTopics;
    }

    /**
     * Read from the driver context on each call, since the device id is known only once the
     * driver has initialized.
     */
    public String getDeviceId() {
        return driverContext.getDeviceInfo().getId();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private ImmutableList<? extends CameraDevice> cameras = ImmutableList.of();
        private OnvifService eventingService;
        private Optional<EventReceiver> eventReceiver = Optional.empty();
        private DriverContext driverContext;
        private Optional<OnvifIOClient> ioClient = Optional.empty();
        private LinkedHashMap<List<QName>, TopicConfig> knownTopics;

        public Builder withCameras(ImmutableList<? extends CameraDevice> cameras) {
            this.cameras = Objects.requireNonNull(cameras);
            return this;
        }

        public Builder withEventingService(OnvifService eventingService) {
            this.eventingService = Objects.requireNonNull(eventingService);
            return this;
        }

        public Builder withEventReceiver(EventReceiver eventReceiver) {
            this.eventReceiver = Optional.ofNullable(eventReceiver);
            return this;
        }

        public Builder withDriverContext(DriverContext driverContext) {
            this.driverContext = Objects.requireNonNull(driverContext);
            return this;
        }

        public Builder withIOClient(Optional<OnvifIOClient> ioClient) {
            this.ioClient = Objects.requireNonNull(ioClient);
            return this;
        }

        public Builder withKnownTopics(LinkedHashMap<List<QName>, TopicConfig> knownTopics) {
            this.knownTopics = Objects.requireNonNull(knownTopics);
            return this;
        }

        public EventingContext build() {
            Preconditions.checkState(eventingService != null, "Eventing service must be set");
            Preconditions.checkState(driverContext != null, "Driver context must be set");
            return new EventingContext(this);
        }
    }
}
