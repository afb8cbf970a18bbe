package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;

import java.io.IOException;
import java.util.List;

public final class Device extends GeneratedMessageV3 implements DeviceOrBuilder {
    private volatile Object id_;
    private volatile Object ip_;
    private int type_;
    private volatile Object name_;
    private volatile Object model_;
    private volatile Object vendor_;
    private volatile Object version_;
    private volatile Object mac_;
    private volatile Object serial_;
    private volatile Object dateAdded_;
    private volatile Object webappUrl_;
    private volatile Object username_;
    private int state_;
    private volatile Object siteDeviceId_;
    private volatile Object siteId_;
    private BoolValue authorized_;
    private List<Integer> status_;
    private int statusMemoizedSerializedSize;
    private int siteState_;
    private BoolValue siteAuthorized_;
    private List<AccessPoint> accessPoint_;
    private List<Integer> siteStatus_;
    private int siteStatusMemoizedSerializedSize;
    private boolean locallyDiscovered_;
    private List<DataSource> source_;
    private BoolValue idInconsistent_;
    private List<AlarmInput> alarm_;
    private List<RelayOutput> relay_;
    private Int32Value port_;
    private StringValue hostname_;
    private BoolValue siteAllowsDelete_;
    private List<DeviceLicense> licenses_;
    private BoolValue commissioned_;
    private volatile Object driverId_;
    private volatile Object driverData_;
    private List<Integer> initializationStatusReason_;

    /**
     * Each parse builds a new Device directly from the stream through the parsing constructor.
     */
    private static final Parser<Device> PARSER = new AbstractParser<Device>() {
        @Override
        public Device parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return new Device(input, extensionRegistry);
        }
    };

    /**
     * An unset hostname returns the shared default instance and never null. Use hasHostname to
     * tell unset apart from an empty string.
     */
    public StringValue getHostname() {
        return this.hostname_ == null ? StringValue.getDefaultInstance() : this.hostname_;
    }

    public StringValueOrBuilder getHostnameOrBuilder() {
        return this.getHostname();
    }

    public boolean hasSiteAllowsDelete() {
        return this.siteAllowsDelete_ != null;
    }

    /**
     * An unset value returns the default BoolValue, whose value is false. hasSiteAllowsDelete is
     * the only way to distinguish unset from an explicit false.
     */
    public BoolValue getSiteAllowsDelete() {
        return this.siteAllowsDelete_ == null ? BoolValue.getDefaultInstance() : this.siteAllowsDelete_;
    }

    public BoolValueOrBuilder getSiteAllowsDeleteOrBuilder() {
        return this.getSiteAllowsDelete();
    }

    /**
     * The internal list is returned directly, with no copy.
     */
    public List<DeviceLicense> getLicensesList() {
        return this.licenses_;
    }

    public List<? extends DeviceLicenseOrBuilder> getLicensesOrBuilderList() {
        return this.licenses_;
    }

    public int getLicensesCount() {
        return this.licenses_.size();
    }

    public DeviceLicense getLicenses(int index) {
        return this.licenses_.get(index);
    }

    public DeviceLicenseOrBuilder getLicensesOrBuilder(int index) {
        return this.licenses_.get(index);
    }


    /**
     * Numbers with no matching constant map to UNRECOGNIZED instead of null. The raw numbers are
     * still available through getInitializationStatusReasonValueList.
     */
    private static final Internal.ListAdapter.Converter<Integer, InitializationStatusReason> initializationStatusReason_converter_ = new Internal.ListAdapter.Converter<Integer, InitializationStatusReason>() {
        public InitializationStatusReason convert(Integer from) {
            InitializationStatusReason result = InitializationStatusReason.valueOf(from);
            return result == null ? InitializationStatusReason.UNRECOGNIZED : result;
        }
    };

    /**
     * This returns a converting view over the stored integers on each call. Lookups go through the
     * converter, so every element can become UNRECOGNIZED rather than failing.
     */
    public List<InitializationStatusReason> getInitializationStatusReasonList() {
        return new Internal.ListAdapter(this.initializationStatusReason_, initializationStatusReason_converter_);
    }

    public int getInitializationStatusReasonCount() {
        return this.initializationStatusReason_.size();
    }

    /**
     * An index out of range throws from the backing list.
     */
    public InitializationStatusReason getInitializationStatusReason(int index) {
        return initializationStatusReason_converter_.convert(this.initializationStatusReason_.get(index));
    }

    public List<Integer> getInitializationStatusReasonValueList() {
        return this.initializationStatusReason_;
    }

    public int getInitializationStatusReasonValue(int index) {
        return this.initializationStatusReason_.get(index);
    }

    private int initializationStatusReasonMemoizedSerializedSize;
    private byte memoizedIsInitialized = -1;
    private static final long serialVersionUID = 0L;

    /**
     * The memo starts at -1. Nothing shown ever sets it to 0, so the first call stores 1 and every
     * later call returns true.
     */
    public final boolean isInitialized() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        } else if (isInitialized == 0) {
            return false;
        } else {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    /**
     * Fields are emitted when they differ from their proto3 default. That means an empty string,
     * false, the zero-numbered enum, a null wrapper or an empty list is omitted. Wrapper messages
     * such as authorized_ or port_ are written whenever they are set, even if they hold a default
     * value, because presence is tracked by null.
     */
    public void writeTo(CodedOutputStream output) throws IOException {
        // This call is needed even though its result is discarded. It fills
        // statusMemoizedSerializedSize, siteStatusMemoizedSerializedSize and
        // initializationStatusReasonMemoizedSerializedSize, which the packed writes below emit as
        // length prefixes. Skipping it would write stale or zero lengths.
        this.getSerializedSize();
        if (!this.getIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, this.id_);
        }

        if (!this.getIpBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, this.ip_);
        }

        if (!this.getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, this.name_);
        }

        if (!this.getDateAddedBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 4, this.dateAdded_);
        }

        if (!this.getMacBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 5, this.mac_);
        }

        if (!this.getModelBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 6, this.model_);
        }

        if (!this.getSerialBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 7, this.serial_);
        }

        if (!this.getSiteDeviceIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 8, this.siteDeviceId_);
        }

        if (!this.getSiteIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 9, this.siteId_);
        }

        if (this.locallyDiscovered_) {
            output.writeBool(10, this.locallyDiscovered_);
        }

        int i;
        for (i = 0; i < this.source_.size(); ++i) {
            output.writeMessage(11, this.source_.get(i));
        }

        // The enum is compared by its number, so unrecognised values read from the wire are still
        // written back unchanged.
        if (this.state_ != State.UNKNOWN_STATE.getNumber()) {
            output.writeEnum(12, this.state_);
        }

        if (this.type_ != Type.UNKNOWN.getNumber()) {
            output.writeEnum(13, this.type_);
        }

        if (!this.getUsernameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 14, this.username_);
        }

        if (!this.getVendorBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 15, this.vendor_);
        }

        if (!this.getVersionBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 16, this.version_);
        }

        if (!this.getWebappUrlBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 17, this.webappUrl_);
        }

        if (this.authorized_ != null) {
            output.writeMessage(18, this.getAuthorized());
        }

        if (this.commissioned_ != null) {
            output.writeMessage(19, this.getCommissioned());
        }

        if (!this.getDriverIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 20, this.driverId_);
        }

        if (this.siteAuthorized_ != null) {
            output.writeMessage(21, this.getSiteAuthorized());
        }

        if (this.idInconsistent_ != null) {
            output.writeMessage(22, this.getIdInconsistent());
        }

        if (this.siteState_ != State.UNKNOWN_STATE.getNumber()) {
            output.writeEnum(23, this.siteState_);
        }

        if (this.port_ != null) {
            output.writeMessage(24, this.getPort());
        }

        // Fields 25, 26 and 34 are packed repeated enums. Each one is written as a single
        // length-delimited record: a raw tag, then the payload length in bytes, then the bare enum
        // varints. The raw tag is (field << 3) | 2, so field 25 gives 25 * 8 + 2 = 202. An empty
        // list writes nothing, not even the tag.
        if (this.getStatusList().size() > 0) {
            output.writeUInt32NoTag(202);
            output.writeUInt32NoTag(this.statusMemoizedSerializedSize);
        }

        for (i = 0; i < this.status_.size(); ++i) {
            output.writeEnumNoTag(this.status_.get(i));
        }

        if (this.getSiteStatusList().size() > 0) {
            // Raw tag for field 26 in packed form: 26 * 8 + 2 = 210.
            output.writeUInt32NoTag(210);
            output.writeUInt32NoTag(this.siteStatusMemoizedSerializedSize);
        }

        for (i = 0; i < this.siteStatus_.size(); ++i) {
            output.writeEnumNoTag(this.siteStatus_.get(i));
        }

        for (i = 0; i < this.alarm_.size(); ++i) {
            output.writeMessage(27, this.alarm_.get(i));
        }

        for (i = 0; i < this.relay_.size(); ++i) {
            output.writeMessage(28, this.relay_.get(i));
        }

        if (!this.getDriverDataBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 29, this.driverData_);
        }

        if (this.hostname_ != null) {
            output.writeMessage(30, this.getHostname());
        }

        for (i = 0; i < this.accessPoint_.size(); ++i) {
            output.writeMessage(31, this.accessPoint_.get(i));
        }

        if (this.siteAllowsDelete_ != null) {
            output.writeMessage(32, this.getSiteAllowsDelete());
        }

        for (i = 0; i < this.licenses_.size(); ++i) {
            output.writeMessage(33, this.licenses_.get(i));
        }

        if (this.getInitializationStatusReasonList().size() > 0) {
            // Raw tag for field 34 in packed form: 34 * 8 + 2 = 274.
            output.writeUInt32NoTag(274);
            output.writeUInt32NoTag(this.initializationStatusReasonMemoizedSerializedSize);
        }

        for (i = 0; i < this.initializationStatusReason_.size(); ++i) {
            output.writeEnumNoTag(this.initializationStatusReason_.get(i));
        }
    }

    /**
     * This result is memoized in memoizedSize. Once computed, later changes to the backing lists
     * are not reflected. A value of -1 means it has not been computed yet. A list's length prefix
     * is counted only when that list is non-empty, which matches writeTo.
     */
    public int getSerializedSize() {
        int size = this.memoizedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if (!this.getIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, this.id_);
        }

        if (!this.getIpBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, this.ip_);
        }

        if (!this.getNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, this.name_);
        }

        if (!this.getDateAddedBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(4, this.dateAdded_);
        }

        if (!this.getMacBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(5, this.mac_);
        }

        if (!this.getModelBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(6, this.model_);
        }

        if (!this.getSerialBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(7, this.serial_);
        }

        if (!this.getSiteDeviceIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(8, this.siteDeviceId_);
        }

        if (!this.getSiteIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(9, this.siteId_);
        }

        int i;
        if (this.locallyDiscovered_) {
            size += CodedOutputStream.computeBoolSize(10, this.locallyDiscovered_);
        }

        for (i = 0; i < this.source_.size(); ++i) {
            size += CodedOutputStream.computeMessageSize(11, this.source_.get(i));
        }

        if (this.state_ != State.UNKNOWN_STATE.getNumber()) {
            size += CodedOutputStream.computeEnumSize(12, this.state_);
        }

        if (this.type_ != Type.UNKNOWN.getNumber()) {
            size += CodedOutputStream.computeEnumSize(13, this.type_);
        }

        if (!this.getUsernameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(14, this.username_);
        }

        if (!this.getVendorBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(15, this.vendor_);
        }

        if (!this.getVersionBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(16, this.version_);
        }

        if (!this.getWebappUrlBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(17, this.webappUrl_);
        }

        if (this.authorized_ != null) {
            size += CodedOutputStream.computeMessageSize(18, this.getAuthorized());
        }

        if (this.commissioned_ != null) {
            size += CodedOutputStream.computeMessageSize(19, this.getCommissioned());
        }

        if (!this.getDriverIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(20, this.driverId_);
        }

        if (this.siteAuthorized_ != null) {
            size += CodedOutputStream.computeMessageSize(21, this.getSiteAuthorized());
        }

        if (this.idInconsistent_ != null) {
            size += CodedOutputStream.computeMessageSize(22, this.getIdInconsistent());
        }

        if (this.siteState_ != State.UNKNOWN_STATE.getNumber()) {
            size += CodedOutputStream.computeEnumSize(23, this.siteState_);
        }

        if (this.port_ != null) {
            size += CodedOutputStream.computeMessageSize(24, this.getPort());
        }

        i = 0;

        int dataSize;
        // This loop sums the varint widths of the raw enum numbers. For example, values 1 and 300
        // take 1 + 2 = 3 bytes, so the prefix is a single byte holding 3.
        for(dataSize = 0; dataSize < this.status_.size(); ++dataSize) {
            i += CodedOutputStream.computeEnumSizeNoTag(this.status_.get(dataSize));
        }

        size += i;
        if (!this.getStatusList().isEmpty()) {
            // The two added bytes are the varint tag 202 written in writeTo. Any tag of 128 or
            // more needs two varint bytes, so this count must change if the field number or wire
            // type ever changes.
            size += 2;
            size += CodedOutputStream.computeUInt32SizeNoTag(i);
        }

        // The payload length, without its tag and length prefix, is cached here so writeTo can
        // emit it. It must equal the bytes that writeTo's loop writes for status_.
        this.statusMemoizedSerializedSize = i;
        i = 0;

        for(dataSize = 0; dataSize < this.siteStatus_.size(); ++dataSize) {
            i += CodedOutputStream.computeEnumSizeNoTag(this.siteStatus_.get(dataSize));
        }

        size += i;
        if (!this.getSiteStatusList().isEmpty()) {
            // Tag 210 is two varint bytes, plus the length prefix itself.
            size += 2;
            size += CodedOutputStream.computeUInt32SizeNoTag(i);
        }

        this.siteStatusMemoizedSerializedSize = i;

        for(dataSize = 0; dataSize < this.alarm_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(27, this.alarm_.get(dataSize));
        }

        for(dataSize = 0; dataSize < this.relay_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(28, this.relay_.get(dataSize));
        }

        if (!this.getDriverDataBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(29, this.driverData_);
        }

        if (this.hostname_ != null) {
            size += CodedOutputStream.computeMessageSize(30, this.getHostname());
        }

        for(dataSize = 0; dataSize < this.accessPoint_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(31, this.accessPoint_.get(dataSize));
        }

        if (this.siteAllowsDelete_ != null) {
            size += CodedOutputStream.computeMessageSize(32, this.getSiteAllowsDelete());
        }

        for(dataSize = 0; dataSize < this.licenses_.size(); ++dataSize) {
            size += CodedOutputStream.computeMessageSize(33, this.licenses_.get(dataSize));
        }

        // This is a separate accumulator for field 34. It is cached below for the length prefix
        // that writeTo emits.
        int dataSize2 = 0;

        for(i = 0; i < this.initializationStatusReason_.size(); ++i) {
            dataSize2 += CodedOutputStream.computeEnumSizeNoTag(this.initializationStatusReason_.get(i));
        }

        size += dataSize2;
        if (!this.getInitializationStatusReasonList().isEmpty()) {
            // Tag 274 is also two varint bytes, plus the length prefix.
            size += 2;
            size += CodedOutputStream.computeUInt32SizeNoTag(dataSize2);
        }

        this.initializationStatusReasonMemoizedSerializedSize = dataSize2;
        this.memoizedSize = size;
        return size;
    }

    /**
     * Wrapper fields are compared by presence first, so an unset wrapper and a wrapper set to its
     * default value are not equal. Enum lists compare their raw numbers, which lets unrecognised
     * values take part. A non-Device argument is delegated to the superclass.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof Device)) {
            return super.equals(obj);
        } else{
            Device other = (Device)obj;
            boolean result = true;
            result = result && this.getId().equals(other.getId());
            result = result && this.getIp().equals(other.getIp());
            result = result && this.getName().equals(other.getName());
            result = result && this.getDateAdded().equals(other.getDateAdded());
            result = result && this.getMac().equals(other.getMac());
            result = result && this.getModel().equals(other.getModel());
            result = result && this.getSerial().equals(other.getSerial());
            result = result && this.getSiteDeviceId().equals(other.getSiteDeviceId());
            result = result && this.getSiteId().equals(other.getSiteId());
            result = result && this.getLocallyDiscovered() == other.getLocallyDiscovered();
            result = result && this.getSourceList().equals(other.getSourceList());
            result = result && this.state_ == other.state_;
            result = result && this.type_ == other.type_;
            result = result && this.getUsername().equals(other.getUsername());
            result = result && this.getVendor().equals(other.getVendor());
            result = result && this.getVersion().equals(other.getVersion());
            result = result && this.getWebappUrl().equals(other.getWebappUrl());
            result = result && this.getDriverId().equals(other.getDriverId());
            result = result && this.getDriverData().equals(other.getDriverData());
            result = result && this.hasAuthorized() == other.hasAuthorized();
            if (this.hasAuthorized()) {
                result = result && this.getAuthorized().equals(other.getAuthorized());
            }

            result = result && this.hasCommissioned() == other.hasCommissioned();
            if (this.hasCommissioned()) {
                result = result && this.getCommissioned().equals(other.getCommissioned());
            }

            result = result && this.hasSiteAuthorized() == other.hasSiteAuthorized();
            if (this.hasSiteAuthorized()) {
                result = result && this.getSiteAuthorized().equals(other.getSiteAuthorized());
            }

            result = result && this.hasIdInconsistent() == other.hasIdInconsistent();
            if (this.hasIdInconsistent()) {
                result = result && this.getIdInconsistent().equals(other.getIdInconsistent());
            }

            result = result && this.siteState_ == other.siteState_;
            result = result && this.hasPort() == other.hasPort();
            if (this.hasPort()) {
                result = result && this.getPort().equals(other.getPort());
            }

            result = result && this.status_.equals(other.status_);
            result = result && this.siteStatus_.equals(other.siteStatus_);
            result = result && this.getAccessPointList().equals(other.getAccessPointList());
            result = result && this.getAlarmList().equals(other.getAlarmList());
            result = result && this.getRelayList().equals(other.getRelayList());
            result = result && this.hasHostname() == other.hasHostname();
            if (this.hasHostname()) {
                result = result && this.getHostname().equals(other.getHostname());
            }

            result = result && this.hasSiteAllowsDelete() == other.hasSiteAllowsDelete();
            if (this.hasSiteAllowsDelete()) {
                result = result && this.getSiteAllowsDelete().equals(other.getSiteAllowsDelete());
            }

            result = result && this.getLicensesList().equals(other.getLicensesList());
            result = result && this.initializationStatusReason_.equals(other.initializationStatusReason_);
            return result;
        }
    }

    /**
     * A stored 0 means "not computed". If the mixing happens to produce 0, the hash is recomputed
     * on every call. Each field number is mixed in before its value so that equal values in
     * different fields hash differently. Repeated and wrapper fields are skipped when empty or
     * unset, which keeps the hash consistent with equals.
     */
    public int hashCode() {
        if (this.memoizedHashCode != 0) {
            return this.memoizedHashCode;
        } else {
            int hash = 41;
            hash = 19 * hash + getDescriptorForType().hashCode();
            hash = 37 * hash + 1;
            hash = 53 * hash + this.getId().hashCode();
            hash = 37 * hash + 2;
            hash = 53 * hash + this.getIp().hashCode();
            hash = 37 * hash + 3;
            hash = 53 * hash + this.getName().hashCode();
            hash = 37 * hash + 4;
            hash = 53 * hash + this.getDateAdded().hashCode();
            hash = 37 * hash + 5;
            hash = 53 * hash + this.getMac().hashCode();
            hash = 37 * hash + 6;
            hash = 53 * hash + this.getModel().hashCode();
            hash = 37 * hash + 7;
            hash = 53 * hash + this.getSerial().hashCode();
            hash = 37 * hash + 8;
            hash = 53 * hash + this.getSiteDeviceId().hashCode();
            hash = 37 * hash + 9;
            hash = 53 * hash + this.getSiteId().hashCode();
            hash = 37 * hash + 10;
            hash = 53 * hash + Internal.hashBoolean(this.getLocallyDiscovered());
            if (this.getSourceCount() > 0) {
                hash = 37 * hash + 11;
                hash = 53 * hash + this.getSourceList().hashCode();
            }

            hash = 37 * hash + 12;
            hash = 53 * hash + this.state_;
            hash = 37 * hash + 13;
            hash = 53 * hash + this.type_;
            hash = 37 * hash + 14;
            hash = 53 * hash + this.getUsername().hashCode();
            hash = 37 * hash + 15;
            hash = 53 * hash + this.getVendor().hashCode();
            hash = 37 * hash + 16;
            hash = 53 * hash + this.getVersion().hashCode();
            hash = 37 * hash + 17;
            hash = 53 * hash + this.getWebappUrl().hashCode();
            // Fields 20 and 29 are hashed here, out of numeric order. The order changes the
            // resulting value, so reordering these lines changes every stored hash.
            hash = 37 * hash + 20;
            hash = 53 * hash + this.getDriverId().hashCode();
            hash = 37 * hash + 29;
            hash = 53 * hash + this.getDriverData().hashCode();
            if (this.hasAuthorized()) {
                hash = 37 * hash + 18;
                hash = 53 * hash + this.getAuthorized().hashCode();
            }

            if (this.hasCommissioned()) {
                hash = 37 * hash + 19;
                hash = 53 * hash + this.getCommissioned().hashCode();
            }

            if (this.hasSiteAuthorized()) {
                hash = 37 * hash + 21;
                hash = 53 * hash + this.getSiteAuthorized().hashCode();
            }

            if (this.hasIdInconsistent()) {
                hash = 37 * hash + 22;
                hash = 53 * hash + this.getIdInconsistent().hashCode();
            }

            hash = 37 * hash + 23;
            hash = 53 * hash + this.siteState_;
            if (this.hasPort()) {
                hash = 37 * hash + 24;
                hash = 53 * hash + this.getPort().hashCode();
            }

            if (this.getStatusCount() > 0) {
                hash = 37 * hash + 25;
                hash = 53 * hash + this.status_.hashCode();
            }

            if (this.getSiteStatusCount() > 0) {
                hash = 37 * hash + 26;
                hash = 53 * hash + this.siteStatus_.hashCode();
            }

            if (this.getAccessPointCount() > 0) {
                hash = 37 * hash + 31;
                hash = 53 * hash + this.getAccessPointList().hashCode();
            }

            if (this.getAlarmCount() > 0) {
                hash = 37 * hash + 27;
                hash = 53 * hash + this.getAlarmList().hashCode();
            }

            if (this.getRelayCount() > 0) {
                hash = 37 * hash + 28;
                hash = 53 * hash + this.getRelayList().hashCode();
            }

            if (this.hasHostname()) {
                hash = 37 * hash + 30;
                hash = 53 * hash + this.getHostname().hashCode();
            }

            if (this.hasSiteAllowsDelete()) {
                hash = 37 * hash + 32;
                hash = 53 * hash + this.getSiteAllowsDelete().hashCode();
            }

            if (this.getLicensesCount() > 0) {
                hash = 37 * hash + 33;
                hash = 53 * hash + this.getLicensesList().hashCode();
            }

            if (this.getInitializationStatusReasonCount() > 0) {
                hash = 37 * hash + 34;
                hash = 53 * hash + this.initializationStatusReason_.hashCode();
            }

            // Unknown fields take part in the hash, so two messages with different unrecognised
            // data usually hash differently.
            hash = 29 * hash + this.unknownFields.hashCode();
            this.memoizedHashCode = hash;
            return hash;
        }
    }

    /**
     * This throws InvalidProtocolBufferException when the bytes are not a well-formed Device.
     */
    public static Device parseFrom(ByteString data) throws InvalidProtocolBufferException {
        return (Device)PARSER.parseFrom(data);
    }

}
