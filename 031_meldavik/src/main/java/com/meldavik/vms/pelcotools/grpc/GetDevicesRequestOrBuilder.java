package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;

/**
 * This is the read-only view that both the message and its Builder implement. Wrapper fields
 * report presence separately from their value.
 */
public  interface GetDevicesRequestOrBuilder extends
        // @@protoc_insertion_point(interface_extends:pelcotools.GetDevicesRequest)
        MessageOrBuilder {

    /**
     * <pre>
     * Auth token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     */
    String getAuthToken();
    /**
     * <pre>
     * Auth token
     * </pre>
     *
     * <code>string auth_token = 1;</code>
     */
    ByteString
    getAuthTokenBytes();

    /**
     * <pre>
     * Site Id to retrieve a particular sites devices
     * </pre>
     *
     * <code>.google.protobuf.StringValue site_id = 2;</code>
     */
    boolean hasSiteId();
    /**
     * <pre>
     * Site Id to retrieve a particular sites devices
     * </pre>
     *
     * <code>.google.protobuf.StringValue site_id = 2;</code>
     */
    StringValue getSiteId();
    /**
     * <pre>
     * Site Id to retrieve a particular sites devices
     * </pre>
     *
     * <code>.google.protobuf.StringValue site_id = 2;</code>
     */
    StringValueOrBuilder getSiteIdOrBuilder();

    /**
     * <pre>
     * Whether to get local devices
     * </pre>
     *
     * <code>.google.protobuf.BoolValue local = 3;</code>
     */
    boolean hasLocal();
    /**
     * <pre>
     * Whether to get local devices
     * </pre>
     *
     * <code>.google.protobuf.BoolValue local = 3;</code>
     */
    BoolValue getLocal();
    /**
     * <pre>
     * Whether to get local devices
     * </pre>
     *
     * <code>.google.protobuf.BoolValue local = 3;</code>
     */
    BoolValueOrBuilder getLocalOrBuilder();
}
