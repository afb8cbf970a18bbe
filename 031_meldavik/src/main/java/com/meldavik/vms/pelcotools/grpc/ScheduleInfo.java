/*
 * Holds a schedule record and converts it to and from the protobuf wire format. The record has a
 * recurrence kind, a list of int recurrence values, an int schedule time, three optional string
 * wrappers for an export path, a network username and a network password, and a validate flag.
 * Bytes come in through the static parseFrom methods, which all go through PARSER into the private
 * stream constructor. Objects are assembled with the nested Builder, whose buildPartial hands its
 * fields to a new message. writeTo depends on getSerializedSize having filled
 * recurMemoizedSerializedSize, so it calls that method first. Fields holding their default value
 * are left off the wire, and a wrapper counts as present only when it is non-null.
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
import com.google.protobuf.UnknownFieldSet;

import java.util.Collections;

/**
 * Instances have no setters, so every change goes through Builder. The recur list is unmodifiable
 * once the parser or buildPartial hands it over, which is what lets the size and hash be cached.
 */
public final class ScheduleInfo extends GeneratedMessageV3 implements ScheduleInfoOrBuilder{
    private static final long serialVersionUID = 0;
    private int bitField0_;

    /**
     * Used by Builder.buildPartial, which then assigns each field of the new instance directly.
     */
    private ScheduleInfo(GeneratedMessageV3.Builder<?> builder){super(builder);}
    /**
     * Sets every field to its default. It is used for DEFAULT_INSTANCE and as the first step of
     * the parsing constructor, so absent fields keep these values. The three wrapper fields stay
     * null, which means not set.
     */
    private ScheduleInfo(){
        recurType_ = 0;
        scheduleTime_=0;
        validateCreds_= false;
        recur_ = Collections.emptyList();
    }

        @java.lang.Override
        public final UnknownFieldSet getUnknownFields() {
          // Always reports the empty set, because the parser skips fields with unknown tags
          // instead of keeping them.
          return UnknownFieldSet.getDefaultInstance();
        }
        /**
         * Reads tags until end of input (tag 0) or an end-group tag and switches on the tag. A tag
         * is the field number shifted left three bits plus the wire type. For example, 34 is field
         * 4 (4<<3 = 32) with wire type 2, length-delimited, and 56 is field 7 with wire type 0,
         * varint.
         */
        private ScheduleInfo(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          this();
          // Local bit 0x2 records that recur_ was replaced by a fresh ArrayList during this parse.
          // The finally block reads it to decide whether to wrap that list.
          int mutable_bitField0_ = 0;
          try {
            boolean done = false;
            while (!done) {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // Field 1 as a varint. The raw number is stored without checking it, so a value
                // such as 7 that matches no RecurType constant is kept, and getRecurType later
                // maps it to UNRECOGNIZED.
                case 8: {
                  int rawValue = input.readEnum();

                  recurType_ = rawValue;
                  break;
                }
                // Field 2 sent unpacked, one value per tag. The list starts as the shared empty
                // list and is swapped for an owned ArrayList when the first value arrives.
                case 16: {
                  if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
                    recur_ = new java.util.ArrayList<Integer>();
                    mutable_bitField0_ |= 0x00000002;
                  }
                  recur_.add(input.readInt32());
                  break;
                }
                // Field 2 sent packed: a length prefix followed by varints. pushLimit confines
                // reads to that length so the loop stops at the end of the run, and popLimit
                // restores the outer limit. Packed and unpacked runs may both appear in one input
                // and append to the same list.
                case 18: {
                  int length = input.readRawVarint32();
                  int limit = input.pushLimit(length);
                  // An empty packed run leaves recur_ as the empty list instead of allocating one.
                  if (!((mutable_bitField0_ & 0x00000002) == 0x00000002) && input.getBytesUntilLimit() > 0) {
                    recur_ = new java.util.ArrayList<Integer>();
                    mutable_bitField0_ |= 0x00000002;
                  }
                  while (input.getBytesUntilLimit() > 0) {
                    recur_.add(input.readInt32());
                  }
                  input.popLimit(limit);
                  break;
                }
                case 24: {

                  // Field 3 as a plain int32 varint. A repeated occurrence overwrites the earlier
                  // value.
                  scheduleTime_ = input.readInt32();
                  break;
                }
                // Field 4, a length-delimited StringValue. If the field appears again in the same
                // input, the new value is merged onto the earlier one through a builder instead of
                // replacing it outright.
                case 34: {
                  com.google.protobuf.StringValue.Builder subBuilder = null;
                  if (exportPath_ != null) {
                    subBuilder = exportPath_.toBuilder();
                  }
                  exportPath_ = input.readMessage(com.google.protobuf.StringValue.parser(), extensionRegistry);
                  if (subBuilder != null) {
                    subBuilder.mergeFrom(exportPath_);
                    exportPath_ = subBuilder.buildPartial();
                  }

                  break;
                }
                // Field 5, with the same merge-on-repeat handling as export_path.
                case 42: {
                  com.google.protobuf.StringValue.Builder subBuilder = null;
                  if (networkUsername_!= null) {
                    subBuilder = networkUsername_.toBuilder();
                  }
                  networkUsername_ = input.readMessage(com.google.protobuf.StringValue.parser(), extensionRegistry);
                  if (subBuilder != null) {
                    subBuilder.mergeFrom(networkUsername_);
                    networkUsername_ = subBuilder.buildPartial();
                  }

                  break;
                }
                // Field 6, with the same merge-on-repeat handling as export_path.
                case 50: {
                  com.google.protobuf.StringValue.Builder subBuilder = null;
                  if (networkPassword_ != null) {
                    subBuilder = networkPassword_.toBuilder();
                  }
                  networkPassword_ = input.readMessage(com.google.protobuf.StringValue.parser(), extensionRegistry);
                  if (subBuilder != null) {
                    subBuilder.mergeFrom(networkPassword_);
                    networkPassword_ = subBuilder.buildPartial();
                  }

                  break;
                }
                case 56: {

                  // Field 7 as a varint bool. A later occurrence overwrites an earlier one.
                  validateCreds_ = input.readBool();
                  break;
                }
                default: {
                  // Unknown tags are skipped and dropped. skipField returns false only for an
                  // end-group tag, which ends this message.
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
                }
              }
            }
          } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so that callers such as Builder.mergeFrom can
            // still use the fields read before the error.
            throw e.setUnfinishedMessage(this);
          } catch (java.io.IOException e) {
            // Other I/O failures are wrapped, so the constructor only ever throws
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
          } finally {
            // Runs even after a failure, so the partial message attached to the exception also has
            // an unmodifiable list. If no list was allocated, recur_ is still the immutable empty
            // list and is left alone.
            if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
              recur_ = Collections.unmodifiableList(recur_);
            }
            this.makeExtensionsImmutable();
          }
        }
        /**
         * The descriptor is held by MeldavikToolsProto and shared with the reflection-based parts
         * of the protobuf runtime.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
          return MeldavikToolsProto.internal_static_pelcotools_ScheduleInfo_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
          // Binds reflective field access to this class and Builder. Initialization happens once,
          // on first use.
          return MeldavikToolsProto.internal_static_pelcotools_ScheduleInfo_fieldAccessorTable
              .ensureFieldAccessorsInitialized(
                  ScheduleInfo.class, Builder.class);
        }

        /**
         * Protobuf enum {@code pelcotools.ScheduleInfo.RecurType}
         */
        public enum RecurType
            implements ProtocolMessageEnum {

          /**
           * Wire numbers come from the constructor argument, not the ordinal. WEEKLY is 0, which
           * is the default that writeTo omits.
           */
          WEEKLY(0),
          MONTHLY(1),
          YEARLY(2),
          /**
           * Stands for any number with no constant. It carries -1, has no usable number, and is
           * produced by getRecurType and by valueOf(descriptor).
           */
          UNRECOGNIZED(-1),
          ;

          /**
           * <code>WEEKLY = 0;</code>
           */
          public static final int WEEKLY_VALUE = 0;
          /**
           * <code>MONTHLY = 1;</code>
           */
          public static final int MONTHLY_VALUE = 1;
          /**
           * <code>YEARLY = 2;</code>
           */
          public static final int YEARLY_VALUE = 2;


          public final int getNumber() {
            // Throws for UNRECOGNIZED because its -1 is a placeholder, not a real wire number.
            if (this == UNRECOGNIZED) {
              throw new IllegalArgumentException(
                  "Can't get the number of an unknown enum value.");
            }
            return value;
          }

          /**
           * @deprecated Use {@link #forNumber(int)} instead.
           */
          @Deprecated
          public static RecurType valueOf(int value) {
            // Returns null for numbers outside 0 to 2, the same as forNumber.
            return forNumber(value);
          }

          public static RecurType forNumber(int value) {
            // Returns null, not UNRECOGNIZED, for any number other than 0, 1 or 2. Callers such as
            // getRecurType turn that null into UNRECOGNIZED.
            switch (value) {
              case 0: return WEEKLY;
              case 1: return MONTHLY;
              case 2: return YEARLY;
              default: return null;
            }
          }

          public static Internal.EnumLiteMap<RecurType>
          internalGetValueMap() {
            // The runtime uses this table to turn wire numbers back into constants; it delegates
            // to forNumber.
            return internalValueMap;
          }
          private static final Internal.EnumLiteMap<
              RecurType> internalValueMap =
                new Internal.EnumLiteMap<RecurType>() {
                  public RecurType findValueByNumber(int number) {
                    return RecurType.forNumber(number);
                  }
                };

          public final Descriptors.EnumValueDescriptor
          getValueDescriptor() {
            // Uses the constant's ordinal as the index into the descriptor's value list, so WEEKLY
            // maps to index 0.
            return getDescriptor().getValues().get(ordinal());
          }
          public final Descriptors.EnumDescriptor
          getDescriptorForType() {
            return getDescriptor();
          }
          public static final Descriptors.EnumDescriptor
          getDescriptor() {
            // Taken as the first enum type nested in the ScheduleInfo descriptor.
            return ScheduleInfo.getDescriptor().getEnumTypes().get(0);
          }

          /**
           * A cached copy of values(), so valueOf(descriptor) can index it without cloning the
           * array on each call.
           */
          private static final RecurType[] VALUES = values();

          public static RecurType valueOf(
              Descriptors.EnumValueDescriptor desc) {
            // Rejects descriptors that belong to another enum type. An index of -1 maps to
            // UNRECOGNIZED, and any other index selects the constant at that position; for
            // example, index 2 gives YEARLY.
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

          private RecurType(int value) {
            // Fixes the wire number for the constant; getNumber returns it.
            this.value = value;
          }

          // @@protoc_insertion_point(enum_scope:pelcotools.ScheduleInfo.RecurType)
        }

        /**
         * The field-number constants are also mixed into hashCode.
         */
        public static final int RECUR_TYPE_FIELD_NUMBER = 1;
        /**
         * The raw enum number, kept as an int so numbers without a constant are preserved on a
         * round trip.
         */
        private int recurType_;
        /**
         * <code>.pelcotools.ScheduleInfo.RecurType recur_type = 1;</code>
         */
        public int getRecurTypeValue() {
          return recurType_;
        }
        /**
         * <code>.pelcotools.ScheduleInfo.RecurType recur_type = 1;</code>
         */
        public RecurType getRecurType() {
          // For a raw value of 7, valueOf returns null and this method answers UNRECOGNIZED, while
          // getRecurTypeValue still returns 7.
          RecurType result = RecurType.valueOf(recurType_);
          return result == null ? RecurType.UNRECOGNIZED : result;
        }

        public static final int RECUR_FIELD_NUMBER = 2;
        /**
         * Unmodifiable once the parser or buildPartial has set it. It may be the same list object
         * a Builder holds, but the Builder copies before changing it.
         */
        private java.util.List<Integer> recur_;
        /**
         * The byte length of the packed recur values, without the tag or the length prefix. It is
         * -1 until getSerializedSize fills it, and writeTo writes it as the packed length.
         */
        private int recurMemoizedSerializedSize = -1;

        /**
         * <code>repeated int32 recur = 2;</code>
         */
        public java.util.List<Integer>
            getRecurList() {
          // Returns the stored list itself. It is unmodifiable, so callers cannot change the
          // message through it.
          return recur_;
        }
        /**
         * <code>repeated int32 recur = 2;</code>
         */
        public int getRecurCount() {
          // The count is read straight from the stored list, so it is 0 for the shared empty list.
          return recur_.size();
        }
        /**
         * <code>repeated int32 recur = 2;</code>
         */
        public int getRecur(int index) {
          // Unboxes the stored Integer. An index outside 0 to count-1 throws
          // IndexOutOfBoundsException from the list.
          return recur_.get(index);
        }

        public static final int SCHEDULE_TIME_FIELD_NUMBER = 3;
        /**
         * Zero is both the default and the value that is never written, so an explicit 0 and an
         * absent field look the same after a round trip.
         */
        private int scheduleTime_;
        /**
         * <code>int32 schedule_time = 3;</code>
         */
        public int getScheduleTime() {
          return scheduleTime_;
        }

        public static final int EXPORT_PATH_FIELD_NUMBER = 4;
        /**
         * Null means not set. getExportPath then returns the empty default StringValue, so use
         * hasExportPath to tell absent from empty.
         */
        private com.google.protobuf.StringValue exportPath_;
        /**
         * <code>.google.protobuf.StringValue export_path = 4;</code>
         */
        public boolean hasExportPath() {
          return exportPath_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue export_path = 4;</code>
         */
        public com.google.protobuf.StringValue getExportPath() {
          // Never returns null; an absent value is reported as the default instance.
          return exportPath_ == null ? com.google.protobuf.StringValue.getDefaultInstance() : exportPath_;
        }
        /**
         * <code>.google.protobuf.StringValue export_path = 4;</code>
         */
        public com.google.protobuf.StringValueOrBuilder getExportPathOrBuilder() {
          return getExportPath();
        }

        public static final int NETWORK_USERNAME_FIELD_NUMBER = 5;
        /**
         * Null means not set, with the same default-instance fallback as export_path.
         */
        private com.google.protobuf.StringValue networkUsername_;
        /**
         * <code>.google.protobuf.StringValue network_username = 5;</code>
         */
        public boolean hasNetworkUsername() {
          return networkUsername_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue network_username = 5;</code>
         */
        public com.google.protobuf.StringValue getNetworkUsername() {
          return networkUsername_ == null ? com.google.protobuf.StringValue.getDefaultInstance() : networkUsername_;
        }
        /**
         * <code>.google.protobuf.StringValue network_username = 5;</code>
         */
        public com.google.protobuf.StringValueOrBuilder getNetworkUsernameOrBuilder() {
          return getNetworkUsername();
        }

        public static final int NETWORK_PASSWORD_FIELD_NUMBER = 6;
        /**
         * Null means not set, with the same default-instance fallback as export_path.
         */
        private com.google.protobuf.StringValue networkPassword_;
        /**
         * <code>.google.protobuf.StringValue network_password = 6;</code>
         */
        public boolean hasNetworkPassword() {
          return networkPassword_ != null;
        }
        /**
         * <code>.google.protobuf.StringValue network_password = 6;</code>
         */
        public com.google.protobuf.StringValue getNetworkPassword() {
          return networkPassword_ == null ? com.google.protobuf.StringValue.getDefaultInstance() : networkPassword_;
        }
        /**
         * <code>.google.protobuf.StringValue network_password = 6;</code>
         */
        public com.google.protobuf.StringValueOrBuilder getNetworkPasswordOrBuilder() {
          return getNetworkPassword();
        }

        public static final int VALIDATE_CREDS_FIELD_NUMBER = 7;
        /**
         * false is the default and is not written, so false and absent cannot be told apart after
         * parsing.
         */
        private boolean validateCreds_;
        /**
         * <code>bool validate_creds = 7;</code>
         */
        public boolean getValidateCreds(){
          return validateCreds_;
        }

        /**
         * -1 means not yet checked, 1 means true and 0 means false.
         */
        private byte memoizedIsInitialized = -1;
        @Override
        public final boolean isInitialized() {
          byte isInitialized = memoizedIsInitialized;
          if (isInitialized == 1) return true;
          if (isInitialized == 0) return false;

          // With no required fields to check, the first call always stores 1 and returns true.
          memoizedIsInitialized = 1;
          return true;
        }

        @Override
        public void writeTo(CodedOutputStream output)
                            throws java.io.IOException {
          // This call must come first because it computes recurMemoizedSerializedSize, which the
          // packed length below uses. On a message that was never sized, that field would still be
          // -1.
          getSerializedSize();
          // Default values are omitted: recur_type 0 (WEEKLY), an empty recur list, schedule_time
          // 0, a false validate_creds and null wrappers are not written.
          if (recurType_ != RecurType.WEEKLY.getNumber()) {
            output.writeEnum(1, recurType_);
          }
          // Writes tag 18 (field 2, length-delimited) and the byte count, then the values with no
          // tags. For example, recur [1, 300] gives 18, then 3, then 1, then 300 as a two-byte
          // varint.
          if (getRecurList().size() > 0) {
            output.writeUInt32NoTag(18);
            output.writeUInt32NoTag(recurMemoizedSerializedSize);
          }
          // For an empty list the loop writes nothing, matching the skipped header.
          for (int i = 0; i < recur_.size(); i++) {
            output.writeInt32NoTag(recur_.get(i));
          }
          if (scheduleTime_ != 0) {
            output.writeInt32(3, scheduleTime_);
          }
          // Presence decides output: a wrapper set to an empty StringValue is still written, as an
          // empty nested message.
          if (exportPath_ != null) {
            output.writeMessage(4, getExportPath());
          }
          if (networkUsername_ != null) {
            output.writeMessage(5, getNetworkUsername());
          }
          if (networkPassword_ != null) {
            output.writeMessage(6, getNetworkPassword());
          }
          if(validateCreds_){
            output.writeBool(7, validateCreds_);
          }
        }

        @Override
        public int getSerializedSize() {
          // The result is cached in memoizedSize, with -1 meaning not yet computed. Caching works
          // because the fields do not change after construction.
          int size = memoizedSize;
          if (size != -1) return size;

          size = 0;
          if (recurType_ != RecurType.WEEKLY.getNumber()) {
            size += com.google.protobuf.CodedOutputStream
              .computeEnumSize(1, recurType_);
          }
          {
            // Each value is sized as an int32 varint. Negative values take ten bytes each, so [-1]
            // gives a dataSize of 10.
            int dataSize = 0;
            for (int i = 0; i < recur_.size(); i++) {
              dataSize += com.google.protobuf.CodedOutputStream
                .computeInt32SizeNoTag(recur_.get(i));
            }
            size += dataSize;
            // Adds one byte for tag 18 plus the varint size of the length. For [1, 300], dataSize
            // 3 plus 1 plus 1 makes 5 bytes.
            if (!getRecurList().isEmpty()) {
              size += 1;
              size += com.google.protobuf.CodedOutputStream
                  .computeInt32SizeNoTag(dataSize);
            }
            // Stored even for an empty list, where it is 0, so after this call writeTo never sees
            // the initial -1.
            recurMemoizedSerializedSize = dataSize;
          }
          if (scheduleTime_ != 0) {
            size += com.google.protobuf.CodedOutputStream
              .computeInt32Size(3, scheduleTime_);
          }
          if (exportPath_ != null) {
            // Includes the tag, the length prefix and the nested StringValue bytes.
            size += com.google.protobuf.CodedOutputStream
              .computeMessageSize(4, getExportPath());
          }
          if (networkUsername_ != null) {
            size += com.google.protobuf.CodedOutputStream
              .computeMessageSize(5, getNetworkUsername());
          }
          if (networkPassword_ != null) {
            size += com.google.protobuf.CodedOutputStream
              .computeMessageSize(6, getNetworkPassword());
          }
          if(validateCreds_){
            size += com.google.protobuf.CodedOutputStream.computeBoolSize(7, validateCreds_);
          }
          memoizedSize = size;
          return size;
        }

        @Override
        public boolean equals(final Object obj) {
          if (obj == this) {
           return true;
          }
          // Objects of other types are passed to the superclass comparison.
          if (!(obj instanceof ScheduleInfo)) {
            return super.equals(obj);
          }
          ScheduleInfo other = (ScheduleInfo) obj;

          boolean result = true;
          // Compares the raw enum number, so two messages holding different unknown numbers are
          // unequal even though both report UNRECOGNIZED.
          result = result && recurType_ == other.recurType_;
          // Compares lists element by element, in order, so [1, 2] and [2, 1] are unequal.
          result = result && getRecurList()
              .equals(other.getRecurList());
          result = result && (getScheduleTime()
              == other.getScheduleTime());
          // Presence counts here. A message whose export_path is set to an empty StringValue is
          // unequal to one where it is unset, even though both getters return the empty value.
          result = result && (hasExportPath() == other.hasExportPath());
          if (hasExportPath()) {
            result = result && getExportPath()
                .equals(other.getExportPath());
          }
          // Same presence-then-value comparison for network_username.
          result = result && (hasNetworkUsername() == other.hasNetworkUsername());
          if (hasNetworkUsername()) {
            result = result && getNetworkUsername()
                .equals(other.getNetworkUsername());
          }
          // Same presence-then-value comparison for network_password.
          result = result && (hasNetworkPassword() == other.hasNetworkPassword());
          if (hasNetworkPassword()) {
            result = result && getNetworkPassword()
                .equals(other.getNetworkPassword());
          }
          result = result && (getValidateCreds() == other.getValidateCreds());
          return result;
        }

        @Override
        public int hashCode() {
          // 0 means not yet computed; the finished hash is stored in memoizedHashCode at the end.
          if (memoizedHashCode != 0) {
            return memoizedHashCode;
          }
          // Starts from 41 and the descriptor hash. Each field then adds its number times 37 and
          // its value times 53. Recur and the wrappers contribute only when present, while scalar
          // fields always do, which keeps equal messages at equal hashes.
          int hash = 41;
          hash = (19 * hash) + getDescriptorForType().hashCode();
          hash = (37 * hash) + RECUR_TYPE_FIELD_NUMBER;
          hash = (53 * hash) + recurType_;
          if (getRecurCount() > 0) {
            hash = (37 * hash) + RECUR_FIELD_NUMBER;
            hash = (53 * hash) + getRecurList().hashCode();
          }
          hash = (37 * hash) + SCHEDULE_TIME_FIELD_NUMBER;
          hash = (53 * hash) + getScheduleTime();
          if (hasExportPath()) {
            hash = (37 * hash) + EXPORT_PATH_FIELD_NUMBER;
            hash = (53 * hash) + getExportPath().hashCode();
          }
          if (hasNetworkUsername()) {
            hash = (37 * hash) + NETWORK_USERNAME_FIELD_NUMBER;
            hash = (53 * hash) + getNetworkUsername().hashCode();
          }
          if (hasNetworkPassword()) {
            hash = (37 * hash) + NETWORK_PASSWORD_FIELD_NUMBER;
            hash = (53 * hash) + getNetworkPassword().hashCode();
          }
          hash = (37 * hash) + VALIDATE_CREDS_FIELD_NUMBER;
          hash = (53 * hash) + com.google.protobuf.Internal.hashBoolean(getValidateCreds());
          // unknownFields is inherited from the superclass.
          hash = (29 * hash) + unknownFields.hashCode();
          memoizedHashCode = hash;
          return hash;
        }

        public static ScheduleInfo parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
          // Every parseFrom overload delegates to PARSER, which runs the private stream
          // constructor. These overloads throw InvalidProtocolBufferException on malformed bytes.
          return PARSER.parseFrom(data);
        }
        public static ScheduleInfo parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          // The registry is passed down to the nested StringValue reads.
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ScheduleInfo parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data);
        }
        public static ScheduleInfo parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
          return PARSER.parseFrom(data, extensionRegistry);
        }
        public static ScheduleInfo parseFrom(java.io.InputStream input)
            throws java.io.IOException {
          // The stream variants go through parseWithIOException, so read failures come out as
          // IOException instead of the protobuf wrapper.
          return GeneratedMessageV3
              .parseWithIOException(PARSER, input);
        }
        public static ScheduleInfo parseFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return GeneratedMessageV3
              .parseWithIOException(PARSER, input, extensionRegistry);
        }
        public static ScheduleInfo parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
          // Reads a varint length prefix and then exactly that many bytes, so several messages can
          // follow one another on one stream.
          return GeneratedMessageV3
              .parseDelimitedWithIOException(PARSER, input);
        }
        public static ScheduleInfo parseDelimitedFrom(
            java.io.InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return GeneratedMessageV3
              .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }
        public static ScheduleInfo parseFrom(
            CodedInputStream input)
            throws java.io.IOException {
          // Reads from the current position of an existing CodedInputStream, to end of input or an
          // end-group tag.
          return GeneratedMessageV3
              .parseWithIOException(PARSER, input);
        }
        public static ScheduleInfo parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
          return GeneratedMessageV3
              .parseWithIOException(PARSER, input, extensionRegistry);
        }

        @Override
        public Builder newBuilderForType() { return newBuilder(); }
        public static Builder newBuilder() {
          // Returns a fresh, empty builder, because toBuilder on DEFAULT_INSTANCE skips the merge.
          return DEFAULT_INSTANCE.toBuilder();
        }
        public static Builder newBuilder(ScheduleInfo prototype) {
          // Starts empty and merges in the prototype, so only its non-default fields are copied,
          // following the same rules as mergeFrom.
          return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }
        @Override
        public Builder toBuilder() {
          // Any other instance passes its fields to the new builder through mergeFrom.
          return this == DEFAULT_INSTANCE
              ? new Builder() : new Builder().mergeFrom(this);
        }

        @Override
        protected Builder newBuilderForType(
            BuilderParent parent) {
          // Used by the protobuf runtime when this message sits inside a parent builder, so that
          // changes notify the parent.
          Builder builder = new Builder(parent);
          return builder;
        }
        /**
         * Protobuf type {@code pelcotools.ScheduleInfo}
         */
        public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.ScheduleInfo)
            ScheduleInfoOrBuilder {
          public static final Descriptors.Descriptor
              getDescriptor() {
            return MeldavikToolsProto.internal_static_pelcotools_ScheduleInfo_descriptor;
          }

          @Override
          protected FieldAccessorTable
              internalGetFieldAccessorTable() {
            return MeldavikToolsProto.internal_static_pelcotools_ScheduleInfo_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                    ScheduleInfo.class, Builder.class);
          }

          // Construct using com.meldavik.vms.pelcotools.grpc.ScheduleInfo.newBuilder()
          private Builder() {
            maybeForceBuilderInitialization();
          }

          private Builder(
              BuilderParent parent) {
            // Parent-linked constructor; later onChanged calls propagate to the parent builder.
            super(parent);
            maybeForceBuilderInitialization();
          }
          private void maybeForceBuilderInitialization() {
            if (ScheduleInfo.alwaysUseFieldBuilders) {
            }
          }
          public Builder clear() {
            // Resets every field to its default and drops any nested field builders, so the has
            // methods report false again.
            super.clear();
            recurType_ = 0;

            recur_ = java.util.Collections.emptyList();
            // Clearing bit 0x2 marks recur_ as not owned, so the next mutation copies it into a
            // new ArrayList.
            bitField0_ = (bitField0_ & ~0x00000002);
            scheduleTime_ = 0;

            if (exportPathBuilder_ == null) {
              exportPath_ = null;
            } else {
              exportPath_ = null;
              exportPathBuilder_ = null;
            }
            if (networkUsernameBuilder_ == null) {
              networkUsername_ = null;
            } else {
              networkUsername_ = null;
              networkUsernameBuilder_ = null;
            }
            if (networkPasswordBuilder_ == null) {
              networkPassword_ = null;
            } else {
              networkPassword_ = null;
              networkPasswordBuilder_ = null;
            }
            validateCreds_ = false;
            return this;
          }

          @Override
          public Descriptors.Descriptor
              getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_ScheduleInfo_descriptor;
          }

          @Override
          public ScheduleInfo getDefaultInstanceForType() {
            return ScheduleInfo.getDefaultInstance();
          }

          @Override
          public ScheduleInfo build() {
            // isInitialized on the message always ends as true, so this returns the same result as
            // buildPartial.
            ScheduleInfo result = buildPartial();
            if (!result.isInitialized()) {
              throw newUninitializedMessageException(result);
            }
            return result;
          }

          @Override
          public ScheduleInfo buildPartial() {
            // Fields are assigned by reference. The builder's recur list is frozen and then shared
            // with the result.
            ScheduleInfo result = new ScheduleInfo(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            result.recurType_ = recurType_;
            // If the builder owns a mutable list, it is wrapped as unmodifiable and the ownership
            // bit is cleared. A later addRecur on this builder then copies the list instead of
            // changing the built message.
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
              recur_ = java.util.Collections.unmodifiableList(recur_);
              bitField0_ = (bitField0_ & ~0x00000002);
            }
            result.recur_ = recur_;
            result.scheduleTime_ = scheduleTime_;
            // A nested builder, if one exists, takes precedence over the plain field, which was
            // set to null when that builder was created.
            if (exportPathBuilder_ == null) {
              result.exportPath_ = exportPath_;
            } else {
              result.exportPath_ = exportPathBuilder_.build();
            }
            if (networkUsernameBuilder_ == null) {
              result.networkUsername_ = networkUsername_;
            } else {
              result.networkUsername_ = networkUsernameBuilder_.build();
            }
            if (networkPasswordBuilder_ == null) {
              result.networkPassword_ = networkPassword_;
            } else {
              result.networkPassword_ = networkPasswordBuilder_.build();
            }
            result.validateCreds_ = validateCreds_;
            // The built message's own bitField0_ is set to zero.
            result.bitField0_ = to_bitField0_;
            onBuilt();
            return result;
          }

          @Override
          public Builder clone() {
            return (Builder) super.clone();
          }
          @Override
          public Builder setField(
              Descriptors.FieldDescriptor field,
              Object value) {
            return (Builder) super.setField(field, value);
          }
          @Override
          public Builder clearField(
              Descriptors.FieldDescriptor field) {
            return (Builder) super.clearField(field);
          }
          @Override
          public Builder clearOneof(
              Descriptors.OneofDescriptor oneof) {
            return (Builder) super.clearOneof(oneof);
          }
          @Override
          public Builder setRepeatedField(
              Descriptors.FieldDescriptor field,
              int index, Object value) {
            return (Builder) super.setRepeatedField(field, index, value);
          }
          @Override
          public Builder addRepeatedField(
              Descriptors.FieldDescriptor field,
              Object value) {
            return (Builder) super.addRepeatedField(field, value);
          }
          @Override
          public Builder mergeFrom(Message other) {
            // Messages of other types fall back to the superclass, which copies fields through
            // their descriptors.
            if (other instanceof ScheduleInfo) {
              return mergeFrom((ScheduleInfo)other);
            } else {
              super.mergeFrom(other);
              return this;
            }
          }

          public Builder mergeFrom(ScheduleInfo other) {
            // The default instance has nothing to merge, so it returns at once.
            if (other == ScheduleInfo.getDefaultInstance()) return this;
            // Follows proto3 merge rules. Scalars are copied only when non-zero, validate_creds
            // only when true, wrappers are merged, and recur values are appended. So merging a
            // message with schedule_time 0 leaves this builder's time unchanged, and merging a
            // false validate_creds cannot clear a true one.
            if (other.recurType_ != 0) {
              setRecurTypeValue(other.getRecurTypeValue());
            }
            if (!other.recur_.isEmpty()) {
              // When this builder's list is empty, it shares the other message's unmodifiable list
              // and marks it not owned. Copying is deferred until a later mutation.
              if (recur_.isEmpty()) {
                recur_ = other.recur_;
                bitField0_ = (bitField0_ & ~0x00000002);
              } else {
                // Otherwise the list is made mutable and the other message's values are appended;
                // for example, [1] merged with [2, 3] gives [1, 2, 3].
                ensureRecurIsMutable();
                recur_.addAll(other.recur_);
              }
              onChanged();
            }
            if (other.getScheduleTime() != 0) {
              setScheduleTime(other.getScheduleTime());
            }
            if (other.hasExportPath()) {
              mergeExportPath(other.getExportPath());
            }
            if (other.hasNetworkUsername()) {
              mergeNetworkUsername(other.getNetworkUsername());
            }
            if (other.hasNetworkPassword()) {
              mergeNetworkPassword(other.getNetworkPassword());
            }
            if(other.getValidateCreds()) {
              setValidateCreds(other.getValidateCreds());
            }
            onChanged();
            return this;
          }

          @Override
          public final boolean isInitialized() {
            // No required fields exist, so a builder is always complete.
            return true;
          }

          @Override
          public Builder mergeFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws java.io.IOException {
            // Parses into a new message and merges it in. On a parse error, the fields read before
            // the error are still merged in the finally block before the error is rethrown, so
            // this builder may be partly changed.
            ScheduleInfo parsedMessage = null;
            try {
              parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
              parsedMessage = (ScheduleInfo) e.getUnfinishedMessage();
              // unwrapIOException rethrows the underlying IOException when the parse error wrapped
              // one, and otherwise rethrows the parse error itself.
              throw e.unwrapIOException();
            } finally {
              if (parsedMessage != null) {
                mergeFrom(parsedMessage);
              }
            }
            return this;
          }
          /**
           * Bit 0x2 set means recur_ is an ArrayList this builder owns and may change in place.
           */
          private int bitField0_;

          private int recurType_ = 0;
          /**
           * <code>.pelcotools.ScheduleInfo.RecurType recur_type = 1;</code>
           */
          public int getRecurTypeValue() {
            return recurType_;
          }
          /**
           * <code>.pelcotools.ScheduleInfo.RecurType recur_type = 1;</code>
           */
          public Builder setRecurTypeValue(int value) {
            // Accepts any int without checking, including numbers that have no RecurType constant.
            recurType_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>.pelcotools.ScheduleInfo.RecurType recur_type = 1;</code>
           */
          public RecurType getRecurType() {
            RecurType result = RecurType.valueOf(recurType_);
            return result == null ? RecurType.UNRECOGNIZED : result;
          }
          /**
           * <code>.pelcotools.ScheduleInfo.RecurType recur_type = 1;</code>
           */
          public Builder setRecurType(RecurType value) {
            // A null value throws here. UNRECOGNIZED also throws, from getNumber on the next line.
            if (value == null) {
              throw new NullPointerException();
            }

            recurType_ = value.getNumber();
            onChanged();
            return this;
          }
          /**
           * <code>.pelcotools.ScheduleInfo.RecurType recur_type = 1;</code>
           */
          public Builder clearRecurType() {

            recurType_ = 0;
            onChanged();
            return this;
          }

          /**
           * Starts as the immutable empty list and is copied on the first write by
           * ensureRecurIsMutable.
           */
          private java.util.List<Integer> recur_ = java.util.Collections.emptyList();
          private void ensureRecurIsMutable() {
            // Copy-on-write: on the first write, copies whatever list recur_ holds into a new
            // ArrayList and sets bit 0x2. Lists shared through mergeFrom or buildPartial are
            // therefore never changed.
            if (!((bitField0_ & 0x00000002) == 0x00000002)) {
              recur_ = new java.util.ArrayList<Integer>(recur_);
              bitField0_ |= 0x00000002;
             }
          }
          /**
           * <code>repeated int32 recur = 2;</code>
           */
          public java.util.List<Integer>
              getRecurList() {
            // Returns a read-only view of the list recur_ holds at the time of the call. If a
            // later write makes ensureRecurIsMutable copy into a new list, this view keeps showing
            // the older one.
            return java.util.Collections.unmodifiableList(recur_);
          }
          /**
           * <code>repeated int32 recur = 2;</code>
           */
          public int getRecurCount() {
            return recur_.size();
          }
          /**
           * <code>repeated int32 recur = 2;</code>
           */
          public int getRecur(int index) {
            return recur_.get(index);
          }
          /**
           * <code>repeated int32 recur = 2;</code>
           */
          public Builder setRecur(
              int index, int value) {
            // The index must lie within 0 to count-1, or ArrayList.set throws.
            ensureRecurIsMutable();
            recur_.set(index, value);
            onChanged();
            return this;
          }
          /**
           * <code>repeated int32 recur = 2;</code>
           */
          public Builder addRecur(int value) {
            ensureRecurIsMutable();
            recur_.add(value);
            onChanged();
            return this;
          }
          /**
           * <code>repeated int32 recur = 2;</code>
           */
          public Builder addAllRecur(
              Iterable<? extends Integer> values) {
            // Makes the list mutable once before adding all the values.
            ensureRecurIsMutable();
            com.google.protobuf.AbstractMessageLite.Builder.addAll(
                values, recur_);
            onChanged();
            return this;
          }
          /**
           * <code>repeated int32 recur = 2;</code>
           */
          public Builder clearRecur() {
            // Replaces the list instead of emptying it, since it may be shared with a built
            // message.
            recur_ = java.util.Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
          }

          private int scheduleTime_ ;
          /**
           * <code>int32 schedule_time = 3;</code>
           */
          public int getScheduleTime() {
            return scheduleTime_;
          }
          /**
           * <code>int32 schedule_time = 3;</code>
           */
          public Builder setScheduleTime(int value) {

            // Any int is accepted. Only a non-zero value is written to the wire.
            scheduleTime_ = value;
            onChanged();
            return this;
          }
          /**
           * <code>int32 schedule_time = 3;</code>
           */
          public Builder clearScheduleTime() {

            scheduleTime_ = 0;
            onChanged();
            return this;
          }

          /**
           * The plain value, used until a nested builder is requested. After that,
           * exportPathBuilder_ holds the value and this field stays null.
           */
          private com.google.protobuf.StringValue exportPath_ = null;
          private com.google.protobuf.SingleFieldBuilderV3<
              com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder> exportPathBuilder_;
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public boolean hasExportPath() {
            // Stays true while a nested builder exists, even if nothing was ever set on it.
            return exportPathBuilder_ != null || exportPath_ != null;
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public com.google.protobuf.StringValue getExportPath() {
            // Reads from whichever of the two holders is active; only one is in use at a time.
            if (exportPathBuilder_ == null) {
              return exportPath_ == null ? com.google.protobuf.StringValue.getDefaultInstance() : exportPath_;
            } else {
              return exportPathBuilder_.getMessage();
            }
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public Builder setExportPath(com.google.protobuf.StringValue value) {
            // Null is rejected on the plain-field path; when a nested builder exists, the value
            // goes to its setMessage instead.
            if (exportPathBuilder_ == null) {
              if (value == null) {
                throw new NullPointerException();
              }
              exportPath_ = value;
              onChanged();
            } else {
              exportPathBuilder_.setMessage(value);
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public Builder setExportPath(
              com.google.protobuf.StringValue.Builder builderForValue) {
            if (exportPathBuilder_ == null) {
              // Builds the given builder once, at this call, so later changes to that builder do
              // not reach this field.
              exportPath_ = builderForValue.build();
              onChanged();
            } else {
              exportPathBuilder_.setMessage(builderForValue.build());
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public Builder mergeExportPath(com.google.protobuf.StringValue value) {
            if (exportPathBuilder_ == null) {
              // With an existing value, merges the new one over it through a StringValue builder;
              // without one, stores the new value directly.
              if (exportPath_ != null) {
                exportPath_ =
                  com.google.protobuf.StringValue.newBuilder(exportPath_).mergeFrom(value).buildPartial();
              } else {
                exportPath_ = value;
              }
              onChanged();
            } else {
              exportPathBuilder_.mergeFrom(value);
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public Builder clearExportPath() {
            if (exportPathBuilder_ == null) {
              // Without a nested builder, nulls the plain value and reports the change.
              exportPath_ = null;
              onChanged();
            } else {
              // With a nested builder, drops it instead of clearing it, so builders handed out
              // earlier no longer affect this builder.
              exportPath_ = null;
              exportPathBuilder_ = null;
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public com.google.protobuf.StringValue.Builder getExportPathBuilder() {

            // Creating the nested builder makes hasExportPath true from then on, even if the
            // caller sets nothing.
            onChanged();
            return getExportPathFieldBuilder().getBuilder();
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          public com.google.protobuf.StringValueOrBuilder getExportPathOrBuilder() {
            // Returns the live nested builder when one exists, so later edits through it are
            // visible to the caller.
            if (exportPathBuilder_ != null) {
              return exportPathBuilder_.getMessageOrBuilder();
            } else {
              return exportPath_ == null ?
                  com.google.protobuf.StringValue.getDefaultInstance() : exportPath_;
            }
          }
          /**
           * <code>.google.protobuf.StringValue export_path = 4;</code>
           */
          private com.google.protobuf.SingleFieldBuilderV3<
              com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder>
              getExportPathFieldBuilder() {
            // Created lazily, seeded from the current value, and attached to this builder as
            // parent so that edits mark it changed.
            if (exportPathBuilder_ == null) {
              exportPathBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                  com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder>(
                      getExportPath(),
                      getParentForChildren(),
                      isClean());
              // Nulls the plain field so that only the nested builder holds the value.
              exportPath_ = null;
            }
            return exportPathBuilder_;
          }

          private com.google.protobuf.StringValue networkUsername_ = null;
          private com.google.protobuf.SingleFieldBuilderV3<
              com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder> networkUsernameBuilder_;
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public boolean hasNetworkUsername() {
            // Stays true while a nested builder exists, even if nothing was set on it.
            return networkUsernameBuilder_ != null || networkUsername_ != null;
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public com.google.protobuf.StringValue getNetworkUsername() {
            if (networkUsernameBuilder_ == null) {
              return networkUsername_ == null ? com.google.protobuf.StringValue.getDefaultInstance() : networkUsername_;
            } else {
              return networkUsernameBuilder_.getMessage();
            }
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public Builder setNetworkUsername(com.google.protobuf.StringValue value) {
            // Null is rejected on the plain-field path; when a nested builder exists, the value
            // goes to its setMessage instead.
            if (networkUsernameBuilder_ == null) {
              if (value == null) {
                throw new NullPointerException();
              }
              networkUsername_ = value;
              onChanged();
            } else {
              networkUsernameBuilder_.setMessage(value);
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public Builder setNetworkUsername(
              com.google.protobuf.StringValue.Builder builderForValue) {
            if (networkUsernameBuilder_ == null) {
              networkUsername_ = builderForValue.build();
              onChanged();
            } else {
              networkUsernameBuilder_.setMessage(builderForValue.build());
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public Builder mergeNetworkUsername(com.google.protobuf.StringValue value) {
            if (networkUsernameBuilder_ == null) {
              // With an existing value, merges over it; without one, stores the new value
              // directly.
              if (networkUsername_ != null) {
                networkUsername_ =
                  com.google.protobuf.StringValue.newBuilder(networkUsername_).mergeFrom(value).buildPartial();
              } else {
                networkUsername_ = value;
              }
              onChanged();
            } else {
              networkUsernameBuilder_.mergeFrom(value);
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public Builder clearNetworkUsername() {
            // With a nested builder, drops it instead of clearing it, so builders handed out
            // earlier are detached.
            if (networkUsernameBuilder_ == null) {
              networkUsername_ = null;
              onChanged();
            } else {
              networkUsername_ = null;
              networkUsernameBuilder_ = null;
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public com.google.protobuf.StringValue.Builder getNetworkUsernameBuilder() {

            // Creating the nested builder makes hasNetworkUsername true from then on.
            onChanged();
            return getNetworkUsernameFieldBuilder().getBuilder();
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          public com.google.protobuf.StringValueOrBuilder getNetworkUsernameOrBuilder() {
            if (networkUsernameBuilder_ != null) {
              return networkUsernameBuilder_.getMessageOrBuilder();
            } else {
              return networkUsername_ == null ?
                  com.google.protobuf.StringValue.getDefaultInstance() : networkUsername_;
            }
          }
          /**
           * <code>.google.protobuf.StringValue network_username = 5;</code>
           */
          private com.google.protobuf.SingleFieldBuilderV3<
              com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder>
              getNetworkUsernameFieldBuilder() {
            // Created lazily from the current value; the plain field is then nulled so that only
            // one holder is in use.
            if (networkUsernameBuilder_ == null) {
              networkUsernameBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                  com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder>(
                      getNetworkUsername(),
                      getParentForChildren(),
                      isClean());
              networkUsername_ = null;
            }
            return networkUsernameBuilder_;
          }

          private com.google.protobuf.StringValue networkPassword_ = null;
          private com.google.protobuf.SingleFieldBuilderV3<
              com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder> networkPasswordBuilder_;
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public boolean hasNetworkPassword() {
            // Stays true while a nested builder exists, even if nothing was set on it.
            return networkPasswordBuilder_ != null || networkPassword_ != null;
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public com.google.protobuf.StringValue getNetworkPassword() {
            if (networkPasswordBuilder_ == null) {
              return networkPassword_ == null ? com.google.protobuf.StringValue.getDefaultInstance() : networkPassword_;
            } else {
              return networkPasswordBuilder_.getMessage();
            }
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public Builder setNetworkPassword(com.google.protobuf.StringValue value) {
            // Null is rejected on the plain-field path; when a nested builder exists, the value
            // goes to its setMessage instead.
            if (networkPasswordBuilder_ == null) {
              if (value == null) {
                throw new NullPointerException();
              }
              networkPassword_ = value;
              onChanged();
            } else {
              networkPasswordBuilder_.setMessage(value);
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public Builder setNetworkPassword(
              com.google.protobuf.StringValue.Builder builderForValue) {
            if (networkPasswordBuilder_ == null) {
              networkPassword_ = builderForValue.build();
              onChanged();
            } else {
              networkPasswordBuilder_.setMessage(builderForValue.build());
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public Builder mergeNetworkPassword(com.google.protobuf.StringValue value) {
            if (networkPasswordBuilder_ == null) {
              // With an existing value, merges over it; without one, stores the new value
              // directly.
              if (networkPassword_ != null) {
                networkPassword_ =
                  com.google.protobuf.StringValue.newBuilder(networkPassword_).mergeFrom(value).buildPartial();
              } else {
                networkPassword_ = value;
              }
              onChanged();
            } else {
              networkPasswordBuilder_.mergeFrom(value);
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public Builder clearNetworkPassword() {
            // With a nested builder, drops it instead of clearing it, so builders handed out
            // earlier are detached.
            if (networkPasswordBuilder_ == null) {
              networkPassword_ = null;
              onChanged();
            } else {
              networkPassword_ = null;
              networkPasswordBuilder_ = null;
            }

            return this;
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public com.google.protobuf.StringValue.Builder getNetworkPasswordBuilder() {

            // Creating the nested builder makes hasNetworkPassword true from then on.
            onChanged();
            return getNetworkPasswordFieldBuilder().getBuilder();
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          public com.google.protobuf.StringValueOrBuilder getNetworkPasswordOrBuilder() {
            if (networkPasswordBuilder_ != null) {
              return networkPasswordBuilder_.getMessageOrBuilder();
            } else {
              return networkPassword_ == null ?
                  com.google.protobuf.StringValue.getDefaultInstance() : networkPassword_;
            }
          }
          /**
           * <code>.google.protobuf.StringValue network_password = 6;</code>
           */
          private com.google.protobuf.SingleFieldBuilderV3<
              com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder>
              getNetworkPasswordFieldBuilder() {
            // Created lazily from the current value; the plain field is then nulled so that only
            // one holder is in use.
            if (networkPasswordBuilder_ == null) {
              networkPasswordBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
                  com.google.protobuf.StringValue, com.google.protobuf.StringValue.Builder, com.google.protobuf.StringValueOrBuilder>(
                      getNetworkPassword(),
                      getParentForChildren(),
                      isClean());
              networkPassword_ = null;
            }
            return networkPasswordBuilder_;
          }
          /**
           * <code>bool validate_creds = 7;</code>
           */
          private boolean validateCreds_;
          public boolean getValidateCreds() {
            return validateCreds_;
          }
          /**
           * Both true and false are stored. Only true survives writeTo and mergeFrom, since false
           * is the default.
           */
          public Builder setValidateCreds(boolean value) {
            validateCreds_ = value;
            onChanged();
            return this;
          }
          public Builder clearValidateCreds() {
            validateCreds_ = false;
            onChanged();
            return this;
          }
          @Override
          public final Builder setUnknownFields(
              final UnknownFieldSet unknownFields) {
            // Ignores the given set and returns this builder, so this builder keeps no unknown
            // fields.
            return this;
          }

          @Override
          public final Builder mergeUnknownFields(
              final UnknownFieldSet unknownFields) {
            // Ignores the given set as well, matching setUnknownFields.
            return this;
          }


          // @@protoc_insertion_point(builder_scope:pelcotools.ScheduleInfo)
        }

        // @@protoc_insertion_point(class_scope:pelcotools.ScheduleInfo)
        private static final ScheduleInfo DEFAULT_INSTANCE;
        static {
          // Built with the no-arg constructor: recur_type WEEKLY, an empty recur list, time 0, no
          // wrappers and validate_creds false.
          DEFAULT_INSTANCE = new ScheduleInfo();
        }

        public static ScheduleInfo getDefaultInstance() {
          return DEFAULT_INSTANCE;
        }

        private static final Parser<ScheduleInfo>
          PARSER = new AbstractParser<ScheduleInfo>() {
          @Override
          public ScheduleInfo parsePartialFrom(
              CodedInputStream input,
              ExtensionRegistryLite extensionRegistry)
              throws InvalidProtocolBufferException {
            // Each call runs the private stream constructor, which may throw with a partial
            // message attached.
            return new ScheduleInfo(input, extensionRegistry);
          }
        };

        public static Parser<ScheduleInfo> parser() {
          // The same PARSER instance backs every parseFrom and parseDelimitedFrom overload.
          return PARSER;
        }

        @Override
        public Parser<ScheduleInfo> getParserForType() {
          return PARSER;
        }

        @Override
        public ScheduleInfo getDefaultInstanceForType() {
          return DEFAULT_INSTANCE;
        }
        
}
