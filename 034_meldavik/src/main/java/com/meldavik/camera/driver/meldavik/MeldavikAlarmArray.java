/*
 * Represents one alarm array device and reads the states of its alarm inputs over SOAP. The
 * constructor accepts only a device whose type matches ALARM_ARRAY_TYPE, keeps its UDN as the
 * array id and takes the alarm configuration service from the capabilities. getInputs sends
 * GetAlarmStates to that service, passes the reply through IOUtil.processAlarmStates and builds
 * one AlarmInput per returned state, with an id made from the array id and the state's index.
 */
package com.meldavik.camera.driver.meldavik;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.AlarmInput;
import com.meldavik.camera.driver.api.IOIdleState;
import com.meldavik.camera.driver.meldavik.util.IOUtil;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.GetAlarmStates;
import com.meldavik.schemas.service.alarmarrayconfiguration._1.GetAlarmStatesResponse;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.soap.Soap11FaultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class for Alarm arrays.
 */
public class MeldavikAlarmArray {
    /**
     * Exact string the constructor compares against the device type; any other type is rejected
     * with MeldavikDriverException.
     */
    protected static final String ALARM_ARRAY_TYPE = "urn:schemas-meldavik-com:device:AlarmArray:1";
    protected static final String ALARM_ARRAY_CONFIG_SERVICE_TYPE = "urn:schemas-meldavik-com:service:AlarmArrayConfiguration:1";

    public static class AlarmArrayState {
        public static final int INACTIVE = 0;
        public static final int ACTIVE = 1;
        public static final int FAULT = 2;
        public static final int SHORT = 3;
    }

    private static final Logger LOG = LoggerFactory.getLogger(MeldavikAlarmArray.class);

    private String alarmArrayId;
    private String deviceId;

    private SoapService configurationPort;

    public MeldavikAlarmArray(MeldavikDriverConfig meldavikDriverConfig, String deviceId,
                           MeldavikCapabilities meldavikCapabilities, DdfDevice alarmArray) {
        // The check runs before any field is set, so a wrong device type never yields an object.
        if (!alarmArray.getDeviceType().equals(ALARM_ARRAY_TYPE)) {
            throw new MeldavikDriverException("Invalid alarm array type: " + alarmArray.getDeviceType());
        }

        this.alarmArrayId = alarmArray.getUdn();
        this.deviceId = deviceId;

        // getInputs checks this for null, and in that case returns an empty list without sending
        // any request.
        configurationPort = meldavikCapabilities.getService(MeldavikCapabilities.Service.ALARM_CONFIG);
    }

    /**
     * Joins the array id and channel with a colon, so array id "arr" and channel 3 give "arr:3".
     */
    private String generateId(int channel) {
        return alarmArrayId + ":" + channel;
    }

    public ImmutableList<AlarmInput> getInputs() {
        final ImmutableList.Builder<AlarmInput> alarmInputs = ImmutableList.builder();

        if (configurationPort != null) {
            try {
                final GetAlarmStatesResponse alarmStatesResponse = configurationPort.execute(new GetAlarmStates(), GetAlarmStatesResponse.class);

                IOUtil.processAlarmStates(alarmStatesResponse.getAlarmStates())
                        .forEach(alarmState ->
                                alarmInputs.add(
                                        new AlarmInput(generateId(alarmState.index),
                                                IOIdleState.UNKNOWN, /* Idle state is not reported here */
                                                alarmState.state) /* Current state value */
                                )
                        );
            } catch (Soap11FaultException ex) {
                // The SOAP 1.1 fault is logged and not rethrown, so callers still get a list,
                // which is empty when the request itself failed; deviceId serves only this
                // message.
                LOG.warn("Failed to get Alarm Inputs for camera {}", deviceId);
            }
        }

        return alarmInputs.build();
    }

    public String getId() {
        return this.alarmArrayId;
    }
}
