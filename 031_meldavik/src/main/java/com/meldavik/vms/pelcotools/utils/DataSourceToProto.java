/*
 * Turns a stored data source record into its gRPC DataSource message. Optional text fields fall
 * back to empty strings and optional flags fall back to false, while enabled and number are set
 * only when present.
 */
package com.meldavik.vms.pelcotools.utils;

import com.google.protobuf.BoolValue;
import com.google.protobuf.Int32Value;
import com.meldavik.vms.pelcotools.db.types.DataSourceDbObject;
import com.meldavik.vms.pelcotools.grpc.DataSource;

import java.net.InetAddress;

public class DataSourceToProto {

    private DataSourceToProto() { }

    public static DataSource toProto(DataSourceDbObject dbObject) {
        DataSource.Builder dataSourceBuilder = DataSource
            .newBuilder()
            .setId(dbObject.getId())
            .setIp(dbObject.getIp().map(InetAddress::getHostAddress).orElse(""))
            .setLive(BoolValue.newBuilder().setValue(dbObject.isLive().orElse(false)).build())
            .setCapturing(BoolValue.newBuilder().setValue(dbObject.isCapturing().orElse(false)).build())
            .setRecording(BoolValue.newBuilder().setValue(dbObject.isRecording().orElse(false)).build())
            .setRecorded(BoolValue.newBuilder().setValue(dbObject.isRecorded().orElse(false)).build())
            .setPtz(BoolValue.newBuilder().setValue(dbObject.isPtz()).build())
            .setPanoramic(BoolValue.newBuilder().setValue(dbObject.isPanoramic()).build())
            .setName(dbObject.getName().orElse(""))
            .setDeviceEndpoint(dbObject.getDeviceEndpoint().orElse(""))
            .setType(dbObject.getType());

        // Unlike the flags above, which default to false, enabled and number are left unset when
        // absent, so a reader can tell "unknown" from false or zero with hasEnabled() and
        // hasNumber().
        dbObject.isEnabled()
            .ifPresent(e -> dataSourceBuilder.setEnabled(BoolValue.newBuilder().setValue(e).build()));
        dbObject.getNumber()
            .ifPresent(number -> dataSourceBuilder.setNumber(Int32Value.newBuilder().setValue(number).build()));
        return dataSourceBuilder.build();
    }
}
