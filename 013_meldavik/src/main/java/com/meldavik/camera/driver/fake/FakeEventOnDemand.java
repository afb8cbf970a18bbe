/*
 * Exposes an HTTP endpoint that injects synthetic camera events into running fake drivers. A POST
 * to /faker/{uuid}/event/ followed by a kind carries a JSON body, which Jackson turns into one of
 * the four nested event subclasses; their constructors fill in missing values. Every handler logs
 * and then calls sendEvent. sendEvent finds the fake driver factory by the path UUID, the cached
 * device driver by the event's device id, and that driver's event receiver, then hands the event
 * to the receiver. A failure at any of these lookups raises NotFoundException.
 */
package com.meldavik.camera.driver.fake;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.Inject;
import com.meldavik.camera.driver.api.DeviceDriverFactory;
import com.meldavik.camera.driver.api.Event;
import com.meldavik.camera.driver.api.event.AlarmEvent;
import com.meldavik.camera.driver.api.event.AnalyticEvent;
import com.meldavik.camera.driver.api.event.MotionEvent;
import com.meldavik.camera.driver.api.event.VideoLossEvent;
import com.meldavik.vms.http.api.RestSingleton;
import com.meldavik.vms.inject.Component;

import java.util.Optional;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
@Path("/faker/{uuid}/event")
public class FakeEventOnDemand implements RestSingleton {
    private static final Logger LOG = LoggerFactory.getLogger(FakeEventOnDemand.class);

    /**
     * Deserializable motion event. When source_id is absent, the device id is used as the source;
     * the other three nested types follow the same rule.
     */
    public static class FakeMotionEvent extends MotionEvent {
        @JsonCreator
        protected FakeMotionEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("source_id") String sourceId
        ){
            super(
                    deviceId,
                    eventTime,
                    active,
                    sourceId == null ? deviceId : sourceId
            );
        }
    }

    /**
     * alarm_index defaults to the string "1" when absent; the second superclass argument is always
     * 0.
     */
    public static class FakeAlarmEvent extends AlarmEvent {
        @JsonCreator
        protected FakeAlarmEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("source_id") String sourceId,
                @JsonProperty("alarm_index") String alarmIndex
        ){
            super(alarmIndex == null ? "1" : alarmIndex,
                    0,
                    deviceId,
                    eventTime,
                    active,
                    sourceId == null ? deviceId : sourceId
            );
        }
    }

    /**
     * The JSON key for the analytic subtype is "type". The five trailing superclass arguments are
     * always null for faked events.
     */
    public static class FakeAnalyticEvent extends AnalyticEvent {
        @JsonCreator
        protected FakeAnalyticEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("type") AnalyticEvent.Type subtype,
                @JsonProperty("source_id") String sourceId
        ){
            super(deviceId,
                    eventTime,
                    subtype,
                    active,
                    sourceId == null ? deviceId : sourceId,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }

    public static class FakeVideoLossEvent extends VideoLossEvent {
        @JsonCreator
        protected FakeVideoLossEvent(
                @JsonProperty("device_id") String deviceId,
                @JsonProperty("event_time") DateTime eventTime,
                @JsonProperty("active") Boolean active,
                @JsonProperty("source_id") String sourceId
        ){
            super(
                    deviceId,
                    eventTime,
                    active,
                    sourceId == null ? deviceId : sourceId
            );
        }
    }


    /**
     * Supplies the registered driver factories that each request searches.
     */
    private FakeDriverManager fakeDriverManager;

    @Inject
    public FakeEventOnDemand(
            FakeDriverManager fakeDriverManager
    ) {
        this.fakeDriverManager = fakeDriverManager;
    }

    /**
     * The four postEvent overloads differ only in body type and subpath. JAX-RS picks one by path,
     * then deserializes the body into that overload's event class.
     */
    @POST
    @Path("motion")
    @Consumes("application/json")
    public void postEvent(
            @PathParam("uuid") UUID driverId,
            FakeMotionEvent event
    ) {
        LOG.info("Faking a motion event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }

    @POST
    @Path("videoloss")
    @Consumes("application/json")
    public void postEvent(
            @PathParam("uuid") UUID driverId,
            FakeVideoLossEvent event
    ) {
        LOG.info("Faking a video loss event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }

    @POST
    @Path("alarm")
    @Consumes("application/json")
    public void postEvent(
            @PathParam("uuid") UUID driverId,
            FakeAlarmEvent event
    ) {
        LOG.info("Faking an alarm event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }

    @POST
    @Path("analytic")
    @Consumes("application/json")
    public void postEvent(
            @PathParam("uuid") UUID driverId,
            FakeAnalyticEvent event
    ) {
        LOG.info("Faking an analytic event on {}", event.getDeviceId());
        sendEvent(driverId, event.getDeviceId(), event);
    }

    /**
     * Finds a factory whose provided driver descriptions include one with this driver id. If
     * several factories match, findAny may return any of them.
     */
    private void sendEvent(
            UUID driverId,
            String deviceId,
            Event event
    ) {
        Optional<DeviceDriverFactory> factoryOpt = fakeDriverManager.get().stream()
                .filter(f -> f.getProvidedDriverDescriptions().stream().anyMatch(d -> d.getDriverId().equals(driverId)))
                .findAny();

        // The checks run in the order driver, device, receiver. Each failure gives a distinct
        // not-found message, so the caller can tell which lookup failed.
        if (!factoryOpt.isPresent()) {
            throw new NotFoundException("No such driver");
        }
        // Assumes the matched factory is a FakeDriverFactory; the cast throws ClassCastException
        // otherwise. Only drivers already cached under the event's device id can receive events.
        Optional<FakeDeviceDriver> driverOpt = ((FakeDriverFactory)factoryOpt.get()).getCachedDriver(deviceId);
        if (driverOpt.isPresent()) {
            if (driverOpt.get().getEventReceiver().isPresent()) {
                // Calls newEvent directly on the request thread, and the handler returns once that
                // call returns.
                driverOpt.get().getEventReceiver().get().newEvent(event);
            }
            else {
                throw new NotFoundException("No one listening for events");
            }
        }
        else {
            throw new NotFoundException("No such device");
        }

    }
}
