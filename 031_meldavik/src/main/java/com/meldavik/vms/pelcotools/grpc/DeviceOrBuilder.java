package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;

import java.util.List;

/**
 * Read view shared by a built Device and its Builder. Enum fields also offer their raw numbers
 * (the ...Value getters), and wrapper fields report presence apart from their value.
 */
public interface DeviceOrBuilder extends
        // @@protoc_insertion_point(interface_extends:pelcotools.Device)
        MessageOrBuilder {

    /**
     * <code>string id = 1;</code>
     */
    String getId();
    /**
     * <code>string id = 1;</code>
     */
    ByteString
    getIdBytes();

    /**
     * <code>string ip = 2;</code>
     */
    String getIp();
    /**
     * <code>string ip = 2;</code>
     */
    ByteString
    getIpBytes();

    /**
     * <code>string name = 3;</code>
     */
    String getName();
    /**
     * <code>string name = 3;</code>
     */
    ByteString
    getNameBytes();

    /**
     * <code>string date_added = 4;</code>
     */
    String getDateAdded();
    /**
     * <code>string date_added = 4;</code>
     */
    ByteString
    getDateAddedBytes();

    /**
     * <code>string mac = 5;</code>
     */
    String getMac();
    /**
     * <code>string mac = 5;</code>
     */
    ByteString
    getMacBytes();

    /**
     * <code>string model = 6;</code>
     */
    String getModel();
    /**
     * <code>string model = 6;</code>
     */
    ByteString
    getModelBytes();

    /**
     * <code>string serial = 7;</code>
     */
    String getSerial();
    /**
     * <code>string serial = 7;</code>
     */
    ByteString
    getSerialBytes();

    /**
     * <code>string site_device_id = 8;</code>
     */
    String getSiteDeviceId();
    /**
     * <code>string site_device_id = 8;</code>
     */
    ByteString
    getSiteDeviceIdBytes();

    /**
     * <code>string site_id = 9;</code>
     */
    String getSiteId();
    /**
     * <code>string site_id = 9;</code>
     */
    ByteString
    getSiteIdBytes();

    /**
     * <code>bool locally_discovered = 10;</code>
     */
    boolean getLocallyDiscovered();

    /**
     * <code>repeated .pelcotools.DataSource source = 11;</code>
     */
    List<DataSource>
    getSourceList();
    /**
     * <code>repeated .pelcotools.DataSource source = 11;</code>
     */
    DataSource getSource(int index);
    /**
     * <code>repeated .pelcotools.DataSource source = 11;</code>
     */
    int getSourceCount();
    /**
     * <code>repeated .pelcotools.DataSource source = 11;</code>
     */
    List<? extends DataSourceOrBuilder>
    getSourceOrBuilderList();
    /**
     * <code>repeated .pelcotools.DataSource source = 11;</code>
     */
    DataSourceOrBuilder getSourceOrBuilder(
            int index);

    /**
     * <code>.pelcotools.Device.State state = 12;</code>
     */
    int getStateValue();
    /**
     * <code>.pelcotools.Device.State state = 12;</code>
     */
    Device.State getState();

    /**
     * <code>.pelcotools.Device.Type type = 13;</code>
     */
    int getTypeValue();
    /**
     * <code>.pelcotools.Device.Type type = 13;</code>
     */
    Device.Type getType();

    /**
     * <code>string username = 14;</code>
     */
    String getUsername();
    /**
     * <code>string username = 14;</code>
     */
    ByteString
    getUsernameBytes();

    /**
     * <code>string vendor = 15;</code>
     */
    String getVendor();
    /**
     * <code>string vendor = 15;</code>
     */
    ByteString
    getVendorBytes();

    /**
     * <code>string version = 16;</code>
     */
    String getVersion();
    /**
     * <code>string version = 16;</code>
     */
    ByteString
    getVersionBytes();

    /**
     * <code>string webapp_url = 17;</code>
     */
    String getWebappUrl();
    /**
     * <code>string webapp_url = 17;</code>
     */
    ByteString
    getWebappUrlBytes();

    /**
     * <code>string driver_id = 20;</code>
     */
    String getDriverId();
    /**
     * <code>string driver_id = 20;</code>
     */
    ByteString
    getDriverIdBytes();

    /**
     * <code>string driver_data = 29;</code>
     */
    String getDriverData();
    /**
     * <code>string driver_data = 29;</code>
     */
    ByteString
    getDriverDataBytes();

    /**
     * <code>.google.protobuf.BoolValue authorized = 18;</code>
     */
    boolean hasAuthorized();
    /**
     * <code>.google.protobuf.BoolValue authorized = 18;</code>
     */
    BoolValue getAuthorized();
    /**
     * <code>.google.protobuf.BoolValue authorized = 18;</code>
     */
    BoolValueOrBuilder getAuthorizedOrBuilder();

    /**
     * <code>.google.protobuf.BoolValue commissioned = 19;</code>
     */
    boolean hasCommissioned();
    /**
     * <code>.google.protobuf.BoolValue commissioned = 19;</code>
     */
    BoolValue getCommissioned();
    /**
     * <code>.google.protobuf.BoolValue commissioned = 19;</code>
     */
    BoolValueOrBuilder getCommissionedOrBuilder();

    /**
     * <code>.google.protobuf.BoolValue site_authorized = 21;</code>
     */
    boolean hasSiteAuthorized();
    /**
     * <code>.google.protobuf.BoolValue site_authorized = 21;</code>
     */
    BoolValue getSiteAuthorized();
    /**
     * <code>.google.protobuf.BoolValue site_authorized = 21;</code>
     */
    BoolValueOrBuilder getSiteAuthorizedOrBuilder();

    /**
     * <code>.google.protobuf.BoolValue id_inconsistent = 22;</code>
     */
    boolean hasIdInconsistent();
    /**
     * <code>.google.protobuf.BoolValue id_inconsistent = 22;</code>
     */
    BoolValue getIdInconsistent();
    /**
     * <code>.google.protobuf.BoolValue id_inconsistent = 22;</code>
     */
    BoolValueOrBuilder getIdInconsistentOrBuilder();

    /**
     * <code>.pelcotools.Device.State site_state = 23;</code>
     */
    int getSiteStateValue();
    /**
     * <code>.pelcotools.Device.State site_state = 23;</code>
     */
    Device.State getSiteState();

    /**
     * <code>.google.protobuf.Int32Value port = 24;</code>
     */
    boolean hasPort();
    /**
     * <code>.google.protobuf.Int32Value port = 24;</code>
     */
    Int32Value getPort();
    /**
     * <code>.google.protobuf.Int32Value port = 24;</code>
     */
    Int32ValueOrBuilder getPortOrBuilder();

    /**
     * <code>repeated .pelcotools.Device.Status status = 25;</code>
     */
    List<Device.Status> getStatusList();
    /**
     * <code>repeated .pelcotools.Device.Status status = 25;</code>
     */
    int getStatusCount();
    /**
     * <code>repeated .pelcotools.Device.Status status = 25;</code>
     */
    Device.Status getStatus(int index);
    /**
     * <code>repeated .pelcotools.Device.Status status = 25;</code>
     */
    List<Integer>
    getStatusValueList();
    /**
     * <code>repeated .pelcotools.Device.Status status = 25;</code>
     */
    int getStatusValue(int index);

    /**
     * <code>repeated .pelcotools.Device.Status site_status = 26;</code>
     */
    List<Device.Status> getSiteStatusList();
    /**
     * <code>repeated .pelcotools.Device.Status site_status = 26;</code>
     */
    int getSiteStatusCount();
    /**
     * <code>repeated .pelcotools.Device.Status site_status = 26;</code>
     */
    Device.Status getSiteStatus(int index);
    /**
     * <code>repeated .pelcotools.Device.Status site_status = 26;</code>
     */
    List<Integer>
    getSiteStatusValueList();
    /**
     * <code>repeated .pelcotools.Device.Status site_status = 26;</code>
     */
    int getSiteStatusValue(int index);

    /**
     * <code>repeated .pelcotools.AccessPoint access_point = 31;</code>
     */
    List<AccessPoint>
    getAccessPointList();
    /**
     * <code>repeated .pelcotools.AccessPoint access_point = 31;</code>
     */
    AccessPoint getAccessPoint(int index);
    /**
     * <code>repeated .pelcotools.AccessPoint access_point = 31;</code>
     */
    int getAccessPointCount();
    /**
     * <code>repeated .pelcotools.AccessPoint access_point = 31;</code>
     */
    List<? extends AccessPointOrBuilder>
    getAccessPointOrBuilderList();
    /**
     * <code>repeated .pelcotools.AccessPoint access_point = 31;</code>
     */
    AccessPointOrBuilder getAccessPointOrBuilder(
            int index);

    /**
     * <pre>
     * Alarm inputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.AlarmInput alarm = 27;</code>
     */
    List<AlarmInput>
    getAlarmList();
    /**
     * <pre>
     * Alarm inputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.AlarmInput alarm = 27;</code>
     */
    AlarmInput getAlarm(int index);
    /**
     * <pre>
     * Alarm inputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.AlarmInput alarm = 27;</code>
     */
    int getAlarmCount();
    /**
     * <pre>
     * Alarm inputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.AlarmInput alarm = 27;</code>
     */
    List<? extends AlarmInputOrBuilder>
    getAlarmOrBuilderList();
    /**
     * <pre>
     * Alarm inputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.AlarmInput alarm = 27;</code>
     */
    AlarmInputOrBuilder getAlarmOrBuilder(
            int index);

    /**
     * <pre>
     * Relay outputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.RelayOutput relay = 28;</code>
     */
    List<RelayOutput>
    getRelayList();
    /**
     * <pre>
     * Relay outputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.RelayOutput relay = 28;</code>
     */
    RelayOutput getRelay(int index);
    /**
     * <pre>
     * Relay outputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.RelayOutput relay = 28;</code>
     */
    int getRelayCount();
    /**
     * <pre>
     * Relay outputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.RelayOutput relay = 28;</code>
     */
    List<? extends RelayOutputOrBuilder>
    getRelayOrBuilderList();
    /**
     * <pre>
     * Relay outputs associated with this device.
     * </pre>
     *
     * <code>repeated .pelcotools.RelayOutput relay = 28;</code>
     */
    RelayOutputOrBuilder getRelayOrBuilder(
            int index);

    /**
     * <code>.google.protobuf.StringValue hostname = 30;</code>
     */
    boolean hasHostname();
    /**
     * <code>.google.protobuf.StringValue hostname = 30;</code>
     */
    StringValue getHostname();
    /**
     * <code>.google.protobuf.StringValue hostname = 30;</code>
     */
    StringValueOrBuilder getHostnameOrBuilder();

    /**
     * <code>.google.protobuf.BoolValue site_allows_delete = 32;</code>
     */
    boolean hasSiteAllowsDelete();
    /**
     * <code>.google.protobuf.BoolValue site_allows_delete = 32;</code>
     */
    BoolValue getSiteAllowsDelete();
    /**
     * <code>.google.protobuf.BoolValue site_allows_delete = 32;</code>
     */
    BoolValueOrBuilder getSiteAllowsDeleteOrBuilder();

    /**
     * <pre>
     * licenses acquired for this device
     * </pre>
     *
     * <code>repeated .pelcotools.DeviceLicense licenses = 33;</code>
     */
    List<DeviceLicense>
    getLicensesList();
    /**
     * <pre>
     * licenses acquired for this device
     * </pre>
     *
     * <code>repeated .pelcotools.DeviceLicense licenses = 33;</code>
     */
    DeviceLicense getLicenses(int index);
    /**
     * <pre>
     * licenses acquired for this device
     * </pre>
     *
     * <code>repeated .pelcotools.DeviceLicense licenses = 33;</code>
     */
    int getLicensesCount();
    /**
     * <pre>
     * licenses acquired for this device
     * </pre>
     *
     * <code>repeated .pelcotools.DeviceLicense licenses = 33;</code>
     */
    List<? extends DeviceLicenseOrBuilder>
    getLicensesOrBuilderList();
    /**
     * <pre>
     * licenses acquired for this device
     * </pre>
     *
     * <code>repeated .pelcotools.DeviceLicense licenses = 33;</code>
     */
    DeviceLicenseOrBuilder getLicensesOrBuilder(
            int index);

    /**
     * <pre>
     * Reason that led to the current initialization status.
     * </pre>
     *
     * <code>repeated .pelcotools.Device.InitializationStatusReason initialization_status_reason = 34;</code>
     */
    List<Device.InitializationStatusReason> getInitializationStatusReasonList();
    /**
     * <pre>
     * Reason that led to the current initialization status.
     * </pre>
     *
     * <code>repeated .pelcotools.Device.InitializationStatusReason initialization_status_reason = 34;</code>
     */
    int getInitializationStatusReasonCount();
    /**
     * <pre>
     * Reason that led to the current initialization status.
     * </pre>
     *
     * <code>repeated .pelcotools.Device.InitializationStatusReason initialization_status_reason = 34;</code>
     */
    Device.InitializationStatusReason getInitializationStatusReason(int index);
    /**
     * <pre>
     * Reason that led to the current initialization status.
     * </pre>
     *
     * <code>repeated .pelcotools.Device.InitializationStatusReason initialization_status_reason = 34;</code>
     */
    List<Integer>
    getInitializationStatusReasonValueList();
    /**
     * <pre>
     * Reason that led to the current initialization status.
     * </pre>
     *
     * <code>repeated .pelcotools.Device.InitializationStatusReason initialization_status_reason = 34;</code>
     */
    int getInitializationStatusReasonValue(int index);
}
