package com.meldavik.camera.driver.onvif;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.IOIdleState;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.api.exception.NoSuchRelayException;
import com.meldavik.camera.onvif.soap.OnvifCapabilities;
import com.meldavik.camera.onvif.soap.OnvifService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.onvif.ver10.deviceio.wsdl.GetDigitalInputs;
import org.onvif.ver10.deviceio.wsdl.GetDigitalInputsResponse;
import org.onvif.ver10.schema.DigitalIdleState;
import org.onvif.ver10.schema.DigitalInput;
import org.onvif.ver10.schema.RelayIdleState;
import org.onvif.ver10.schema.RelayLogicalState;
import org.onvif.ver10.schema.RelayOutputSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The alarm inputs (ONVIF digital inputs) and relay outputs of a device. They are read once when
 * the driver initializes; their states then follow the device's IO events, which name inputs and
 * relays by their ONVIF token. Ids are "deviceId:token", like camera ids.
 */
public class OnvifIOClient {

    private static final Logger LOG = LoggerFactory.getLogger(OnvifIOClient.class);

    private final OnvifCapabilities capabilities;
    private final String deviceId;
    /**
     * Keyed by ONVIF token, in the device's order.
     */
    private final Map<String, OnvifAlarmInput> alarms = new LinkedHashMap<>();
    private final Map<String, OnvifRelayOutput> relays = new LinkedHashMap<>();

    public OnvifIOClient(OnvifCapabilities capabilities, String deviceId) {
        this.capabilities = Objects.requireNonNull(capabilities);
        this.deviceId = Objects.requireNonNull(deviceId);
        readDigitalInputs();
        readRelayOutputs();
    }

    /**
     * Digital inputs are only listed by the DeviceIO service.
     */
    private void readDigitalInputs() {
        if (!capabilities.supportsDeviceIO()) {
            return;
        }
        try {
            Optional.ofNullable(capabilities.getDeviceIOService()
                            .invoker(new GetDigitalInputs(), GetDigitalInputsResponse.class).invoke())
                    .map(GetDigitalInputsResponse::getDigitalInputs)
                    .ifPresent(inputs -> inputs.forEach(this::addAlarm));
        } catch (Exception ex) {
            LOG.info("Unable to read digital inputs of device at '{}' - {}", capabilities.getHost(), ex.getMessage());
        }
    }

    private void addAlarm(DigitalInput input) {
        IOIdleState idle = input.getIdleState() == DigitalIdleState.OPEN ? IOIdleState.OPEN
                : input.getIdleState() == DigitalIdleState.CLOSED ? IOIdleState.CLOSED : IOIdleState.UNKNOWN;
        alarms.put(input.getToken(), new OnvifAlarmInput(toId(input.getToken()), idle));
    }

    /**
     * Relays are listed by the DeviceIO service where the device has one, else by the device
     * service.
     */
    private void readRelayOutputs() {
        try {
            if (capabilities.supportsDeviceIO()) {
                Optional.ofNullable(capabilities.getDeviceIOService()
                                .invoker(new org.onvif.ver10.deviceio.wsdl.GetRelayOutputs(),
                                        org.onvif.ver10.deviceio.wsdl.GetRelayOutputsResponse.class).invoke())
                        .map(org.onvif.ver10.deviceio.wsdl.GetRelayOutputsResponse::getRelayOutputs)
                        .ifPresent(outputs -> outputs.forEach(this::addRelay));
            } else {
                Optional.ofNullable(capabilities.getDeviceService()
                                .invoker(new org.onvif.ver10.device.wsdl.GetRelayOutputs(),
                                        org.onvif.ver10.device.wsdl.GetRelayOutputsResponse.class).invoke())
                        .map(org.onvif.ver10.device.wsdl.GetRelayOutputsResponse::getRelayOutputs)
                        .ifPresent(outputs -> outputs.forEach(this::addRelay));
            }
        } catch (Exception ex) {
            LOG.info("Unable to read relay outputs of device at '{}' - {}", capabilities.getHost(), ex.getMessage());
        }
    }

    private void addRelay(org.onvif.ver10.schema.RelayOutput output) {
        RelayIdleState idleState = Optional.ofNullable(output.getProperties())
                .map(RelayOutputSettings::getIdleState)
                .orElse(null);
        IOIdleState idle = idleState == RelayIdleState.OPEN ? IOIdleState.OPEN
                : idleState == RelayIdleState.CLOSED ? IOIdleState.CLOSED : IOIdleState.UNKNOWN;
        relays.put(output.getToken(), new OnvifRelayOutput(toId(output.getToken()), idle));
    }

    private String toId(String token) {
        return String.format("%s:%s", deviceId, token);
    }

    public synchronized ImmutableList<AlarmInput> getAlarms() {
        return ImmutableList.copyOf(alarms.values());
    }

    public synchronized ImmutableList<RelayOutput> getRelays() {
        return ImmutableList.copyOf(relays.values());
    }

    /**
     * Sets a relay by its id; an unknown id, or a state that is neither active nor inactive, is
     * refused.
     */
    public void setRelay(String relayId, IOState state) throws NoSuchRelayException {
        Map.Entry<String, OnvifRelayOutput> relay;
        synchronized (this) {
            relay = relays.entrySet().stream()
                    .filter(e -> e.getValue().getId().equals(relayId))
                    .findFirst()
                    .orElseThrow(() -> new NoSuchRelayException("No relay " + relayId));
        }
        if (state == IOState.UNKNOWN) {
            throw new IllegalArgumentException("A relay can only be set active or inactive");
        }
        RelayLogicalState logicalState = state == IOState.ACTIVE ? RelayLogicalState.ACTIVE : RelayLogicalState.INACTIVE;
        OnvifService service;
        Object request;
        if (capabilities.supportsDeviceIO()) {
            org.onvif.ver10.deviceio.wsdl.SetRelayOutputState r = new org.onvif.ver10.deviceio.wsdl.SetRelayOutputState();
            r.setRelayOutputToken(relay.getKey());
            r.setLogicalState(logicalState);
            service = capabilities.getDeviceIOService();
            request = r;
        } else {
            org.onvif.ver10.device.wsdl.SetRelayOutputState r = new org.onvif.ver10.device.wsdl.SetRelayOutputState();
            r.setRelayOutputToken(relay.getKey());
            r.setLogicalState(logicalState);
            service = capabilities.getDeviceService();
            request = r;
        }
        service.noResponseInvoker(request).invoke();
        relay.getValue().setState(state);
    }

    /**
     * Records the state an input event reported and returns the input's id; an event without a
     * source, or for an input not listed, keeps the token (or "unknown") as its id.
     */
    public synchronized String updateAlarmAndReturnId(Optional<String> source, boolean active) {
        Optional<OnvifAlarmInput> alarm = source.map(alarms::get);
        alarm.ifPresent(a -> a.setState(active ? IOState.ACTIVE : IOState.INACTIVE));
        return alarm.map(AlarmInput::getId).orElse(source.orElse("unknown"));
    }

    public synchronized String updateRelayAndReturnId(Optional<String> source, boolean active) {
        Optional<OnvifRelayOutput> relay = source.map(relays::get);
        relay.ifPresent(r -> r.setState(active ? IOState.ACTIVE : IOState.INACTIVE));
        return relay.map(RelayOutput::getId).orElse(source.orElse("unknown"));
    }

    /**
     * The state is unknown until the device reports it.
     */
    private static class OnvifAlarmInput extends AlarmInput {
        OnvifAlarmInput(String id, IOIdleState idleState) {
            super(id, idleState, IOState.UNKNOWN);
        }

        void setState(IOState state) {
            updateState(state);
        }
    }

    private static class OnvifRelayOutput extends RelayOutput {
        OnvifRelayOutput(String id, IOIdleState idleState) {
            super(id, idleState, IOState.UNKNOWN);
        }

        void setState(IOState state) {
            updateState(state);
        }
    }
}
