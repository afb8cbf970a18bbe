package com.meldavik.camera.driver.meldavik;

import com.google.common.collect.ImmutableList;
import com.meldavik.camera.driver.api.IOIdleState;
import com.meldavik.camera.driver.api.IOState;
import com.meldavik.camera.driver.api.RelayOutput;
import com.meldavik.camera.driver.meldavik.util.IOUtil;
import com.meldavik.camera.driver.meldavik.util.MeldavikCapabilities;
import com.meldavik.camera.driver.meldavik.util.SoapService;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetArraySize;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetArraySizeResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetConfiguration;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetConfigurationResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetRelayStates;
import com.meldavik.schemas.service.relayarrayconfiguration._1.GetRelayStatesResponse;
import com.meldavik.schemas.service.relayarrayconfiguration._1.RelayConfig;
import com.meldavik.schemas.service.relayarrayconfiguration._1.TriggerRelay;
import com.meldavik.schemas.service.relayarrayconfiguration._1.TriggerRelayResponse;
import com.meldavik.vms.discovery.ssdp.DdfDevice;
import com.meldavik.vms.soap.Soap11FaultException;

/**
 * Wraps one relay-array device and reaches it through the relay configuration SOAP service. Output
 * IDs have the form "<device UDN>:<index>".
 */
public class MeldavikRelayArray {
  protected static final String RELAY_ARRAY_TYPE = "urn:schemas-meldavik-com:device:RelayArray:1";
  protected static final String RELAY_ARRAY_CONFIG_SERVICE_TYPE =
      "urn:schemas-meldavik-com:service:RelayArrayConfiguration:1";

  private String relayArrayId;
  private SoapService configurationPort;

  /** Meldavik RelayArrayState values. */
  public static class RelayArrayState {
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;
    public static final int FAULT = 2;
    public static final int SHORT = 3;
  }

  /** Meldavik relay trigger mode values. */
  public static class RelayTriggerMode {
    public static final int OFF = 0;
    public static final int ON = 1;
    public static final int TOGGLE = 2;
    public static final int PULSE = 3;
    public static final int AUTO = 4;
  }

  /**
   * Create a new Meldavik Relay Array.
   *
   * @param meldavikDriverConfig {@link MeldavikDriverConfig} of the driver (not used)
   * @param forDevice Meldavik soap capabilities
   * @param relayArray Meldavik relay array device
   */
  public MeldavikRelayArray(
      MeldavikDriverConfig meldavikDriverConfig, MeldavikCapabilities forDevice, DdfDevice relayArray) {
    // Only devices of type RELAY_ARRAY_TYPE are accepted; any other type throws before any field
    // is set.
    if (!relayArray.getDeviceType().equals(RELAY_ARRAY_TYPE)) {
      throw new MeldavikDriverException("Invalid relay alarm type: " + relayArray.getDeviceType());
    }
    this.relayArrayId = relayArray.getUdn();
    // This can be null when the device lacks the service; getOutputs and triggerRelay then do
    // nothing.
    this.configurationPort = forDevice.getService(MeldavikCapabilities.Service.RELAY_CONFIG);
  }

  private String generateId(int channel) {
    return relayArrayId + ":" + channel;
  }

  /**
   * get the outputs for this device.
   *
   * @return a list of outputs
   */
  public ImmutableList<RelayOutput> getOutputs() {
    ImmutableList.Builder<RelayOutput> relayOutputs = ImmutableList.builder();
    if (configurationPort != null) {
      /*
       * If GetRelayStates is unsupported, get the size instead.
       * Otherwise, determine IO state.
       */
      try {
        // Where GetRelayStates works, each relay is reported with its actual state under the index
        // the device returned.
        IOUtil.processRelayStates(
                configurationPort
                    .execute(new GetRelayStates(), GetRelayStatesResponse.class)
                    .getRelayStates())
            .forEach(
                r ->
                    relayOutputs.add(
                        new RelayOutput(generateId(r.index), IOIdleState.UNKNOWN, r.state)));
      } catch (Soap11FaultException ex) {
        // A SOAP fault from GetRelayStates falls back to GetArraySize, and outputs 0..size-1 are
        // listed with an unknown state. A fault from this call is not caught here.
        int relayArraySize =
            configurationPort
                .execute(new GetArraySize(), GetArraySizeResponse.class)
                .getSize();
        for (int i = 0; i < relayArraySize; i++) {
          relayOutputs.add(new RelayOutput(generateId(i), IOIdleState.UNKNOWN, IOState.UNKNOWN));
        }
      }
    }
    return relayOutputs.build();
  }

  /**
   * trigger the relay on this device.
   *
   * @param id the ID of the output to trigger
   * @param state the state to trigger it to. Only {@code IOState.ACTIVE} and
   *     {@code IOState.INACTIVE} are supported
   */
  public void triggerRelay(String id, IOState state) {
    if (configurationPort != null) {
      // The id must be a plain integer relay number; a string like "<UDN>:<index>" makes parseInt
      // throw NumberFormatException.
      int outputId = Integer.parseInt(id);

      GetConfiguration gc = new GetConfiguration();
      gc.setRelayID(outputId);
      GetConfigurationResponse re =
          configurationPort.execute(gc, GetConfigurationResponse.class);
      RelayConfig relayConfig = re.getRelayConfig();
      // Any state other than ACTIVE, UNKNOWN included, switches the relay OFF.
      int mode = state == IOState.ACTIVE ? MeldavikRelayArray.RelayTriggerMode.ON :
        MeldavikRelayArray.RelayTriggerMode.OFF;
      // The mode is written into the relay's current configuration as well as into the request, so
      // the rest of the config is sent back to the device unchanged.
      relayConfig.setMode(mode);

      TriggerRelay tr = new TriggerRelay();
      tr.setRelayID(outputId);
      tr.setMode(mode);
      tr.setRelayConfig(relayConfig);
      configurationPort.execute(tr, TriggerRelayResponse.class);

      // The trigger is deliberately sent twice
      configurationPort.execute(tr, TriggerRelayResponse.class);
    }
  }

  /**
   * Gets the relay array ID.
   *
   * @return the relay array ID
   */
  public String getId() {
    return relayArrayId;
  }
}
