package com.meldavik.vms.pelcotools.grpc;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.StringValue;
import java.util.List;

public final class Device extends GeneratedMessageV3 implements DeviceOrBuilder {

  public enum Status
      implements ProtocolMessageEnum {
    UNKNOWN_STATUS(0),
    UNAUTHENTICATED(1),
    INITIALIZING(2),
    ID_INCONSISTENT(3),
    NSM_MANAGER(4),
    NSM_MEMBER(5),
    IP_INCONSISTENT(6),
    AUTH_EXPIRED(7),
    USER_REQUIRED(8),
    FAILED_TO_INITIALIZE(9),
    UNRECOGNIZED(-1),
    ;

    public static final int UNKNOWN_STATUS_VALUE = 0;
    public static final int UNAUTHENTICATED_VALUE = 1;
    public static final int INITIALIZING_VALUE = 2;
    public static final int ID_INCONSISTENT_VALUE = 3;
    public static final int NSM_MANAGER_VALUE = 4;
    public static final int NSM_MEMBER_VALUE = 5;
    public static final int IP_INCONSISTENT_VALUE = 6;
    public static final int AUTH_EXPIRED_VALUE = 7;
    public static final int USER_REQUIRED_VALUE = 8;
    public static final int FAILED_TO_INITIALIZE_VALUE = 9;


    /**
     * UNRECOGNIZED stands for a wire number outside the known set, so it has no number of its own;
     * callers holding one must use the raw int accessor (such as getStatusValue) instead of
     * calling this.
     */
    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static Status valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null, not UNRECOGNIZED, for unknown numbers, so callers must handle null themselves;
     * getters in this class map null to UNRECOGNIZED.
     */
    public static Status forNumber(int value) {
      switch (value) {
        case 0: return UNKNOWN_STATUS;
        case 1: return UNAUTHENTICATED;
        case 2: return INITIALIZING;
        case 3: return ID_INCONSISTENT;
        case 4: return NSM_MANAGER;
        case 5: return NSM_MEMBER;
        case 6: return IP_INCONSISTENT;
        case 7: return AUTH_EXPIRED;
        case 8: return USER_REQUIRED;
        case 9: return FAILED_TO_INITIALIZE;
        // Negative numbers also land here, including -1, so forNumber never returns UNRECOGNIZED.
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<Status>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * Lets the protobuf runtime resolve wire numbers to constants without reflection; it delegates
     * to forNumber and so also yields null for unknown numbers.
     */
    private static final Internal.EnumLiteMap<
        Status> internalValueMap =
          new Internal.EnumLiteMap<Status>() {
            @Override
            public Status findValueByNumber(int number) {
              return Status.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Uses ordinal() as the index into the descriptor's values, so constant declaration order
      // must match the .proto order. For UNRECOGNIZED, the last ordinal, this index is past the
      // declared values and the get call throws.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Nested enums are looked up by position in the message descriptor, so this index must stay
      // in step with the declaration order of enums in the .proto file; reordering them there
      // silently binds this class to another enum's descriptor.
      return Device.getDescriptor().getEnumTypes().get(2);
    }

    /**
     * Cached once because values() builds a fresh array on every call.
     */
    private static final Status[] VALUES = values();

    public static Status valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // An index of -1 marks a descriptor that belongs to no declared value; it maps to
      // UNRECOGNIZED instead of indexing VALUES, which would throw.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // Index comes from the descriptor, not from the wire number, so this also relies on
      // constants being declared in .proto order.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private Status(int value) {
      this.value = value;
    }
  }

  public enum InitializationStatusReason
      implements ProtocolMessageEnum {
    UNKNOWN_REASON(0),
    CONNECT_FAILED(1),
    NO_RESPONSE(2),
    NOT_SUPPORTED(3),
    SERVER_OFFLINE(4),
    SOAP_FAULT(5),
    TIMED_OUT(6),
    UNRECOGNIZED(-1),
    ;

    public static final int UNKNOWN_REASON_VALUE = 0;
    public static final int CONNECT_FAILED_VALUE = 1;
    public static final int NO_RESPONSE_VALUE = 2;
    public static final int NOT_SUPPORTED_VALUE = 3;
    public static final int SERVER_OFFLINE_VALUE = 4;
    public static final int SOAP_FAULT_VALUE = 5;
    public static final int TIMED_OUT_VALUE = 6;


    public final int getNumber() {
      if (this == UNRECOGNIZED) {
        throw new java.lang.IllegalArgumentException(
            "Can't get the number of an unknown enum value.");
      }
      return value;
    }

    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static InitializationStatusReason valueOf(int value) {
      return forNumber(value);
    }

    public static InitializationStatusReason forNumber(int value) {
      switch (value) {
        case 0: return UNKNOWN_REASON;
        case 1: return CONNECT_FAILED;
        case 2: return NO_RESPONSE;
        case 3: return NOT_SUPPORTED;
        case 4: return SERVER_OFFLINE;
        case 5: return SOAP_FAULT;
        case 6: return TIMED_OUT;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<InitializationStatusReason>
        internalGetValueMap() {
      return internalValueMap;
    }
    private static final Internal.EnumLiteMap<
        InitializationStatusReason> internalValueMap =
          new Internal.EnumLiteMap<InitializationStatusReason>() {
            @Override
            public InitializationStatusReason findValueByNumber(int number) {
              return InitializationStatusReason.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Same positional rule as for Status: index 3 must match this enum's place among the
      // message's nested enum types, or descriptor lookups return the wrong type.
      return Device.getDescriptor().getEnumTypes().get(3);
    }

    private static final InitializationStatusReason[] VALUES = values();

    public static InitializationStatusReason valueOf(
        Descriptors.EnumValueDescriptor desc) {
      if (desc.getType() != getDescriptor()) {
        throw new IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private InitializationStatusReason(int value) {
      this.value = value;
    }
  }

  /**
   * Holds either a String or a UTF-8 ByteString, whichever was last asked for; each accessor
   * converts on demand and caches the result back. volatile ensures a racing thread sees a whole
   * reference, and a race only repeats the conversion, since both forms hold the same text.
   */
  private volatile Object id_;
  @Override
  public String getId() {
    Object ref = id_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      // toStringUtf8 replaces malformed byte sequences instead of throwing, so a field parsed from
      // bad bytes still yields a String, but converting it back may not reproduce the original
      // bytes.
      String s = bs.toStringUtf8();
      // Caching the decoded String means later getId calls skip decoding; a later getIdBytes call
      // re-encodes it and swaps the cache back to bytes.
      id_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getIdBytes() {
    Object ref = id_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      // Swaps the cached form to bytes; alternating calls to getId and getIdBytes convert every
      // time.
      id_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object ip_;
  @Override
  public String getIp() {
    Object ref = ip_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      ip_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getIpBytes() {
    Object ref = ip_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      ip_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object name_;
  @Override
  public String getName() {
    Object ref = name_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      name_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getNameBytes() {
    Object ref = name_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      name_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object dateAdded_;
  @Override
  public String getDateAdded() {
    Object ref = dateAdded_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      dateAdded_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getDateAddedBytes() {
    Object ref = dateAdded_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      dateAdded_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object mac_;
  @Override
  public String getMac() {
    Object ref = mac_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      mac_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getMacBytes() {
    Object ref = mac_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      mac_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object model_;
  @Override
  public String getModel() {
    Object ref = model_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      model_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getModelBytes() {
    Object ref = model_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      model_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object serial_;
  @Override
  public String getSerial() {
    Object ref = serial_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      serial_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getSerialBytes() {
    Object ref = serial_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      serial_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object siteDeviceId_;
  @Override
  public String getSiteDeviceId() {
    Object ref = siteDeviceId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      siteDeviceId_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getSiteDeviceIdBytes() {
    Object ref = siteDeviceId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      siteDeviceId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object siteId_;
  @Override
  public String getSiteId() {
    Object ref = siteId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      siteId_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getSiteIdBytes() {
    Object ref = siteId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      siteId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private boolean locallyDiscovered_;
  @Override
  public boolean getLocallyDiscovered() {
    return locallyDiscovered_;
  }

  /**
   * Element getters index straight into this list, so an out-of-range index throws
   * IndexOutOfBoundsException instead of returning a default.
   */
  private List<DataSource> source_;
  @Override
  public List<DataSource> getSourceList() {
    return source_;
  }
  @Override
  public List<? extends DataSourceOrBuilder> 
      getSourceOrBuilderList() {
    // The same list serves as both the message and the OrBuilder view, because each DataSource is
    // also a DataSourceOrBuilder.
    return source_;
  }
  @Override
  public int getSourceCount() {
    return source_.size();
  }
  @Override
  public DataSource getSource(int index) {
    return source_.get(index);
  }
  @Override
  public DataSourceOrBuilder getSourceOrBuilder(
      int index) {
    return source_.get(index);
  }

  private int state_;
  @Override
  public int getStateValue() {
    // Returns the number exactly as stored, including ones State does not declare; use this when
    // the value must be passed on unchanged.
    return state_;
  }
  @Override
  public State getState() {
    // The raw int is kept so values added to the enum after this code was built survive a round
    // trip; only this typed view collapses them to UNRECOGNIZED.
    @SuppressWarnings("deprecation")
    State result = State.valueOf(state_);
    return result == null ? State.UNRECOGNIZED : result;
  }

  private int type_;
  @Override
  public int getTypeValue() {
    return type_;
  }
  @Override
  public Type getType() {
    @SuppressWarnings("deprecation")
    Type result = Type.valueOf(type_);
    return result == null ? Type.UNRECOGNIZED : result;
  }

  private volatile Object username_;
  @Override
  public String getUsername() {
    Object ref = username_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      username_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getUsernameBytes() {
    Object ref = username_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      username_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object vendor_;
  @Override
  public String getVendor() {
    Object ref = vendor_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      vendor_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getVendorBytes() {
    Object ref = vendor_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      vendor_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object version_;
  @Override
  public String getVersion() {
    Object ref = version_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      version_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getVersionBytes() {
    Object ref = version_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      version_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object webappUrl_;
  @Override
  public String getWebappUrl() {
    Object ref = webappUrl_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      webappUrl_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getWebappUrlBytes() {
    Object ref = webappUrl_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      webappUrl_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object driverId_;
  @Override
  public String getDriverId() {
    Object ref = driverId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      driverId_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getDriverIdBytes() {
    Object ref = driverId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      driverId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private volatile Object driverData_;
  @Override
  public String getDriverData() {
    Object ref = driverData_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      driverData_ = s;
      return s;
    }
  }
  @Override
  public ByteString
      getDriverDataBytes() {
    Object ref = driverData_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8((String) ref);
      driverData_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  /**
   * null means the wrapper field was never set. This is how a set false is told apart from an
   * unset field, which a plain bool cannot do.
   */
  private BoolValue authorized_;
  @Override
  public boolean hasAuthorized() {
    return authorized_ != null;
  }
  @Override
  public BoolValue getAuthorized() {
    // Never returns null: an unset field reads as the default BoolValue, whose value is false, so
    // check hasAuthorized first when unset must differ from false.
    return authorized_ == null ? BoolValue.getDefaultInstance() : authorized_;
  }
  @Override
  public BoolValueOrBuilder getAuthorizedOrBuilder() {
    return getAuthorized();
  }

  private BoolValue commissioned_;
  @Override
  public boolean hasCommissioned() {
    return commissioned_ != null;
  }
  @Override
  public BoolValue getCommissioned() {
    return commissioned_ == null ? BoolValue.getDefaultInstance() : commissioned_;
  }
  @Override
  public BoolValueOrBuilder getCommissionedOrBuilder() {
    return getCommissioned();
  }

  private BoolValue siteAuthorized_;
  @Override
  public boolean hasSiteAuthorized() {
    return siteAuthorized_ != null;
  }
  @Override
  public BoolValue getSiteAuthorized() {
    return siteAuthorized_ == null ? BoolValue.getDefaultInstance() : siteAuthorized_;
  }
  @Override
  public BoolValueOrBuilder getSiteAuthorizedOrBuilder() {
    return getSiteAuthorized();
  }

  private BoolValue idInconsistent_;
  @Override
  public boolean hasIdInconsistent() {
    return idInconsistent_ != null;
  }
  @Override
  public BoolValue getIdInconsistent() {
    return idInconsistent_ == null ? BoolValue.getDefaultInstance() : idInconsistent_;
  }
  @Override
  public BoolValueOrBuilder getIdInconsistentOrBuilder() {
    return getIdInconsistent();
  }

  private int siteState_;
  @Override
  public int getSiteStateValue() {
    return siteState_;
  }
  /**
   * Reuses the State enum, so the same unknown-number handling as getState applies to site state.
   */
  @Override
  public State getSiteState() {
    @SuppressWarnings("deprecation")
    State result = State.valueOf(siteState_);
    return result == null ? State.UNRECOGNIZED : result;
  }

  private Int32Value port_;
  @Override
  public boolean hasPort() {
    return port_ != null;
  }
  @Override
  public Int32Value getPort() {
    // An unset port reads as the default Int32Value, whose value is 0; hasPort is the only way to
    // tell that apart from an explicit 0.
    return port_ == null ? Int32Value.getDefaultInstance() : port_;
  }
  @Override
  public Int32ValueOrBuilder getPortOrBuilder() {
    return getPort();
  }

  /**
   * Repeated enums are stored as raw ints so unknown numbers are kept; the typed views convert
   * each element on every read.
   */
  private List<Integer> status_;
  private static final Internal.ListAdapter.Converter<
      Integer, Status> status_converter_ =
          new Internal.ListAdapter.Converter<
              Integer, Status>() {
            @Override
            public Status convert(Integer from) {
              @SuppressWarnings("deprecation")
              Status result = Status.valueOf(from);
              // Unknown numbers become UNRECOGNIZED here, so getStatusList can contain
              // UNRECOGNIZED entries, and calling getNumber on one of them throws.
              return result == null ? Status.UNRECOGNIZED : result;
            }
          };
  @Override
  public List<Status> getStatusList() {
    // Returns a view backed by status_, not a copy, so each access converts again; callers that
    // need the ints unchanged should use getStatusValueList.
    return new Internal.ListAdapter<
        Integer, Status>(status_, status_converter_);
  }
  @Override
  public int getStatusCount() {
    return status_.size();
  }
  @Override
  public Status getStatus(int index) {
    return status_converter_.convert(status_.get(index));
  }
  @Override
  public List<Integer>
  getStatusValueList() {
    return status_;
  }
  @Override
  public int getStatusValue(int index) {
    return status_.get(index);
  }
  /**
   * Holds the byte size of the packed status list, computed when serializing so the length prefix
   * does not have to be recomputed.
   */
  private int statusMemoizedSerializedSize;

  /**
   * Field numbers are part of the wire format; changing one breaks compatibility with data and
   * peers that use the existing number.
   */
  public static final int SITE_STATUS_FIELD_NUMBER = 26;
  private List<Integer> siteStatus_;
  private static final Internal.ListAdapter.Converter<
      Integer, Status> siteStatus_converter_ =
          new Internal.ListAdapter.Converter<
              Integer, Status>() {
            @Override
            public Status convert(Integer from) {
              @SuppressWarnings("deprecation")
              Status result = Status.valueOf(from);
              return result == null ? Status.UNRECOGNIZED : result;
            }
          };
  @Override
  public List<Status> getSiteStatusList() {
    return new Internal.ListAdapter<
        Integer, Status>(siteStatus_, siteStatus_converter_);
  }
  @Override
  public int getSiteStatusCount() {
    return siteStatus_.size();
  }
  @Override
  public Status getSiteStatus(int index) {
    return siteStatus_converter_.convert(siteStatus_.get(index));
  }
  @Override
  public List<Integer>
  getSiteStatusValueList() {
    return siteStatus_;
  }
  @Override
  public int getSiteStatusValue(int index) {
    return siteStatus_.get(index);
  }
  /**
   * Size memo for the packed site status list, used in the same way as
   * statusMemoizedSerializedSize.
   */
  private int siteStatusMemoizedSerializedSize;

  public static final int ACCESS_POINT_FIELD_NUMBER = 31;
  private List<AccessPoint> accessPoint_;
  @Override
  public List<AccessPoint> getAccessPointList() {
    return accessPoint_;
  }
  @Override
  public List<? extends AccessPointOrBuilder> 
      getAccessPointOrBuilderList() {
    return accessPoint_;
  }
  @Override
  public int getAccessPointCount() {
    return accessPoint_.size();
  }
  @Override
  public AccessPoint getAccessPoint(int index) {
    return accessPoint_.get(index);
  }
  @Override
  public AccessPointOrBuilder getAccessPointOrBuilder(
      int index) {
    return accessPoint_.get(index);
  }

  public static final int ALARM_FIELD_NUMBER = 27;
  private List<AlarmInput> alarm_;
  @Override
  public List<AlarmInput> getAlarmList() {
    return alarm_;
  }
  @Override
  public List<? extends AlarmInputOrBuilder> 
      getAlarmOrBuilderList() {
    return alarm_;
  }
  @Override
  public int getAlarmCount() {
    return alarm_.size();
  }
  @Override
  public AlarmInput getAlarm(int index) {
    return alarm_.get(index);
  }
  @Override
  public AlarmInputOrBuilder getAlarmOrBuilder(
      int index) {
    return alarm_.get(index);
  }

  public static final int RELAY_FIELD_NUMBER = 28;
  private List<RelayOutput> relay_;
  @Override
  public List<RelayOutput> getRelayList() {
    return relay_;
  }
  @Override
  public List<? extends RelayOutputOrBuilder> 
      getRelayOrBuilderList() {
    return relay_;
  }
  @Override
  public int getRelayCount() {
    return relay_.size();
  }
  @Override
  public RelayOutput getRelay(int index) {
    return relay_.get(index);
  }
  @Override
  public RelayOutputOrBuilder getRelayOrBuilder(
      int index) {
    return relay_.get(index);
  }

  public static final int HOSTNAME_FIELD_NUMBER = 30;
  private StringValue hostname_;
  @Override
  public boolean hasHostname() {
    return hostname_ != null;
  }

  public static final int SITE_ALLOWS_DELETE_FIELD_NUMBER = 32;
  private BoolValue siteAllowsDelete_;

  public static final int LICENSES_FIELD_NUMBER = 33;
  private List<DeviceLicense> licenses_;

  public static final int INITIALIZATION_STATUS_REASON_FIELD_NUMBER = 34;
  /**
   * Stored as raw ints like status_, so reason numbers not declared in InitializationStatusReason
   * are kept as they arrive.
   */
  private List<Integer> initializationStatusReason_;

}
