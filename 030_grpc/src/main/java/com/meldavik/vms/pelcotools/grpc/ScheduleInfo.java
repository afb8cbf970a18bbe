/*
 * Holds a schedule message with seven fields: a recurrence kind, a list of recurrence days, a time
 * value, an export path, network credentials and a validation flag. It also carries its mutable
 * Builder, its RecurType enum and a shared parser. Bytes enter through the static parseFrom
 * methods, which hand them to PARSER, whose parsePartialFrom runs the stream constructor that
 * reads tagged fields one at a time. writeTo and getSerializedSize turn a message back into bytes,
 * skipping every field left at its default. New values are assembled in a Builder, whose
 * buildPartial copies its fields into a fresh message and freezes the repeated list so later
 * builder edits cannot reach it; unknown fields are skipped while reading and are not kept.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractMessageLite;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code pelcotools.ScheduleInfo}
 */
public  final class ScheduleInfo extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:pelcotools.ScheduleInfo)
    ScheduleInfoOrBuilder {
    private int bitField0_;

    /**
     * <pre>
     * schedule information for export
     * </pre>
     * <p>
     * Use ScheduleInfo.newBuilder() to construct.
     */
    private ScheduleInfo(GeneratedMessageV3.Builder<?> builder) {
        // Used only by Builder.buildPartial, which assigns every field directly on the new
        // instance right after this call.
        super(builder);
    }

    /**
     * Sets every field to its default: enum number 0 (WEEKLY), an immutable empty list, zero,
     * empty strings and false. Both DEFAULT_INSTANCE and the stream constructor start from this
     * state.
     */
    private ScheduleInfo() {
        recurType_ = 0;
        recur_ = Collections.emptyList();
        scheduleTime_ = 0;
        exportPath_ = "";
        networkUsername_ = "";
        networkPassword_ = "";
        validateCreds_ = false;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        // Always the empty set, because the parser discards unrecognized fields instead of storing
        // them, so they are never written back out.
        return UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Reads tag after tag until readTag returns 0 at end of input or skipField meets an end-group
     * tag. Each tag is the field number shifted left by three, ORed with the wire type. So 8 is
     * field 1 as a varint, 16 is field 2 as a varint, 18 is field 2 length-delimited, 24 is field
     * 3, 34, 42 and 50 are fields 4 to 6 as strings, and 56 is field 7. A repeated scalar field
     * keeps its last value, while recur accumulates elements.
     */
    private ScheduleInfo(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        // Bit 0x2 marks that recur_ has been replaced by a private ArrayList. The list set by
        // this() is an immutable empty list and cannot be added to.
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        continue;
                    case 8: {
                        int rawValue = input.readEnum();

                        // The raw number is kept even when RecurType has no constant for it, so
                        // getRecurType later reports such a value as UNRECOGNIZED instead of
                        // losing it.
                        recurType_ = rawValue;
                        continue;
                    }
                    case 16: {
                        // Unpacked encoding, one element per tag; the list is allocated when the
                        // first element arrives.
                        if ((mutable_bitField0_ & 0x00000002) != 0x00000002) {
                            recur_ = new ArrayList<Integer>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        recur_.add(input.readInt32());
                        continue;
                    }
                    case 18: {
                        // Packed encoding: a byte length followed by back-to-back varints, with
                        // pushLimit confining the inner loop to those bytes. Example: the bytes
                        // 18, 3, 1, 172, 2 give length 3 and the elements 1 and 300.
                        int length = input.readRawVarint32();
                        int limit = input.pushLimit(length);
                        // A packed run of length 0 allocates nothing, so the immutable empty list
                        // stays in place.
                        if ((mutable_bitField0_ & 0x00000002) != 0x00000002 && input.getBytesUntilLimit() > 0) {
                            recur_ = new ArrayList<Integer>();
                            mutable_bitField0_ |= 0x00000002;
                        }
                        while (input.getBytesUntilLimit() > 0) {
                            recur_.add(input.readInt32());
                        }
                        // Restores the enclosing limit so the outer loop continues with the tag
                        // after the packed run.
                        input.popLimit(limit);
                        continue;
                    }
                    case 24: {

                        scheduleTime_ = input.readInt32();
                        continue;
                    }
                    case 34: {
                        // Invalid UTF-8 fails here with InvalidProtocolBufferException, so the
                        // stored String is always decoded text.
                        String s = input.readStringRequireUtf8();

                        exportPath_ = s;
                        continue;
                    }
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        networkUsername_ = s;
                        continue;
                    }
                    case 50: {
                        String s = input.readStringRequireUtf8();

                        networkPassword_ = s;
                        continue;
                    }
                    case 56: {

                        validateCreds_ = input.readBool();
                        continue;
                    }
                    default: {
                        // Unrecognized tags are skipped and dropped. skipField returns false only
                        // on an end-group tag, which ends this message.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        continue;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled instance so Builder.mergeFrom can still merge the fields
            // read before the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Other I/O errors are wrapped, so this constructor only throws
            // InvalidProtocolBufferException.
            throw new InvalidProtocolBufferException(
                    e).setUnfinishedMessage(this);
        } finally {
            // Runs on success and on failure alike, so even a partly parsed message exposes recur_
            // only as an unmodifiable list.
            if ((mutable_bitField0_ & 0x00000002) == 0x00000002) {
                recur_ = Collections.unmodifiableList(recur_);
            }
            // Called after the list is frozen, so the message is immutable before any caller can
            // see it.
            this.makeExtensionsImmutable();
        }
    }

    public static final Descriptors.Descriptor
    getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_ScheduleInfo_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Reflection-based access to the fields by descriptor goes through this table, which is
        // bound to this class and Builder the first time it is used.
        return MeldavikToolsProto.internal_static_pelcotools_ScheduleInfo_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ScheduleInfo.class, ScheduleInfo.Builder.class);
    }

    /**
     * Protobuf enum {@code pelcotools.ScheduleInfo.RecurType}
     */
    public enum RecurType
            implements ProtocolMessageEnum {
        /**
         * <code>WEEKLY = 0;</code>
         */
        WEEKLY(0),
        /**
         * <code>MONTHLY = 1;</code>
         */
        MONTHLY(1),
        /**
         * <code>YEARLY = 2;</code>
         */
        YEARLY(2),
        /**
         * Returned for any stored number other than 0, 1 or 2; it has no wire number of its own.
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
            // Throws for UNRECOGNIZED, so that constant can be read back from a message but not
            // stored. Builder.setRecurType throws here when given it.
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
            return forNumber(value);
        }

        /**
         * Maps 0, 1 and 2 to their constants and every other number, including negative ones, to
         * null. getRecurType turns that null into UNRECOGNIZED.
         */
        public static RecurType forNumber(int value) {
            switch (value) {
                case 0:
                    return WEEKLY;
                case 1:
                    return MONTHLY;
                case 2:
                    return YEARLY;
                default:
                    return null;
            }
        }

        public static Internal.EnumLiteMap<RecurType>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * Number lookup used by the protobuf runtime; it defers to forNumber so both paths agree.
         */
        private static final Internal.EnumLiteMap<
                RecurType> internalValueMap =
                new Internal.EnumLiteMap<RecurType>() {
                    @Override
                    public RecurType findValueByNumber(int number) {
                        return RecurType.forNumber(number);
                    }
                };

        public final Descriptors.EnumValueDescriptor
        getValueDescriptor() {
            // Relies on the constants being declared in the same order as the values in the
            // descriptor.
            return getDescriptor().getValues().get(ordinal());
        }

        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // Takes the first enum type nested in the ScheduleInfo descriptor.
            return ScheduleInfo.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached copy of values(), so valueOf(descriptor) does not allocate a new array on each
         * call.
         */
        private static final RecurType[] VALUES = values();

        public static RecurType valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Rejects value descriptors that belong to some other enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // An index of -1 marks a descriptor for a number this enum does not define.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            return VALUES[desc.getIndex()];
        }

        private final int value;

        private RecurType(int value) {
            this.value = value;
        }

        // @@protoc_insertion_point(enum_scope:pelcotools.ScheduleInfo.RecurType)
    }

    public static final int RECUR_TYPE_FIELD_NUMBER = 1;
    /**
     * Raw enum number rather than the constant, so numbers without a matching constant are
     * preserved through parsing, merging and writing.
     */
    private int recurType_;

    /**
     * <pre>
     * set scheduler to repeat based on ScheduleRecurType
     * </pre>
     *
     * <code>.pelcotools.ScheduleInfo.RecurType recurType = 1;</code>
     */
    public int getRecurTypeValue() {
        return recurType_;
    }

    /**
     * <pre>
     * set scheduler to repeat based on ScheduleRecurType
     * </pre>
     *
     * <code>.pelcotools.ScheduleInfo.RecurType recurType = 1;</code>
     */
    public RecurType getRecurType() {
        // Example: a stored 5 makes forNumber return null, so the result is UNRECOGNIZED, while a
        // stored 1 gives MONTHLY.
        RecurType result = RecurType.valueOf(recurType_);
        return result == null ? RecurType.UNRECOGNIZED : result;
    }

    public static final int RECUR_FIELD_NUMBER = 2;
    private List<Integer> recur_;

    /**
     * <pre>
     * list of days the schedule will repeat on
     * based on ScheduleRecurType
     * </pre>
     *
     * <code>repeated int32 recur = 2;</code>
     */
    public List<Integer>
    getRecurList() {
        // After the default constructor, parsing or buildPartial, this list is unmodifiable, so
        // callers cannot change the message through it.
        return recur_;
    }

    /**
     * <pre>
     * list of days the schedule will repeat on
     * based on ScheduleRecurType
     * </pre>
     *
     * <code>repeated int32 recur = 2;</code>
     */
    public int getRecurCount() {
        return recur_.size();
    }

    /**
     * <pre>
     * list of days the schedule will repeat on
     * based on ScheduleRecurType
     * </pre>
     *
     * <code>repeated int32 recur = 2;</code>
     */
    public int getRecur(int index) {
        // Auto-unboxes the element and throws IndexOutOfBoundsException for an index outside 0 to
        // count minus one.
        return recur_.get(index);
    }

    /**
     * Byte length of the packed recur payload, without its tag and length prefix.
     * getSerializedSize sets it and writeTo reads it; it is -1 until the first size computation.
     */
    private int recurMemoizedSerializedSize = -1;

    public static final int SCHEDULE_TIME_FIELD_NUMBER = 3;
    private int scheduleTime_;

    /**
     * <code>int32 scheduleTime = 3;</code>
     */
    public int getScheduleTime() {
        return scheduleTime_;
    }

    public static final int EXPORT_PATH_FIELD_NUMBER = 4;
    /**
     * Holds either a String or a UTF-8 ByteString. The two accessors convert on demand and cache
     * the converted form back here, and the field is volatile so the cached reference is visible
     * to other threads.
     */
    private volatile Object exportPath_;

    /**
     * <code>string exportPath = 4;</code>
     */
    public String getExportPath() {
        Object ref = exportPath_;
        if (ref instanceof String) {
            // A String is returned as is.
            return (String) ref;
        } else {
            // The bytes were checked as UTF-8 before they could be stored, so decoding here yields
            // the original text. The result is cached so later calls skip the conversion.
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            exportPath_ = s;
            return s;
        }
    }

    /**
     * <code>string exportPath = 4;</code>
     */
    public ByteString
    getExportPathBytes() {
        Object ref = exportPath_;
        if (ref instanceof String) {
            // Caching the encoded bytes means getSerializedSize and writeTo, which both call this
            // method, encode the string once.
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            exportPath_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int NETWORK_USERNAME_FIELD_NUMBER = 5;
    /**
     * Same String-or-ByteString caching scheme as exportPath_.
     */
    private volatile Object networkUsername_;

    /**
     * <pre>
     * username for path
     * </pre>
     *
     * <code>string networkUsername = 5;</code>
     */
    public String getNetworkUsername() {
        // Decodes and caches on first String access, like getExportPath.
        Object ref = networkUsername_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            networkUsername_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * username for path
     * </pre>
     *
     * <code>string networkUsername = 5;</code>
     */
    public ByteString
    getNetworkUsernameBytes() {
        // Encodes and caches on first byte access; writeTo and getSerializedSize test emptiness
        // through here.
        Object ref = networkUsername_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            networkUsername_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int NETWORK_PASSWORD_FIELD_NUMBER = 6;
    /**
     * Same String-or-ByteString caching scheme as exportPath_.
     */
    private volatile Object networkPassword_;

    /**
     * <pre>
     * password for path
     * </pre>
     *
     * <code>string networkPassword = 6;</code>
     */
    public String getNetworkPassword() {
        // Decodes and caches on first String access, like getExportPath.
        Object ref = networkPassword_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            networkPassword_ = s;
            return s;
        }
    }

    /**
     * <pre>
     * password for path
     * </pre>
     *
     * <code>string networkPassword = 6;</code>
     */
    public ByteString
    getNetworkPasswordBytes() {
        // Encodes and caches on first byte access, like getExportPathBytes.
        Object ref = networkPassword_;
        if (ref instanceof String) {
            ByteString b = ByteString.copyFromUtf8(
                (String) ref);
            networkPassword_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int VALIDATE_CREDS_FIELD_NUMBER = 7;
    private boolean validateCreds_;

    /**
     * <pre>
     * validate credentials before accepting schedule
     * </pre>
     *
     * <code>bool validateCreds = 7;</code>
     */
    public boolean getValidateCreds() {
        return validateCreds_;
    }

    /**
     * Three-state cache: -1 unknown, 1 initialized, 0 not initialized. Only 1 is ever stored.
     */
    private byte memoizedIsInitialized = -1;
    private static final long serialVersionUID = 0L;

    /**
     * The method always ends up returning true, since no check can fail; the first call stores 1.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes fields in field-number order, each scalar or string only when it differs from its
     * default, so a message with all defaults writes zero bytes.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Called for its side effect of filling recurMemoizedSerializedSize, which the packed
        // length prefix below needs.
        getSerializedSize();
        if (recurType_ != RecurType.WEEKLY.getNumber()) {
            output.writeEnum(1, recurType_);
        }
        if (getRecurList().size() > 0) {
            // 18 is the packed tag for field 2 (2 shifted left by three, ORed with wire type 2).
            // The payload byte count follows it.
            output.writeUInt32NoTag(18);
            output.writeUInt32NoTag(recurMemoizedSerializedSize);
        }
        // Elements follow without per-element tags; for an empty list nothing is written.
        for (int i = 0; i < recur_.size(); i++) {
            output.writeInt32NoTag(recur_.get(i));
        }
        if (scheduleTime_ != 0) {
            output.writeInt32(3, scheduleTime_);
        }
        if (!getExportPathBytes().isEmpty()) {
            // writeString accepts either the cached String or the ByteString held in the field.
            GeneratedMessageV3.writeString(output, 4, exportPath_);
        }
        if (!getNetworkUsernameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 5, networkUsername_);
        }
        if (!getNetworkPasswordBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 6, networkPassword_);
        }
        if (validateCreds_ != false) {
            output.writeBool(7, validateCreds_);
        }
    }

    /**
     * The size is computed once and kept in memoizedSize, which holds because the message never
     * changes after construction.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        // The default enum number 0 takes no bytes, matching writeTo.
        if (recurType_ != RecurType.WEEKLY.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(1, recurType_);
        }
        {
            // Example: recur [1, 300] gives a dataSize of 1 + 2 = 3. The field then adds one tag
            // byte and one byte for the length 3, so it takes five bytes in all.
            int dataSize = 0;
            for (int i = 0; i < recur_.size(); i++) {
                dataSize += CodedOutputStream
                        .computeInt32SizeNoTag(recur_.get(i));
            }
            size += dataSize;
            // An empty list adds neither a tag nor a length, matching the check in writeTo.
            if (!getRecurList().isEmpty()) {
                size += 1;
                size += CodedOutputStream
                        .computeInt32SizeNoTag(dataSize);
            }
            // Stored even when zero, so writeTo always reads a value computed for the current
            // list.
            recurMemoizedSerializedSize = dataSize;
        }
        if (scheduleTime_ != 0) {
            size += CodedOutputStream
                    .computeInt32Size(3, scheduleTime_);
        }
        if (!getExportPathBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(4, exportPath_);
        }
        if (!getNetworkUsernameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(5, networkUsername_);
        }
        if (!getNetworkPasswordBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(6, networkPassword_);
        }
        if (validateCreds_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(7, validateCreds_);
        }
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares every field by value, and strings by their decoded text, so a String and a
        // ByteString holding the same text compare equal.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ScheduleInfo)) {
            // A different message type falls back to the superclass comparison instead of
            // returning false directly.
            return super.equals(obj);
        }
        ScheduleInfo other = (ScheduleInfo) obj;

        boolean result = true;
        result = result && recurType_ == other.recurType_;
        result = result && getRecurList()
                .equals(other.getRecurList());
        result = result && (getScheduleTime()
                == other.getScheduleTime());
        result = result && getExportPath()
                .equals(other.getExportPath());
        result = result && getNetworkUsername()
                .equals(other.getNetworkUsername());
        result = result && getNetworkPassword()
                .equals(other.getNetworkPassword());
        result = result && (getValidateCreds()
                == other.getValidateCreds());
        return result;
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed. A hash that happens to equal 0 is recomputed on each call,
        // with the same result.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // Mixes in the descriptor, then each field's number and value using the primes 37 and 53.
        // recur contributes only when it is non-empty, which matches equals, since every empty
        // list is equal.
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
        hash = (37 * hash) + EXPORT_PATH_FIELD_NUMBER;
        hash = (53 * hash) + getExportPath().hashCode();
        hash = (37 * hash) + NETWORK_USERNAME_FIELD_NUMBER;
        hash = (53 * hash) + getNetworkUsername().hashCode();
        hash = (37 * hash) + NETWORK_PASSWORD_FIELD_NUMBER;
        hash = (53 * hash) + getNetworkPassword().hashCode();
        hash = (37 * hash) + VALIDATE_CREDS_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getValidateCreds());
        // Mixes in the inherited unknownFields set last.
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    public static ScheduleInfo parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        // Each parseFrom overload hands the bytes to PARSER. Malformed input raises
        // InvalidProtocolBufferException.
        return PARSER.parseFrom(data);
    }

    public static ScheduleInfo parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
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

    public static ScheduleInfo parseFrom(InputStream input)
            throws IOException {
        // The InputStream and CodedInputStream forms go through parseWithIOException, so plain I/O
        // failures reach the caller as IOException.
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ScheduleInfo parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static ScheduleInfo parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length first, then parses exactly that many bytes, which lets several
        // messages share one stream.
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
    }

    public static ScheduleInfo parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ScheduleInfo parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input);
    }

    public static ScheduleInfo parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() { return newBuilder(); }
    public static Builder newBuilder() {
        // The default instance turns into an empty Builder without merging anything.
        return DEFAULT_INSTANCE.toBuilder();
    }
    public static Builder newBuilder(ScheduleInfo prototype) {
        // Only the prototype's non-default fields are copied, which matches because the fresh
        // builder already holds every default.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }
    @Override
    public Builder toBuilder() {
        // The identity check skips merging when there is nothing to copy.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // A builder with a parent reports its edits to that parent through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }
    /**
     * <pre>
     * schedule information for export
     * </pre>
     *
     * Protobuf type {@code pelcotools.ScheduleInfo}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.ScheduleInfo)
            com.meldavik.vms.pelcotools.grpc.ScheduleInfoOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Same descriptor the message class returns.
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
            super(parent);
            maybeForceBuilderInitialization();
        }
        private void maybeForceBuilderInitialization() {
            if (ScheduleInfo.alwaysUseFieldBuilders) {
            }
        }
        @Override
        public Builder clear() {
            super.clear();
            // Resets every field to its default. Clearing bit 0x2 marks the new empty list as
            // shared, so the next add copies it first.
            recurType_ = 0;

            recur_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000002);
            scheduleTime_ = 0;

            exportPath_ = "";

            networkUsername_ = "";

            networkPassword_ = "";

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
            // isInitialized on the message always returns true, so build returns the same result
            // as buildPartial.
            ScheduleInfo result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ScheduleInfo buildPartial() {
            // Copies every field into a new message. The String or ByteString references in the
            // string fields are shared, not copied.
            ScheduleInfo result = new ScheduleInfo(this);
            int from_bitField0_ = bitField0_;
            int to_bitField0_ = 0;
            result.recurType_ = recurType_;
            // Freezes the list and clears bit 0x2. The message and the builder then share one
            // unmodifiable list, and the next builder edit to recur copies it instead of altering
            // the built message.
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                recur_ = Collections.unmodifiableList(recur_);
                bitField0_ = (bitField0_ & ~0x00000002);
            }
            result.recur_ = recur_;
            result.scheduleTime_ = scheduleTime_;
            result.exportPath_ = exportPath_;
            result.networkUsername_ = networkUsername_;
            result.networkPassword_ = networkPassword_;
            result.validateCreds_ = validateCreds_;
            // Always 0.
            result.bitField0_ = to_bitField0_;
            // Tells the superclass a message has been built from this builder.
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
            // A ScheduleInfo takes the typed path; other message types go through the superclass's
            // descriptor-based merge.
            if (other instanceof ScheduleInfo) {
                return mergeFrom((ScheduleInfo)other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Values from other overwrite scalar and string fields here only when they are
         * non-default, and recur elements are appended. Example: builder recur [1] with
         * scheduleTime 9, merged with other's recur [2, 3] and scheduleTime 0, gives [1, 2, 3]
         * with scheduleTime 9.
         */
        public Builder mergeFrom(ScheduleInfo other) {
            // Merging the default instance is a no-op, caught by identity.
            if (other == ScheduleInfo.getDefaultInstance()) return this;
            // Compares the raw number, so an unrecognized enum number is also copied.
            if (other.recurType_ != 0) {
                setRecurTypeValue(other.getRecurTypeValue());
            }
            if (!other.recur_.isEmpty()) {
                if (recur_.isEmpty()) {
                    // An empty list here adopts other's immutable list without copying, and
                    // clearing bit 0x2 makes the next add copy it before changing it.
                    recur_ = other.recur_;
                    bitField0_ = (bitField0_ & ~0x00000002);
                } else {
                    ensureRecurIsMutable();
                    // Otherwise the elements are appended to this builder's private list, copying
                    // a shared one first.
                    recur_.addAll(other.recur_);
                }
                onChanged();
            }
            if (other.getScheduleTime() != 0) {
                setScheduleTime(other.getScheduleTime());
            }
            if (!other.getExportPath().isEmpty()) {
                // Copies the raw reference, String or ByteString, without converting it.
                exportPath_ = other.exportPath_;
                onChanged();
            }
            if (!other.getNetworkUsername().isEmpty()) {
                networkUsername_ = other.networkUsername_;
                onChanged();
            }
            if (!other.getNetworkPassword().isEmpty()) {
                networkPassword_ = other.networkPassword_;
                onChanged();
            }
            if (other.getValidateCreds() != false) {
                setValidateCreds(other.getValidateCreds());
            }
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so a builder is always complete.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            // Parses a full message and merges it. On a parse error, the fields read before the
            // failure are merged in the finally block before the exception is rethrown, with
            // unwrapIOException restoring an IOException the parser had wrapped.
            ScheduleInfo parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (ScheduleInfo) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }
        /**
         * Bit 0x2 set means recur_ is a private ArrayList this builder may change. When it is
         * clear, recur_ may be shared with a built message or another message and may be
         * immutable.
         */
        private int bitField0_;

        private int recurType_ = 0;
        /**
         * <pre>
         * set scheduler to repeat based on ScheduleRecurType
         * </pre>
         *
         * <code>.pelcotools.ScheduleInfo.RecurType recurType = 1;</code>
         */
        public int getRecurTypeValue() {
            return recurType_;
        }
        /**
         * <pre>
         * set scheduler to repeat based on ScheduleRecurType
         * </pre>
         *
         * <code>.pelcotools.ScheduleInfo.RecurType recurType = 1;</code>
         */
        public Builder setRecurTypeValue(int value) {
            // Accepts any int, including numbers with no RecurType constant; getRecurType reports
            // those as UNRECOGNIZED.
            recurType_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * set scheduler to repeat based on ScheduleRecurType
         * </pre>
         *
         * <code>.pelcotools.ScheduleInfo.RecurType recurType = 1;</code>
         */
        public RecurType getRecurType() {
            RecurType result = RecurType.valueOf(recurType_);
            // Maps unknown numbers to UNRECOGNIZED, as the message accessor does.
            return result == null ? RecurType.UNRECOGNIZED : result;
        }
        /**
         * <pre>
         * set scheduler to repeat based on ScheduleRecurType
         * </pre>
         *
         * <code>.pelcotools.ScheduleInfo.RecurType recurType = 1;</code>
         */
        public Builder setRecurType(RecurType value) {
            // Null is rejected here, because the field holds an int and has no null state.
            if (value == null) {
                throw new NullPointerException();
            }

            // getNumber throws IllegalArgumentException when value is UNRECOGNIZED, leaving the
            // field unchanged.
            recurType_ = value.getNumber();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * set scheduler to repeat based on ScheduleRecurType
         * </pre>
         *
         * <code>.pelcotools.ScheduleInfo.RecurType recurType = 1;</code>
         */
        public Builder clearRecurType() {

            // 0 is WEEKLY, the default, which writeTo omits.
            recurType_ = 0;
            onChanged();
            return this;
        }

        private List<Integer> recur_ = Collections.emptyList();
        private void ensureRecurIsMutable() {
            // Copy-on-write: the first change after sharing copies into a fresh ArrayList and sets
            // the bit, and later changes reuse that list.
            if (!((bitField0_ & 0x00000002) == 0x00000002)) {
                recur_ = new ArrayList<Integer>(recur_);
                bitField0_ |= 0x00000002;
            }
        }
        /**
         * <pre>
         * list of days the schedule will repeat on
         * based on ScheduleRecurType
         * </pre>
         *
         * <code>repeated int32 recur = 2;</code>
         */
        public List<Integer>
        getRecurList() {
            // The unmodifiable view keeps callers from bypassing ensureRecurIsMutable. It reflects
            // later edits until a copy replaces recur_.
            return Collections.unmodifiableList(recur_);
        }
        /**
         * <pre>
         * list of days the schedule will repeat on
         * based on ScheduleRecurType
         * </pre>
         *
         * <code>repeated int32 recur = 2;</code>
         */
        public int getRecurCount() {
            return recur_.size();
        }
        /**
         * <pre>
         * list of days the schedule will repeat on
         * based on ScheduleRecurType
         * </pre>
         *
         * <code>repeated int32 recur = 2;</code>
         */
        public int getRecur(int index) {
            return recur_.get(index);
        }
        /**
         * <pre>
         * list of days the schedule will repeat on
         * based on ScheduleRecurType
         * </pre>
         *
         * <code>repeated int32 recur = 2;</code>
         */
        public Builder setRecur(
                int index, int value) {
            // The list is made private first, so a built message sharing the old list is
            // unaffected. set throws IndexOutOfBoundsException for an index outside the list.
            ensureRecurIsMutable();
            recur_.set(index, value);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * list of days the schedule will repeat on
         * based on ScheduleRecurType
         * </pre>
         *
         * <code>repeated int32 recur = 2;</code>
         */
        public Builder addRecur(int value) {
            // Copies a shared list before appending, so messages built earlier keep their
            // elements.
            ensureRecurIsMutable();
            recur_.add(value);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * list of days the schedule will repeat on
         * based on ScheduleRecurType
         * </pre>
         *
         * <code>repeated int32 recur = 2;</code>
         */
        public Builder addAllRecur(
                Iterable<? extends Integer> values) {
            // ensureRecurIsMutable has to come first, since the current list may be the immutable
            // empty list or one shared with a message.
            ensureRecurIsMutable();
            AbstractMessageLite.Builder.addAll(
                    values, recur_);
            onChanged();
            return this;
        }
        /**
         * <pre>
         * list of days the schedule will repeat on
         * based on ScheduleRecurType
         * </pre>
         *
         * <code>repeated int32 recur = 2;</code>
         */
        public Builder clearRecur() {
            // Replaces the list instead of emptying it, since it may be shared with a built
            // message.
            recur_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000002);
            onChanged();
            return this;
        }

        /**
         * Starts at 0, the default, which writeTo omits.
         */
        private int scheduleTime_ ;
        /**
         * <code>int32 scheduleTime = 3;</code>
         */
        public int getScheduleTime() {
            return scheduleTime_;
        }
        /**
         * <code>int32 scheduleTime = 3;</code>
         */
        public Builder setScheduleTime(int value) {

            scheduleTime_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>int32 scheduleTime = 3;</code>
         */
        public Builder clearScheduleTime() {

            scheduleTime_ = 0;
            onChanged();
            return this;
        }

        /**
         * Holds a String or a ByteString and caches conversions, like the message field.
         */
        private Object exportPath_ = "";
        /**
         * <code>string exportPath = 4;</code>
         */
        public String getExportPath() {
            Object ref = exportPath_;
            // Decodes stored bytes once and keeps the String in their place.
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                exportPath_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <code>string exportPath = 4;</code>
         */
        public ByteString
        getExportPathBytes() {
            // Encodes a stored String once and keeps the bytes in their place.
            Object ref = exportPath_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                exportPath_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <code>string exportPath = 4;</code>
         */
        public Builder setExportPath(
                String value) {
            // Null is rejected because the field must always hold a value; clearExportPath resets
            // it instead.
            if (value == null) {
                throw new NullPointerException();
            }

            exportPath_ = value;
            onChanged();
            return this;
        }
        /**
         * <code>string exportPath = 4;</code>
         */
        public Builder clearExportPath() {

            // Resets to the default instance's value, the empty string.
            exportPath_ = getDefaultInstance().getExportPath();
            onChanged();
            return this;
        }
        /**
         * <code>string exportPath = 4;</code>
         */
        public Builder setExportPathBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8 before storing them, so getExportPath can
            // decode them later.
            checkByteStringIsUtf8(value);

            exportPath_ = value;
            onChanged();
            return this;
        }

        /**
         * Same String-or-ByteString scheme as exportPath_.
         */
        private Object networkUsername_ = "";
        /**
         * <pre>
         * username for path
         * </pre>
         *
         * <code>string networkUsername = 5;</code>
         */
        public String getNetworkUsername() {
            Object ref = networkUsername_;
            // Decodes stored bytes once and keeps the String in their place.
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                networkUsername_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * username for path
         * </pre>
         *
         * <code>string networkUsername = 5;</code>
         */
        public ByteString
        getNetworkUsernameBytes() {
            // Encodes a stored String once and keeps the bytes in their place.
            Object ref = networkUsername_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                networkUsername_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * username for path
         * </pre>
         *
         * <code>string networkUsername = 5;</code>
         */
        public Builder setNetworkUsername(
                String value) {
            // Null is rejected; clearNetworkUsername resets the field to the empty string instead.
            if (value == null) {
                throw new NullPointerException();
            }

            networkUsername_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * username for path
         * </pre>
         *
         * <code>string networkUsername = 5;</code>
         */
        public Builder clearNetworkUsername() {

            // Resets to the default instance's value, the empty string.
            networkUsername_ = getDefaultInstance().getNetworkUsername();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * username for path
         * </pre>
         *
         * <code>string networkUsername = 5;</code>
         */
        public Builder setNetworkUsernameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8 before storing them.
            checkByteStringIsUtf8(value);

            networkUsername_ = value;
            onChanged();
            return this;
        }

        /**
         * Same String-or-ByteString scheme as exportPath_.
         */
        private Object networkPassword_ = "";
        /**
         * <pre>
         * password for path
         * </pre>
         *
         * <code>string networkPassword = 6;</code>
         */
        public String getNetworkPassword() {
            Object ref = networkPassword_;
            // Decodes stored bytes once and keeps the String in their place.
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                networkPassword_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }
        /**
         * <pre>
         * password for path
         * </pre>
         *
         * <code>string networkPassword = 6;</code>
         */
        public ByteString
        getNetworkPasswordBytes() {
            // Encodes a stored String once and keeps the bytes in their place.
            Object ref = networkPassword_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                            (String) ref);
                networkPassword_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }
        /**
         * <pre>
         * password for path
         * </pre>
         *
         * <code>string networkPassword = 6;</code>
         */
        public Builder setNetworkPassword(
                String value) {
            // Null is rejected; clearNetworkPassword resets the field to the empty string instead.
            if (value == null) {
                throw new NullPointerException();
            }

            networkPassword_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * password for path
         * </pre>
         *
         * <code>string networkPassword = 6;</code>
         */
        public Builder clearNetworkPassword() {

            // Resets to the default instance's value, the empty string.
            networkPassword_ = getDefaultInstance().getNetworkPassword();
            onChanged();
            return this;
        }
        /**
         * <pre>
         * password for path
         * </pre>
         *
         * <code>string networkPassword = 6;</code>
         */
        public Builder setNetworkPasswordBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Rejects bytes that are not valid UTF-8 before storing them.
            checkByteStringIsUtf8(value);

            networkPassword_ = value;
            onChanged();
            return this;
        }

        private boolean validateCreds_ ;
        /**
         * <pre>
         * validate credentials before accepting schedule
         * </pre>
         *
         * <code>bool validateCreds = 7;</code>
         */
        public boolean getValidateCreds() {
            return validateCreds_;
        }
        /**
         * <pre>
         * validate credentials before accepting schedule
         * </pre>
         *
         * <code>bool validateCreds = 7;</code>
         */
        public Builder setValidateCreds(boolean value) {

            // Any value is stored, but only true is written out, because false is the default.
            validateCreds_ = value;
            onChanged();
            return this;
        }
        /**
         * <pre>
         * validate credentials before accepting schedule
         * </pre>
         *
         * <code>bool validateCreds = 7;</code>
         */
        public Builder clearValidateCreds() {

            // Resets to false, which is then omitted from the output.
            validateCreds_ = false;
            onChanged();
            return this;
        }
        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Ignores the given set and returns this builder, so no unknown fields are ever
            // attached.
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Likewise discards the fields to merge and returns this builder unchanged.
            return this;
        }


        // @@protoc_insertion_point(builder_scope:pelcotools.ScheduleInfo)
    }

    // @@protoc_insertion_point(class_scope:pelcotools.ScheduleInfo)
    private static final ScheduleInfo DEFAULT_INSTANCE;
    static {
        // Built with the no-argument constructor, so every field holds its default. toBuilder and
        // mergeFrom compare against it by identity.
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
            // Each call builds a new message from the stream. Builder.mergeFrom(CodedInputStream)
            // reaches this method through parsePartialFrom.
            return new ScheduleInfo(input, extensionRegistry);
        }
    };

    public static Parser<ScheduleInfo> parser() {
        // Returns the same PARSER that every parseFrom overload uses.
        return PARSER;
    }

    @Override
    public Parser<ScheduleInfo> getParserForType() {
        // Same instance as parser(), reached through the message object.
        return PARSER;
    }

    @Override
    public ScheduleInfo getDefaultInstanceForType() {
        // Same shared instance as getDefaultInstance().
        return DEFAULT_INSTANCE;
    }

}
