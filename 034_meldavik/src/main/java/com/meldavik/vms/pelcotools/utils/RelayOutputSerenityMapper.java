/*
 * Translates the relay state enum from the device types into the gRPC relay output state.
 */
package com.meldavik.vms.pelcotools.utils;

import com.meldavik.vms.pelcotools.grpc.RelayOutput;
import com.meldavik.vms.serenity.types.RelayStateEnum;

public class RelayOutputSerenityMapper {
  private RelayOutputSerenityMapper() {

  }

  /**
   * Only ACTIVE and INACTIVE map directly, and every other value becomes UNKNOWN. A null argument
   * throws NullPointerException from the switch.
   */
  public static RelayOutput.State getGRPCRelayOutputState(RelayStateEnum relayOutputState) {
    switch (relayOutputState) {
      case ACTIVE:
        return RelayOutput.State.ACTIVE;
      case INACTIVE:
        return RelayOutput.State.INACTIVE;
      default:
        return RelayOutput.State.UNKNOWN;
    }
  }
}
