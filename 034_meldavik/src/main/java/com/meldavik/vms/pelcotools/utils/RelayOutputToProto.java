/*
 * Converts a stored relay output record into the gRPC RelayOutput message.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.protobuf.BoolValue;
import com.meldavik.vms.pelcotools.db.types.RelayOutputDbObject;
import com.meldavik.vms.pelcotools.grpc.RelayOutput;

public class RelayOutputToProto {
  private RelayOutputToProto() {

  }

  /**
   * A missing name or description becomes an empty string, and a missing state becomes UNKNOWN.
   * The enabled flag is wrapped in a BoolValue, so it is sent as a present message even when
   * false.
   */
  public static RelayOutput toProto(RelayOutputDbObject dbObject) {
    RelayOutput.Builder relayOutputBuilder = RelayOutput.newBuilder()
        .setId(dbObject.getId())
        .setName(dbObject.getName().orElse(""))
        .setDescription(dbObject.getDescription().orElse(""))
        .setEnabled(BoolValue.newBuilder().setValue(dbObject.isEnabled()).build())
        .setState(dbObject.getState().orElse(RelayOutput.State.UNKNOWN));
    return relayOutputBuilder.build();
  }
}
