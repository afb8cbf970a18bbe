/*
 * Holds one immutable zone record and converts it to and from the protocol buffer wire format. The
 * record has three text fields, an object-type enum kept as its raw number, an enabled flag, two
 * unsigned 32-bit numbers and two optional nested messages. Reading goes through PARSER, which
 * runs the stream constructor tag by tag; writing goes through writeTo, while getSerializedSize
 * computes the same byte count and caches it. Changes are made on the nested Builder, whose
 * buildPartial copies its fields into a fresh instance; toBuilder and newBuilder go the other way.
 * Unknown fields are skipped on input and are not kept.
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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;

/**
 * Protobuf type {@code pelcotools.ObjectInZone}
 */
public final class ObjectInZone extends GeneratedMessageV3 implements
        // @@protoc_insertion_point(message_implements:pelcotools.ObjectInZone)
        ObjectInZoneOrBuilder {
    private static final long serialVersionUID = 0L;

    // Use ObjectInZone.newBuilder() to construct.
    private ObjectInZone(GeneratedMessageV3.Builder<?> builder) {
        // Used by Builder.buildPartial, which assigns every field on the new instance right after
        // this call; until then string and nested fields are still null.
        super(builder);
    }

    /**
     * Sets up the empty state used by DEFAULT_INSTANCE and by the parsing constructor. Strings
     * start as "" rather than null, so instances created this way never hand null to their string
     * getters. Nested messages stay null, so the has methods report them absent.
     */
    private ObjectInZone() {
        id_ = "";
        name_ = "";
        type_ = 0;
        enabled_ = false;
        ptzPreset_ = "";
        eventSeverity_ = 0;
        sensitivity_ = 0;
    }

    /**
     * Always returns the empty set: parsing discards unknown tags and the builder ignores any
     * unknown fields passed to it, so there is nothing else to report.
     */
    @Override
    public final UnknownFieldSet getUnknownFields() {
        return UnknownFieldSet.getDefaultInstance();
    }

    /**
     * Parses one message by reading tags until tag 0 (end of input) or a tag that skipField
     * refuses. Each tag packs field number and wire type as (number << 3) | type, so 10 = (1 << 3)
     * | 2 is field 1 length-delimited, 24 = (3 << 3) | 0 is field 3 varint and 66 = (8 << 3) | 2
     * is field 8. A scalar field seen twice keeps its last value, while a nested message seen
     * twice is merged.
     */
    private ObjectInZone(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        // Starts from the same defaults as DEFAULT_INSTANCE, so fields missing from the input read
        // as empty, zero, false or absent.
        this();
        int mutable_bitField0_ = 0;
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 once the input is exhausted, which case 0 turns into the end
                // of the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default: {
                        // Unknown field numbers land here and are dropped, and so do known numbers
                        // arriving with an unexpected wire type, such as tag 8 (field 1 as a
                        // varint). skipField returns false on an end-group tag, which also stops
                        // parsing.
                        if (!input.skipField(tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 10: {
                        // readStringRequireUtf8 rejects bytes that are not valid UTF-8 with
                        // InvalidProtocolBufferException, so a parsed string field holds a decoded
                        // String.
                        String s = input.readStringRequireUtf8();

                        id_ = s;
                        break;
                    }
                    case 18: {
                        String s = input.readStringRequireUtf8();

                        name_ = s;
                        break;
                    }
                    case 24: {
                        // Any varint is kept as-is, including a number with no AnalyticObjectType
                        // constant; getType then reports UNRECOGNIZED, while getTypeValue and
                        // writeTo keep the stored number.
                        int rawValue = input.readEnum();

                        type_ = rawValue;
                        break;
                    }
                    case 32: {

                        enabled_ = input.readBool();
                        break;
                    }
                    case 42: {
                        String s = input.readStringRequireUtf8();

                        ptzPreset_ = s;
                        break;
                    }
                    case 48: {

                        // A uint32 arrives in a signed Java int, so wire values above 2147483647
                        // show up negative: the wire value 4294967295 is stored as -1 and
                        // writeUInt32 writes it back as 4294967295.
                        eventSeverity_ = input.readUInt32();
                        break;
                    }
                    case 56: {

                        sensitivity_ = input.readUInt32();
                        break;
                    }
                    case 66: {
                        // If field 8 occurs more than once, the earlier Resolution is turned back
                        // into a builder and the new occurrence is merged over it, so subfields
                        // set in either occurrence are kept instead of the last occurrence
                        // replacing the whole message.
                        Resolution.Builder subBuilder = null;
                        if (coordinateSystem_ != null) {
                            subBuilder = coordinateSystem_.toBuilder();
                        }
                        coordinateSystem_ = input.readMessage(Resolution.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(coordinateSystem_);
                            coordinateSystem_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                    case 74: {
                        // Field 9 gets the same merge-on-repeat handling as field 8.
                        Polygon.Builder subBuilder = null;
                        if (polygon_ != null) {
                            subBuilder = polygon_.toBuilder();
                        }
                        polygon_ = input.readMessage(Polygon.parser(), extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(polygon_);
                            polygon_ = subBuilder.buildPartial();
                        }

                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // Attaches the partly filled message so callers such as Builder.mergeFrom can still
            // use the fields read before the error.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e) {
            // Plain I/O failures are wrapped, so this constructor throws only
            // InvalidProtocolBufferException, again carrying the partial message.
            throw new InvalidProtocolBufferException(e).setUnfinishedMessage(this);
        } finally {
            // Runs whether parsing finished or threw, before the instance is returned or attached
            // to the exception.
            makeExtensionsImmutable();
        }
    }

    /**
     * Returns the schema descriptor held in MeldavikToolsProto; together with the accessor table
     * below it backs descriptor-driven access.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return MeldavikToolsProto.internal_static_pelcotools_ObjectInZone_descriptor;
    }

    @Override
    protected FieldAccessorTable
    internalGetFieldAccessorTable() {
        // Binds the descriptor's fields to the getters and setters of this class and Builder for
        // descriptor-driven calls such as setField; ensureFieldAccessorsInitialized fills the
        // table in on first use and returns it after that.
        return MeldavikToolsProto.internal_static_pelcotools_ObjectInZone_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        ObjectInZone.class, Builder.class);
    }

    /**
     * The field-number constants match the numbers packed into the parse tags and passed to the
     * write calls, and hashCode mixes them in.
     */
    public static final int ID_FIELD_NUMBER = 1;
    /**
     * Holds either a String or a ByteString with the same UTF-8 content; writeString accepts both
     * forms, and volatile makes a form cached by one thread's getter visible to other threads.
     */
    private volatile Object id_;

    /**
     * <code>string id = 1;</code>
     */
    @Override
    public String getId() {
        // The field is read once into a local, so a switch of form by another thread cannot change
        // its type between the instanceof check and the cast.
        Object ref = id_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            // Caches the decoded String so later calls skip the UTF-8 decode.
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
        // The reverse of getId: encodes the String to UTF-8 once and caches the ByteString, which
        // writeTo and getSerializedSize then reuse when they test for emptiness.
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

    public static final int NAME_FIELD_NUMBER = 2;
    private volatile Object name_;

    /**
     * <code>string name = 2;</code>
     */
    @Override
    public String getName() {
        // Same decode-and-cache scheme as getId.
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
     * <code>string name = 2;</code>
     */
    @Override
    public ByteString
    getNameBytes() {
        // Same encode-and-cache scheme as getIdBytes.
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

    public static final int TYPE_FIELD_NUMBER = 3;
    /**
     * Stores the raw enum number, not the constant, so a number unknown to AnalyticObjectType
     * survives parsing and is written back unchanged.
     */
    private int type_;

    /**
     * <code>.pelcotools.AnalyticObjectType type = 3;</code>
     */
    @Override
    public int getTypeValue() {
        return type_;
    }

    /**
     * <code>.pelcotools.AnalyticObjectType type = 3;</code>
     */
    @Override
    public AnalyticObjectType getType() {
        // valueOf returns null for a number with no constant; that case is reported as
        // UNRECOGNIZED instead of null, while getTypeValue still returns the stored number.
        AnalyticObjectType result = AnalyticObjectType.valueOf(type_);
        return result == null ? AnalyticObjectType.UNRECOGNIZED : result;
    }

    public static final int ENABLED_FIELD_NUMBER = 4;
    private boolean enabled_;

    /**
     * <pre>
     **
     * Enabled state of the zone
     * </pre>
     *
     * <code>bool enabled = 4;</code>
     */
    @Override
    public boolean getEnabled() {
        return enabled_;
    }

    public static final int PTZ_PRESET_FIELD_NUMBER = 5;
    /**
     * Uses the same two-form String-or-ByteString storage as id_.
     */
    private volatile Object ptzPreset_;

    /**
     * <pre>
     **
     * Bind PTZ Preset to detect of the zone
     * </pre>
     *
     * <code>string ptz_preset = 5;</code>
     */
    @Override
    public String getPtzPreset() {
        // Same decode-and-cache scheme as getId.
        Object ref = ptzPreset_;
        if (ref instanceof String) {
            return (String) ref;
        } else {
            ByteString bs =
                    (ByteString) ref;
            String s = bs.toStringUtf8();
            ptzPreset_ = s;
            return s;
        }
    }

    /**
     * <pre>
     **
     * Bind PTZ Preset to detect of the zone
     * </pre>
     *
     * <code>string ptz_preset = 5;</code>
     */
    @Override
    public ByteString
    getPtzPresetBytes() {
        Object ref = ptzPreset_;
        if (ref instanceof String) {
            ByteString b =
                    ByteString.copyFromUtf8(
                            (String) ref);
            ptzPreset_ = b;
            return b;
        } else {
            return (ByteString) ref;
        }
    }

    public static final int EVENT_SEVERITY_FIELD_NUMBER = 6;
    /**
     * Carries a uint32 in a signed int; the parse case for field 6 shows how large wire values
     * appear.
     */
    private int eventSeverity_;

    /**
     * <pre>
     **
     * Event severity
     * </pre>
     *
     * <code>uint32 event_severity = 6;</code>
     */
    @Override
    public int getEventSeverity() {
        return eventSeverity_;
    }

    public static final int SENSITIVITY_FIELD_NUMBER = 7;
    private int sensitivity_;

    /**
     * <code>uint32 sensitivity = 7;</code>
     */
    @Override
    public int getSensitivity() {
        // Same signed-int view of a uint32 as getEventSeverity.
        return sensitivity_;
    }

    public static final int COORDINATE_SYSTEM_FIELD_NUMBER = 8;
    /**
     * Null means field 8 is absent. getCoordinateSystem then returns Resolution's default instance
     * instead of null, so hasCoordinateSystem is the only way to tell an absent field from one
     * that is present but empty.
     */
    private Resolution coordinateSystem_;

    /**
     * <pre>
     ** will be use for object being drawn
     * </pre>
     *
     * <code>.pelcotools.Resolution coordinate_system = 8;</code>
     */
    @Override
    public boolean hasCoordinateSystem() {
        return coordinateSystem_ != null;
    }

    /**
     * <pre>
     ** will be use for object being drawn
     * </pre>
     *
     * <code>.pelcotools.Resolution coordinate_system = 8;</code>
     */
    @Override
    public Resolution getCoordinateSystem() {
        return coordinateSystem_ == null ? Resolution.getDefaultInstance() : coordinateSystem_;
    }

    /**
     * <pre>
     ** will be use for object being drawn
     * </pre>
     *
     * <code>.pelcotools.Resolution coordinate_system = 8;</code>
     */
    @Override
    public ResolutionOrBuilder getCoordinateSystemOrBuilder() {
        // Returns the same object as getCoordinateSystem, since a built message has no nested
        // builder to expose.
        return getCoordinateSystem();
    }

    public static final int POLYGON_FIELD_NUMBER = 9;
    /**
     * Null means field 9 is absent, with the same has/get split as coordinateSystem_.
     */
    private Polygon polygon_;

    /**
     * <code>.pelcotools.Polygon polygon = 9;</code>
     */
    @Override
    public boolean hasPolygon() {
        return polygon_ != null;
    }

    /**
     * <code>.pelcotools.Polygon polygon = 9;</code>
     */
    @Override
    public Polygon getPolygon() {
        return polygon_ == null ? Polygon.getDefaultInstance() : polygon_;
    }

    /**
     * <code>.pelcotools.Polygon polygon = 9;</code>
     */
    @Override
    public PolygonOrBuilder getPolygonOrBuilder() {
        return getPolygon();
    }

    /**
     * Cached result of isInitialized: -1 means not yet computed, 1 means true, 0 means false.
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

        // The message declares no required fields, so the check succeeds and is cached as true.
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output)
            throws IOException {
        // Fields are written in ascending field number, and each is left out when it holds its
        // default, so an all-default message encodes to zero bytes. getIdBytes both tests for
        // emptiness and leaves id_ in ByteString form, so writeString then sends the cached bytes.
        if (!getIdBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 1, id_);
        }
        if (!getNameBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 2, name_);
        }
        // Compared against the UNKNOWN constant's number; every other stored number is written,
        // whether or not it has a constant.
        if (type_ != AnalyticObjectType.UNKNOWN.getNumber()) {
            output.writeEnum(3, type_);
        }
        if (enabled_ != false) {
            output.writeBool(4, enabled_);
        }
        if (!getPtzPresetBytes().isEmpty()) {
            GeneratedMessageV3.writeString(output, 5, ptzPreset_);
        }
        // Only zero is skipped; a negative int is nonzero, so it is written as a large unsigned
        // value.
        if (eventSeverity_ != 0) {
            output.writeUInt32(6, eventSeverity_);
        }
        if (sensitivity_ != 0) {
            output.writeUInt32(7, sensitivity_);
        }
        // Nested messages are written whenever they are set, even when all their own fields are
        // default, so presence survives a round trip. Scalar fields differ: a default value cannot
        // be told apart from an absent one.
        if (coordinateSystem_ != null) {
            output.writeMessage(8, getCoordinateSystem());
        }
        if (polygon_ != null) {
            output.writeMessage(9, getPolygon());
        }
    }

    @Override
    public int getSerializedSize() {
        // memoizedSize holds -1 until the first call fills it. Caching works because a built
        // message's fields are not reassigned afterwards; the string getters only switch between
        // forms holding the same bytes.
        int size = memoizedSize;
        if (size != -1) {
            return size;
        }

        // Each branch mirrors the matching condition in writeTo, and the two must agree, or length
        // prefixes computed from this size will not match the bytes written. For example, an id of
        // "ab" alone gives 1 tag byte + 1 length byte + 2 data bytes = 4.
        size = 0;
        if (!getIdBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(1, id_);
        }
        if (!getNameBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(2, name_);
        }
        if (type_ != AnalyticObjectType.UNKNOWN.getNumber()) {
            size += CodedOutputStream
                    .computeEnumSize(3, type_);
        }
        if (enabled_ != false) {
            size += CodedOutputStream
                    .computeBoolSize(4, enabled_);
        }
        if (!getPtzPresetBytes().isEmpty()) {
            size += GeneratedMessageV3.computeStringSize(5, ptzPreset_);
        }
        if (eventSeverity_ != 0) {
            size += CodedOutputStream
                    .computeUInt32Size(6, eventSeverity_);
        }
        if (sensitivity_ != 0) {
            size += CodedOutputStream
                    .computeUInt32Size(7, sensitivity_);
        }
        // The nested size covers the tag, the length prefix and the nested message's own size, so
        // a present but empty Resolution still costs 1 + 1 + 0 = 2 bytes.
        if (coordinateSystem_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(8, getCoordinateSystem());
        }
        if (polygon_ != null) {
            size += CodedOutputStream
                    .computeMessageSize(9, getPolygon());
        }
        memoizedSize = size;
        return size;
    }

    @Override
    public boolean equals(final Object obj) {
        // Compares field by field through the getters, so a String and a ByteString holding the
        // same text compare equal. Objects of any other class fall back to the inherited equals.
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ObjectInZone)) {
            return super.equals(obj);
        }
        ObjectInZone other = (ObjectInZone) obj;

        boolean result = true;
        result = result && getId()
                .equals(other.getId());
        result = result && getName()
                .equals(other.getName());
        // Compares raw numbers, so two unrecognized type values are equal only when their numbers
        // match.
        result = result && type_ == other.type_;
        result = result && (getEnabled()
                == other.getEnabled());
        result = result && getPtzPreset()
                .equals(other.getPtzPreset());
        result = result && (getEventSeverity()
                == other.getEventSeverity());
        result = result && (getSensitivity()
                == other.getSensitivity());
        // Presence is compared first, so an absent nested message and a present default instance
        // are unequal, while two absent ones are equal without further comparison.
        result = result && (hasCoordinateSystem() == other.hasCoordinateSystem());
        if (hasCoordinateSystem()) {
            result = result && getCoordinateSystem()
                    .equals(other.getCoordinateSystem());
        }
        result = result && (hasPolygon() == other.hasPolygon());
        if (hasPolygon()) {
            result = result && getPolygon()
                    .equals(other.getPolygon());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // 0 doubles as the "not yet computed" marker, so a hash that happens to come out as 0 is
        // recomputed on every call.
        if (memoizedHashCode != 0) {
            return memoizedHashCode;
        }
        // The hash starts at 41 and becomes 19 * 41 = 779 plus the descriptor's hash. For each
        // field the running value is multiplied by 37 and the field number added, then multiplied
        // by 53 and the value's hash added, so the same value in different fields shifts the
        // result differently.
        int hash = 41;
        hash = (19 * hash) + getDescriptorForType().hashCode();
        hash = (37 * hash) + ID_FIELD_NUMBER;
        hash = (53 * hash) + getId().hashCode();
        hash = (37 * hash) + NAME_FIELD_NUMBER;
        hash = (53 * hash) + getName().hashCode();
        hash = (37 * hash) + TYPE_FIELD_NUMBER;
        hash = (53 * hash) + type_;
        hash = (37 * hash) + ENABLED_FIELD_NUMBER;
        hash = (53 * hash) + Internal.hashBoolean(
                getEnabled());
        hash = (37 * hash) + PTZ_PRESET_FIELD_NUMBER;
        hash = (53 * hash) + getPtzPreset().hashCode();
        hash = (37 * hash) + EVENT_SEVERITY_FIELD_NUMBER;
        hash = (53 * hash) + getEventSeverity();
        hash = (37 * hash) + SENSITIVITY_FIELD_NUMBER;
        hash = (53 * hash) + getSensitivity();
        // Nested messages contribute only when present, in line with equals, which also skips them
        // when both sides lack them.
        if (hasCoordinateSystem()) {
            hash = (37 * hash) + COORDINATE_SYSTEM_FIELD_NUMBER;
            hash = (53 * hash) + getCoordinateSystem().hashCode();
        }
        if (hasPolygon()) {
            hash = (37 * hash) + POLYGON_FIELD_NUMBER;
            hash = (53 * hash) + getPolygon().hashCode();
        }
        hash = (29 * hash) + unknownFields.hashCode();
        memoizedHashCode = hash;
        return hash;
    }

    /**
     * Every parseFrom overload delegates to PARSER and so to the parsing constructor. The
     * ByteString and byte[] forms report failures as InvalidProtocolBufferException, while the
     * stream forms go through parseWithIOException so that a plain IOException from the stream
     * surfaces as itself.
     */
    public static ObjectInZone parseFrom(
            ByteString data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ObjectInZone parseFrom(
            ByteString data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ObjectInZone parseFrom(byte[] data)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data);
    }

    public static ObjectInZone parseFrom(
            byte[] data,
            ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        return PARSER.parseFrom(data, extensionRegistry);
    }

    public static ObjectInZone parseFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ObjectInZone parseFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input, extensionRegistry);
    }

    /**
     * Reads a varint length prefix and then exactly that many bytes, so several messages written
     * one after another can be read from the same stream; it returns null if the stream is already
     * at its end.
     */
    public static ObjectInZone parseDelimitedFrom(InputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input);
    }

    public static ObjectInZone parseDelimitedFrom(
            InputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        return GeneratedMessageV3
                .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
    }

    public static ObjectInZone parseFrom(
            CodedInputStream input)
            throws IOException {
        return GeneratedMessageV3
                .parseWithIOException(PARSER, input);
    }

    public static ObjectInZone parseFrom(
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

    /**
     * Starts from the default instance, which toBuilder turns into a fresh empty Builder without
     * merging anything.
     */
    public static Builder newBuilder() {
        return DEFAULT_INSTANCE.toBuilder();
    }

    /**
     * Copies only prototype's non-default values into a fresh builder via mergeFrom; empty
     * strings, zero, false and absent nested messages in prototype leave the builder's defaults as
     * they are.
     */
    public static Builder newBuilder(ObjectInZone prototype) {
        return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    @Override
    public Builder toBuilder() {
        // Merging the default instance would change nothing, so that case goes straight to a new
        // Builder.
        return this == DEFAULT_INSTANCE
                ? new Builder() : new Builder().mergeFrom(this);
    }

    @Override
    protected Builder newBuilderForType(
            BuilderParent parent) {
        // The parent links this builder to an enclosing one, so its changes are reported upward
        // through onChanged.
        Builder builder = new Builder(parent);
        return builder;
    }

    /**
     * Protobuf type {@code pelcotools.ObjectInZone}
     */
    public static final class Builder extends
            GeneratedMessageV3.Builder<Builder> implements
            // @@protoc_insertion_point(builder_implements:pelcotools.ObjectInZone)
            ObjectInZoneOrBuilder {
        /**
         * The builder keeps its own mutable copy of every field. Scalars and strings are plain
         * fields, while each nested message is held either as a plain value or, once a nested
         * builder has been requested, by a SingleFieldBuilderV3, never by both at once.
         */
        public static final Descriptors.Descriptor
        getDescriptor() {
            return MeldavikToolsProto.internal_static_pelcotools_ObjectInZone_descriptor;
        }

        @Override
        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return MeldavikToolsProto.internal_static_pelcotools_ObjectInZone_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            ObjectInZone.class, Builder.class);
        }

        // Construct using com.meldavik.vms.pelcotools.grpc.ObjectInZone.newBuilder()
        private Builder() {
            maybeForceBuilderInitialization();
        }

        private Builder(
                BuilderParent parent) {
            super(parent);
            maybeForceBuilderInitialization();
        }

        private void maybeForceBuilderInitialization() {
            if (GeneratedMessageV3.alwaysUseFieldBuilders) {
            }
        }

        @Override
        public Builder clear() {
            super.clear();
            // Resets every field to the values set by the message's no-argument constructor.
            id_ = "";

            name_ = "";

            type_ = 0;

            enabled_ = false;

            ptzPreset_ = "";

            eventSeverity_ = 0;

            sensitivity_ = 0;

            // Nested field builders are dropped rather than cleared, so a Resolution.Builder
            // handed out earlier by getCoordinateSystemBuilder no longer affects this builder.
            if (coordinateSystemBuilder_ == null) {
                coordinateSystem_ = null;
            } else {
                coordinateSystem_ = null;
                coordinateSystemBuilder_ = null;
            }
            if (polygonBuilder_ == null) {
                polygon_ = null;
            } else {
                polygon_ = null;
                polygonBuilder_ = null;
            }
            return this;
        }

        @Override
        public Descriptors.Descriptor
        getDescriptorForType() {
            return MeldavikToolsProto.internal_static_pelcotools_ObjectInZone_descriptor;
        }

        @Override
        public ObjectInZone getDefaultInstanceForType() {
            return ObjectInZone.getDefaultInstance();
        }

        @Override
        public ObjectInZone build() {
            ObjectInZone result = buildPartial();
            // The message's isInitialized only ever caches true, so for this type build and
            // buildPartial return the same result.
            if (!result.isInitialized()) {
                throw newUninitializedMessageException(result);
            }
            return result;
        }

        @Override
        public ObjectInZone buildPartial() {
            ObjectInZone result = new ObjectInZone(this);
            // String and ByteString values are immutable, so the message and the builder can share
            // the same references.
            result.id_ = id_;
            result.name_ = name_;
            result.type_ = type_;
            result.enabled_ = enabled_;
            result.ptzPreset_ = ptzPreset_;
            result.eventSeverity_ = eventSeverity_;
            result.sensitivity_ = sensitivity_;
            if (coordinateSystemBuilder_ == null) {
                result.coordinateSystem_ = coordinateSystem_;
            } else {
                // When a field builder exists it is the only holder of the value, since
                // coordinateSystem_ was set to null when it was created; its build() produces the
                // nested message.
                result.coordinateSystem_ = coordinateSystemBuilder_.build();
            }
            if (polygonBuilder_ == null) {
                result.polygon_ = polygon_;
            } else {
                result.polygon_ = polygonBuilder_.build();
            }
            // Marks the builder clean, so that the next change notifies any parent builder again.
            onBuilt();
            return result;
        }

        @Override
        public Builder clone() {
            return (Builder) super.clone();
        }

        /**
         * The descriptor-based setters here only narrow the inherited return type to Builder so
         * that calls can be chained.
         */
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
            // A message of this exact class takes the typed merge below; any other Message goes
            // through the inherited descriptor-based merge.
            if (other instanceof ObjectInZone) {
                return mergeFrom((ObjectInZone) other);
            } else {
                super.mergeFrom(other);
                return this;
            }
        }

        /**
         * Applies proto3 merge rules: a scalar or string in other replaces the builder's value
         * only when it is not the default, and present nested messages are merged subfield by
         * subfield. For example, with the builder holding name "door" and sensitivity 5, merging a
         * message with name "" and sensitivity 9 gives name "door" and sensitivity 9. A merge
         * therefore never resets a field to empty or zero; the clear methods do that.
         */
        public Builder mergeFrom(ObjectInZone other) {
            // Identity check against the shared default instance: merging it changes nothing, so
            // the method returns before the trailing onChanged.
            if (other == ObjectInZone.getDefaultInstance()) {
                return this;
            }
            if (!other.getId().isEmpty()) {
                // Copies the raw reference, so a ByteString form in other stays a ByteString here
                // and is not decoded.
                id_ = other.id_;
                onChanged();
            }
            if (!other.getName().isEmpty()) {
                name_ = other.name_;
                onChanged();
            }
            // Uses the raw number, so an unrecognized type value is carried over unchanged.
            if (other.type_ != 0) {
                setTypeValue(other.getTypeValue());
            }
            if (other.getEnabled() != false) {
                setEnabled(other.getEnabled());
            }
            if (!other.getPtzPreset().isEmpty()) {
                ptzPreset_ = other.ptzPreset_;
                onChanged();
            }
            if (other.getEventSeverity() != 0) {
                setEventSeverity(other.getEventSeverity());
            }
            if (other.getSensitivity() != 0) {
                setSensitivity(other.getSensitivity());
            }
            if (other.hasCoordinateSystem()) {
                mergeCoordinateSystem(other.getCoordinateSystem());
            }
            if (other.hasPolygon()) {
                mergePolygon(other.getPolygon());
            }
            onChanged();
            return this;
        }

        @Override
        public final boolean isInitialized() {
            // No required fields, so a builder is complete in every state.
            return true;
        }

        @Override
        public Builder mergeFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            ObjectInZone parsedMessage = null;
            try {
                // If parsing fails, the finally block still merges the fields read before the
                // error, and then the underlying IOException, or the parse error itself, is
                // rethrown. Callers must not assume the builder is unchanged after an exception.
                parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                parsedMessage = (ObjectInZone) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        }

        /**
         * Starts as the empty string and holds either a String or a ByteString like the message's
         * id_, but as a plain field rather than a volatile one.
         */
        private Object id_ = "";

        /**
         * <code>string id = 1;</code>
         */
        @Override
        public String getId() {
            Object ref = id_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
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
        @Override
        public ByteString
        getIdBytes() {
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
            // Null is rejected; clearId is the way back to the empty string.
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

            // Reads the default instance's value, the empty string set by its constructor.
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
            // checkByteStringIsUtf8 throws IllegalArgumentException for invalid UTF-8, so bytes
            // stored here decode cleanly in getId.
            checkByteStringIsUtf8(value);

            id_ = value;
            onChanged();
            return this;
        }

        private Object name_ = "";

        /**
         * <code>string name = 2;</code>
         */
        @Override
        public String getName() {
            Object ref = name_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                name_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <code>string name = 2;</code>
         */
        @Override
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
         * <code>string name = 2;</code>
         */
        public Builder setName(
                String value) {
            // Same null rule as setId.
            if (value == null) {
                throw new NullPointerException();
            }

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>string name = 2;</code>
         */
        public Builder clearName() {

            name_ = getDefaultInstance().getName();
            onChanged();
            return this;
        }

        /**
         * <code>string name = 2;</code>
         */
        public Builder setNameBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Same UTF-8 check as setIdBytes.
            checkByteStringIsUtf8(value);

            name_ = value;
            onChanged();
            return this;
        }

        /**
         * Raw enum number; setTypeValue accepts any int, including ones with no AnalyticObjectType
         * constant, which getType then reports as UNRECOGNIZED.
         */
        private int type_ = 0;

        /**
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        @Override
        public int getTypeValue() {
            return type_;
        }

        /**
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public Builder setTypeValue(int value) {
            type_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        @Override
        public AnalyticObjectType getType() {
            AnalyticObjectType result = AnalyticObjectType.valueOf(type_);
            return result == null ? AnalyticObjectType.UNRECOGNIZED : result;
        }

        /**
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public Builder setType(AnalyticObjectType value) {
            if (value == null) {
                throw new NullPointerException();
            }

            // Only the constant's number is stored, so getTypeValue and the built message see the
            // same int either way.
            type_ = value.getNumber();
            onChanged();
            return this;
        }

        /**
         * <code>.pelcotools.AnalyticObjectType type = 3;</code>
         */
        public Builder clearType() {

            // Sets 0 directly, the same value the no-argument constructor uses.
            type_ = 0;
            onChanged();
            return this;
        }

        private boolean enabled_;

        /**
         * <pre>
         **
         * Enabled state of the zone
         * </pre>
         *
         * <code>bool enabled = 4;</code>
         */
        @Override
        public boolean getEnabled() {
            return enabled_;
        }

        /**
         * <pre>
         **
         * Enabled state of the zone
         * </pre>
         *
         * <code>bool enabled = 4;</code>
         */
        public Builder setEnabled(boolean value) {

            enabled_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         **
         * Enabled state of the zone
         * </pre>
         *
         * <code>bool enabled = 4;</code>
         */
        public Builder clearEnabled() {

            enabled_ = false;
            onChanged();
            return this;
        }

        private Object ptzPreset_ = "";

        /**
         * <pre>
         **
         * Bind PTZ Preset to detect of the zone
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        @Override
        public String getPtzPreset() {
            Object ref = ptzPreset_;
            if (!(ref instanceof String)) {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                ptzPreset_ = s;
                return s;
            } else {
                return (String) ref;
            }
        }

        /**
         * <pre>
         **
         * Bind PTZ Preset to detect of the zone
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        @Override
        public ByteString
        getPtzPresetBytes() {
            Object ref = ptzPreset_;
            if (ref instanceof String) {
                ByteString b =
                        ByteString.copyFromUtf8(
                                (String) ref);
                ptzPreset_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        /**
         * <pre>
         **
         * Bind PTZ Preset to detect of the zone
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public Builder setPtzPreset(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }

            ptzPreset_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         **
         * Bind PTZ Preset to detect of the zone
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public Builder clearPtzPreset() {

            // Reads the default instance's value, the empty string set by its constructor.
            ptzPreset_ = getDefaultInstance().getPtzPreset();
            onChanged();
            return this;
        }

        /**
         * <pre>
         **
         * Bind PTZ Preset to detect of the zone
         * </pre>
         *
         * <code>string ptz_preset = 5;</code>
         */
        public Builder setPtzPresetBytes(
                ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            // Same UTF-8 check as setIdBytes.
            checkByteStringIsUtf8(value);

            ptzPreset_ = value;
            onChanged();
            return this;
        }

        /**
         * Unsigned on the wire; setEventSeverity takes any int, and ints from -2147483648 to -1
         * are written as the values 2147483648 to 4294967295.
         */
        private int eventSeverity_;

        /**
         * <pre>
         **
         * Event severity
         * </pre>
         *
         * <code>uint32 event_severity = 6;</code>
         */
        @Override
        public int getEventSeverity() {
            return eventSeverity_;
        }

        /**
         * <pre>
         **
         * Event severity
         * </pre>
         *
         * <code>uint32 event_severity = 6;</code>
         */
        public Builder setEventSeverity(int value) {

            eventSeverity_ = value;
            onChanged();
            return this;
        }

        /**
         * <pre>
         **
         * Event severity
         * </pre>
         *
         * <code>uint32 event_severity = 6;</code>
         */
        public Builder clearEventSeverity() {

            eventSeverity_ = 0;
            onChanged();
            return this;
        }

        private int sensitivity_;

        /**
         * <code>uint32 sensitivity = 7;</code>
         */
        @Override
        public int getSensitivity() {
            return sensitivity_;
        }

        /**
         * <code>uint32 sensitivity = 7;</code>
         */
        public Builder setSensitivity(int value) {

            sensitivity_ = value;
            onChanged();
            return this;
        }

        /**
         * <code>uint32 sensitivity = 7;</code>
         */
        public Builder clearSensitivity() {

            sensitivity_ = 0;
            onChanged();
            return this;
        }

        /**
         * Either this plain value or coordinateSystemBuilder_ holds field 8; once the field
         * builder exists, this field is null and all reads and writes go through the field
         * builder.
         */
        private Resolution coordinateSystem_ = null;
        private SingleFieldBuilderV3<
                Resolution, Resolution.Builder, ResolutionOrBuilder> coordinateSystemBuilder_;

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        @Override
        public boolean hasCoordinateSystem() {
            // Counts the field as present as soon as a field builder exists, even if nothing was
            // set through it, so calling getCoordinateSystemBuilder alone makes field 8 appear in
            // the built message.
            return coordinateSystemBuilder_ != null || coordinateSystem_ != null;
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        @Override
        public Resolution getCoordinateSystem() {
            if (coordinateSystemBuilder_ == null) {
                return coordinateSystem_ == null ? Resolution.getDefaultInstance() : coordinateSystem_;
            } else {
                // getMessage produces the nested message from the field builder's current state.
                return coordinateSystemBuilder_.getMessage();
            }
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder setCoordinateSystem(Resolution value) {
            // Replaces field 8 as a whole, unlike mergeCoordinateSystem, which combines the new
            // value with the existing one.
            if (coordinateSystemBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                coordinateSystem_ = value;
                onChanged();
            } else {
                coordinateSystemBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder setCoordinateSystem(
                Resolution.Builder builderForValue) {
            if (coordinateSystemBuilder_ == null) {
                // build() runs on the passed builder right away, so later changes to
                // builderForValue do not reach this builder.
                coordinateSystem_ = builderForValue.build();
                onChanged();
            } else {
                coordinateSystemBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder mergeCoordinateSystem(Resolution value) {
            // With an existing value, subfields set in value overwrite and all others are kept;
            // with none, value is taken as-is. buildPartial is used for the combined copy, just as
            // parsing combines repeated occurrences.
            if (coordinateSystemBuilder_ == null) {
                if (coordinateSystem_ != null) {
                    coordinateSystem_ =
                            Resolution.newBuilder(coordinateSystem_).mergeFrom(value).buildPartial();
                } else {
                    coordinateSystem_ = value;
                }
                onChanged();
            } else {
                coordinateSystemBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Builder clearCoordinateSystem() {
            // Also drops the field builder instead of clearing it, so a Resolution.Builder
            // obtained earlier stops affecting this builder.
            if (coordinateSystemBuilder_ == null) {
                coordinateSystem_ = null;
                onChanged();
            } else {
                coordinateSystem_ = null;
                coordinateSystemBuilder_ = null;
            }

            return this;
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        public Resolution.Builder getCoordinateSystemBuilder() {

            // Calls onChanged before handing out the nested builder, because the caller may edit
            // it directly; it stays linked until clearCoordinateSystem or clear drops it.
            onChanged();
            return getCoordinateSystemFieldBuilder().getBuilder();
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        @Override
        public ResolutionOrBuilder getCoordinateSystemOrBuilder() {
            // Returns the field builder's live view when one exists, so reading does not build a
            // nested message.
            if (coordinateSystemBuilder_ != null) {
                return coordinateSystemBuilder_.getMessageOrBuilder();
            } else {
                return coordinateSystem_ == null ?
                        Resolution.getDefaultInstance() : coordinateSystem_;
            }
        }

        /**
         * <pre>
         ** will be use for object being drawn
         * </pre>
         *
         * <code>.pelcotools.Resolution coordinate_system = 8;</code>
         */
        private SingleFieldBuilderV3<
                Resolution, Resolution.Builder, ResolutionOrBuilder>
        getCoordinateSystemFieldBuilder() {
            // Creates the field builder on first use, seeded with the current value or the default
            // instance, then sets the plain field to null so the field builder alone holds the
            // value from then on.
            if (coordinateSystemBuilder_ == null) {
                coordinateSystemBuilder_ = new SingleFieldBuilderV3<
                        Resolution, Resolution.Builder, ResolutionOrBuilder>(
                        getCoordinateSystem(),
                        getParentForChildren(),
                        isClean());
                coordinateSystem_ = null;
            }
            return coordinateSystemBuilder_;
        }

        /**
         * Field 9 uses the same plain-value-or-field-builder scheme as field 8, with the same
         * presence, merging and clearing behavior.
         */
        private Polygon polygon_ = null;
        private SingleFieldBuilderV3<
                Polygon, Polygon.Builder, PolygonOrBuilder> polygonBuilder_;

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        @Override
        public boolean hasPolygon() {
            // As with field 8, the existence of polygonBuilder_ alone makes hasPolygon true.
            return polygonBuilder_ != null || polygon_ != null;
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        @Override
        public Polygon getPolygon() {
            if (polygonBuilder_ == null) {
                return polygon_ == null ? Polygon.getDefaultInstance() : polygon_;
            } else {
                return polygonBuilder_.getMessage();
            }
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        public Builder setPolygon(Polygon value) {
            if (polygonBuilder_ == null) {
                if (value == null) {
                    throw new NullPointerException();
                }
                polygon_ = value;
                onChanged();
            } else {
                polygonBuilder_.setMessage(value);
            }

            return this;
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        public Builder setPolygon(
                Polygon.Builder builderForValue) {
            if (polygonBuilder_ == null) {
                polygon_ = builderForValue.build();
                onChanged();
            } else {
                polygonBuilder_.setMessage(builderForValue.build());
            }

            return this;
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        public Builder mergePolygon(Polygon value) {
            if (polygonBuilder_ == null) {
                if (polygon_ != null) {
                    // Combines the existing polygon with value, so subfields set in value
                    // overwrite and the rest are kept.
                    polygon_ =
                            Polygon.newBuilder(polygon_).mergeFrom(value).buildPartial();
                } else {
                    polygon_ = value;
                }
                onChanged();
            } else {
                polygonBuilder_.mergeFrom(value);
            }

            return this;
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        public Builder clearPolygon() {
            if (polygonBuilder_ == null) {
                polygon_ = null;
                onChanged();
            } else {
                // Drops the field builder, so a Polygon.Builder obtained earlier no longer affects
                // this builder.
                polygon_ = null;
                polygonBuilder_ = null;
            }

            return this;
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        public Polygon.Builder getPolygonBuilder() {

            onChanged();
            return getPolygonFieldBuilder().getBuilder();
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        @Override
        public PolygonOrBuilder getPolygonOrBuilder() {
            if (polygonBuilder_ != null) {
                return polygonBuilder_.getMessageOrBuilder();
            } else {
                return polygon_ == null ?
                        Polygon.getDefaultInstance() : polygon_;
            }
        }

        /**
         * <code>.pelcotools.Polygon polygon = 9;</code>
         */
        private SingleFieldBuilderV3<
                Polygon, Polygon.Builder, PolygonOrBuilder>
        getPolygonFieldBuilder() {
            if (polygonBuilder_ == null) {
                // Seeded with the current polygon or the default instance; the plain field is then
                // set to null so the field builder alone holds the value.
                polygonBuilder_ = new SingleFieldBuilderV3<
                        Polygon, Polygon.Builder, PolygonOrBuilder>(
                        getPolygon(),
                        getParentForChildren(),
                        isClean());
                polygon_ = null;
            }
            return polygonBuilder_;
        }

        @Override
        public final Builder setUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Unknown fields passed here are discarded, so a builder carries none into the built
            // message, just as the parse path skips them.
            return this;
        }

        @Override
        public final Builder mergeUnknownFields(
                final UnknownFieldSet unknownFields) {
            // Likewise discarded rather than merged.
            return this;
        }


        // @@protoc_insertion_point(builder_scope:pelcotools.ObjectInZone)
    }

    // @@protoc_insertion_point(class_scope:pelcotools.ObjectInZone)
    private static final ObjectInZone DEFAULT_INSTANCE;

    static {
        // Built with the no-argument constructor, so every field is empty, zero, false or absent;
        // mergeFrom and toBuilder compare against this object by identity.
        DEFAULT_INSTANCE = new ObjectInZone();
    }

    public static ObjectInZone getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static final Parser<ObjectInZone>
            PARSER = new AbstractParser<ObjectInZone>() {
        @Override
        public ObjectInZone parsePartialFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            // Each parse path ends here: parsePartialFrom runs the stream constructor without an
            // initialization check, which this message would pass anyway.
            return new ObjectInZone(input, extensionRegistry);
        }
    };

    public static Parser<ObjectInZone> parser() {
        // Static access to the same parser, usable by readMessage in another message's parsing
        // code, as this class does with Resolution.parser().
        return PARSER;
    }

    @Override
    public Parser<ObjectInZone> getParserForType() {
        return PARSER;
    }

    @Override
    public ObjectInZone getDefaultInstanceForType() {
        return DEFAULT_INSTANCE;
    }

}
