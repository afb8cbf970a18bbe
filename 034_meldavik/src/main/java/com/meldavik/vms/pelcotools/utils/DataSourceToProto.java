/*
 * Builds a gRPC DataSource from a stored DataSourceDbObject, wrapping its boolean and number
 * fields in protobuf wrapper messages.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.protobuf.BoolValue;
import com.google.protobuf.Int32Value;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.grpc.DataSource;

public class DataSourceToProto {

    private DataSourceToProto() { }

    public static DataSource toProto(DataSourceDbObject dbObject) {
        // Absent live, capturing, recording and recorded flags are sent as an explicit false, ptz
        // and panoramic are set from plain values every time, and a missing name or endpoint
        // becomes an empty string.
        final DataSource.Builder dataSourceBuilder = DataSource.newBuilder()
                .setId(dbObject.getId())
                .setIp(dbObject.getIp().getHostAddress())
                .setLive(BoolValue.newBuilder().setValue(dbObject.isLive().orElse(false)).build())
                .setCapturing(BoolValue.newBuilder().setValue(dbObject.isCapturing().orElse(false)).build())
                .setRecording(BoolValue.newBuilder().setValue(dbObject.isRecording().orElse(false)).build())
                .setRecorded(BoolValue.newBuilder().setValue(dbObject.isRecorded().orElse(false)).build())
                .setPtz(BoolValue.newBuilder().setValue(dbObject.isPtz()).build())
                .setPanoramic(BoolValue.newBuilder().setValue(dbObject.isPanoramic()).build())
                .setName(dbObject.getName().orElse(""))
                .setDeviceEndpoint(dbObject.getDeviceEndpoint().orElse(""))
                .setType(dbObject.getType());

        // Enabled is set only when present, so an absent value leaves the wrapper field unset and
        // a receiver can tell "unknown" from false.
        dbObject.isEnabled().ifPresent(e -> dataSourceBuilder.setEnabled(BoolValue.newBuilder().setValue(e).build()));

        // Number follows the same rule: a missing number leaves the field unset instead of sending
        // 0.
        dbObject.getNumber().ifPresent(
                number -> dataSourceBuilder.setNumber(Int32Value.newBuilder().setValue(number).build()));

        return dataSourceBuilder.build();
    }

}
