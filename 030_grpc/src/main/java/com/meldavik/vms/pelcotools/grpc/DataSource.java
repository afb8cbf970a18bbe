/*
 * Holds one data-source record as an immutable protocol-buffer message and converts it to and from
 * the wire format. Bytes come in through the static parseFrom methods or PARSER, which run the
 * private stream constructor to fill the fields tag by tag. writeTo and getSerializedSize walk the
 * same fields in ascending field-number order and leave out values that are at their defaults. The
 * nested Builder keeps a mutable copy, seeded by newBuilder or toBuilder, and buildPartial copies
 * that state into a fresh message. Type maps the integer of field 5 to named constants, and
 * unknown fields are dropped on both the parse and the builder side.
 */
package com.meldavik.vms.pelcotools.grpc;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.BoolValue;
import com.google.protobuf.BoolValueOrBuilder;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Int32Value;
import com.google.protobuf.Int32ValueOrBuilder;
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
 * Immutable message with string fields id, ip, name and device_endpoint, a wrapped int number, an
 * enum type, and seven wrapped boolean flags. Wrapper fields are null when absent, which is how
 * set-to-false is told apart from unset.
 */
public final class DataSource extends
        GeneratedMessageV3 implements
        DataSourceOrBuilder {
    /**
     * Pins the serialization id so that it does not change when members are added to or removed
     * from the class, as the default computed id would.
     */
    private static final long serialVersionUID = 0L;
    // Use DataSource.newBuilder() to construct.
    private DataSource(GeneratedMessageV3.Builder<?> builder) {
        // Only hands the builder to the superclass. The field values are assigned by
        // Builder.buildPartial right after this constructor returns.
        super (builder);
    }

    /**
     * Sets the proto3 defaults: the four strings are empty and type is 0, which is Type.UNKNOWN.
     * The eight wrapper references stay null, and the hasX methods report null as absent.
     * DEFAULT_INSTANCE and the parsing constructor both start from this state.
     */
    private DataSource() {
        id_ = "";
        ip_ = "";
        name_ = "";
        type_ = 0;
        deviceEndpoint_ = "";
    }

    /**
     * Always reports an empty set. This matches the parser, which skips unrecognised tags instead
     * of keeping them, and the Builder, whose unknown-field setters discard what they are given.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Reads tags until the input ends and assigns each recognised field. A tag packs the field
     * number and the wire type as number times 8 plus type, so 10 is field 1 length-delimited and
     * 40 is field 5 varint. Strings and the enum overwrite earlier values when a field repeats,
     * while wrapper messages merge into what was already read. It is reached only through PARSER.
     */
    private DataSource(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this();
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input, and the first case turns that into the
                // loop exit.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Unknown tags, including field numbers 7 to 14, are consumed and thrown
                        // away. skipField returns false on an end-group tag, which also ends this
                        // message.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }

                    case 10: {
                        // readStringRequireUtf8 throws InvalidProtocolBufferException on malformed
                        // UTF-8, so after parsing the string fields hold only validated Strings.
                        String s = input.readStringRequireUtf8();

                        id_ = s;
                        break;
                    }
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        ip_ = s;
                        break;
                    }
                    case 26: {
                        String s = input.readStringRequireUtf8();

                        name_ = s;
                        break;
                    }
                    case 34: {
                        // Tag 34 is field 4 (4*8+2). If number already appeared earlier in the
                        // stream, the earlier value is turned into a builder and the new one is
                        // merged over it, so repeated occurrences combine instead of replacing
                        // each other.
                        Int32Value.Builder subBuilder = null;
                        if (number_ != null) {
                            subBuilder = number_.toBuilder();
                        }
                        number_ = input.readMessage(Int32Value.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(number_);
                            number_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 40: {
                        // Stored as the raw int without checking it against Type. A number such as
                        // 9 survives parsing, comes back unchanged from getTypeValue and is
                        // written out again by writeTo, while getType maps it to UNRECOGNIZED.
                        int rawValue = input.readEnum();

                        type_ = rawValue;
                        break;
                    }
                    case 50: {
                        // Tag 50 is field 6 (6*8+2) and follows the same merge-on-repeat pattern
                        // as number. Under proto3 merge rules a false inner value does not
                        // overwrite anything, so if enabled arrives first as true and later as
                        // false, the parsed result stays true.
                        BoolValue.Builder subBuilder = null;
                        if (enabled_ != null) {
                            subBuilder = enabled_.toBuilder();
                        }
                        enabled_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(enabled_);
                            enabled_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 122: {
                        // Tag 122 is field 15, because 15*8+2 = 122. It is merged like enabled.
                        BoolValue.Builder subBuilder = null;
                        if (capturing_ != null) {
                            subBuilder = capturing_.toBuilder();
                        }
                        capturing_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(capturing_);
                            capturing_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 130: {
                        // Tag 130 is field 16 (16*8+2). Because 130 exceeds 127, this tag takes
                        // two bytes on the wire, but readTag returns the decoded value.
                        BoolValue.Builder subBuilder = null;
                        if (recording_ != null) {
                            subBuilder = recording_.toBuilder();
                        }
                        recording_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(recording_);
                            recording_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 138: {
                        // Tag 138 is field 17 (17*8+2). As with the other flags, a repeat merges
                        // into the earlier value.
                        BoolValue.Builder subBuilder = null;
                        if (live_ != null) {
                            subBuilder = live_.toBuilder();
                        }
                        live_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(live_);
                            live_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 146: {
                        // Tag 146 is field 18 (18*8+2). It uses the same merge-on-repeat handling.
                        BoolValue.Builder subBuilder = null;
                        if (recorded_ != null) {
                            subBuilder = recorded_.toBuilder();
                        }
                        recorded_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(recorded_);
                            recorded_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 154: {
                        // Tag 154 is field 19 (19*8+2). It uses the same merge-on-repeat handling.
                        BoolValue.Builder subBuilder = null;
                        if (ptz_ != null) {
                            subBuilder = ptz_.toBuilder();
                        }
                        ptz_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(ptz_);
                            ptz_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 162: {
                        // Tag 162 is field 20 (20*8+2). It is the last wrapper field.
                        BoolValue.Builder subBuilder = null;
                        if (panoramic_ != null) {
                            subBuilder = panoramic_.toBuilder();
                        }
                        panoramic_ = input.readMessage(BoolValue.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(panoramic_);
                            panoramic_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 170: {
                        // Tag 170 is field 21 (21*8+2), the highest field number here. Like the
                        // other strings, a repeat overwrites the earlier value.
                        String s = input.readStringRequireUtf8();

                        deviceEndpoint_ = s;
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message to the exception.
            // Builder.mergeFrom(CodedInputStream, ...) uses it to keep whatever was read before
            // the failure.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other I/O errors are wrapped so that this constructor throws only
            // InvalidProtocolBufferException, with the same partial message attached.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs whether the loop finished normally or threw, so the instance handed out through
            // the exception is finalised in the same way as a complete one.
            this.makeExtensionsImmutable();
        }
    }

    /**
     * Returns the schema object held by MeldavikToolsProto. Type.getDescriptor and the Builder
     * read their descriptors from the same source.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_DataSource_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds reflective field access to this class and to Builder.
        // ensureFieldAccessorsInitialized sets up the shared table on first use and returns it
        // afterwards.
        return MeldavikToolsProto.internal_static_pelcotools_DataSource_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        DataSource.class, Builder.class);
    }

    /**
     * Protobuf enum {@code pelcotools.DataSource.Type}
     */
    public enum Type
            implements ProtocolMessageEnum {
        /**
         * <code>UNKNOWN = 0;</code>
         */
        UNKNOWN(0),
        /**
         * <code>AUDIO = 1;</code>
         */
        AUDIO(1),
        /**
         * <code>VIDEO = 2;</code>
         */
        VIDEO(2),
        /**
         * <code>METADATA = 3;</code>
         */
        METADATA(3),
        /**
         * UNRECOGNIZED has no wire number of its own. getType returns it when type_ holds a number
         * outside 0 to 3. Declaration order matters here because valueOf(EnumValueDescriptor) and
         * getValueDescriptor index by position.
         */
        UNRECOGNIZED(-1),;

        /**
         * <code>UNKNOWN = 0;</code>
         */
        public static final int UNKNOWN_VALUE = 0;
        /**
         * <code>AUDIO = 1;</code>
         */
        public static final int AUDIO_VALUE = 1;
        /**
         * <code>VIDEO = 2;</code>
         */
        public static final int VIDEO_VALUE = 2;
        /**
         * <code>METADATA = 3;</code>
         */
        public static final int METADATA_VALUE = 3;


        /**
         * Throws for UNRECOGNIZED because the real number is not kept in the constant. Callers
         * that need it must read getTypeValue on the message or builder.
         */
        public final int getNumber() {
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
        public static Type valueOf(int value) {
            // DataSource.getType and Builder.getType still call this alias. It returns null for
            // unknown numbers, exactly as forNumber does.
            return forNumber(value);
        }

        /**
         * Maps 0 to 3 onto constants and returns null otherwise, never UNRECOGNIZED. For example,
         * forNumber(4) is null, and the getType methods turn that null into UNRECOGNIZED.
         */
        public static Type forNumber(int value) {
            switch (value) {
                case 0:
                    return UNKNOWN;
                case 1:
                    return AUDIO;
                case 2:
                    return VIDEO;
                case 3:
                    return METADATA;
                default:
                    return null;
            }
        }

        /**
         * Exposes number lookup as an EnumLiteMap for protobuf runtime code that handles enums
         * without knowing this type.
         */
        public static Internal.EnumLiteMap<Type>
        internalGetValueMap() {
            return internalValueMap;
        }

        /**
         * A single shared map that only delegates to forNumber, so it returns null for unknown
         * numbers in the same way.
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
            // Looks up this constant's descriptor by ordinal, which requires the constants to be
            // declared in the same order as the schema values.
            return getDescriptor().getValues().get(ordinal());
        }

        public final Descriptors.EnumDescriptor
        getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor
        getDescriptor() {
            // Type is the first enum nested in DataSource's schema, hence index 0.
            return DataSource.getDescriptor().getEnumTypes().get(0);
        }

        /**
         * Cached once because values() returns a new array copy on every call.
         */
        private static final Type[] VALUES = values();

        public static Type valueOf(
                Descriptors.EnumValueDescriptor desc) {
            // Rejects value descriptors that belong to any other enum type.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException(
                        "EnumValueDescriptor is not for this type.");
            }
            // An index of -1 is mapped to UNRECOGNIZED instead of being used as an array index.
            if (desc.getIndex() == -1) {
                return UNRECOGNIZED;
            }
            // Otherwise the schema index picks the constant. With UNKNOWN, AUDIO, VIDEO and
            // METADATA declared in schema order, index 2 yields VIDEO.
            return VALUES[desc.getIndex()];
        }

        /**
         * The wire number of each constant, or -1 for UNRECOGNIZED, which getNumber refuses to
         * return.
         */
        private final int value;

        private Type(int value) {
            this.value = value;
        }
    }

    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString of UTF-8. Each getter converts on demand and stores
     * the converted form back, so the field holds bytes after getIdBytes and a String after getId.
     * volatile makes that swap visible to other threads reading the same message.
     */
    private volatile Object id_;

    /**
     * <code>string id = 1;</code>
     */
    @Override
    public String getId() {
        // Returns the String form, decoding from bytes once and caching the result. The parser
        // stores Strings, so decoding happens only after the bytes getter ran first or after a
        // builder passed bytes in through setIdBytes.
        Object ref = id_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            id_ = s;
            return s;
        }
    }

    /**
     * <code>string id = 1;</code>
     */
    @Override
    public ByteString
    getIdBytes() {
        // Encodes to UTF-8 once and caches the bytes. writeTo and getSerializedSize call this for
        // their emptiness check, which leaves id_ in ByteString form for the write that follows.
        Object ref = id_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            id_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int IP_FIELD_NUMBER = 2;
    /**
     * Uses the same String-or-ByteString storage and caching as id_.
     */
    private volatile Object ip_;

    /**
     * <code>string ip = 2;</code>
     */
    @Override
    public String getIp() {
        // Decodes and caches in the same way as getId.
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

    /**
     * <code>string ip = 2;</code>
     */
    @Override
    public ByteString
    getIpBytes() {
        // Encodes and caches in the same way as getIdBytes. The check in writeTo for field 2
        // depends on it.
        Object ref = ip_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            ip_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int NAME_FIELD_NUMBER = 3;
    /**
     * Uses the same dual storage as id_, for field 3.
     */
    private volatile Object name_;

    /**
     * <code>string name = 3;</code>
     */
    @Override
    public String getName() {
        // Decodes and caches in the same way as getId, so repeated calls return the same String
        // instance.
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

    /**
     * <code>string name = 3;</code>
     */
    @Override
    public ByteString
    getNameBytes() {
        // Encodes and caches in the same way as getIdBytes.
        Object ref = name_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            name_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int NUMBER_FIELD_NUMBER = 4;
    /**
     * Null means the number field is absent. There is no separate presence bit, so hasNumber,
     * writeTo, getSerializedSize and hashCode all test this reference.
     */
    private Int32Value number_;

    /**
     * <code>.google.protobuf.Int32Value number = 4;</code>
     */
    @Override
    public boolean hasNumber() {
        return number_ != null;
    }

    /**
     * <code>.google.protobuf.Int32Value number = 4;</code>
     */
    @Override
    public Int32Value getNumber() {
        // Never returns null. An absent field reads as the Int32Value default, whose value is 0,
        // so getNumber().getValue() alone cannot tell absent from 0; hasNumber separates them.
        return number_ == null ? com.google.protobuf.Int32Value.getDefaultInstance() : number_;
    }

    /**
     * <code>.google.protobuf.Int32Value number = 4;</code>
     */
    @Override
    public Int32ValueOrBuilder getNumberOrBuilder() {
        // On an immutable message the read-only view is the message itself.
        return getNumber();
    }

    public static final int TYPE_FIELD_NUMBER = 5;
    /**
     * The raw wire number of the type enum, kept as an int so that numbers unknown to Type survive
     * a parse-and-write round trip.
     */
    private int type_;

    /**
     * <code>.pelcotools.DataSource.Type type = 5;</code>
     */
    @Override
    public int getTypeValue() {
        return type_;
    }

    /**
     * <code>.pelcotools.DataSource.Type type = 5;</code>
     */
    @Override
    public Type getType() {
        // Uses the deprecated int valueOf, which is forNumber. A null result, for example for 7,
        // becomes UNRECOGNIZED, so callers never see null.
        Type result = Type.valueOf(type_);
        return result == null ? Type.UNRECOGNIZED : result;
    }

    public static final int ENABLED_FIELD_NUMBER = 6;
    /**
     * Null means unset. A non-null BoolValue holding false is an explicit false and is still
     * written out.
     */
    private BoolValue enabled_;

    /**
     * <code>.google.protobuf.BoolValue enabled = 6;</code>
     */
    @Override
    public boolean hasEnabled() {
        return enabled_ != null;
    }

    /**
     * <code>.google.protobuf.BoolValue enabled = 6;</code>
     */
    @Override
    public BoolValue getEnabled() {
        // An absent flag reads as the BoolValue default, value false, which is the same as an
        // explicit false. hasEnabled separates the two cases.
        return enabled_ == null ? BoolValue.getDefaultInstance() : enabled_;
    }

    /**
     * <code>.google.protobuf.BoolValue enabled = 6;</code>
     */
    @Override
    public BoolValueOrBuilder getEnabledOrBuilder() {
        return getEnabled();
    }

    public static final int CAPTURING_FIELD_NUMBER = 15;
    /**
     * The field numbers jump from 6 to 15. Numbers 7 to 14 are not defined in this message and are
     * skipped by the parser.
     */
    private BoolValue capturing_;

    /**
     * <code>.google.protobuf.BoolValue capturing = 15;</code>
     */
    @Override
    public boolean hasCapturing() {
        return capturing_ != null;
    }

    /**
     * <code>.google.protobuf.BoolValue capturing = 15;</code>
     */
    @Override
    public BoolValue getCapturing() {
        // Same fallback as getEnabled: absent reads as false.
        return capturing_ == null ? BoolValue.getDefaultInstance() : capturing_;
    }

    /**
     * <code>.google.protobuf.BoolValue capturing = 15;</code>
     */
    @Override
    public BoolValueOrBuilder getCapturingOrBuilder() {
        return getCapturing();
    }

    public static final int RECORDING_FIELD_NUMBER = 16;
    /**
     * Null means unset, as with enabled. Field 16 is the first whose tag needs two bytes on the
     * wire.
     */
    private BoolValue recording_;

    /**
     * <code>.google.protobuf.BoolValue recording = 16;</code>
     */
    @Override
    public boolean hasRecording() {
        return recording_ != null;
    }

    /**
     * <code>.google.protobuf.BoolValue recording = 16;</code>
     */
    @Override
    public BoolValue getRecording() {
        // Falls back to the BoolValue default when unset.
        return recording_ == null ? BoolValue.getDefaultInstance() : recording_;
    }

    /**
     * <code>.google.protobuf.BoolValue recording = 16;</code>
     */
    @Override
    public BoolValueOrBuilder getRecordingOrBuilder() {
        return getRecording();
    }

    public static final int LIVE_FIELD_NUMBER = 17;
    /**
     * Null means unset. A present false and an absent value compare unequal in equals.
     */
    private BoolValue live_;

    /**
     * <code>.google.protobuf.BoolValue live = 17;</code>
     */
    @Override
    public boolean hasLive() {
        return live_ != null;
    }

    /**
     * <code>.google.protobuf.BoolValue live = 17;</code>
     */
    @Override
    public BoolValue getLive() {
        // Falls back to the BoolValue default when unset.
        return live_ == null ? BoolValue.getDefaultInstance() : live_;
    }

    /**
     * <code>.google.protobuf.BoolValue live = 17;</code>
     */
    @Override
    public BoolValueOrBuilder getLiveOrBuilder() {
        return getLive();
    }

    public static final int RECORDED_FIELD_NUMBER = 18;
    /**
     * Null means unset, as with the other flags.
     */
    private BoolValue recorded_;

    /**
     * <code>.google.protobuf.BoolValue recorded = 18;</code>
     */
    @Override
    public boolean hasRecorded() {
        return recorded_ != null;
    }

    /**
     * <code>.google.protobuf.BoolValue recorded = 18;</code>
     */
    @Override
    public BoolValue getRecorded() {
        // Falls back to the BoolValue default when unset.
        return recorded_ == null ? BoolValue.getDefaultInstance() : recorded_;
    }

    /**
     * <code>.google.protobuf.BoolValue recorded = 18;</code>
     */
    @Override
    public BoolValueOrBuilder getRecordedOrBuilder() {
        return getRecorded();
    }

    public static final int PTZ_FIELD_NUMBER = 19;
    /**
     * Null means unset, as with the other flags.
     */
    private BoolValue ptz_;

    /**
     * <code>.google.protobuf.BoolValue ptz = 19;</code>
     */
    @Override
    public boolean hasPtz() {
        return ptz_ != null;
    }

    /**
     * <code>.google.protobuf.BoolValue ptz = 19;</code>
     */
    @Override
    public BoolValue getPtz() {
        // Falls back to the BoolValue default when unset.
        return ptz_ == null ? BoolValue.getDefaultInstance() : ptz_;
    }

    /**
     * <code>.google.protobuf.BoolValue ptz = 19;</code>
     */
    @Override
    public BoolValueOrBuilder getPtzOrBuilder() {
        return getPtz();
    }

    public static final int PANORAMIC_FIELD_NUMBER = 20;
    /**
     * Null means unset. This is the last of the seven flags.
     */
    private BoolValue panoramic_;

    /**
     * <code>.google.protobuf.BoolValue panoramic = 20;</code>
     */
    @Override
    public boolean hasPanoramic() {
        return panoramic_ != null;
    }

    /**
     * <code>.google.protobuf.BoolValue panoramic = 20;</code>
     */
    @Override
    public BoolValue getPanoramic() {
        // Falls back to the BoolValue default when unset.
        return panoramic_ == null ? BoolValue.getDefaultInstance() : panoramic_;
    }

    /**
     * <code>.google.protobuf.BoolValue panoramic = 20;</code>
     */
    @Override
    public BoolValueOrBuilder getPanoramicOrBuilder() {
        return getPanoramic();
    }

    public static final int DEVICE_ENDPOINT_FIELD_NUMBER = 21;
    /**
     * Uses the same dual storage as id_. Field 21 has the highest number here and is written last.
     */
    private volatile Object deviceEndpoint_;

    /**
     * <code>string device_endpoint = 21;</code>
     */
    @Override
    public String getDeviceEndpoint() {
        // Decodes and caches in the same way as getId.
        Object ref = deviceEndpoint_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            deviceEndpoint_ = s;
            return s;
        }
    }

    /**
     * <code>string device_endpoint = 21;</code>
     */
    @Override
    public ByteString
    getDeviceEndpointBytes() {
        // Encodes and caches in the same way as getIdBytes. writeTo relies on it to pick the bytes
        // form before writing.
        Object ref = deviceEndpoint_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            deviceEndpoint_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    /**
     * A three-state cache: -1 means not yet checked, 0 means false and 1 means true.
     */
    private byte memoizedIsInitialized = -1;

    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized == 1) {
            return true;
        }
        if (isInitialized == 0) {
            return false;
        }

        // No field in this message is required, so the check can only succeed. The result is
        // stored so that later calls return at once.
        memoizedIsInitialized = 1;
        return true;
    }

    /**
     * Writes fields in ascending field-number order and leaves out empty strings and type 0, as
     * proto3 keeps defaults off the wire. Wrapper fields are written whenever the reference is
     * non-null, even if the inner value is false or 0. getSerializedSize must apply the same
     * conditions, or a length prefix computed from it would not match the bytes written here.
     */
    @Override
    public void writeTo(CodedOutputStream output)
            throws java.io.IOException {
        // getIdBytes both tests for emptiness and converts id_ to bytes, so writeString then
        // writes the cached bytes without encoding them again.
        if (!getIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, id_);
        }
        if (!getIpBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, ip_);
        }
        if (!getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 3, name_);
        }
        if (number_ != null) {
            output.writeMessage(4, getNumber());
        }
        // Compares with UNKNOWN's number, 0, so an unrecognised number such as 9 is still written.
        if (type_ != Type.UNKNOWN.getNumber()) {
            output.writeEnum(5, type_);
        }
        // Tests the field itself rather than the value, so an explicit false is written as a tag
        // followed by an empty nested message.
        if (enabled_ != null) {
            output.writeMessage(6, getEnabled());
        }
        if (capturing_ != null) {
            output.writeMessage(15, getCapturing());
        }
        if (recording_ != null) {
            output.writeMessage(16, getRecording());
        }
        if (live_ != null) {
            output.writeMessage(17, getLive());
        }
        if (recorded_ != null) {
            output.writeMessage(18, getRecorded());
        }
        if (ptz_ != null) {
            output.writeMessage(19, getPtz());
        }
        if (panoramic_ != null) {
            output.writeMessage(20, getPanoramic());
        }
        if (!getDeviceEndpointBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 21, deviceEndpoint_);
        }
    }

    /**
     * Cached in the inherited memoizedSize, where -1 means not yet computed. The cache stays valid
     * because the message cannot change after construction.
     */
    @Override
    public int getSerializedSize() {
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        size = 0;
        if (!getIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, id_);
        }
        if (!getIpBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, ip_);
        }
        if (!getNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(3, name_);
        }
        if (number_ != null) {
            // computeMessageSize counts the tag, the length prefix and the nested bytes. For
            // example, an Int32Value with value 5 adds 1 tag byte, 1 length byte and 2 nested
            // bytes, 4 in all.
            size += CodedOutputStream
                    .computeMessageSize(4, getNumber());
        }
        if (type_ != Type.UNKNOWN.getNumber()) {
            // Counts the tag plus the varint of type_, so type 2 adds 2 bytes and type 0 is
            // skipped above.
            size += CodedOutputStream
                    .computeEnumSize(5, type_);
        }
        if (enabled_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(6, getEnabled());
        }
        if (capturing_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(15, getCapturing());
        }
        if (recording_ != null) {
            // An explicit false in recording still costs 3 bytes: a two-byte tag, since 130
            // exceeds 127, and a zero length byte.
            size += CodedOutputStream
                    .computeMessageSize(16, getRecording());
        }
        if (live_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(17, getLive());
        }
        if (recorded_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(18, getRecorded());
        }
        if (ptz_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(19, getPtz());
        }
        if (panoramic_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(20, getPanoramic());
        }
        if (!getDeviceEndpointBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(21, deviceEndpoint_);
        }
        // Stored for the next call. writeTo does not read this value but follows the same
        // conditions.
        memoizedSize = size;
        return size;
    }

    /**
     * Compares field by field. Strings are compared by content, type by raw number, and each
     * wrapper first by presence and then by value, so an absent enabled is unequal to a present
     * enabled holding false. Unknown fields are not compared.
     */
    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof DataSource)) {
            // Objects of other types are left to the superclass rule instead of being answered
            // false here.
            return super.equals(obj);
        }
        DataSource other = (DataSource) obj;

        // Once result is false, the && chain skips the remaining getter calls, though each
        // statement is still reached.
        boolean result = true;
        result = result && getId()
                .equals(other.getId());
        result = result && getIp()
                .equals(other.getIp());
        result = result && getName()
                .equals(other.getName());
        result = result && (hasNumber() == other.hasNumber());
        if (hasNumber()) {
            result = result && getNumber()
                    .equals(other.getNumber());
        }
        // Compares raw ints. Two messages holding unrecognised numbers 7 and 9 both read as
        // UNRECOGNIZED through getType, yet they compare unequal.
        result = result && type_ == other.type_;
        result = result && (hasEnabled() == other.hasEnabled());
        if (hasEnabled()) {
            result = result && getEnabled()
                    .equals(other.getEnabled());
        }
        result = result && (hasCapturing() == other.hasCapturing());
        if (hasCapturing()) {
            result = result && getCapturing()
                    .equals(other.getCapturing());
        }
        result = result && (hasRecording() == other.hasRecording());
        if (hasRecording()) {
            result = result && getRecording()
                    .equals(other.getRecording());
        }
        result = result && (hasLive() == other.hasLive());
        if (hasLive()) {
            result = result && getLive()
                    .equals(other.getLive());
        }
        result = result && (hasRecorded() == other.hasRecorded());
        if (hasRecorded()) {
            result = result && getRecorded()
                    .equals(other.getRecorded());
        }
        result = result && (hasPtz() == other.hasPtz());
        if (hasPtz()) {
            result = result && getPtz()
                    .equals(other.getPtz());
        }
        result = result && (hasPanoramic() == other.hasPanoramic());
        if (hasPanoramic()) {
            result = result && getPanoramic()
                    .equals(other.getPanoramic());
        }
        result = result && getDeviceEndpoint()
                .equals(other.getDeviceEndpoint());
        return result;
    }

    /**
     * Cached in the inherited memoizedHashCode, with 0 meaning not computed, so a hash that
     * happens to come out as 0 is recomputed on each call with the same result. Each included
     * field mixes in its field number times 37 and then its value times 53, so the same value in
     * different fields hashes differently. Absent wrappers contribute nothing, in line with
     * equals.
     */
    @Override
    public int hashCode() {
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        int hash = 41;
        // Seeds the hash with the descriptor, so messages of different types with equal field
        // values hash apart.
        hash = (19 * hash) + getDescriptorForType().hashCode();
        hash = (37 * hash) + ID_FIELD_NUMBER;
        hash = (53 * hash) + getId().hashCode();
        hash = (37 * hash) + IP_FIELD_NUMBER;
        hash = (53 * hash) + getIp().hashCode();
        hash = (37 * hash) + NAME_FIELD_NUMBER;
        hash = (53 * hash) + getName().hashCode();
        if (hasNumber()) {
            hash = (37 * hash) + NUMBER_FIELD_NUMBER;
            hash = (53 * hash) + getNumber().hashCode();
        }
        hash = (37 * hash) + TYPE_FIELD_NUMBER;
        // Uses the raw int, in line with equals comparing type_ directly.
        hash = (53 * hash) + type_;
        if (hasEnabled()) {
            hash = (37 * hash) + ENABLED_FIELD_NUMBER;
            hash = (53 * hash) + getEnabled().hashCode();
        }
        if (hasCapturing()) {
            hash = (37 * hash) + CAPTURING_FIELD_NUMBER;
            hash = (53 * hash) + getCapturing().hashCode();
        }
        if (hasRecording()) {
            hash = (37 * hash) + RECORDING_FIELD_NUMBER;
            hash = (53 * hash) + getRecording().hashCode();
        }
        if (hasLive()) {
            hash = (37 * hash) + LIVE_FIELD_NUMBER;
            hash = (53 * hash) + getLive().hashCode();
        }
        if (hasRecorded()) {
            hash = (37 * hash) + RECORDED_FIELD_NUMBER;
            hash = (53 * hash) + getRecorded().hashCode();
        }
        if (hasPtz()) {
            hash = (37 * hash) + PTZ_FIELD_NUMBER;
            hash = (53 * hash) + getPtz().hashCode();
        }
        if (hasPanoramic()) {
            hash = (37 * hash) + PANORAMIC_FIELD_NUMBER;
            hash = (53 * hash) + getPanoramic().hashCode();
        }
        hash = (37 * hash) + DEVICE_ENDPOINT_FIELD_NUMBER;
        hash = (53 * hash) + getDeviceEndpoint().hashCode();
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom variant goes through PARSER and so through the stream constructor. The
     * ByteString and byte-array forms throw InvalidProtocolBufferException, while the stream forms
     * declare IOException.
     */
    public static DataSource parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static DataSource parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // The registry is passed through to the wrapper sub-parsers in the stream constructor.
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static DataSource parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static DataSource parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static DataSource parseFrom(InputStream input)
            throws IOException {
        // parseWithIOException unwraps an InvalidProtocolBufferException that was caused by the
        // stream back into its IOException, so stream failures surface as plain IOException.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static DataSource parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    public static DataSource parseDelimitedFrom(InputStream input)
            throws IOException {
        // Reads a varint length prefix and then exactly that many bytes, so several messages can
        // share one stream. It returns null if the stream is already at its end.
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static DataSource parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static DataSource parseFrom(
            CodedInputStream input)
            throws IOException {
        // Reads from a CodedInputStream the caller already holds, so the caller's stream position
        // and limits stay in effect.
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static DataSource parseFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    @Override
    public Builder newBuilderForType() {
        // Builders created through the instance methods all start empty, as with the static
        // newBuilder.
        return newBuilder();
    }

    public static Builder newBuilder() {
        // Starts from DEFAULT_INSTANCE, for which toBuilder returns an empty Builder without
        // merging.
        return DEFAULT_INSTANCE.toBuilder();
    }

    public static Builder newBuilder(DataSource prototype) {
        // Copies the non-default fields of prototype into a fresh builder.
        // Builder.mergeFrom(DataSource) defines which fields count as default.
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // The reference check skips a merge that would copy nothing. Any other instance has its
        // non-default fields merged into the new builder.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // Ties the builder to a parent builder, so edits made here are reported to that parent.
        // This is used when the message is edited as a nested field of another builder.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code pelcotools.DataSource}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            DataSourceOrBuilder {
        public static final Descriptors.Descriptor
        getDescriptor() {
            // Returns the same descriptor as DataSource.getDescriptor, also exposed statically on
            // the builder.
            return MeldavikToolsProto.internal_static_pelcotools_DataSource_descriptor;
        }

        @Override
        protected FieldAccessorTable internalGetFieldAccessorTable() {
            // Uses the same accessor table as the message, so reflective setters act on this
            // builder's fields.
            return MeldavikToolsProto.internal_static_pelcotools_DataSource_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            DataSource.class, Builder.class);
        }

        // Construct using com.meldavik.vms.pelcotools.grpc.DataSource.newBuilder()
        private Builder() {
            // Reached only through newBuilder, toBuilder and newBuilderForType, because the
            // constructor is private.
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            // Registers the parent, so the onChanged calls in the setters are passed upward.
            super (parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (com.meldavik.vms.pelcotools.grpc.DataSource.alwaysUseFieldBuilders) {
            }
        }

        /**
         * Resets every field to the state of a new builder and drops any nested field builders
         * handed out earlier. Those detached builders no longer affect this one.
         */
        @Override
        public Builder clear() {
            // The inherited builder state is reset before the fields below.
            super.clear();
            id_ = "";

            ip_ = "";

            name_ = "";

            // Both branches null the value. The else branch also drops the nested builder, so
            // hasNumber reads false again.
            if (numberBuilder_ == null) {
                number_ = null;
            } else {
                number_ = null;
                numberBuilder_ = null;
            }
            // 0 is Type.UNKNOWN, the same default as the no-argument message constructor.
            type_ = 0;

            if (enabledBuilder_ == null) {
                enabled_ = null;
            } else {
                enabled_ = null;
                enabledBuilder_ = null;
            }
            if (capturingBuilder_ == null) {
                capturing_ = null;
            } else {
                capturing_ = null;
                capturingBuilder_ = null;
            }
            if (recordingBuilder_ == null) {
                recording_ = null;
            } else {
                recording_ = null;
                recordingBuilder_ = null;
            }
            if (liveBuilder_ == null) {
                live_ = null;
            } else {
                live_ = null;
                liveBuilder_ = null;
            }
            if (recordedBuilder_ == null) {
                recorded_ = null;
            } else {
                recorded_ = null;
                recordedBuilder_ = null;
            }
            if (ptzBuilder_ == null) {
                ptz_ = null;
            } else {
                ptz_ = null;
                ptzBuilder_ = null;
            }
            if (panoramicBuilder_ == null) {
                panoramic_ = null;
            } else {
                panoramic_ = null;
                panoramicBuilder_ = null;
            }
            deviceEndpoint_ = "";

            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_DataSource_descriptor;
        }

        @Override
        public DataSource getDefaultInstanceForType() {
            return DataSource.getDefaultInstance();
        }

        /**
         * isInitialized always reports true here, so build never throws and returns the same
         * result as buildPartial.
         */
        @Override
        public DataSource build() {
            DataSource result = buildPartial();
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        /**
         * Copies each field into a new message. Strings pass by reference in whichever String or
         * ByteString form they hold. Wrappers come from the nested builder when one exists and are
         * built at that moment, so later edits through that nested builder do not reach the
         * returned message.
         */
        @Override
        public DataSource buildPartial() {
            DataSource result = new DataSource(this);
            result.id_ = id_;
            result.ip_ = ip_;
            result.name_ = name_;
            if (numberBuilder_ == null) {
                result.number_ = number_;
            } else {
                result.number_ = numberBuilder_.build();
            }
            result.type_ = type_;
            if (enabledBuilder_ == null) {
                result.enabled_ = enabled_;
            } else {
                result.enabled_ = enabledBuilder_.build();
            }
            if (capturingBuilder_ == null) {
                result.capturing_ = capturing_;
            } else {
                result.capturing_ = capturingBuilder_.build();
            }
            if (recordingBuilder_ == null) {
                result.recording_ = recording_;
            } else {
                result.recording_ = recordingBuilder_.build();
            }
            if (liveBuilder_ == null) {
                result.live_ = live_;
            } else {
                result.live_ = liveBuilder_.build();
            }
            if (recordedBuilder_ == null) {
                result.recorded_ = recorded_;
            } else {
                result.recorded_ = recordedBuilder_.build();
            }
            if (ptzBuilder_ == null) {
                result.ptz_ = ptz_;
            } else {
                result.ptz_ = ptzBuilder_.build();
            }
            if (panoramicBuilder_ == null) {
                result.panoramic_ = panoramic_;
            } else {
                result.panoramic_ = panoramicBuilder_.build();
            }
            result.deviceEndpoint_ = deviceEndpoint_;
            // Lets the inherited builder state record that a message was built from it.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            // The copy itself comes from the superclass; this override only narrows the type.
            return (Builder) super.clone();
        }

        @Override
        public Builder setField(
                Descriptors.FieldDescriptor field,
                Object value) {
            // This and the other descriptor-based overrides below only narrow the return type to
            // Builder, so chained calls keep this class's methods.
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
            // Uses the typed merge for DataSource and the superclass's descriptor-driven merge for
            // any other message.
            if (other instanceof DataSource) {
                return mergeFrom((DataSource) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Applies proto3 merge rules. Strings are copied only when other's are non-empty and type
         * only when it is non-zero, so a merge can never clear them, and wrapper fields merge when
         * present in other. For example, merging a message with name "" and type 2 into a builder
         * holding name "cam" and type 1 leaves name "cam" and sets type 2.
         */
        public Builder mergeFrom(DataSource other) {
            // The default instance has nothing to merge, so the builder is returned without firing
            // onChanged.
            if (other == DataSource.getDefaultInstance()) {
                return this;
            }
            if (!other.getId().isEmpty()) {
                // Copies the raw reference and keeps other's String or ByteString form without
                // converting it.
                id_ = other.id_;
                onChanged();
            }
            if (!other.getIp().isEmpty()) {
                ip_ = other.ip_;
                onChanged();
            }
            if (!other.getName().isEmpty()) {
                name_ = other.name_;
                onChanged();
            }
            if (other.hasNumber()) {
                // mergeNumber combines with any value already here instead of replacing it.
                mergeNumber(other.getNumber());
            }
            if (other.type_ != 0) {
                // Copies the raw number, so an unrecognised value in other carries over unchanged.
                setTypeValue(other.getTypeValue());
            }
            if (other.hasEnabled()) {
                // Present flags merge instead of replacing, so an explicit false in other leaves
                // an existing true in place.
                mergeEnabled(other.getEnabled());
            }
            if (other.hasCapturing()) {
                mergeCapturing(other.getCapturing());
            }
            if (other.hasRecording()) {
                mergeRecording(other.getRecording());
            }
            if (other.hasLive()) {
                mergeLive(other.getLive());
            }
            if (other.hasRecorded()) {
                mergeRecorded(other.getRecorded());
            }
            if (other.hasPtz()) {
                mergePtz(other.getPtz());
            }
            if (other.hasPanoramic()) {
                mergePanoramic(other.getPanoramic());
            }
            if (!other.getDeviceEndpoint().isEmpty()) {
                deviceEndpoint_ = other.deviceEndpoint_;
                onChanged();
            }
            // Fires once more, even if none of the fields above changed.
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No field is required, so the builder is always complete.
            return true;
        }

        /**
         * Parses into a separate message and then merges it in. If parsing fails, the finally
         * block still merges whatever fields were read before the error, so the builder may be
         * partly updated when this throws.
         */
        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            DataSource parsedMessage = null;
            try {
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (DataSource) e.getUnfinishedMessage();
                // unwrapIOException returns the original IOException when one caused the parse
                // failure, and otherwise the exception itself.
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Holds a String or a ByteString, like the message field. setIdBytes stores bytes without
         * converting them.
         */
        private Object id_ = "";

        /**
         * <code>string id = 1;</code>
         */
        public String getId() {
            // Decodes and caches. The branches are in the opposite order to the message getter,
            // but the result is the same.
            Object ref = id_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                id_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string id = 1;</code>
         */
        public ByteString
        getIdBytes() {
            // Encodes and caches, so a later buildPartial hands the bytes form to the message.
            Object ref = id_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                id_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string id = 1;</code>
         */
        public Builder setId(
                String value) {
            // Null is rejected. clearId is the way to reset the field to empty.
            if (value == null) {
                throw new NullPointerException();
            }

            id_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string id = 1;</code>
         */
        public Builder clearId() {

            // Resets to the default instance's id, which is the empty string.
            id_ = getDefaultInstance().getId();
            onChanged();
            return this;
        }

        /**
         * <code>string id = 1;</code>
         */
        public Builder setIdBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // checkByteStringIsUtf8 rejects bytes that are not valid UTF-8, so a later getId never
            // decodes malformed text.
            checkByteStringIsUtf8(value);

            id_ = value;
            onChanged();
            return this;
        }

        /**
         * Uses the same dual storage as id_.
         */
        private Object ip_ = "";

        /**
         * <code>string ip = 2;</code>
         */
        public String getIp() {
            Object ref = ip_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                ip_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string ip = 2;</code>
         */
        public ByteString
        getIpBytes() {
            Object ref = ip_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                ip_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string ip = 2;</code>
         */
        public Builder setIp(
                String value) {
            // Rejects null, as setId does.
            if (value == null) {
                throw new NullPointerException();
            }

            ip_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string ip = 2;</code>
         */
        public Builder clearIp() {

            // Resets to the default instance's empty ip.
            ip_ = getDefaultInstance().getIp();
            onChanged();
            return this;
        }

        /**
         * <code>string ip = 2;</code>
         */
        public Builder setIpBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validates UTF-8 before storing the bytes, as setIdBytes does.
            checkByteStringIsUtf8(value);

            ip_ = value;
            onChanged();
            return this;
        }

        /**
         * Uses the same dual storage as id_.
         */
        private Object name_ = "";

        /**
         * <code>string name = 3;</code>
         */
        public String getName() {
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string name = 3;</code>
         */
        public ByteString
        getNameBytes() {
            Object ref = name_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                name_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string name = 3;</code>
         */
        public Builder setName(
                String value) {
            // Rejects null, as setId does.
            if (value == null) {
                throw new NullPointerException();
            }

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string name = 3;</code>
         */
        public Builder clearName() {

            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }

        /**
         * <code>string name = 3;</code>
         */
        public Builder setNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validates UTF-8 before storing the bytes, as setIdBytes does.
            checkByteStringIsUtf8(value);

            name_ = value;
            onChanged();
            return this;
        }

        private Int32Value number_;
        /**
         * The number field lives in one of two places: number_ until a nested builder is
         * requested, and numberBuilder_ afterwards, when number_ is null. Every accessor below
         * checks numberBuilder_ first to pick the live copy.
         */
        private SingleFieldBuilderV3<
                Int32Value, Int32Value.Builder, Int32ValueOrBuilder> numberBuilder_;

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public boolean hasNumber() {
            // True if either place holds a value, so calling getNumberBuilder alone marks the
            // field present even if nothing is set through it.
            return numberBuilder_ != null || number_ != null;
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public Int32Value getNumber() {
            if (numberBuilder_ == null) {
                // Without a nested builder this reads the plain value, falling back to the
                // Int32Value default when absent.
                return number_ == null ? com.google.protobuf.Int32Value.getDefaultInstance() : number_;
            } else {
                return numberBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public Builder setNumber(Int32Value value) {
            // Replaces the value. Without a nested builder a null value throws, and with one the
            // value goes to setMessage.
            if (numberBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                number_ = value;
                onChanged();
            } else {
                numberBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public Builder setNumber(
                Int32Value.Builder builderForValue) {
            if (numberBuilder_ == null) {
                // Builds builderForValue immediately, so later changes to that builder do not
                // reach this one.
                number_ = builderForValue.build();
                onChanged();
            } else {
                numberBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public Builder mergeNumber(Int32Value value) {
            // If a value already exists, the new one is merged over it through Int32Value's
            // builder, so a 0 does not overwrite anything: merging value 0 into value 5 keeps 5,
            // while merging 7 gives 7. Otherwise the value is taken as it is.
            if (numberBuilder_ == null) {
                if (number_ != null) {
                    number_ =
                            Int32Value.newBuilder(number_).mergeFrom(value).buildPartial();
                } else {
                    number_ = value;
                }
                onChanged();
            } else {
                numberBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public Builder clearNumber() {
            // Drops both representations, so hasNumber turns false and any nested builder handed
            // out earlier is detached.
            if (numberBuilder_ == null) {
                number_ = null;
                onChanged();
            } else {
                number_ = null;
                numberBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public Int32Value.Builder getNumberBuilder() {

            // onChanged comes first because the caller is expected to edit the returned builder,
            // and this call switches the field to nested-builder storage.
            onChanged();
            return getNumberFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        public Int32ValueOrBuilder getNumberOrBuilder() {
            // Returns the nested builder's live view when one exists, so reads through it reflect
            // later edits.
            if (numberBuilder_ != null) {
                return numberBuilder_.getMessageOrBuilder();
            } else {
                return number_ == null ?
                        Int32Value.getDefaultInstance() : number_;
            }
        }

        /**
         * <code>.google.protobuf.Int32Value number = 4;</code>
         */
        private SingleFieldBuilderV3<
                Int32Value, Int32Value.Builder, Int32ValueOrBuilder>
        getNumberFieldBuilder() {
            // Creates the nested builder on first use. It is seeded with the current value or the
            // default instance, linked to this builder as its parent and given isClean, so it
            // knows whether its changes must be reported. number_ is then nulled so that the
            // nested builder is the only holder.
            if (numberBuilder_ == null) {
                numberBuilder_ = new SingleFieldBuilderV3<
                        Int32Value, Int32Value.Builder, Int32ValueOrBuilder>(
                        getNumber(),
                        getParentForChildren(),
                        isClean());
                number_ = null;
            }
            return numberBuilder_;
        }

        /**
         * The raw enum number. setTypeValue accepts any int, while setType accepts only known
         * constants.
         */
        private int type_ = 0;

        /**
         * <code>.pelcotools.DataSource.Type type = 5;</code>
         */
        public int getTypeValue() {
            return type_;
        }

        /**
         * <code>.pelcotools.DataSource.Type type = 5;</code>
         */
        public Builder setTypeValue(int value) {
            // Does no range check. setTypeValue(9) is stored and written as 9, and getType then
            // reports UNRECOGNIZED.
            type_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>.pelcotools.DataSource.Type type = 5;</code>
         */
        public Type getType() {
            // Maps in the same way as the message's getType, with unknown numbers becoming
            // UNRECOGNIZED.
            Type result = Type.valueOf(type_);
            return result == null ? Type.UNRECOGNIZED : result;
        }

        /**
         * <code>.pelcotools.DataSource.Type type = 5;</code>
         */
        public Builder setType(Type value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Passing UNRECOGNIZED throws from getNumber, so unknown numbers can only be set
            // through setTypeValue.
            type_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <code>.pelcotools.DataSource.Type type = 5;</code>
         */
        public Builder clearType() {

            // Resets to 0, Type.UNKNOWN, which writeTo then leaves off the wire.
            type_ = 0;
            onChanged();
            return this;
        }

        private BoolValue enabled_;
        /**
         * Uses the same two-place storage as number_ and numberBuilder_, for the enabled flag.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> enabledBuilder_;

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public boolean hasEnabled() {
            // Either place counts, so getEnabledBuilder alone makes the flag present with value
            // false.
            return enabledBuilder_ != null || enabled_ != null;
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public BoolValue getEnabled() {
            if (enabledBuilder_ == null) {
                return enabled_ == null ? BoolValue.getDefaultInstance() : enabled_;
            } else {
                return enabledBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public Builder setEnabled(BoolValue value) {
            // Without a nested builder a null value throws. With one, the value is handed to
            // setMessage.
            if (enabledBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                enabled_ = value;
                onChanged();
            } else {
                enabledBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public Builder setEnabled(
                BoolValue.Builder builderForValue) {
            if (enabledBuilder_ == null) {
                enabled_ = builderForValue.build();
                onChanged();
            } else {
                enabledBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public Builder mergeEnabled(BoolValue value) {
            // Merges under the same rules as mergeNumber. Merging false into true keeps true, so
            // storing false over true needs setEnabled, or clearEnabled followed by a set.
            if (enabledBuilder_ == null) {
                if (enabled_ != null) {
                    enabled_ =
                            BoolValue.newBuilder(enabled_).mergeFrom(value).buildPartial();
                } else {
                    enabled_ = value;
                }
                onChanged();
            } else {
                enabledBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public Builder clearEnabled() {
            // Drops both representations, so hasEnabled turns false and the flag is no longer
            // written.
            if (enabledBuilder_ == null) {
                enabled_ = null;
                onChanged();
            } else {
                enabled_ = null;
                enabledBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public BoolValue.Builder getEnabledBuilder() {

            // Signals the change before handing out the nested builder that the caller will edit.
            onChanged();
            return getEnabledFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        public BoolValueOrBuilder getEnabledOrBuilder() {
            if (enabledBuilder_ != null) {
                return enabledBuilder_.getMessageOrBuilder();
            } else {
                return enabled_ == null ?
                        BoolValue.getDefaultInstance() : enabled_;
            }
        }

        /**
         * <code>.google.protobuf.BoolValue enabled = 6;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getEnabledFieldBuilder() {
            // Creates the nested builder on first use, seeded with the current flag, and nulls
            // enabled_ so the builder is the only holder.
            if (enabledBuilder_ == null) {
                enabledBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getEnabled(),
                        getParentForChildren(),
                        isClean());
                enabled_ = null;
            }
            return enabledBuilder_;
        }

        private BoolValue capturing_;
        /**
         * Two-place storage for the capturing flag, handled the same way as enabled.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> capturingBuilder_;

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public boolean hasCapturing() {
            return capturingBuilder_ != null || capturing_ != null;
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public BoolValue getCapturing() {
            if (capturingBuilder_ == null) {
                return capturing_ == null ? BoolValue.getDefaultInstance() : capturing_;
            } else {
                return capturingBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public Builder setCapturing(BoolValue value) {
            // Replaces the flag outright, so an explicit false does overwrite an earlier true
            // here, unlike mergeCapturing.
            if (capturingBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                capturing_ = value;
                onChanged();
            } else {
                capturingBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public Builder setCapturing(
                BoolValue.Builder builderForValue) {
            if (capturingBuilder_ == null) {
                capturing_ = builderForValue.build();
                onChanged();
            } else {
                capturingBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public Builder mergeCapturing(BoolValue value) {
            // An existing value is merged over, so merging BoolValue false into a stored true
            // leaves true.
            if (capturingBuilder_ == null) {
                if (capturing_ != null) {
                    capturing_ =
                            BoolValue.newBuilder(capturing_).mergeFrom(value).buildPartial();
                } else {
                    capturing_ = value;
                }
                onChanged();
            } else {
                capturingBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public Builder clearCapturing() {
            // Clearing makes hasCapturing false and removes field 15 from the output.
            if (capturingBuilder_ == null) {
                capturing_ = null;
                onChanged();
            } else {
                capturing_ = null;
                capturingBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public BoolValue.Builder getCapturingBuilder() {

            onChanged();
            return getCapturingFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        public BoolValueOrBuilder getCapturingOrBuilder() {
            if (capturingBuilder_ != null) {
                return capturingBuilder_.getMessageOrBuilder();
            } else {
                return capturing_ == null ?
                        BoolValue.getDefaultInstance() : capturing_;
            }
        }

        /**
         * <code>.google.protobuf.BoolValue capturing = 15;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getCapturingFieldBuilder() {
            // Seeds the nested builder with the current flag and hands it ownership by nulling
            // capturing_.
            if (capturingBuilder_ == null) {
                capturingBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getCapturing(),
                        getParentForChildren(),
                        isClean());
                capturing_ = null;
            }
            return capturingBuilder_;
        }

        private BoolValue recording_;
        /**
         * Two-place storage for the recording flag, handled the same way as enabled.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> recordingBuilder_;

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public boolean hasRecording() {
            return recordingBuilder_ != null || recording_ != null;
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public BoolValue getRecording() {
            if (recordingBuilder_ == null) {
                return recording_ == null ? BoolValue.getDefaultInstance() : recording_;
            } else {
                return recordingBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public Builder setRecording(BoolValue value) {
            // Without a nested builder a null value throws, and the value otherwise replaces the
            // old one.
            if (recordingBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                recording_ = value;
                onChanged();
            } else {
                recordingBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public Builder setRecording(
                BoolValue.Builder builderForValue) {
            if (recordingBuilder_ == null) {
                recording_ = builderForValue.build();
                onChanged();
            } else {
                recordingBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public Builder mergeRecording(BoolValue value) {
            // An existing value is merged over, so merging false into true leaves true; without a
            // stored value the argument is taken as it is.
            if (recordingBuilder_ == null) {
                if (recording_ != null) {
                    recording_ =
                            BoolValue.newBuilder(recording_).mergeFrom(value).buildPartial();
                } else {
                    recording_ = value;
                }
                onChanged();
            } else {
                recordingBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public Builder clearRecording() {
            if (recordingBuilder_ == null) {
                recording_ = null;
                onChanged();
            } else {
                recording_ = null;
                recordingBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public BoolValue.Builder getRecordingBuilder() {

            // onChanged runs even if the caller never edits the returned builder, and the flag
            // then counts as present.
            onChanged();
            return getRecordingFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        public BoolValueOrBuilder getRecordingOrBuilder() {
            if (recordingBuilder_ != null) {
                return recordingBuilder_.getMessageOrBuilder();
            } else {
                return recording_ == null ?
                        BoolValue.getDefaultInstance() : recording_;
            }
        }

        /**
         * <code>.google.protobuf.BoolValue recording = 16;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getRecordingFieldBuilder() {
            // Nulls recording_ after seeding, so the getters read from the nested builder from
            // then on.
            if (recordingBuilder_ == null) {
                recordingBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getRecording(),
                        getParentForChildren(),
                        isClean());
                recording_ = null;
            }
            return recordingBuilder_;
        }

        private BoolValue live_;
        /**
         * Two-place storage for the live flag, handled the same way as enabled.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> liveBuilder_;

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public boolean hasLive() {
            return liveBuilder_ != null || live_ != null;
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public BoolValue getLive() {
            if (liveBuilder_ == null) {
                return live_ == null ? BoolValue.getDefaultInstance() : live_;
            } else {
                return liveBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public Builder setLive(BoolValue value) {
            // Replaces the flag outright.
            if (liveBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                live_ = value;
                onChanged();
            } else {
                liveBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public Builder setLive(
                BoolValue.Builder builderForValue) {
            if (liveBuilder_ == null) {
                live_ = builderForValue.build();
                onChanged();
            } else {
                liveBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public Builder mergeLive(BoolValue value) {
            // An existing value is merged over, so merging false into true leaves true.
            if (liveBuilder_ == null) {
                if (live_ != null) {
                    live_ =
                            BoolValue.newBuilder(live_).mergeFrom(value).buildPartial();
                } else {
                    live_ = value;
                }
                onChanged();
            } else {
                liveBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public Builder clearLive() {
            // Drops both places, so hasLive turns false.
            if (liveBuilder_ == null) {
                live_ = null;
                onChanged();
            } else {
                live_ = null;
                liveBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public BoolValue.Builder getLiveBuilder() {

            onChanged();
            return getLiveFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        public BoolValueOrBuilder getLiveOrBuilder() {
            if (liveBuilder_ != null) {
                return liveBuilder_.getMessageOrBuilder();
            } else {
                return live_ == null ?
                        BoolValue.getDefaultInstance() : live_;
            }
        }

        /**
         * <code>.google.protobuf.BoolValue live = 17;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getLiveFieldBuilder() {
            // Seeds the nested builder with the current flag, then hands it ownership.
            if (liveBuilder_ == null) {
                liveBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getLive(),
                        getParentForChildren(),
                        isClean());
                live_ = null;
            }
            return liveBuilder_;
        }

        private BoolValue recorded_;
        /**
         * Two-place storage for the recorded flag, handled the same way as enabled.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> recordedBuilder_;

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public boolean hasRecorded() {
            return recordedBuilder_ != null || recorded_ != null;
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public BoolValue getRecorded() {
            if (recordedBuilder_ == null) {
                return recorded_ == null ? BoolValue.getDefaultInstance() : recorded_;
            } else {
                return recordedBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public Builder setRecorded(BoolValue value) {
            // Replaces the flag outright.
            if (recordedBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                recorded_ = value;
                onChanged();
            } else {
                recordedBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public Builder setRecorded(
                BoolValue.Builder builderForValue) {
            if (recordedBuilder_ == null) {
                recorded_ = builderForValue.build();
                onChanged();
            } else {
                recordedBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public Builder mergeRecorded(BoolValue value) {
            // Merges under the same rules as mergeEnabled, keeping true when false is merged in.
            if (recordedBuilder_ == null) {
                if (recorded_ != null) {
                    recorded_ =
                            BoolValue.newBuilder(recorded_).mergeFrom(value).buildPartial();
                } else {
                    recorded_ = value;
                }
                onChanged();
            } else {
                recordedBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public Builder clearRecorded() {
            if (recordedBuilder_ == null) {
                recorded_ = null;
                onChanged();
            } else {
                recorded_ = null;
                recordedBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public BoolValue.Builder getRecordedBuilder() {

            onChanged();
            return getRecordedFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        public BoolValueOrBuilder getRecordedOrBuilder() {
            if (recordedBuilder_ != null) {
                return recordedBuilder_.getMessageOrBuilder();
            } else {
                return recorded_ == null ?
                        BoolValue.getDefaultInstance() : recorded_;
            }
        }

        /**
         * <code>.google.protobuf.BoolValue recorded = 18;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getRecordedFieldBuilder() {
            // Seeds the nested builder with the current flag, then hands it ownership.
            if (recordedBuilder_ == null) {
                recordedBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getRecorded(),
                        getParentForChildren(),
                        isClean());
                recorded_ = null;
            }
            return recordedBuilder_;
        }

        private BoolValue ptz_;
        /**
         * Two-place storage for the ptz flag, handled the same way as enabled.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> ptzBuilder_;

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public boolean hasPtz() {
            return ptzBuilder_ != null || ptz_ != null;
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public BoolValue getPtz() {
            if (ptzBuilder_ == null) {
                return ptz_ == null ? BoolValue.getDefaultInstance() : ptz_;
            } else {
                return ptzBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public Builder setPtz(BoolValue value) {
            // Replaces the flag outright.
            if (ptzBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                ptz_ = value;
                onChanged();
            } else {
                ptzBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public Builder setPtz(
                BoolValue.Builder builderForValue) {
            if (ptzBuilder_ == null) {
                ptz_ = builderForValue.build();
                onChanged();
            } else {
                ptzBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public Builder mergePtz(BoolValue value) {
            // Merges under the same rules as mergeEnabled.
            if (ptzBuilder_ == null) {
                if (ptz_ != null) {
                    ptz_ =
                            BoolValue.newBuilder(ptz_).mergeFrom(value).buildPartial();
                } else {
                    ptz_ = value;
                }
                onChanged();
            } else {
                ptzBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public Builder clearPtz() {
            if (ptzBuilder_ == null) {
                ptz_ = null;
                onChanged();
            } else {
                ptz_ = null;
                ptzBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public BoolValue.Builder getPtzBuilder() {

            onChanged();
            return getPtzFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        public BoolValueOrBuilder getPtzOrBuilder() {
            if (ptzBuilder_ != null) {
                return ptzBuilder_.getMessageOrBuilder();
            } else {
                return ptz_ == null ?
                        BoolValue.getDefaultInstance() : ptz_;
            }
        }

        /**
         * <code>.google.protobuf.BoolValue ptz = 19;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getPtzFieldBuilder() {
            // Seeds the nested builder with the current flag, then hands it ownership.
            if (ptzBuilder_ == null) {
                ptzBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getPtz(),
                        getParentForChildren(),
                        isClean());
                ptz_ = null;
            }
            return ptzBuilder_;
        }

        private BoolValue panoramic_;
        /**
         * Two-place storage for the panoramic flag, handled the same way as enabled.
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder> panoramicBuilder_;

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public boolean hasPanoramic() {
            return panoramicBuilder_ != null || panoramic_ != null;
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public BoolValue getPanoramic() {
            if (panoramicBuilder_ == null) {
                return panoramic_ == null ? BoolValue.getDefaultInstance() : panoramic_;
            } else {
                return panoramicBuilder_.getMessage();
            }
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public Builder setPanoramic(BoolValue value) {
            // Replaces the flag outright.
            if (panoramicBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                panoramic_ = value;
                onChanged();
            } else {
                panoramicBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public Builder setPanoramic(
                BoolValue.Builder builderForValue) {
            if (panoramicBuilder_ == null) {
                panoramic_ = builderForValue.build();
                onChanged();
            } else {
                panoramicBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public Builder mergePanoramic(BoolValue value) {
            // Merges under the same rules as mergeEnabled.
            if (panoramicBuilder_ == null) {
                if (panoramic_ != null) {
                    panoramic_ =
                            BoolValue.newBuilder(panoramic_).mergeFrom(value).buildPartial();
                } else {
                    panoramic_ = value;
                }
                onChanged();
            } else {
                panoramicBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public Builder clearPanoramic() {
            if (panoramicBuilder_ == null) {
                panoramic_ = null;
                onChanged();
            } else {
                panoramic_ = null;
                panoramicBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public BoolValue.Builder getPanoramicBuilder() {

            onChanged();
            return getPanoramicFieldBuilder().getBuilder();
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        public BoolValueOrBuilder getPanoramicOrBuilder() {
            if (panoramicBuilder_ != null) {
                return panoramicBuilder_.getMessageOrBuilder();
            } else {
                return panoramic_ == null ?
                        BoolValue.getDefaultInstance() : panoramic_;
            }
        }

        /**
         * <code>.google.protobuf.BoolValue panoramic = 20;</code>
         */
        private SingleFieldBuilderV3<
                BoolValue, BoolValue.Builder, BoolValueOrBuilder>
        getPanoramicFieldBuilder() {
            // Seeds the nested builder with the current flag, then hands it ownership.
            if (panoramicBuilder_ == null) {
                panoramicBuilder_ = new SingleFieldBuilderV3<
                        BoolValue, BoolValue.Builder, BoolValueOrBuilder>(
                        getPanoramic(),
                        getParentForChildren(),
                        isClean());
                panoramic_ = null;
            }
            return panoramicBuilder_;
        }

        /**
         * Uses the same String-or-ByteString storage as the builder's id_.
         */
        private Object deviceEndpoint_ = "";

        /**
         * <code>string device_endpoint = 21;</code>
         */
        @Override
        public String getDeviceEndpoint() {
            // Decodes and caches in the same way as the builder's getId.
            Object ref = deviceEndpoint_;
            if (!(ref instanceof String)) {
                ByteString bs =
                        (ByteString) ref;
                String s = bs.toStringUtf8();
                deviceEndpoint_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string device_endpoint = 21;</code>
         */
        @Override
        public ByteString
        getDeviceEndpointBytes() {
            Object ref = deviceEndpoint_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                deviceEndpoint_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <code>string device_endpoint = 21;</code>
         */
        public Builder setDeviceEndpoint(
                String value) {
            // Null is rejected. clearDeviceEndpoint resets the field to empty.
            if (value == null) {
                throw new NullPointerException();
            }

            deviceEndpoint_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string device_endpoint = 21;</code>
         */
        public Builder clearDeviceEndpoint() {

            // Resets to the default instance's empty endpoint, which writeTo then leaves off the
            // wire.
            deviceEndpoint_ = getDefaultInstance().getDeviceEndpoint();
            onChanged();
            return this;
        }

        /**
         * <code>string device_endpoint = 21;</code>
         */
        public Builder setDeviceEndpointBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Validates UTF-8 before storing the bytes, as setIdBytes does.
            checkByteStringIsUtf8(value);

            deviceEndpoint_ = value;
            onChanged();
            return this;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Ignores the given set and returns this, so unknown fields never enter the builder.
            // This is in line with getUnknownFields always reporting empty.
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Likewise discards the given set instead of merging it.
            return this;
        }
    }

    /**
     * Built once in the static block with every field at its default. toBuilder and
     * Builder.mergeFrom(DataSource) compare against it by reference.
     */
    private static final DataSource DEFAULT_INSTANCE;

    static {
        DEFAULT_INSTANCE = new DataSource();
    }

    public static DataSource getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * A single shared parser. parsePartialFrom runs the stream constructor, and the inherited
     * parseFrom methods build on it.
     */
    private static final Parser<DataSource>
            PARSER = new AbstractParser<DataSource>() {
        @Override
        public DataSource parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each call creates a new message, so the parser keeps no state between calls.
            return new DataSource(input, extensionRegistry);
        }
    };

    public static Parser<DataSource> parser() {
        // Returns the same shared instance as getParserForType.
        return PARSER;
    }

    @Override
    public Parser<DataSource> getParserForType() {
        return PARSER;
    }

    @Override
    public DataSource getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
