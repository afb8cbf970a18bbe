/*
 * Defines the immutable protobuf message for one change record. It holds a change kind (Add,
 * Update or Delete, field 1), a string id (field 2) and a oneof payload: exactly one of four
 * messages, field numbers 7 to 10, or none. The payload is kept in one Object slot, msgChange_,
 * paired with msgChangeCase_, which records the active field number. Bytes are read through PARSER
 * into the stream constructor and written by writeTo, with sizes cached by getSerializedSize. The
 * nested Builder keeps the same pair of fields and can hand the active payload to a lazily created
 * SingleFieldBuilderV3; buildPartial copies everything into a new message.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * <pre>
 * A change tagged with the type of change (add, update or delete) and
 * carrying one of a config setting, device, site or file info.
 * </pre>
 *
 * Protobuf type {@code pelcotools.Change}
 */
public  final class Change extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:pelcotools.Change)
    ChangeOrBuilder {
private static final long serialVersionUID = 0L;
  // Use Change.newBuilder() to construct.
  private Change(GeneratedMessageV3.Builder<?> builder) {
    // The base state is taken from the builder here, and buildPartial assigns type_, msgId_ and
    // the oneof pair right after this returns.
    super(builder);
  }
  private Change() {
    // These defaults (type number 0, which is Add, an empty id and no payload, since
    // msgChangeCase_ starts at 0) give DEFAULT_INSTANCE its value and are the starting point for
    // parsing.
    type_ = 0;
    msgId_ = "";
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Always returns the shared empty set, so this message never reports unknown fields; the
    // parsing constructor skips unrecognized tags instead of collecting them.
    return UnknownFieldSet.getDefaultInstance();
  }
  private Change(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Runs the no-arg constructor first, so any field absent from the input keeps its default
    // value.
    this();
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // Each tag is (field number << 3) | wire type; readTag returns 0 at the end of the input,
        // which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // skipField discards a field this message does not know and returns false on an
            // end-group tag, which also stops the loop.
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
          // 8 = (1 << 3) | 0: field 1 as a varint. The raw number is stored unchecked, so an input
          // value of 5 is kept and getType later reports UNRECOGNIZED.
          case 8: {
            int rawValue = input.readEnum();

            type_ = rawValue;
            break;
          }
          // 18 = (2 << 3) | 2: field 2, length-delimited; the read throws
          // InvalidProtocolBufferException if the bytes are not valid UTF-8.
          case 18: {
            String s = input.readStringRequireUtf8();

            msgId_ = s;
            break;
          }
          // 58 = (7 << 3) | 2: field 7. If config is already the active case, the new bytes are
          // merged into it, so two config entries in one input combine; if another alternative was
          // active, it is replaced.
          case 58: {
            ConfigSetting.Builder subBuilder = null;
            if (msgChangeCase_ == 7) {
              subBuilder = ((ConfigSetting) msgChange_).toBuilder();
            }
            msgChange_ =
                input.readMessage(ConfigSetting.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((ConfigSetting) msgChange_);
              msgChange_ = subBuilder.buildPartial();
            }
            // The case is set only after readMessage succeeds, so a failed read leaves
            // msgChangeCase_ as it was.
            msgChangeCase_ = 7;
            break;
          }
          // 66 = (8 << 3) | 2: field 8, device; repeated occurrences merge and another active
          // alternative is replaced, as for config.
          case 66: {
            Device.Builder subBuilder = null;
            if (msgChangeCase_ == 8) {
              subBuilder = ((Device) msgChange_).toBuilder();
            }
            msgChange_ =
                input.readMessage(Device.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((Device) msgChange_);
              msgChange_ = subBuilder.buildPartial();
            }
            msgChangeCase_ = 8;
            break;
          }
          // 74 = (9 << 3) | 2: field 9, site, following the same merge-or-replace rule.
          case 74: {
            Site.Builder subBuilder = null;
            if (msgChangeCase_ == 9) {
              subBuilder = ((Site) msgChange_).toBuilder();
            }
            msgChange_ =
                input.readMessage(Site.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((Site) msgChange_);
              msgChange_ = subBuilder.buildPartial();
            }
            msgChangeCase_ = 9;
            break;
          }
          // 82 = (10 << 3) | 2: field 10, file info, following the same merge-or-replace rule.
          case 82: {
            FileInfo.Builder subBuilder = null;
            if (msgChangeCase_ == 10) {
              subBuilder = ((FileInfo) msgChange_).toBuilder();
            }
            msgChange_ =
                input.readMessage(FileInfo.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom((FileInfo) msgChange_);
              msgChange_ = subBuilder.buildPartial();
            }
            msgChangeCase_ = 10;
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaches the partly filled message, so a caller such as Builder.mergeFrom can keep the
      // fields read before the error.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Any other I/O failure is wrapped into an InvalidProtocolBufferException that carries the
      // same partial message.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs whether parsing finished or failed, so even a partial message is returned in its
      // final form.
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor lives in MeldavikToolsProto; reflection and Type.getDescriptor both start
    // from it.
    return MeldavikToolsProto.internal_static_pelcotools_Change_descriptor;
  }

  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table drives reflective get and set by field descriptor; its accessors are set
    // up on first use and reused after that.
    return MeldavikToolsProto.internal_static_pelcotools_Change_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Change.class, Change.Builder.class);
  }

  /**
   * Protobuf enum {@code pelcotools.Change.Type}
   */
  public enum Type
      implements ProtocolMessageEnum {
    /**
     * <pre>
     *  Using 0 As the default enum value.
     * </pre>
     *
     * <code>Add = 0;</code>
     */
    Add(0),
    /**
     * <code>Update = 1;</code>
     */
    Update(1),
    /**
     * <code>Delete = 2;</code>
     */
    Delete(2),
    /**
     * UNRECOGNIZED stands for any wire number outside 0 to 2. It has no valid number of its own,
     * and getNumber rejects it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <pre>
     *  Using 0 As the default enum value.
     * </pre>
     *
     * <code>Add = 0;</code>
     */
    public static final int Add_VALUE = 0;
    /**
     * <code>Update = 1;</code>
     */
    public static final int Update_VALUE = 1;
    /**
     * <code>Delete = 2;</code>
     */
    public static final int Delete_VALUE = 2;


    public final int getNumber() {
      // Throws for UNRECOGNIZED, so Builder.setType(UNRECOGNIZED) fails here with
      // IllegalArgumentException.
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
    public static Type valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Only 0, 1 and 2 map to constants. Any other number yields null, which getType in both
     * classes turns into UNRECOGNIZED.
     */
    public static Type forNumber(int value) {
      switch (value) {
        case 0: return Add;
        case 1: return Update;
        case 2: return Delete;
        default: return null;
      }
    }

    public static Internal.EnumLiteMap<Type>
        internalGetValueMap() {
      return internalValueMap;
    }
    /**
     * This map lets protobuf library code resolve numbers to constants without reflection; it
     * defers to forNumber.
     */
    private static final Internal.EnumLiteMap<
        Type> internalValueMap =
          new Internal.EnumLiteMap<Type>() {
            public Type findValueByNumber(int number) {
              return Type.forNumber(number);
            }
          };

    public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
      // Looks up by declaration position, so the order of the constants must match the order of
      // values in the descriptor.
      return getDescriptor().getValues().get(ordinal());
    }
    public final Descriptors.EnumDescriptor
        getDescriptorForType() {
      return getDescriptor();
    }
    public static final Descriptors.EnumDescriptor
        getDescriptor() {
      // Index 0: Type is the first enum nested inside Change in the descriptor.
      return Change.getDescriptor().getEnumTypes().get(0);
    }

    /**
     * Cached once, because values() returns a fresh copy of the array on each call.
     */
    private static final Type[] VALUES = values();

    public static Type valueOf(
        Descriptors.EnumValueDescriptor desc) {
      // A descriptor belonging to some other enum is rejected, not mapped by position.
      if (desc.getType() != getDescriptor()) {
        throw new java.lang.IllegalArgumentException(
          "EnumValueDescriptor is not for this type.");
      }
      // An index of -1 marks a descriptor value that is not declared in the schema, and it maps to
      // UNRECOGNIZED.
      if (desc.getIndex() == -1) {
        return UNRECOGNIZED;
      }
      // The descriptor index is used directly as the position in VALUES, which relies on the
      // declaration order matching the descriptor.
      return VALUES[desc.getIndex()];
    }

    private final int value;

    private Type(int value) {
      this.value = value;
    }

    // @@protoc_insertion_point(enum_scope:pelcotools.Change.Type)
  }

  /**
   * msgChangeCase_ holds the field number of the active payload (7, 8, 9 or 10), or 0 when none is
   * set; msgChange_ holds that payload. Every path in this class writes the two together.
   */
  private int msgChangeCase_ = 0;
  private Object msgChange_;
  /**
   * Each constant's number equals the field number of its oneof member, so
   * forNumber(msgChangeCase_) converts the stored case directly.
   */
  public enum MsgChangeCase
      implements com.google.protobuf.Internal.EnumLite {
    CONFIG(7),
    DEVICE(8),
    SITE(9),
    FILE_INFO(10),
    MSGCHANGE_NOT_SET(0);
    private final int value;
    private MsgChangeCase(int value) {
      this.value = value;
    }
    /**
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static MsgChangeCase valueOf(int value) {
      return forNumber(value);
    }

    /**
     * Returns null for numbers other than 0 and 7 to 10; this class only ever stores those five
     * values.
     */
    public static MsgChangeCase forNumber(int value) {
      switch (value) {
        case 7: return CONFIG;
        case 8: return DEVICE;
        case 9: return SITE;
        case 10: return FILE_INFO;
        case 0: return MSGCHANGE_NOT_SET;
        default: return null;
      }
    }
    public int getNumber() {
      return this.value;
    }
  };
  public MsgChangeCase
  getMsgChangeCase() {
    return MsgChangeCase.forNumber(
        msgChangeCase_);
  }

  public static final int TYPE_FIELD_NUMBER = 1;
  private int type_;
  /**
   * <code>.pelcotools.Change.Type type = 1;</code>
   */
  public int getTypeValue() {
    // Returns the raw stored number, including values that have no Type constant.
    return type_;
  }
  /**
   * <code>.pelcotools.Change.Type type = 1;</code>
   */
  public Type getType() {
    // For example, a raw value of 5 gives null from valueOf, so UNRECOGNIZED is returned instead
    // of null.
    Type result = Type.valueOf(type_);
    return result == null ? Type.UNRECOGNIZED : result;
  }

  public static final int MSG_ID_FIELD_NUMBER = 2;
  /**
   * Holds either a String or a UTF-8 ByteString, whichever was last requested, and converts
   * lazily. It is volatile, so a conversion cached by one thread is visible to others.
   */
  private volatile Object msgId_;
  /**
   * <pre>
   * id of this change message; may be empty
   * </pre>
   *
   * <code>string msg_id = 2;</code>
   */
  public String getMsgId() {
    Object ref = msgId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      // Decodes once and replaces the bytes with the String, so later getMsgId calls skip the
      // decoding.
      String s = bs.toStringUtf8();
      msgId_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * id of this change message; may be empty
   * </pre>
   *
   * <code>string msg_id = 2;</code>
   */
  public ByteString
      getMsgIdBytes() {
    Object ref = msgId_;
    if (ref instanceof String) {
      // Encodes once and caches the bytes; writeTo and getSerializedSize call this, so serializing
      // avoids repeated encoding.
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      msgId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int CONFIG_FIELD_NUMBER = 7;
  /**
   * <code>.pelcotools.ConfigSetting config = 7;</code>
   */
  public ConfigSetting getConfig() {
    // Returns the default ConfigSetting, never null, when another alternative or none is active;
    // use getMsgChangeCase to tell an unset payload from an empty one.
    if (msgChangeCase_ == 7) {
       return (ConfigSetting) msgChange_;
    }
    return ConfigSetting.getDefaultInstance();
  }
  /**
   * <code>.pelcotools.ConfigSetting config = 7;</code>
   */
  public ConfigSettingOrBuilder getConfigOrBuilder() {
    // An immutable message is its own read-only view, so the stored instance is returned as the
    // OrBuilder.
    if (msgChangeCase_ == 7) {
       return (ConfigSetting) msgChange_;
    }
    return ConfigSetting.getDefaultInstance();
  }

  public static final int DEVICE_FIELD_NUMBER = 8;
  /**
   * <code>.pelcotools.Device device = 8;</code>
   */
  public Device getDevice() {
    // Same rule as getConfig: the default Device is returned unless case 8 is active.
    if (msgChangeCase_ == 8) {
       return (Device) msgChange_;
    }
    return Device.getDefaultInstance();
  }
  /**
   * <code>.pelcotools.Device device = 8;</code>
   */
  public DeviceOrBuilder getDeviceOrBuilder() {
    if (msgChangeCase_ == 8) {
       return (Device) msgChange_;
    }
    return Device.getDefaultInstance();
  }

  public static final int SITE_FIELD_NUMBER = 9;
  /**
   * <code>.pelcotools.Site site = 9;</code>
   */
  public Site getSite() {
    // The default Site is returned unless case 9 is active.
    if (msgChangeCase_ == 9) {
       return (Site) msgChange_;
    }
    return Site.getDefaultInstance();
  }
  /**
   * <code>.pelcotools.Site site = 9;</code>
   */
  public SiteOrBuilder getSiteOrBuilder() {
    if (msgChangeCase_ == 9) {
       return (Site) msgChange_;
    }
    return Site.getDefaultInstance();
  }

  public static final int FILE_INFO_FIELD_NUMBER = 10;
  /**
   * <code>.pelcotools.FileInfo file_info = 10;</code>
   */
  public FileInfo getFileInfo() {
    // The default FileInfo is returned unless case 10 is active.
    if (msgChangeCase_ == 10) {
       return (FileInfo) msgChange_;
    }
    return FileInfo.getDefaultInstance();
  }
  /**
   * <code>.pelcotools.FileInfo file_info = 10;</code>
   */
  public FileInfoOrBuilder getFileInfoOrBuilder() {
    if (msgChangeCase_ == 10) {
       return (FileInfo) msgChange_;
    }
    return FileInfo.getDefaultInstance();
  }

  /**
   * -1 means not yet computed, 1 means initialized and 0 means not. Only 1 is ever stored here.
   */
  private byte memoizedIsInitialized = -1;
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // Nothing in this message needs checking, so the result is cached as true and every later call
    // returns true.
    memoizedIsInitialized = 1;
    return true;
  }

  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // A default value is left off the wire: type is written only when it is not Add (0). A change
    // of kind Add with an empty id and no payload serializes to zero bytes.
    if (type_ != Type.Add.getNumber()) {
      output.writeEnum(1, type_);
    }
    // getMsgIdBytes runs first and leaves msgId_ holding the encoded bytes, which writeString then
    // reuses.
    if (!getMsgIdBytes().isEmpty()) {
      GeneratedMessageV3.writeString(output, 2, msgId_);
    }
    // msgChangeCase_ takes one value at a time, so at most one of these four blocks writes a
    // payload.
    if (msgChangeCase_ == 7) {
      output.writeMessage(7, (ConfigSetting) msgChange_);
    }
    if (msgChangeCase_ == 8) {
      output.writeMessage(8, (Device) msgChange_);
    }
    if (msgChangeCase_ == 9) {
      output.writeMessage(9, (Site) msgChange_);
    }
    if (msgChangeCase_ == 10) {
      output.writeMessage(10, (FileInfo) msgChange_);
    }
  }

  public int getSerializedSize() {
    // memoizedSize is -1 until the first call. Caching holds because a built message's fields
    // never change afterwards.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    // For example, Update (1) costs one tag byte plus one varint byte, 2 bytes in total.
    if (type_ != Type.Add.getNumber()) {
      size += CodedOutputStream
        .computeEnumSize(1, type_);
    }
    if (!getMsgIdBytes().isEmpty()) {
      // The cost is tag, length varint and UTF-8 bytes; an id of "abc" takes 1 + 1 + 3 = 5 bytes.
      size += GeneratedMessageV3.computeStringSize(2, msgId_);
    }
    if (msgChangeCase_ == 7) {
      // computeMessageSize counts the tag, the length prefix and the nested message's own
      // serialized size.
      size += CodedOutputStream
        .computeMessageSize(7, (ConfigSetting) msgChange_);
    }
    if (msgChangeCase_ == 8) {
      size += CodedOutputStream
        .computeMessageSize(8, (Device) msgChange_);
    }
    if (msgChangeCase_ == 9) {
      size += CodedOutputStream
        .computeMessageSize(9, (Site) msgChange_);
    }
    if (msgChangeCase_ == 10) {
      size += CodedOutputStream
        .computeMessageSize(10, (FileInfo) msgChange_);
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof Change)) {
      // For a non-Change argument, the outcome is left to the base class comparison.
      return super.equals(obj);
    }
    Change other = (Change) obj;

    boolean result = true;
    // Raw numbers are compared, so two messages holding different unknown type numbers are unequal
    // even though both report UNRECOGNIZED.
    result = result && type_ == other.type_;
    result = result && getMsgId()
        .equals(other.getMsgId());
    // The cases are compared first, so a config payload is never compared against a device
    // payload.
    result = result && getMsgChangeCase().equals(
        other.getMsgChangeCase());
    if (!result) return false;
    // Only the active alternative is compared; with no payload (case 0) the result already decided
    // above stands.
    switch (msgChangeCase_) {
      case 7:
        result = result && getConfig()
            .equals(other.getConfig());
        break;
      case 8:
        result = result && getDevice()
            .equals(other.getDevice());
        break;
      case 9:
        result = result && getSite()
            .equals(other.getSite());
        break;
      case 10:
        result = result && getFileInfo()
            .equals(other.getFileInfo());
        break;
      case 0:
      default:
    }
    return result;
  }

  @Override
  public int hashCode() {
    // 0 means not computed, so a hash that really comes out as 0 is computed again on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Each field adds its field number and then its value, each mixed by a multiplier, and the
    // whole starts from the descriptor's hash, so equal fields under another message type still
    // hash differently.
    int hash = 41;
    hash = (19 * hash) + getDescriptorForType().hashCode();
    hash = (37 * hash) + TYPE_FIELD_NUMBER;
    hash = (53 * hash) + type_;
    hash = (37 * hash) + MSG_ID_FIELD_NUMBER;
    hash = (53 * hash) + getMsgId().hashCode();
    // Only the active alternative contributes, matching the fields compared by equals.
    switch (msgChangeCase_) {
      case 7:
        hash = (37 * hash) + CONFIG_FIELD_NUMBER;
        hash = (53 * hash) + getConfig().hashCode();
        break;
      case 8:
        hash = (37 * hash) + DEVICE_FIELD_NUMBER;
        hash = (53 * hash) + getDevice().hashCode();
        break;
      case 9:
        hash = (37 * hash) + SITE_FIELD_NUMBER;
        hash = (53 * hash) + getSite().hashCode();
        break;
      case 10:
        hash = (37 * hash) + FILE_INFO_FIELD_NUMBER;
        hash = (53 * hash) + getFileInfo().hashCode();
        break;
      case 0:
      default:
    }
    // unknownFields comes from the base class.
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static Change parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    // The ByteString and byte[] overloads go straight to PARSER and throw
    // InvalidProtocolBufferException on malformed input.
    return PARSER.parseFrom(data);
  }
  public static Change parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Change parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static Change parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static Change parseFrom(InputStream input)
      throws IOException {
    // The InputStream and CodedInputStream overloads report parse failures as IOException rather
    // than as the protobuf exception type.
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Change parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static Change parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix and then exactly that many bytes, so several messages can be
    // read one after another from one stream.
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static Change parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static Change parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static Change parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // toBuilder on DEFAULT_INSTANCE skips merging and returns a fresh empty Builder.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(Change prototype) {
    // The builder starts empty and takes the prototype's non-default fields through
    // mergeFrom(Change).
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  public Builder toBuilder() {
    // The identity check avoids merging an instance that holds only defaults.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    // The parent is notified of edits made through this builder when it is nested inside another
    // builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * A change tagged with the type of change (add, update or delete) and
   * carrying one of a config setting, device, site or file info.
   * </pre>
   *
   * Protobuf type {@code pelcotools.Change}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:pelcotools.Change)
      ChangeOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return MeldavikToolsProto.internal_static_pelcotools_Change_descriptor;
    }

    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return MeldavikToolsProto.internal_static_pelcotools_Change_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Change.class, Change.Builder.class);
    }

    // Construct using Change.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (GeneratedMessageV3
              .alwaysUseFieldBuilders) {
      }
    }
    public Builder clear() {
      // super.clear resets the base state, then each field returns to its default: type 0, an
      // empty id and no payload.
      super.clear();
      type_ = 0;

      msgId_ = "";

      msgChangeCase_ = 0;
      msgChange_ = null;
      return this;
    }

    public Descriptors.Descriptor
        getDescriptorForType() {
      return MeldavikToolsProto.internal_static_pelcotools_Change_descriptor;
    }

    public Change getDefaultInstanceForType() {
      return Change.getDefaultInstance();
    }

    public Change build() {
      Change result = buildPartial();
      // isInitialized always returns true for Change, so build behaves like buildPartial here.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    public Change buildPartial() {
      Change result = new Change(this);
      result.type_ = type_;
      result.msgId_ = msgId_;
      // For the active alternative, a nested builder, once created, owns the value and is built;
      // otherwise the stored message is copied by reference. This repeats for cases 8, 9 and 10
      // below.
      if (msgChangeCase_ == 7) {
        if (configBuilder_ == null) {
          result.msgChange_ = msgChange_;
        } else {
          result.msgChange_ = configBuilder_.build();
        }
      }
      if (msgChangeCase_ == 8) {
        if (deviceBuilder_ == null) {
          result.msgChange_ = msgChange_;
        } else {
          result.msgChange_ = deviceBuilder_.build();
        }
      }
      if (msgChangeCase_ == 9) {
        if (siteBuilder_ == null) {
          result.msgChange_ = msgChange_;
        } else {
          result.msgChange_ = siteBuilder_.build();
        }
      }
      if (msgChangeCase_ == 10) {
        if (fileInfoBuilder_ == null) {
          result.msgChange_ = msgChange_;
        } else {
          result.msgChange_ = fileInfoBuilder_.build();
        }
      }
      // The case is copied even when it is 0, so a builder with no payload yields a message with
      // no payload.
      result.msgChangeCase_ = msgChangeCase_;
      // Lets the base builder record that a message has been built from its current state.
      onBuilt();
      return result;
    }

    public Builder clone() {
      return (Builder) super.clone();
    }
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.setField(field, value);
    }
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return (Builder) super.clearField(field);
    }
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return (Builder) super.clearOneof(oneof);
    }
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return (Builder) super.setRepeatedField(field, index, value);
    }
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return (Builder) super.addRepeatedField(field, value);
    }
    public Builder mergeFrom(Message other) {
      // A Change goes to the typed merge below; any other message type is merged reflectively by
      // the base class.
      if (other instanceof Change) {
        return mergeFrom((Change)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(Change other) {
      // The default instance has no non-default fields, so merging it would change nothing.
      if (other == Change.getDefaultInstance()) return this;
      // Only a non-zero type overwrites: merging a message of kind Add (0) into a builder holding
      // Update leaves Update in place.
      if (other.type_ != 0) {
        setTypeValue(other.getTypeValue());
      }
      // An empty id never overwrites an existing one.
      if (!other.getMsgId().isEmpty()) {
        msgId_ = other.msgId_;
        onChanged();
      }
      // A payload of the same alternative is merged field by field through mergeX; a different
      // alternative replaces the current one.
      switch (other.getMsgChangeCase()) {
        case CONFIG: {
          mergeConfig(other.getConfig());
          break;
        }
        case DEVICE: {
          mergeDevice(other.getDevice());
          break;
        }
        case SITE: {
          mergeSite(other.getSite());
          break;
        }
        case FILE_INFO: {
          mergeFileInfo(other.getFileInfo());
          break;
        }
        case MSGCHANGE_NOT_SET: {
          break;
        }
      }
      onChanged();
      return this;
    }

    public final boolean isInitialized() {
      return true;
    }

    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      Change parsedMessage = null;
      try {
        // Parses a complete Change first and merges it into this builder afterwards, rather than
        // writing fields straight into the builder.
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Recovers whatever was read before the error; the finally block merges it before the
        // unwrapped exception reaches the caller.
        parsedMessage = (Change) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * These mirror the message's pair. Once a nested field builder exists for the active case,
     * msgChange_ is null and the value lives in that builder.
     */
    private int msgChangeCase_ = 0;
    private Object msgChange_;
    public MsgChangeCase
        getMsgChangeCase() {
      return MsgChangeCase.forNumber(
          msgChangeCase_);
    }

    public Builder clearMsgChange() {
      // Resets only the case and the stored object; buildPartial consults a nested builder only
      // for the active case, so a leftover one has no effect.
      msgChangeCase_ = 0;
      msgChange_ = null;
      onChanged();
      return this;
    }


    private int type_ = 0;
    /**
     * <code>.pelcotools.Change.Type type = 1;</code>
     */
    public int getTypeValue() {
      return type_;
    }
    /**
     * <code>.pelcotools.Change.Type type = 1;</code>
     */
    public Builder setTypeValue(int value) {
      // Any int is accepted, including numbers with no constant; getType then reports
      // UNRECOGNIZED.
      type_ = value;
      onChanged();
      return this;
    }
    /**
     * <code>.pelcotools.Change.Type type = 1;</code>
     */
    public Type getType() {
      Type result = Type.valueOf(type_);
      return result == null ? Type.UNRECOGNIZED : result;
    }
    /**
     * <code>.pelcotools.Change.Type type = 1;</code>
     */
    public Builder setType(Type value) {
      if (value == null) {
        throw new NullPointerException();
      }
      
      // getNumber throws for UNRECOGNIZED, so only Add, Update and Delete can be set through this
      // method.
      type_ = value.getNumber();
      onChanged();
      return this;
    }
    /**
     * <code>.pelcotools.Change.Type type = 1;</code>
     */
    public Builder clearType() {
      
      type_ = 0;
      onChanged();
      return this;
    }

    /**
     * Holds a String or a ByteString, just as in the message, and converts lazily on first access.
     */
    private Object msgId_ = "";
    /**
     * <pre>
     * id of this change message; may be empty
     * </pre>
     *
     * <code>string msg_id = 2;</code>
     */
    public String getMsgId() {
      Object ref = msgId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        msgId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * id of this change message; may be empty
     * </pre>
     *
     * <code>string msg_id = 2;</code>
     */
    public ByteString
        getMsgIdBytes() {
      Object ref = msgId_;
      if (ref instanceof String) {
        ByteString b = 
            ByteString.copyFromUtf8(
                (String) ref);
        msgId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * id of this change message; may be empty
     * </pre>
     *
     * <code>string msg_id = 2;</code>
     */
    public Builder setMsgId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  
      // Stored as a String; the UTF-8 bytes are produced only when getMsgIdBytes or buildPartial's
      // later use needs them.
      msgId_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * id of this change message; may be empty
     * </pre>
     *
     * <code>string msg_id = 2;</code>
     */
    public Builder clearMsgId() {
      
      // The default instance's id is the empty string set by Change's no-arg constructor.
      msgId_ = getDefaultInstance().getMsgId();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * id of this change message; may be empty
     * </pre>
     *
     * <code>string msg_id = 2;</code>
     */
    public Builder setMsgIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Rejects bytes that are not valid UTF-8 before storing them, since msg_id is a string field.
  checkByteStringIsUtf8(value);
      
      msgId_ = value;
      onChanged();
      return this;
    }

    /**
     * Null until getConfigBuilder or getConfigFieldBuilder runs. After that, this builder owns the
     * config value, and every getter and setter for config goes through it.
     */
    private SingleFieldBuilderV3<
        ConfigSetting, ConfigSetting.Builder, ConfigSettingOrBuilder> configBuilder_;
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    public ConfigSetting getConfig() {
      // There are two storage modes. Without a nested builder, the value is msgChange_; with one,
      // the builder's current message is the value. Either way, the default instance is returned
      // unless case 7 is active.
      if (configBuilder_ == null) {
        if (msgChangeCase_ == 7) {
          return (ConfigSetting) msgChange_;
        }
        return ConfigSetting.getDefaultInstance();
      } else {
        if (msgChangeCase_ == 7) {
          return configBuilder_.getMessage();
        }
        return ConfigSetting.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    public Builder setConfig(ConfigSetting value) {
      if (configBuilder_ == null) {
        // The null check here covers only the direct-storage path; with a nested builder, the
        // value goes to setMessage unchecked by this method.
        if (value == null) {
          throw new NullPointerException();
        }
        msgChange_ = value;
        onChanged();
      } else {
        configBuilder_.setMessage(value);
      }
      // Selecting case 7 makes config the payload, dropping whichever alternative was active
      // before.
      msgChangeCase_ = 7;
      return this;
    }
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    public Builder setConfig(
        ConfigSetting.Builder builderForValue) {
      if (configBuilder_ == null) {
        // The given builder is built now, so later edits to it are not reflected in this Change.
        msgChange_ = builderForValue.build();
        onChanged();
      } else {
        configBuilder_.setMessage(builderForValue.build());
      }
      msgChangeCase_ = 7;
      return this;
    }
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    public Builder mergeConfig(ConfigSetting value) {
      if (configBuilder_ == null) {
        // A field-by-field merge happens only when config is already active and holds a
        // non-default message; otherwise the value is stored by reference. If device was active,
        // merging a config simply replaces it.
        if (msgChangeCase_ == 7 &&
            msgChange_ != ConfigSetting.getDefaultInstance()) {
          // buildPartial keeps the merged result without an initialization check.
          msgChange_ = ConfigSetting.newBuilder((ConfigSetting) msgChange_)
              .mergeFrom(value).buildPartial();
        } else {
          msgChange_ = value;
        }
        onChanged();
      } else {
        if (msgChangeCase_ == 7) {
          // With a nested builder, the merge is field by field when config is active, and the
          // builder's content is replaced when another case was active.
          configBuilder_.mergeFrom(value);
        } else {
          configBuilder_.setMessage(value);
        }
      }
      msgChangeCase_ = 7;
      return this;
    }
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    public Builder clearConfig() {
      // With no nested builder, the payload is cleared only if config is active; an active device,
      // site or file info is left untouched.
      if (configBuilder_ == null) {
        if (msgChangeCase_ == 7) {
          msgChangeCase_ = 0;
          msgChange_ = null;
          onChanged();
        }
      } else {
        if (msgChangeCase_ == 7) {
          msgChangeCase_ = 0;
          msgChange_ = null;
        }
        // The nested builder's content is always emptied, even when config was not the active
        // case.
        configBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    public ConfigSetting.Builder getConfigBuilder() {
      // Creates the nested builder if needed and makes config the active case, so calling this
      // drops any other active payload.
      return getConfigFieldBuilder().getBuilder();
    }
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    public ConfigSettingOrBuilder getConfigOrBuilder() {
      // Reads through the nested builder when one exists and config is active, giving a live view
      // of uncommitted edits.
      if ((msgChangeCase_ == 7) && (configBuilder_ != null)) {
        return configBuilder_.getMessageOrBuilder();
      } else {
        if (msgChangeCase_ == 7) {
          return (ConfigSetting) msgChange_;
        }
        return ConfigSetting.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.ConfigSetting config = 7;</code>
     */
    private SingleFieldBuilderV3<
        ConfigSetting, ConfigSetting.Builder, ConfigSettingOrBuilder>
    getConfigFieldBuilder() {
      // The new builder is seeded with the current config, or with the default ConfigSetting if
      // another case was active. msgChange_ is then nulled because the builder now holds the
      // value.
      if (configBuilder_ == null) {
        if (!(msgChangeCase_ == 7)) {
          msgChange_ = ConfigSetting.getDefaultInstance();
        }
        configBuilder_ = new SingleFieldBuilderV3<
            ConfigSetting, ConfigSetting.Builder, ConfigSettingOrBuilder>(
                (ConfigSetting) msgChange_,
                getParentForChildren(),
                isClean());
        msgChange_ = null;
      }
      // The case is set to 7 on every call, including when the builder already existed.
      msgChangeCase_ = 7;
      onChanged();;
      return configBuilder_;
    }

    private SingleFieldBuilderV3<
        Device, Device.Builder, DeviceOrBuilder> deviceBuilder_;
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    public Device getDevice() {
      // Same two storage modes as getConfig, keyed on case 8.
      if (deviceBuilder_ == null) {
        if (msgChangeCase_ == 8) {
          return (Device) msgChange_;
        }
        return Device.getDefaultInstance();
      } else {
        if (msgChangeCase_ == 8) {
          return deviceBuilder_.getMessage();
        }
        return Device.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    public Builder setDevice(Device value) {
      // As in setConfig, the null check applies only when no nested device builder exists.
      if (deviceBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        msgChange_ = value;
        onChanged();
      } else {
        deviceBuilder_.setMessage(value);
      }
      msgChangeCase_ = 8;
      return this;
    }
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    public Builder setDevice(
        Device.Builder builderForValue) {
      if (deviceBuilder_ == null) {
        // The given builder is built at this point; later changes to it are not seen.
        msgChange_ = builderForValue.build();
        onChanged();
      } else {
        deviceBuilder_.setMessage(builderForValue.build());
      }
      msgChangeCase_ = 8;
      return this;
    }
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    public Builder mergeDevice(Device value) {
      if (deviceBuilder_ == null) {
        // Merges into an existing non-default device when case 8 is active; otherwise the value
        // replaces the payload by reference.
        if (msgChangeCase_ == 8 &&
            msgChange_ != Device.getDefaultInstance()) {
          msgChange_ = Device.newBuilder((Device) msgChange_)
              .mergeFrom(value).buildPartial();
        } else {
          msgChange_ = value;
        }
        onChanged();
      } else {
        if (msgChangeCase_ == 8) {
          // The nested builder merges when device is active, and otherwise takes the value as its
          // whole content.
          deviceBuilder_.mergeFrom(value);
        } else {
          deviceBuilder_.setMessage(value);
        }
      }
      msgChangeCase_ = 8;
      return this;
    }
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    public Builder clearDevice() {
      // Clears the payload only when device is active; any existing nested builder is emptied
      // either way.
      if (deviceBuilder_ == null) {
        if (msgChangeCase_ == 8) {
          msgChangeCase_ = 0;
          msgChange_ = null;
          onChanged();
        }
      } else {
        if (msgChangeCase_ == 8) {
          msgChangeCase_ = 0;
          msgChange_ = null;
        }
        deviceBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    public Device.Builder getDeviceBuilder() {
      // Switches the oneof to device and returns a builder whose edits flow back into this Change
      // builder.
      return getDeviceFieldBuilder().getBuilder();
    }
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    public DeviceOrBuilder getDeviceOrBuilder() {
      // Uses the live nested builder only when device is active and a builder exists.
      if ((msgChangeCase_ == 8) && (deviceBuilder_ != null)) {
        return deviceBuilder_.getMessageOrBuilder();
      } else {
        if (msgChangeCase_ == 8) {
          return (Device) msgChange_;
        }
        return Device.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.Device device = 8;</code>
     */
    private SingleFieldBuilderV3<
        Device, Device.Builder, DeviceOrBuilder>
    getDeviceFieldBuilder() {
      // Seeds the builder from the current device or the default instance, then hands it ownership
      // by nulling msgChange_.
      if (deviceBuilder_ == null) {
        if (!(msgChangeCase_ == 8)) {
          msgChange_ = Device.getDefaultInstance();
        }
        deviceBuilder_ = new SingleFieldBuilderV3<
            Device, Device.Builder, DeviceOrBuilder>(
                (Device) msgChange_,
                getParentForChildren(),
                isClean());
        msgChange_ = null;
      }
      msgChangeCase_ = 8;
      onChanged();;
      return deviceBuilder_;
    }

    private SingleFieldBuilderV3<
        Site, Site.Builder, SiteOrBuilder> siteBuilder_;
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    public Site getSite() {
      // Returns the default Site unless case 9 is active, reading from the nested builder if one
      // exists.
      if (siteBuilder_ == null) {
        if (msgChangeCase_ == 9) {
          return (Site) msgChange_;
        }
        return Site.getDefaultInstance();
      } else {
        if (msgChangeCase_ == 9) {
          return siteBuilder_.getMessage();
        }
        return Site.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    public Builder setSite(Site value) {
      // Replaces any active alternative with the site; a null value is rejected only when no
      // nested builder exists.
      if (siteBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        msgChange_ = value;
        onChanged();
      } else {
        siteBuilder_.setMessage(value);
      }
      msgChangeCase_ = 9;
      return this;
    }
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    public Builder setSite(
        Site.Builder builderForValue) {
      if (siteBuilder_ == null) {
        // Builds the passed builder immediately and stores the result.
        msgChange_ = builderForValue.build();
        onChanged();
      } else {
        siteBuilder_.setMessage(builderForValue.build());
      }
      msgChangeCase_ = 9;
      return this;
    }
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    public Builder mergeSite(Site value) {
      if (siteBuilder_ == null) {
        // Combines with an existing non-default site only when case 9 is active; otherwise the
        // value is stored as is.
        if (msgChangeCase_ == 9 &&
            msgChange_ != Site.getDefaultInstance()) {
          msgChange_ = Site.newBuilder((Site) msgChange_)
              .mergeFrom(value).buildPartial();
        } else {
          msgChange_ = value;
        }
        onChanged();
      } else {
        if (msgChangeCase_ == 9) {
          siteBuilder_.mergeFrom(value);
        } else {
          siteBuilder_.setMessage(value);
        }
      }
      msgChangeCase_ = 9;
      return this;
    }
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    public Builder clearSite() {
      // Has no effect on the stored payload unless site is active, though a nested site builder is
      // always emptied.
      if (siteBuilder_ == null) {
        if (msgChangeCase_ == 9) {
          msgChangeCase_ = 0;
          msgChange_ = null;
          onChanged();
        }
      } else {
        if (msgChangeCase_ == 9) {
          msgChangeCase_ = 0;
          msgChange_ = null;
        }
        siteBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    public Site.Builder getSiteBuilder() {
      // Switches the active payload to site, creating the nested builder on first use.
      return getSiteFieldBuilder().getBuilder();
    }
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    public SiteOrBuilder getSiteOrBuilder() {
      // Returns the live nested builder view when site is active and a builder exists, otherwise
      // the stored or default Site.
      if ((msgChangeCase_ == 9) && (siteBuilder_ != null)) {
        return siteBuilder_.getMessageOrBuilder();
      } else {
        if (msgChangeCase_ == 9) {
          return (Site) msgChange_;
        }
        return Site.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.Site site = 9;</code>
     */
    private SingleFieldBuilderV3<
        Site, Site.Builder, SiteOrBuilder>
    getSiteFieldBuilder() {
      // Creates the site builder from the current site or the default Site, and moves ownership of
      // the value to it.
      if (siteBuilder_ == null) {
        if (!(msgChangeCase_ == 9)) {
          msgChange_ = Site.getDefaultInstance();
        }
        siteBuilder_ = new SingleFieldBuilderV3<
            Site, Site.Builder, SiteOrBuilder>(
                (Site) msgChange_,
                getParentForChildren(),
                isClean());
        msgChange_ = null;
      }
      msgChangeCase_ = 9;
      onChanged();;
      return siteBuilder_;
    }

    private SingleFieldBuilderV3<
        FileInfo, FileInfo.Builder, FileInfoOrBuilder> fileInfoBuilder_;
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    public FileInfo getFileInfo() {
      // Returns the default FileInfo unless case 10 is active, reading through the nested builder
      // when present.
      if (fileInfoBuilder_ == null) {
        if (msgChangeCase_ == 10) {
          return (FileInfo) msgChange_;
        }
        return FileInfo.getDefaultInstance();
      } else {
        if (msgChangeCase_ == 10) {
          return fileInfoBuilder_.getMessage();
        }
        return FileInfo.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    public Builder setFileInfo(FileInfo value) {
      // Makes file info the payload; without a nested builder, a null value throws
      // NullPointerException.
      if (fileInfoBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        msgChange_ = value;
        onChanged();
      } else {
        fileInfoBuilder_.setMessage(value);
      }
      msgChangeCase_ = 10;
      return this;
    }
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    public Builder setFileInfo(
        FileInfo.Builder builderForValue) {
      if (fileInfoBuilder_ == null) {
        // The FileInfo is built from the passed builder at call time.
        msgChange_ = builderForValue.build();
        onChanged();
      } else {
        fileInfoBuilder_.setMessage(builderForValue.build());
      }
      msgChangeCase_ = 10;
      return this;
    }
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    public Builder mergeFileInfo(FileInfo value) {
      if (fileInfoBuilder_ == null) {
        // Merges into a stored non-default FileInfo when case 10 is active; otherwise the value is
        // stored by reference, replacing any other alternative.
        if (msgChangeCase_ == 10 &&
            msgChange_ != FileInfo.getDefaultInstance()) {
          msgChange_ = FileInfo.newBuilder((FileInfo) msgChange_)
              .mergeFrom(value).buildPartial();
        } else {
          msgChange_ = value;
        }
        onChanged();
      } else {
        if (msgChangeCase_ == 10) {
          fileInfoBuilder_.mergeFrom(value);
        } else {
          fileInfoBuilder_.setMessage(value);
        }
      }
      msgChangeCase_ = 10;
      return this;
    }
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    public Builder clearFileInfo() {
      // The payload is cleared only when file info is active, and an existing nested builder is
      // always emptied.
      if (fileInfoBuilder_ == null) {
        if (msgChangeCase_ == 10) {
          msgChangeCase_ = 0;
          msgChange_ = null;
          onChanged();
        }
      } else {
        if (msgChangeCase_ == 10) {
          msgChangeCase_ = 0;
          msgChange_ = null;
        }
        fileInfoBuilder_.clear();
      }
      return this;
    }
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    public FileInfo.Builder getFileInfoBuilder() {
      // Makes file info the active case and returns its nested builder, creating it on first use.
      return getFileInfoFieldBuilder().getBuilder();
    }
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    public FileInfoOrBuilder getFileInfoOrBuilder() {
      // Gives the live builder view only when case 10 is active and the builder exists.
      if ((msgChangeCase_ == 10) && (fileInfoBuilder_ != null)) {
        return fileInfoBuilder_.getMessageOrBuilder();
      } else {
        if (msgChangeCase_ == 10) {
          return (FileInfo) msgChange_;
        }
        return FileInfo.getDefaultInstance();
      }
    }
    /**
     * <code>.pelcotools.FileInfo file_info = 10;</code>
     */
    private SingleFieldBuilderV3<
        FileInfo, FileInfo.Builder, FileInfoOrBuilder>
    getFileInfoFieldBuilder() {
      // Seeds the nested builder from the current file info, or the default if another case was
      // active, then nulls msgChange_.
      if (fileInfoBuilder_ == null) {
        if (!(msgChangeCase_ == 10)) {
          msgChange_ = FileInfo.getDefaultInstance();
        }
        fileInfoBuilder_ = new SingleFieldBuilderV3<
            FileInfo, FileInfo.Builder, FileInfoOrBuilder>(
                (FileInfo) msgChange_,
                getParentForChildren(),
                isClean());
        msgChange_ = null;
      }
      msgChangeCase_ = 10;
      onChanged();;
      return fileInfoBuilder_;
    }
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Returns without storing the given set, which matches getUnknownFields reporting an empty
      // set.
      return this;
    }

    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      // Also returns unchanged; unknown fields merged into this builder are not kept.
      return this;
    }


    // @@protoc_insertion_point(builder_scope:pelcotools.Change)
  }

  // @@protoc_insertion_point(class_scope:pelcotools.Change)
  private static final Change DEFAULT_INSTANCE;
  static {
    // Built with the no-arg constructor: type Add, an empty id and no payload. toBuilder and
    // mergeFrom compare against this instance by identity.
    DEFAULT_INSTANCE = new Change();
  }

  public static Change getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<Change>
      PARSER = new AbstractParser<Change>() {
    public Change parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Each parse creates a new Change through the stream constructor; no initialization check
        // is done, which fits the partial-parse contract.
        return new Change(input, extensionRegistry);
    }
  };

  public static Parser<Change> parser() {
    // The same stateless parser instance serves every static parseFrom method and
    // getParserForType.
    return PARSER;
  }

  @Override
  public Parser<Change> getParserForType() {
    return PARSER;
  }

  public Change getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
