package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.StringValue;
import com.google.protobuf.StringValueOrBuilder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Immutable message; a Builder creates or alters instances, and DEFAULT_INSTANCE holds the
 * all-default value that newBuilder() starts from.
 */
public final class Device extends GeneratedMessageV3
    implements
    DeviceOrBuilder {

  private static final Device DEFAULT_INSTANCE = new Device();

  /**
   * String fields are typed Object so that each can hold either a String or a ByteString, both
   * read with one volatile access.
   */
  private volatile Object id_;
  private volatile Object ip_;
  private volatile Object name_;
  private volatile Object dateAdded_;
  private volatile Object mac_;
  private volatile Object model_;
  private volatile Object serial_;
  private volatile Object siteDeviceId_;
  private volatile Object siteId_;
  private boolean locallyDiscovered_;
  /**
   * Repeated fields on a built message hold the list the builder handed over; buildPartial wraps
   * any list the builder owned as unmodifiable before passing it on.
   */
  private java.util.List<DataSource> source_;
  private int state_;
  private int type_;
  private volatile Object username_;
  private volatile Object vendor_;
  private volatile Object version_;
  private volatile Object webappUrl_;
  private volatile Object driverId_;
  private volatile Object driverData_;
  private BoolValue authorized_;
  private BoolValue commissioned_;
  private BoolValue siteAuthorized_;
  private BoolValue idInconsistent_;
  private int siteState_;
  private Int32Value port_;
  private java.util.List<Integer> status_;
  private java.util.List<Integer> siteStatus_;
  private java.util.List<AccessPoint> accessPoint_;
  private java.util.List<AlarmInput> alarm_;
  private java.util.List<RelayOutput> relay_;
  private StringValue hostname_;
  private BoolValue siteAllowsDelete_;
  private java.util.List<DeviceLicense> licenses_;
  private java.util.List<Integer> initializationStatusReason_;

  /**
   * buildPartial always writes zero here, because no field of the message tracks presence through
   * this mask.
   */
  private int bitField0_;
  private static final Parser<Device>
      PARSER = new AbstractParser<Device>() {
    @Override
    public Device parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Partial parse: missing required fields do not fail here, while malformed input throws
        // InvalidProtocolBufferException.
        return new Device(input, extensionRegistry);
      }
  };

  public static Device parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static Device parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }

  public static Device parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }

  public static Device parseFrom(InputStream input)
      throws IOException {
    // The parseWithIOException helpers pass IOException from the stream on unchanged instead of
    // wrapping it.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }

  public static Device parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  /**
   * Reads a varint length prefix first, so several messages can follow one another on one stream.
   */
  public static Device parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }

  public static Device parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }

  public static Device parseFrom(CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }

  public static Device parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() {
    return newBuilder();
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }

  public static Builder newBuilder(Device prototype) {
    // mergeFrom overwrites scalar fields the prototype sets, and appends its repeated fields to
    // the empty lists of a fresh builder.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }

  @Override
  public Builder toBuilder() {
    // The default instance has only default values, so a fresh builder is already equal to it and
    // merging would be wasted work.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  /**
   * A builder with a parent informs that parent of changes, so a nested builder keeps its
   * enclosing builder up to date.
   */
  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }

  /**
   * Protobuf type {@code pelcotools.Device}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      DeviceOrBuilder {

    /**
     * Same String-or-ByteString scheme as the message fields; the empty string is the proto3
     * default.
     */
    private Object id_ = "";

    private Object ip_ = "";

    private Object name_ = "";

    private Object dateAdded_ = "";

    private Object mac_ = "";

    private Object model_ = "";

    private Object serial_ = "";

    private Object siteDeviceId_ = "";

    private Object siteId_ = "";
    private boolean locallyDiscovered_ ;

    /**
     * The shared empty list is immutable; the set bit in bitField0_ means the builder already
     * holds its own mutable copy it may change.
     */
    private java.util.List<DataSource> source_ =
      java.util.Collections.emptyList();
    /**
     * Lazily created; once set it owns the repeated values, and source_ is ignored from then on.
     */
    private RepeatedFieldBuilderV3<
        DataSource, DataSource.Builder, DataSourceOrBuilder> sourceBuilder_;

    private int state_ = 0;

    private int type_ = 0;

    private Object username_ = "";

    private Object vendor_ = "";

    private Object version_ = "";

    private Object webappUrl_ = "";

    private Object driverId_ = "";

    private Object driverData_ = "";

    /**
     * null means the wrapper field is unset, which differs from a wrapper holding false or zero.
     */
    private BoolValue authorized_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder> authorizedBuilder_;

    private BoolValue commissioned_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder> commissionedBuilder_;

    private BoolValue siteAuthorized_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder> siteAuthorizedBuilder_;

    private BoolValue idInconsistent_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder> idInconsistentBuilder_;

    private int siteState_ = 0;

    private Int32Value port_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        Int32Value, Int32Value.Builder, Int32ValueOrBuilder> portBuilder_;

    /**
     * Repeated ints with no field builder; bit 0x02000000 of bitField0_ marks the list as mutable
     * and owned by this builder.
     */
    private java.util.List<Integer> status_ =
      java.util.Collections.emptyList();

    private java.util.List<Integer> siteStatus_ =
      java.util.Collections.emptyList();

    private java.util.List<AccessPoint> accessPoint_ =
      java.util.Collections.emptyList();
    private RepeatedFieldBuilderV3<
        AccessPoint, AccessPoint.Builder, AccessPointOrBuilder> accessPointBuilder_;

    private java.util.List<AlarmInput> alarm_ =
      java.util.Collections.emptyList();
    private RepeatedFieldBuilderV3<
        AlarmInput, AlarmInput.Builder, AlarmInputOrBuilder> alarmBuilder_;

    private java.util.List<RelayOutput> relay_ =
      java.util.Collections.emptyList();
    private RepeatedFieldBuilderV3<
        RelayOutput, RelayOutput.Builder, RelayOutputOrBuilder> relayBuilder_;

    private StringValue hostname_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        StringValue, StringValue.Builder, StringValueOrBuilder> hostnameBuilder_;

    private BoolValue siteAllowsDelete_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        BoolValue, BoolValue.Builder, BoolValueOrBuilder> siteAllowsDeleteBuilder_;

    private java.util.List<DeviceLicense> licenses_ =
      java.util.Collections.emptyList();
    private RepeatedFieldBuilderV3<
        DeviceLicense, DeviceLicense.Builder, DeviceLicenseOrBuilder> licensesBuilder_;

    private java.util.List<Integer> initializationStatusReason_ =
      java.util.Collections.emptyList();
    /**
     * Ownership bits for repeated fields: bitField0_ covers source through relay, and bitField1_
     * bit 0x1 covers licenses while 0x2 covers initializationStatusReason.
     */
    private int bitField0_;

    private int bitField1_;

    public static final Descriptors.Descriptor
    getDescriptor() {
      return MeldavikToolsProto.internal_static_pelcotools_Device_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MeldavikToolsProto.internal_static_pelcotools_Device_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Device.class, Builder.class);
    }

    // Construct using com.meldavik.vms.pelcotools.grpc.Device.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * With alwaysUseFieldBuilders set, the repeated-field builders are created at once instead of
     * on first use.
     */
    private void maybeForceBuilderInitialization() {
      if (Device.alwaysUseFieldBuilders) {
        getSourceFieldBuilder();
        getAccessPointFieldBuilder();
        getAlarmFieldBuilder();
        getRelayFieldBuilder();
        getLicensesFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      id_ = "";

      ip_ = "";

      name_ = "";

      dateAdded_ = "";

      mac_ = "";

      model_ = "";

      serial_ = "";

      siteDeviceId_ = "";

      siteId_ = "";

      locallyDiscovered_ = false;

      // Once a field builder exists it owns the data, so it must be cleared itself; resetting only
      // the list would leave its contents in place.
      if (sourceBuilder_ == null) {
        source_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000400);
      } else {
        sourceBuilder_.clear();
      }
      state_ = 0;

      type_ = 0;

      username_ = "";

      vendor_ = "";

      version_ = "";

      webappUrl_ = "";

      driverId_ = "";

      driverData_ = "";

      // The single-field builder is dropped instead of cleared, so later reads fall back to the
      // null field and the field is unset again.
      if (authorizedBuilder_ == null) {
        authorized_ = null;
      } else {
        authorized_ = null;
        authorizedBuilder_ = null;
      }
      if (commissionedBuilder_ == null) {
        commissioned_ = null;
      } else {
        commissioned_ = null;
        commissionedBuilder_ = null;
      }
      if (siteAuthorizedBuilder_ == null) {
        siteAuthorized_ = null;
      } else {
        siteAuthorized_ = null;
        siteAuthorizedBuilder_ = null;
      }
      if (idInconsistentBuilder_ == null) {
        idInconsistent_ = null;
      } else {
        idInconsistent_ = null;
        idInconsistentBuilder_ = null;
      }
      siteState_ = 0;

      if (portBuilder_ == null) {
        port_ = null;
      } else {
        port_ = null;
        portBuilder_ = null;
      }
      // The ownership bit is cleared along with the list, so the next add copies into a new
      // mutable list instead of writing into the shared empty one.
      status_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x02000000);
      siteStatus_ = java.util.Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x04000000);
      if (accessPointBuilder_ == null) {
        accessPoint_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x08000000);
      } else {
        accessPointBuilder_.clear();
      }
      if (alarmBuilder_ == null) {
        alarm_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x10000000);
      } else {
        alarmBuilder_.clear();
      }
      if (relayBuilder_ == null) {
        relay_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x20000000);
      } else {
        relayBuilder_.clear();
      }
      if (hostnameBuilder_ == null) {
        hostname_ = null;
      } else {
        hostname_ = null;
        hostnameBuilder_ = null;
      }
      if (siteAllowsDeleteBuilder_ == null) {
        siteAllowsDelete_ = null;
      } else {
        siteAllowsDelete_ = null;
        siteAllowsDeleteBuilder_ = null;
      }
      if (licensesBuilder_ == null) {
        licenses_ = java.util.Collections.emptyList();
        bitField1_ = (bitField1_ & ~0x00000001);
      } else {
        licensesBuilder_.clear();
      }
      initializationStatusReason_ = java.util.Collections.emptyList();
      bitField1_ = (bitField1_ & ~0x00000002);
      return this;
    }

    @Override
    public Descriptors.Descriptor
    getDescriptorForType() {
      return MeldavikToolsProto.internal_static_pelcotools_Device_descriptor;
    }

    @Override
    public Device getDefaultInstanceForType() {
      return Device.getDefaultInstance();
    }

    @Override
    public Device build() {
      Device result = buildPartial();
      // This is only a check; build() adds nothing else on top of buildPartial().
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public Device buildPartial() {
      // Fields are copied across by reference, so the result shares string and list objects with
      // the builder.
      Device result = new Device(this);
      int from_bitField0_ = bitField0_;
      int from_bitField1_ = bitField1_;
      int to_bitField0_ = 0;
      result.id_ = id_;
      result.ip_ = ip_;
      result.name_ = name_;
      result.dateAdded_ = dateAdded_;
      result.mac_ = mac_;
      result.model_ = model_;
      result.serial_ = serial_;
      result.siteDeviceId_ = siteDeviceId_;
      result.siteId_ = siteId_;
      result.locallyDiscovered_ = locallyDiscovered_;
      if (sourceBuilder_ == null) {
        // The list handed to the message is made read-only, and dropping the ownership bit makes
        // the builder copy before any later change, so the built message never changes.
        if (((bitField0_ & 0x00000400) == 0x00000400)) {
          source_ = java.util.Collections.unmodifiableList(source_);
          bitField0_ = (bitField0_ & ~0x00000400);
        }
        result.source_ = source_;
      } else {
        result.source_ = sourceBuilder_.build();
      }
      result.state_ = state_;
      result.type_ = type_;
      result.username_ = username_;
      result.vendor_ = vendor_;
      result.version_ = version_;
      result.webappUrl_ = webappUrl_;
      result.driverId_ = driverId_;
      result.driverData_ = driverData_;
      if (authorizedBuilder_ == null) {
        result.authorized_ = authorized_;
      } else {
        result.authorized_ = authorizedBuilder_.build();
      }
      if (commissionedBuilder_ == null) {
        result.commissioned_ = commissioned_;
      } else {
        result.commissioned_ = commissionedBuilder_.build();
      }
      if (siteAuthorizedBuilder_ == null) {
        result.siteAuthorized_ = siteAuthorized_;
      } else {
        result.siteAuthorized_ = siteAuthorizedBuilder_.build();
      }
      if (idInconsistentBuilder_ == null) {
        result.idInconsistent_ = idInconsistent_;
      } else {
        result.idInconsistent_ = idInconsistentBuilder_.build();
      }
      result.siteState_ = siteState_;
      if (portBuilder_ == null) {
        result.port_ = port_;
      } else {
        result.port_ = portBuilder_.build();
      }
      // status_ and siteStatus_ have no field builders, so only the wrap-and-release path applies
      // to them.
      if (((bitField0_ & 0x02000000) == 0x02000000)) {
        status_ = java.util.Collections.unmodifiableList(status_);
        bitField0_ = (bitField0_ & ~0x02000000);
      }
      result.status_ = status_;
      if (((bitField0_ & 0x04000000) == 0x04000000)) {
        siteStatus_ = java.util.Collections.unmodifiableList(siteStatus_);
        bitField0_ = (bitField0_ & ~0x04000000);
      }
      result.siteStatus_ = siteStatus_;
      if (accessPointBuilder_ == null) {
        if (((bitField0_ & 0x08000000) == 0x08000000)) {
          accessPoint_ = java.util.Collections.unmodifiableList(accessPoint_);
          bitField0_ = (bitField0_ & ~0x08000000);
        }
        result.accessPoint_ = accessPoint_;
      } else {
        result.accessPoint_ = accessPointBuilder_.build();
      }
      if (alarmBuilder_ == null) {
        if (((bitField0_ & 0x10000000) == 0x10000000)) {
          alarm_ = java.util.Collections.unmodifiableList(alarm_);
          bitField0_ = (bitField0_ & ~0x10000000);
        }
        result.alarm_ = alarm_;
      } else {
        result.alarm_ = alarmBuilder_.build();
      }
      if (relayBuilder_ == null) {
        if (((bitField0_ & 0x20000000) == 0x20000000)) {
          relay_ = java.util.Collections.unmodifiableList(relay_);
          bitField0_ = (bitField0_ & ~0x20000000);
        }
        result.relay_ = relay_;
      } else {
        result.relay_ = relayBuilder_.build();
      }
      if (hostnameBuilder_ == null) {
        result.hostname_ = hostname_;
      } else {
        result.hostname_ = hostnameBuilder_.build();
      }
      if (siteAllowsDeleteBuilder_ == null) {
        result.siteAllowsDelete_ = siteAllowsDelete_;
      } else {
        result.siteAllowsDelete_ = siteAllowsDeleteBuilder_.build();
      }
      if (licensesBuilder_ == null) {
        if (((bitField1_ & 0x00000001) == 0x00000001)) {
          licenses_ = java.util.Collections.unmodifiableList(licenses_);
          bitField1_ = (bitField1_ & ~0x00000001);
        }
        result.licenses_ = licenses_;
      } else {
        result.licenses_ = licensesBuilder_.build();
      }
      if (((bitField1_ & 0x00000002) == 0x00000002)) {
        initializationStatusReason_ = java.util.Collections.unmodifiableList(initializationStatusReason_);
        bitField1_ = (bitField1_ & ~0x00000002);
      }
      result.initializationStatusReason_ = initializationStatusReason_;
      // to_bitField0_ is never changed above, so the result's presence mask always stays zero.
      result.bitField0_ = to_bitField0_;
      // onBuilt() lets the base builder record that a message was built, so a later change
      // notifies the parent builder again.
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    /**
     * A Device goes to the typed merge by field; any other Message type falls to the reflective
     * merge of the base class, which matches fields by descriptor.
     */
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof Device) {
        return mergeFrom((Device)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

  }
}
